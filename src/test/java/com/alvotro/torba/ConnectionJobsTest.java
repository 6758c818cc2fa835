package com.alvotro.torba;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.dcr.ConfigType;
import com.alvotro.dcr.ProxyInfo;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.config.AutoConfig;
import com.alvotro.torba.network.config.ConfigFactory;
import com.alvotro.torba.network.config.ProxyConfig;
import com.alvotro.torba.network.tor.TorService;
import com.alvotro.torba.tasks.GetServerSettingsTask;
import com.alvotro.torba.ui.LoginActivity;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.SettingsActivity;
import com.alvotro.torba.ui.fragment.pref.ConnectionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In each connection mode chosen in the connection settings, a topic list (the home
 * feed's first section, GetTopicsTask) and a topic page (the preview's GetDetailsTask) load from
 * the stand-ins through that mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConnectionJobsTest {
    /** Connection types the pinger tried, in order. */
    private final List<String> pinged = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        TestEnv.pointApp(null);
        App.getPinger().setLogEnabled(true);
        App.getPinger().setReporter((addr, config, code) -> pinged.add(config));
    }

    /** Chosen on the connection settings screen, opened from the login screen. */
    @Test
    public void direct() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.openSettings).performClick();
        SettingsActivity settings = TestEnv.next(login, SettingsActivity.class);
        chooseType(openConnectionScreen(settings), "Напрямую");
        assertEquals("direct", App.get().prefs().getString("conn_type", ""));
        assertEquals("direct", App.get().getConnection().getConfig().getTypeName());
        loadListAndPage(null);
    }

    /** The user proxy with login and password goes through the HTTP proxy stand-in. */
    @Test
    public void userProxy() throws Exception {
        App.get().prefs().edit().putString("conn_type", "user_proxy").putBoolean("user_proxy_auth", true).commit();
        TestEnv.stubs().proxy.carried.clear();
        loadListAndPage(null);
        assertCarried(TestEnv.stubs().proxy.carried);
    }

    /** A proxy that does not answer: the list shows the app's error. */
    @Test
    public void userProxyUnreachable() throws Exception {
        App.get().prefs().edit().putString("conn_type", "user_proxy").putString("user_proxy_port", String.valueOf(deadPort())).commit();
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        TestEnv.waitUntil(() -> shown(root, R.id.errorText) != null);
        assertEquals("Произошла ошибка, попробуйте повторить позднее", shown(root, R.id.errorText).getText().toString());
    }

    /** The first reachable proxy of the settings file. */
    @Test
    public void remoteProxy() throws Exception {
        App.get().prefs().edit().putString("conn_type", "remote_proxy").commit();
        TestEnv.stubs().proxy.carried.clear();
        loadListAndPage(null);
        assertCarried(TestEnv.stubs().proxy.carried);
    }

    /** The backend of the settings file, each request posted to it with its token. */
    @Test
    public void remoteServer() throws Exception {
        App.get().prefs().edit().putString("conn_type", "remote_server").commit();
        TestEnv.stubs().app.carried.clear();
        loadListAndPage(null);
        assertCarried(TestEnv.stubs().app.carried);
    }

    /**
     * Default mode: the settings' types in their order, the first working one kept with its
     * mirror, reused after a restart, and searched again after "restore defaults".
     */
    @Test
    public void auto() throws Exception {
        // A copy of the settings file stored 11 minutes ago is out of date: the file is loaded anew.
        App.get().prefs().edit().putString("settings_cache_key", deadSettings())
                .putLong("settings_cache_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        loadListAndPage(null);
        AutoConfig config = (AutoConfig) App.get().getConnection().getConfig();
        assertEquals("direct", config.getTypeName());
        assertEquals("direct", pinged.get(0));
        assertEquals(TestEnv.stubs().site.url(), App.get().prefs().getString(AutoConfig.MIRROR_AUTO_KEY, ""));
        assertTrue(App.get().prefs().contains(ConfigFactory.AUTOCONF_PREF_KEY));

        // restart: the stored choice is used without trying the types again
        pinged.clear();
        App.get().getConnection().onConfigChanged();
        loadListAndPage(null);
        assertEquals("direct", App.get().getConnection().getConfig().getTypeName());
        assertTrue(pinged.toString(), pinged.isEmpty());

        // another type, then "restore defaults" on the settings screen
        chooseType(openConnectionScreen(Robolectric.buildActivity(SettingsActivity.class).setup().get()), "Удалённый прокси");
        assertEquals("remote_proxy", App.get().prefs().getString("conn_type", ""));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        openConnectionScreen(settings);
        shadowOf(settings).clickMenuItem(R.id.action_restore_defaults);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> true);
        assertEquals("auto", App.get().prefs().getString("conn_type", "auto"));
        assertFalse(App.get().prefs().contains(ConfigFactory.AUTOCONF_PREF_KEY));
        pinged.clear();
        loadListAndPage(null);
        assertEquals("direct", pinged.get(0));
        assertEquals("direct", App.get().getConnection().getConfig().getTypeName());
    }

    /**
     * Auto with settings whose only type does not connect shows the app's error; the next load
     * searches again, with the settings file loaded anew.
     */
    @Test
    public void autoNothingConnects() throws Exception {
        // as stored by a download of the settings file just before
        App.get().prefs().edit().putString("settings_cache_key", deadSettings())
                .putLong("settings_cache_time", System.currentTimeMillis()).commit();
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        TestEnv.waitUntil(() -> shown(root, R.id.errorText) != null);
        assertEquals("Произошла ошибка, попробуйте повторить позднее", shown(root, R.id.errorText).getText().toString());

        GetServerSettingsTask.clearCache();
        pinged.clear();
        loadListAndPage(null);
        assertEquals("direct", App.get().getConnection().getConfig().getTypeName());
        assertEquals("direct", pinged.get(0));
    }

    /**
     * TorLauncher starts and binds TorService (delivered here as Android would), whose Tor
     * stand-in relays the requests; the notification's stop action ends it. Offline it gives up.
     */
    @Test
    public void tor() throws Exception {
        App.get().prefs().edit().putString("conn_type", "tor_proxy").commit();
        // Offline, Tor gives up and the request fails; back online, the next load starts it.
        ServiceController<TorService> gaveUp = Robolectric.buildService(TorService.class).create();
        shadowOf(App.get()).setComponentNameAndServiceForBindService(
                new ComponentName(App.get(), TorService.class), gaveUp.get().onBind(null));
        ConnectivityManager connectivity = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNotNull(requestIndex(() -> {
            Intent started = shadowOf(App.get()).getNextStartedService();
            if (started != null) gaveUp.withIntent(started).startCommand(0, 1);
        }));
        // stopped by the launcher, so Android ends it
        gaveUp.destroy();
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ServiceController<TorService> service = Robolectric.buildService(TorService.class).create();
        shadowOf(App.get()).setComponentNameAndServiceForBindService(
                new ComponentName(App.get(), TorService.class), service.get().onBind(null));
        Runnable android = () -> {
            Intent started = shadowOf(App.get()).getNextStartedService();
            if (started != null) service.withIntent(started).startCommand(0, 1);
        };
        assertNull(requestIndex(android));
        loadListAndPage(android);
        ProxyConfig config = (ProxyConfig) App.get().getConnection().getConfig();
        int port = config.getPort();
        new Socket("127.0.0.1", port).close();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
        android.run();
        TestEnv.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        TestEnv.waitUntil(() -> closed(port));

        // Started anew and stopped before anyone asked whether Tor runs: Tor stops too.
        ServiceController<TorService> again = Robolectric.buildService(TorService.class).create();
        Intent start = new Intent(App.get(), TorService.class).putExtra("command", TorService.Command.START);
        again.withIntent(start).startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) again.get().getSystemService(Context.NOTIFICATION_SERVICE);
        TestEnv.waitUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(6);
            return shown != null && "Работает".equals(shown.extras.getString(Notification.EXTRA_TEXT));
        });
        int againPort = again.get().getTorPort();
        again.withIntent(new Intent(App.get(), TorService.class).putExtra("command", TorService.Command.STOP)).startCommand(0, 2);
        TestEnv.waitUntil(() -> closed(againPort));

        // Started twice while starting, as two requests at once may: the notification still stops it.
        ServiceController<TorService> twice = Robolectric.buildService(TorService.class).create();
        twice.withIntent(start).startCommand(0, 1);
        twice.withIntent(start).startCommand(0, 2);
        shadowOf(twice.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        twice.withIntent(shadowOf(App.get()).getNextStartedService()).startCommand(0, 3);
        TestEnv.waitUntil(() -> shadowOf(twice.get()).isStoppedBySelf());
    }

    /** Requests the site's main page through the app's connection, with android run while waiting; the failure, or null. */
    private static Exception requestIndex(Runnable android) {
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread request = new Thread(() -> {
            try {
                App.get().getConnection().executeGetRequest(TestEnv.stubs().site.url() + "/forum/index.php");
            } catch (Exception e) {
                failure.set(e);
            }
        });
        request.start();
        TestEnv.waitUntil(() -> {
            android.run();
            return !request.isAlive();
        });
        return failure.get();
    }

    private static boolean closed(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** Settings whose only connection type, a remote proxy, does not answer, encoded as the settings file is. */
    private static String deadSettings() throws Exception {
        ServerSettings settings = ServerSettings.createDefaultSettings();
        settings.getMirrors().clear();
        settings.getMirrors().add(TestEnv.stubs().site.url());
        settings.getConfigs().clear();
        settings.getConfigs().add(new ConfigType("remote_proxy", true, 1));
        settings.getProxies().add(new ProxyInfo(ProxyInfo.ProxyType.TYPE_HTTP, "127.0.0.1", deadPort()));
        return GetServerSettingsTask.dcr.serialize(App.getGson().toJson(settings));
    }

    private static int deadPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Taps "Подключение" on the settings screen. */
    private static ConnectionFragment openConnectionScreen(SettingsActivity settings) {
        settings.findViewById(R.id.headerConnection).performClick();
        TestEnv.waitUntil(() -> true);
        return (ConnectionFragment) settings.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Picks the connection type with the given title from the list preference's dialog. */
    private static void chooseType(ConnectionFragment conn, String title) {
        ListPreference type = conn.findPreference("conn_type");
        type.performClick();
        TestEnv.waitUntil(() -> true);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = Arrays.asList(type.getEntries()).indexOf(title);
        items.performItemClick(items.getChildAt(i), i, i);
        TestEnv.waitUntil(() -> true);
    }

    /** The shown text view with the given id under root, or null. */
    private static TextView shown(View root, int id) {
        if (root.getId() == id && root.isShown()) return (TextView) root;
        if (!(root instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView found = shown(group.getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private static View firstTopic(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.infoButton) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** Fails unless the topic list and the topic page were requested through the stand-in that carried these addresses. */
    private static void assertCarried(List<String> carried) {
        assertTrue(carried.toString(), carried.stream().anyMatch(url -> url.contains("/forum/tracker.php?")));
        assertTrue(carried.toString(), carried.stream().anyMatch(url -> url.contains("/forum/viewtopic.php?t=")));
    }

    /** Logs in on the site stand-in and stores its session cookie as the app does. */
    private static void signIn() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.stubs().site.url() + "/forum/login.php").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write("login_username=tester&login_password=tester123&login=1".getBytes(StandardCharsets.US_ASCII));
        assertEquals(302, c.getResponseCode());
        CookieManager.put(c.getHeaderField("Set-Cookie"));
    }

    /**
     * Signed in, the home feed's first section lists its topics and a topic's preview shows its
     * page. android (may be null) runs while waiting, for what the system would do meanwhile.
     */
    private static void loadListAndPage(Runnable android) throws IOException {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.waitUntil(() -> {
            if (android != null) android.run();
            RecyclerView list = main.findViewById(R.id.topicList);
            View item = list == null ? null : firstTopic(list);
            return item != null && item.findViewById(R.id.infoButton).hasOnClickListeners();
        });
        View item = firstTopic(main.findViewById(R.id.topicList));
        item.findViewById(R.id.infoButton).performClick();
        TestEnv.waitUntil(() -> true);
        // the preview opens only with the topic page's details loaded
        TextView author = main.findViewById(R.id.authorText);
        assertEquals(((TextView) item.findViewById(R.id.author)).getText().toString(), author.getText().toString());
    }
}
