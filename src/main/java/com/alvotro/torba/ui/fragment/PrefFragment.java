/*
 * Shows the settings screen as a list of headers, each opening its own screen through a navigation
 * action. A map pairs each header view id with an action id. A null action hides that header
 * instead of wiring a click. onResume re-checks premium and update state to tint two headers, and
 * switches toolbar elevation on and toolbar scrolling off.
 */
package com.alvotro.torba.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.alvotro.torba.R;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.tasks.CheckPremiumTask;
import com.alvotro.torba.tasks.CheckUpdateTask;
import com.alvotro.torba.tasks.result.PremiumInfo;
import com.alvotro.torba.ui.MainActivity;

import java.util.HashMap;

public class PrefFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pref, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean isLoggedOut = !CookieManager.isLoggedin();
        @Nullable PremiumInfo premiumInfo = CheckPremiumTask.getPremiumInfoSync();

        HashMap<Integer, Integer> map = new HashMap<>();

        map.put(R.id.headerConnection, R.id.action_open_connection);
        map.put(R.id.headerAppearence, R.id.action_open_appearence);
        // Login state is read once here, so a logout while this view exists does not hide the
        // account header until the view is rebuilt.
        map.put(R.id.headerAccount, isLoggedOut ? null : R.id.action_open_account);
        map.put(R.id.headerAbout, R.id.action_open_about);
        map.put(R.id.headerUpdates, R.id.action_open_updates);

        // Always mapped to null, so this header is always hidden.
        map.put(R.id.headerOpenLink, null);

        // The premium header shows only when premium info was available when the view was created.
        map.put(R.id.headerAboutPremium, premiumInfo != null ? R.id.action_open_premium : null);

        // HashMap order is not fixed, but each header is handled on its own, so order does not
        // matter.
        for (Integer headerId : map.keySet()) {
            Integer actionId = map.get(headerId);

            if (actionId == null) {
                view.findViewById(headerId).setVisibility(View.GONE);
                continue;
            }

            view.findViewById(headerId).setOnClickListener(v -> {
                NavHostFragment.findNavController(this).navigate(actionId);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            PremiumInfo premiumInfo = CheckPremiumTask.getPremiumInfoSync();
            // The premium header is highlighted only for premium info that is present but not yet
            // seen. Example: info with isSeen false gives the gold background, and null info gives
            // transparent.
            boolean isNew = premiumInfo != null && !premiumInfo.isSeen();

            getView().findViewById(R.id.headerAboutPremium)
                    .setBackgroundResource(isNew ? R.color.premiumGold : android.R.color.transparent);

            getView().findViewById(R.id.headerUpdates)
                    .setBackgroundResource(CheckUpdateTask.isUpdateAvailable() ? R.color.mutedGrey : android.R.color.transparent);
        }

        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).setToolbarElevation(true);
            ((MainActivity) requireActivity()).setToolbarScrollEnabled(false);
        }
    }
}
