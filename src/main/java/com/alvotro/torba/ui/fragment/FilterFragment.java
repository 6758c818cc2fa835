/*
 * Shows the filter preference screen built from R.xml.filter_prefs. When hosted in MainActivity,
 * it replaces the toolbar's up indicator with a close icon on resume.
 */
package com.alvotro.torba.ui.fragment;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceFragmentCompat;

import com.alvotro.torba.R;
import com.alvotro.torba.ui.MainActivity;

public class FilterFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.filter_prefs, rootKey);
    }

    @Override
    public void onResume() {
        // The icon is swapped only when the host is MainActivity and it has a support action bar.
        if (requireActivity() instanceof MainActivity) {
            ActionBar actionBar = ((MainActivity) requireActivity()).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
            }

        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
