package com.alvotro.torba.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface CacheItemDao {
    @Query("SELECT * FROM CacheItem WHERE `key` = :key")
    CacheItem getByKey(String key);

    /**
     * Aborts with SQLiteConstraintException on a duplicate key; DBCacher then updates instead.
     */
    @Insert
    void insert(CacheItem item);

    @Update
    void update(CacheItem item);

    /**
     * Keeps only the newest {@code keep} rows (by insertion order); a negative value keeps all.
     */
    @Query("DELETE FROM CacheItem WHERE rowid NOT IN (SELECT rowid FROM CacheItem ORDER BY rowid DESC LIMIT :keep)")
    void clean(int keep);

    @Query("DELETE FROM CacheItem WHERE `key` = :key")
    void deleteByKey(String key);

    @Query("DELETE FROM CacheItem")
    void nukeTable();
}
