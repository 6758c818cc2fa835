/*
 * Shows a web page inside a RutrackerWebView with a toolbar, pull-to-refresh, a progress bar and a
 * preloader, and offers share, torrent download and bookmark add/remove actions from the options
 * menu. The public page callbacks fill or reset the shared fields webUrl, webTitle, torrentLink,
 * futureStatus and shareDisabled, and updateActions turns those fields into menu item visibility.
 * Bookmark changes first run GetDetailsTask on the current URL to get a form token and topic id,
 * then run FutureTask, and report success to the caller through setResult. Torrent download passes
 * this activity as the Runnable to PermUtil.runIfAllowed with the storage-write permission, and
 * run() performs the download itself.
 */
package com.alvotro.torba.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.DetailedTopicData;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.Notificator;
import com.alvotro.torba.helper.PermUtil;
import com.alvotro.torba.helper.UrlModifier;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.RutrackerWebView;
import com.alvotro.torba.tasks.BookmarkTask;
import com.alvotro.torba.tasks.DownloadTorrentTask;
import com.alvotro.torba.tasks.FutureTask;
import com.alvotro.torba.tasks.GetDetailsTask;
import com.alvotro.torba.ui.components.PreloaderLayout;

public class WebContentActivity extends AppCompatActivity implements Runnable {
    private String webUrl = "";
    private String webTitle = "";
    private Menu menu;
    private PreloaderLayout preloader;
    private ProgressBar progressView;
    private SwipeRefreshLayout refreshLayout;
    private RutrackerWebView webView;
    private String torrentLink;
    /**
     * When true, the share item is hidden. It comes from the launching intent and is cleared once
     * page data with a title arrives.
     */
    private boolean shareDisabled = false;
    /**
     * ACTION_NONE hides both bookmark items. ACTION_ADD shows the add item and ACTION_REMOVE shows
     * the remove item.
     */
    private BookmarkTask.ActionTypes futureStatus = BookmarkTask.ActionTypes.ACTION_NONE;

    /**
     * Obtained once from the App singleton in the constructor and handed to every network task
     * started here.
     */
    private final ProxyProcessor pp;

