/*
 * Defines the app's Room database of products, foods, measurements, contents, product groups and
 * dates, reached through a lazily built process-wide singleton. getDatabase builds the instance,
 * stores it and keeps the application's AssetManager. A Room callback then launches IO-dispatcher
 * coroutines on the caller's scope against that stored instance. On first creation it seeds
 * groups, products and their nutrient contents from the bundled products.json asset. On every open
 * it removes the products that the product DAO reports as deleted.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.TypeConverter
import android.arch.persistence.room.TypeConverters
import android.content.Context
import android.content.res.AssetManager
import android.util.Log

import java.io.IOException
import java.util.Date

import kotlin.jvm.JvmField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import ru.ralneren.android.calcmycalories.product.ContentType

@Database(entities = [Product::class, Food::class, Measurement::class, Content::class, ProductGroup::class,
    TheDate::class], version = 1)
/**
 * Registers DateConverter so Date fields are stored as Long epoch milliseconds and read back as
 * Date.
 */
@TypeConverters(CMCRoomDatabase.DateConverter::class)
abstract class CMCRoomDatabase : RoomDatabase() {

    abstract fun theDateDao() : TheDateDao
    abstract fun productDao() : ProductDao
    abstract fun productGroupDao() : ProductGroupDao
    abstract fun foodDao() : FoodDao
    abstract fun measurementDao() : MeasurementDao
    abstract fun contentDao() : ContentDao

    class DateConverter {

        @TypeConverter
        fun fromDate(date: Date?) : Long? {
            // A null date stays null; otherwise the value is milliseconds since the epoch, so
            // Date(0) is stored as 0.
            return date?.time
        }

        @TypeConverter
        fun toDate(value: Long?) : Date? {
            // Inverse of fromDate: 0 becomes Date(0), and null stays null.
            return value?.let { Date(value) }
        }
    }

