/*
 * Stores and reads rows of contents_table through Room. The constructor builds one insert adapter,
 * one delete adapter and one update adapter, plus a shared delete-all statement. Each write method
 * wraps one of these in a transaction. The two loaders hand a pooled query to liveContents, which
 * wraps it in LiveData that re-runs whenever contents_table changes. The only state shared between
 * writes and reads is the RoomDatabase handle. bindContent fills the same four positions for both
 * insert and update, so a column change there affects both statements.
 */
package ru.ralneren.android.calcmycalories.data;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ContentDao_Impl extends ContentDao {
  /**
   * Database handle used for every transaction, query and invalidation registration in this class.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfContent;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfContent;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfContent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ContentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContent = new EntityInsertionAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a new Content with id 0 lets the database assign
        // the key. A nonzero id that collides with an existing row has that row replaced under OR
        // REPLACE.
        return "INSERT OR REPLACE INTO `contents_table`(`id`,`product_id`,`content_type`,`content_quantity`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        bindContent(stmt, value);
      }
    };
    this.__deletionAdapterOfContent = new EntityDeletionOrUpdateAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `contents_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        // Only the id is bound, so the other fields of the Content passed in play no part in which
        // row is deleted.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfContent = new EntityDeletionOrUpdateAdapter<Content>(__db) {
      @Override
      public String createQuery() {
        // The id is both set and matched. Because both come from the same getId() value, the key
        // of the row never changes. For example, id 7 binds 7 at positions 1 and 5.
        return "UPDATE OR REPLACE `contents_table` SET `id` = ?,`product_id` = ?,`content_type` = ?,`content_quantity` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Content value) {
        bindContent(stmt, value);
        // Position 5 is the WHERE id; bindContent has already filled positions 1 to 4.
        stmt.bindLong(5, value.getId());
      }
    };
    // Compiled once and reused across deleteAll calls through acquire and release.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM contents_table";
        return _query;
      }
    };
  }

  /**
   * Binds the four columns in table order.
   */
  private static void bindContent(SupportSQLiteStatement stmt, Content value) {
    stmt.bindLong(1, value.getId());
    // Each boxed field is checked for null and bound as SQL NULL, because unboxing a null would
    // throw.
    if (value.getProductId() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getProductId());
    }
    if (value.getType() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getType());
    }
    if (value.getValue() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindDouble(4, value.getValue());
    }
  }

  @Override
  public long insert(final Content obj) {
    // setTransactionSuccessful is reached only if the adapter call returns normally.
    // endTransaction in finally then commits, or rolls back if an exception skipped the success
    // mark.
    __db.beginTransaction();
    try {
      // Returns the row id SQLite assigned, or the given id when it was nonzero.
      long _result = __insertionAdapterOfContent.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Content> obj) {
    __db.beginTransaction();
    try {
      // Returns one id per element, in list order; the whole batch commits together or not at all.
      List<Long> _result = __insertionAdapterOfContent.insertAndReturnIdsList(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Content... obj) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element inside this one transaction. An element
      // whose id matches no row affects nothing and raises no error.
      __deletionAdapterOfContent.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Content> obj) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfContent.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Content... obj) {
    __db.beginTransaction();
    try {
      __updateAdapterOfContent.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Content> obj) {
    __db.beginTransaction();
    try {
      __updateAdapterOfContent.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }


  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Content>> loadAllContents() {
    final String _sql = "SELECT * FROM contents_table ORDER BY product_id ASC, content_type ASC";
    // No arguments to bind; the query object is handed to liveContents, which releases it later.
    return liveContents(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public LiveData<List<Content>> loadContentsForProduct(final int productId) {
    final String _sql = "SELECT * FROM contents_table WHERE product_id = ? ORDER BY content_type ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The int productId is bound as a long at position 1.
    _statement.bindLong(1, productId);
    return liveContents(_statement);
  }

  /**
   * Wraps a pooled query in LiveData. The data is computed on demand and recomputed after each
   * invalidation of contents_table.
   */
  private LiveData<List<Content>> liveContents(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<List<Content>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Content> compute() {
        // The observer is created on the first compute only, so repeated recomputes do not
        // register it again.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("contents_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate marks the data stale so compute runs again and a fresh list is posted.
              invalidate();
            }
          };
          // The tracker holds the observer weakly, so the _observer field is what keeps it alive
          // for as long as this LiveData object exists.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws if a column is missing from the result, and the finally
          // block still closes the cursor.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("content_type");
          final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("content_quantity");
          final List<Content> _result = new ArrayList<Content>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            // Nullable columns are tested with isNull first so that SQL NULL maps to a Java null
            // instead of 0.
            final Long _tmpProductId = _cursor.isNull(_cursorIndexOfProductId) ? null : _cursor.getLong(_cursorIndexOfProductId);
            final Integer _tmpType = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getInt(_cursorIndexOfType);
            final Double _tmpValue = _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getDouble(_cursorIndexOfValue);
            _result.add(new Content(_tmpId,_tmpProductId,_tmpType,_tmpValue));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once this LiveData holder is garbage-collected, since the query
        // is reused on every recompute until then.
        _statement.release();
      }
    }.getLiveData();
  }
}
