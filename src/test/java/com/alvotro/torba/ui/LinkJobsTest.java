/*
 * Drives link opening from the app's start under Robolectric. Each test writes the stub site's
 * preferences with the "direct" connection type, starts MainActivity from a launcher or VIEW
 * intent, and follows the activities the app asks for through TestEnv.next. The dialog test enters
 * bad input first, then a good link, and checks that the bad input never starts an activity. The
 * intent test checks that the manifest routes a browsable site link to MainActivity. Both end in
 * assertPageOpens, which borrows TopicJobsTest's request and body helpers to drive the page's
 * WebView client.
 */
package com.alvotro.torba.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.TestEnv;
import com.alvotro.torba.ui.dialog.OpenLinkDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a link, with the dialog and with a VIEW intent, from the app's start
 * against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LinkJobsTest {
    /**
     * Base URL of the stub site, taken from TestEnv.stubs(); every link in these tests is built on
     * it so it matches the host the app's preferences point at.
     */
    private String site;

    @Before
    public void setUp() {
        // pointApp writes the stub preferences first and conn_type last, so "direct" overrides any
        // conn_type those preferences carry.
        TestEnv.pointApp("direct");
        site = TestEnv.stubs().site.url();
    }

    @Test
    public void openLinkDialogChecksTheLinkAndOpensSitePage() throws Exception {
        String link = site + "/forum/viewtopic.php?t=104";
        ((ClipboardManager) App.get().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", " " + link + " "));
        // Fails with a NullPointerException on getComponent-free paths only if the manifest had no
        // launcher activity; here it resolves to MainActivity.
        Intent launch = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // No account is stored in this test, and the launcher activity is expected to hand on to
        // LoginActivity; TestEnv.next fails if any other activity was asked for.
        LoginActivity login = TestEnv.next(main, LoginActivity.class);

        login.findViewById(R.id.openLink).performClick();
        // The dialog is a fragment shown asynchronously, so it is polled; dialog() returns null
        // until the fragment with its tag is added.
        TestEnv.waitUntil(() -> dialog(login) != null && dialog(login).isShowing());
        AlertDialog dialog = dialog(login);
        EditText edit = dialog.findViewById(R.id.linkEdit);
        // A site link on the clipboard is put in the field instead of the login page's link.
        assertEquals(link, edit.getText().toString());
        // The clipboard text was padded with spaces, yet the field must hold the bare link, so the
        // dialog trims what it takes from the clipboard.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.clipboardInfo).getVisibility());

        // Three rejected inputs in turn: empty, not a URL, and a well-formed link to another host;
        // each sets a different error on the field.
        edit.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Поле не должно быть пустым", String.valueOf(edit.getError()));
        edit.setText("не ссылка");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Ссылка некорректна", String.valueOf(edit.getError()));
        edit.setText("http://example.org/forum/viewtopic.php?t=104");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(String.valueOf(edit.getError()).startsWith("Ссылка не ведёт на "));
        // After a rejection the dialog stays open and nothing has been started, so validation
        // stops before any navigation.
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(login).getNextStartedActivity() == null);

        edit.setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestEnv.waitUntil(() -> !dialog.isShowing());
        WebContentActivity page = TestEnv.next(login, WebContentActivity.class);
        assertPageOpens(page, link, "Дорога домой (Пётр Орлов) [2020, драма, DVDRip]");
    }

    @Test
    public void viewIntentWithSiteLinkOpensItInTheApp() throws Exception {
        String link = site + "/forum/viewtopic.php?t=102";
        // CATEGORY_BROWSABLE makes resolution match only intent filters that accept links opened
        // from a browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = App.get().getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);

        // Makes the intent explicit with the resolved class, as the system would when delivering
        // it.
        view.setClassName(App.get(), handler.activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        // MainActivity finishes right after passing the link on, so it does not stay under the
        // page.
        assertTrue(main.isFinishing());
        WebContentActivity page = TestEnv.next(main, WebContentActivity.class);
        assertPageOpens(page, link, "Последний рейс / Last Flight (Анна Смит) [2021, комедия, BDRip 720p]");
    }

    private static AlertDialog dialog(LoginActivity login) {
        OpenLinkDialog fragment = (OpenLinkDialog) login.getSupportFragmentManager().findFragmentByTag("open_link");
        // Null both before the fragment is added and before it has created its dialog.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** The page asks its WebView for the link, which loads through the handler chain and titles the page. */
    private static void assertPageOpens(WebContentActivity page, String link, String title) throws Exception {
        // First the URL the activity handed to loadUrl, then the page the client builds for it;
        // only the title's first 12 characters are matched in the HTML, while the full title is
        // awaited on the activity.
        assertEquals(link, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        String html = TopicJobsTest.body(TopicJobsTest.request(page, link));
        assertTrue(html.contains(title.substring(0, 12)) && html.contains("href=\"/custom.css\""));
        TestEnv.waitUntil(() -> title.contentEquals(page.getTitle()));
        assertFalse(page.isFinishing());
    }
}
