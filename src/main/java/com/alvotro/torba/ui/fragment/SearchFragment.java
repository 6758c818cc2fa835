/*
 * Shows a forum-wide search screen that combines a toolbar SearchView, a saved-query history list
 * and a results list managed by FragController. Typed text filters the history through
 * SearchHistoryTask, and a submitted query is stored in the activity-scoped SearchModel and saved
 * to history. The controller then loads results from the URL that getTopicPath builds from that
 * query and the sort and order preferences. The history overlay is shown or hidden from three
 * inputs: whether the search item is expanded, whether the field has focus, and the model's
 * ReadyStatus.
 */
package com.alvotro.torba.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.database.SearchQueryItem;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.tasks.ClearSearchHistoryTask;
import com.alvotro.torba.tasks.SaveSearchQueryTask;
import com.alvotro.torba.tasks.SearchHistoryTask;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.adapter.SearchHistoryAdapter;
import com.alvotro.torba.ui.components.PreloaderLayout;
import com.alvotro.torba.ui.dialog.OpenLinkDialog;
import com.alvotro.torba.ui.fragment.misc.AdConfig;
import com.alvotro.torba.ui.fragment.misc.PopupMenuAction;
import com.alvotro.torba.ui.model.ReadyStatus;
import com.alvotro.torba.ui.model.SearchModel;
import com.alvotro.torba.ui.model.TopicModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Serves as its own listener for the controller, the history adapter, the query text and the
 * expand and collapse of the search item, so every callback works on the same fields.
 */
