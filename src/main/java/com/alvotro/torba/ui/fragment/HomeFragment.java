/*
 * Shows the feed sections as swipeable tabs, backed by a HomeModel scoped to the activity. When
 * the view is created it shows a loading state and watches the model's ready flag. A false flag
 * starts a background load of the feed config, which drops hidden sections and stores the rest in
 * the model. A true flag rebuilds the pager and tabs and restores the selected page. Page changes
 * flow through the callback into the model, and an observer added in onResume saves them under
 * "active_tab" in the default shared preferences. That key is read back while the model's page is
 * still negative.
 */
package com.alvotro.torba.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.tasks.GetFeedConfigTask;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.adapter.HomePagerAdapter;
import com.alvotro.torba.ui.components.PreloaderLayout;
import com.alvotro.torba.ui.model.HomeModel;
import com.alvotro.torba.ui.model.SectionModel;

import java.util.Iterator;

public class HomeFragment extends Fragment {

    private ViewPager2 pager;
    private TabLayout tabLayout;
    private HomePagerAdapter adapter;
    private PreloaderLayout homePreloader;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    private TabLayoutMediator tabLayoutMediator;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.tabLayout);
        homePreloader = view.findViewById(R.id.homePreloader);

        // Keeps one page on each side of the current one built, so neighbouring sections are ready
        // while swiping.
        pager.setOffscreenPageLimit(1);

        homePreloader.loading();
        pageChangeCallback = createOnPageChangeCallback();
        // Clears any earlier observer for this view's lifecycle owner, so only the observer below
        // reacts to the ready flag.
        getModel().getReadyStatus().removeObservers(getViewLifecycleOwner());
        getModel().getReadyStatus().observe(getViewLifecycleOwner(), ready -> {

            // On a false flag the sections are fetched and the observer returns without touching
            // the pager.
            if (!ready) {
                loadSections();
                return;
            }

            // With zero sections the empty state is shown, but the pager still gets an empty
            // adapter below.
            if (getModel().getSections().size() == 0)
                homePreloader.empty("Тут пока пусто\n\nНажмите \"Настройка\" в правом верхнем углу, чтобы настроить свою ленту раздач");
            else
                homePreloader.complete();

            // A new adapter and tab mediator are built on every ready emission, so the tabs always
            // match the current section list. The previous mediator is detached first.
            adapter = new HomePagerAdapter(this, getModel().getSections());
            pager.setAdapter(adapter);

            if (tabLayoutMediator != null) tabLayoutMediator.detach();
            // Each tab's text is the name of the section at the same position in the model's list.
            tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
                tab.setText(getModel().getSections().get(position).getName());
            });
            tabLayoutMediator.attach();

            // This block runs on every ready emission against the same pager, so unregistering
            // first keeps the callback registered only once.
            pager.unregisterOnPageChangeCallback(pageChangeCallback);
            pager.registerOnPageChangeCallback(pageChangeCallback);

            // Tabs appear only with two or more sections; with one or none the strip is hidden.
            setTabLayoutVisibility(getModel().getSections().size() > 1);

            // A negative active page means this model has no selection yet, so the tab saved in
            // preferences is used, defaulting to 0. Posting defers setCurrentItem until the pager
            // has handled the new adapter. Example: model page -1 and stored active_tab 2 open the
            // third section without animation.
            if (getModel().getActivePage().getValue() < 0) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.get());

                pager.post(() -> pager.setCurrentItem(preferences.getInt("active_tab", 0), false));
            } else
                pager.post(() -> pager.setCurrentItem(getModel().getActivePage().getValue(), false));

        });
    }

    private void loadSections() {
        GetFeedConfigTask getFeedConfigTask = new GetFeedConfigTask();

        getFeedConfigTask.execute(result -> {

            if (result.isError()) {
                setTabLayoutVisibility(false);
                Logger.e(result.getException(), "");

                homePreloader.error("Не удалось прочитать настройки ленты\n\nПопробуйте заново определить нужные ветки, нажав \"Настройка\" в правом верхнем углу");
                return;
            }

            // Sections are removed through the iterator, editing the list in place while walking
            // it. That same list is then given to the model.
            Iterator<Section> iterator = result.getSections().iterator();
            while (iterator.hasNext()) {
                Section section = iterator.next();
                // A null hidden flag keeps the section; only an explicit true removes it.
                if (section.getHidden() != null && section.getHidden())
                    iterator.remove();
            }

            getModel().setSections(result.getSections());
        });
    }

    /**
     * Toolbar elevation is the inverse of tab visibility. The toolbar call is skipped when the
     * host activity is not MainActivity.
     */
    private void setTabLayoutVisibility(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (requireActivity() instanceof MainActivity)
            ((MainActivity) requireActivity()).setToolbarElevation(!visible);
    }

    /**
     * The model is scoped to the activity, so sections and the active page outlive this fragment's
     * view.
     */
    private HomeModel getModel() {
        return ViewModelProviders.of(requireActivity()).get(HomeModel.class);
    }

    private ViewPager2.OnPageChangeCallback createOnPageChangeCallback() {
        return new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // postValue queues the write to the main thread, where the onResume observer saves
                // the index.
                getModel().getActivePage().postValue(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called to add the home menu.
        setHasOptionsMenu(true);

        Analyst.getInstance().logEvent("Home fragment onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).setToolbarElevation(false);
            ((MainActivity) requireActivity()).setToolbarScrollEnabled(true);
        }

        // The observer is tied to the fragment rather than its view, and removed first so repeated
        // resumes do not stack copies. Negative values are skipped, so an unset page never
        // overwrites the saved tab.
        getModel().getActivePage().removeObservers(this);
        getModel().getActivePage().observe(this, p -> {
            if (p < 0) return;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.get());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("active_tab", p);
            editor.apply();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_feed_config) {

            // The activity-scoped SectionModel is reset before opening section setup. Every item,
            // this one included, is then passed on to super.
            ViewModelProviders.of(requireActivity()).get(SectionModel.class).reset();
            NavHostFragment.findNavController(this).navigate(R.id.action_home_to_section);
        }

        return super.onOptionsItemSelected(item);
    }
}
