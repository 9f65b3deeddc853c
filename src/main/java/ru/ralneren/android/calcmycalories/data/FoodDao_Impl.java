/*
 * Stores and reads eating_table rows, some joined with products_table. The constructor builds
 * insert, delete and update adapters and a shared delete-all statement. The write methods wrap
 * these in transactions. Loaders bind their arguments, then pass a pooled query to liveFoods or
 * liveEatings, or build their own LiveData. That LiveData recomputes when an observed table
 * changes. Dates travel through __dateConverter both ways, and bindDates always fills positions 1
 * and 2, so range queries put any extra argument at position 3. getLastWeightForProduct is the one
 * synchronous read.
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
public class FoodDao_Impl implements FoodDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfFood;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfFood;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfFood;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Converts Date to and from the Long stored in food_date. It is used both when binding writes
   * and range arguments and when reading rows.
   */
  private final CMCRoomDatabase.DateConverter __dateConverter = new CMCRoomDatabase.DateConverter();

  public FoodDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFood = new EntityInsertionAdapter<Food>(__db) {
      @Override
      public String createQuery() {
        // nullif maps an id of 0 to NULL, leaving the new key to the database. A nonzero id that
        // collides with an existing row is replaced under OR REPLACE.
        return "INSERT OR REPLACE INTO `eating_table`(`id`,`product_id`,`meal_number`,`meal_name`,`food_weight`,`food_date`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Food value) {
        bindFood(stmt, value);
      }
    };
    this.__deletionAdapterOfFood = new EntityDeletionOrUpdateAdapter<Food>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `eating_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Food value) {
        // Only the id is bound, so the remaining fields do not affect which row is deleted.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfFood = new EntityDeletionOrUpdateAdapter<Food>(__db) {
      @Override
      public String createQuery() {
        // Both SET id and WHERE id take getId(), so the row keeps its key; position 7 is the WHERE
        // clause.
        return "UPDATE OR REPLACE `eating_table` SET `id` = ?,`product_id` = ?,`meal_number` = ?,`meal_name` = ?,`food_weight` = ?,`food_date` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Food value) {
        bindFood(stmt, value);
        // bindFood has filled positions 1 to 6, and position 7 is the WHERE id.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM eating_table";
        return _query;
      }
    };
  }

  /**
   * Binds the six columns in table order; the date is stored as epoch milliseconds.
   */
  private void bindFood(SupportSQLiteStatement stmt, Food value) {
    stmt.bindLong(1, value.getId());
    // A null boxed field is bound as SQL NULL instead of being unboxed, which would throw.
    if (value.getProductId() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindLong(2, value.getProductId());
    }
    if (value.getMealNumber() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindLong(3, value.getMealNumber());
    }
    if (value.getMealName() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getMealName());
    }
    if (value.getWeight() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindDouble(5, value.getWeight());
    }
    // A null Date arrives here as a null Long and is stored as NULL.
    final Long _tmp = __dateConverter.fromDate(value.getDate());
    if (_tmp == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindLong(6, _tmp);
    }
  }

  @Override
  public long insert(final Food obj) {
    // The success mark is set only if the insert returns normally; endTransaction in finally
    // commits or rolls back accordingly.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFood.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Food> obj) {
    __db.beginTransaction();
    try {
      // One id is returned per element in list order, and the batch commits together or not at
      // all.
      List<Long> _result = __insertionAdapterOfFood.insertAndReturnIdsList(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Food... obj) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per element inside this transaction, and an unmatched
      // id changes nothing.
      __deletionAdapterOfFood.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Food> obj) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfFood.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Food... obj) {
    __db.beginTransaction();
    try {
      // Each element is updated by its id within one transaction, so a failure part way rolls back
      // every earlier update.
      __updateAdapterOfFood.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Food> obj) {
    __db.beginTransaction();
    try {
      __updateAdapterOfFood.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is released in finally after the transaction ends, so it can be reused even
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
  public LiveData<List<Food>> loadAllFoods() {
    final String _sql = "SELECT * FROM eating_table ORDER BY food_date ASC";
    return liveFoods(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public LiveData<List<Eating>> loadAllEatings() {
    // The join is written in the WHERE clause, so an eating row whose product_id has no
    // products_table row, or is NULL, is left out.
    final String _sql = "SELECT eating_table.id, product_id, meal_number, meal_name, food_weight, food_date, product_name, calories_quantity FROM eating_table, products_table WHERE products_table.id == eating_table.product_id ORDER BY food_date ASC";
    return liveEatings(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public LiveData<List<Food>> loadFoodsForDates(final Date startDate, final Date endDate) {
    // BETWEEN includes both ends. If either bound date is null it binds NULL, the comparison is
    // never true, and the list is empty.
    final String _sql = "SELECT eating_table.* FROM eating_table WHERE food_date BETWEEN ? AND ? ORDER BY meal_number ASC, food_date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindDates(_statement, startDate, endDate);
    return liveFoods(_statement);
  }

  @Override
  public LiveData<List<Eating>> loadEatingsForDates(final Date startDate, final Date endDate) {
    // The inner join drops eating rows without a matching product, and rows are ordered by meal
    // and then by time within the range.
    final String _sql = "SELECT eating_table.*, product_name, calories_quantity  FROM eating_table INNER JOIN products_table ON products_table.id =product_id WHERE food_date BETWEEN ? AND ? ORDER BY meal_number ASC, food_date ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindDates(_statement, startDate, endDate);
    return liveEatings(_statement);
  }

  @Override
  public LiveData<List<Product>> loadProductsForDates(final Date startDate, final Date endDate, final int totalCount) {
    // The inner query keeps one row per product eaten in the range, with its latest food_date. For
    // example, rows (A, 10), (A, 30), (B, 20) give A with 30 and B with 20. product_id is renamed
    // to id so the columns line up with a products row. LIMIT takes totalCount, and in SQLite a
    // negative limit means no limit.
    final String _sql = "SELECT product_id as id , product_name, calories_quantity, group_id, user_notes, product_is_deleted FROM (SELECT product_id, MAX(food_date) as food_date FROM eating_table WHERE food_date BETWEEN ? AND ? GROUP BY product_id ORDER BY food_date DESC) INNER JOIN products_table ON product_id = products_table.id LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    bindDates(_statement, startDate, endDate);
    // Position 3 follows the two dates bound by bindDates.
    _statement.bindLong(3, totalCount);
    return new ComputableLiveData<List<Product>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Product> compute() {
        if (_observer == null) {
          // Both tables are observed because eating rows pick which products appear, while
          // products_table supplies their details.
          _observer = new InvalidationTracker.Observer("eating_table", "products_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Row mapping is delegated to ProductDao_Impl.readProducts.
        return ProductDao_Impl.readProducts(__db.query(_statement));
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Food> loadFoodWith(final long foodId) {
    // LIMIT 1 reads at most one row even though id is matched by equality.
    final String _sql = "SELECT * FROM eating_table WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, foodId);
    return new ComputableLiveData<Food>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Food compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("eating_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Registered weakly, so the _observer field is what keeps this observer alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final List<Food> _list = readFoods(__db.query(_statement));
        // Emits null when no row has that id, for example after the food is deleted.
        return _list.isEmpty() ? null : _list.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public double getLastWeightForProduct(final long productId) {
    // Runs immediately on the calling thread rather than through LiveData, and returns the weight
    // from the newest row for the product.
    final String _sql = "SELECT food_weight FROM eating_table WHERE product_id = ? ORDER BY food_date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, productId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // No row, or a NULL weight, gives 0.
      return _cursor.moveToFirst() ? _cursor.getDouble(0) : 0;
    } finally {
      _cursor.close();
      // The cursor is closed before the query goes back to its pool, since the cursor was produced
      // from it.
      _statement.release();
    }
  }

  /**
   * Binds start at position 1 and end at position 2; a null Date binds NULL.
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
   * Shared by loadAllFoods and loadFoodsForDates. Only eating_table is watched because the result
   * has no product columns.
   */
  private LiveData<List<Food>> liveFoods(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<List<Food>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Food> compute() {
        if (_observer == null) {
          // The observer is created on the first compute only, so recomputes do not register it
          // twice.
          _observer = new InvalidationTracker.Observer("eating_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        return readFoods(__db.query(_statement));
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once this LiveData holder is garbage-collected.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * The joined rows change with either table, so both are observed.
   */
  private LiveData<List<Eating>> liveEatings(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<List<Eating>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Eating> compute() {
        if (_observer == null) {
          // Observes both tables, because a product rename or calorie change alters the joined
          // rows without touching eating_table.
          _observer = new InvalidationTracker.Observer("eating_table", "products_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow throws if a column is absent from the query result; the finally
          // block still closes the cursor.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
          final int _cursorIndexOfMealNumber = _cursor.getColumnIndexOrThrow("meal_number");
          final int _cursorIndexOfMealName = _cursor.getColumnIndexOrThrow("meal_name");
          final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("food_weight");
          final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("food_date");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("product_name");
          final int _cursorIndexOfCalories = _cursor.getColumnIndexOrThrow("calories_quantity");
          final List<Eating> _result = new ArrayList<Eating>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            // Nullable numeric columns are checked with isNull so that NULL becomes a Java null
            // rather than 0.
            final Long _tmpProductId = _cursor.isNull(_cursorIndexOfProductId) ? null : _cursor.getLong(_cursorIndexOfProductId);
            final Integer _tmpMealNumber = _cursor.isNull(_cursorIndexOfMealNumber) ? null : _cursor.getInt(_cursorIndexOfMealNumber);
            final String _tmpMealName = _cursor.getString(_cursorIndexOfMealName);
            final Double _tmpWeight = _cursor.isNull(_cursorIndexOfWeight) ? null : _cursor.getDouble(_cursorIndexOfWeight);
            // A NULL food_date is passed to the converter as a null Long.
            final Date _tmpDate = __dateConverter.toDate(_cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getLong(_cursorIndexOfDate));
            final String _tmpName = _cursor.getString(_cursorIndexOfName);
            final Double _tmpCalories = _cursor.isNull(_cursorIndexOfCalories) ? null : _cursor.getDouble(_cursorIndexOfCalories);
            _result.add(new Eating(_tmpId,_tmpProductId,_tmpMealNumber,_tmpMealName,_tmpWeight,_tmpDate,_tmpName,_tmpCalories));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Maps every remaining row of the cursor to a Food and closes the cursor in finally, so callers
   * must not use the cursor afterwards.
   */
  private List<Food> readFoods(final Cursor _cursor) {
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("product_id");
      final int _cursorIndexOfMealNumber = _cursor.getColumnIndexOrThrow("meal_number");
      final int _cursorIndexOfMealName = _cursor.getColumnIndexOrThrow("meal_name");
      final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("food_weight");
      final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("food_date");
      // The list is sized from the row count to avoid regrowth while filling.
      final List<Food> _result = new ArrayList<Food>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpProductId = _cursor.isNull(_cursorIndexOfProductId) ? null : _cursor.getLong(_cursorIndexOfProductId);
        final Integer _tmpMealNumber = _cursor.isNull(_cursorIndexOfMealNumber) ? null : _cursor.getInt(_cursorIndexOfMealNumber);
        final String _tmpMealName = _cursor.getString(_cursorIndexOfMealName);
        final Double _tmpWeight = _cursor.isNull(_cursorIndexOfWeight) ? null : _cursor.getDouble(_cursorIndexOfWeight);
        final Date _tmpDate = __dateConverter.toDate(_cursor.isNull(_cursorIndexOfDate) ? null : _cursor.getLong(_cursorIndexOfDate));
        _result.add(new Food(_tmpId,_tmpProductId,_tmpMealNumber,_tmpMealName,_tmpWeight,_tmpDate));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
