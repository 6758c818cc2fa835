/*
 * Static helpers: one reads which installer put the app on the device and logs it, the other opens
 * the in-app web screen with URL, title and share flag passed as intent extras.
 */
package com.alvotro.torba.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.ui.WebContentActivity;

public class CommonHelper {

    public static boolean isStoreVersion(Context context) {
        boolean storeVersion = false;
        try {

            // The installer name can be null when it is unknown; it is still logged, and any
            // exception thrown here leaves the default false.
            String initStore = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            Analyst.getInstance().logEvent("Helper: installer", new JsonBuilder().put("value", initStore).build());

            if (initStore != null && initStore.equals("com.android.vending")) {
                storeVersion = true;
            }
        } catch (Throwable throwable) {
            Logger.e(throwable, "");
        }

        return storeVersion;
    }

    public static void openLinkInAppBrowser(Activity act, String link, String title) {
        // The share button stays enabled by default.
        openLinkInAppBrowser(act, link, title, false);
    }

    public static void openLinkInAppBrowser(Activity act, String link, String title, boolean isShareButtonDisabled) {
        Intent intent = new Intent(act, WebContentActivity.class);
        intent.putExtra("web_url", link);
        intent.putExtra("web_title", title);
        intent.putExtra("share_disabled", isShareButtonDisabled);
        act.startActivity(intent);
    }
}
