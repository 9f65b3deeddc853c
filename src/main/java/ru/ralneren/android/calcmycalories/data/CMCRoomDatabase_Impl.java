/*
 * Sets up the app's SQLite store through Room. createOpenHelper wraps a delegate that creates,
 * drops and checks six tables, and turns on foreign keys each time the database opens.
 * createInvalidationTracker names the same six tables so change notices cover them, and
 * clearAllTables empties all of them in one transaction. Six accessors each build their DAO once,
 * on first call, passing this database to it; the DAO fields are shared state guarded by
 * double-checked locking on this instance.
 */
package ru.ralneren.android.calcmycalories.data;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database class: it overrides the parent's open-helper, tracker, clearing and
 * DAO-accessor methods, and every SQL table name used here appears in each of those places.
 */
@SuppressWarnings("unchecked")
public class CMCRoomDatabase_Impl extends CMCRoomDatabase {
  /**
   * Each of the six DAO fields is volatile, so a DAO assigned inside the synchronized block is
   * seen fully built by threads that read the field on the unlocked fast path.
   */
  private volatile ProductDao _productDao;

  private volatile FoodDao _foodDao;

  private volatile MeasurementDao _measurementDao;

  private volatile ContentDao _contentDao;

  private volatile ProductGroupDao _productGroupDao;

