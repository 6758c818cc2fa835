/*
 * Drives the sign-in screen, where a user logs in with a name and password, enters as a guest, or
 * goes on to registration, settings, password recovery or a privacy page. A submit reads and trims
 * the three fields and runs a LoginTask, and its result callback picks one of four outcomes: a
 * network error dialog, a captcha prompt, a server error dialog, or opening MainActivity. The
 * lastCaptcha field is shared state between these steps: while it is non-null, the captcha field
 * is mandatory and its object goes to the next LoginTask. Guest entry fetches server settings and
 * stores the returned session cookie before moving on.
 */
package com.alvotro.torba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.TextViewHelper;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.GetServerSettingsTask;
import com.alvotro.torba.tasks.LoginTask;
import com.alvotro.torba.tasks.PingConnectionTask;
import com.alvotro.torba.ui.dialog.OpenLinkDialog;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.net.UnknownHostException;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built in a static initializer through App.get(), so the App instance must already exist when
     * this class is first loaded.
     */
    private static final String PRIVACY_URL = App.get().getString(R.string.website_url) + "/privacy/";
    /**
     * Non-null only while the captcha container is shown; showCaptcha sets it and hideCaptcha
     * clears it.
     */
    private CaptchaInfo lastCaptcha;
    /**
     * Created with this activity at construction, and the same instance is handed to every
     * LoginTask started from this screen.
     */
    private ProxyProcessor pp = new ProxyProcessor(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Starts with no captcha pending, so the first submit needs only a login and password.
        hideCaptcha();
        initLinks();

        // Puts the form into its idle state: inputs enabled, submit button shown, progress text
        // hidden.
        setProgressVisibility(false);
        final Button button = findViewById(R.id.submitButton);
        button.setOnClickListener(this);

        Button guestButton = findViewById(R.id.guestButton);
        guestButton.setOnClickListener((v) -> onGuestLogin());

        Button registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener((v) -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            Analyst.getInstance().logEvent("Register button pressed");
        });

        ImageButton settingsButton = findViewById(R.id.openSettings);
        settingsButton.setOnClickListener((v) -> {
            startActivity(new Intent(LoginActivity.this, SettingsActivity.class));
            Analyst.getInstance().logEvent("Settings button pressed from LoginActivity");
        });

        ImageButton openLink = findViewById(R.id.openLink);
        openLink.setOnClickListener((v) -> {
            OpenLinkDialog d = new OpenLinkDialog(MainActivity.fullPath("/forum/login.php"));
            d.show(getSupportFragmentManager(), "open_link");
            Analyst.getInstance().logEvent("Link button pressed from LoginActivity");
        });

        // Shared by the password and captcha fields so that the keyboard's Go key submits exactly
        // as the button does.
        TextView.OnEditorActionListener fieldEnterListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onClick(button);
                    return true;
                }
                // Returning false for other actions leaves them to the default editor handling.
                return false;
            }
        };

        // Fills the login field from the stored login and shows the remove link only when one
        // exists.
        updateSavedLoginVisibility();
        final EditText passwordEdit = findViewById(R.id.passwordEdit);
        final EditText captchaEdit = findViewById(R.id.captchaEdit);
        passwordEdit.setOnEditorActionListener(fieldEnterListener);
        captchaEdit.setOnEditorActionListener(fieldEnterListener);

        // A connection check starts on every creation; its callback takes no action on the result.
        PingConnectionTask pingTask = new PingConnectionTask(App.get().getConnection());
        pingTask.execute(result -> {
        });
    }

    private void initLinks() {
        TextViewHelper.setTextViewHTML(findViewById(R.id.forgetPassText),
                getResources().getString(R.string.forget_pass), "#forget-pass", () -> {
                    startActivity(new Intent(LoginActivity.this, ForgetPassActivity.class));
                    Analyst.getInstance().logEvent("Forget pass opened");
                });
        TextViewHelper.setTextViewHTML(findViewById(R.id.removeSavedAuth),
                getResources().getString(R.string.remove_saved_auth), "#remove-auth", () -> {
                    // Clearing the stored login with an empty string makes
                    // updateSavedLoginVisibility empty the field and hide this link.
                    App.getAccountManager().storeLoginByUser("");
                    updateSavedLoginVisibility();
                    Analyst.getInstance().logEvent("Removed saved auth");
                });
        TextViewHelper.setTextViewHTML(findViewById(R.id.privacyText),
                getResources().getString(R.string.privacy), "#privacy", () -> openBrowser(PRIVACY_URL, "Политика конфиденциальности"));
    }

    private void updateSavedLoginVisibility() {
        EditText loginEdit = findViewById(R.id.loginEdit);
        TextView removeSavedAuth = findViewById(R.id.removeSavedAuth);
        // An empty stored login counts as none, which hides the remove link.
        if (!App.getAccountManager().getStoredLogin().isEmpty()) {
            loginEdit.setText(App.getAccountManager().getStoredLogin());
            removeSavedAuth.setVisibility(View.VISIBLE);
        } else {
            loginEdit.setText("");
            removeSavedAuth.setVisibility(View.GONE);
        }
        loginEdit.setHint("Логин");
    }

    @Override
    public void onClick(View v) {
        EditText loginEdit = findViewById(R.id.loginEdit);
        EditText passwordEdit = findViewById(R.id.passwordEdit);
        EditText captchaEdit = findViewById(R.id.captchaEdit);
        // Drops focus and closes the soft keyboard for each field so that dialogs and toasts are
        // not hidden behind it.
        removeFocus(loginEdit);
        removeFocus(passwordEdit);
        removeFocus(captchaEdit);

        String login = loginEdit.getText().toString().trim();
        String pass = passwordEdit.getText().toString().trim();
        String captcha = captchaEdit.getText().toString().trim();
        // The login is saved before validation, so an empty login or a failed attempt still
        // overwrites the stored value.
        App.getAccountManager().storeLoginByUser(login);
        processSignin(login, pass, captcha);
    }

    private void onGuestLogin() {
        EditText loginEdit = findViewById(R.id.loginEdit);
        EditText passwordEdit = findViewById(R.id.passwordEdit);
        EditText captchaEdit = findViewById(R.id.captchaEdit);
        removeFocus(loginEdit);
        removeFocus(passwordEdit);
        removeFocus(captchaEdit);

        final Button guestButton = findViewById(R.id.guestButton);
        // Disabled until the settings request returns, which prevents overlapping guest requests.
        guestButton.setEnabled(false);
        // Goes over the direct connection and skips the cache, so each press asks the server for a
        // fresh guest session.
        GetServerSettingsTask getSettingTask = new GetServerSettingsTask(App.get().getDirectConnection(), GetServerSettingsTask.CacheStrategy.NO_CACHE);
        getSettingTask.execute(result -> {
            guestButton.setEnabled(true);
            if (result.isError()) {
                Logger.e(result.getException(), result.getException().toString());
                showError("Извините, произошла ошибка. Описание:\n\n" + result.getException().getMessage() +
                        "\n\nВозможно не подключен интернет, проверьте ваше соединение");
                return;
            }
            String session = result.getSettings().getGuest().getSession();
            // An empty guest session means guest access is unavailable, and the user is told to
            // sign in or register instead.
            if (session.isEmpty()) {
                showError("Извините, но гостевой вход временно не работает.\nИспользуйте свою учётную запись для входа или зарегистрируйте новый аккаунт");
                return;
            }
            App.getAccountManager().storeLoginByGuest();
            // The guest session goes into the cookie store before MainActivity starts, so that
            // screen's requests carry it.
            CookieManager.put(session);
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
        });
    }

    private void processSignin(String login, String pass, String captcha) {
        // Checks run on the already trimmed values, so input made only of spaces is rejected too.
        if (login.isEmpty() || pass.isEmpty()) {
            showMessage("Логин и пароль не должны быть пустыми", true);
            return;
        }
        // A captcha is required only after the server asked for one; its typed text rides on the
        // same object passed to LoginTask.
        if (lastCaptcha != null) {
            if (captcha.isEmpty()) {
                showMessage("Введите код из картинки", true);
                return;
            } else {
                lastCaptcha.userValue = captcha;
            }
        }

        Analyst.getInstance().logEvent("Before login submit", new JsonBuilder().put("name", login).build());

        final Button guestButton = findViewById(R.id.guestButton);
        guestButton.setEnabled(false);
        setProgressVisibility(true);
        LoginTask loginTask = new LoginTask(this, pp, login, pass, lastCaptcha);
        loginTask.execute(result -> {
            guestButton.setEnabled(true);
            if (result.isError()) {
                // Unresolved host or refused connection is treated as a missing internet link, and
                // any other exception as provider blocking.
                if (result.getException() instanceof UnknownHostException || result.getException() instanceof HttpHostConnectException) {
                    showError("Ошибка сети. Описание:\n\n" + result.getException().getMessage() +
                            "\n\nВозможно не подключен интернет, проверьте ваше соединение");
                } else {
                    showError("Ошибка сети. Описание:\n\n" + result.getException().getMessage() +
                            "\n\nПохоже, ваше содинение блокируется провайдером.\n" +
                            "Убедитесь, что установлена последняя версия приложения или используйте сторонний VPN-сервис для обхода блокировки");
                }
                Logger.e(result.getException().toString());
                Analyst.getInstance().logEvent("Login fail", new JsonBuilder().put("exception", result.getException().toString()).build());
                // This branch leaves lastCaptcha as it was, so a retry sends the same captcha
                // again.
                setProgressVisibility(false);
                return;
            }
            // Clearing the captcha first means every answered request starts from no captcha, and
            // only the branch below shows a new one.
            hideCaptcha();
            // For example, a reply with success false and captcha true shows the wrong-credentials
            // toast plus a new image, and the next submit then demands the code.
            if (!result.getData().getBoolean("success") && result.getData().getBoolean("captcha")) {
                showMessage("Неверные логин/пароль", true);
                Logger.d("Login response:" + result.getData());
                showCaptcha(new CaptchaInfo(result.getData().getString("cap_url"),
                        result.getData().getString("cap_sid"), result.getData().getString("cap_code")));
                Analyst.getInstance().logEvent("Login fail", new JsonBuilder().put("info", "Wrong login/pass, found captcha").build());
                setProgressVisibility(false);
            } else if (!result.getData().getBoolean("success")) {
                showError("Произошла ошибка. Описание:\n\n" + result.getData().getString("error") +
                        "\n\nВозможно, ваше содинение блокируется провайдером.\n" +
                        "Убедитесь, что установлена последняя версия приложения или используйте сторонний VPN-сервис для обхода блокировки");
                Analyst.getInstance().logEvent("Login fail", new JsonBuilder().put("info", "Response: " + result.getData()).build());
                setProgressVisibility(false);
            } else {
                // On success the progress state stays as it is because the activity finishes right
                // after MainActivity starts.
                App.getAccountManager().storeLoginByUser(login);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void openBrowser(String url, String title) {
        Intent intent = new Intent(LoginActivity.this, WebContentActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("web_title", title);
        startActivity(intent);
    }

    private void showCaptcha(CaptchaInfo captchaInfo) {
        lastCaptcha = captchaInfo;
        final View captchaContainer = findViewById(R.id.captchaContainer);
        captchaContainer.setVisibility(View.VISIBLE);
        EditText captchaEdit = captchaContainer.findViewById(R.id.captchaEdit);
        // Any earlier typed code is wiped, since it belonged to the previous image.
        captchaEdit.setText("");
        final ImageView captchaImage = captchaContainer.findViewById(R.id.captchaImage);
        // Loads through the application context so the request is not tied to this activity; the
        // placeholder shows while loading and a fallback drawable shows on failure.
        Glide.with(this.getApplicationContext()).load(lastCaptcha.url)
                .fitCenter()
                .placeholder(R.drawable.captcha_loading)
                .error(R.drawable.captcha_not_loaded)
                .into(captchaImage);
    }

    private void hideCaptcha() {
        lastCaptcha = null;
        findViewById(R.id.captchaContainer).setVisibility(View.GONE);
    }

    /**
     * Locks the inputs during a request; INVISIBLE rather than GONE keeps the button and progress
     * text in their layout slots so the form does not shift.
     */
    private void setProgressVisibility(boolean isActive) {
        EditText loginEdit = findViewById(R.id.loginEdit);
        EditText passwordEdit = findViewById(R.id.passwordEdit);
        EditText captchaEdit = findViewById(R.id.captchaEdit);
        Button submitButton = findViewById(R.id.submitButton);
        TextView progress = findViewById(R.id.progressView);
        loginEdit.setEnabled(!isActive);
        passwordEdit.setEnabled(!isActive);
        captchaEdit.setEnabled(!isActive);
        submitButton.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
    }

    private void showMessage(String message, boolean isError) {
        Logger.d(message);
        // Posted to the UI thread, so this can be called from any thread; errors stay on screen
        // longer than plain notices.
        runOnUiThread(() -> Toast.makeText(LoginActivity.this, message, isError ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    private void showError(String message) {
        openAlertDialog(message, true, () -> {
        });
    }

    /**
     * onClose runs on dismiss, so it fires both for the button and for closing the dialog any
     * other way.
     */
    private void openAlertDialog(String message, boolean isError, Runnable onClose) {
        String title = isError ? "Неудача" : "Успешно";
        String buttonText = isError ? "Закрыть" : "Хорошо";
        // Every dialog message, including exception text, is masked before display.
        message = hideRealIP(message);
        new AlertDialog.Builder(LoginActivity.this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> {
                })
                .setOnDismissListener(dialog -> onClose.run())
                .setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .create().show();
    }

    // masks IPv4 addresses in messages shown to the user
    private String hideRealIP(String message) {
        return message.replaceAll("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)", "rutracker.org");
    }

    private void removeFocus(EditText edit) {
        edit.clearFocus();
        // Uses the application context for the system service, and hides the keyboard only for the
        // window this field belongs to.
        InputMethodManager imm = (InputMethodManager)App.get().getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * Holds one captcha challenge from a login reply; userValue stays null until processSignin
     * copies in the user's typed code.
     */
    public static class CaptchaInfo {
        public String userValue;
        public String url;
        public String code;
        public String sid;

        /**
         * The parameters come in url, sid, code order, matching the cap_url, cap_sid and cap_code
         * values the caller reads.
         */
        CaptchaInfo(String url, String sid, String code) {
            this.url = url;
            this.sid = sid;
            this.code = code;
        }
    }
}
