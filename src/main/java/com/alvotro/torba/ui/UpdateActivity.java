/*
 * Checks for a newer app release and guides the user to it, redrawing one screen in three states:
 * loading, error and ready. checkForUpdates runs CheckUpdateTask, and onPostChecking decides
 * whether to offer an update. The action button then either opens the store link or, once storage
 * permission is granted, downloads the APK with DownloadUpdateTask and offers to install it. Each
 * state first clears the four views in controls, so every step must supply its own texts and
 * listener. A failure at any step shows an error state whose button retries that step or, for
 * installation, opens the website.
 */
package com.alvotro.torba.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.CommonHelper;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.Notificator;
import com.alvotro.torba.helper.PermUtil;
import com.alvotro.torba.tasks.CheckUpdateTask;
import com.alvotro.torba.tasks.DownloadUpdateTask;
import com.alvotro.torba.tasks.result.VersionInfo;

import java.io.File;

public class UpdateActivity extends AppCompatActivity {

    private TextView titleText;
    private TextView descriptionText;
    private TextView progressView;
    private MaterialButton actionButton;
    private TextView currentVersionText;

    /**
     * The views that hideAllControls resets. currentVersionText is left out, so it keeps its text
     * across every state.
     */
    private View[] controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        titleText = findViewById(R.id.titleText);
        descriptionText = findViewById(R.id.descriptionText);
        progressView = findViewById(R.id.progressView);
        actionButton = findViewById(R.id.actionButton);
        controls = new View[] {titleText, descriptionText, progressView, actionButton};

        currentVersionText = findViewById(R.id.currentVersionText);
        // The same literal is compared with the fetched version name in onPostChecking.
        currentVersionText.setText("Текущая версия: 2.5.1");

        Analyst.getInstance().logEvent("Updater: activity open");

        checkForUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the answer to PermUtil so that the request made through runIfAllowed in
        // createDownloadingHelper can be resolved there.
        PermUtil.getInstance().onResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels the notification with id 2 one second after each resume. The Handler is created
        // on the main thread, so the cancel runs there.
        new Handler().postDelayed(() -> Notificator.cancelNotification(this, 2), 1000L);
    }

    // ----------------------------------------- Handlers

    private View.OnClickListener createRetryCheckingHelper() {
        return view -> checkForUpdates();
    }

    /**
     * The store flag is fixed when the listener is built. Store builds open the link and finish;
     * other builds download only once WRITE_EXTERNAL_STORAGE is allowed. The download-failure
     * state reuses this helper with isStore false, so a retry always downloads again.
     */
    private View.OnClickListener createDownloadingHelper(String url, String version, boolean isStore) {
        return (View view) -> {
            if (isStore) {
                openGooglePlayLink(url);
            } else {
                PermUtil.getInstance().runIfAllowed(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, () -> downloadApk(url, version));
            }
        };
    }

    private void downloadApk(String url, String version) {
        setLoadingState("Загружаем APK...", true);
        Analyst.getInstance().logEvent("Updater: before downloading APK");

        // From API 24 (N) on, the APK goes to the app's private files directory and is later
        // shared through FileProvider. Older versions write to the public Downloads folder, which
        // is why the storage permission is requested first.
        File pathFromSDCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? App.get().getFilesDir()
                : pathFromSDCard;

        new DownloadUpdateTask(App.get().getPP(), url, path).execute(result -> {
            if (result.isError()) {
                Logger.e(result.getException(), "");
                setErrorState("Неудалось скачать обновление. Попробуйте повторить попытку", "Повторить загрузку", createDownloadingHelper(url, version, false));
                Analyst.getInstance().logEvent("Updater: downloading fails",
                        new JsonBuilder().put("exception", result.getException().toString()).build()
                );
            } else {
                // The install button is built around the "path" string that the task's result data
                // carries.
                String apkPath = result.getData().getString("path");
                setReadyState("APK успешно загружен (Torba " + version + ")",
                        "Всё готово к установке!", "Установить", createInstallHandler(apkPath), Color.parseColor("#0094FF"));
                Analyst.getInstance().logEvent("Updater: downloading success");
            }
        });
    }

    private View.OnClickListener createInstallHandler(String apkPath) {
        return view -> {
            Analyst.getInstance().logEvent("Updater: before install APK");
            installApk(apkPath);
        };
    }

    /**
     * Any exception while building or starting the installer intent, such as no activity able to
     * handle it, falls back to an error state that points at the website URL resource.
     */
    private void installApk(String apkPath) {

        //Open the APK
        Logger.d("UPDATER PATH: " + apkPath);
        try {
            File file = new File(apkPath);

            Uri uri = Uri.fromFile(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);

            Analyst.getInstance().logEvent("Updater: installator running success");
        } catch (Exception e) {
            Logger.e(e, "");
            setErrorState("Извините, не получилось установить APK автоматически.\n\nПожалуйста, скачайте APK с сайта приложения самостоятельно и обновите приложение", "Перейти на сайт", createOpenSiteHandler(App.get().getString(R.string.website_url)));
            Analyst.getInstance().logEvent("Updater: install APK error",
                    new JsonBuilder().put("exception", e.toString()).build()
            );
        }
    }

    private View.OnClickListener createOpenSiteHandler(String siteUrl) {
        return view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl)));
            Analyst.getInstance().logEvent("Updater: open site for manually installation");
        };
    }

    /**
     * Opens the store link with a plain VIEW intent and finishes, so returning does not land back
     * in the updater.
     */
    private void openGooglePlayLink(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Analyst.getInstance().logEvent("Updater: open Google Play");
        finish();
    }

    /**
     * Shows the loading text and asks CheckUpdateTask about this build type. The same isStore flag
     * is later passed on to the download helper.
     */
    private void checkForUpdates() {
        setLoadingState("Проверка наличия обновлений...", true);
        boolean isStore = CommonHelper.isStoreVersion(this);
        Analyst.getInstance().logEvent("Updater: before checking updates",
                new JsonBuilder().put("isStore", isStore ? "Store" : "APK").build()
        );

        new CheckUpdateTask(App.get().getPP(), isStore).execute(info -> {
            if (info.isError()) {
                Logger.e(info.getException(), "");
                setErrorState("Произошла ошибка, попробуйте повторить позднее", "Повторить", createRetryCheckingHelper());
                Analyst.getInstance().logEvent("Updater: checking updates error",
                        new JsonBuilder().put("exception", info.getException().toString()).build()
                );
            } else {
                Analyst.getInstance().logEvent("Updater: checking updates success",
                        new JsonBuilder().put("info", info.toString()).build()
                );
                onPostChecking(info, isStore);
            }
        });
    }

    private void onPostChecking(VersionInfo info, boolean isStore) {
        // An update is offered only when versionCode is above 20 and the name differs from
        // "2.5.1". For example, code 25 with name "2.6.0" shows the ready state. Code 25 with name
        // "2.5.1", or any code of 20 or less, shows the up-to-date message instead.
        if (info.getVersionCode() > 20 && !info.getVersionName().equals("2.5.1")) {
            // A null or empty size adds nothing. A size of "12 MB" appends " (12 MB)" to the
            // button label.
            String size = (info.getSize() == null || info.getSize().isEmpty()) ? "" : " (" + info.getSize() + ")";
            setReadyState(
                    "Новая Torba " + info.getVersionName() + " доступна!",
                    info.getDescription(), (isStore ? "Обновить из Google Play" : "Скачать APK") + size,
                    createDownloadingHelper(info.getUrl(), info.getVersionName(), isStore));
        } else {
            // The up-to-date message reuses the loading state, so only the progress text shows and
            // no button remains.
            setLoadingState("У вас самая свежая версия!", true);
            Analyst.getInstance().logEvent("Updater: current version is latest");
        }
    }

    // ----------------------------------------- GUI

    private void setReadyState(String title, String description, String buttonText, View.OnClickListener listener) {
        setReadyState(title, description, buttonText, listener, Color.parseColor("#3CA655"));
    }

    /**
     * Clears everything, then shows the title, a left-aligned description and the coloured button.
     * With a null listener the button has none, since hideAllControls has already removed the old
     * one.
     */
    private void setReadyState(String title, String description, String buttonText, View.OnClickListener listener, int buttonColor) {
        hideAllControls();

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        descriptionText.setGravity(Gravity.NO_GRAVITY);
        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(description);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setBackgroundColor(buttonColor);
        actionButton.setText(buttonText);
        if (listener != null) {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * The error layout has no title and centres the description. The button becomes visible only
     * for a non-empty label.
     */
    private void setErrorState(String description, String buttonText, View.OnClickListener listener) {
        hideAllControls();

        descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
        descriptionText.setText(description);
        descriptionText.setVisibility(View.VISIBLE);
        if (buttonText != null && !buttonText.isEmpty()) {
            actionButton.setVisibility(View.VISIBLE);
        }
        actionButton.setBackgroundColor(Color.parseColor("#666666"));
        actionButton.setText(buttonText);
        if (listener != null) {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * With isTotal true all controls are cleared, so only the message remains. With false only the
     * action button is hidden, leaving the title and description in place. Every call here passes
     * true.
     */
    private void setLoadingState(String loadingMessage, boolean isTotal) {
        if (isTotal) {
            hideAllControls();
        } else {
            actionButton.setVisibility(View.INVISIBLE);
        }

        progressView.setText(loadingMessage);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets each control to INVISIBLE and empties every TextView's text; MaterialButton is a
     * TextView, so the button label clears too. It also removes the button's listener, so a stale
     * action cannot fire from a later state.
     */
    private void hideAllControls() {
        for (View control : controls) {
            control.setVisibility(View.INVISIBLE);
            if (control instanceof TextView) {
                ((TextView) control).setText("");
            }
            if (control instanceof MaterialButton) {
                control.setOnClickListener(null);
            }
        }
    }
}
