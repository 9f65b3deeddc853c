/*
 * Wraps six DAOs behind one repository. Its suspend methods pass each write or one-shot read
 * straight to the matching DAO. Its LiveData properties expose queries. Most of those queries are
 * driven by MutableLiveData inputs: when a caller sets eatingActualDay, productId,
 * measurementsActualDay, measurementsRangeOfDates, measurementId or recentConstraints,
 * Transformations.switchMap runs a new DAO query and swaps the source its observers see. Date
 * inputs are widened to the start and end of their day before they reach a query. The suspend
 * methods can only be called from a coroutine and are marked @WorkerThread.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations
import android.support.annotation.WorkerThread
import java.util.Date
import ru.ralneren.android.calcmycalories.endOfDay
import ru.ralneren.android.calcmycalories.measurement.MeasurementType
import ru.ralneren.android.calcmycalories.startOfDay

/**
 * Repository giving access to the app's data through the DAOs,
 * which are declared as private properties in the constructor.
 */
class CMCRepository(private val productDao: ProductDao,
                    private val productGroupDao: ProductGroupDao,
                    private val foodDao: FoodDao,
                    private val contentDao: ContentDao,
                    private val measurementDao: MeasurementDao,
                    private val theDateDao: TheDateDao) {

    /**
     * Mutating startDate or endDate after the range is set on measurementsRangeOfDates does not
     * rerun the query. A new value must be set on the MutableLiveData for switchMap to react.
     */
    data class DayRange(var startDate:Date, var endDate:Date)

    @WorkerThread
    suspend fun insert(product: Product) = productDao.insert(product)
    @WorkerThread
    suspend fun insertProducts(products: List<Product>) = productDao.insert(products)
    // Products are only marked as deleted, not removed from the database
    @WorkerThread
    suspend fun delete(product: Product) {
        /**
         * The flag is written onto the caller's own instance, so that object stays marked deleted
         * even if the update call fails. Only update is called, so the row keeps all its other
         * columns.
         */
        product.isDeleted = true
        return productDao.update(product)
    }
    @WorkerThread
    suspend fun deleteProducts(products: List<Product>) {
        // Every product is flagged first, then the whole list goes to the DAO in a single update
        // call.
        products.forEach { product -> product.isDeleted=true }
        return productDao.update(products)
    }
    @WorkerThread
    suspend fun update(product: Product) = productDao.update(product)
    @WorkerThread
    suspend fun updateProducts(products: List<Product>) = productDao.update(products)

    @WorkerThread
    suspend fun insert(food: Food) = foodDao.insert(food)
    @WorkerThread
    suspend fun insertFoods(foods: List<Food>) = foodDao.insert(foods)
    /**
     * Unlike products, foods are passed to the DAO's delete and get no soft-delete flag.
     */
    @WorkerThread
    suspend fun delete(food: Food) = foodDao.delete(food)
    @WorkerThread
    suspend fun deleteFoods(foods: List<Food>) = foodDao.delete(foods)
    @WorkerThread
    suspend fun update(food: Food) = foodDao.update(food)
    @WorkerThread
    suspend fun updateFoods(foods: List<Food>) = foodDao.update(foods)

    @WorkerThread
    suspend fun insert(productGroup: ProductGroup) = productGroupDao.insert(productGroup)
    @WorkerThread
    suspend fun insertProductGroups(productGroups: List<ProductGroup>) = productGroupDao.insert(productGroups)
    @WorkerThread
    suspend fun delete(productGroup: ProductGroup) = productGroupDao.delete(productGroup)
    @WorkerThread
    suspend fun deleteProductGroups(productGroups: List<ProductGroup>) = productGroupDao.delete(productGroups)
    @WorkerThread
    suspend fun update(productGroup: ProductGroup) = productGroupDao.update(productGroup)
    @WorkerThread
    suspend fun updateProductGroups(productGroups: List<ProductGroup>) = productGroupDao.update(productGroups)

    @WorkerThread
    suspend fun insert(content: Content) = contentDao.insert(content)
    @WorkerThread
    suspend fun insertContents(contents: List<Content>) = contentDao.insert(contents)
    @WorkerThread
    suspend fun delete(content: Content) = contentDao.delete(content)
    @WorkerThread
    suspend fun deleteContents(contents: List<Content>) = contentDao.delete(contents)
    @WorkerThread
    suspend fun update(content: Content) = contentDao.update(content)
    @WorkerThread
    suspend fun updateContents(contents: List<Content>) = contentDao.update(contents)

    @WorkerThread
    suspend fun insert(measurement: Measurement) = measurementDao.insert(measurement)
    @WorkerThread
    suspend fun insertMeasurements(measurements: List<Measurement>) = measurementDao.insert(measurements)
    @WorkerThread
    suspend fun delete(measurement: Measurement) = measurementDao.delete(measurement)
    @WorkerThread
    suspend fun deleteMeasurements(measurements: List<Measurement>) = measurementDao.delete(measurements)
    @WorkerThread
    suspend fun update(measurement: Measurement) = measurementDao.update(measurement)
    @WorkerThread
    suspend fun updateMeasurements(measurements: List<Measurement>) = measurementDao.update(measurements)
    @WorkerThread
    suspend fun deleteAllMeasurements() = measurementDao.deleteAll()

    @WorkerThread
    suspend fun insert(theDate: TheDate) = theDateDao.insert(theDate)
    @WorkerThread
    suspend fun delete(theDate: TheDate) = theDateDao.delete(theDate)
    @WorkerThread
    suspend fun update(theDate: TheDate) = theDateDao.update(theDate)

    /**
     * These reads return their result directly to the suspended caller, unlike the observable
     * LiveData properties below.
     */
    @WorkerThread
    suspend fun getProductWith(id:Long) = productDao.getProductWith(id)
    @WorkerThread
    suspend fun getLastWeightForProduct(id: Long) = foodDao.getLastWeightForProduct(id)

    /**
     * Each of these properties is built once, when the repository is constructed. Every observer
     * then shares the same LiveData instance.
     */
    val allProducts = productDao.loadAllProducts()

    val allProductGroups: LiveData<List<ProductGroup>> = productGroupDao.loadAllProductGroups() as LiveData<List<ProductGroup>>

    val allFoods: LiveData<List<Food>> = foodDao.loadAllFoods()

    val allContents: LiveData<List<Content>> = contentDao.loadAllContents()

    val allMeasurements: LiveData<List<Measurement>> = measurementDao.loadAllMeasurements()

    /**
     * This starts with no value, so recentProducts emits nothing until a RecentConstraints is set.
     * Its startDate, endDate and totalCount go unchanged into the DAO query.
     */
    var recentConstraints: MutableLiveData<RecentConstraints> = MutableLiveData<RecentConstraints>()

    var recentProducts: LiveData<List<Product>> = Transformations.switchMap(recentConstraints) { recentConstraints ->
        foodDao.loadProductsForDates(recentConstraints.startDate, recentConstraints.endDate, recentConstraints.totalCount)
    }

    var eatingActualDay = MutableLiveData<Date>()

    /**
     * For example, setting 14:30 on some day queries from that day's startOfDay() to its
     * endOfDay(). The time of day has no effect.
     */
    var dayEating: LiveData<List<Eating>> = Transformations.switchMap(eatingActualDay) { dayToLoad ->
        foodDao.loadEatingsForDates(dayToLoad.startOfDay(), dayToLoad.endOfDay())
    }

    /**
     * Both this and dayEating switch on eatingActualDay, so setting one date refreshes both. The
     * type is matched by enum ordinal, so reordering MeasurementType would change which stored
     * rows match MAXCALORIES.
     */
    var maxCaloriesMeasurement: LiveData<Measurement?> = Transformations.switchMap(eatingActualDay) { dayToLoad ->
        measurementDao.loadValueForDatesWithType(dayToLoad.startOfDay(), dayToLoad.endOfDay(), MeasurementType.MAXCALORIES.ordinal)
    }

    var productId= MutableLiveData<Long>()
    /**
     * Each new productId drops the previous product query and observes loadProductWith for the new
     * id.
     */
    val product: LiveData<Product> = Transformations.switchMap(productId){ aProductId ->
        productDao.loadProductWith(aProductId)
    }
    
    /**
     * This is kept apart from eatingActualDay, so the measurement day and the eating day can be
     * chosen independently.
     */
    var measurementsActualDay = MutableLiveData<Date>()

    var dayMeasurements: LiveData<List<Measurement>> = Transformations.switchMap(measurementsActualDay) { dayToLoad ->
        measurementDao.loadMeasurementsForDates(dayToLoad.startOfDay(), dayToLoad.endOfDay())
    }

    var measurementsRangeOfDates = MutableLiveData<DayRange>()

    /**
     * Both ends are widened. A range whose start and end fall on the same day covers that whole
     * day, from its startOfDay() to its endOfDay().
     */
    var rangeMeasurements: LiveData<List<Measurement>> = Transformations.switchMap(measurementsRangeOfDates) { dayRange ->
        measurementDao.loadMeasurementsForDates(dayRange.startDate.startOfDay(), dayRange.endDate.endOfDay())
    }

    var measurementId= MutableLiveData<Long>()

    /**
     * The value is nullable, so observers must handle the case where no measurement matches the
     * id.
     */
    val measurement: LiveData<Measurement?> = Transformations.switchMap(measurementId){ aMeasurementId ->
        measurementDao.loadMeasurementWith(aMeasurementId)
    }

    companion object {
        /**
         * This value lives in the companion, so every repository instance shares it. It starts at
         * 1, and nothing in this class changes it.
         */
        private var actualDayId:Long = 1

        /**
         * This exposes actualDayId read-only, so callers can read the id but cannot set it.
         */
        val ACTUAL_DAY_ID: Long
            get() = actualDayId

    }

}
