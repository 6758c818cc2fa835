/*
 * Screen for requesting a password reset. On creation it loads a captcha through PreRegisterTask
 * and keeps it in storedCaptcha. Submitting first checks that a captcha is loaded and the email is
 * not blank, then runs ForgetTask with the email and captcha. Both tasks share one ProxyProcessor.
 * Dismissing an error dialog reloads the captcha, while dismissing a success dialog closes the
 * activity.
 */
package com.alvotro.torba.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.ForgetTask;
import com.alvotro.torba.tasks.PreRegisterTask;
import com.alvotro.torba.tasks.ProxyResultTask;
import com.alvotro.torba.tasks.result.TaskResult;
import com.alvotro.torba.ui.dialog.OpenLinkDialog;

public class ForgetPassActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Null until the first captcha loads, and the submit handler refuses to run while it is null.
     * After a failed reload it keeps the previous captcha.
     */
    private LoginActivity.CaptchaInfo storedCaptcha;
    /**
     * Created in the constructor and passed to both the captcha task and the reset task.
     */
    private ProxyProcessor pp;

    /**
     * The same form URL is used to fetch the captcha.
     */
    public static String regUrl() {
        return MainActivity.defaultProtocol() + MainActivity.baseHost() + "/forum/profile.php?mode=sendpassword";
    }

    public ForgetPassActivity() {
        this.pp = new ProxyProcessor(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Starts with the submit button visible and the progress text hidden.
        setProgressVisibility(false);
        findViewById(R.id.submitButton).setOnClickListener(this);

        prepareCaptcha();
    }

    private void prepareCaptcha() {
        // Shows the loading image while the captcha request is running; setCaptchaError swaps it
        // on failure.
        setCaptchaLoading();
        PreRegisterTask task = new PreRegisterTask(pp, regUrl());
        task.execute(result -> {
            // On failure, no captcha is stored, so a later submit stops at the null check.
            if (result.isError()) {
                setCaptchaError();
                Logger.e(result.getException(), "");
                Analyst.getInstance().logEvent("Forget preparing fail", new JsonBuilder().put("exception", result.getException().toString()).build());
                return;
            }
            // The three captcha values are read from the task's Bundle under these keys.
            showCaptcha(new LoginActivity.CaptchaInfo(
                    result.getData().getString("cap_url"),
                    result.getData().getString("cap_sid"),
                    result.getData().getString("cap_code")));
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reg_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_link) {
            // Offers the same reset form as a link that can be opened outside the app.
            OpenLinkDialog openLinkD = new OpenLinkDialog(MainActivity.fullPath("/forum/profile.php?mode=sendpassword"));
            openLinkD.show(getSupportFragmentManager(), "open_link");
            Analyst.getInstance().logEvent("Link button pressed from ForgetPassActivity");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (storedCaptcha == null) {
            showMessage("Код капчи не загружен, попробуйте ещё раз", true);
            return;
        }

        EditText emailView = findViewById(R.id.emailEdit);
        EditText captchaView = findViewById(R.id.captchaEdit);

        // The typed captcha is written into the stored CaptchaInfo, which ForgetTask then
        // receives. An empty value is not rejected here.
        storedCaptcha.userValue = captchaView.getText().toString();

        // Trimmed first, so an email made only of spaces becomes empty and is rejected.
        final String email = emailView.getText().toString().trim();
        if (email.isEmpty()) {
            showMessage("Поле email не должно быть пустым", true);
            return;
        }

        Analyst.getInstance().logEvent("Before forget pass submit", new JsonBuilder().put("mail", email).build());

        // Exceptions produce a toast. A missing or false "success" flag shows the server's "info"
        // in an error dialog, and otherwise the success dialog is shown.
        ProxyResultTask.PostCallback<TaskResult> cb = new ProxyResultTask.PostCallback<TaskResult>() {
            @Override
            public void onPostResult(TaskResult result) {
                setProgressVisibility(false);
                if (result.isError()) {
                    Logger.e(result.getException(), "");
                    showMessage("Произошла ошибка, попробуйте повторить позднее", true);
                    return;
                }
                // Bundle.getBoolean returns false for an absent key, so a reply without the flag
                // counts as a failure.
                if (!result.getData().getBoolean("success")) {
                    showError(result.getData().getString("info"));
                    return;
                }
                Analyst.getInstance().logEvent("Success forget pass submit", new JsonBuilder().put("mail", email).build());
                showSuccess(result.getData().getString("info"));
            }
        };
        // Progress is shown before the task starts, and the callback hides it first for every
        // outcome.
        setProgressVisibility(true);
        ForgetTask task = new ForgetTask(pp, email, storedCaptcha);
        task.execute(cb);
    }

    private void showError(String message) {
        // After the user closes the error, the captcha field is cleared and a new captcha is
        // fetched, so the next attempt uses a fresh one.
        openAlertDialog(message, true, new Runnable() {
            @Override
            public void run() {
                EditText captchaEdit = findViewById(R.id.captchaEdit);
                captchaEdit.setText("");
                prepareCaptcha();
            }
        });
    }

    private void showSuccess(String message) {
        openAlertDialog(message, false, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Title, button label and icon all depend on isError. The button's listener is empty, so cb
     * runs from the dismiss listener, whichever way the dialog is closed.
     */
    private void openAlertDialog(final String message, final boolean isError, final Runnable cb) {
        new AlertDialog.Builder(this).setTitle(isError ? "Неудача" : "Успешно").setMessage(message)
                .setPositiveButton(isError ? "Понятно" : "Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cb.run();
            }
        }).setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info).create().show();
    }

    private void showCaptcha(LoginActivity.CaptchaInfo info) {
        // Stored before the view updates so the submit handler can use it at once.
        this.storedCaptcha = info;

        View captchaContainer = findViewById(R.id.captchaContainer);
        captchaContainer.setVisibility(View.VISIBLE);

        EditText captchaView = captchaContainer.findViewById(R.id.captchaEdit);
        // Clears the text typed for any earlier captcha.
        captchaView.setText("");

        ImageView imageView = captchaContainer.findViewById(R.id.captchaImage);
        // Glide loads the image with the application context, showing the loading image until it
        // arrives and the error image if it fails.
        Glide.with(getApplicationContext()).load(this.storedCaptcha.url).fitCenter().placeholder(R.drawable.captcha_loading).error(R.drawable.captcha_not_loaded).into(imageView);
    }

    private void setProgressVisibility(boolean val) {
        final Button btn = findViewById(R.id.submitButton);
        final TextView progressTV = findViewById(R.id.progressView);

        // INVISIBLE rather than GONE keeps the layout from shifting when the button and progress
        // text swap.
        btn.setVisibility(val ? View.INVISIBLE : View.VISIBLE);
        progressTV.setVisibility(val ? View.VISIBLE : View.INVISIBLE);
    }

    private void setCaptchaLoading() {
        ((ImageView) (findViewById(R.id.captchaImage))).setImageResource(R.drawable.captcha_loading);
    }

    private void setCaptchaError() {
        ((ImageView) (findViewById(R.id.captchaImage))).setImageResource(R.drawable.captcha_not_loaded);
    }

    /**
     * Logs the message, then posts the toast to the UI thread so this can be called from any
     * thread; longMsg selects the long duration.
     */
    private void showMessage(final String msg, final boolean longMsg) {
        Logger.d(msg);
        runOnUiThread(() -> Toast.makeText(ForgetPassActivity.this, msg, longMsg ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

}
