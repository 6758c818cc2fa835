/*
 * Exercises the settings screens under Robolectric in three places: before login from the login
 * screen, in the main screen's pref tab after a real login, and through the update and premium
 * notifications with the pref tab's badge. Tests reach screens by tapping views, then build the
 * started intents into activities with Robolectric.buildActivity. They poll TestEnv.waitUntil for
 * asynchronous work and idle the main looper for delayed steps such as the night mode switch.
 * loggedIn keeps the MainActivity controller in mainController, so a test can read the activity
 * recreated by a night switch or pause and resume it. onlyDelegateOf trims AppCompatDelegate's
 * static activity set before each night switch and after each test, so only the activity under
 * test is recreated. dayMode then resets the default night mode.
 */
package com.alvotro.torba;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.ui.LoginActivity;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.PremiumActivity;
import com.alvotro.torba.ui.SettingsActivity;
import com.alvotro.torba.ui.UpdateActivity;
import com.alvotro.torba.ui.WebContentActivity;
import com.alvotro.torba.ui.fragment.PrefFragment;
import com.alvotro.torba.ui.fragment.pref.AboutFragment;
import com.alvotro.torba.ui.fragment.pref.AccountFragment;
import com.alvotro.torba.ui.fragment.pref.AppearenceFragment;
import com.alvotro.torba.ui.fragment.pref.ConnectionFragment;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings before login and in the pref tab, update check, premium notice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {
    @Before
    public void setUp() {
        TestEnv.pointApp("direct");
    }

    /**
     * The package's launch intent starts MainActivity as a launcher tap would; setup drives it
     * through create, start and resume.
     */
    private static MainActivity launch() {
        Intent launch = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Set by loggedIn and read after night mode recreates the main activity or when a test pauses
     * and resumes it; null until loggedIn runs.
     */
    private ActivityController<MainActivity> mainController;

    /** Logs in as the seed user through the login screen (with the captcha if the site asks for it). */
    private MainActivity loggedIn() {
        // Without a cookie, the launched main screen hands over to LoginActivity.
        LoginActivity login = TestEnv.next(launch(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginEdit)).setText("tester");
        // At most two submits, stopping as soon as the screen finishes. The password is retyped on
        // each pass, and the captcha is filled only when its container is visible.
        for (int i = 0; i < 2 && !login.isFinishing(); i++) {
            ((EditText) login.findViewById(R.id.passwordEdit)).setText("tester123");
            if (login.findViewById(R.id.captchaContainer).getVisibility() == View.VISIBLE) {
                ((EditText) login.findViewById(R.id.captchaEdit)).setText(captcha(login));
            }
            login.findViewById(R.id.submitButton).performClick();
            // The wait ends when the login finished or the submit button is visible again after a
            // refused attempt.
            TestEnv.waitUntil(() -> login.isFinishing() || login.findViewById(R.id.submitButton).getVisibility() == View.VISIBLE);
        }
        // The finished login started MainActivity; it is built from that intent and its controller
        // kept in mainController.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        return mainController.get();
    }

    private static String captcha(LoginActivity login) {
        try {
            // lastCaptcha is private, so reflection reads the captcha info, and its sid lets the
            // site's captchaCode give the matching code.
            Field f = LoginActivity.class.getDeclaredField("lastCaptcha");
            f.setAccessible(true);
            return TestEnv.stubs().site.captchaCode(((LoginActivity.CaptchaInfo) f.get(login)).sid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Fragment shown(FragmentActivity a, int hostId) {
        // The cast holds only when hostId names a NavHostFragment; the shown screen is its child
        // manager's primary navigation fragment.
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(hostId);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static Fragment shownPref(MainActivity main) {
        // Several NavHostFragments may be attached, and only the visible one counts. Null comes
        // back when none is visible.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavHostFragment && f.isVisible()) return f.getChildFragmentManager().getPrimaryNavigationFragment();
        }
        return null;
    }

    private static void clickPref(PreferenceFragmentCompat f, String key) {
        // findPreference gives null for an unknown key, so a wrong key fails here with a
        // NullPointerException.
        Preference p = f.findPreference(key);
        p.performClick();
    }

    private static Intent nextStarted(Activity a) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call checks the
        // next started activity in order.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** Runs on another thread, as the app's database may not be used on the main thread. */
    private static <T> T offMain(Callable<T> c) throws Exception {
        // Each call makes a new single-thread executor. get blocks the test until the callable
        // ends and rethrows its failure wrapped in an ExecutionException.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(c).get();
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void settingsBeforeLogin() throws Exception {
        LoginActivity login = TestEnv.next(launch(), LoginActivity.class);
        // The login screen's settings button starts SettingsActivity, which is then built from
        // that intent.
        login.findViewById(R.id.openSettings).performClick();
        Intent open = nextStarted(login);
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        SettingsActivity settings = controller.get();
        assertTrue(shown(settings, R.id.nav_host_fragment) instanceof PrefFragment);
        // With no login, the account header stays hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.headerAccount).getVisibility());

        // Each header opens its own preference screen, and navigate-up returns to PrefFragment.
        settings.findViewById(R.id.headerConnection).performClick();
        TestEnv.waitUntil(() -> shown(settings, R.id.nav_host_fragment) instanceof ConnectionFragment);
        settings.onSupportNavigateUp();
        TestEnv.waitUntil(() -> shown(settings, R.id.nav_host_fragment) instanceof PrefFragment);

        settings.findViewById(R.id.headerAbout).performClick();
        TestEnv.waitUntil(() -> shown(settings, R.id.nav_host_fragment) instanceof AboutFragment);
        AboutFragment about = (AboutFragment) shown(settings, R.id.nav_host_fragment);
        assertEquals("2.5.1", about.findPreference("version").getSummary());
        String site = App.get().getString(R.string.website_url);
        // The website entry opens the resource URL in a view intent. The privacy entry opens the
        // same URL with /privacy in WebContentActivity through the web_url extra.
        clickPref(about, "website");
        Intent web = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(site), web.getData());
        clickPref(about, "privacy");
        Intent privacy = nextStarted(settings);
        assertEquals(WebContentActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(site + "/privacy", privacy.getStringExtra("web_url"));
        settings.onSupportNavigateUp();
        TestEnv.waitUntil(() -> shown(settings, R.id.nav_host_fragment) instanceof PrefFragment);

        settings.findViewById(R.id.headerAppearence).performClick();
        TestEnv.waitUntil(() -> shown(settings, R.id.nav_host_fragment) instanceof AppearenceFragment);
        // The delegate set is trimmed to this activity before the switch, so only this screen is
        // recreated.
        onlyDelegateOf(settings);
        clickPref((AppearenceFragment) shown(settings, R.id.nav_host_fragment), "night_mode");
        // The switch takes effect after a delay; idling the main looper 700 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(App.isNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The screen is recreated in the night theme.
        SettingsActivity night = controller.get();
        // The controller follows the recreation, so get now returns a new instance.
        assertTrue(night != settings);
        // Masking uiMode with UI_MODE_NIGHT_MASK leaves only the night bits, apart from the other
        // uiMode flags.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertNotNull(shown(night, R.id.nav_host_fragment));
        // The site's pages in the app's web screen get the night style.
        WebContentActivity pages = Robolectric.buildActivity(WebContentActivity.class, privacy).setup().get();
        assertTrue(page(pages.findViewById(R.id.webView), MainActivity.indexPage).contains("/night.css"));

        // Switched back and the screen left before the delay ends: day mode still follows.
        night.findViewById(R.id.headerAppearence).performClick();
        TestEnv.waitUntil(() -> shown(night, R.id.nav_host_fragment) instanceof AppearenceFragment);
        onlyDelegateOf(night);
        clickPref((AppearenceFragment) shown(night, R.id.nav_host_fragment), "night_mode");
        // Leaving the appearance screen right after the tap, before any idling, checks that the
        // pending switch still applies.
        night.onSupportNavigateUp();
        TestEnv.waitUntil(() -> shown(night, R.id.nav_host_fragment) instanceof PrefFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(App.isNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    /**
     * AppCompatDelegate keeps (weakly) the delegates of all activities not destroyed, in a static set that
     * outlives each test; a night mode switch recreates them all. Leaves only the given activity's one
     * (none for null), so activities left by earlier tests are not recreated.
     */
    private static void onlyDelegateOf(AppCompatActivity activity) throws Exception {
        // The set and its lock are private statics of AppCompatDelegate, reached by reflection.
        // The removal holds the same lock object that guards the set.
        Field set = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        set.setAccessible(true);
        Field lock = AppCompatDelegate.class.getDeclaredField("sActivityDelegatesLock");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            ((Collection<?>) set.get(null)).removeIf(ref -> activity == null
                    || ((WeakReference<?>) ref).get() != activity.getDelegate());
        }
    }

    @After
    public void dayMode() throws Exception {
        // The next test's App starts in day mode, as it does here, without recreating this test's activities.
        onlyDelegateOf(null);
        // Restores the static default mode a night test may have changed; the set is emptied first
        // so this reset recreates nothing.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** The page as the web view's client (the app's) hands it to the web view. */
    private static String page(WebView view, String url) throws Exception {
        // The client is the one the app set on the view. shouldInterceptRequest runs on a separate
        // thread, off the main thread where WebView itself calls it, and join waits for the
        // response.
        WebViewClient client = shadowOf(view).getWebViewClient();
        AtomicReference<WebResourceResponse> out = new AtomicReference<>();
        // A main-frame GET request for the given URL with no headers.
        Thread t = new Thread(() -> out.set(client.shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        })));
        t.start();
        t.join();
        // Fails with a NullPointerException if the client returned no response for the URL; the
        // body is decoded with the response's own encoding.
        InputStream in = out.get().getData();
        return new String(in.readAllBytes(), out.get().getEncoding());
    }

    @Test
    public void prefTab() throws Exception {
        MainActivity main = loggedIn();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.pref);
        // The pref tab's host becomes visible, and its shown screen is PrefFragment.
        TestEnv.waitUntil(() -> shownPref(main) instanceof PrefFragment);

        // Night mode from the pref tab: the main screen comes back in the night theme, on the pref tab.
        main.findViewById(R.id.headerAppearence).performClick();
        TestEnv.waitUntil(() -> shownPref(main) instanceof AppearenceFragment);
        // The trim keeps only the main activity, so the switch below recreates just that screen.
        onlyDelegateOf(main);
        clickPref((AppearenceFragment) shownPref(main), "night_mode");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // mainController now holds the recreated main activity, which must come back on the pref
        // tab and then on the appearance screen.
        MainActivity night = mainController.get();
        assertTrue(night != main);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(R.id.pref, ((BottomNavigationView) night.findViewById(R.id.nav_view)).getSelectedItemId());
        TestEnv.waitUntil(() -> shownPref(night) instanceof AppearenceFragment);
        night.onSupportNavigateUp();
        TestEnv.waitUntil(() -> shownPref(night) instanceof PrefFragment);

        // A logged-in user sees the account header, unlike the screen in settingsBeforeLogin.
        View header = night.findViewById(R.id.headerAccount);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        TestEnv.waitUntil(() -> shownPref(night) instanceof AccountFragment);
        AccountFragment account = (AccountFragment) shownPref(night);
        // The logout entry's summary is the login name.
        assertEquals("tester", account.findPreference("logout").getSummary());

        clickPref(account, "edit_profile");
        Intent edit = nextStarted(night);
        assertEquals(WebContentActivity.class.getName(), edit.getComponent().getClassName());
        // The profile editor opens in WebContentActivity with the site path passed through
        // MainActivity.fullPath.
        assertEquals(MainActivity.fullPath("/forum/profile.php?mode=editprofile"), edit.getStringExtra("web_url"));

        // A cache entry written before logout lets the test see logout clear it. Both cache calls
        // go through offMain because of the database's thread rule.
        offMain(() -> {
            App.getCacher().put("k", "v", 100000);
            return null;
        });
        clickPref(account, "logout");
        // peekNextStartedActivity waits without taking the intent off the queue, so nextStarted
        // below still finds it.
        TestEnv.waitUntil(() -> shadowOf(night).peekNextStartedActivity() != null);
        // After logout the cookie is empty and the cached key is gone.
        assertEquals("", CookieManager.get());
        assertFalse(offMain(() -> App.getCacher().isExists("k")));
        Intent restart = nextStarted(night);
        // The restart intent relaunches MainActivity, which with no session hands over to
        // LoginActivity again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TestEnv.next(again, LoginActivity.class);
    }

    private static int badge(MainActivity main) {
        BadgeDrawable b = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.pref);
        // Zero when the pref tab has no badge or it is hidden, otherwise the badge's number.
        return b == null || !b.isVisible() ? 0 : b.getNumber();
    }

    private static Notification notice(int id) {
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow of the notification manager keeps posted notifications by id; the
        // result is null when none has that id.
        return shadowOf(nm).getNotification(id);
    }

    /** The activity a notification's tap starts. */
    private static <T extends Activity> T tap(Notification n, Class<T> type) {
        // The content intent's saved Intent shows which activity a tap would start; the test
        // checks its class and then starts it directly.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void updateNotice() throws Exception {
        MainActivity main = loggedIn();
        // Notice 2 leads to the update screen. The badge counts 2 after login: the update and the
        // premium info, as premiumNotice confirms when the count drops to 1.
        TestEnv.waitUntil(() -> notice(2) != null && badge(main) == 2);
        UpdateActivity update = tap(notice(2), UpdateActivity.class);
        TextView title = update.findViewById(R.id.titleText);
        // The update details load asynchronously, so the title is polled until filled.
        TestEnv.waitUntil(() -> title.getText().length() > 0);
        assertEquals("Новая Torba 2.6.0 доступна!", title.getText().toString());
        TextView button = update.findViewById(R.id.actionButton);
        assertTrue(button.getText().toString().startsWith("Скачать APK ("));
        button.performClick();
        // The first tap downloads the file. When the title starts with APK, the button has
        // switched to install.
        TestEnv.waitUntil(() -> title.getText().toString().startsWith("APK"));
        assertEquals("Установить", button.getText().toString());
        button.performClick();
        // The install tap starts a view intent for a package archive through the app's content
        // provider, with read permission on the URI.
        Intent install = nextStarted(update);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.alvotro.torba.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk;
        // The file behind the content URI must match, byte for byte, the APK served at
        // /download/app-latest.apk.
        try (InputStream in = App.get().getContentResolver().openInputStream(install.getData())) {
            apk = in.readAllBytes();
        }
        try (InputStream in = new URL(TestEnv.stubs().app.url() + "/download/app-latest.apk").openStream()) {
            assertTrue(Arrays.equals(in.readAllBytes(), apk));
        }
        // After about a second of idling, the update notification is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(notice(2));
    }

    @Test
    public void premiumNotice() throws Exception {
        MainActivity main = loggedIn();
        // Notice 5 is the premium one; the badge again counts 2 with both notices present.
        TestEnv.waitUntil(() -> notice(5) != null && badge(main) == 2);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.pref);
        TestEnv.waitUntil(() -> shownPref(main) instanceof PrefFragment);
        // The pref tab's headers open the update and premium screens too.
        main.findViewById(R.id.headerUpdates).performClick();
        // nextStarted takes each intent off the queue, so the two checks see the update and
        // premium screens in tap order.
        assertEquals(UpdateActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        main.findViewById(R.id.headerAboutPremium).performClick();
        assertEquals(PremiumActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // The premium screen opens a view intent for /premium/ and then finishes, and premium_seen
        // is stored.
        PremiumActivity premium = tap(notice(5), PremiumActivity.class);
        TestEnv.waitUntil(premium::isFinishing);
        Intent link = nextStarted(premium);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(TestEnv.stubs().app.url() + "/premium/", link.getDataString());
        TestEnv.waitUntil(() -> App.get().prefs().getBoolean("premium_seen", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(notice(5));
        // Back on the main screen the badge counts only the update.
        mainController.pause().resume();
        TestEnv.waitUntil(() -> badge(main) == 1);
    }

    @Test
    public void noticesErrorPaths() throws Exception {
        // The update file cannot be read and the premium info was seen: no notices, no badge.
        App.get().prefs().edit().putString("update_url_base", TestEnv.stubs().app.url() + "/missing/")
                .putBoolean("premium_seen", true).commit();
        // Both preferences are written before login, so the first checks already use the missing
        // update base and the seen flag.
        MainActivity main = loggedIn();
        // premium_info being stored shows the premium check ran. No notice follows because
        // premium_seen is set.
        TestEnv.waitUntil(() -> App.get().prefs().contains("premium_info"));
        // UpdateActivity built with no intent loads the update itself. With the file missing, it
        // shows the error text and a retry button.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView description = update.findViewById(R.id.descriptionText);
        TestEnv.waitUntil(() -> description.getText().length() > 0);
        assertEquals("Произошла ошибка, попробуйте повторить позднее", description.getText().toString());
        assertEquals("Повторить", ((TextView) update.findViewById(R.id.actionButton)).getText().toString());
        assertNull(notice(2));
        assertNull(notice(5));
        assertEquals(0, badge(main));
    }
}
