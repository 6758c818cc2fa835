/*
 * Builds the About settings screen from an XML preference resource and wires click handlers onto
 * its "version", "rate", "website" and "privacy" entries. Each handler opens an external target,
 * logs an Analyst event and returns true to mark the click consumed. Opening the screen also logs
 * an event.
 */
package com.alvotro.torba.ui.fragment.pref;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.CommonHelper;

public class AboutFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_about);
        setHasOptionsMenu(true);

        // The version summary is a fixed literal rather than read from the installed package.
        findPreference("version").setSummary("2.5.1");

        findPreference("rate").setOnPreferenceClickListener( preference -> {
            String packageName = App.get().getPackageName();
            try {
                // Tries the market: scheme first so a store app can open the listing; when no
                // activity handles it, ActivityNotFoundException sends the same package id to the
                // Play Store web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
            Analyst.getInstance().logEvent("Settings: rate app clicked");

            return true;
        });

        findPreference("website").setOnPreferenceClickListener( preference -> {
            openLinkInDefaultBrowser(App.get().getString(R.string.website_url));
            Analyst.getInstance().logEvent("Settings: open web-site clicked");
            return true;
        });

        findPreference("privacy").setOnPreferenceClickListener( preference -> {
            // Unlike the website entry, the privacy page opens in the in-app browser at
            // website_url plus "/privacy", with a fixed Russian title.
            CommonHelper.openLinkInAppBrowser(getActivity(),
                    App.get().getString(R.string.website_url) + "/privacy", "Политика конфиденциальности", true);
            Analyst.getInstance().logEvent("Settings: open privacy clicked");
            return true;
        });

        Analyst.getInstance().logEvent("Settings -> About");
    }

    private void openLinkInDefaultBrowser(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

}
