/*
 * Settings screen for parser options: it loads the pref_parser preference XML, keeps the
 * films_path summary in step with its value through a PreferenceListener created with the
 * fragment, and logs a screen event.
 */
package com.alvotro.torba.ui.fragment.pref;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;

public class ParserFragment extends PreferenceFragmentCompat {

    private PreferenceListener preferenceListener;

    public ParserFragment() {
        preferenceListener = new PreferenceListener();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_parser);
        setHasOptionsMenu(true);

        // Bind the summary of the preference to its value.
        preferenceListener.bindPreferenceSummaryToValue(findPreference("films_path"));
        // This runs on each onCreatePreferences call, so every time the fragment is recreated
        // another event is logged.
        Analyst.getInstance().logEvent("Settings -> Parser");
    }
}
