/*
 * Fetches a version JSON file, chosen by whether this is a store build, and parses it into a
 * VersionInfo. The base part of the URL can be replaced through the update_url_base preference. A
 * successful parse also updates a static flag that callers read through isUpdateAvailable().
 */
package com.alvotro.torba.tasks;

import com.alvotro.torba.App;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.tasks.result.VersionInfo;
import com.alvotro.torba.ui.MainActivity;

import cz.msebera.android.httpclient.HttpResponse;

import org.json.JSONObject;

public class CheckUpdateTask extends ProxyResultTask<VersionInfo> {
    public static final String URL_BASE = "https://files.example/download/";
    private final String URL_APK = "https://files.example/download/version_apk.json";
    private final String URL_MARKET = "https://files.example/download/version_market.json";
    /**
     * Shared by all instances; the shown code only ever sets it to true.
     */
    private static boolean isUpdateAvailable = false;
    private final ProxyProcessor pp;
    private final boolean isStore;

    public CheckUpdateTask(ProxyProcessor pp, boolean isStore) {
        this.pp = pp;
        this.isStore = isStore;
    }

    public static boolean isUpdateAvailable() {
        return isUpdateAvailable;
    }

    @Override
    protected VersionInfo doInBackground() {
        try {
            // Swaps the fixed base for the preference value: with base B stored, a store build
            // requests B + version_market.json.
            String url = (isStore ? URL_MARKET : URL_APK).replace(URL_BASE, App.get().prefs().getString("update_url_base", URL_BASE));
            HttpResponse resp = pp.executeRequestDirect(url);
            if (resp.getStatusLine().getStatusCode() != 200)
                return new VersionInfo(new Exception(resp.toString()));
            String json = MainActivity.convertStreamToString(resp.getEntity().getContent(), "UTF-8");
            JSONObject obj = new JSONObject(json);
            VersionInfo vi = new VersionInfo(null);
            // All five keys are required; a missing key throws and comes back as an error result.
            vi.setVersionName(obj.getString("versionName"));
            vi.setVersionCode(obj.getInt("versionCode"));
            vi.setDescription(obj.getString("description"));
            vi.setUrl(obj.getString("url"));
            vi.setSize(obj.getString("size"));
            setUpdateAvailableFlag(vi.getVersionCode(), vi.getVersionName());
            return vi;
        } catch (Exception e) {
            return new VersionInfo(e);
        }
    }

    private void setUpdateAvailableFlag(int versionCode, String versionName) {
        // For example, code 21 with name 2.5.2 sets the flag, while code 21 with 2.5.1, or any
        // code up to 20, leaves it as it was.
        if (versionCode > 20) {
            if (!versionName.equals("2.5.1"))
                isUpdateAvailable = true;
        }
    }
}
