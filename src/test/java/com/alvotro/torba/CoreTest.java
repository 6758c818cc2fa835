package com.alvotro.torba;

import android.net.Uri;

import com.alvotro.torba.network.Utils;
import com.alvotro.torba.network.cacher.Cacher;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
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

    /** An address's query becomes the POST form the tasks send: its names and values alone, empty values kept. */
    @Test
    public void queryBecomesForm() throws Exception {
        Map<String, String> form = new HashMap<>();
        for (NameValuePair p : URLEncodedUtils.parse(Utils.get2post(Uri.parse("http://127.0.0.1/forum/login.php?temp=1&login_username=tester&login_password=")))) {
            form.put(p.getName(), p.getValue());
        }
        assertEquals(Map.of("temp", "1", "login_username", "tester", "login_password", ""), form);
    }
}
