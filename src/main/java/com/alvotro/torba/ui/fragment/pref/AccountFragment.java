/*
 * Builds the account settings screen with two actions. Logging out runs UserLogoutTask and then
 * restarts the main activity. Editing the profile opens the profile-edit path inside
 * WebContentActivity. Both actions and the screen's opening are logged through Analyst.
 */
package com.alvotro.torba.ui.fragment.pref;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.tasks.UserLogoutTask;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;

public class AccountFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_account);
        setHasOptionsMenu(true);

        Preference logout = findPreference("logout");
        // Shows the stored login as the logout entry's summary; with no saved login the summary is
        // empty.
        logout.setSummary(App.get().prefs().getString("login", ""));
        logout.setOnPreferenceClickListener(clicked -> {
            Analyst.getInstance().logEvent("Logout action");

            UserLogoutTask userLogoutTask = new UserLogoutTask(this.getActivity());
            // The callback runs once the logout task finishes; on error it only logs the exception
            // and leaves the activity as it is.
            userLogoutTask.execute( result -> {
                if (result.isError()) {
                    Logger.e(result.getException().toString());
                    return;
                }
                // A restart happens only when the host is MainActivity; any other host, including
                // a null getActivity() after the fragment is detached, just logs a warning.
                if (!(getActivity() instanceof MainActivity)) {
                    Logger.w("Wrong type of Activity!");
                    return;
                }
                ((MainActivity) getActivity()).restartMainActivity();
            });
            return true;
        });

        findPreference("edit_profile").setOnPreferenceClickListener( clicked -> {
            Analyst.getInstance().logEvent("Edit profile");
            String url = MainActivity.fullPath("/forum/profile.php?mode=editprofile");
            openLinkInBrowser(url);
            return true;
        });

        Analyst.getInstance().logEvent("Settings -> Account");
    }

    private void openLinkInBrowser(String url) {
        // The page URL and title reach WebContentActivity as the "web_url" and "web_title" extras.
        Intent intent = new Intent(getActivity(), WebContentActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("web_title","Редактирование профиля");
        startActivity(intent);
    }
}
