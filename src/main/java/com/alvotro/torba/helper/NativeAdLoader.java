/*
 * Keeps a map of cached items and one stored callback: loadAdForKey checks for a current cached
 * entry and otherwise goes through loadAd, which stores the first callback it gets and ignores
 * calls while one is stored.
 */
package com.alvotro.torba.helper;

import java.util.HashMap;

public class NativeAdLoader {

    private LoaderCb currCallback;
    private final HashMap<String, CacheItem> cache = new HashMap<>();

    /**
     * Each cached item is destroyed before the map is emptied.
     */
    public void clearCache() {
        for (CacheItem item : cache.values()) {
            item.destroy();
        }

        cache.clear();
    }

    /**
     * Не допускает одновременной загрузки двух объявлений.
     */
    public void loadAd(LoaderCb cb) {
        if (currCallback != null) {
            return;
        }

        this.currCallback = cb;
    }

    public void loadAdForKey(String key, LoaderCb cb) {
        // если в кэше есть
        if (cache.containsKey(key) && cache.get(key).isActual()) {
            cache.get(key);
        } else {
            // загрузить новое
            loadAd(new LoaderCb() {
            });
        }
    }

    public interface LoaderCb {

    }

}
