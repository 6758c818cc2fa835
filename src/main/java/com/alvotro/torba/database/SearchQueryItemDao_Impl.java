/*
 * Keeps a history of search queries in the SearchQueryItem table through Room. The constructor
 * prepares an insertion adapter and two reusable delete statements against the given database.
 * Each write method runs its statement inside a transaction that commits only if the statement
 * returns normally. getFilteredByQuery instead takes a pooled one-off query, binds a pattern and a
 * row cap, and copies every cursor row into a new SearchQueryItem.
 */
package com.alvotro.torba.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SearchQueryItemDao_Impl implements SearchQueryItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSearchQueryItem;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  private final SharedSQLiteStatement __preparedStmtOfCropToLimit;

  public SearchQueryItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSearchQueryItem = new EntityInsertionAdapter<SearchQueryItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, so an item whose id is still 0 is inserted
        // without that value. OR ABORT makes a conflicting row throw and undoes this statement.
        return "INSERT OR ABORT INTO `SearchQueryItem`(`id`,`timestamp`,`query`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SearchQueryItem value) {
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.timestamp);
        // Positions 1 to 3 follow the column list in the INSERT text. A null query goes in as SQL
        // NULL through bindNull, since bindString is not handed null.
        if (value.query == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.query);
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM searchqueryitem";
        return _query;
      }
    };
    this.__preparedStmtOfCropToLimit = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Example with limit 3 and timestamps 10, 20, 30, 40, 50: the subquery sorts them 50, 40,
        // 30, 20, 10 and skips three rows to pick 20, so only the row at 10 is deleted and four
        // remain. With four rows or fewer the subquery yields NULL, the comparison is never true,
        // and nothing is deleted.
        final String _query = "DELETE FROM searchqueryitem WHERE timestamp < (select timestamp from SearchQueryItem order by timestamp desc limit 1 offset ?)";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SearchQueryItem item) {
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls the transaction back.
      __insertionAdapterOfSearchQueryItem.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The shared statement is handed back for reuse only after the transaction has ended, and
      // this also happens when the delete throws.
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void cropToLimit(final int limit) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfCropToLimit.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, limit);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfCropToLimit.release(_stmt);
    }
  }

  @Override
  public List<SearchQueryItem> getFilteredByQuery(final String query, final int max) {
    // query is bound as the LIKE pattern exactly as given, so callers supply any wildcards; a null
    // pattern matches no row. The outer GROUP BY keeps one row per distinct query text, sorted
    // newest first and capped at max.
    final String _sql = "select * from (select * from searchqueryitem where query like ? order by timestamp ASC) group by query  order by timestamp DESC limit ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, max);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved once before the loop; getColumnIndexOrThrow throws if the
      // result set lacks one of these names.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("timestamp");
      final int _cursorIndexOfQuery = _cursor.getColumnIndexOrThrow("query");
      final List<SearchQueryItem> _result = new ArrayList<SearchQueryItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SearchQueryItem _item;
        _item = new SearchQueryItem();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.id = _tmpId;
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.timestamp = _tmpTimestamp;
        final String _tmpQuery;
        _tmpQuery = _cursor.getString(_cursorIndexOfQuery);
        _item.query = _tmpQuery;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally runs even when mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
