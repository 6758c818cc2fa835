/*
 * Cache backed by a database table of CacheItem rows. Values become Base64 text through
 * Serializator before storing and are turned back on read, while lookups, deletion, trimming and
 * wiping all go through the table's DAO.
 */
package com.alvotro.torba.network.cacher;

import android.database.sqlite.SQLiteConstraintException;

import com.alvotro.torba.database.AppDatabase;
import com.alvotro.torba.database.CacheItem;

import java.io.IOException;
import java.io.Serializable;

public class DBCacher implements Cacher {
    private AppDatabase db;
    private Serializator serializator;
    /**
     * Stays 0 until setLimit is called, so clean would then pass -1 to the DAO.
     */
    private int limit;

    public DBCacher(AppDatabase db) {
        this.db = db;
        this.serializator = new Serializator();
    }


    public boolean isExists(String key) {
        CacheItem result = db.cacheItemDao().getByKey(key);
        return result != null;
    }

    @Override
    public void put(String key, Serializable value, long lifeTime) {
        // Declared before the try so the constraint handler can reuse the row built before insert
        // failed; an IOException from serialization leaves nothing stored.
        CacheItem item = null;
        try {
            String serialized = serializator.serialize(value);
            item = new CacheItem(key, serialized,
                    lifeTime);
            db.cacheItemDao().insert(item);

        } catch (SQLiteConstraintException e) {
            // On a constraint failure the same row is written with update instead of insert.
            db.cacheItemDao().update(item);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public <T> T get(String key, Class<T> cls) {
        CacheItem cacheItem = db.cacheItemDao().getByKey(key);

        if (cacheItem == null)
            return null;

        Object result = null;
        try {
            result = serializator.deserialize(cacheItem.value);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A missing row and a failed deserialization both give null; a stored value of another
        // type makes cls.cast throw ClassCastException.
        return cls.cast(result);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public void clean() {
        db.cacheItemDao().clean(limit - 1);
    }

    @Override
    public void remove(String key) {
        db.cacheItemDao().deleteByKey(key);
    }

    @Override
    public void reset() {
        db.cacheItemDao().nukeTable();
    }
}
