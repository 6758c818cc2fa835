/*
 * Shows one topic in a bottom sheet: title, author, stats, the first post's HTML in a WebView, and
 * buttons for magnet link, .torrent download, full page, comments and bookmarks. show() fills the
 * views from a TopicInfo, records it as the current topic in the shared TopicModel, expands the
 * sheet and registers a back listener on MainActivity; hide() undoes this and blanks the WebView.
 * The model and context fields come from outside through onRestoreState and setContext, and show()
 * dereferences model directly, so the model must be supplied first. Downloads pass through a
 * storage-permission check that calls back into run(). Bookmark changes chain a details fetch, for
 * a form token and topic id, with a FutureTask, then clear cached data in the activity-scoped
 * models.
 */
package com.alvotro.torba.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.Notificator;
import com.alvotro.torba.helper.PermUtil;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.tasks.BookmarkTask;
import com.alvotro.torba.tasks.DownloadTorrentTask;
import com.alvotro.torba.tasks.FutureTask;
import com.alvotro.torba.tasks.GetDetailsTask;
import com.alvotro.torba.tasks.ProxyResultTask;
import com.alvotro.torba.tasks.result.DetailsTaskResult;
import com.alvotro.torba.tasks.result.DownloadTaskResult;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;
import com.alvotro.torba.ui.components.PreloaderLayout;
import com.alvotro.torba.ui.model.FavModel;
import com.alvotro.torba.ui.model.SearchModel;
import com.alvotro.torba.ui.model.TopicModel;

/**
 * Implements Runnable so the fragment itself can be handed to PermUtil.runIfAllowed as the
 * download action for the storage permission.
 */
public class TopicFragment extends Fragment implements Runnable {

    /**
     * Substituted for the {{place_head}} placeholder of the HTML template when App.isNightMode()
     * is true; otherwise that placeholder becomes an empty string.
     */
    private final static String NIGHT_INCLUDE_STRING = "<link href=\"file:///android_asset/night_mode.css\" rel=\"stylesheet\">";
    private BottomSheetBehavior bottomBehavior;
    private Toolbar toolbar;
    /**
     * Holds the currently open topic; null until onRestoreState assigns it, and hide() sets its
     * current topic back to null.
     */
    private TopicModel model;
    private View bottomSheetView;
    private WebView webView;
    private NestedScrollView nestedScroll;
    private TextView statSeed;
    private TextView statLeech;
    private TextView statSize;
    private TextView statDate;
    private TextView statDownloads;
    private TextView authorText;
    private TextView dateText;
    private Button openFullPage;
    private ImageButton magnetButton;
    private ImageButton torrentButton;
    private ImageButton futureAddButton;
    private ImageButton futureRemoveButton;
    private ProgressBar futureProgress;
    private Button openComments;
    private TextView zeroComments;
    /**
     * Set through setContext and only used after an instanceof MainActivity check, for the back
     * listener, toolbar visibility and toasts; it is separate from getContext(), which
     * downloadTorrent and refreshModels use.
     */
    private Context context;
    /**
     * Switched to loading() by show() and to complete() one second later by onPageTrulyFinished.
     */
    private PreloaderLayout preloader;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; every view reference is bound afterwards in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_topic, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomSheetView = view.findViewById(R.id.bottomSheetView);
        bottomBehavior = BottomSheetBehavior.from(bottomSheetView);
        // Links sheet states to the activity toolbar: expanding hides it, and on KitKat and older
        // hiding shows it again.
        bottomBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setToolbarVisible();
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // A collapsed sheet is treated as a close: hide() moves it on to STATE_HIDDEN,
                    // so this callback fires again with the hidden state and the sheet never rests
                    // half-open.
                    hide();
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setToolbarHidden();
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        statSeed = view.findViewById(R.id.statSeed);
        statLeech = view.findViewById(R.id.statLeech);
        statSize = view.findViewById(R.id.statSize);
        statDate = view.findViewById(R.id.statDate);
        statDownloads = view.findViewById(R.id.statDownloads);
        authorText = view.findViewById(R.id.authorText);
        dateText = view.findViewById(R.id.dateText);
        openFullPage = view.findViewById(R.id.openFullPage);
        openComments = view.findViewById(R.id.openComments);
        zeroComments = view.findViewById(R.id.zeroCommentText);
        magnetButton = view.findViewById(R.id.magnetButton);
        torrentButton = view.findViewById(R.id.torrentButton);
        futureAddButton = view.findViewById(R.id.futureAddButton);
        futureRemoveButton = view.findViewById(R.id.futureRemoveButton);
        futureProgress = view.findViewById(R.id.futureProgress);
        nestedScroll = view.findViewById(R.id.nestedScroll);
        preloader = view.findViewById(R.id.preloader);

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        webView = view.findViewById(R.id.webView);
        setupWebview(webView);

