/*
 * Builds the connection settings screen, whose visible entries depend on the stored connection
 * type. The mirror choice is hidden for "auto", and the proxy host, port, auth switch and
 * credentials appear only for "user_proxy". Edits go through the shared PreferenceListener and
 * then post onConfigChanged to the app's connection. Changing the type or restoring defaults
 * recreates the activity so the screen is rebuilt for the new values. Both resets clear stored
 * auto-configuration state, and each waits for a confirmation dialog.
 */
package com.alvotro.torba.ui.fragment.pref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.network.config.AutoConfig;
import com.alvotro.torba.network.config.Config;
import com.alvotro.torba.tasks.GetServerSettingsTask;
import com.alvotro.torba.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class ConnectionFragment extends PreferenceFragmentCompat {

    private PreferenceListener preferenceListener = new PreferenceListener();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_connection);
        setHasOptionsMenu(true);

        // Binding:
        preferenceListener.bindPreferenceSummaryToValue(findPreference("conn_type"));
        preferenceListener.bindPreferenceSummaryToValue(findPreference("mirror"));

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // These lookups run before any removal below, so each reference stays usable for the lists
        // and listeners even for entries later taken off the screen.
        Preference mirror = findPreference("mirror");
        Preference reset_auto = findPreference("reset_auto");
        Preference conn_type_pref = findPreference("conn_type");
        Preference proxy_ip_pref = findPreference("user_proxy_ip");
        Preference proxy_port_pref = findPreference("user_proxy_port");
        SwitchPreference proxy_auth_pref = findPreference("user_proxy_auth");
        Preference proxy_login_pref = findPreference("user_proxy_login");
        Preference proxy_pass_pref = findPreference("user_proxy_pass");

        // Entries whose edits must reach the connection; the auth switch is left out because it
        // has its own listener that also toggles the credential fields.
        List<Preference> connectionPrefs = new ArrayList<Preference>() {{
            add(conn_type_pref);
            add(proxy_ip_pref);
            add(proxy_port_pref);
            add(proxy_pass_pref);
            add(proxy_login_pref);
        }};
        List<Preference> proxyAuthPrefs = new ArrayList<Preference>() {{
            add(proxy_pass_pref);
            add(proxy_login_pref);
        }};

        SharedPreferences prefs = App.get().prefs();
        // A missing conn_type reads as an empty string, which is neither "auto" nor "user_proxy",
        // so the mirror stays and the proxy fields are removed.
        if (prefs.getString("conn_type", "").equals("auto")) {
            preferenceScreen.removePreference(mirror); // если установлен тип подключения "auto", то нет нужды показывать выбор другого зеркала
        }

        preferenceScreen.removePreference(reset_auto);

        if (!App.get().prefs().getString("conn_type", "").equals("user_proxy")) {
            preferenceScreen.removePreference(proxy_ip_pref);
            preferenceScreen.removePreference(proxy_port_pref);
            preferenceScreen.removePreference(proxy_auth_pref);
            preferenceScreen.removePreference(proxy_login_pref);
            preferenceScreen.removePreference(proxy_pass_pref);
        }

        // The listener this loop gives conn_type, with its early return that skips the post, is
        // replaced right after the loop by a dedicated one.
        for (Preference pref : connectionPrefs) {
            pref.setOnPreferenceChangeListener( (preference, value) -> {
                preferenceListener.onPreferenceChange(preference, value);
                if (preference == conn_type_pref) return true;

                // Post 'configChanged()'
                new Handler().post( () -> {
                    App.get().getConnection().onConfigChanged();
                });
                return true;
            });

            // Replays each entry's stored string (empty when unset) through the listener once, so
            // the initial state takes the same path as a user edit.
            preferenceListener.onPreferenceChange(pref, PreferenceManager.getDefaultSharedPreferences(pref.getContext()).getString(pref.getKey(), ""));
        }

        conn_type_pref.setOnPreferenceChangeListener( (preference, value) -> {
            preferenceListener.onPreferenceChange(preference, value);

            // Post 'configChanged()'
            new Handler().post( () -> {
                App.get().getConnection().onConfigChanged();
            });

            // Visibility of the mirror and proxy entries is decided only in onCreatePreferences,
            // so the activity is rebuilt to apply it for the new type.
            getActivity().recreate();

            Analyst.getInstance().logEvent("Settings: connection type changed", new JsonBuilder()
                    .put("value", (String) value)
                    .build()
            );
            return true;
        });

        proxy_auth_pref.setOnPreferenceChangeListener( (preference, value) -> {
            onChangeVisibilityWithSwitcher((SwitchPreference) preference, (Boolean) value, proxyAuthPrefs);

            // Post 'configChanged()'
            new Handler().post( () -> {
                App.get().getConnection().onConfigChanged();
            });
            return true;
        });

        // Applies the switch's current state at creation, then replays its stored boolean (false
        // when unset) through the listener like the string entries above.
        onChangeVisibilityWithSwitcher(proxy_auth_pref, proxy_auth_pref.isChecked(), proxyAuthPrefs);
        preferenceListener.onPreferenceChange(proxy_auth_pref, PreferenceManager.getDefaultSharedPreferences(proxy_auth_pref.getContext()).getBoolean(proxy_auth_pref.getKey(), false));

        if ( reset_auto != null) {
            Config config = App.get().getConnection().getConfig();

            // A click handler is attached only when the live config is an AutoConfig holding a
            // state store; otherwise the entry gets none.
            if (config instanceof AutoConfig) {
                AutoConfig.StateStore stateStore = ((AutoConfig) config).getStateStore();
                if (stateStore != null) {
                    // The summary names the current config type only when a non-empty
                    // "auto_config" string is stored; otherwise it is cleared.
                    String summary = isAutoConfigExists()? config.getTypeName() : "";
                    reset_auto.setSummary(summary);
                    reset_auto.setOnPreferenceClickListener((preference) -> {
                        clearStateStoreWithPrompt(stateStore, config);
                        return true;
                    });
                }
            }
        }

        Analyst.getInstance().logEvent("Settings -> Connection");
    }

    /**
     * Sets the same visibility flag on each listed entry, so with auth off both credential fields
     * are hidden and with auth on both are shown.
     */
    private void onChangeVisibilityWithSwitcher(SwitchPreference pref, boolean visible, List<Preference> prefs) {
        /* !! "visible" - это как раз новое значение pref.isChecked() */
        for (Preference p : prefs) {
            p.setVisible(visible);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pref_connection_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every item, the restore item included, is still passed on to super; for the restore item
        // the dialog has already been shown.
        if (menuItem.getItemId() == R.id.action_restore_defaults) {
            restoreDefaultsWithPrompt();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void restoreDefaultsWithPrompt() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setMessage("Вернуть настройки подключения по-умолчанию?");
        dlg.setTitle("Подтверждение");
        dlg.setCancelable(true);
        dlg.setPositiveButton("Сброс", (dialog, which) -> {
            // Auto-config state, cached server settings and the applied flag are cleared only for
            // an AutoConfig with a state store; the default restore below runs either way.
            Config config = App.get().getConnection().getConfig();
            if (config instanceof AutoConfig) {
                AutoConfig.StateStore stateStore = ((AutoConfig) config).getStateStore();
                if (stateStore != null) {
                    stateStore.clear();
                    GetServerSettingsTask.clearCache();
                    config.markNotApplied();
                }
            }

            App.restoreConnectionToDefaults();

            // Post 'configChanged()'
            new Handler().post( () -> {
                App.get().getConnection().onConfigChanged();
            });

            getActivity().recreate();

            Analyst.getInstance().logEvent("Settings: connection settings was reset to defaults", new JsonBuilder()
                    .build()
            );

            showMessage("Настройки были сброшены",false);
        });

        AlertDialog alert = dlg.create();
        alert.show();
    }

    /**
     * Clears only the auto-configuration data and cached server settings, unlike the full restore,
     * which also resets the connection preferences.
     */
    private void clearStateStoreWithPrompt(AutoConfig.StateStore stateStore, Config config) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setMessage("Сбросить данные авто-настройки?");
        dlg.setTitle("Подтверждение");
        dlg.setCancelable(true);
        dlg.setPositiveButton("Сброс", (dialog, which) -> {
                stateStore.clear();
                GetServerSettingsTask.clearCache();
                config.markNotApplied();

            Analyst.getInstance().logEvent("Settings: auto-config settings was reset", new JsonBuilder()
                    .build()
            );

            showMessage("Настройки были сброшены",false);
            getActivity().recreate();
        });

        AlertDialog alert = dlg.create();
        alert.show();
    }

    /**
     * True when the stored "auto_config" string is non-empty; a missing key reads as "" and gives
     * false.
     */
    private boolean isAutoConfigExists() {
        return !App.get().prefs().getString("auto_config", "").isEmpty();
    }

    /**
     * Always logs the message but shows a toast only when hosted by MainActivity, returning early
     * when getActivity() is null; showLongTime picks LENGTH_LONG over LENGTH_SHORT.
     */
    private void showMessage(String message, boolean showLongTime) {
        Logger.d(message);
        if (!(getActivity() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) getActivity();
        activity.runOnUiThread( () -> {
            Toast.makeText(activity,message, showLongTime? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        });
    }
}