public class SearchFragment extends Fragment implements FragController.FragListener, SearchHistoryAdapter.HistoryAdapterListener,  SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    private View rootView;

    private SearchView searchView;
    private android.view.Menu toolbarMenu;
    private MenuItem searchItem;
    private SearchHistoryAdapter historyAdapter;
    private FragController controller;
    private PreloaderLayout historyPreloader;
    /**
     * Backs getItems for the adapter and is replaced only when a history query returns at least
     * one entry.
     */
    private List<SearchQueryItem> historyList;
    /**
     * True while the search action view is expanded; read by updateLayoutVisibility.
     */
    private boolean searchActivated = false;
    /**
     * Mirrors the SearchView's focus so the history overlay stays visible while the user is
     * typing.
     */
    private boolean focusEnabled = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        Analyst.getInstance().logEvent("Search fragment onCreate");
        controller = new FragController(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        historyPreloader = view.findViewById(R.id.placeholderLayout);
        rootView = view.findViewById(R.id.root_layout);

        RecyclerView historyRecycler = view.findViewById(R.id.historyRecycler);
        historyAdapter = new SearchHistoryAdapter(this);
        historyRecycler.setAdapter(historyAdapter);
        // Binds the adapter before any history has loaded, so getItems still returns null at this
        // point.
        historyAdapter.notifyDataSetChanged();

        // An empty filter loads the whole history, which the overlay shows before anything is
        // typed.
        filterHistory("");
        controller.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs an asynchronous history lookup and applies its result in the callback. On error or an
     * empty list the placeholder switches to its empty state and historyList keeps its previous
     * value. Otherwise the list is replaced and the adapter is refreshed.
     */
    private void filterHistory(String filter) {
        new SearchHistoryTask(filter).execute((result) -> {
            if (result.isError() || result.getHistoryList().size() == 0) {
                historyPreloader.empty("Поиск по всему форуму");
                return;
            }

            historyList = result.getHistoryList();
            historyAdapter.notifyDataSetChanged();
            historyPreloader.complete();
        });
    }

    @Override
    public void onPause() {
        // Stores the current sort and order in the model so onResume can tell whether the filter
        // screen changed them.
        controller.onPause();
        ((SearchModel) getModel()).setSortSavedPref(getSortFromPrefs());
        ((SearchModel) getModel()).setOrderSavedPref(getOrderFromPrefs());
        super.onPause();
    }

    /**
     * Refreshes results only when sort or order differ from the values saved in onPause, for
     * example after returning from the filter screen. It also redraws the overlay on every
     * ReadyStatus change.
     */
    @Override
    public void onResume() {
        // Moves focus to the root layout so the SearchView does not hold it when the screen comes
        // back.
        rootView.requestFocus();
        controller.onResume();

        String oldSort = ((SearchModel) getModel()).getSortSavedPref();
        String oldOrder = ((SearchModel) getModel()).getOrderSavedPref();
        String newSort = getSortFromPrefs();
        String newOrder = getOrderFromPrefs();
        if (!oldSort.equals(newSort) || !oldOrder.equals(newOrder)) {
            controller.onRefreshWithPreloader();
        }

        getModel().getReadyStatus().observe(this, (readyStatus) -> {
            updateLayoutVisibility();
        });

        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull android.view.Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        toolbarMenu = menu;
        // Guests never see the open-link action, and setLinkMenuItemVisible keeps that rule when
        // the search item expands or collapses.
        if (App.getAccountManager().isGuest()) {
            toolbarMenu.findItem(R.id.action_open_link).setVisible(false);
        }

        searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(this);

        searchView = (SearchView) searchItem.getActionView();
        // Integer.MAX_VALUE lets the expanded SearchView span the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Поиск по форуму");
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener((view, focus) -> {
            focusEnabled = focus;
            updateLayoutVisibility();
        });
        SearchModel model = (SearchModel) getModel();
        // After the menu is recreated, a loaded non-empty search is restored. Expanding fires
        // onMenuItemActionExpand, setQuery with false refills the text without resubmitting, and
        // clearFocus hides the overlay so the results stay visible.
        if (model.getReadyStatus().getValue() == ReadyStatus.Ready && !model.getSearchQuery().isEmpty()) {
            searchItem.expandActionView();
            searchView.setQuery(model.getSearchQuery(), false);
            searchView.clearFocus();
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_open_link:
                OpenLinkDialog dialog = new OpenLinkDialog(MainActivity.fullPath("/forum/index.php"));
                dialog.show(getChildFragmentManager(), "open_link");
                Analyst.getInstance().logEvent("Link button pressed from SearchFragment");
                break;

            case R.id.action_filter:
                NavHostFragment.findNavController(this).navigate(R.id.action_search_to_filter);
                break;
        }
        // Both handled actions fall through to the superclass, so the return value comes from the
        // default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public TopicModel getModel() {
        // Scoped to the activity, so the query and results outlive this fragment's view and are
        // shared with the filter screen.
        return ViewModelProviders.of(requireActivity()).get(SearchModel.class);
    }

    @Override
    public boolean isPreferCacheFirstTime() {
        return false;
    }

    /**
     * Returns null while the query is empty or cannot be encoded. Example: the query "a b" with
     * sort "seed" and no order gives /forum/tracker.php?nm=a+b&o=10. With order "asc" it gets &s=1
     * appended, and any other non-empty order gets &s=2.
     */
    @Override
    public String getTopicPath() {
        SearchModel searchModel = (SearchModel) getModel();
        if (searchModel.getSearchQuery().isEmpty()) {
            return null;
        }

        String query;
        try {
            query = URLEncoder.encode(searchModel.getSearchQuery(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e(e, "");
            return null;
        }

        StringBuilder url = new StringBuilder("/forum/tracker.php?nm=").append(query);
        String sort = getSortFromPrefs();
        String order = getOrderFromPrefs();

        // Sort defaults to "seed", so &o= is added unless the stored preference is an empty
        // string. An unknown key falls back to code 1.
        if (sort.length() > 0) {
            url.append("&o=");
            switch (sort) {
                case "name":
                    url.append("2");
                    break;

                case "seed":
                    url.append("10");
                    break;

                case "size":
                    url.append("7");
                    break;

                case "download":
                    url.append("4");
                    break;

                case "leech":
                    url.append("11");
                    break;

                default:
                    url.append("1");
                    break;
            }
        }

        // Order defaults to an empty string, so &s= is left out until an order is stored.
        if (order.length() > 0) {
            url.append("&s=");
            if (order.equals("asc")) {
                url.append("1");
            } else {
                url.append("2");
            }
        }

        return url.toString();
    }

    /**
     * Read on every call, so a change made elsewhere applies to the next URL without restarting
     * the fragment.
     */
    private String getSortFromPrefs() {
        return App.get().prefs().getString("sort", "seed");
    }

    private String getOrderFromPrefs() {
        return App.get().prefs().getString("order", "");
    }

    @Override
    public PopupMenuAction[] buildMenuActions(PopupMenuAction[] actions) {
        // Passes the controller's popup actions through unchanged.
        return actions;
    }

    @Override
    public AdConfig getAdConfig() {
        // The controller reads these values each time; only the enable flag depends on runtime
        // state.
        return new AdConfig() {
            @Override
            public boolean isNativeEnabled() {
                return App.getAdController().isNativeOn();
            }

            @Override
            public int getNativeFirstStep() {
                return 3;
            }

            @Override
            public int getNativeStep() {
                return 10;
            }

            @Override
            public int getNativeType() {
                return -1;
            }
        };
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Resets the model before setting the new query so results from the previous search are
     * dropped, then reloads with a preloader. Returning true tells SearchView the submit was
     * handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Analyst.getInstance().logEvent("Search submit", new JsonBuilder()
                .put("query", query)
                .build()
        );

        SearchModel searchModel = (SearchModel) getModel();
        searchModel.reset();
        searchModel.setSearchQuery(query);
        controller.onRefreshWithPreloader();

        // Clearing focus sets focusEnabled to false, so updateLayoutVisibility can hide the
        // overlay once results are Loading or Ready.
        searchView.clearFocus();
        new SaveSearchQueryTask(query).execute();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke starts its own history lookup.
        filterHistory(newText);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        setSearchActivated(true);
        setLinkMenuItemVisible(false);
        return true;
    }

    /**
     * Does nothing before the menu is inflated or for guests, so a guest never gets the link
     * action back.
     */
    private void setLinkMenuItemVisible(boolean visible) {
        if (toolbarMenu != null && !App.getAccountManager().isGuest()) {
            toolbarMenu.findItem(R.id.action_open_link).setVisible(visible);
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // While a topic is open, the back/collapse closes that topic first. Returning false keeps
        // the search view expanded.
        if (controller.getTopicFragment().isOpen()) {
            controller.getTopicFragment().hide();
            return false;
        }

        setSearchActivated(false);
        setLinkMenuItemVisible(true);
        return true;
    }

    private void setSearchActivated(boolean activated) {
        searchActivated = activated;
        updateLayoutVisibility();

        // Leaving search clears the model's results and brings the history back, so the next
        // expand starts from an empty state.
        if (!activated) {
            getModel().reset();
            historyPreloader.setVisibility(View.VISIBLE);
        }
        if (!activated && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setToolbarVisible();
        }
    }

    /**
     * The overlay is visible when search is inactive or the field is focused. Otherwise it hides
     * only while results are Loading or Ready, so NotReady or any other status shows it. The
     * adapter footer is shown only while search is inactive.
     */
    private void updateLayoutVisibility() {
        historyAdapter.setFooterVisibility(!searchActivated);
        if (!searchActivated) {
            historyPreloader.setVisibility(View.VISIBLE);
            return;
        }

        if(focusEnabled) {
            historyPreloader.setVisibility(View.VISIBLE);
            return;
        }

        ReadyStatus status = getModel().getReadyStatus().getValue();
        historyPreloader.setVisibility(status == ReadyStatus.Ready || status == ReadyStatus.Loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(SearchQueryItem item) {
        Analyst.getInstance().logEvent("SearchItem onClick", new JsonBuilder()
                .put("query", item.query)
                .build()
        );
        searchItem.expandActionView();
        searchView.setQuery(item.query, false);
        onQueryTextSubmit(item.query);
    }

    @Override
    public void onSelect(SearchQueryItem item) {
        Analyst.getInstance().logEvent("SearchItem onSelect", new JsonBuilder()
                .put("query", item.query)
                .build()
        );
        searchItem.expandActionView();
        searchView.setQuery(item.query, false);
    }

    @Override
    public List<SearchQueryItem> getItems() {
        return historyList;
    }

    @Override
    public void onClearHistoryClick() {
        Analyst.getInstance().logEvent("SearchFragment onClearHistory clicked");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.MyDialogTheme));
        builder.setTitle("Подтвердите действие");
        builder.setMessage("Очистить историю поиска?");
        // After clearing finishes, history is reloaded with an empty filter, which shows the
        // placeholder's empty state.
        builder.setPositiveButton("Да", (dialog, id) -> {
            Analyst.getInstance().logEvent("SearchFragment onClearHistory CONFIRMED");
            new ClearSearchHistoryTask().execute(
                result -> filterHistory("")
            );
        });
        builder.setNegativeButton("Отмена", (dialog, id) -> {
            Analyst.getInstance().logEvent("SearchFragment onClearHistory cancelled");
            dialog.dismiss();
        });
        builder.create();
        builder.show();
    }
}
