package com.alvotro.torba.network;

import android.net.Uri;

import com.alvotro.torba.helper.LinkValidator;
import com.alvotro.torba.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses and URL checks of the tracker site.
 */
public class Rutracker {
    /**
     * Main forum page of the chosen mirror, built once when the class loads (like
     * MainActivity.indexPage).
     */
    public static final String MAIN_URL = MainActivity.fullPath("/forum/index.php");

    /**
     * Ad network hosts whose scripts and frames are not fetched.
     */
    private static final String[] AD_MARKERS = {
            "googlesyndication.", "doubleclick.", "googleadservices.", "adservice.google.",
            "an.yandex.", "yandexadexchange.", "adfox.", "adriver."
    };

    /**
     * True for the site's known hosts, the chosen mirror and their subdomains.
     */
    public static boolean isRutracker(Uri uri) {
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        List<String> hosts = new ArrayList<>(LinkValidator.Companion.getKnownHosts());
        hosts.add(MainActivity.baseHost());
        for (String h : hosts) {
            if (h == null) continue;
            if (host.equals(h) || host.endsWith("." + h)) return true;
        }
        return false;
    }

    public static boolean isRutracker(String url) {
        return url != null && isRutracker(Uri.parse(url));
    }

    public static boolean isWiki(Uri uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath();
        return host.startsWith("wiki.") || host.endsWith(".wiki") || path.startsWith("/wiki/");
    }

    public static boolean isAdvertisment(Uri uri) {
        String url = uri.toString().toLowerCase();
        for (String marker : AD_MARKERS) {
            if (url.contains(marker)) return true;
        }
        return false;
    }
}
