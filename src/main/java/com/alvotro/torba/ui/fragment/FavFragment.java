/*
 * Shows the user's bookmarked topics. List display, refreshing and messages are delegated to a
 * FragController, which calls back into this fragment through the FragListener methods. getModel
 * returns an EmptyFavModel for guests and the activity-scoped FavModel otherwise. Removing a
 * bookmark takes two requests: GetDetailsTask loads the topic to get its form token and topic id,
 * then FutureTask sends ACTION_REMOVE and the list refreshes.
 */
package com.alvotro.torba.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.tasks.BookmarkTask;
import com.alvotro.torba.tasks.FutureTask;
import com.alvotro.torba.tasks.GetDetailsTask;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.fragment.misc.AdConfig;
import com.alvotro.torba.ui.fragment.misc.PopupMenuAction;
import com.alvotro.torba.ui.model.EmptyFavModel;
import com.alvotro.torba.ui.model.FavModel;
import com.alvotro.torba.ui.model.ReadyStatus;
import com.alvotro.torba.ui.model.TopicModel;

import java.util.ArrayList;
import java.util.Arrays;

public class FavFragment extends Fragment implements FragController.FragListener {

    public static final String FAV_PATH = "/forum/search.php?future_dls";
    /**
     * Each fragment instance has its own empty model, returned to guest users instead of the
     * shared FavModel.
     */
    private FavModel emptyModel = new EmptyFavModel();
    private FragController controller;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fav, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller is created in onCreate, which runs before onViewCreated, so it exists
        // here.
        controller.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        controller = new FragController(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();

        // When the model reports NotReady, the list reloads with the preloader shown.
        getModel().getReadyStatus().observe(this, status -> {
            if (status == ReadyStatus.NotReady) {
                controller.onRefreshWithPreloader();
            }
        });
    }


    private void deleteItem(TopicInfo topicInfo) {
        // The host is the default protocol followed by the base host; getFullUrl builds the
        // topic's absolute link from it.
        String host = MainActivity.defaultProtocol() + MainActivity.baseHost();

        String link = topicInfo.getFullUrl(host);
        Analyst.getInstance().logEvent("Remove bookmark via context menu", new JsonBuilder()
                .put("topic", topicInfo.getTitle()).build());

        GetDetailsTask getTask = new GetDetailsTask(App.get().getPP(), link);
        getTask.execute(result -> {

            // If loading the topic fails, no removal is attempted; the user sees a network error
            // and the exception is logged.
            if (result.isError()) {
                controller.showMessage("Ошибка сети, повторите позднее", false);
                Logger.e(result.getException(), "");
                return;
            }

            // The remove request needs this form token and topic id, which come from the loaded
            // topic details.
            String formToken = result.getDetails().getFormToken();
            String topicId = result.getDetails().getTopicId();

            FutureTask futureTask = new FutureTask(App.get().getPP(), topicId, formToken, BookmarkTask.ActionTypes.ACTION_REMOVE);
            futureTask.execute(removeResult -> {
                if (removeResult.isError()) {
                    controller.showMessage("Не удалено, попробуйте ещё раз", false);
                    Logger.e(removeResult.getException(), "");
                    return;
                }

                // Refreshing after a successful removal reloads the list, so the removed topic no
                // longer shows.
                controller.onRefresh();
            });
        });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.fav_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public TopicModel getModel() {
        if (App.getAccountManager().isGuest()) {
            return emptyModel;
        }

        return ViewModelProviders.of(requireActivity()).get(FavModel.class);
    }

    @Override
    public String getTopicPath() {
        return FAV_PATH;
    }

    @Override
    public PopupMenuAction[] buildMenuActions(PopupMenuAction[] actions) {
        // Arrays.asList gives a fixed-size list, so the actions are copied into an ArrayList
        // before the delete action is appended as the last entry.
        ArrayList<PopupMenuAction> list = new ArrayList<>(Arrays.asList(actions));
        list.add(new PopupMenuAction("Удалить закладку", R.drawable.ic_baseline_delete_outline_24, this::deleteItem));
        return list.toArray(new PopupMenuAction[0]);
    }

    @Override
    public AdConfig getAdConfig() {
        // Native ads are switched off for bookmarks; the remaining values are all zero.
        return new AdConfig() {
            @Override
            public boolean isNativeEnabled() {
                return false;
            }

            @Override
            public int getNativeStep() {
                return 0;
            }

            @Override
            public int getNativeFirstStep() {
                return 0;
            }

            @Override
            public int getNativeType() {
                return 0;
            }
        };
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isPreferCacheFirstTime() {
        // Returns true here, while FeedFragment returns false.
        return true;
    }

}
