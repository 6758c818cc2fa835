/*
 * Shows the topic list of one Section, with list handling delegated to a FragController as in the
 * bookmarks screen. newInstance stores the section as a serialized string in the arguments.
 * onViewCreated restores it before the controller's onViewCreated runs, so getTopicPath and
 * getModel see the section. getModel gets the section's TopicModel from the activity-scoped
 * HomeModel. The ad config spaces native ads every 10 items and starts them later in every second
 * section.
 */
package com.alvotro.torba.ui.fragment;

import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.network.cacher.Serializator;
import com.alvotro.torba.ui.fragment.misc.AdConfig;
import com.alvotro.torba.ui.fragment.misc.PopupMenuAction;
import com.alvotro.torba.ui.model.HomeModel;
import com.alvotro.torba.ui.model.TopicModel;

import java.io.IOException;

public class FeedFragment extends Fragment implements FragController.FragListener {

    private FragController fragController;
    private Section section;

    public static FeedFragment newInstance(Section section) {

        FeedFragment feedFragment = new FeedFragment();

        Serializator serializator = new Serializator();
        // If serialization throws, the stack trace is printed and the fragment is returned without
        // arguments.
        try {
            String serializedSection = serializator.serialize(section);
            Bundle arguments = new Bundle();
            arguments.putString("section", serializedSection);
            feedFragment.setArguments(arguments);
        } catch (IOException | SQLiteConstraintException e) {
            e.printStackTrace();
        }

        return feedFragment;
    }

    /**
     * onViewCreated overwrites a value set here whenever arguments are present.
     */
    public void setSection(Section section) {
        this.section = section;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Serializator serializator = new Serializator();
        try {
            // The section is restored before the controller starts, since getTopicPath and
            // getModel both read it.
            if (getArguments() != null) {
                this.section = (Section) serializator.deserialize(getArguments().getString("section"));
            }
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        fragController.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        fragController = new FragController(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        // The controller pauses before the superclass, and on resume it runs first as well.
        fragController.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        fragController.onResume();
        super.onResume();
    }

    @Override
    public TopicModel getModel() {
        HomeModel homeModel = ViewModelProviders.of(requireActivity()).get(HomeModel.class);
        return homeModel.getModel(section);
    }

    @Override
    public String getTopicPath() {
        return this.section.getPath();
    }

    @Override
    public AdConfig getAdConfig() {
        return new AdConfig() {
            @Override
            public boolean isNativeEnabled() {
                return App.getAdController().isNativeOn();
            }

            @Override
            public int getNativeStep() {
                return 10;
            }

            @Override
            public int getNativeFirstStep() {
                HomeModel homeModel = ViewModelProviders.of(requireActivity()).get(HomeModel.class);
                // indexOf returns -1 when the section is missing; adding 1 gives 0, which fails
                // the > 0 test and yields 3. Index 1 gives 2, which is even, so ads start at 6;
                // index 0 gives 1, so they start at 3.
                int numberInList = homeModel.getSections().indexOf(section);
                numberInList += 1;
                // every second section starts its native ads later
                if (numberInList > 0 && (numberInList % 2) == 0) {
                    return 6;
                }

                return 3;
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

    @Override
    public boolean isPreferCacheFirstTime() {
        return false;
    }

    @Override
    public PopupMenuAction[] buildMenuActions(PopupMenuAction[] actions) {
        // Feed sections add no extra popup actions and return the given array unchanged.
        return actions;
    }
}