        // Placed after the views are bound because hide() uses bottomBehavior and webView; with no
        // model yet, or no open topic, the sheet starts hidden.
        if (model == null || model.getCurrentTopicInfo() == null) {
            hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on resume so a fragment whose model lost its topic while paused does not show
        // stale content.
        if (model == null || model.getCurrentTopicInfo() == null) {
            hide();
        }
    }

    private void setupWebview(WebView webView) {
        // JavaScript is enabled for the rendered post HTML; the mixed-content mode lets the page
        // load http resources, and it is set only from Lollipop on because older APIs lack the
        // setting.
        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationContentDescription("Закрыть");
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        // The close icon and the home menu item both route to hide(), so there is one closing
        // path.
        toolbar.setNavigationOnClickListener((v) -> hide());
        toolbar.inflateMenu(R.menu.topic_frag_menu);
        toolbar.setOnMenuItemClickListener((item) -> {
            switch (item.getItemId()) {
                case android.R.id.home:
                    hide();
                    break;
                case R.id.action_share:
                    shareContent();
                    break;
            }
            // Returning false tells the toolbar the click was not consumed, even for handled
            // items.
            return false;
        });
    }

    /**
     * Relies on a topic being open, since the current topic is dereferenced without a check; the
     * shared URL is absolute, built from the default protocol plus the base host.
     */
    private void shareContent() {
        TopicInfo info = model.getCurrentTopicInfo();
        String url = info.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost());
        Analyst.getInstance().logEvent("Share content (short-view)", new JsonBuilder().put("url", url).build());
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, info.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(share, "Share via"));
        Analyst.getInstance().logEvent("Share content via TopicFragment", new JsonBuilder().put("url", info.getTitle()).build());
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread with one,
     * such as the main thread; the preloader ends after the fixed one-second delay, not on a
     * page-load signal.
     */
    public void onPageTrulyFinished() {
        new Handler().postDelayed(() -> preloader.complete(), 1000);
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Replaces the model, then shows or hides according to its current topic; both paths touch
     * views, so onViewCreated must already have run.
     */
    void onRestoreState(TopicModel model) {
        this.model = model;
        if (model.getCurrentTopicInfo() == null) {
            hide();
        } else {
            show(model.getCurrentTopicInfo());
        }
    }

    /**
     * Fills every part of the sheet for one topic and opens it; calling it again with another
     * topic rebinds all views and listeners.
     */
    public void show(TopicInfo topicInfo) {
        Analyst.getInstance().logEvent("Topic fragment show", new JsonBuilder().put("topic", topicInfo.getTitle()).build());
        // Without detailed info the sheet is left unchanged and only a snackbar asks the user to
        // wait; this early exit needs an attached view.
        if (topicInfo.getDetailedInfo() == null && getView() != null) {
            Snackbar.make(getView(), "Данные для отображения пока не подгрузились, подождите немного", Snackbar.LENGTH_SHORT).show();
            return;
        }
        model.setCurrentTopicInfo(topicInfo);
        String bodyHTML;
        // Any exception while filling the views, such as missing posts or a null body, swaps the
        // body for a red error message saying the page could not be shown and to try later; views
        // filled before the failure keep their new values.
        try {
            toolbar.setTitle(topicInfo.getTitle());
            authorText.setText(topicInfo.getTorrentAuthor());
            dateText.setText(topicInfo.getRegisterDate());

            setStatTable(topicInfo);
            setButtons(topicInfo);
            // The body comes from the first post only, the topic itself.
            bodyHTML = topicInfo.getDetailedInfo().getPosts()[0].getBodyHtml();
            if (bodyHTML == null)
                throw new Exception("bodyHTML is null");
        } catch (Exception e) {
            bodyHTML = "<h2 style=\"color: red\">Ой, что-то пошло не так и мы не смогли отобразить страницу</h2>" +
                    "<p style=\"color: red\">Попробуйте ещё раз немного позднее</p>";
        }
        preloader.loading();
        // Placeholders are replaced with String.replace, so every occurrence is substituted; the
        // body is inserted first, so a literal {{place_head}} inside a post would also be
        // replaced.
        webView.loadDataWithBaseURL(
                "http://ignored",
                getLayoutHTML()
                        .replace("{{post_content}}", bodyHTML)
                        .replace("{{place_head}}", App.isNightMode() ? NIGHT_INCLUDE_STRING : ""),
                "text/html",
                "utf-8",
                null);

        // Expanding triggers the callback's expanded branch, which hides the activity toolbar.
        bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        if (model != null) {
            model.setCurrentTopicInfo(topicInfo);
        }
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            // Returning true consumes the back press by closing the sheet; hide() removes this
            // listener by passing null.
            mainActivity.setBackListener(() -> {
                hide();
                return true;
            });

            mainActivity.setToolbarHidden();
        }

        // Resets scroll so a newly shown topic starts at the top rather than where the previous
        // one was left.
        nestedScroll.scrollTo(0, 0);
        onPageTrulyFinished();
    }

    private void clearWebView() {
        // Replaces whatever page the WebView held with an empty one when the sheet closes.
        webView.loadUrl("about:blank");
    }

    /**
     * Rebinds every button for the given topic; each listener captures this info, so the next
     * show() replaces them.
     */
    private void setButtons(TopicInfo info) {
        openFullPage.setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), WebContentActivity.class);
            intent.putExtra("web_url", info.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost()));
            intent.putExtra("web_title", info.getName());
            startActivityForResult(intent, FragController.WEB_ACTIVITY_CODE);
            Analyst.getInstance().logEvent("Open full page via TopicFragment", new JsonBuilder().put("topic", info.getTitle()).build());
        });

        // Worked cases: with no page info and 5 posts, post 0 is the topic, so the count is 4 and
        // the label shows "4"; with page info, 30 posts and 3 pages, the estimate is 30 * 2 = 60
        // and the label shows "60+"; with page info and a single page, both stay 0 and "".
        int commentCount = 0;
        String commentCountStr = "";

        if (info.getDetailedInfo() != null && info.getDetailedInfo().getPosts() != null && info.getDetailedInfo().getPageInfo() == null) {
            // note: entity 0 - it is topic itself, not comment
            commentCountStr = String.valueOf(info.getDetailedInfo().getPosts().length - 1);
            commentCount = info.getDetailedInfo().getPosts().length - 1;
        }
        if (info.getDetailedInfo() != null && info.getDetailedInfo().getPosts() != null && info.getDetailedInfo().getPageInfo() != null
                && info.getDetailedInfo().getPageInfo().pageCount > 1) {
            // For several pages this is an estimate, assuming later pages hold as many posts as
            // this one.
            commentCount = info.getDetailedInfo().getPosts().length * (info.getDetailedInfo().getPageInfo().pageCount - 1);
            commentCountStr = commentCount + "+";
        }


        // INVISIBLE rather than GONE keeps both views' layout space, so exactly one of them fills
        // the same slot.
        zeroComments.setVisibility(commentCount > 0 ? View.INVISIBLE : View.VISIBLE);
        openComments.setVisibility(commentCount > 0 ? View.VISIBLE : View.INVISIBLE);
        openComments.setText("Комментарии " + commentCountStr);
        if (commentCount > 0) {
            openComments.setOnClickListener((v) -> {
                Intent intent = new Intent(getActivity(), WebContentActivity.class);
                // Opens the comment thread at the URL of posts[1], the first post after the topic,
                // under the /forum/ path.
                intent.putExtra("web_url", MainActivity.fullPath("/forum/" + info.getDetailedInfo().getPosts()[1].getUrl()));
                intent.putExtra("web_title", info.getName());
                startActivityForResult(intent, FragController.WEB_ACTIVITY_CODE);
                Analyst.getInstance().logEvent("Open comments via TopicFragment", new JsonBuilder().put("topic", info.getTitle()).build());
            });
        }

        magnetButton.setOnClickListener((v) -> {
            // A view intent on the magnet URI hands it to whichever app is registered for it; if
            // none is, startActivity throws and the toast explains the failure, while a null or
            // empty link gets a longer message suggesting the torrent file.
            if (info.getDetailedInfo() == null) return;
            Analyst.getInstance().logEvent("Open magnet via TopicFragment", new JsonBuilder().put("topic", info.getTitle()).build());
            String magnetLink = info.getDetailedInfo().getMagnetLink();
            if (magnetLink != null && magnetLink.length() != 0) {
                Intent currTorrent = new Intent(Intent.ACTION_VIEW, Uri.parse(magnetLink));
                try {
                    startActivity(currTorrent);
                } catch (Exception e) {
                    Toast.makeText(context, "Не удалось открыть magnet-ссылку, повторите позднее", Toast.LENGTH_SHORT).show();
                }
            } else {
                showMessage("Magnet-ссылка не найдена, попробуйте скачать торрент-файл", true);
            }
        });

        torrentButton.setOnClickListener((v) -> downloadTorrent());
        // Needs detailed info; inside show() a null here lands in the error page path. A
        // bookmarked topic starts with the remove button visible.
        setBookmarkButtonState(info.getDetailedInfo().isBookmarked() ? BookmarkTask.ActionTypes.ACTION_REMOVE : BookmarkTask.ActionTypes.ACTION_ADD);
        futureAddButton.setOnClickListener((v) -> addToFutures());
        futureRemoveButton.setOnClickListener((v) -> removeFromFutures());

        // Runs after setBookmarkButtonState so the guest rule wins; both buttons become GONE, and
        // since they cannot then be tapped, no later state change makes them visible.
        if (App.getAccountManager().isGuest()) {
            futureAddButton.setVisibility(View.GONE);
            futureRemoveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of the add button, remove button and spinner is visible; the default branch
     * covers ACTION_ADD and any other value.
     */
    private void setBookmarkButtonState(BookmarkTask.ActionTypes state) {
        switch (state) {
            default:
                futureAddButton.setVisibility(View.VISIBLE);
                futureRemoveButton.setVisibility(View.INVISIBLE);
                futureProgress.setVisibility(View.INVISIBLE);
                break;
            case ACTION_REMOVE:
                futureAddButton.setVisibility(View.INVISIBLE);
                futureRemoveButton.setVisibility(View.VISIBLE);
                futureProgress.setVisibility(View.INVISIBLE);
                break;
            case ACTION_LOADING:
                futureAddButton.setVisibility(View.INVISIBLE);
                futureRemoveButton.setVisibility(View.INVISIBLE);
                futureProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * PermUtil needs the MainActivity instance, so any other host is only logged and ignored.
     */
    private void downloadTorrent() {
        if (!(getContext() instanceof MainActivity)) {
            Logger.w("Download torrent error: context has wrong type");
            return;
        }
        PermUtil.getInstance().runIfAllowed((MainActivity) getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
    }

    /**
     * Reads the current topic at run time, which may differ from the topic shown when the button
     * was bound; it stops with a message if details or the topic id are missing.
     */
    @Override
    public void run() {
        TopicInfo info = model.getCurrentTopicInfo();
        if (info.getDetailedInfo() == null) return;
        Analyst.getInstance().logEvent("Download torrent via TopicFragment", new JsonBuilder().put("topic", info.getTitle()).build());
        String topicId = info.getDetailedInfo().getTopicId();
        if (topicId == null || topicId.length() == 0) {
            showMessage("Не удалось найти ссылку на .torrent-файл, попробуйте перейти на полную страницу раздачи и скачать там", false);
            return;
        }
        String fileName = getFileNameFromTitle();
        showMessage("Загрузка " + fileName, false);
        // The link is built from the default protocol and base host; on success a notification
        // carries the saved file URI and the topic's full page URL, on failure a long
        // network-error toast is shown and the failure is logged.
        new DownloadTorrentTask(App.get().getPP(), fileName, info.getDetailedInfo().buildTorrentLink(MainActivity.defaultProtocol() + MainActivity.baseHost()))
                .execute(new ProxyResultTask.PostCallback<DownloadTaskResult>() {
                    @Override
                    public void onPostResult(DownloadTaskResult result) {
                        if (result.isError()) {
                            Logger.e(result.getException(), "");
                            showMessage("Ошибка сети, повторите позднее", true);
                            Analyst.getInstance().logEvent("Download torrent fail", new JsonBuilder().put("exception", result.getException().toString()).build());
                        } else {
                            Analyst.getInstance().logEvent("Download torrent success");
                            new Notificator(getContext()).sendLoadedTorrentNotification(fileName, result.getSavedUri(),
                                    info.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost()));
                        }
                    }
                });
    }

    /**
     * Keeps the part of the title before the first slash, cuts it to 100 characters, trims it and
     * adds ".torrent". For example, "Movie Name / Original (2010)" becomes "Movie Name.torrent",
     * and a title starting with "/" gives just ".torrent".
     */
    private String getFileNameFromTitle() {
        String title = model.getCurrentTopicInfo().getTitle().split("/")[0];
        if (title.length() > 100) title = title.substring(0, 100);
        return title.trim() + ".torrent";
    }

    private void setStatTable(TopicInfo info) {
        statSeed.setText(info.getSeedCount());
        statLeech.setText(info.getLeechCount());
        statSize.setText(info.getSize());
        statDownloads.setText(info.getDownloadCount());
        statDate.setText(info.getRegisterPeriod());
    }

    /**
     * Clears every piece of state show() set up: sheet state, the model's current topic, the back
     * listener and the WebView content. On KitKat and older it restores the toolbar directly.
     */
    public void hide() {
        Analyst.getInstance().logEvent("Topic fragment hide");
        bottomBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        if (model != null) {
            model.setCurrentTopicInfo(null);
        }
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            mainActivity.setBackListener(null);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                mainActivity.setToolbarVisible();
        }
        clearWebView();
    }

    /**
     * Any state other than hidden counts as open, including collapsed or mid-drag.
     */
    public boolean isOpen() {
        return bottomBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Reads the template from assets on every show(), so template changes need no caching logic
     * here.
     */
    private String getLayoutHTML() {
        return Utils.loadFromAsset(getContext(), "rt_layout.html");
    }

    /**
     * Shows the spinner, fetches the topic page again for a fresh form token and topic id, then
     * sends the add request; any failure restores the add button, and success clears cached data
     * and shows the remove button.
     */
    private void addToFutures() {
        TopicInfo info = model.getCurrentTopicInfo();
        if (info == null) return;
        Analyst.getInstance().logEvent("Add bookmark via TopicFragment", new JsonBuilder().put("topic", info.getTitle()).build());
        setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_LOADING);
        new GetDetailsTask(App.get().getPP(), info.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost()))
                .execute(new ProxyResultTask.PostCallback<DetailsTaskResult>() {
                    @Override
                    public void onPostResult(DetailsTaskResult result) {
                        if (result.isError()) {
                            showMessage("Ошибка сети, повторите позднее", false);
                            setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_ADD);
                            Logger.e(result.getException(), "");
                        } else {
                            String formToken = result.getDetails().getFormToken();
                            String topicId = result.getDetails().getTopicId();
                            new FutureTask(App.get().getPP(), topicId, formToken, BookmarkTask.ActionTypes.ACTION_ADD)
                                    .execute((bookmarkResult) -> {
                                        if (bookmarkResult.isError()) {
                                            showMessage("Не добавлено, попробуйте ещё раз", false);
                                            Logger.e(bookmarkResult.getException(), "");
                                            setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_ADD);
                                        } else {
                                            refreshModels(info.getRelativeUrl());
                                            setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_REMOVE);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Mirrors addToFutures with the remove action; any failure restores the remove button, and
     * success clears cached data and shows the add button.
     */
    private void removeFromFutures() {
        TopicInfo info = model.getCurrentTopicInfo();
        if (info == null) return;
        Analyst.getInstance().logEvent("Remove bookmark via TopicFragment", new JsonBuilder().put("topic", info.getTitle()).build());
        setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_LOADING);
        new GetDetailsTask(App.get().getPP(), info.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost())).
                execute(new ProxyResultTask.PostCallback<DetailsTaskResult>() {
                    @Override
                    public void onPostResult(DetailsTaskResult result) {
                        if (result.isError()) {
                            showMessage("Ошибка сети, повторите позднее", false);
                            Logger.e(result.getException(), "");
                            setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_REMOVE);
                        } else {
                            String formToken = result.getDetails().getFormToken();
                            String topicId = result.getDetails().getTopicId();
                            new FutureTask(App.get().getPP(), topicId, formToken, BookmarkTask.ActionTypes.ACTION_REMOVE).
                                    execute((bookmarkResult) -> {
                                        if (bookmarkResult.isError()) {
                                            showMessage("Не удалено, попробуйте ещё раз", false);
                                            Logger.e(bookmarkResult.getException(), "");
                                            setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_REMOVE);
                                        } else {
                                            refreshModels(info.getRelativeUrl());
                                            setBookmarkButtonState(BookmarkTask.ActionTypes.ACTION_ADD);
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Looks up the view models scoped to the activity, shared with other screens, so the new
     * bookmark state is reloaded everywhere; getContext() must be a MainActivity or the cast
     * throws. The local model shadows the field but resolves to the activity-scoped TopicModel.
     */
    private void refreshModels(String relativeUrl) {
        TopicModel model = ViewModelProviders.of(((MainActivity) getContext())).get(TopicModel.class);
        FavModel favModel = ViewModelProviders.of(((MainActivity) getContext())).get(FavModel.class);
        SearchModel searchModel = ViewModelProviders.of(((MainActivity) getContext())).get(SearchModel.class);
        model.clearDetails(relativeUrl);
        searchModel.clearDetails(relativeUrl);
        favModel.reset();
    }

    /**
     * Always logs the message; a toast appears only with a MainActivity context, posted through
     * runOnUiThread so network-task callbacks can call this from any thread.
     */
    private void showMessage(String message, boolean isLong) {
        Logger.d(message);
        if (!(context instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(() -> Toast.makeText(activity, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
