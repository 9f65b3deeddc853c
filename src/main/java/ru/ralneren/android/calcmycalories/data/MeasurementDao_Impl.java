/*
 * Stores and reads measurements_table rows through Room. The constructor builds insert, delete and
 * update adapters and a shared delete-all statement, and each write method runs inside one
 * transaction. Loaders bind arguments through bindDates or bindLong and hand the pooled query to
 * liveMeasurements for lists or liveMeasurement for a single row. Both of those recompute when
 * measurements_table changes and read rows through readMeasurements. Dates pass through
 * __dateConverter in both directions, and bindMeasurement serves both insert and update, so a
 * column change there affects both.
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
public class MeasurementDao_Impl extends MeasurementDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMeasurement;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMeasurement;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMeasurement;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Converts between Date and the Long held in measurement_date, for both written values and range
   * arguments.
   */
  private final CMCRoomDatabase.DateConverter __dateConverter = new CMCRoomDatabase.DateConverter();

  public MeasurementDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeasurement = new EntityInsertionAdapter<Measurement>(__db) {
      @Override
      public String createQuery() {
        // nullif maps an id of 0 to NULL so the database picks the key. A nonzero id that clashes
        // with an existing row has that row replaced under OR REPLACE.
        return "INSERT OR REPLACE INTO `measurements_table`(`id`,`measurement_type`,`main_value`,`additional_value`,`measurement_date`,`user_text`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Measurement value) {
        bindMeasurement(stmt, value);
      }
    };
    this.__deletionAdapterOfMeasurement = new EntityDeletionOrUpdateAdapter<Measurement>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `measurements_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Measurement value) {
        // Only the id decides which row is deleted.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMeasurement = new EntityDeletionOrUpdateAdapter<Measurement>(__db) {
      @Override
      public String createQuery() {
        // SET id and WHERE id both take getId(), so the row keeps its key; for id 4, positions 1
        // and 7 both get 4.
        return "UPDATE OR REPLACE `measurements_table` SET `id` = ?,`measurement_type` = ?,`main_value` = ?,`additional_value` = ?,`measurement_date` = ?,`user_text` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Measurement value) {
        bindMeasurement(stmt, value);
        // Position 7 is the WHERE id, after the six columns from bindMeasurement.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM measurements_table";
        return _query;
      }
    };
  }

  /**
   * Binds the six columns in table order; the date is stored as epoch milliseconds.
   */
  private void bindMeasurement(SupportSQLiteStatement stmt, Measurement value) {
    stmt.bindLong(1, value.getId());
    // Each boxed field is checked for null and bound as SQL NULL, because unboxing null would
    // throw.
    if (value.getType() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getType());
    }
    if (value.getValue() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindDouble(3, value.getValue());
    }
    if (value.getSubValue() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindDouble(4, value.getSubValue());
    }
    // A null Date comes back as a null Long and is stored as NULL.
    final Long _tmp = __dateConverter.fromDate(value.getDate());
    if (_tmp == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindLong(5, _tmp);
    }
    if (value.getText() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getText());
    }
  }

  @Override
  public long insert(final Measurement obj) {
    // The success mark is set only if the insert returns; endTransaction in finally commits or
    // rolls back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMeasurement.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Measurement> obj) {
    __db.beginTransaction();
    try {
      // Returns ids in list order, and the whole list commits or none of it does.
      List<Long> _result = __insertionAdapterOfMeasurement.insertAndReturnIdsList(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Measurement... obj) {
    __db.beginTransaction();
    try {
      // handleMultiple deletes once per element inside this transaction; an unmatched id changes
      // nothing.
      __deletionAdapterOfMeasurement.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Measurement> obj) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMeasurement.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Measurement... obj) {
    __db.beginTransaction();
    try {
      // A failure on any element rolls back the updates already made in this call.
      __updateAdapterOfMeasurement.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Measurement> obj) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMeasurement.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }


  @Override
  public void deleteAll() {
    // The statement is released in finally after the transaction ends so it can be reused even
    // after a failure.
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
  public LiveData<List<Measurement>> loadAllMeasurements() {
    // Newest first, unlike the range query below, which lists oldest first.
    final String _sql = "SELECT * FROM measurements_table ORDER BY measurement_date DESC";
    return liveMeasurements(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public LiveData<List<Measurement>> loadMeasurementsForDates(final Date startDate, final Date endDate) {
    // BETWEEN includes both bounds. A null bound binds NULL, which matches no rows.
    final String _sql = "SELECT * FROM measurements_table WHERE measurement_date BETWEEN ? AND ? ORDER BY measurement_date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindDates(_statement, startDate, endDate);
    return liveMeasurements(_statement);
  }

  @Override
  public LiveData<Measurement> loadValueForDatesWithType(final Date startDate, final Date endDate, final int type) {
    final String _sql = "SELECT * FROM measurements_table WHERE measurement_date BETWEEN ? AND ? AND measurement_type =? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // The dates fill positions 1 and 2, so the type goes at position 3.
    bindDates(_statement, startDate, endDate);
    _statement.bindLong(3, type);
    // Emits at most one matching row, or null when the range holds none of that type.
    return liveMeasurement(_statement);
  }

  @Override
  public LiveData<Measurement> loadMeasurementWith(final long measurementId) {
    final String _sql = "SELECT * FROM measurements_table WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, measurementId);
    return liveMeasurement(_statement);
  }

  /**
   * Start binds at position 1 and end at position 2; a null Date binds NULL.
   */
  private void bindDates(RoomSQLiteQuery _statement, Date startDate, Date endDate) {
    final Long _tmp = __dateConverter.fromDate(startDate);
    if (_tmp == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, _tmp);
    }
    final Long _tmp_1 = __dateConverter.fromDate(endDate);
    if (_tmp_1 == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, _tmp_1);
    }
  }

  /**
   * Shared by both list loaders; the observer is registered on the first compute only.
   */
  private LiveData<List<Measurement>> liveMeasurements(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<List<Measurement>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Measurement> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("measurements_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Registered weakly, so the _observer field keeps this observer alive for the LiveData's
          // lifetime.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return readMeasurements(__db.query(_statement));
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once this LiveData holder is garbage-collected.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Emits the first row, or null when none matches.
   */
  private LiveData<Measurement> liveMeasurement(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<Measurement>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Measurement compute() {
        if (_observer == null) {
          // Every change to measurements_table triggers a recompute, even when the single row
          // shown is unchanged.
          _observer = new InvalidationTracker.Observer("measurements_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final List<Measurement> _list = readMeasurements(__db.query(_statement));
        return _list.isEmpty() ? null : _list.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Maps each row to a Measurement and closes the cursor in finally, including when a column
   * lookup throws.
   */
  private List<Measurement> readMeasurements(final Cursor _cursor) {
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("measurement_type");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("main_value");
      final int _cursorIndexOfSubValue = _cursor.getColumnIndexOrThrow("additional_value");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("measurement_date");
      final int _cursorIndexOfText = _cursor.getColumnIndexOrThrow("user_text");
      final List<Measurement> _result = new ArrayList<Measurement>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        // Nullable numeric columns are checked with isNull so NULL maps to a Java null rather than
        // 0.
        final Integer _tmpType = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getInt(_cursorIndexOfType);
        final Double _tmpValue = _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getDouble(_cursorIndexOfValue);
        final Double _tmpSubValue = _cursor.isNull(_cursorIndexOfSubValue) ? null : _cursor.getDouble(_cursorIndexOfSubValue);
        // A NULL measurement_date is passed to the converter as a null Long.
        final Date _tmpDate = __dateConverter.toDate(_cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getLong(_cursorIndexOfDate));
        final String _tmpText = _cursor.getString(_cursorIndexOfText);
        _result.add(new Measurement(_tmpId,_tmpType,_tmpValue,_tmpSubValue,_tmpDate,_tmpText));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
