/*
 * Room entity for one search history entry.
 */
package com.alvotro.torba.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity
public class SearchQueryItem {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public long timestamp;
    public String query;

    public SearchQueryItem() {
    }

    /**
     * Ignored by Room, which uses the no-arg constructor; stamps the query with the current time.
     */
    @Ignore
    public SearchQueryItem(String query) {
        this.query = query;
        this.timestamp = System.currentTimeMillis();
    }
}
