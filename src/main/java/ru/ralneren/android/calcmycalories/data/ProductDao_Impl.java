/*
 * Stores and reads Product rows of products_table through Room. Each write method opens a
 * transaction, runs its prepared statement once per product and marks the transaction successful
 * only after every row is handled, so an exception part way rolls the whole call back. Reads bind
 * their arguments into a RoomSQLiteQuery and turn the cursor into Products with readProducts. The
 * one-off reads release the query at once. The LiveData reads keep their query for the life of the
 * LiveData and rerun it whenever products_table is invalidated. bindProduct is shared by the
 * insert and the update, so both bind the columns in the same order.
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
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class ProductDao_Impl implements ProductDao {
  /**
   * The database that every statement and query here runs on; its invalidation tracker drives the
   * LiveData reads.
   */
  private final RoomDatabase __db;

  /**
   * Each write adapter builds its statement when first needed and reuses it; the calling method
   * always wraps its use in a transaction.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProduct;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfProduct;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProduct;

  /**
   * Shared statement for deleteAll; it must be acquired before use and released afterwards, which
   * deleteAll does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ProductDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProduct = new EntityInsertionAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a product with id 0 is stored with a key the table
        // assigns rather than id 0. With OR REPLACE, a product whose id already exists overwrites
        // that row.
        return "INSERT OR REPLACE INTO `products_table`(`id`,`product_name`,`calories_quantity`,`group_id`,`user_notes`,`product_is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        bindProduct(stmt, value);
      }
    };
    this.__deletionAdapterOfProduct = new EntityDeletionOrUpdateAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `products_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        // Rows are matched by id alone; a product whose id is not stored deletes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfProduct = new EntityDeletionOrUpdateAdapter<Product>(__db) {
      @Override
      public String createQuery() {
        // The seventh placeholder is the WHERE id. SET writes the same id back, so the row keeps
        // its key. OR REPLACE removes a row that would break a uniqueness rule instead of failing
        // the update.
        return "UPDATE OR REPLACE `products_table` SET `id` = ?,`product_name` = ?,`calories_quantity` = ?,`group_id` = ?,`user_notes` = ?,`product_is_deleted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Product value) {
        bindProduct(stmt, value);
        // Index 7 comes after the six columns bindProduct fills.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM products_table";
        return _query;
      }
    };
  }

  /**
   * Binds the six columns in table order, as the insert and the update's SET both list them.
   */
  private static void bindProduct(SupportSQLiteStatement stmt, Product value) {
    // Each nullable property is bound as NULL when it is null, since bindString, bindDouble and
    // bindLong take no null.
    stmt.bindLong(1, value.getId());
    if (value.getName() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getName());
    }
    if (value.getCalories() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindDouble(3, value.getCalories());
    }
    if (value.getGroupId() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindLong(4, value.getGroupId());
    }
    if (value.getNotes() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getNotes());
    }
    // The flag is stored as 1 or 0; readProducts reads any nonzero value back as true.
    final int _tmp = value.isDeleted() ? 1 : 0;
    stmt.bindLong(6, _tmp);
  }

  @Override
  public long insert(final Product obj) {
    __db.beginTransaction();
    try {
      // Returns the row id of the new or replacing row; if this throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back.
      long _result = __insertionAdapterOfProduct.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<? extends Product> obj) {
    __db.beginTransaction();
    try {
      // One id per product, in the order of the input list.
      List<Long> _result = __insertionAdapterOfProduct.insertAndReturnIdsList(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Product... obj) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per product inside this one transaction, so either all
      // rows go or none do.
      __deletionAdapterOfProduct.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<? extends Product> obj) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfProduct.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Product... obj) {
    __db.beginTransaction();
    try {
      // Same pattern as delete: one update per product by id, committed together.
      __updateAdapterOfProduct.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final List<? extends Product> obj) {
    __db.beginTransaction();
    try {
      __updateAdapterOfProduct.handleMultiple(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released only after it ends, so the statement is
    // returned even when the delete throws.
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
  public LiveData<Product> loadProductWith(final long productId) {
    final String _sql = "SELECT * FROM products_table WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, productId);
    // compute runs off the main thread while the LiveData is active; invalidate from the observer
    // makes it run again and post a fresh value.
    return new ComputableLiveData<Product>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Product compute() {
        // The observer is registered on the first compute, not when the LiveData is made.
        // addWeakObserver holds it only weakly, so the _observer field keeps it alive as long as
        // this LiveData lives.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("products_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final List<Product> _list = readProducts(__db.query(_statement));
        // No row gives null, which the LiveData then emits.
        return _list.isEmpty() ? null : _list.get(0);
      }

      @Override
      protected void finalize() {
        // The bound query is reused by every compute, so it is given back only when the object is
        // collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public Product getProductWith(final long productId) {
    // Same query as loadProductWith, run once on the calling thread; returns null when no product
    // has this id.
    final String _sql = "SELECT * FROM products_table WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, productId);
    try {
      final List<Product> _list = readProducts(__db.query(_statement));
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      // Released after readProducts has read and closed the cursor.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Product>> loadAllProducts() {
    // Rows flagged deleted are left out. upper() makes the sort ignore case: without it "Banana"
    // (B is 66) would precede "apple" (a is 97), with it "APPLE" precedes "BANANA". SQLite's
    // built-in upper folds only ASCII letters.
    final String _sql = "SELECT * FROM products_table WHERE product_is_deleted = 0 ORDER BY upper(product_name) ASC";
    return liveProducts(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public LiveData<List<Product>> loadProductsFromGroup(final long groupId) {
    // Same filter and order as loadAllProducts, limited to one group; rows with a NULL group_id
    // never match.
    final String _sql = "SELECT * FROM products_table WHERE product_is_deleted = 0 AND group_id = ? ORDER BY upper(product_name) ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, groupId);
    return liveProducts(_statement);
  }

  @Override
  public LiveData<List<Product>> loadProductsFromList(final List<Long> productIds) {
    // One placeholder per id: "IN (?,?,?)" for three ids.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM products_table WHERE id IN (");
    // The placeholder count equals the list size. No product_is_deleted filter is applied here, so
    // deleted products are returned too, in no set order.
    final int _inputSize = productIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (Long _item : productIds) {
      // A null id binds NULL, which equals no id, so it adds no row.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return liveProducts(_statement);
  }

  @Override
  public List<Product> loadDeletedProducts() {
    // Keeps deleted products that no eating_table row refers to: the LEFT JOIN leaves
    // eating_table.product_id NULL only when no eating row matches. A deleted product that appears
    // in even one eating row is not returned.
    final String _sql = "SELECT products_table.* FROM products_table LEFT JOIN eating_table ON products_table.id = eating_table.product_id WHERE product_is_deleted = 1 AND eating_table.product_id is null";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    try {
      return readProducts(__db.query(_statement));
    } finally {
      _statement.release();
    }
  }

  /**
   * Reruns the statement whenever products_table changes, once something observes the LiveData.
   */
  private LiveData<List<Product>> liveProducts(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<List<Product>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Product> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("products_table") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Only changes to products_table trigger a rerun, with the same bound statement each time.
        return readProducts(__db.query(_statement));
      }

      @Override
      protected void finalize() {
        // The statement is owned by this LiveData and is released only when the object is
        // collected.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Reads every row into a Product and closes the cursor.
   */
  static List<Product> readProducts(final Cursor _cursor) {
    try {
      // Columns are found by name once per cursor, so the mapping does not depend on the column
      // order of SELECT *; a missing column throws.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("product_name");
      final int _cursorIndexOfCalories = _cursor.getColumnIndexOrThrow("calories_quantity");
      final int _cursorIndexOfGroupId = _cursor.getColumnIndexOrThrow("group_id");
      final int _cursorIndexOfNotes = _cursor.getColumnIndexOrThrow("user_notes");
      final int _cursorIndexOfIsDeleted = _cursor.getColumnIndexOrThrow("product_is_deleted");
      // Sized to the row count so the list does not have to grow.
      final List<Product> _result = new ArrayList<Product>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpName = _cursor.getString(_cursorIndexOfName);
        // isNull is checked first because getDouble and getLong return 0 for NULL; the String
        // columns come back as null on their own.
        final Double _tmpCalories = _cursor.isNull(_cursorIndexOfCalories) ? null : _cursor.getDouble(_cursorIndexOfCalories);
        final Long _tmpGroupId = _cursor.isNull(_cursorIndexOfGroupId) ? null : _cursor.getLong(_cursorIndexOfGroupId);
        final String _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final boolean _tmpIsDeleted = _cursor.getInt(_cursorIndexOfIsDeleted) != 0;
        _result.add(new Product(_tmpId,_tmpName,_tmpCalories,_tmpGroupId,_tmpNotes,_tmpIsDeleted));
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
