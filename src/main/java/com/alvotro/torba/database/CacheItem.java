/*
 * Room entity for one cached entry: a unique string key, its stored text and a lifetime value kept
 * beside it.
 */
package com.alvotro.torba.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class CacheItem {
    @PrimaryKey
    @NonNull
    public String key;
    public String value;
    public long lifetime;

    public CacheItem(@NonNull String key, String value, long lifetime) {
        this.key = key;
        this.value = value;
        this.lifetime = lifetime;
    }
}
