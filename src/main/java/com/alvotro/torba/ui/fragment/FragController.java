/*
 * Runs a topic list screen on behalf of a host fragment reached through FragListener. It wires the
 * RecyclerView, swipe-to-refresh and preloader views, fetches a page of topics from cache or
 * network, filters the result and stores it in the shared TopicModel. A ReadyStatus observer then
 * pushes the stored topics into the adapter. onViewCreated must run before onResume or any load,
 * because it creates the handler, views and adapter the other methods use. Each load reports
 * through one of three CompletionCallback subclasses, each driving a different progress indicator.
 * Context menu actions fetch topic details first, then download or share the torrent file or open
 * the magnet link.
 */
package com.alvotro.torba.ui.fragment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.CompletionCallback;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.Notificator;
import com.alvotro.torba.helper.PermUtil;
import com.alvotro.torba.helper.SimpleDividerItemDecoration;
import com.alvotro.torba.helper.TorrentOpener;
import com.alvotro.torba.parser.ContentParser;
import com.alvotro.torba.tasks.DownloadTorrentTask;
import com.alvotro.torba.tasks.GetDetailsTask;
import com.alvotro.torba.tasks.GetTopicsTask;
import com.alvotro.torba.tasks.ProxyResultTask;
import com.alvotro.torba.tasks.result.TopicTaskResult;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;
import com.alvotro.torba.ui.adapter.AdmobAdapter;
import com.alvotro.torba.ui.adapter.TopicAdapter;
import com.alvotro.torba.ui.components.PreloaderLayout;
import com.alvotro.torba.ui.dialog.ContextMenuDialog;
import com.alvotro.torba.ui.fragment.misc.AdConfig;
import com.alvotro.torba.ui.fragment.misc.PopupMenuAction;
import com.alvotro.torba.ui.model.ReadyStatus;
import com.alvotro.torba.ui.model.TopicModel;

import java.util.Iterator;

public class FragController implements TopicAdapter.TopicListListener {
	/**
	 * Page size used by getTopicURLForPage to turn a page number into a start offset.
	 */
	private static final int ITEMS_ON_PAGE = 50;

	/**
	 * Messages of the Exceptions that loadTopics hands to callback.onComplete when a load yields
	 * no usable topics.
	 */
	public static final String ERROR_SESSION_EXPIRED = "session_expired";
	public static final String ERROR_NO_ITEMS = "no_items";
	public static final String ERROR_NETWORK = "network_error";

	/**
	 * Request code passed to startActivityForResult when a topic page is opened.
	 */
	public static final int WEB_ACTIVITY_CODE = 1;

	/**
	 * Swipe refresh and onRefreshWithPreloader always reload this page, the first one.
	 */
	private final int pageToLoad = 1;

	/**
	 * Created in onViewCreated; used to stop the refresh spinner after a delay and to schedule the
	 * follow-up network refresh after a cached load.
	 */
	private Handler handler;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout refreshLayout;
	private PreloaderLayout preloader;
	private TopicAdapter adapter;
	private final FragListener fragListener;

	FragController(FragListener fragListener) {
		this.fragListener = fragListener;
	}

