/*
 * Search history operations; getFilteredByQuery returns at most max entries.
 */
package com.alvotro.torba.database;

import java.util.List;

/**
 * Implemented by the given SearchQueryItemDao_Impl.
 */
public interface SearchQueryItemDao {
    void insert(SearchQueryItem item);

    void clearAll();

    void cropToLimit(int limit);

    List<SearchQueryItem> getFilteredByQuery(String query, int max);
}