    companion object {
        @JvmField
        val TAG = "\uD83D\uDC49 " + CMCRoomDatabase::class.java.simpleName

        /**
         * Volatile lets the unsynchronized first read in getDatabase see an instance published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: CMCRoomDatabase? = null

        /**
         * Set by getDatabase and read by populateDatabase to open the asset; while null, the asset
         * read yields null.
         */
        var assetManager: AssetManager? = null

        fun getDatabase(context: Context, scope: CoroutineScope): CMCRoomDatabase {
            // The fast path returns the existing instance without locking; only the first callers
            // contend for the lock.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    CMCRoomDatabase::class.java,
                    "cmc_database.db"
                )
                    .addCallback(databaseCallback(scope))
                    .build()

                // Stored before the callbacks run, because onCreate and onOpen fetch their DAOs
                // through INSTANCE.
                INSTANCE = instance
                assetManager = context.applicationContext.assets
                instance
            }
        }

        /**
         * Reacts to Room's create and open events; DAO work is moved onto Dispatchers.IO because
         * the DAO calls block.
         */
        private class databaseCallback(private val scope: CoroutineScope) : RoomDatabase.Callback() {

            /**
             * Holds one parsed JSON row until its group row exists, since Product needs a
             * ProductGroup object.
             */
            private data class ProductEx(var name: String, var calories: Double, var group: String, var notes: String, var proteins: Double, var fatTotal: Double, var carbohydrates: Double, var glycemicIndex: Double)

            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)

                /**
                 * If INSTANCE is not yet set when Room creates the file, no seeding is launched.
                 */
                INSTANCE?.let { database ->
                    scope.launch(Dispatchers.IO) {
                        populateDatabase(database.productDao(), database.productGroupDao(), database.contentDao())
                    }
                }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)

                INSTANCE?.let { database ->
                    scope.launch(Dispatchers.IO) {
                        openDatabase(database.productDao(), database.productGroupDao(), database.contentDao())
                    }
                }
            }

            /**
             * Runs on every open, after creation too, so products returned by loadDeletedProducts
             * are physically removed each time.
             */
            fun openDatabase(productDao: ProductDao, groupDao: ProductGroupDao, contentDao: ContentDao) {
                productDao.loadDeletedProducts().let { products ->
                    if (products.isNotEmpty()) {
                        productDao.delete(products)
                    }
                }

            }

            @Throws(IOException::class)
            fun populateDatabase(productDao: ProductDao, groupDao: ProductGroupDao, contentDao: ContentDao) {
                // Clearing products and groups first keeps a repeated run from duplicating the
                // seed data.
                productDao.deleteAll()
                groupDao.deleteAllProductGroups()

                val file = assetManager?.open("products.json")?.bufferedReader()?.use { it.readText() }

                // Products keyed by group name; the "" entry holds products without a group
                val groupedProducts = mutableMapOf<String, MutableList<ProductEx>>(Pair("", mutableListOf()))

                try {
                    // Only the array under the "ru" key is read. Every element must carry all
                    // eight keys. A missing or mistyped key throws JSONException, which ends
                    // parsing, but rows already collected are still inserted.
                    JSONObject(file).let { jsonObject ->
                        if (jsonObject.has("ru")) {
                            val products = jsonObject.getJSONArray("ru")
                            // Rows are bucketed by their group string, e.g.
                            // {"name":"Apple","group":"Fruit",…} goes to groupedProducts["Fruit"],
                            // while a row with group "" joins the ungrouped bucket.
                            for (productIndex in 0 until products.length()) {
                                val product = products.getJSONObject(productIndex)
                                product.getString("name").let { productName ->
                                    product.getDouble("calories").let { productCalories ->
                                        product.getString("group").let { productGroup ->
                                            product.getString("notes").let { productNotes ->
                                                product.getDouble("proteins").let { productProteins ->
                                                    product.getDouble("fatTotal").let { productFatTotal ->
                                                        product.getDouble("carbohydrates").let { productCarbohydrates ->
                                                            product.getDouble("glycemicIndex").let { productGlycemicIndex ->
                                                                groupedProducts.getOrPut(
                                                                    productGroup,
                                                                    { mutableListOf<ProductEx>() })
                                                                    .add(
                                                                    ProductEx(
                                                                        productName,
                                                                        productCalories,
                                                                        productGroup,
                                                                        productNotes,
                                                                        productProteins,
                                                                        productFatTotal,
                                                                        productCarbohydrates,
                                                                        productGlycemicIndex
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch(e: JSONException){
                    // A parse failure is only logged under TAG; the insertion below still runs
                    // with whatever was gathered.
                    Log.d(TAG, e.localizedMessage)
                }

                if (groupedProducts.isNotEmpty()) {
                    // Each non-empty group name produces exactly one ProductGroup row, because the
                    // map already merged rows sharing that name.
                    groupedProducts.forEach { (productGroup, products) ->
                        if (productGroup != "") {
                            val group = ProductGroup(productGroup)
                            // The id returned by insert is written back so the products created
                            // below refer to the stored group.
                            group.id = groupDao.insert(group)

                            // Each product is inserted before its contents, and its new id is
                            // assigned, so the Content rows can point at it.
                            products.forEach { product ->
                                Product(product.name, product.calories, group, product.notes).let { newProduct ->
                                    newProduct.id = productDao.insert(newProduct)

                                    // Every product gets four Content rows: proteins, total fat,
                                    // carbohydrates and glycemic index, taken straight from the
                                    // JSON numbers.
                                    contentDao.insert(Content(newProduct, ContentType.Proteins, product.proteins))
                                    contentDao.insert(Content(newProduct, ContentType.FatTotal, product.fatTotal))
                                    contentDao.insert(Content(newProduct, ContentType.Carbohydrates, product.carbohydrates))
                                    contentDao.insert(Content(newProduct, ContentType.GlycemicIndex, product.glycemicIndex))
                                }
                            }
                        }
                    }

                    // Ungrouped products are inserted after all the grouped ones, with a null
                    // group and the same four Content rows each.
                    groupedProducts[""]?.forEach { product ->
                        Product(product.name, product.calories, null, product.notes).let { newProduct ->
                            newProduct.id = productDao.insert(newProduct)

                            contentDao.insert(Content(newProduct, ContentType.Proteins, product.proteins))
                            contentDao.insert(Content(newProduct, ContentType.FatTotal, product.fatTotal))
                            contentDao.insert(Content(newProduct, ContentType.Carbohydrates, product.carbohydrates))
                            contentDao.insert(Content(newProduct, ContentType.GlycemicIndex, product.glycemicIndex))
                        }
                    }
                }
            }
        }
    }
}
