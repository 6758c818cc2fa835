/*
 * Hosts the app's main screen. On a fresh start it launches background checks for updates and
 * premium offers and registers the storage-permission prompt. It then either forwards an incoming
 * link to WebContentActivity, sends the user to LoginActivity when no session cookie exists, or
 * builds the bottom navigation from four navigation graphs. Toolbar scroll position, per-tab
 * offsets, shadows and the preferences badge live in the shared MainModel, so a tab switch can
 * save the current app-bar offset and restore the target tab's offset. Static helpers build site
 * URLs from the configured mirror and read streams into strings.
 */
package com.alvotro.torba.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.CommonHelper;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.NavigationExtensionsKt;
import com.alvotro.torba.helper.Notificator;
import com.alvotro.torba.helper.OnBackButtonListener;
import com.alvotro.torba.helper.PermUtil;
import com.alvotro.torba.network.CookieManager;
import com.alvotro.torba.tasks.CheckPremiumTask;
import com.alvotro.torba.tasks.CheckUpdateTask;
import com.alvotro.torba.tasks.result.PremiumInfo;
import com.alvotro.torba.ui.model.FavModel;
import com.alvotro.torba.ui.model.MainModel;
import com.alvotro.torba.ui.model.SearchModel;
import com.alvotro.torba.ui.model.TopicModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    AppBarLayout appbarLayout;
    CoordinatorLayout coordLayout;
    Toolbar toolbar;
    /**
     * Built once when the class loads, from the mirror set at that moment; any path or query on
     * the mirror is dropped and only scheme and host are kept.
     */
    public static final String indexPage = defaultProtocol() + baseHost() + "/forum/index.php";

    public static String baseHost() {
        return siteURI().getHost();
    }

    public static String defaultProtocol() {
        return siteURI().getScheme() + "://";
    }

    /**
     * Adds no separator between host and path, so path is expected to begin with "/"; the mirror
     * is re-read on each call.
     */
    public static String fullPath(String path) {
        return defaultProtocol() + baseHost() + path;
    }

    private static Uri siteURI() {
        return Uri.parse(App.getSiteMirror());
    }

    public static String currentUrl = indexPage;

    /**
     * Installed by fragments through setBackListener and consulted first by onBackPressed.
     */
    OnBackButtonListener backListener;

    private LiveData<NavController> currentNavController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        appbarLayout = findViewById(R.id.appbarLayout);
        coordLayout = findViewById(R.id.coordLayout);
        toolbar = findViewById(R.id.toolbar);

        // The offset is negative as the bar collapses, so negating it stores a non-negative
        // collapse amount; the tab listener saves this value per tab.
        appbarLayout.addOnOffsetChangedListener((AppBarLayout.BaseOnOffsetChangedListener<AppBarLayout>) (appBarLayout, verticalOffset) ->
                getModel().currentOffsetY = -verticalOffset
        );

        // A positive count shows the number on the preferences tab; zero or less hides the badge.
        getModel().badgePrefTabCount.observe(this, i -> {
            BottomNavigationView navView = findViewById(R.id.nav_view);
            BadgeDrawable badgePref = navView.getBadge(R.id.pref);
            if (badgePref == null) {
                badgePref = navView.getOrCreateBadge(R.id.pref);
            }

            if (i > 0) {
                badgePref.setNumber(i);
                badgePref.setVisible(true);
            } else {
                badgePref.clearNumber();
                badgePref.setVisible(false);
            }
        });

        // Starts without shadow, matching the home tab's entry in tabShadowMap.
        setToolbarElevation(false);

        // On recreation the one-time work below is skipped; onRestoreInstanceState rebuilds the
        // bottom bar instead.
        if (savedInstanceState != null)
            return;

        checkForUpdateAvailability();
        checkForPremiumAvailability();

        HashMap<String,String> permissQueue = new HashMap<>();
        permissQueue.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,"Разрешите приложению сохранять файлы");
        PermUtil.getInstance().setupRequestPermissionDialog(
                "Запрос разрешения",
                "Открыть настройки",
                permissQueue
        );

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // A link delivered in the intent is handed to WebContentActivity with request code 1, and
        // this activity finishes without building navigation.
        if(data != null) {
            Intent forwarded = new Intent(this, WebContentActivity.class);
            forwarded.putExtra("web_url", data.toString());
            forwarded.putExtra("web_title", App.get().getString(R.string.app_name));
            startActivityForResult(forwarded, 1);

            finish();

            Analyst.getInstance().logEvent(
                    "External URL open",
                    new JsonBuilder()
                            .put("action", action)
                            .put("url", data.toString())
                            .build()
            );
        } else {
            if(!isCookieFound())
                openLoginActivity();
            else
                setupBottomBar();
        }
    }

    /**
     * Errors are only logged. A notification is sent and the model flagged only when the version
     * code is above 20 and the version name is not "2.5.1".
     */
    private void checkForUpdateAvailability() {
        new CheckUpdateTask(
                App.get().getPP(),
                CommonHelper.isStoreVersion(App.get())
        ).execute(result -> {
            if(result.isError()) {
                Logger.e(result.getException(), "");
                return;
            }

            if(result.getVersionCode() <= 20) {
                return; //further check is not required
            }

            if(result.getVersionName().equals("2.5.1"))
                return;

            Notificator notificator = new Notificator(App.get());
            notificator.sendUpdateNotification(result);

            getModel().onUpdateAvailable();
        });
    }

    /**
     * Nothing happens for a null result or for info already marked seen; otherwise a notification
     * is sent and the model flagged.
     */
    private void checkForPremiumAvailability() {
        new CheckPremiumTask(App.get().getDirectConnection(), false).execute(result -> {
            if(result == null) {
                return;
            }
            if(result.isSeen()) {
                return;
            }

            Notificator notificator = new Notificator(App.get());
            notificator.sendPremiumInfoNotification(result);

            getModel().onPremiumVerAvailable();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so once the premium info is marked seen (PremiumActivity does
        // this after opening the link), the model is told.
        PremiumInfo pi = CheckPremiumTask.getPremiumInfoSync();
        if(pi != null && pi.isSeen()) {
            getModel().onPremiumWasMarkedAsSeen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result carrying "reset-bookmarks" set to true triggers a refresh for
        // the returned "topic-url".
        if(resultCode == RESULT_OK) {
            boolean resetBookmarks = data.getBooleanExtra("reset-bookmarks", false);
            if(resetBookmarks) {
                refreshModels(data.getStringExtra("topic-url"));
            }
        }
    }

    /**
     * The view models are scoped to this activity, so fragments sharing them see the cleared
     * details for url and the reset favourites.
     */
    private void refreshModels(String url) {
        TopicModel model = ViewModelProviders.of(this).get(TopicModel.class);
        FavModel favs = ViewModelProviders.of(this).get(FavModel.class);
        SearchModel search = ViewModelProviders.of(this).get(SearchModel.class);

        model.clearDetails(url);
        search.clearDetails(url);
        favs.reset();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupBottomBar();
    }

    @Override
    public void onBackPressed() {
        // The fragment's listener gets the first chance; a true return means it consumed the
        // press.
        if((backListener != null) && backListener.onBackPressed()) // the back press was handled by the fragment
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setToolbarHidden() {
    }

    public void setBackListener(OnBackButtonListener listener) {
        this.backListener = listener;
    }

    /**
     * Captured in setupBottomBar; until then it is 0, so enabling scroll earlier applies no scroll
     * flags.
     */
    private int initialFlags;

    public void setToolbarScrollEnabled(boolean scrolling) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if(!scrolling) {
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
        } else {
            params.setScrollFlags(initialFlags);
        }
    }

    private void openLoginActivity() {
        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Moves the bar by feeding its behaviour a synthetic non-touch nested pre-scroll of offsetPx:
     * positive collapses, negative expands. The value is then stored as the current offset. The
     * bar must sit in a CoordinatorLayout with an AppBarLayout.Behavior.
     */
    private void setAppBarOffset(int offsetPx) {
        //noinspection ConstantConditions
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
        behavior.onNestedPreScroll(coordLayout, appbarLayout, null, 0, offsetPx, new int[2], ViewCompat.TYPE_NON_TOUCH);
        getModel().currentOffsetY = offsetPx;
    }

    private void setupBottomBar() {
        MainModel model = getModel();
        // Only the preferences tab is entered in tabScrollMap, which locks its toolbar; shadow is
        // off only on home.
        model.currentTabId = R.id.home;
        model.tabScrollMap.put(R.id.pref, true);

        model.tabShadowMap.put(R.id.home, false);
        model.tabShadowMap.put(R.id.fav, true);
        model.tabShadowMap.put(R.id.search, true);
        model.tabShadowMap.put(R.id.pref, true);

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        initialFlags = params.getScrollFlags();
        // Example: on home at offset 120, choosing fav stores 120 under home, reads fav's saved
        // offset (0 if none), restores the scroll flags, then expands fully and re-applies that
        // offset. Choosing pref sets NO_SCROLL and returns early, leaving elevation and offset as
        // they were.
        BottomNavigationView.OnNavigationItemSelectedListener listener = item -> {
            int id = item.getItemId();
            // Read before the current offset is stored, so reselecting the same tab restores its
            // previously saved value.
            int desiredOffset = model.tabOffsetMap.get(id) != null ? model.tabOffsetMap.get(id) : 0;
            model.tabOffsetMap.put(model.currentTabId, model.currentOffsetY);
            model.currentTabId = id;
            // A true entry in tabScrollMap means scrolling is disabled; a missing or false entry
            // enables it.
            boolean toolbarScrollEnabled = model.tabScrollMap.get(id) == null || !model.tabScrollMap.get(id);

            if(!toolbarScrollEnabled) {
                params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
                return false;
            }

            setToolbarElevation(model.tabShadowMap.get(id));
            params.setScrollFlags(initialFlags);
            // Posted to run after the current work. Expanding by the full height first gives a
            // known starting point, so the second call lands on desiredOffset whatever the
            // previous position was.
            appbarLayout.post(() -> {
                setAppBarOffset(-appbarLayout.getHeight());
                setAppBarOffset(desiredOffset);
            });

            return false;
        };

        BottomNavigationView navView = findViewById(R.id.nav_view);
        ArrayList<Integer> navGraphIds = new ArrayList<Integer>() {{
            add(R.navigation.home);
            add(R.navigation.fav);
            add(R.navigation.search);
            add(R.navigation.pref);
        }};

        // Setup the bottom navigation view with a list of navigation graphs
        LiveData<NavController> controller = NavigationExtensionsKt.setupWithNavController(
                navView,
                navGraphIds,
                getSupportFragmentManager(),
                R.id.nav_host_container,
                getIntent(),
                listener
        );

        // Guest accounts get no favourites tab.
        if(App.getAccountManager().isGuest())
            navView.getMenu().removeItem(R.id.fav);

        // Whenever the selected controller changes, setup the action bar.
        controller.observe(this, navController -> {
            NavigationUI.setupActionBarWithNavController(MainActivity.this, navController);
        });

        currentNavController = controller;
    }

    /**
     * Does nothing without an action bar or below API 21; the elevation change is posted to the
     * bar's queue.
     */
    public void setToolbarElevation(boolean enabled) {
        if (getSupportActionBar() == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float defaultElevation = App.get().getResources().getDimension(R.dimen.default_elevation);
            float elevationValue = enabled ? defaultElevation : 0;

            appbarLayout.post(() -> {
                appbarLayout.setElevation(elevationValue);
            } );
        }
    }

    /**
     * Animates toward minus the bar height, which expands it fully.
     */
    public void setToolbarVisible() {
        appbarLayout.post(() -> setAppbarOffsetAnimated(-appbarLayout.getHeight()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns false while no bottom navigation has been built, for example after a redirect to
        // login.
        LiveData<NavController> navCont = currentNavController;
        if(navCont == null)
            return false;

        if(navCont.getValue() == null)
            return false;

        return navCont.getValue().navigateUp();
    }

    /**
     * Each animation frame passes the interpolated value to setAppBarOffset, starting from the
     * stored offset.
     */
    private void setAppbarOffsetAnimated(int destination) {
        ValueAnimator va = ValueAnimator.ofInt(getModel().currentOffsetY, destination);
        va.addUpdateListener(animation -> setAppBarOffset((Integer) animation.getAnimatedValue()));
        va.start();
    }

    /**
     * Only whether the cookie is empty is logged, not its value; a non-empty cookie counts as
     * found.
     */
    private boolean isCookieFound() {
        String cookieValue = CookieManager.get();

        Analyst.getInstance().logEvent(
                "Cookie",
                new JsonBuilder()
                    .put("token", (cookieValue.isEmpty() ? "empty" : "NOT empty"))
                    .build()
        );

        return !CookieManager.get().isEmpty();
    }

    private MainModel getModel() {
        return ViewModelProviders.of(this).get(MainModel.class);
    }

    public static String convertStreamToString(InputStream inputStream) throws IOException {
        // Defaults to the cp1251 charset.
        return convertStreamToString(inputStream, "cp1251");
    }

    /**
     * readLine strips line terminators and lines are appended with no separator, so "a\nb" becomes
     * "ab".
     */
    public static String convertStreamToString(InputStream is, String charsetName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charsetName));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * NEW_TASK plus CLEAR_TASK discards the current back stack and starts a fresh MainActivity; a
     * failure is only logged.
     */
    public void restartMainActivity() {
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }
}
