package com.alvotro.torba;

import com.alvotro.torba.network.cacher.Cacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    @Test
    public void cacherReplacesAValueStoredUnderTheSameKey() throws Exception {
        Cacher cacher = App.getCacher();
        AtomicReference<Object> seen = new AtomicReference<>();
        // Room refuses the main thread, as the app's tasks do their cache work in the background.
        Thread worker = new Thread(() -> {
            cacher.put("page", "first", 60000);
            cacher.put("page", "second", 60000);
            String value = cacher.get("page", String.class);
            cacher.remove("page");
            seen.set(value + "," + cacher.isExists("page"));
        });
        worker.start();
        worker.join();
        assertEquals("second,false", seen.get());
    }
}