	@Override
	public void onItemClick(TopicInfo topic) {
		// Builds the topic's full URL from the protocol and host, and starts the activity through
		// the fragment so that the result returns to that fragment.
		Intent intent = new Intent(getActivity(), WebContentActivity.class);
		intent.putExtra("web_url", topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost()));
		intent.putExtra("web_title", topic.getName());
		fragListener.getFragment().startActivityForResult(intent, WEB_ACTIVITY_CODE);
	}

	@Override
	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	@Override
	public String getTopicPath() {
		return fragListener.getTopicPath();
	}

	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public void onInfoButtonClicked(TopicInfo topic) {
		// Shows the topic in the detail fragment that getTopicFragment looks up by view id.
		getTopicFragment().show(topic);
	}

	@Override
	public void onOptionButtonClicked(final TopicInfo topic) {
		Analyst.getInstance().logEvent("Open context menu", new JsonBuilder().put("topic", topic.getTitle()).build());
		// Four default actions; each lambda receives the topic that ContextMenuDialog was given,
		// and the listener may return a different array from buildMenuActions.
		PopupMenuAction[] actions = new PopupMenuAction[]{
				new PopupMenuAction("Поделиться ссылкой", R.drawable.ic_share_black_24dp, (topic1) -> shareLink(topic1)),
				new PopupMenuAction("Отправить .torrent", R.drawable.ic_share_as_arrow, (topic1) -> shareTorrent(topic1)),
				new PopupMenuAction("Скачать .torrent", R.drawable.ic_file_download_black_24dp, (topic1) -> downloadTorrent(topic1)),
				new PopupMenuAction("Открыть magnet-ссылку", R.drawable.ic_magnet_24dp, (topic1) -> openMagnetLink(topic1)),
		};
		actions = fragListener.buildMenuActions(actions);
		new ContextMenuDialog(actions, topic).show(getFragment().getChildFragmentManager(), "context_menu");
	}

	@Override
	public void onMoreButtonClicked() {
		// Loads the next page only while one exists, e.g. current page 2 of 5 loads 3, but 5 of 5
		// reloads 5; without page info it loads page 1.
		int page = 1;
		if (getModel().getPageInfo() != null) {
			page = getModel().getPageInfo().currentPage;
			int pages = getModel().getPageInfo().pageCount;
			if (page + 1 <= pages) {
				page++;
			}
		}
		loadTopics(page, false, new LoadMoreCallback());
	}

	void onViewCreated(View view, Bundle savedInstanceState) {
		// Every view and the adapter are bound here, so all later calls depend on this method
		// having run.
		recyclerView = view.findViewById(R.id.topicList);
		preloader = view.findViewById(R.id.preloader);

		refreshLayout = view.findViewById(R.id.swipeContainer);
		refreshLayout.setOnRefreshListener(this::onRefresh);
		refreshLayout.setColorSchemeResources(R.color.pullToRefreshFg);
		refreshLayout.setProgressBackgroundColorSchemeResource(R.color.pullToRefreshBg);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext().getResources()));
		TopicAdapter ta = new AdmobAdapter(this, fragListener.getAdConfig());
		recyclerView.setAdapter(ta);
		adapter = ta;

		handler = new Handler();
		// Nested scrolling is switched on only on Lollipop (API 21) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recyclerView.setNestedScrollingEnabled(true);
		}

		getTopicFragment().setContext(getContext());
		// Loads only when the model has no ready data yet, preferring the cache on this first
		// load; a model that is already ready is shown by the observer instead.
		ReadyStatus readyStatus = getModel().getReadyStatus().getValue();
		if (readyStatus == null || readyStatus == ReadyStatus.NotReady) {
			loadTopics(1, true, new PreloaderCallback());
		}
	}

	void onResume() {
		// Stops any refresh spinner after 4 seconds. Subscribing on every resume adds no
		// duplicates, because subscribeModelEvents removes earlier observers first.
		handler.postDelayed(() -> refreshLayout.setRefreshing(false), 4000);
		subscribeModelEvents();
	}

	void onPause() {

	}

	void onRefresh() {
		// While the full-screen preloader is loading, a swipe only cancels its spinner, so two
		// loads never overlap from here.
		if (preloader.isLoading()) {
			refreshLayout.setRefreshing(false);
			return;
		}
		loadTopics(pageToLoad, false, new RefreshCallback());
	}

	void onRefreshWithPreloader() {
		loadTopics(pageToLoad, false, new PreloaderCallback());
	}

	TopicFragment getTopicFragment() {
		return (TopicFragment) (((MainActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.topicFragment));
	}

	/**
	 * Pages below 2 use the base path unchanged; page 3 appends "&start=100", since (3 - 1) * 50 =
	 * 100.
	 */
	private String getTopicURLForPage(String baseUrl, int page) {
		if (page < 2) {
			return baseUrl;
		}
		return baseUrl + "&start=" + (page - 1) * ITEMS_ON_PAGE;
	}

	/**
	 * Returns without calling the callback when there is no path or the fragment is detached, so
	 * no indicator is started.
	 */
	private void loadTopics(int page, boolean preferCache, CompletionCallback callback) {
		if (fragListener.getTopicPath() == null || fragListener.getTopicPath().isEmpty()) {
			return;
		}
		if (!getFragment().isAdded()) {
			return;
		}
		final String path = getTopicURLForPage(fragListener.getTopicPath(), page);
		Analyst.getInstance().logEvent("Load list", new JsonBuilder().put("path", path).build());

		// Runs when the task finishes. Errors go straight to the callback; otherwise the topics
		// are filtered, checked for emptiness, stored, and the callback is completed.
		ProxyResultTask.PostCallback<TopicTaskResult> topicsCallback = (TopicTaskResult result) -> {
			if (result.isError()) {
				Logger.e(result.getException().toString());
				callback.onComplete(result.getException());
				return;
			}
			// Premoderation topics are removed before any size check, so a page holding only such
			// topics is treated as empty.
			Iterator<TopicInfo> iter = result.getTopics().iterator();
			while (iter.hasNext()) {
				TopicInfo topic = iter.next();
				if (topic.getStatus() == TopicInfo.TopicStatus.STATUS_PREMODERATION) {
					iter.remove();
				}
			}
			// An empty cached result reports no items, then triggers a network refresh through
			// onRefresh, which skips if the preloader is still loading.
			if (result.getData().getBoolean("cached-result") && result.getTopics().size() == 0) {
				callback.onComplete(new Exception(ERROR_NO_ITEMS));
				onRefresh();
				return;
			}
			// An empty network result is told apart by its raw body. A missing body means a
			// network error, and a body the parser does not see as logged in means the session
			// expired; otherwise it falls through to no items.
			if (result.getTopics().size() == 0) {
				ContentParser parser = new ContentParser();
				String body = result.getData().getString("body");
				if (body == null) {
					callback.onComplete(new Exception(ERROR_NETWORK));
					return;
				} else {
					if (!parser.checkLoggedIn(body)) {
						callback.onComplete(new Exception(ERROR_SESSION_EXPIRED));
						return;
					}
				}
			}
			if (result.getTopics().size() == 0) {
				callback.onComplete(new Exception(ERROR_NO_ITEMS));
				return;
			}
			// Topics are stored under the page number the result reports, or under page 1 when it
			// has no page info.
			getModel().setTopicsForPage(result.getTopics(),
					(result.getPageInfo() == null) ? 1 : result.getPageInfo().currentPage);
			getModel().setPageInfo(result.getPageInfo());
			getModel().setCached(result.getData().getBoolean("cached-result"));
			// The detail fragment is restored from the model only while it is closed, so an open
			// detail view is left as it is.
			if (!getTopicFragment().isOpen()) {
				getTopicFragment().onRestoreState(getModel());
			}
			callback.onComplete(null);
			// A cached result is followed 200 ms later by a network refresh, unless the listener
			// prefers the cache on the first load.
			if (result.getData() != null &&
					result.getData().getBoolean("cached-result") &&
					!fragListener.isPreferCacheFirstTime()) {
				handler.postDelayed(this::onRefresh, 200);
			}
		};

		// The path already holds the page offset; the protocol and host are prefixed to make an
		// absolute URL.
		String url = MainActivity.defaultProtocol() + MainActivity.baseHost() + path;
		GetTopicsTask task = new GetTopicsTask(App.get().getPP(), url);
		task.preferCache(preferCache);
		// onStart runs before execute, so the loading indicator is showing before any result can
		// arrive.
		callback.onStart();
		task.execute(topicsCallback);
	}

	private void subscribeModelEvents() {
		// Removing the observers first keeps exactly one observer bound to the fragment, however
		// often onResume runs.
		getModel().getReadyStatus().removeObservers(getFragment());
		getModel().getReadyStatus().observe(getFragment(), readyStatus -> {
			// Only Ready triggers work: it syncs the more-button state, hides the preloader, hands
			// topics and page info to the adapter and restores the detail fragment.
			switch (readyStatus) {
				case Ready:
					getAdapter().setMoreButtonStateLoading(getModel().isLoadingMore());
					getPreloader().complete();
					getAdapter().setData(getModel().getTopics(), getModel().getPageInfo());
					getTopicFragment().onRestoreState(getModel());
					break;
			}
		});
	}

	/**
	 * Does nothing once the fragment has no activity; otherwise it posts the Snackbar to the UI
	 * thread, so task callbacks may call it from any thread.
	 */
	void showMessage(final String message, final boolean isLong) {
		if (getActivity() == null) {
			return;
		}
		Logger.d(message);
		getActivity().runOnUiThread(() -> Snackbar.make(getRecyclerView(), message, (isLong) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show());
	}

	private FragmentActivity getActivity() {
		// Returns null when either the listener or its fragment is missing, instead of
		// dereferencing it.
		return (fragListener != null && fragListener.getFragment() != null) ? fragListener.getFragment().getActivity() : null;
	}

	TopicModel getModel() {
		return fragListener.getModel();
	}

	TopicAdapter getAdapter() {
		return adapter;
	}

	private Fragment getFragment() {
		return fragListener.getFragment();
	}

	private PreloaderLayout getPreloader() {
		return preloader;
	}

	private void downloadTorrent(final TopicInfo topic) {
		Analyst.getInstance().logEvent("Download torrent via context menu", new JsonBuilder().put("topic", topic.getTitle()).build());
		// Check we have permission
		PermUtil permUtil = PermUtil.getInstance();

		// PermUtil runs this only when write-storage permission is granted. The chain is: fetch
		// details, check the topic id, announce the download, download the file, then post a
		// notification.
		Runnable runnable = () -> {
			String path = topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost());
			new GetDetailsTask(App.get().getPP(), path).execute(detailsResult -> {
				if (detailsResult.isError()) {
					showMessage("Ошибка сети, повторите позднее", false);
					Logger.e(detailsResult.getException(), "");
					return;
				}
				// The torrent link is built from the topic id, so without one the download cannot
				// start.
				if (detailsResult.getDetails().getTopicId() == null || detailsResult.getDetails().getTopicId().length() == 0) {
					showMessage("Не удалось найти ссылку на .torrent-файл, попробуйте перейти на полную страницу раздачи и скачать там", false);
					return;
				}
				String torrentTitle = getFileNameFromTitle(topic.getTitle());
				showMessage("Загрузка " + torrentTitle, false);
				DownloadTorrentTask downloadTorrentTask = new DownloadTorrentTask(App.get().getPP(), torrentTitle, detailsResult.getDetails().buildTorrentLink(MainActivity.defaultProtocol() + MainActivity.baseHost()));
				downloadTorrentTask.execute(downloadTorrentResult -> {
							if (downloadTorrentResult.isError()) {
								Logger.e(downloadTorrentResult.getException(), "");
								showMessage("Ошибка сети, повторите позднее", true);
								Analyst.getInstance().logEvent("Download torrent fail", new JsonBuilder().put("exception", downloadTorrentResult.getException().toString()).build());
								return;
							}
							Analyst.getInstance().logEvent("Download torrent success");
							// The notification carries the saved file's Uri and the topic's page
							// URL.
							new Notificator(getContext()).sendLoadedTorrentNotification(torrentTitle, downloadTorrentResult.getSavedUri(), topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost()));
						}
				);
			});
		};

		permUtil.runIfAllowed(((MainActivity) getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE, runnable);
	}

	/**
	 * Builds a file name from the text before the first "/", cut to 100 characters, trimmed, with
	 * ".torrent" appended; for example "Alpha / Beta" becomes "Alpha.torrent".
	 */
	private String getFileNameFromTitle(String title) {
		int maxLen = 100;
		String[] parts = title.split("/");
		String torrentTitle = parts[0];
		if (torrentTitle.length() > maxLen) {
			torrentTitle = torrentTitle.substring(0, maxLen);
		}
		torrentTitle = torrentTitle.trim() + ".torrent";
		return torrentTitle;
	}

	private void openMagnetLink(final TopicInfo topic) {
		// Requires a MainActivity context before any request is made, and logs a warning and
		// returns otherwise.
		if (!(getContext() instanceof MainActivity)) {
			Logger.w("Download torrent error: context has wrong type");
			return;
		}
		Analyst.getInstance().logEvent("Open magnet via context menu", new JsonBuilder().put("topic", topic.getTitle()).build());
		String path = topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost());
		new GetDetailsTask(App.get().getPP(), path).execute(detailsResult -> {
			if (detailsResult.isError()) {
				showMessage("Ошибка сети, повторите позднее", false);
				Logger.e(detailsResult.getException(), "");
				return;
			}
			if (detailsResult.getDetails().getMagnetLink() == null || detailsResult.getDetails().getMagnetLink().length() == 0) {
				showMessage("Magnet-ссылка не найдена, попробуйте скачать торрент-файл", true);
				return;
			}

			// Opens the magnet URI with ACTION_VIEW; if no installed app handles it, the caught
			// exception becomes a Snackbar message.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsResult.getDetails().getMagnetLink()));
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app takes magnet links.
				showMessage("Не удалось открыть magnet-ссылку, повторите позднее", false);
			}
		});
	}

	private void shareLink(final TopicInfo topic) {
		// Shares the topic's full URL as plain text, with the title as the subject, through a
		// system chooser.
		String link = topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost());
		Analyst.getInstance().logEvent("Share content via context menu", new JsonBuilder().put("url", link).build());
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, topic.getTitle());
		sharingIntent.putExtra(Intent.EXTRA_TEXT, link);
		getContext().startActivity(Intent.createChooser(sharingIntent, "Share via"));
		Analyst.getInstance().logEvent("Share content via context menu", new JsonBuilder().put("url", topic.getTitle()).build());
	}

	private void shareTorrent(final TopicInfo topic) {
		Analyst.getInstance().logEvent("Share torrent via context menu", new JsonBuilder().put("topic", topic.getTitle()).build());
		// Check we have permission
		PermUtil permUtil = PermUtil.getInstance();

		// Same chain as downloadTorrent, except that no download message is shown and the saved
		// file is passed to TorrentOpener.shareTorrent instead of a notification.
		Runnable runnable = () -> {
			String path = topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost());
			new GetDetailsTask(App.get().getPP(), path).execute(detailsResult -> {
				if (detailsResult.isError()) {
					showMessage("Ошибка сети, повторите позднее", false);
					Logger.e(detailsResult.getException(), "");
					return;
				}
				if (detailsResult.getDetails().getTopicId() == null || detailsResult.getDetails().getTopicId().length() == 0) {
					showMessage("Не удалось найти ссылку на .torrent-файл, попробуйте перейти на полную страницу раздачи и скачать там", false);
					return;
				}
				String torrentTitle = getFileNameFromTitle(topic.getTitle());
				DownloadTorrentTask downloadTorrentTask = new DownloadTorrentTask(App.get().getPP(), torrentTitle, detailsResult.getDetails().buildTorrentLink(MainActivity.defaultProtocol() + MainActivity.baseHost()));
				downloadTorrentTask.execute(downloadTorrentResult -> {
							if (downloadTorrentResult.isError()) {
								Logger.e(downloadTorrentResult.getException(), "");
								showMessage("Ошибка сети, повторите позднее", true);
								Analyst.getInstance().logEvent("Download torrent fail", new JsonBuilder().put("exception", downloadTorrentResult.getException().toString()).build());
								return;
							}
							Analyst.getInstance().logEvent("Download torrent success");
							// The application object is used as the Context here, not the
							// activity.
							Context context = App.get();
							TorrentOpener.shareTorrent(downloadTorrentResult.getSavedUri(),
									topic.getTitle(),
									topic.getFullUrl(MainActivity.defaultProtocol() + MainActivity.baseHost()),
									context);
						}
				);
			});
		};
		permUtil.runIfAllowed(((MainActivity) getContext()), Manifest.permission.WRITE_EXTERNAL_STORAGE, runnable);
	}

	/**
	 * Drives the more button. onStart sets the model's loading-more flag and mirrors it into the
	 * adapter, and onAny clears it again after calling super.
	 */
	class LoadMoreCallback extends CompletionCallback {
		@Override
		public void onStart() {
			getModel().setLoadingMore(true);
			getAdapter().setMoreButtonStateLoading(getModel().isLoadingMore());
		}

		@Override
		public void onAny() {
			super.onAny();
			getModel().setLoadingMore(false);
			getAdapter().setMoreButtonStateLoading(getModel().isLoadingMore());
		}

		@Override
		public void onError(String message) {
			showMessage(message, false);
		}
	}

	/**
	 * Drives the swipe-refresh spinner for reloads; an empty result puts the preloader into its
	 * empty state with a fixed message.
	 */
	class RefreshCallback extends CompletionCallback {

		@Override
		public void onStart() {
			refreshLayout.setRefreshing(true);
		}

		@Override
		public void onAny() {
			super.onAny();
			refreshLayout.setRefreshing(false);
		}

		@Override
		public void onSuccess() {
			getPreloader().complete();
		}

		@Override
		public void onEmpty(String message) {
			preloader.empty("Раздач не найдено");
		}

		@Override
		public void onError(String message) {
			showMessage("Ошибка загрузки: " + message, false);
		}
	}

	/**
	 * Drives the full-screen preloader and marks the model as loading when a load starts.
	 */
	class PreloaderCallback extends CompletionCallback {
		@Override
		public void onStart() {
			getModel().startLoading();
			getPreloader().loading();
		}

		@Override
		public void onSuccess() {
			getPreloader().complete();
		}

		@Override
		public void onEmpty(String message) {
			getPreloader().empty(message);
		}

		@Override
		public void onError(String message) {
			getPreloader().error(message);
		}
	}

	/**
	 * Supplied by the host fragment: its fragment, the shared model, the topic path, the ad
	 * config, the cache preference on the first load, and a hook to change the context menu
	 * actions.
	 */
	public interface FragListener {
		Fragment getFragment();

		TopicModel getModel();

		String getTopicPath();

		AdConfig getAdConfig();

		boolean isPreferCacheFirstTime();

		PopupMenuAction[] buildMenuActions(PopupMenuAction[] items);
	}
}
