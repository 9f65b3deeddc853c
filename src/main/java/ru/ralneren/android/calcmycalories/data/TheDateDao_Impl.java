/*
 * Implements the TheDate DAO over Room, storing each TheDate as an id plus start and end columns
 * that pass through CMCRoomDatabase.DateConverter in both directions. Inserts, deletes and updates
 * use adapters built once in the constructor. Each of these calls runs inside its own transaction,
 * which rolls back when setTransactionSuccessful is not reached. loadAllDates returns LiveData
 * that re-queries date_table whenever the table changes, converting each row's stored numbers back
 * to Date values.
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
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class TheDateDao_Impl extends TheDateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTheDate;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTheDate;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTheDate;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllDates;

  /**
   * A single converter instance, shared by the binding code of both write adapters and by the row
   * mapping in loadAllDates.
   */
  private final CMCRoomDatabase.DateConverter __dateConverter = new CMCRoomDatabase.DateConverter();

  public TheDateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTheDate = new EntityInsertionAdapter<TheDate>(__db) {
      @Override
      public String createQuery() {
        // As with product groups, nullif stores an id of 0 as NULL, and OR REPLACE overwrites a
        // row that already has the bound id.
        return "INSERT OR REPLACE INTO `date_table`(`id`,`start_date`,`end_date`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TheDate value) {
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        // fromDate yields a Long that may be null, and a null result is bound as SQL NULL in
        // start_date rather than as a number.
        _tmp = __dateConverter.fromDate(value.getStart());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __dateConverter.fromDate(value.getEnd());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfTheDate = new EntityDeletionOrUpdateAdapter<TheDate>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `date_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TheDate value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfTheDate = new EntityDeletionOrUpdateAdapter<TheDate>(__db) {
      @Override
      public String createQuery() {
        // The id is both the SET value and the WHERE key, so the row keeps its id and only the two
        // dates change.
        return "UPDATE OR REPLACE `date_table` SET `id` = ?,`start_date` = ?,`end_date` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TheDate value) {
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        _tmp = __dateConverter.fromDate(value.getStart());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = __dateConverter.fromDate(value.getEnd());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAllDates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM date_table";
        return _query;
      }
    };
  }

  @Override
  public long insert(final TheDate data) {
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite reports for the inserted date; the transaction rolls back
      // if the insert throws.
      long _result = __insertionAdapterOfTheDate.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends TheDate> datas) {
    __db.beginTransaction();
    try {
      // The whole list shares one transaction, so one failing row undoes every insert in it.
      List<Long> _result = __insertionAdapterOfTheDate.insertAndReturnIdsList(datas);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TheDate... data) {
    __db.beginTransaction();
    try {
      // Each date is deleted by id alone; its start and end values play no part in the match.
      __deletionAdapterOfTheDate.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends TheDate> datas) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTheDate.handleMultiple(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TheDate... data) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTheDate.handleMultiple(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends TheDate> datas) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTheDate.handleMultiple(datas);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllDates() {
    // Released in finally after the transaction ends, so the shared statement returns to its pool
    // even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllDates.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllDates.release(_stmt);
    }
  }

  @Override
  public LiveData<List<TheDate>> loadAllDates() {
    // The query has no ORDER BY, so callers must not rely on the order of the returned list.
    final String _sql = "SELECT * FROM date_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<TheDate>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<TheDate> compute() {
        // Registered once on the first compute and held in this field, because the tracker keeps
        // only a weak reference; a change to date_table then triggers invalidate and a fresh
        // compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("date_table") {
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
          final int _cursorIndexOfStart = _cursor.getColumnIndexOrThrow("start_date");
          final int _cursorIndexOfEnd = _cursor.getColumnIndexOrThrow("end_date");
          final List<TheDate> _result = new ArrayList<TheDate>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TheDate _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            // A NULL column is passed to toDate as null instead of being read with getLong, which
            // cannot report NULL; toDate then turns the stored Long back into a Date.
            final Date _tmpStart = __dateConverter.toDate(_cursor.isNull(_cursorIndexOfStart) ? null : _cursor.getLong(_cursorIndexOfStart));
            final Date _tmpEnd = __dateConverter.toDate(_cursor.isNull(_cursorIndexOfEnd) ? null : _cursor.getLong(_cursorIndexOfEnd));
            _item = new TheDate(_tmpId,_tmpStart,_tmpEnd);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so each recompute frees its cursor even when a column is missing.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is kept across recomputes and handed back only when this source is
        // finalized.
        _statement.release();
      }
    }.getLiveData();
  }
}
