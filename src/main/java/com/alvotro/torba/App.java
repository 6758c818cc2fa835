/*
 * Application subclass that holds the process-wide shared objects. onCreate stores the instance,
 * clears the static helpers so their getters build them again, sets up logging, the SSL processor,
 * Gson and the saved night mode, then starts cache cleaning. Static getters build the account
 * manager, ad controller, database, cacher and pinger lazily under the class lock. The connection,
 * proxy processor and Tor launcher are built lazily per App under the instance lock. Anything that
 * calls get(), prefs() or getDB() needs onCreate to have stored the instance first.
 */
package com.alvotro.torba;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.room.Room;

import com.alvotro.common.Common;
import com.alvotro.dcr.ServerSettings;
import com.alvotro.torba.database.AppDatabase;
import com.alvotro.torba.helper.AccountManager;
import com.alvotro.torba.helper.AdController;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.Pinger;
import com.alvotro.torba.helper.SSLProcessor;
import com.alvotro.torba.helper.StubAnalyticImpl;
import com.alvotro.torba.network.ProxyProcessor;
import com.alvotro.torba.network.Rutracker;
import com.alvotro.torba.network.cacher.Cacher;
import com.alvotro.torba.network.cacher.DBCacher;
import com.alvotro.torba.network.config.AutoConfig;
import com.alvotro.torba.network.config.DirectConfig;
import com.alvotro.torba.network.conn.ConfigConnectionWrapper;
import com.alvotro.torba.network.conn.IConnection;
import com.alvotro.torba.network.tor.TorLauncher;
import com.alvotro.torba.tasks.CleanCache;
import com.google.gson.Gson;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class App extends Application {
    private static final String DB_NAME = "torba.db";
    /**
     * Row limit handed to the DBCacher once, when getCacher first builds it.
     */
    private static final int CACHE_LIMIT = 500;
    /**
     * Preference keys that restoreConnectionToDefaults removes; conn_type and mirror are also the
     * keys getSiteMirror reads.
     */
    private static final String[] CONNECTION_PREFS = {"conn_type", "mirror", "user_proxy_ip",
            "user_proxy_port", "user_proxy_auth", "user_proxy_login", "user_proxy_pass", "auto_config"};

    private static App instance;
    private static SSLProcessor sslProcessor;
    private static AccountManager accountManager;
    private static AdController adController;
    private static AppDatabase db;
    private static DBCacher cacher;
    private static Gson gson;
    private static Pinger pinger;

    private ConfigConnectionWrapper connection;
    private IConnection directConnection;
    private ProxyProcessor pp;
    private boolean ppBuilding;
    private TorLauncher torLauncher;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, since getDB and every prefs() caller reach the context through it.
        instance = this;
        // The lazy getters below rebuild each of these on their next call.
        accountManager = null;
        adController = null;
        db = null;
        cacher = null;
        pinger = null;

        // Clearing before adding leaves exactly one AndroidLogAdapter registered.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        // Amplitude needs a key that this build does not have.
        Analyst.getInstance().initWithImpl(new StubAnalyticImpl());

        sslProcessor = new SSLProcessor(Build.VERSION.SDK_INT);
        sslProcessor.prepare();
        // getGson is not lazy, so it returns null until this line has run.
        gson = Common.createGson();

        // Applies the saved preference at start; with nothing saved, isNightMode gives false, so
        // day mode.
        AppCompatDelegate.setDefaultNightMode(isNightMode()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        new CleanCache().execute();
    }

    public static App get() {
        return instance;
    }

    public SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public static synchronized AccountManager getAccountManager() {
        if (accountManager == null) accountManager = new AccountManager();
        return accountManager;
    }

    public static synchronized AdController getAdController() {
        if (adController == null) adController = new AdController();
        return adController;
    }

    public static synchronized AppDatabase getDB() {
        if (db == null) db = Room.databaseBuilder(instance, AppDatabase.class, DB_NAME).build();
        return db;
    }

    /**
     * getDB is called under the same class lock, which is reentrant, so the cacher and the
     * database are built in one step.
     */
    public static synchronized Cacher getCacher() {
        if (cacher == null) {
            cacher = new DBCacher(getDB());
            cacher.setLimit(CACHE_LIMIT);
        }
        return cacher;
    }

    public static Gson getGson() {
        return gson;
    }

    public static synchronized Pinger getPinger() {
        if (pinger == null) pinger = new Pinger(Rutracker.MAIN_URL, null);
        return pinger;
    }

    public static SSLProcessor getSslProcessor() {
        return sslProcessor;
    }

    /**
     * Base URL of the site with scheme: in auto mode the mirror AutoConfig found, else the mirror
     * chosen in the connection settings, else the first default mirror.
     */
    public static String getSiteMirror() {
        // Example: an unset conn_type reads as auto, so the auto key is tried first. If that is
        // empty, the "mirror" key is tried, and if that is empty too, the first default mirror is
        // used.
        SharedPreferences prefs = get().prefs();
        String mirror = "";
        if (prefs.getString("conn_type", "auto").equals("auto")) {
            mirror = prefs.getString(AutoConfig.MIRROR_AUTO_KEY, "");
        }
        if (mirror == null || mirror.isEmpty()) mirror = prefs.getString("mirror", "");
        // The default mirrors come from the known hosts, so this get(0) needs at least one known
        // host.
        if (mirror == null || mirror.isEmpty()) mirror = ServerSettings.createDefaultSettings().getMirrors().get(0);
        if (!mirror.contains("://")) mirror = "https://" + mirror;
        while (mirror.endsWith("/")) mirror = mirror.substring(0, mirror.length() - 1);
        return mirror;
    }

    public static boolean isNightMode() {
        return get().prefs().getBoolean("night_mode", false);
    }

    public static void enableNightMode(Activity activity, boolean enable) {
        get().prefs().edit().putBoolean("night_mode", enable).apply();
        // Recreates the running activities, the given one included, in the new mode.
        AppCompatDelegate.setDefaultNightMode(enable
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Drops the stored connection settings and auto mode's stored choice, so the defaults (auto
     * mode, searching from scratch) apply again.
     */
    public static void restoreConnectionToDefaults() {
        SharedPreferences.Editor editor = get().prefs().edit();
        for (String key : CONNECTION_PREFS) {
            editor.remove(key);
        }
        // All keys go in one editor, and apply writes them asynchronously.
        editor.apply();
    }

    public static long getAppInstallTimeMillis() {
        try {
            return get().getPackageManager().getPackageInfo(get().getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 as the install time when the package lookup fails.
            return 0;
        }
    }

    /**
     * One wrapper per App, built from the preferences on first use.
     */
    public synchronized ConfigConnectionWrapper getConnection() {
        if (connection == null) connection = new ConfigConnectionWrapper(prefs());
        return connection;
    }

    /**
     * Built from DirectConfig, so it does not depend on the connection settings.
     */
    public synchronized IConnection getDirectConnection() {
        if (directConnection == null) directConnection = new DirectConfig().getConnection();
        return directConnection;
    }

    /**
     * The processor's RequestHandler asks for it while it is being built; it gets null then, which
     * is harmless as this processor's own handler chain is never run (only its execute methods).
     */
    public synchronized ProxyProcessor getPP() {
        // synchronized is reentrant, so a call from inside the constructor on the same thread
        // arrives here with ppBuilding set and returns null instead of building a second
        // processor.
        if (pp == null && !ppBuilding) {
            ppBuilding = true;
            try {
                pp = new ProxyProcessor(this);
            } finally {
                ppBuilding = false;
            }
        }
        return pp;
    }

    public synchronized TorLauncher getTorLauncher() {
        if (torLauncher == null) torLauncher = new TorLauncher(this);
        return torLauncher;
    }
}
