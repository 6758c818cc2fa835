/*
 * Keeps values in an in-memory HashMap; put ignores lifeTime and overwrites an existing key.
 */
package com.alvotro.torba.network.cacher;

import java.io.Serializable;
import java.util.HashMap;

public class MemCacher implements Cacher {

    private HashMap<String, Object> store;

    public MemCacher() {
        this.store = new HashMap<>();
    }

    public boolean isExists(String key) {
        return store.containsKey(key);
    }

    @Override
    public void put(String key, Serializable value, long lifeTime) {
        store.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> cls) {
        // A missing key gives null, which cls.cast passes through; a value of another type throws
        // ClassCastException.
        return cls.cast(store.get(key));
    }

    @Override
    public void clean() {

    }

    @Override
    public void remove(String key) {

    }

    @Override
    public void reset() {

    }
}
