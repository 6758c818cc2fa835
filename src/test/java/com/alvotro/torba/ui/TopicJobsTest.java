/*
 * Covers topic jobs from a signed-in or guest start: the page in the in-app browser, bookmarks,
 * and .torrent and magnet links. signIn runs the app's own LoginTask against the stub site,
 * answering a captcha if asked, and startMain waits for the home feed's first rows. Robolectric's
 * WebView only records what it is told to load, so request() hands GET requests to the
 * WebViewClient the page installed, on a separate thread while the main looper is idled, and
 * body() decodes the answer. Row, sheet and menu helpers poll the view tree through
 * TestEnv.waitUntil because lists and dialogs fill in asynchronously. MediaStoreStandIn,
 * registered under MediaStore's authority in the torrent tests, keeps downloads in a temporary
 * folder that assertTorrent reads back.
 */
package com.alvotro.torba.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.App;
import com.alvotro.torba.BrowsingJobsTest;
import com.alvotro.torba.R;
import com.alvotro.torba.TestEnv;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.tasks.LoginTask;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.dialog.ContextMenuDialog;
import com.alvotro.torba.ui.fragment.TopicFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs on a topic: its page in the in-app browser (the WebView's requests driven
 * through the client the page's view installs), bookmarks, and .torrent/magnet links, each from
 * the app's start against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopicJobsTest {
    /**
     * Title the stub site gives topic 101; tests wait for the page's title to become this once the
     * page's load has been driven.
     */
    private static final String TOPIC_101 = "Тихая гавань / Quiet Harbor (Иван Петров) [2021, драма, WEB-DL 1080p]";
    private String site;

    @Before
    public void setUp() {
        // Same setup as in LinkJobsTest: stub preferences written, then conn_type forced to
        // "direct".
        TestEnv.pointApp("direct");
        site = TestEnv.stubs().site.url();
    }

    // ------------------------------------------------------------------ topic page

    @Test
    public void topicPageLoadsThroughHandlerChainWithStylesheetAndShares() throws Exception {
        // Signing in first lets startMain find the home feed instead of the login screen.
        signIn();
        MainActivity main = startMain();
        row(main, "Тихая гавань").performClick();
        WebContentActivity page = TestEnv.next(main, WebContentActivity.class);
        // Robolectric records the URL passed to loadUrl, which shows which link the row click
        // handed the page.
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(site + "/forum/viewtopic.php?t=101", url);

        WebResourceResponse response = request(page, url);
        assertEquals("text/html", response.getMimeType());
        String html = body(response);
        // The logged-in username marker shows the request carried the session cookie stored by
        // signIn.
        assertTrue(html.contains("Quiet Harbor") && html.contains("id=\"logged-in-username\""));
        // The stylesheet link is inserted just before the closing head tag; night.css is absent
        // because night mode is off in this test.
        assertTrue(html.contains("<link rel=\"stylesheet\" href=\"/custom.css\" type=\"text/css\"></head>"));
        assertFalse(html.contains("/night.css"));
        // The inserted link is relative to the site's host, so the same client must answer
        // /custom.css; in day mode it lacks the night colour.
        WebResourceResponse css = request(page, site + "/custom.css");
        assertEquals("text/css", css.getMimeType());
        String cssText = body(css);
        assertTrue(cssText.contains("img {") && !cssText.contains("#121212"));

        // The title is set on the activity after the page's load is driven, so it is polled.
        TestEnv.waitUntil(() -> TOPIC_101.equals(String.valueOf(page.getTitle())));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_torrent).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_fav_add).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_share).isVisible());

        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share starts a chooser wrapping an ACTION_SEND whose text is the page URL and whose
        // subject is the topic title.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(TOPIC_101, send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A resource still loading on another thread while the page is asked for again keeps its own response.
        CountDownLatch arrived = new CountDownLatch(1);
        // arrived is released once the slow server holds the request; pageDone keeps its answer
        // back until the page request below has finished, so both requests are inside the client
        // at the same time.
        CountDownLatch pageDone = new CountDownLatch(1);
        // Bound on the stub site's host with port 0, letting the system choose a free port that is
        // read back when building the script URL.
        HttpServer slow = HttpServer.create(new InetSocketAddress(Uri.parse(site).getHost(), 0), 0);
        slow.createContext("/", ex -> {
            arrived.countDown();
            try {
                pageDone.await();
            } catch (InterruptedException e) {
                // An HttpHandler may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
            byte[] script = "var slow = 1;".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/javascript");
            ex.sendResponseHeaders(200, script.length);
            ex.getResponseBody().write(script);
            ex.close();
        });
        slow.start();
        WebViewClient client = shadowOf((WebView) page.findViewById(R.id.webView)).getWebViewClient();
        // One-element array lets the lambda on the other thread hand back its response; join below
        // makes that write visible here.
        WebResourceResponse[] script = {null};
        Thread loading = new Thread(() -> script[0] = client.shouldInterceptRequest(page.findViewById(R.id.webView),
                get("http://" + Uri.parse(site).getHost() + ":" + slow.getAddress().getPort() + "/slow.js")));
        loading.start();
        // Waits until the slow request is really in flight before the page is asked for again.
        arrived.await();
        assertTrue(body(request(page, url)).contains("Quiet Harbor"));
        pageDone.countDown();
        // Only after the page request completed is the script released, so its body staying intact
        // shows the two responses were not mixed up.
        loading.join();
        slow.stop(0);
        assertEquals("var slow = 1;", body(script[0]));

        // The site's logout link, handed on as logout.php: following it signs the app out and
        // shows the main page.
        assertTrue(html.contains("<a href=\"logout.php\">Выход</a>") && !html.contains("post2url"));
        // Following logout.php both clears the stored login and answers with the site's index in
        // its logged-out form.
        String index = body(request(page, site + "/forum/logout.php"));
        assertFalse(CookieManager.isLoggedin());
        assertTrue(index.contains("class=\"cat_title\"") && index.contains("<a href=\"login.php\">Вход</a>"));
    }

    @Test
    public void topicPageInNightModeAndErrorPageOnFailedLoad() throws Exception {
        // Night mode is switched on before the activities start, so the page gets the night
        // stylesheet in addition to custom.css.
        App.enableNightMode(null, true);
        signIn();
        MainActivity main = startMain();
        row(main, "Тихая гавань").performClick();
        WebContentActivity page = TestEnv.next(main, WebContentActivity.class);
        String html = body(request(page, site + "/forum/viewtopic.php?t=101"));
        assertTrue(html.contains("href=\"/custom.css\""));
        assertTrue(html.contains("<link rel=\"stylesheet\" href=\"/night.css\" type=\"text/css\"></head>"));
        String night = Utils.loadFromAsset(App.get(), "night_mode.css");
        assertTrue(night.contains("#121212"));
        // Newlines are stripped from the served stylesheet before it is compared with the asset
        // text.
        assertEquals(night, body(request(page, site + "/night.css")).replace("\n", ""));
        TestEnv.waitUntil(() -> TOPIC_101.equals(String.valueOf(page.getTitle())));

        // A page the site cannot give (404) turns into the app's error page, in night colours.
        String missing = site + "/forum/missing.php?t=101";
        // The stub site has no such page; the client replaces the failed answer with the app's
        // error page, which embeds the URL and the night CSS inline.
        WebResourceResponse error = request(page, missing);
        assertEquals("text/html", error.getMimeType());
        html = body(error);
        assertTrue(html.contains("Страница не загрузилась") && html.contains(missing) && html.contains(night));
        TestEnv.waitUntil(() -> "Ошибка загрузки".contentEquals(page.getTitle()));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // On the error page the torrent and bookmark actions are hidden, as there is no topic to
        // act on.
        assertFalse(toolbar.getMenu().findItem(R.id.action_torrent).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_fav_add).isVisible());
    }

    // ------------------------------------------------------------------ bookmarks

    @Test
    public void bookmarksFromSheetPageAndFavTab() throws Exception {
        signIn();
        MainActivity main = startMain();
        openSheet(main, "Тихая гавань");
        View add = main.findViewById(R.id.futureAddButton);
        View remove = main.findViewById(R.id.futureRemoveButton);
        // The topic is not yet bookmarked, so only the add button shows; add, remove, add again
        // leaves it bookmarked for the fav tab below.
        assertTrue(add.isShown() && !remove.isShown());
        add.performClick();
        TestEnv.waitUntil(remove::isShown);
        remove.performClick();
        TestEnv.waitUntil(add::isShown);
        add.performClick();
        TestEnv.waitUntil(remove::isShown);
        main.onBackPressed();
        // Back closes the sheet rather than the activity; the next steps need the list in front.
        TestEnv.waitUntil(() -> !sheet(main).isOpen());

        // The fav tab lists the seed's bookmark and the one added on the sheet.
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.fav);
        // row() fails by timeout if the title never appears, so these two calls assert both
        // bookmarks are listed.
        row(main, "Последний рейс");
        row(main, "Тихая гавань");

        // The page of a bookmarked topic offers removal, then adding again; the result tells the
        // list to reload.
        row(main, "Последний рейс").performClick();
        // The intent is kept, not consumed through TestEnv.next, because its web_url extra drives
        // the load and receiveResult below must be given the same intent.
        Intent pageIntent = shadowOf(main).getNextStartedActivity();
        WebContentActivity page = Robolectric.buildActivity(WebContentActivity.class, pageIntent).setup().get();
        request(page, pageIntent.getStringExtra("web_url"));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        TestEnv.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_fav_remove).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_fav_add).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_fav_remove, 0);
        TestEnv.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_fav_add).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_fav_remove).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_fav_add, 0);
        TestEnv.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_fav_remove).isVisible());
        // After removal and re-adding, the page reports RESULT_OK with a flag to reset bookmarks
        // and the topic's relative URL.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertTrue(result.getBooleanExtra("reset-bookmarks", false));
        assertEquals("viewtopic.php?t=102", result.getStringExtra("topic-url"));
        page.finish();
        // Finishing the page and delivering its result to MainActivity mimics returning to the
        // list, which then reloads the fav tab.
        shadowOf(main).receiveResult(pageIntent, Activity.RESULT_OK, result);

        // Deleting from the row menu of the fav tab leaves only the seed's bookmark.
        row(main, "Тихая гавань").findViewById(R.id.menuButton).performClick();
        menuAction(main, "Удалить закладку");
        // findRow is used here, not row, because the row is expected to disappear.
        TestEnv.waitUntil(() -> findRow(main, "Тихая гавань") == null);
        row(main, "Последний рейс");
    }

    @Test
    public void bookmarkRejectedWhenSessionExpired() {
        signIn();
        MainActivity main = startMain();
        openSheet(main, "Тихая гавань");
        // The site drops the session: adding is refused, the sheet says so and offers adding again.
        CookieManager.put("bb_session=0-expired");
        main.findViewById(R.id.futureAddButton).performClick();
        TestEnv.waitUntil(() -> "Не добавлено, попробуйте ещё раз".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the sheet still offers adding and not removal.
        assertTrue(main.findViewById(R.id.futureAddButton).isShown());
        assertFalse(main.findViewById(R.id.futureRemoveButton).isShown());
    }

    @Test
    public void guestGetsNoBookmarks() throws Exception {
        // Guest login is stored and the stub site's guest session set as the cookie, without
        // running LoginTask.
        App.getAccountManager().storeLoginByGuest();
        CookieManager.put(TestEnv.stubs().site.guestSession());
        MainActivity main = startMain();
        // Guests get no fav tab at all: the navigation menu has no such item.
        assertNull(((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.fav));
        openSheet(main, "Тихая гавань");
        assertEquals(View.GONE, main.findViewById(R.id.futureAddButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.futureRemoveButton).getVisibility());

        main.findViewById(R.id.openFullPage).performClick();
        WebContentActivity page = TestEnv.next(main, WebContentActivity.class);
        request(page, site + "/forum/viewtopic.php?t=101");
        TestEnv.waitUntil(() -> TOPIC_101.equals(String.valueOf(page.getTitle())));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // The torrent action still shows for guests; only the bookmark actions are hidden.
        assertTrue(toolbar.getMenu().findItem(R.id.action_torrent).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_fav_add).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_fav_remove).isVisible());
    }

    // ------------------------------------------------------------------ .torrent and magnet

    @Test
    public void torrentDownloadSendAndMagnetFromRowMenuSheetAndPage() throws Exception {
        // Registers the provider for MediaStore.AUTHORITY, so the app's media store inserts and
        // file opens reach it; its files map is what assertTorrent checks.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        signIn();
        MainActivity main = startMain();

        // Row menu: download, send, magnet.
        row(main, "Тихая гавань").findViewById(R.id.menuButton).performClick();
        menuAction(main, "Скачать .torrent");
        // The download notification is found under the topic page URL's hash code.
        Notification done = notification(site + "/forum/viewtopic.php?t=101");
        assertEquals("Торрент-файл загружен", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Тихая гавань.torrent", done.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification would open the saved file by its media store URI with the
        // .torrent MIME type.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/x-bittorrent", open.getType());
        assertTorrent(media, open.getData(), "Тихая гавань.torrent", "viewtopic.php?t=101");

        row(main, "Тихая гавань").findViewById(R.id.menuButton).performClick();
        menuAction(main, "Отправить .torrent");
        // Other intents started meanwhile are skipped until the chooser arrives.
        Intent chooser = nextStarted(main, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-bittorrent", send.getType());
        assertEquals(site + "/forum/viewtopic.php?t=101", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTorrent(media, send.getParcelableExtra(Intent.EXTRA_STREAM), "Тихая гавань.torrent", "viewtopic.php?t=101");

        row(main, "Тихая гавань").findViewById(R.id.menuButton).performClick();
        menuAction(main, "Открыть magnet-ссылку");
        // The row menu's magnet link must carry a display name parameter.
        assertMagnet(nextStarted(main, Intent.ACTION_VIEW).getData(), "&dn=");

        // Sheet: download and magnet.
        openSheet(main, "Последний рейс");
        main.findViewById(R.id.torrentButton).performClick();
        done = notification(site + "/forum/viewtopic.php?t=102");
        assertEquals("Последний рейс.torrent", done.extras.getString(Notification.EXTRA_TEXT));
        assertTorrent(media, shadowOf(done.contentIntent).getSavedIntent().getData(), "Последний рейс.torrent", "viewtopic.php?t=102");
        main.findViewById(R.id.magnetButton).performClick();
        assertMagnet(nextStarted(main, Intent.ACTION_VIEW).getData(), "&dn=");
        // Closes the sheet before the next row is clicked.
        main.onBackPressed();

        // Page: the download action, then the page's own .torrent and magnet links.
        row(main, "Ночной патруль").performClick();
        WebContentActivity page = TestEnv.next(main, WebContentActivity.class);
        String url = site + "/forum/viewtopic.php?t=103";
        String html = body(request(page, url));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        TestEnv.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_torrent).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_torrent, 0);
        // The toast announcing the download shows at once, so it is checked without waiting.
        assertEquals("Загрузка Ночной патруль.torrent", ShadowToast.getTextOfLatestToast());
        done = notification(url);
        assertTorrent(media, shadowOf(done.contentIntent).getSavedIntent().getData(), "Ночной патруль.torrent", "viewtopic.php?t=103");

        WebViewClient client = shadowOf((WebView) page.findViewById(R.id.webView)).getWebViewClient();
        // File count before following dl.php, so the wait below can tell that exactly one more
        // file was saved.
        int saved = media.files.size();
        // True means the client handled the link itself and the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(page.findViewById(R.id.webView), get(site + "/forum/dl.php?t=103")));
        TestEnv.waitUntil(() -> media.files.size() == saved + 1);
        Matcher magnet = Pattern.compile("href=\"(magnet:[^\"]+)\"").matcher(html);
        assertTrue(magnet.find());
        // The link is taken from an HTML attribute, where & is written as &amp;.
        String magnetLink = magnet.group(1).replace("&amp;", "&");
        assertTrue(client.shouldOverrideUrlLoading(page.findViewById(R.id.webView), get(magnetLink)));
        Intent view = nextStarted(page, Intent.ACTION_VIEW);
        assertEquals(magnetLink, view.getDataString());
    }

    @Test
    public void torrentNotSavedAndMagnetWithoutTorrentApp() throws Exception {
        // The media store refuses the file: the download reports the failure and posts nothing.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).full = true;
        signIn();
        MainActivity main = startMain();
        row(main, "Тихая гавань").performClick();
        WebContentActivity page = TestEnv.next(main, WebContentActivity.class);
        String html = body(request(page, site + "/forum/viewtopic.php?t=101"));
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        TestEnv.waitUntil(() -> toolbar.getMenu().findItem(R.id.action_torrent).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_torrent, 0);
        TestEnv.waitUntil(() -> "Ошибка сети, повторите позднее".equals(ShadowToast.getTextOfLatestToast()));
        // No notification exists under the page URL's hash code, the id a successful download
        // uses.
        assertNull(shadowOf(notificationManager()).getNotification((site + "/forum/viewtopic.php?t=101").hashCode()));

        // No app takes magnet links.
        shadowOf(App.get()).checkActivities(true);
        Matcher magnet = Pattern.compile("href=\"(magnet:[^\"]+)\"").matcher(html);
        assertTrue(magnet.find());
        WebViewClient client = shadowOf((WebView) page.findViewById(R.id.webView)).getWebViewClient();
        client.shouldOverrideUrlLoading(page.findViewById(R.id.webView), get(magnet.group(1).replace("&amp;", "&")));
        assertEquals("Не удалось открыть magnet-ссылку, повторите позднее", ShadowToast.getTextOfLatestToast());
        // Nor links for other apps on the page, nor the magnet of the list's row menu.
        assertTrue(client.shouldOverrideUrlLoading(page.findViewById(R.id.webView), get("intent://scan/#Intent;scheme=zxing;end")));
        assertEquals("Не удалось открыть ссылку", ShadowToast.getTextOfLatestToast());
        // The wait below polls this list until it fills, so it collects snackbars as they are
        // shown.
        List<String> snackbars = BrowsingJobsTest.snackbars(main);
        row(main, "Тихая гавань").findViewById(R.id.menuButton).performClick();
        menuAction(main, "Открыть magnet-ссылку");
        TestEnv.waitUntil(() -> !snackbars.isEmpty());
        assertEquals(List.of("Не удалось открыть magnet-ссылку, повторите позднее"), snackbars);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Signs in as the seed's user with the app's own login task (with the captcha the site asks for
     * after someone's failed login), keeping the cookie and login as LoginActivity does.
     */
    static void signIn() {
        // First attempt without a captcha; if the site asks for one, the bundle carries its URL,
        // sid and code, and the stub site supplies the answer for that sid, after which the second
        // attempt must succeed.
        TaskResult result = login(null);
        Bundle data = result.getData();
        if (!data.getBoolean("success")) {
            LoginActivity.CaptchaInfo captcha = new LoginActivity.CaptchaInfo(data.getString("cap_url"), data.getString("cap_sid"), data.getString("cap_code"));
            captcha.userValue = TestEnv.stubs().site.captchaCode(captcha.sid);
            assertTrue(login(captcha).getData().getBoolean("success"));
        }
        // Stores the login as LoginActivity would, so the app treats the user as signed in.
        App.getAccountManager().storeLoginByUser("tester");
    }

    private static TaskResult login(LoginActivity.CaptchaInfo captcha) {
        TaskResult[] result = {null};
        // The callback runs on the main looper, which waitUntil keeps idling until it has stored
        // the result.
        new LoginTask(App.get(), App.get().getPP(), "tester", "tester123", captcha).execute(r -> result[0] = r);
        TestEnv.waitUntil(() -> result[0] != null);
        return result[0];
    }

    /** The launcher activity with a stored cookie: the home feed, once its first section shows topics. */
    static MainActivity startMain() {
        Intent intent = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Every title starts with the empty string, so this waits for any shown row.
        TestEnv.waitUntil(() -> findRow(main, "") != null);
        return main;
    }

    /** The shown topic row whose title starts with the given text. */
    static View row(MainActivity main, String title) {
        // Looks the row up again after the wait, returning the view currently bound to that title.
        TestEnv.waitUntil(() -> findRow(main, title) != null);
        return findRow(main, title);
    }

    private static View findRow(MainActivity main, String title) {
        for (RecyclerView list : views(main.getWindow().getDecorView(), RecyclerView.class)) {
            // Only shown lists with the topic list id count, so lists in hidden tabs or sheets
            // never match; only laid-out children are checked, so an off-screen row is not found.
            if (list.getId() != R.id.topicList || !list.isShown()) continue;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.title);
                if (text != null && text.getText().toString().startsWith(title)) return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first walk in tree order, including the root itself; every match is collected.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /**
     * A GET the page's WebView makes: handed to the client its view installed, on a thread of its
     * own as the WebView does, while the main looper runs.
     */
    static WebResourceResponse request(WebContentActivity page, String url) {
        // The thread stands in for the WebView's own loading thread; the main looper keeps running
        // meanwhile, so work the client posts there can complete. A request still running after
        // twenty seconds fails the test.
        WebViewClient client = shadowOf((WebView) page.findViewById(R.id.webView)).getWebViewClient();
        WebResourceResponse[] response = {null};
        Thread thread = new Thread(() -> response[0] = client.shouldInterceptRequest(page.findViewById(R.id.webView), get(url)));
        thread.start();
        // Once the thread is seen dead, its write to response[0] is visible here.
        TestEnv.waitUntil(() -> !thread.isAlive());
        return response[0];
    }

    /**
     * Minimal GET request: no headers, no redirect, no gesture; only URLs ending in .css count as
     * subresources rather than main-frame loads.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return !url.endsWith(".css");
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * Reads the whole stream in 8 KB steps and decodes it with the response's own encoding.
     */
    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toString(response.getEncoding());
    }

    /** The sheet of a shown row's topic, opened with the row's info button once its details are in. */
    static void openSheet(MainActivity main, String title) {
        // The info button gets its click listener only once the row's details have loaded; the row
        // is looked up afresh each time since the list can rebind it.
        TestEnv.waitUntil(() -> row(main, title).findViewById(R.id.infoButton).hasOnClickListeners());
        row(main, title).findViewById(R.id.infoButton).performClick();
        TestEnv.waitUntil(() -> sheet(main).isOpen());
    }

    static TopicFragment sheet(MainActivity main) {
        // The sheet is the fragment held in the topicFragment container.
        return (TopicFragment) main.getSupportFragmentManager().findFragmentById(R.id.topicFragment);
    }

    /** Clicks the item with the given text in the row menu sheet once it shows. */
    static void menuAction(MainActivity main, String text) {
        // Searches the whole fragment tree for the menu dialog, then clicks the parent of the
        // TextView whose text matches exactly; if several match, the last one found is clicked.
        View[] item = {null};
        TestEnv.waitUntil(() -> {
            ContextMenuDialog dialog = fragment(main.getSupportFragmentManager(), ContextMenuDialog.class);
            if (dialog == null || dialog.getDialog() == null) return false;
            for (TextView view : views(dialog.getDialog().getWindow().getDecorView(), TextView.class)) {
                if (text.contentEquals(view.getText())) item[0] = (View) view.getParent();
            }
            return item[0] != null;
        });
        item[0].performClick();
    }

    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            // Child managers are only asked of added fragments, so fragments without a host are
            // not asked for one.
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The next activity started (by any context) with the given action, skipping others. */
    static Intent nextStarted(Activity from, String action) {
        Intent[] found = {null};
        TestEnv.waitUntil(() -> {
            // Each intent read is consumed; those with other actions are dropped, and the loop
            // stops at the first match so later intents stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification of a downloaded .torrent, posted under its topic page's id. */
    static Notification notification(String pageUrl) {
        // The same id the failure test checks is absent: the hash code of the topic page URL.
        TestEnv.waitUntil(() -> shadowOf(notificationManager()).getNotification(pageUrl.hashCode()) != null);
        return shadowOf(notificationManager()).getNotification(pageUrl.hashCode());
    }

    private void assertTorrent(MediaStoreStandIn media, Uri uri, String name, String topicPath) throws Exception {
        // The file the provider mapped to this URI; its name is the display name the app inserted.
        File file = media.files.get(uri);
        assertEquals(name, file.getName());
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The content must start like a bencoded dictionary whose first key is announce and
        // mention the topic's full URL.
        assertTrue(content.startsWith("d8:announce") && content.contains(site + "/forum/" + topicPath));
    }

    private static void assertMagnet(Uri uri, String part) {
        assertTrue(uri.toString().startsWith("magnet:?xt=urn:btih:") && uri.toString().contains(part));
    }

    /**
     * Stand-in for the system's media store: rows of Downloads are files in a temporary folder; a
     * full store refuses to open them.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Files by row URI; concurrent because the provider is called from whichever thread the
         * app writes on while the test reads.
         */
        final Map<Uri, File> files = new ConcurrentHashMap<>();
        /**
         * When true, openFile refuses every URI though inserts still succeed.
         */
        boolean full;
        private File dir;

        @Override
        public boolean onCreate() {
            try {
                dir = Files.createTempDirectory("downloads").toFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Row and folder use the same number, size plus one, read before the put: the first
            // insert gets row 1 in folder "1", the second row 2 in folder "2", so equal display
            // names never overwrite each other.
            Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
            File folder = new File(dir, String.valueOf(files.size() + 1));
            folder.mkdirs();
            files.put(row, new File(folder, values.getAsString(MediaStore.Downloads.DISPLAY_NAME)));
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get(uri);
            // Unknown URIs and a full store both end in FileNotFoundException, the failure the app
            // sees.
            if (file == null || full) throw new FileNotFoundException(uri.toString());
            // The mode string the caller gave, such as "w", decides how the file is opened.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries, deletes and updates do nothing here; the type is always the .torrent MIME
            // type whatever the URI.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "application/x-bittorrent";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
