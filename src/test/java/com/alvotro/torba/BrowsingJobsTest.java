/*
 * Robolectric tests that drive MainActivity through the home feed, the section editor and the
 * topic bottom sheet, checking the screen against the test site's seed data. setUp logs in over
 * HTTP and stores the session cookie before each test. The helpers read laid-out rows, simulate
 * touch gestures and reach into the Seed by reflection to add topics or read counts. Tests that
 * change the seed's topic list remove their additions in finally, because that list is shared with
 * every later test.
 */
package com.alvotro.torba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.alvotro.torba.entity.Section;
import com.alvotro.torba.helper.DefaultDataBuilder;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;
import com.alvotro.torba.ui.model.SectionModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home feed, editing its sections and the topic sheet, each from the app's start as user
 * tester against the stand-ins (search: SearchJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BrowsingJobsTest {
    /**
     * A topic title that several tests look up by row text.
     */
    static final String QUIET_HARBOR = "Тихая гавань / Quiet Harbor";

    @Before
    public void setUp() throws IOException {
        // Each test starts logged in as tester: the cookie comes from a real login against the
        // test site, and the login preference names the same user.
        TestEnv.pointApp("direct");
        CookieManager.put(login());
        App.get().prefs().edit().putString("login", "tester").commit();
    }

    // ---------------------------------------------------------------- home feed

    @Test
    public void homeFeedShowsSectionsAsTabsWithMorePagesAndPullToRefresh() throws Exception {
        // 55 more topics in the first section's forum make a second page (50 a page).
        List<Object> added = new ArrayList<>();
        // The date 2000-01-01 sorts these after the three seeded topics, which fill rows 1 to 3 of
        // page one.
        for (int i = 0; i < 55; i++) added.add(topic(9000 + i, 1950, "Архив " + i, "2000-01-01 00:00"));
        topics().addAll(added);
        try {
            MainActivity a = start();
            TabLayout tabs = a.findViewById(R.id.tabLayout);
            assertEquals(DefaultDataBuilder.buildSections().size(), tabs.getTabCount());
            assertEquals("Фильмы новинки", tabs.getTabAt(0).getText());
            assertEquals("Наше кино", tabs.getTabAt(1).getText());

            RecyclerView list = page(a);
            // 52 rows on page one: one page title, 50 topics and one more-button row.
            TestEnv.waitUntil(() -> list.getAdapter().getItemCount() == 52);
            assertEquals(Arrays.asList("Страница 1 из 2", "Ночной патруль / Night Watch", "Последний рейс / Last Flight", QUIET_HARBOR),
                    rows(list).subList(0, 4));

            // Only laid-out children count in rows(), so the list is scrolled to the end before
            // the button is looked for.
            list.scrollToPosition(51);
            TestEnv.waitUntil(() -> rows(list).contains("more"));
            a.findViewById(R.id.moreButton).performClick();
            TestEnv.waitUntil(() -> list.getAdapter().getItemCount() == 60);
            // 50 and 8 topics under their page titles, with no button for a next page.
            list.scrollToPosition(51);
            TestEnv.waitUntil(() -> rows(list).contains("Страница 2 из 2"));

            // The date 2030-01-01 puts this topic first after a refresh, at row 1 just under the
            // page title.
            topics().add(topic(9100, 1950, "Свежий релиз / Fresh", "2030-01-01 00:00"));
            // Recorded in added so that the finally block also removes it.
            added.add(topics().get(topics().size() - 1));
            list.scrollToPosition(0);
            TestEnv.waitUntil(() -> true);
            SwipeRefreshLayout swipe = ancestor(list, SwipeRefreshLayout.class);
            pull(swipe);
            // Row 1 is checked because row 0 is always the page title.
            TestEnv.waitUntil(() -> !swipe.isRefreshing() && rows(list).size() > 1 && rows(list).get(1).equals("Свежий релиз / Fresh"));

            tabs.getTabAt(1).select();
            TestEnv.waitUntil(() -> {
                // The pager scroll to the second tab is animated, so the clock is advanced and
                // page(a) is read again on each try until that page's holder exists.
                settle();
                RecyclerView second = page(a);
                return second != null && rows(second).equals(Arrays.asList("Страница 1 из 1", "Дорога домой", "Смешные люди"));
            });

            // The chosen tab is kept for the next start.
            MainActivity again = start();
            TestEnv.waitUntil(() -> ((ViewPager2) again.findViewById(R.id.viewPager)).getCurrentItem() == 1);
        } finally {
            // topics() is the live seed list, so the added topics would otherwise show up in later
            // tests.
            topics().removeAll(added);
        }
    }

    @Test
    public void homeFeedReportsExpiredSessionAndFailedRefresh() throws Exception {
        // Kept so that the real session can be restored for the second half of the test.
        String session = CookieManager.get();
        CookieManager.put("bb_session=expired");
        // launch rather than start, because start waits for topic rows and an expired session
        // shows none.
        MainActivity a = launch();
        TestEnv.waitUntil(() -> page(a) != null && errorShown(page(a)));
        assertEquals("Похоже, ваша сессия устарела - попробуйте произвести повторный вход в аккаунт", errorText(page(a)));

        CookieManager.put(session);
        MainActivity b = start();
        RecyclerView list = page(b);
        int shown = list.getAdapter().getItemCount();
        // The site can no longer be reached (nothing listens there).
        App.get().prefs().edit().putString("mirror", "http://[::1]").commit();
        SwipeRefreshLayout swipe = ancestor(list, SwipeRefreshLayout.class);
        // Recording must begin before the pull, as a snackbar is removed again soon after it
        // appears.
        List<String> snackbars = snackbars(b);
        pull(swipe);
        TestEnv.waitUntil(() -> !swipe.isRefreshing() && !snackbars.isEmpty());
        assertEquals(Collections.singletonList("Ошибка загрузки: Произошла ошибка, попробуйте повторить позднее"), snackbars);
        // A failed refresh keeps the rows already shown.
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    @Test
    public void homeFeedShowsEmptySectionAndEmptyFeed() {
        // Two sections, one hidden, so exactly one is shown. Its forum has no topics, which gives
        // the empty-section text.
        App.get().prefs().edit().putString("feed_config", feedConfig(
                "{\"Name\":\"Пустая\",\"Path\":\"/forum/tracker.php?f=5\",\"IsHidden\":false}",
                "{\"Name\":\"Скрытая\",\"Path\":\"/forum/tracker.php?f=22\",\"IsHidden\":true}")).commit();
        MainActivity a = launch();
        TestEnv.waitUntil(() -> page(a) != null && emptyText(page(a)).equals("Раздач не найдено"));
        // One section shown: no tab strip.
        assertEquals(View.GONE, a.findViewById(R.id.tabLayout).getVisibility());

        // Only a hidden section is left, so no feed page exists and the home screen's own empty
        // layout appears instead.
        App.get().prefs().edit().putString("feed_config", feedConfig(
                "{\"Name\":\"Скрытая\",\"Path\":\"/forum/tracker.php?f=22\",\"IsHidden\":true}")).commit();
        MainActivity b = launch();
        View home = b.findViewById(R.id.homePreloader);
        TestEnv.waitUntil(() -> home.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals("Тут пока пусто\n\nНажмите \"Настройка\" в правом верхнем углу, чтобы настроить свою ленту раздач",
                ((TextView) home.findViewById(R.id.emptyText)).getText().toString());
    }

    // ---------------------------------------------------------------- edit sections

    @Test
    public void editSectionsAddEditHideShowDeleteReorderAndKeepAfterRestart() throws Exception {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_feed_config);
        RecyclerView sections = sectionList(a);
        assertEquals(DefaultDataBuilder.buildSections().size(), sections.getAdapter().getItemCount());

        // add
        a.findViewById(R.id.addButton).performClick();
        TestEnv.waitUntil(() -> a.findViewById(R.id.nameEdit) != null);
        // A new section's path field starts with the tracker query prefix.
        assertEquals("/forum/tracker.php?f=", ((EditText) a.findViewById(R.id.pathEdit)).getText().toString());
        ((EditText) a.findViewById(R.id.nameEdit)).setText("Аудио фантастика");
        ((EditText) a.findViewById(R.id.pathEdit)).setText("/forum/tracker.php?f=2388");
        shadowOf(a).clickMenuItem(R.id.action_done);
        sections = sectionList(a);
        assertEquals(24, sections.getAdapter().getItemCount());

        // edit the second row
        RecyclerView list = sections;
        row(list, 1).itemView.performClick();
        TestEnv.waitUntil(() -> a.findViewById(R.id.nameEdit) != null);
        assertEquals("Наше кино", ((EditText) a.findViewById(R.id.nameEdit)).getText().toString());
        ((EditText) a.findViewById(R.id.nameEdit)).setText("Своё кино");
        shadowOf(a).clickMenuItem(R.id.action_done);
        list = sectionList(a);

        // hide the third row, hide the fifth and show it again, delete the fourth
        option(list, 2, "Скрывать");
        option(list, 4, "Скрывать");
        option(list, 4, "Показывать");
        option(list, 3, "Удалить");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить раздел \"Фильмы ужасов\" насовсем?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> true);

        // the rows that move up into a deleted row's place: hide "Комедии", delete the row above
        // it, then edit it
        option(list, 3, "Скрывать");
        option(list, 2, "Удалить");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> true);
        row(list, 2).itemView.performClick();
        TestEnv.waitUntil(() -> a.findViewById(R.id.nameEdit) != null);
        assertEquals("Комедии", ((EditText) a.findViewById(R.id.nameEdit)).getText().toString());
        ((EditText) a.findViewById(R.id.nameEdit)).setText("Комедии СССР");
        shadowOf(a).clickMenuItem(R.id.action_done);
        list = sectionList(a);

        // drag the first row below the second
        drag(list, 0, 1);
        TestEnv.waitUntil(() -> true);
        // After the drag, the first two rows swap, while the hidden Комедии СССР and the old
        // default row 5 keep their places.
        assertEquals(Arrays.asList("Своё кино", "Фильмы новинки", "Комедии СССР", "Зарубежные сериалы"), sectionRows(list).subList(0, 4));

        // Tabs expected: two edited rows, defaults 5 to 22 (18 names) and the added one, 21 in
        // all. The hidden section is missing.
        List<String> expected = new ArrayList<>();
        expected.add("Своё кино");
        expected.add("Фильмы новинки");
        for (int i = 5; i < 23; i++) expected.add(DefaultDataBuilder.buildSections().get(i).getName());
        expected.add("Аудио фантастика");
        List<String> all = new ArrayList<>(expected);
        // The editor list holds 22 entries, because it still shows the hidden section, marked, at
        // index 2.
        all.add(2, "Комедии СССР (hidden)");
        assertEquals(all, sectionNames(a));

        a.onBackPressed();
        TestEnv.waitUntil(() -> page(a) != null && tabs(a).size() == expected.size());
        assertEquals(expected, tabs(a));
        MainActivity again = start();
        assertEquals(expected, tabs(again));
        shadowOf(again).clickMenuItem(R.id.action_feed_config);
        sectionList(again);
        assertEquals(all, sectionNames(again));
    }

    @Test
    public void editSectionKeepsListOnEmptyFieldsAndCancelledDelete() {
        MainActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_feed_config);
        RecyclerView list = sectionList(a);
        a.findViewById(R.id.addButton).performClick();
        TestEnv.waitUntil(() -> a.findViewById(R.id.nameEdit) != null);
        EditText name = a.findViewById(R.id.nameEdit);
        EditText path = a.findViewById(R.id.pathEdit);
        // A name of blanks only is refused like an empty one.
        name.setText("  ");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals("Поле не должно быть пустым", name.getError().toString());
        name.setText("Новая");
        path.setText("");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals("Поле не должно быть пустым", path.getError().toString());
        TestEnv.waitUntil(() -> true);
        // The editor stays open after both refusals.
        assertTrue(name.isAttachedToWindow());

        a.onBackPressed();
        list = sectionList(a);
        option(list, 0, "Удалить");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestEnv.waitUntil(() -> true);
        assertEquals(DefaultDataBuilder.buildSections().size(), list.getAdapter().getItemCount());
        // The new section left without saving is not stored in the feed config.
        assertFalse(App.get().prefs().getString("feed_config", "").contains("Новая"));
    }

    // ---------------------------------------------------------------- topic sheet

    @Test
    public void topicSheetShowsDetailsSharesAndOpensPageAndComments() throws Exception {
        MainActivity a = start();
        RecyclerView list = page(a);
        View info = topicRow(list, QUIET_HARBOR).findViewById(R.id.infoButton);
        // The click is made only once the info button has a listener.
        TestEnv.waitUntil(info::hasOnClickListeners);
        info.performClick();
        TestEnv.waitUntil(() -> true);

        assertFalse(sheetClosed(a));
        View sheet = a.findViewById(R.id.topicFragment);
        Toolbar toolbar = sheet.findViewById(R.id.toolbar);
        assertEquals(QUIET_HARBOR, toolbar.getTitle().toString());
        // Downloads count up as tests fetch the .torrent.
        assertEquals(Arrays.asList("35", "4", "2.10 GB", String.valueOf(downloads(101)), "2021-03-04", "kinoman"),
                texts(sheet, R.id.statSeed, R.id.statLeech, R.id.statSize, R.id.statDownloads, R.id.statDate, R.id.authorText));
        TextView comments = sheet.findViewById(R.id.openComments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("Комментарии 1", comments.getText().toString());

        // Page, share and comment links all use the address of the test site.
        String topicUrl = TestEnv.stubs().site.url() + "/forum/viewtopic.php?t=101";
        toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the topic page URL as text and
        // the title as subject.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(topicUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(QUIET_HARBOR, share.getStringExtra(Intent.EXTRA_SUBJECT));

        sheet.findViewById(R.id.openFullPage).performClick();
        Intent full = shadowOf(a).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(topicUrl, full.getStringExtra("web_url"));

        comments.performClick();
        Intent posts = shadowOf(a).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), posts.getComponent().getClassName());
        // The comments link points at the topic's post 10102 and jumps to its anchor.
        assertEquals(TestEnv.stubs().site.url() + "/forum/viewtopic.php?p=10102#10102", posts.getStringExtra("web_url"));

        ArrayList<View> close = new ArrayList<>();
        // The toolbar's close button has no id here; it is found by its content description.
        toolbar.findViewsWithText(close, "Закрыть", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        TestEnv.waitUntil(() -> sheetClosed(a));
    }

    @Test
    public void topicSheetWithoutCommentsClosesOnBackAndNeedsPosters() {
        MainActivity a = start();
        View info = topicRow(page(a), "Последний рейс / Last Flight").findViewById(R.id.infoButton);
        TestEnv.waitUntil(info::hasOnClickListeners);
        info.performClick();
        TestEnv.waitUntil(() -> true);
        View sheet = a.findViewById(R.id.topicFragment);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.zeroCommentText).getVisibility());
        // The comments link is INVISIBLE, not GONE, so it still takes its layout space.
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.openComments).getVisibility());
        a.onBackPressed();
        TestEnv.waitUntil(() -> sheetClosed(a));
        // Back closes the sheet only and does not finish the activity.
        assertFalse(a.isFinishing());

        // Without posters the details are not loaded, and the info button only says so.
        App.get().prefs().edit().putBoolean("show_posters", false).commit();
        MainActivity b = start();
        View noInfo = topicRow(page(b), QUIET_HARBOR).findViewById(R.id.infoButton);
        List<String> snackbars = snackbars(b);
        noInfo.performClick();
        TestEnv.waitUntil(() -> !snackbars.isEmpty());
        assertEquals(Collections.singletonList("Для предпросмотра включите показ постеров в настройках"), snackbars);
        assertTrue(sheetClosed(b));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs tester in on the site as the app does (the captcha answered when the site asks for one); the session cookie. */
    static String login() throws IOException {
        // The first try sends only name and password. A 302 means the login succeeded.
        String form = "login_username=tester&login_password=tester123";
        for (int i = 0; ; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(TestEnv.stubs().site.url() + "/forum/login.php").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // A second try returns its cookie whatever the status, so the loop runs at most twice.
            if (c.getResponseCode() == 302 || i > 0) return c.getHeaderField("Set-Cookie");
            // The captcha form gives its session id value and a field name starting with
            // cap_code_; the answer is posted under that name. The page is decoded as
            // windows-1251.
            Matcher m = Pattern.compile("name=\"cap_sid\" value=\"(\\w+)\".*?name=\"(cap_code_\\w+)\"")
                    .matcher(new String(c.getInputStream().readAllBytes(), "windows-1251"));
            // A page without a captcha form yields a null cookie.
            if (!m.find()) return null;
            form += "&cap_sid=" + m.group(1) + "&" + m.group(2) + "=" + TestEnv.stubs().site.captchaCode(m.group(1));
        }
    }

    /** Starts the app from its launcher intent. */
    static MainActivity launch() {
        Intent intent = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        // Robolectric's setup runs the activity through create, start, resume and making it
        // visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the app and waits for the first feed page's topics. */
    static MainActivity start() {
        MainActivity a = launch();
        // More than one row means at least a topic row besides the page title.
        TestEnv.waitUntil(() -> page(a) != null && rows(page(a)).size() > 1);
        return a;
    }

    /** Runs the main looper's clock on, for what is animated (pager scrolls, dialogs). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The topic list of the feed page shown. */
    static RecyclerView page(MainActivity a) {
        ViewPager2 pager = a.findViewById(R.id.viewPager);
        if (pager == null) return null;
        // ViewPager2 keeps its pages in a RecyclerView, its first child. The holder at the current
        // item holds the shown page, and it can be absent while pages are still being laid out.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem());
        return holder == null ? null : holder.itemView.findViewById(R.id.topicList);
    }

    /** The rows laid out: topic titles, page titles and "more" for the next page button. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.title);
            if (text == null) text = row.findViewById(R.id.pageInfoText);
            // A row with no title text and no more button is reported as "?".
            rows.add(text != null ? text.getText().toString() : row.findViewById(R.id.moreButton) != null ? "more" : "?");
        }
        return rows;
    }

    static View topicRow(RecyclerView list, String title) {
        TestEnv.waitUntil(() -> rows(list).contains(title));
        // The index matches because rows() reads the children in the same order.
        return list.getChildAt(rows(list).indexOf(title));
    }

    static <T> T ancestor(View view, Class<T> type) {
        ViewParent parent = view.getParent();
        while (!type.isInstance(parent)) parent = parent.getParent();
        return type.cast(parent);
    }

    static boolean errorShown(RecyclerView list) {
        return ((View) list.getParent()).findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE;
    }

    static String errorText(RecyclerView list) {
        return ((TextView) ((View) list.getParent()).findViewById(R.id.errorText)).getText().toString();
    }

    static String emptyText(RecyclerView list) {
        View preloader = (View) list.getParent();
        return preloader.findViewById(R.id.emptyLayout).getVisibility() != View.VISIBLE ? ""
                : ((TextView) preloader.findViewById(R.id.emptyText)).getText().toString();
    }

    /**
     * Records the texts of the snackbars the screen shows from now on (they are gone again soon,
     * as the looper's clock runs on with the animations).
     */
    public static List<String> snackbars(MainActivity a) {
        List<String> texts = new ArrayList<>();
        ((ViewGroup) a.findViewById(R.id.coordLayout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView text = child.findViewById(R.id.snackbar_text);
                if (text != null) texts.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return texts;
    }

    /**
     * Pulls the list down as a finger does. Robolectric runs the spinner's animation without
     * drawing it, so the end of that animation, which starts the refresh, is called here.
     */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The finger goes down at y=100 and moves 80 px in each of ten steps to y=900, where it
        // lifts: an 800 px pull that starts the refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 100 + i * 80, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 900, 0));
        assertTrue(swipe.isRefreshing());
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // CircleImageView is matched by its simple name, and onAnimationEnd is reached by
            // reflection on View.
            if (swipe.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) end.invoke(swipe.getChildAt(i));
        }
    }

    static List<String> tabs(MainActivity a) {
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        return names;
    }

    static RecyclerView sectionList(MainActivity a) {
        // The add button marks the editor screen; the list is then scrolled to the top so that
        // positions start at row 0.
        TestEnv.waitUntil(() -> a.findViewById(R.id.addButton) != null);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        TestEnv.waitUntil(() -> list.getChildCount() > 0);
        list.scrollToPosition(0);
        TestEnv.waitUntil(() -> true);
        return list;
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // After the scroll the holder may not be laid out yet, so the helper waits for it.
        TestEnv.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    static List<String> sectionRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        return rows;
    }

    /** The section editor's sections in order, each hidden one marked. */
    static List<String> sectionNames(MainActivity a) {
        List<String> names = new ArrayList<>();
        // The activity-scoped SectionModel holds the editor's state, hidden sections included.
        for (Section section : ViewModelProviders.of(a).get(SectionModel.class).getSections()) {
            names.add(section.getName() + (Boolean.TRUE.equals(section.getHidden()) ? " (hidden)" : ""));
        }
        return names;
    }

    /** Picks an action from a section row's option dialog. */
    static void option(RecyclerView list, int position, String action) {
        row(list, position).itemView.findViewById(R.id.moreButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        // The action is found by its label. A missing label gives index -1.
        shadowOf(dialog).clickOnItem(items.indexOf(action));
        TestEnv.waitUntil(() -> true);
    }

    /** Drags a section row by its handle down onto another row. */
    static void drag(RecyclerView list, int from, int to) {
        View handle = row(list, from).itemView.findViewById(R.id.dragButton);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // x and y are the centre of the handle in list coordinates, which is what
        // list.dispatchTouchEvent expects.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // Ten moves reach 1.5 row heights per row of distance. For example, from 0 to 1 with 100
        // px rows, the step is 15 px and the total is 150 px.
        float step = list.getChildAt(0).getHeight() * (to - from) * 0.15f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
            // Each move is processed before the next one, so the drag helper sees a gradual drag.
            TestEnv.waitUntil(() -> true);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 10 * step, 0));
        // Lets the drop animation finish before the rows are read.
        settle();
    }

    static List<String> texts(View root, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) root.findViewById(id)).getText().toString());
        return texts;
    }

    static boolean sheetClosed(MainActivity a) {
        // The clock is advanced first, so a hide animation has finished before the state is read.
        settle();
        return BottomSheetBehavior.from(a.findViewById(R.id.bottomSheetView)).getState() == BottomSheetBehavior.STATE_HIDDEN;
    }

    static String feedConfig(String... sections) {
        // For example, feedConfig(a, b) gives {"Version":1,"Sections":[a,b]}.
        return "{\"Version\":1,\"Sections\":[" + String.join(",", sections) + "]}";
    }

    /** The stand-in site's topics (changed in place, as its bookmarks are). */
    @SuppressWarnings("unchecked")
    static List<Object> topics() throws Exception {
        // Seed keeps its topics in a private field. The list returned is the seed's own, so
        // changes reach the site at once.
        Field field = Seed.class.getDeclaredField("topics");
        field.setAccessible(true);
        return (List<Object>) field.get(TestEnv.stubs().seed);
    }

    static int downloads(int topicId) throws Exception {
        Field id = Seed.Topic.class.getDeclaredField("id");
        Field downloads = Seed.Topic.class.getDeclaredField("downloads");
        id.setAccessible(true);
        downloads.setAccessible(true);
        for (Object topic : topics()) {
            if (id.getInt(topic) == topicId) return downloads.getInt(topic);
        }
        // -1 when no topic has that id.
        return -1;
    }

    static Object topic(int id, int forum, String title, String added) {
        // The title is placed unescaped into the JSON, so it must not contain quotes or
        // backslashes. The new topic has one post and no downloads.
        return new Gson().fromJson("{\"id\":" + id + ",\"forum\":" + forum + ",\"title\":\"" + title + "\",\"author\":\"tester\","
                + "\"size\":1048576,\"seeds\":1,\"leechs\":0,\"downloads\":0,\"status\":\"√\",\"added\":\"" + added + "\","
                + "\"posts\":[{\"author\":\"tester\",\"time\":\"01-Янв-00 00:00\",\"text\":\"Описание\"}]}", Seed.Topic.class);
    }
}
