/*
 * Implements the ProductGroup DAO on top of Room. Writes go through three entity adapters and one
 * shared statement, and each call runs in its own database transaction. Reads return LiveData
 * lists that re-run their query whenever product_groups_table changes. Every adapter is built once
 * in the constructor from the RoomDatabase and reused for each call. Write methods begin a
 * transaction, do the work, mark success and end the transaction in finally, so a failure that
 * skips setTransactionSuccessful rolls back the whole batch. Read methods take a pooled query,
 * register a weak invalidation observer on the first compute, and map cursor rows to ProductGroup
 * objects.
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
public class ProductGroupDao_Impl extends ProductGroupDao {
  /**
   * Database that every adapter and query in this class runs against; it also supplies the
   * transactions and the invalidation tracker used by the LiveData reads.
   */
  private final RoomDatabase __db;

  /**
   * Compiles its INSERT once and binds one ProductGroup per row; both insert overloads use it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProductGroup;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfProductGroup;

  /**
   * Rewrites every column of the row that matches the group's id; both update overloads use it.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProductGroup;

  /**
   * Pooled statement for the bulk delete; it must be acquired and released in pairs, as
   * deleteAllProductGroups does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllProductGroups;

  public ProductGroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProductGroup = new EntityInsertionAdapter<ProductGroup>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a group with id 0 is inserted with NULL as
        // its id, while id 5 is written as 5; OR REPLACE makes an insert whose id already exists
        // overwrite that row instead of failing.
        return "INSERT OR REPLACE INTO `product_groups_table`(`id`,`parent_group_id`,`group_name`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductGroup value) {
        stmt.bindLong(1, value.getId());
        // Parent and name may be null, and a null has to be bound explicitly with bindNull because
        // bindLong and bindString take non-null values.
        if (value.getParentId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getParentId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
      }
    };
    this.__deletionAdapterOfProductGroup = new EntityDeletionOrUpdateAdapter<ProductGroup>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `product_groups_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductGroup value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfProductGroup = new EntityDeletionOrUpdateAdapter<ProductGroup>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as the new value and as the WHERE key, so an update never changes a
        // row's id; a group with id 7 rewrites the parent and name of row 7 only, and matches
        // nothing if row 7 does not exist.
        return "UPDATE OR REPLACE `product_groups_table` SET `id` = ?,`parent_group_id` = ?,`group_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProductGroup value) {
        stmt.bindLong(1, value.getId());
        if (value.getParentId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getParentId());
        }
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllProductGroups = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM product_groups_table";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ProductGroup data) {
    // One transaction per call: if the insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted row.
      long _result = __insertionAdapterOfProductGroup.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends ProductGroup> datas) {
    __db.beginTransaction();
    try {
      // All groups are inserted inside the same transaction, so a failure on any one of them rolls
      // back the whole list; the ids come back in list order.
      List<Long> _result = __insertionAdapterOfProductGroup.insertAndReturnIdsList(datas);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ProductGroup... data) {
    __db.beginTransaction();
    try {
      // Runs the DELETE once for each given group, keyed only by id; a group whose id matches no
      // row changes nothing.
      __deletionAdapterOfProductGroup.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends ProductGroup> datas) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfProductGroup.handleMultiple(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ProductGroup... data) {
    __db.beginTransaction();
    try {
      // Each group updates the row that has its own id, and all of them commit or roll back
      // together.
      __updateAdapterOfProductGroup.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends ProductGroup> datas) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProductGroup.handleMultiple(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllProductGroups() {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllProductGroups.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllProductGroups.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ProductGroup>> loadAllProductGroups() {
    // upper makes the ordering ignore case, so 'apple' sorts before 'Banana'; rows with a NULL
    // name come first because upper(NULL) is NULL.
    final String _sql = "SELECT * FROM product_groups_table ORDER BY upper(group_name) ASC";
    // Taken from Room's query pool and kept for the LiveData's lifetime, because compute re-runs
    // it on every invalidation; it returns to the pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<ProductGroup>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ProductGroup> compute() {
        // The observer is registered on the first compute and kept in this field, because the
        // tracker holds it only weakly and it would otherwise be collected.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("product_groups_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to product_groups_table marks the LiveData stale, so it calls compute
              // again and publishes a fresh list.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parent_group_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("group_name");
          // getCount sizes the list up front to the number of rows.
          final List<ProductGroup> _result = new ArrayList<ProductGroup>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProductGroup _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpParentId;
            // getLong returns a primitive and cannot report NULL, so this check keeps a missing
            // parent as null instead of a number.
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
            }
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item = new ProductGroup(_tmpId,_tmpParentId,_tmpName);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is freed even if a column lookup throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<ProductGroup>> loadGroupsForParentGroup(final long parentGroupId) {
    // Rows whose parent_group_id is NULL never match, because = with NULL is not true in SQL;
    // passing 3 returns only the groups whose parent is 3.
    final String _sql = "SELECT * FROM product_groups_table WHERE parent_group_id = ? ORDER BY upper(group_name) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The parent id is bound once here, and later recomputes reuse the same bound statement, so
    // this LiveData always follows this one parent.
    _statement.bindLong(_argIndex, parentGroupId);
    return new ComputableLiveData<List<ProductGroup>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<ProductGroup> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("product_groups_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfParentId = _cursor.getColumnIndexOrThrow("parent_group_id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("group_name");
          final List<ProductGroup> _result = new ArrayList<ProductGroup>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ProductGroup _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
            }
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item = new ProductGroup(_tmpId,_tmpParentId,_tmpName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in loadAllProductGroups, the pooled query is returned only when this LiveData source
        // is finalized.
        _statement.release();
      }
    }.getLiveData();
  }
}
