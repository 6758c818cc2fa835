/*
 * Drives the search tab of MainActivity end to end under Robolectric as the logged-in user tester.
 * The tests submit queries, read result titles from the topic list, change sort and order on the
 * filter screen, and use and clear the search history. Each test opens search through openSearch,
 * which reuses BrowsingJobsTest.start. The tests then work through static helpers that find views
 * by id and poll TestEnv.waitUntil until the asynchronous UI settles. The row readers come from
 * BrowsingJobsTest (rows, emptyText, errorShown, errorText), so both classes read the topic list
 * the same way. setUp must run first: it points the app at the direct site, stores a login cookie
 * and saves the login name.
 */
package com.alvotro.torba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.alvotro.torba.BrowsingJobsTest.QUIET_HARBOR;
import static com.alvotro.torba.BrowsingJobsTest.errorShown;
import static com.alvotro.torba.BrowsingJobsTest.errorText;
import static com.alvotro.torba.BrowsingJobsTest.emptyText;
import static com.alvotro.torba.BrowsingJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search from the app's start as user tester against the stand-ins: the site's
 * results in the filter screen's sort and order, and the search history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SearchJobsTest {
    /**
     * The history placeholder's message when no query is stored. The tests use it to know the
     * search screen is ready and to confirm the history was emptied.
     */
    private static final String HISTORY_HINT = "Поиск по всему форуму";

    @Before
    public void setUp() throws IOException {
        // Order matters: the app is pointed at the site before the cookie and login name are
        // stored. commit writes the preference synchronously, before the activity starts.
        TestEnv.pointApp("direct");
        CookieManager.put(BrowsingJobsTest.login());
        App.get().prefs().edit().putString("login", "tester").commit();
    }

    @Test
    public void searchSortsAsFilteredAndKeepsHistory() {
        MainActivity a = openSearch();
        // A fresh search screen shows the empty-history hint instead of rows.
        assertEquals(HISTORY_HINT, historyHint(a));

        // Sort by seeds, highest first, until the filter says otherwise.
        submit(a, "комедия");
        // results drops the page rows, so each list holds only topic titles in the order shown.
        assertEquals(Arrays.asList("Последний рейс / Last Flight", "Смешные люди"), results(a));
        submit(a, "драма");
        assertEquals(Arrays.asList(QUIET_HARBOR, "Дорога домой"), results(a));

        // Opens the filter screen from the toolbar menu; choose then waits for it to become the
        // primary fragment before picking entries.
        shadowOf(a).clickMenuItem(R.id.action_filter);
        choose(a, "sort", "Название");
        choose(a, "order", "По возрастанию");
        // Leaving the filter screen reruns the shown query with the new settings, so the two drama
        // titles swap places while the query text stays in the field.
        a.onBackPressed();
        TestEnv.waitUntil(() -> results(a).equals(Arrays.asList("Дорога домой", QUIET_HARBOR)));
        assertEquals("драма", searchView(a).getQuery().toString());

        // Typing filters the history; the arrow fills the field, the row searches again.
        searchView(a).findViewById(R.id.search_src_text).requestFocus();
        // The field is focused, then the partial query is typed without submitting, so only the
        // history reacts and narrows to the one matching query.
        searchView(a).setQuery("ком", false);
        TestEnv.waitUntil(() -> history(a).equals(Collections.singletonList("комедия")));
        // The row's select button only copies the query into the field: the results still show the
        // drama titles from before.
        historyRow(a, 0).findViewById(R.id.buttonSelect).performClick();
        assertEquals("комедия", searchView(a).getQuery().toString());
        assertEquals(Arrays.asList("Дорога домой", QUIET_HARBOR), results(a));
        // Tapping the row itself submits its query, and the comedy titles come back.
        historyRow(a, 0).performClick();
        TestEnv.waitUntil(() -> results(a).equals(Arrays.asList("Последний рейс / Last Flight", "Смешные люди")));

        // Collapsing the search view brings the history back in place of the results.
        searchItem(a).collapseActionView();
        // Each query once (the order of a repeated one is left to the given SQL).
        TestEnv.waitUntil(() -> history(a).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("комедия", "драма")), new HashSet<>(history(a)));
        // Confirming the dialog empties the history, so the hint shows again.
        clearHistory(a, DialogInterface.BUTTON_POSITIVE);
        TestEnv.waitUntil(() -> HISTORY_HINT.equals(historyHint(a)));
    }

    @Test
    public void searchShowsNoResultsKeepsHistoryOnCancelAndReportsUnreachableSite() {
        MainActivity a = openSearch();
        // A query with no matches leaves the topic list empty, showing its no-results message.
        submit(a, "несуществующее");
        RecyclerView list = a.findViewById(R.id.topicList);
        TestEnv.waitUntil(() -> emptyText(list).equals("Раздач не найдено"));

        searchItem(a).collapseActionView();
        TestEnv.waitUntil(() -> history(a).equals(Collections.singletonList("несуществующее")));
        // Answering the dialog with the negative button keeps the stored query, which the
        // assertion below checks.
        clearHistory(a, DialogInterface.BUTTON_NEGATIVE);
        TestEnv.waitUntil(() -> true);
        assertEquals(Collections.singletonList("несуществующее"), history(a));

        // Switching the mirror to the bare IPv6 loopback address makes the next search fail, so
        // the list shows its error state and generic message.
        App.get().prefs().edit().putString("mirror", "http://[::1]").commit();
        submit(a, "драма");
        TestEnv.waitUntil(() -> errorShown(list));
        assertEquals("Произошла ошибка, попробуйте повторить позднее", errorText(list));
    }

    // ---------------------------------------------------------------- helpers

    static MainActivity openSearch() {
        // Starts MainActivity logged in and taps the search tab. The wait ends when the history
        // list exists and the placeholder shows its hint, which needs an empty history.
        MainActivity a = BrowsingJobsTest.start();
        a.findViewById(R.id.nav_view).findViewById(R.id.search).performClick();
        TestEnv.waitUntil(() -> a.findViewById(R.id.historyRecycler) != null && historyHint(a) != null);
        return a;
    }

    /**
     * The search action lives in the toolbar's menu; searchView casts its action view to the
     * appcompat SearchView.
     */
    static MenuItem searchItem(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    static SearchView searchView(MainActivity a) {
        return (SearchView) searchItem(a).getActionView();
    }

    /** Types the query in the toolbar's search field and submits it; waits for the list to settle. */
    static void submit(MainActivity a, String query) {
        // Expanding first makes the action view active before the query is set; passing true
        // submits it.
        searchItem(a).expandActionView();
        searchView(a).setQuery(query, true);
        // The placeholder container sits in the topic list's parent. The wait ends once it is no
        // longer visible, whether rows, an empty message or an error follow.
        View preloader = (View) a.findViewById(R.id.topicList).getParent();
        TestEnv.waitUntil(() -> preloader.findViewById(R.id.placeholderContainer).getVisibility() != View.VISIBLE);
    }

    static List<String> results(MainActivity a) {
        List<String> titles = new ArrayList<>();
        // Rows that begin with the page label are not topics and are skipped.
        for (String row : rows(a.findViewById(R.id.topicList))) {
            if (!row.startsWith("Страница ")) titles.add(row);
        }
        return titles;
    }

    /** The history rows shown (none while its placeholder covers them). */
    static List<String> history(MainActivity a) {
        List<String> queries = new ArrayList<>();
        View placeholder = a.findViewById(R.id.placeholderLayout);
        RecyclerView list = a.findViewById(R.id.historyRecycler);
        // Both the placeholder layout and the recycler must be visible; otherwise the result is an
        // empty list, so a wait on history sees no rows while the hint covers them.
        if (placeholder.getVisibility() != View.VISIBLE || list.getVisibility() != View.VISIBLE) return queries;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows with no textView child, such as the clear footer, add nothing, so only query
            // rows are collected.
            TextView text = list.getChildAt(i).findViewById(R.id.textView);
            if (text != null) queries.add(text.getText().toString());
        }
        return queries;
    }

    /** The history placeholder's message, or null when the history rows are shown. */
    static String historyHint(MainActivity a) {
        View placeholder = a.findViewById(R.id.placeholderLayout);
        // The message counts only while the empty layout inside the placeholder is visible.
        return placeholder.findViewById(R.id.emptyLayout).getVisibility() != View.VISIBLE ? null
                : ((TextView) placeholder.findViewById(R.id.emptyText)).getText().toString();
    }

    /**
     * The index counts attached child views, so 0 is the first row on screen.
     */
    static View historyRow(MainActivity a, int index) {
        return ((RecyclerView) a.findViewById(R.id.historyRecycler)).getChildAt(index);
    }

    /** Taps the history's last row (clear) and answers the confirmation with the given button. */
    static void clearHistory(MainActivity a, int button) {
        RecyclerView list = a.findViewById(R.id.historyRecycler);
        // The clear footer is the last attached child; the text assertion keeps the tap off a
        // query row.
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Очистить историю поиска", ((TextView) footer).getText().toString());
        footer.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
    }

    /** On the filter screen: opens the preference's list and picks the entry. */
    static void choose(MainActivity a, String key, String entry) {
        // The filter fragment appears asynchronously after the menu tap, so the helper polls for
        // it before use.
        TestEnv.waitUntil(() -> filter(a) != null);
        PreferenceFragmentCompat filter = filter(a);
        // Tapping a list preference opens its dialog fragment under the preference library's fixed
        // tag, which is then looked up once it exists.
        filter.findPreference(key).performClick();
        TestEnv.waitUntil(() -> filter.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null);
        DialogFragment dialog = (DialogFragment) filter.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView items = ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getListView();
        // The dialog's items are laid out asynchronously, so the helper waits for children before
        // matching the entry text.
        TestEnv.waitUntil(() -> items.getChildCount() > 0);
        // performItemClick on the row whose text matches selects that entry. The summary check
        // then shows the preference took the choice.
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(entry)) items.performItemClick(items.getChildAt(i), i, i);
        }
        TestEnv.waitUntil(() -> true);
        assertEquals(entry, filter.findPreference(key).getSummary().toString());
    }

    static PreferenceFragmentCompat filter(MainActivity a) {
        // The navigation host is the activity's primary navigation fragment, and the shown screen
        // is its child manager's. The result is null when either is missing or the screen is not a
        // preference fragment.
        androidx.fragment.app.Fragment host = a.getSupportFragmentManager().getPrimaryNavigationFragment();
        androidx.fragment.app.Fragment shown = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown instanceof PreferenceFragmentCompat ? (PreferenceFragmentCompat) shown : null;
    }
}
