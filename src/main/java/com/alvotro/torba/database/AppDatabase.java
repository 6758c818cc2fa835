package com.alvotro.torba.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {SearchQueryItem.class, CacheItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private SearchQueryItemDao searchQueryItemDao;

    /**
     * Not abstract: the DAO implementation is the given SearchQueryItemDao_Impl, so Room must not
     * generate another one.
     */
    public synchronized SearchQueryItemDao searchQueryItemDao() {
        if (searchQueryItemDao == null) {
            searchQueryItemDao = new SearchQueryItemDao_Impl(this);
        }
        return searchQueryItemDao;
    }

    public abstract CacheItemDao cacheItemDao();
}