  private volatile TheDateDao _theDateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 1, and RoomOpenHelper calls its methods when the
    // file is created, opened or checked; the first string passed after the delegate is the same
    // value createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Products point at groups with ON DELETE CASCADE, and eating and contents rows point at
        // products the same way. Deleting group 3 therefore removes every product whose group_id
        // is 3 and then those products' eating and contents rows, but only while foreign keys are
        // on (see onOpen); product_is_deleted is NOT NULL, so every insert must supply it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `products_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_name` TEXT, `calories_quantity` REAL, `group_id` INTEGER, `user_notes` TEXT, `product_is_deleted` INTEGER NOT NULL, FOREIGN KEY(`group_id`) REFERENCES `product_groups_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Indexing the child column lets SQLite find a group's products for the cascade without
        // scanning the whole table; the two indexes below serve the same purpose for product_id.
        _db.execSQL("CREATE  INDEX `index_products_table_group_id` ON `products_table` (`group_id`)");
        // Each eating row refers to one product; meal and weight columns are nullable, and
        // food_date is stored as an INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `eating_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_id` INTEGER, `meal_number` INTEGER, `meal_name` TEXT, `food_weight` REAL, `food_date` INTEGER, FOREIGN KEY(`product_id`) REFERENCES `products_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_eating_table_product_id` ON `eating_table` (`product_id`)");
        // Measurements have no foreign key, so deleting products or groups never touches these
        // rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `measurements_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `measurement_type` INTEGER, `main_value` REAL, `additional_value` REAL, `measurement_date` INTEGER, `user_text` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contents_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `product_id` INTEGER, `content_type` INTEGER, `content_quantity` REAL, FOREIGN KEY(`product_id`) REFERENCES `products_table`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_contents_table_product_id` ON `contents_table` (`product_id`)");
        // parent_group_id carries no foreign key, so SQL does not check that it names an existing
        // group, and deleting a parent leaves its child groups in place.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `product_groups_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parent_group_id` INTEGER, `group_name` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `date_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `start_date` INTEGER NOT NULL, `end_date` INTEGER NOT NULL)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row in room_master_table, even when
        // this statement runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"541758d1b0a568f59ec91df5334397aa\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the six data tables are dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `products_table`");
        _db.execSQL("DROP TABLE IF EXISTS `eating_table`");
        _db.execSQL("DROP TABLE IF EXISTS `measurements_table`");
        _db.execSQL("DROP TABLE IF EXISTS `contents_table`");
        _db.execSQL("DROP TABLE IF EXISTS `product_groups_table`");
        _db.execSQL("DROP TABLE IF EXISTS `date_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks registered on the database builder get onCreate in registration order;
        // mCallbacks is null when none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open handle is stored in the inherited mDatabase before anything else runs on it.
        mDatabase = _db;
        // SQLite starts each connection with foreign keys off, so the CASCADE rules declared above
        // act only because this runs on every open.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // The invalidation tracker is set up on this connection before any user onOpen callback
        // runs.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with the live schema, table by
        // table; the first mismatch throws IllegalStateException, so later tables are not checked.
        // Column arguments are name, type, not-null flag and primary-key position: id is
        // ("INTEGER", true, 1), meaning not null and first key column, while product_is_deleted is
        // (true, 0), meaning not null and outside the key.
        final HashMap<String, TableInfo.Column> _columnsProductsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsProductsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsProductsTable.put("product_name", new TableInfo.Column("product_name", "TEXT", false, 0));
        _columnsProductsTable.put("calories_quantity", new TableInfo.Column("calories_quantity", "REAL", false, 0));
        _columnsProductsTable.put("group_id", new TableInfo.Column("group_id", "INTEGER", false, 0));
        _columnsProductsTable.put("user_notes", new TableInfo.Column("user_notes", "TEXT", false, 0));
        _columnsProductsTable.put("product_is_deleted", new TableInfo.Column("product_is_deleted", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProductsTable = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the parent table, the on-delete action, the on-update action,
        // the child columns and the parent columns, matching ON DELETE CASCADE ON UPDATE NO ACTION
        // in the CREATE statement.
        _foreignKeysProductsTable.add(new TableInfo.ForeignKey("product_groups_table", "CASCADE", "NO ACTION",Arrays.asList("group_id"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesProductsTable = new HashSet<TableInfo.Index>(1);
        // The false flag marks the index as non-unique, as created by the plain CREATE INDEX.
        _indicesProductsTable.add(new TableInfo.Index("index_products_table_group_id", false, Arrays.asList("group_id")));
        final TableInfo _infoProductsTable = new TableInfo("products_table", _columnsProductsTable, _foreignKeysProductsTable, _indicesProductsTable);
        // TableInfo.read builds the same structure from the open database, and equals compares
        // columns, foreign keys and indices together.
        final TableInfo _existingProductsTable = TableInfo.read(_db, "products_table");
        if (! _infoProductsTable.equals(_existingProductsTable)) {
          throw new IllegalStateException("Migration didn't properly handle products_table(ru.ralneren.android.calcmycalories.data.Product).\n"
                  + " Expected:\n" + _infoProductsTable + "\n"
                  + " Found:\n" + _existingProductsTable);
        }
        // The eating table must carry the product_id cascade key and its index, exactly as
        // created.
        final HashMap<String, TableInfo.Column> _columnsEatingTable = new HashMap<String, TableInfo.Column>(6);
        _columnsEatingTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEatingTable.put("product_id", new TableInfo.Column("product_id", "INTEGER", false, 0));
        _columnsEatingTable.put("meal_number", new TableInfo.Column("meal_number", "INTEGER", false, 0));
        _columnsEatingTable.put("meal_name", new TableInfo.Column("meal_name", "TEXT", false, 0));
        _columnsEatingTable.put("food_weight", new TableInfo.Column("food_weight", "REAL", false, 0));
        _columnsEatingTable.put("food_date", new TableInfo.Column("food_date", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEatingTable = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysEatingTable.add(new TableInfo.ForeignKey("products_table", "CASCADE", "NO ACTION",Arrays.asList("product_id"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesEatingTable = new HashSet<TableInfo.Index>(1);
        _indicesEatingTable.add(new TableInfo.Index("index_eating_table_product_id", false, Arrays.asList("product_id")));
        final TableInfo _infoEatingTable = new TableInfo("eating_table", _columnsEatingTable, _foreignKeysEatingTable, _indicesEatingTable);
        final TableInfo _existingEatingTable = TableInfo.read(_db, "eating_table");
        if (! _infoEatingTable.equals(_existingEatingTable)) {
          throw new IllegalStateException("Migration didn't properly handle eating_table(ru.ralneren.android.calcmycalories.data.Food).\n"
                  + " Expected:\n" + _infoEatingTable + "\n"
                  + " Found:\n" + _existingEatingTable);
        }
        // Empty foreign-key and index sets match the unconstrained CREATE for measurements_table;
        // any extra key or index in the live table would fail the check.
        final HashMap<String, TableInfo.Column> _columnsMeasurementsTable = new HashMap<String, TableInfo.Column>(6);
        _columnsMeasurementsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMeasurementsTable.put("measurement_type", new TableInfo.Column("measurement_type", "INTEGER", false, 0));
        _columnsMeasurementsTable.put("main_value", new TableInfo.Column("main_value", "REAL", false, 0));
        _columnsMeasurementsTable.put("additional_value", new TableInfo.Column("additional_value", "REAL", false, 0));
        _columnsMeasurementsTable.put("measurement_date", new TableInfo.Column("measurement_date", "INTEGER", false, 0));
        _columnsMeasurementsTable.put("user_text", new TableInfo.Column("user_text", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeasurementsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeasurementsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeasurementsTable = new TableInfo("measurements_table", _columnsMeasurementsTable, _foreignKeysMeasurementsTable, _indicesMeasurementsTable);
        final TableInfo _existingMeasurementsTable = TableInfo.read(_db, "measurements_table");
        if (! _infoMeasurementsTable.equals(_existingMeasurementsTable)) {
          throw new IllegalStateException("Migration didn't properly handle measurements_table(ru.ralneren.android.calcmycalories.data.Measurement).\n"
                  + " Expected:\n" + _infoMeasurementsTable + "\n"
                  + " Found:\n" + _existingMeasurementsTable);
        }
        final HashMap<String, TableInfo.Column> _columnsContentsTable = new HashMap<String, TableInfo.Column>(4);
        _columnsContentsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsContentsTable.put("product_id", new TableInfo.Column("product_id", "INTEGER", false, 0));
        _columnsContentsTable.put("content_type", new TableInfo.Column("content_type", "INTEGER", false, 0));
        _columnsContentsTable.put("content_quantity", new TableInfo.Column("content_quantity", "REAL", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContentsTable = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysContentsTable.add(new TableInfo.ForeignKey("products_table", "CASCADE", "NO ACTION",Arrays.asList("product_id"),Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesContentsTable = new HashSet<TableInfo.Index>(1);
        _indicesContentsTable.add(new TableInfo.Index("index_contents_table_product_id", false, Arrays.asList("product_id")));
        final TableInfo _infoContentsTable = new TableInfo("contents_table", _columnsContentsTable, _foreignKeysContentsTable, _indicesContentsTable);
        final TableInfo _existingContentsTable = TableInfo.read(_db, "contents_table");
        if (! _infoContentsTable.equals(_existingContentsTable)) {
          throw new IllegalStateException("Migration didn't properly handle contents_table(ru.ralneren.android.calcmycalories.data.Content).\n"
                  + " Expected:\n" + _infoContentsTable + "\n"
                  + " Found:\n" + _existingContentsTable);
        }
        // Only three columns are expected for groups, with no key or index on parent_group_id.
        final HashMap<String, TableInfo.Column> _columnsProductGroupsTable = new HashMap<String, TableInfo.Column>(3);
        _columnsProductGroupsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsProductGroupsTable.put("parent_group_id", new TableInfo.Column("parent_group_id", "INTEGER", false, 0));
        _columnsProductGroupsTable.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProductGroupsTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProductGroupsTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProductGroupsTable = new TableInfo("product_groups_table", _columnsProductGroupsTable, _foreignKeysProductGroupsTable, _indicesProductGroupsTable);
        final TableInfo _existingProductGroupsTable = TableInfo.read(_db, "product_groups_table");
        if (! _infoProductGroupsTable.equals(_existingProductGroupsTable)) {
          throw new IllegalStateException("Migration didn't properly handle product_groups_table(ru.ralneren.android.calcmycalories.data.ProductGroup).\n"
                  + " Expected:\n" + _infoProductGroupsTable + "\n"
                  + " Found:\n" + _existingProductGroupsTable);
        }
        // start_date and end_date are expected not-null here, mirroring NOT NULL in the CREATE.
        final HashMap<String, TableInfo.Column> _columnsDateTable = new HashMap<String, TableInfo.Column>(3);
        _columnsDateTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDateTable.put("start_date", new TableInfo.Column("start_date", "INTEGER", true, 0));
        _columnsDateTable.put("end_date", new TableInfo.Column("end_date", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDateTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDateTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDateTable = new TableInfo("date_table", _columnsDateTable, _foreignKeysDateTable, _indicesDateTable);
        final TableInfo _existingDateTable = TableInfo.read(_db, "date_table");
        if (! _infoDateTable.equals(_existingDateTable)) {
          throw new IllegalStateException("Migration didn't properly handle date_table(ru.ralneren.android.calcmycalories.data.TheDate).\n"
                  + " Expected:\n" + _infoDateTable + "\n"
                  + " Found:\n" + _existingDateTable);
        }
      }
    }, "541758d1b0a568f59ec91df5334397aa", "6d879029be11a7f3069623374938374b");
    // The file name, context and helper factory all come from the configuration passed in; the
    // callback is what connects the delegate above to the helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory builds the helper but does not open the file; the delegate's methods run later,
    // when the database is first opened.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Tables named here are the ones whose writes are reported to observers, so a new table must
    // be added here as well as in createAllTables.
    return new InvalidationTracker(this, "products_table","eating_table","measurements_table","contents_table","product_groups_table","date_table");
  }

  @Override
  public void clearAllTables() {
    // Clearing does blocking disk work, so it is refused on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // Deferred checks run at commit, when all six tables are empty, so none of them can fail.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      _db.execSQL("DELETE FROM `products_table`");
      _db.execSQL("DELETE FROM `eating_table`");
      _db.execSQL("DELETE FROM `measurements_table`");
      _db.execSQL("DELETE FROM `contents_table`");
      _db.execSQL("DELETE FROM `product_groups_table`");
      _db.execSQL("DELETE FROM `date_table`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if a delete throws; without setTransactionSuccessful it rolls
      // back, and keys are switched back on only on the path that turned them off.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // The checkpoint copies write-ahead-log pages into the main file before VACUUM; the returned
      // cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller still holds an outer
      // one; otherwise it rebuilds the file to release the space the deletes freed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ProductDao productDao() {
    // Fast path: once set, the field is returned without locking.
    if (_productDao != null) {
      return _productDao;
    } else {
      synchronized(this) {
        // Re-checking under the lock stops two threads that both saw null from building two DAOs;
        // the second one returns the first one's instance.
        if(_productDao == null) {
          _productDao = new ProductDao_Impl(this);
        }
        return _productDao;
      }
    }
  }

  @Override
  public FoodDao foodDao() {
    // Same one-instance pattern as productDao, built on first call and then reused.
    if (_foodDao != null) {
      return _foodDao;
    } else {
      synchronized(this) {
        if(_foodDao == null) {
          _foodDao = new FoodDao_Impl(this);
        }
        return _foodDao;
      }
    }
  }

  @Override
  public MeasurementDao measurementDao() {
    // Built once and reused, with the lock taken only while the field is still null.
    if (_measurementDao != null) {
      return _measurementDao;
    } else {
      synchronized(this) {
        if(_measurementDao == null) {
          _measurementDao = new MeasurementDao_Impl(this);
        }
        return _measurementDao;
      }
    }
  }

  @Override
  public ContentDao contentDao() {
    // Lazily built like the other accessors, and shares the single lock on this database instance.
    if (_contentDao != null) {
      return _contentDao;
    } else {
      synchronized(this) {
        if(_contentDao == null) {
          _contentDao = new ContentDao_Impl(this);
        }
        return _contentDao;
      }
    }
  }

  @Override
  public ProductGroupDao productGroupDao() {
    // Same double-checked initialisation; every accessor locks on this same object, so building
    // one DAO briefly blocks building another.
    if (_productGroupDao != null) {
      return _productGroupDao;
    } else {
      synchronized(this) {
        if(_productGroupDao == null) {
          _productGroupDao = new ProductGroupDao_Impl(this);
        }
        return _productGroupDao;
      }
    }
  }

  @Override
  public TheDateDao theDateDao() {
    // Last of the six accessors, following the same double-checked pattern against the volatile
    // field.
    if (_theDateDao != null) {
      return _theDateDao;
    } else {
      synchronized(this) {
        if(_theDateDao == null) {
          _theDateDao = new TheDateDao_Impl(this);
        }
        return _theDateDao;
      }
    }
  }
}
