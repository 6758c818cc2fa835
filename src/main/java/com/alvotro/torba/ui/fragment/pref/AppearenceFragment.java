package com.alvotro.torba.ui.fragment.pref;

import android.os.Bundle;
import android.os.Handler;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;

public class AppearenceFragment extends PreferenceFragmentCompat {

    private PreferenceListener preferenceListener = new PreferenceListener();
    private Handler handler = new Handler();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_appearence);
        setHasOptionsMenu(true);

        Preference nightModePref = findPreference("night_mode");
        if (nightModePref == null) return;
        // The value is cast to Boolean, so the night_mode preference must deliver a Boolean.
        nightModePref.setOnPreferenceChangeListener( (preference, value) -> {
            preferenceListener.onPreferenceChange(preference,value);
            nightModePref.setSummary("");
            // apply night mode after a short delay, dropping any pending request
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                // The activity may be gone by then; enableNightMode applies the mode without it.
                App.enableNightMode(getActivity(), (Boolean) value);
            }, 600);
            return true;
        });

        Analyst.getInstance().logEvent("Settings -> Appearance");
    }

}
