/*
 * Pager adapter that shows one FeedFragment per Section, keyed by the section's hash code so the
 * pager can match saved fragments to the current sections.
 */
package com.alvotro.torba.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.alvotro.torba.entity.Section;
import com.alvotro.torba.ui.fragment.FeedFragment;

import java.util.List;

public class HomePagerAdapter extends FragmentStateAdapter {
    private List<Section> sections;

    public HomePagerAdapter(@NonNull Fragment fragment, List<Section> sections) {
        super(fragment);
        this.sections = sections;
    }

    @Override
    public Fragment createFragment(int position) {
        return FeedFragment.newInstance(sections.get(position));
    }

    @Override
    public int getItemCount() {

        return sections.size();
    }

    @Override
    public long getItemId(int position) {
        // The int hash is widened to long, and containsItem compares the same way, so an id is
        // found only while a section with that hash is still in the list; sections with equal
        // hashes share an id.
        return sections.get(position).hashCode();
    }

    @Override
    public boolean containsItem(long itemId) {
        for (Section section : sections) {
            if (section.hashCode() == itemId) {
                return true;
            }
        }

        return false;
    }
}
