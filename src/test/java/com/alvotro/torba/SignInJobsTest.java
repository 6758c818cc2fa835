/*
 * Walks the sign-in screens under Robolectric from a start with no cookie. It covers login with a
 * wrong password and captcha, input and network errors, guest login and its failure, registration
 * with its taken-name error, and password recovery. Each test launches MainActivity, which
 * finishes and hands over to LoginActivity. It then fills fields by id, taps buttons and polls
 * TestEnv.waitUntil for the site's answer, shown as a toast, a dialog or a finished screen.
 * Captcha codes are read by reflecting the screen's stored captcha info and asking
 * TestEnv.stubs().site for the code of its sid.
 */
package com.alvotro.torba;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.ui.ForgetPassActivity;
import com.alvotro.torba.ui.LoginActivity;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.RegisterActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start without a cookie, login (captcha), guest login, register and forgotten password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInJobsTest {
    @Before
    public void setUp() {
        TestEnv.pointApp("direct");
    }

    /**
     * With no cookie, MainActivity is already finishing after setup, and TestEnv.next follows it
     * to LoginActivity.
     */
    private static LoginActivity start() {
        Intent launch = App.get().getPackageManager().getLaunchIntentForPackage(App.get().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.isFinishing());
        return TestEnv.next(main, LoginActivity.class);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The captcha the screen shows, as its image reads (the code the site drew for its id). */
    private static String captchaOf(Activity a, String field) {
        try {
            // The field is read from the activity's own class, so the helper serves
            // LoginActivity's lastCaptcha and the other screens' storedCaptcha alike. The result
            // is null until a captcha is loaded.
            Field f = a.getClass().getDeclaredField(field);
            f.setAccessible(true);
            LoginActivity.CaptchaInfo info = (LoginActivity.CaptchaInfo) f.get(a);
            return info == null ? null : TestEnv.stubs().site.captchaCode(info.sid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dialogText() {
        // Null when no dialog was shown or the latest one was dismissed; otherwise the text of its
        // standard message view.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean hasTab(MainActivity main, int id) {
        // A tab the user does not get is absent from the bottom navigation menu, so findItem gives
        // null.
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        return menu.findItem(id) != null;
    }

    @Test
    public void startWithoutCookieShowsLogin() {
        LoginActivity login = start();
        assertEquals(View.VISIBLE, login.findViewById(R.id.submitButton).getVisibility());
        // The captcha stays hidden until the site asks for it.
        assertEquals(View.GONE, login.findViewById(R.id.captchaContainer).getVisibility());
    }

    @Test
    public void loginAfterWrongPasswordWithCaptcha() {
        LoginActivity login = start();
        type(login, R.id.loginEdit, "tester");
        type(login, R.id.passwordEdit, "wrong");
        click(login, R.id.submitButton);
        // After a wrong password the site asks for a captcha; the toast names the failure and
        // lastCaptcha now holds its id.
        TestEnv.waitUntil(() -> login.findViewById(R.id.captchaContainer).getVisibility() == View.VISIBLE);
        assertEquals("Неверные логин/пароль", ShadowToast.getTextOfLatestToast());
        String code = captchaOf(login, "lastCaptcha");
        assertNotNull(code);

        type(login, R.id.passwordEdit, "tester123");
        type(login, R.id.captchaEdit, code);
        // Clearing the recorded requests first leaves only the second login's paths in the list.
        TestEnv.stubs().site.requested.clear();
        click(login, R.id.submitButton);
        TestEnv.waitUntil(login::isFinishing);
        assertTrue(CookieManager.get().startsWith("bb_session="));
        // The password goes in the form alone, not in the address.
        assertTrue(TestEnv.stubs().site.requested.toString(), TestEnv.stubs().site.requested.contains("/forum/login.php"));
        // After login the main screen stays open and offers the home, favourites, search and pref
        // tabs.
        MainActivity main = TestEnv.next(login, MainActivity.class);
        assertFalse(main.isFinishing());
        for (int id : new int[]{R.id.home, R.id.fav, R.id.search, R.id.pref}) assertTrue(hasTab(main, id));
    }

    @Test
    public void loginErrors() {
        // The seed's other account, so that the site asks no captcha of the next login as tester.
        LoginActivity login = start();
        // Only the login is typed, so the empty-field check refuses before anything is sent and no
        // activity starts.
        type(login, R.id.loginEdit, "gost");
        click(login, R.id.submitButton);
        TestEnv.waitUntil(() -> true);
        assertEquals("Логин и пароль не должны быть пустыми", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A wrong password asks for the captcha; submitting without it is refused before sending.
        type(login, R.id.passwordEdit, "wrong");
        click(login, R.id.submitButton);
        TestEnv.waitUntil(() -> login.findViewById(R.id.captchaContainer).getVisibility() == View.VISIBLE);
        // A second submit with the captcha field empty is refused on the device with the
        // enter-code toast.
        click(login, R.id.submitButton);
        TestEnv.waitUntil(() -> true);
        assertEquals("Введите код из картинки", ShadowToast.getTextOfLatestToast());

        // A wrong captcha code: the site refuses again and shows a new captcha.
        type(login, R.id.passwordEdit, "gost-only");
        // With a wrong code, the screen stays, the captcha shows again and no cookie is stored.
        type(login, R.id.captchaEdit, "00000");
        click(login, R.id.submitButton);
        TestEnv.waitUntil(() -> login.findViewById(R.id.submitButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, login.findViewById(R.id.captchaContainer).getVisibility());
        assertFalse(login.isFinishing());
        assertEquals("", CookieManager.get());

        // The site cannot be reached: the network error dialog.
        App.get().prefs().edit().putString("mirror", "http://127.0.0.254").commit();
        type(login, R.id.captchaEdit, "00000");
        click(login, R.id.submitButton);
        TestEnv.waitUntil(() -> dialogText() != null);
        assertTrue(dialogText(), dialogText().startsWith("Ошибка сети. Описание:"));
        assertTrue(dialogText().endsWith("Возможно не подключен интернет, проверьте ваше соединение"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void guestLoginError() {
        // A settings URL under /missing makes guest login fail. The guest button is enabled again
        // and no cookie is stored.
        App.get().prefs().edit().putString("settings_url", TestEnv.stubs().app.url() + "/missing").commit();
        LoginActivity login = start();
        click(login, R.id.guestButton);
        TestEnv.waitUntil(() -> dialogText() != null);
        assertTrue(dialogText().startsWith("Извините, произошла ошибка."));
        assertTrue(login.findViewById(R.id.guestButton).isEnabled());
        assertFalse(login.isFinishing());
        assertEquals("", CookieManager.get());
    }

    @Test
    public void guestLogin() {
        LoginActivity login = start();
        click(login, R.id.guestButton);
        TestEnv.waitUntil(login::isFinishing);
        // The cookie is the guest session the site issues, and the account manager marks the user
        // as guest; guests get no favourites tab.
        assertEquals(TestEnv.stubs().site.guestSession(), CookieManager.get());
        assertTrue(App.getAccountManager().isGuest());
        MainActivity main = TestEnv.next(login, MainActivity.class);
        assertFalse(hasTab(main, R.id.fav));
        for (int id : new int[]{R.id.home, R.id.search, R.id.pref}) assertTrue(hasTab(main, id));
    }

    @Test
    public void register() {
        LoginActivity login = start();
        click(login, R.id.registerButton);
        RegisterActivity reg = TestEnv.next(login, RegisterActivity.class);
        // The register screen loads its captcha on start, and storedCaptcha holds the id to read
        // the code from.
        TestEnv.waitUntil(() -> reg.findViewById(R.id.captchaContainer).getVisibility() == View.VISIBLE);
        type(reg, R.id.loginEdit, "novichok");
        type(reg, R.id.passwordEdit, "secret1");
        type(reg, R.id.emailEdit, "novichok@example.org");
        type(reg, R.id.captchaEdit, captchaOf(reg, "storedCaptcha"));
        click(reg, R.id.submitButton);
        TestEnv.waitUntil(() -> dialogText() != null);
        assertEquals("Регистрация завершена. Теперь вы можете войти под именем novichok", dialogText());
        // Dismissing the success dialog finishes the screen, and the new login is kept as the
        // stored login.
        ShadowDialog.getLatestDialog().dismiss();
        TestEnv.waitUntil(reg::isFinishing);
        assertEquals("novichok", App.getAccountManager().getStoredLogin());
    }

    @Test
    public void registerSiteError() {
        // Built directly, without the login screen. Submitting empty fields is refused with a
        // toast before any request.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestEnv.waitUntil(() -> reg.findViewById(R.id.captchaContainer).getVisibility() == View.VISIBLE);
        click(reg, R.id.submitButton);
        assertEquals("Логин, пароль и email не должны быть пустыми", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.loginEdit, "tester");
        type(reg, R.id.passwordEdit, "secret1");
        type(reg, R.id.emailEdit, "other@example.org");
        String first = captchaOf(reg, "storedCaptcha");
        type(reg, R.id.captchaEdit, first);
        click(reg, R.id.submitButton);
        TestEnv.waitUntil(() -> dialogText() != null);
        // The seed account name is taken, so the site answers with an error dialog.
        assertEquals("Имя tester уже занято", dialogText());
        // Closing the error loads a new captcha.
        ShadowDialog.getLatestDialog().dismiss();
        // The new captcha must differ from the first, so the wait compares it against the saved
        // code.
        TestEnv.waitUntil(() -> captchaOf(reg, "storedCaptcha") != null && !captchaOf(reg, "storedCaptcha").equals(first));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void forgotPassword() {
        LoginActivity login = start();
        // The forgot-password text carries the app's own clickable span, which clickLink calls
        // directly.
        clickLink(login.findViewById(R.id.forgetPassText));
        ForgetPassActivity forget = TestEnv.next(login, ForgetPassActivity.class);
        TestEnv.waitUntil(() -> forget.findViewById(R.id.captchaContainer).getVisibility() == View.VISIBLE);

        type(forget, R.id.emailEdit, "nobody@example.org");
        type(forget, R.id.captchaEdit, captchaOf(forget, "storedCaptcha"));
        click(forget, R.id.submitButton);
        TestEnv.waitUntil(() -> dialogText() != null);
        // An unknown address gives an error dialog; after it is dismissed, the wait below ensures
        // a captcha is loaded for the retry.
        assertEquals("Пользователь с адресом nobody@example.org не найден", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        TestEnv.waitUntil(() -> captchaOf(forget, "storedCaptcha") != null);

        type(forget, R.id.emailEdit, "tester@example.org");
        type(forget, R.id.captchaEdit, captchaOf(forget, "storedCaptcha"));
        click(forget, R.id.submitButton);
        TestEnv.waitUntil(() -> dialogText() != null);
        // A known address gets the reset link, and dismissing the dialog finishes the screen.
        assertEquals("Ссылка для смены пароля отправлена на адрес tester@example.org", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        TestEnv.waitUntil(forget::isFinishing);
    }

    /** Clicks the link of a text view, as a tap on it does (the app's own span, not the plain URLSpan). */
    private static void clickLink(View view) {
        TextView text = (TextView) view;
        Spanned spanned = (Spanned) text.getText();
        // Runs the first ClickableSpan that is not a URLSpan and stops there; nothing happens when
        // every span is a URLSpan.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (!(span instanceof URLSpan)) {
                span.onClick(text);
                return;
            }
        }
    }
}
