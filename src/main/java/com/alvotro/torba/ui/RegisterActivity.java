/*
 * Runs account registration. On creation it fetches a captcha through PreRegisterTask, shows it
 * with Glide and keeps it in storedCaptcha. onClick checks the three text fields, copies the typed
 * captcha into storedCaptcha and runs RegisterTask with the shared ProxyProcessor. Its callback
 * hides the progress view and then either finishes the activity after a success dialog, or, after
 * an error dialog closes, clears the captcha field and fetches a new captcha. Links in the
 * agreement text open inside WebContentActivity.
 */
package com.alvotro.torba.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.TextViewHelper;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.PreRegisterTask;
import com.alvotro.torba.tasks.ProxyResultTask;
import com.alvotro.torba.tasks.RegisterTask;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.dialog.OpenLinkDialog;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    // ======= Static Methods ======//
    public static String regUrl() {
        return MainActivity.defaultProtocol() + MainActivity.baseHost() + "/forum/profile.php?mode=register";
    }


    // ======= Private Fields ======//
    private final ProxyProcessor pp = new ProxyProcessor(this);
    /**
     * Null until the first captcha loads, and onClick refuses to submit while it is null. Each
     * successful prepareRegister replaces it.
     */
    private LoginActivity.CaptchaInfo storedCaptcha;

    // ======= Implementations ======//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setProgressVisibility(false);
        initLinks();
        findViewById(R.id.submitButton).setOnClickListener(this);

        prepareRegister();
    }

    /**
     * Hands TextViewHelper the agreement resource text together with a map from href strings to
     * Runnables, one for the rules page and one for the user agreement.
     */
    private void initLinks() {
        TextView textView = findViewById(R.id.agreementText);
        String originalText = getResources().getString(R.string.agreement_text);

        Runnable onRules = new Runnable() {
            @Override
            public void run() {
                openBrowser("http://rutracker.wiki/%D0%9F%D1%80%D0%B0%D0%B2%D0%B8%D0%BB%D0%B0", "Правила сайта");
            }
        };

        Runnable onAgreement = new Runnable() {
            @Override
            public void run() {
                openBrowser(MainActivity.defaultProtocol() + MainActivity.baseHost() + "/forum/info.php?show=user_agreement", "Пользовательское соглашение");
            }
        };

        // The keys are the href strings expected inside R.string.agreement_text.
        Map<String, Runnable> hrefActions = new HashMap<>();
        hrefActions.put("#rules", onRules);
        hrefActions.put("#agreement", onAgreement);

        TextViewHelper.setTextViewHTML(textView, originalText, hrefActions);
    }

    /**
     * Pages open in the app's own WebContentActivity, with the address and title passed as the
     * "web_url" and "web_title" extras.
     */
    private void openBrowser(String url, String title) {
        Intent intent = new Intent(this, WebContentActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("web_title", title);
        startActivity(intent);
    }

    /**
     * Shows the loading image, then runs PreRegisterTask. On failure the image switches to the
     * not-loaded drawable, the exception is logged and reported, and storedCaptcha keeps its
     * previous value. On success the "cap_url", "cap_sid" and "cap_code" strings of the result
     * data become a new CaptchaInfo.
     */
    private void prepareRegister() {
        setCaptchaLoading();
        new PreRegisterTask(pp, regUrl()).execute(result -> {
            if (result.isError()) {
                setCaptchaError();
                Logger.e(result.getException(), "");
                Analyst.getInstance().logEvent("Pre-register fail",
                        new JsonBuilder().put("exception", result.getException().toString()).build()
                );
            } else {
                showCaptcha(new LoginActivity.CaptchaInfo(
                        result.getData().getString("cap_url"),
                        result.getData().getString("cap_sid"),
                        result.getData().getString("cap_code")
                ));
            }
        });
    }

    /**
     * Stores the captcha before drawing it so that onClick can pass it to RegisterTask. It also
     * reveals the container and empties any captcha text left from an earlier attempt. Glide shows
     * captcha_loading during the download and captcha_not_loaded if the download fails.
     */
    private void showCaptcha(LoginActivity.CaptchaInfo info) {
        storedCaptcha = info;

        View captchaContainer = findViewById(R.id.captchaContainer);
        captchaContainer.setVisibility(View.VISIBLE);
        EditText captchaEdit = captchaContainer.findViewById(R.id.captchaEdit);
        captchaEdit.setText("");

        ImageView captchaImage = captchaContainer.findViewById(R.id.captchaImage);
        Glide.with(getApplicationContext())
                .load(storedCaptcha.url)
                .fitCenter()
                .placeholder(R.drawable.captcha_loading)
                .error(R.drawable.captcha_not_loaded)
                .into(captchaImage);
    }

    /**
     * Only swaps the drawable. The container's visibility is left unchanged.
     */
    private void setCaptchaLoading() {
        ImageView captchaImage = findViewById(R.id.captchaImage);
        captchaImage.setImageResource(R.drawable.captcha_loading);
    }

    private void setCaptchaError() {
        ImageView captchaImage = findViewById(R.id.captchaImage);
        captchaImage.setImageResource(R.drawable.captcha_not_loaded);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reg_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The link action opens an OpenLinkDialog for the registration path. Every item, including
        // the up arrow, still goes on to the superclass handler.
        if (item.getItemId() == R.id.action_link) {
            OpenLinkDialog openLinkDialog = new OpenLinkDialog(MainActivity.fullPath("/forum/profile.php?mode=register"));
            openLinkDialog.show(getSupportFragmentManager(), "open_link");

            Analyst.getInstance().logEvent("Link button pressed from RegisterActivity");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Blocks submission before any captcha has loaded, for example when the pre-register
        // request failed.
        if (storedCaptcha == null) {
            showMessage("Код капчи не загружен, попробуйте ещё раз", true);
            return;
        }

        // Getting views
        EditText loginEdit = findViewById(R.id.loginEdit);
        EditText passwordEdit = findViewById(R.id.passwordEdit);
        EditText emailEdit = findViewById(R.id.emailEdit);
        EditText captchaEdit = findViewById(R.id.captchaEdit);

        // The typed captcha is written into the stored CaptchaInfo before the field check, so it
        // is updated even when the check below rejects the input. Unlike the other fields, it is
        // not trimmed.
        storedCaptcha.userValue = captchaEdit.getText().toString();

        // Trimming means input made only of spaces counts as empty.
        String name = loginEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();

        if (name.isEmpty() || password.isEmpty() || email.isEmpty()) {
            showMessage("Логин, пароль и email не должны быть пустыми", true);
            return;
        }

        Analyst.getInstance().logEvent("Before register submit",
                new JsonBuilder().put("name", name).put("mail", email).build()
        );

        // Runs when RegisterTask ends, and the progress view is hidden first in every branch. A
        // task exception gives a generic toast. A completed request is judged by the "success"
        // boolean in the data, and its "info" string becomes the dialog message.
        ProxyResultTask.PostCallback<TaskResult> callback = result -> {
            setProgressVisibility(false);
            if (result.isError()) {
                Logger.e(result.getException(), "");
                showMessage("Произошла ошибка, попробуйте повторить позднее", true);

                Analyst.getInstance().logEvent("Register fail",
                        new JsonBuilder().put("exception", result.getException().toString()).build()
                );
            } else {
                if (result.getData().getBoolean("success")) {
                    App.getAccountManager().storeLoginByUser(name);
                    Analyst.getInstance().logEvent("Success register submit",
                            new JsonBuilder().put("name", name).put("mail", email).build()
                    );
                    showSuccess(result.getData().getString("info"));
                } else {
                    String info = result.getData().getString("info");
                    showError(info);
                    Analyst.getInstance().logEvent("Register fail",
                            new JsonBuilder().put("info", result.getData().getString("info")).build()
                    );
                }
            }
        };

        // The submit button stays hidden until the callback restores it, so it cannot be pressed a
        // second time while the request runs.
        setProgressVisibility(true);
        new RegisterTask(pp, name, password, email, storedCaptcha).execute(callback);
    }

    /**
     * A failed registration needs a new captcha, so once the dialog closes the field is cleared
     * and prepareRegister fetches one.
     */
    private void showError(String info) {
        openAlertDialog(info, true, new Runnable() {
            @Override
            public void run() {
                ((EditText) findViewById(R.id.captchaEdit)).setText("");
                prepareRegister();
            }
        });
    }

    private void showSuccess(String info) {
        openAlertDialog(info, false, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * afterClosing runs from the dismiss listener rather than from the button, so it fires however
     * the dialog is closed. The button itself only closes the dialog.
     */
    private void openAlertDialog(String message, boolean isError, Runnable afterClosing) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(isError ? "Неудача" : "Успешно")
                .setMessage(message)
                .setPositiveButton(isError ? "Понятно" : "Хорошо", (dialog, which) -> {})
                .setOnDismissListener(dialog -> afterClosing.run())
                .setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .create();

        alert.show();
    }

    /**
     * true hides the submit button and shows the progress text; false does the opposite. INVISIBLE
     * keeps each view's layout space, so the form does not shift.
     */
    private void setProgressVisibility(boolean isVisible) {
        Button submitButton = findViewById(R.id.submitButton);
        TextView progressView = findViewById(R.id.progressView);

        submitButton.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Logs the message and posts the toast to the UI thread, so task callbacks can call it.
     * needLongDuration selects LENGTH_LONG.
     */
    private void showMessage(String message, boolean needLongDuration) {
        Logger.d(message);
        runOnUiThread(() -> Toast.makeText(this, message, needLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