    public WebContentActivity() {
        pp = App.get().getPP();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        webView = findViewById(R.id.webView);
        progressView = findViewById(R.id.progressView);
        refreshLayout = findViewById(R.id.swipeContainer);
        preloader = findViewById(R.id.webViewPreloader);

        // Pull-to-refresh reloads the page. The spinner is stopped by the progress callback in
        // getWebClient, not here.
        refreshLayout.setOnRefreshListener(webView::reload);
        refreshLayout.setColorSchemeResources(R.color.pullToRefreshFg);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.pullToRefreshBg);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            webUrl = extras.getString("web_url");
            // The app name is used only when the intent carries no title.
            webTitle = extras.getString("web_title", getResources().getString(R.string.app_name));
            shareDisabled = extras.getBoolean("share_disabled", false);
        }

        Analyst.getInstance().logEvent("Open web activity",
                new JsonBuilder()
                        .put("title", webTitle)
                        .put("url", webUrl)
                        .build());
        webView.setWebChromeClient(getWebClient());
        // If loading fails, the toolbar shows an error title instead of the app name.
        try {
            webView.loadUrl(webUrl);
            setTitle(R.string.app_name);
        } catch (Exception e) {
            e.printStackTrace();
            setTitle("Content loading error");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_activity_menu, menu);
        // The menu is kept so updateActions can toggle items later. Until this runs, updateActions
        // returns early, and any state set earlier is applied by the call below.
        this.menu = menu;
        updateActions();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                shareContent();
                break;
            case R.id.action_torrent:
                downloadTorrent();
                break;
            case R.id.action_fav_remove:
                removeFromFutures();
                break;
            case R.id.action_fav_add:
                addToFutures();
                break;
            default:
                break;
        }
        // Handled items still fall through to super, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private WebChromeClient getWebClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressView.setProgress(newProgress);
                // Any progress above 0 shows the bar. Above 90 the bar is hidden and the refresh
                // spinner stops, so 50 shows the bar and 95 hides it.
                if (newProgress > 0) {
                    progressView.setVisibility(View.VISIBLE);
                }
                if (newProgress > 90) {
                    refreshLayout.setRefreshing(false);
                    progressView.setVisibility(View.GONE);
                }
            }
        };
    }

    public void onPageStartLoading(final String url) {
        // URLs that UrlModifier reports as static are ignored, so they never change the title, the
        // preloader or the actions.
        if (UrlModifier.INSTANCE.isContainsStatic(url)) return;
        runOnUiThread(
                () -> {
                    webUrl = url;
                    setTitle("Загрузка...");
                    preloader.loading();

                    // Actions from the previous page are cleared so they stay hidden until the new
                    // page's data arrives.
                    torrentLink = null;
                    futureStatus = BookmarkTask.ActionTypes.ACTION_NONE;
                    updateActions();
                }
        );
    }

    public void onPageLoadingFinished(final String url) {
        // Completes the preloader only. Title and actions are left unchanged.
        if (UrlModifier.INSTANCE.isContainsStatic(url)) return;
        runOnUiThread(
                () -> preloader.complete()
        );
    }


    public void onPageLoadingFinished(final String url, final DetailedTopicData data) {
        if (UrlModifier.INSTANCE.isContainsStatic(url)) return;
        runOnUiThread(
                () -> {
                    preloader.complete();

                    // A null or empty URL keeps the previously recorded webUrl.
                    if (url != null && url.length() > 0) {
                        webUrl = url;
                    }

                    if (data != null && data.getTitle() != null) {
                        webTitle = data.getTitle();
                        setTitle(webTitle);
                        shareDisabled = false;
                        // The torrent link is built against the protocol and host currently chosen
                        // in MainActivity.
                        torrentLink = data.buildTorrentLink(MainActivity.defaultProtocol() + MainActivity.baseHost());
                        // A topic that is already bookmarked shows the remove action, and any
                        // other topic shows the add action.
                        futureStatus = (data.isBookmarked()) ? BookmarkTask.ActionTypes.ACTION_REMOVE : BookmarkTask.ActionTypes.ACTION_ADD;
                        updateActions();
                    } else {
                        Logger.w("WebContentActivity.onPageLoadingFinished error: data is NULL");
                        // Missing data or a missing title sets an error title and hides both the
                        // torrent and the bookmark actions.
                        webTitle = "Ошибка загрузки";
                        setTitle("Ошибка загрузки");
                        torrentLink = null;
                        futureStatus = BookmarkTask.ActionTypes.ACTION_NONE;
                        updateActions();
                    }
                }
        );
    }

    private void addToFutures() {
        // Topic details are fetched again for the current URL because FutureTask needs the form
        // token and topic id. A failure at either step shows a toast and leaves the menu
        // unchanged.
        new GetDetailsTask(pp, webUrl).execute(result -> {
            if (result.isError()) {
                showMessage("Ошибка сети, повторите позднее", false);
                Logger.e(result.getException(), "");
                return;
            }

            Analyst.getInstance().logEvent("Add bookmark via WebActivity",
                    new JsonBuilder().put("topic", result.getDetails().getTitle()).build());

            String formToken = result.getDetails().getFormToken();
            String topicId = result.getDetails().getTopicId();
            new FutureTask(pp, topicId, formToken, BookmarkTask.ActionTypes.ACTION_ADD).execute(result2 -> {
                if (result2.isError()) {
                    showMessage("Не добавлено, попробуйте ещё раз", false);
                    Logger.e(result2.getException(), "");
                    return;
                }

                // Tells the launching screen to refresh its bookmarks and which topic changed, for
                // example topic id 123 becomes "viewtopic.php?t=123".
                Intent intent = new Intent();
                intent.putExtra("reset-bookmarks", true);
                intent.putExtra("topic-url", buildTopicRelativeUrl(result.getDetails().getTopicId()));

                setResult(Activity.RESULT_OK, intent);
                // On success the menu switches to offering removal.
                setFutureStatusAction(BookmarkTask.ActionTypes.ACTION_REMOVE);
            });
        });
    }

    private String buildTopicRelativeUrl(String topicId) {
        return "viewtopic.php?t=" + topicId;
    }

    private void removeFromFutures() {
        // Mirrors addToFutures with ACTION_REMOVE, and on success the menu switches back to
        // offering addition.
        new GetDetailsTask(pp, webUrl).execute(result -> {
            if (result.isError()) {
                showMessage("Ошибка сети, повторите позднее", false);
                Logger.e(result.getException(), "");
                return;
            }

            Analyst.getInstance().logEvent("Remove bookmark via WebActivity",
                    new JsonBuilder().put("topic", result.getDetails().getTitle()).build());

            String formToken = result.getDetails().getFormToken();
            String topicId = result.getDetails().getTopicId();
            new FutureTask(pp, topicId, formToken, BookmarkTask.ActionTypes.ACTION_REMOVE).execute(result2 -> {
                if (result2.isError()) {
                    showMessage("Не удалено, попробуйте ещё раз", false);
                    Logger.e(result2.getException(), "");
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("reset-bookmarks", true);
                intent.putExtra("topic-url", buildTopicRelativeUrl(result.getDetails().getTopicId()));

                setResult(Activity.RESULT_OK, intent);
                setFutureStatusAction(BookmarkTask.ActionTypes.ACTION_ADD);
            });
        });
    }

    public void downloadTorrent() {
        // Passes this activity as both the context and the Runnable, so run() holds the download.
        PermUtil.getInstance().runIfAllowed(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the outcome to PermUtil, which handles the pending permission request.
        PermUtil.getInstance().onResult(this, requestCode, permissions, grantResults);
    }

    private void updateActions() {
        // Posted to the UI thread because it is also reached from task callbacks and setters that
        // may run elsewhere.
        runOnUiThread(
                () -> {
                    if (menu == null) {
                        return;
                    }
                    menu.findItem(R.id.action_torrent)
                            .setVisible(torrentLink != null && !torrentLink.isEmpty());
                    menu.findItem(R.id.action_fav_add)
                            .setVisible(futureStatus == BookmarkTask.ActionTypes.ACTION_ADD);
                    menu.findItem(R.id.action_fav_remove)
                            .setVisible(futureStatus == BookmarkTask.ActionTypes.ACTION_REMOVE);
                    menu.findItem(R.id.action_share)
                            .setVisible(!shareDisabled);

                    // Guests never see bookmark items, whatever futureStatus holds.
                    if (App.getAccountManager().isGuest()) {
                        menu.findItem(R.id.action_fav_add)
                                .setVisible(false);
                        menu.findItem(R.id.action_fav_remove)
                                .setVisible(false);
                    }
                }
        );
    }

    public void shareContent() {
        Analyst.getInstance().logEvent("Share content",
                new JsonBuilder()
                        .put("url", webUrl)
                        .build());
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Shares the current page title as the subject and the current URL as the text.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, webTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, webUrl);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    @Override
    public void onBackPressed() {
        WebView webView = findViewById(R.id.webView);
        // Walks back through the web view's history first and closes the activity only when no
        // history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * Records a torrent link found on the page so the download item becomes visible.
     */
    public void enableTorrentDownloadAction(final String torrentLink) {
        Logger.d("found torrent: " + torrentLink);
        this.torrentLink = torrentLink;
        updateActions();
    }

    public void disableTorrentDownloadAction() {
        Logger.d("not found torrent on page");
        torrentLink = null;
        updateActions();
    }

    /**
     * Stores the bookmark state and refreshes the menu. It is also called after a successful add
     * or remove.
     */
    public void setFutureStatusAction(BookmarkTask.ActionTypes futureStatus) {
        Logger.d("'add-future' link found");
        this.futureStatus = futureStatus;
        updateActions();
    }

    @Override
    public void run() {
        String fileName = getFileNameFromTitle();
        showMessage("Загрузка " + fileName, false);
        // Uses the torrentLink held at this moment. On failure a long toast and an analytics event
        // report the exception.
        new DownloadTorrentTask(pp, fileName, torrentLink).execute(result -> {
            if (result.isError()) {
                Logger.e(result.getException(), "");
                showMessage("Ошибка сети, повторите позднее", true);
                Analyst.getInstance().logEvent("Download torrent fail",
                        new JsonBuilder()
                                .put("exception", result.getException().toString())
                                .build());
                return;
            }
            Analyst.getInstance().logEvent("Download torrent success");

            // On success a notification carries the file name, the saved file URI and the page
            // URL.
            new Notificator(this)
                    .sendLoadedTorrentNotification(fileName, result.getSavedUri(), webUrl);
        });
    }

    private String getFileNameFromTitle() {
        // Keeps the text before the first "/", cuts it to 100 characters, trims it and adds
        // ".torrent". For example, "Movie (2010) / Фильм" becomes "Movie (2010).torrent", and an
        // empty title yields ".torrent".
        String[] nameChunks = webTitle.split("/");
        String name = nameChunks[0];
        int maxLen = 100;
        if (name.length() > maxLen) {
            name = name.substring(0, maxLen);
        }
        return name.trim() + ".torrent";
    }

    private void showMessage(final String msg, final boolean isLong) {
        Logger.d(msg);
        // Logs the message and shows the toast on the UI thread, so task callbacks can call it
        // directly.
        runOnUiThread(() -> Toast.makeText(this, msg, (isLong) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
