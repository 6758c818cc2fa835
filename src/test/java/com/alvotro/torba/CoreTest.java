package com.alvotro.torba;

import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.database.SearchQueryItem;
import com.alvotro.torba.network.cacher.Cacher;
import com.alvotro.torba.tasks.ClearSearchHistoryTask;
import com.alvotro.torba.tasks.GetServerSettingsTask;
import com.alvotro.torba.tasks.SaveSearchQueryTask;
import com.alvotro.torba.tasks.SearchHistoryTask;
import com.alvotro.torba.tasks.result.SearchHistoryTaskResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private List<String> history(String filter) {
        AtomicReference<SearchHistoryTaskResult> result = new AtomicReference<>();
        new SearchHistoryTask(filter).execute(result::set);
        TestEnv.waitUntil(() -> result.get() != null);
        List<String> queries = new ArrayList<>();
        for (SearchQueryItem item : result.get().getHistoryList()) queries.add(item.query);
        return queries;
    }

    private void run(com.alvotro.torba.tasks.ProxyResultTask<?> task) {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        task.execute(r -> done.set(true));
        TestEnv.waitUntil(done::get);
    }

    @Test
    public void searchHistorySavesFiltersAndClears() {
        run(new SaveSearchQueryTask("драма 2021"));
        run(new SaveSearchQueryTask("комедия"));
        run(new SaveSearchQueryTask("драма"));
        assertEquals(3, history("").size());
        List<String> filtered = history("драм");
        assertEquals(2, filtered.size());
        assertTrue(filtered.contains("драма 2021") && filtered.contains("драма"));
        run(new ClearSearchHistoryTask());
        assertTrue(history("").isEmpty());
    }

    @Test
    public void settingsTextRoundTripsThroughDcrAndGson() throws Exception {
        ServerSettings settings = ServerSettings.createDefaultSettings();
        String encoded = GetServerSettingsTask.dcr.serialize(App.getGson().toJson(settings));
        assertFalse(encoded.contains("mirrors"));
        ServerSettings back = App.getGson().fromJson(GetServerSettingsTask.dcr.deserialize(encoded), ServerSettings.class);
        assertEquals(settings.getMirrors(), back.getMirrors());
        assertEquals(settings.getConfigs().size(), back.getConfigs().size());
    }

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
