/*
 * Keeps the app's settings in a private SharedPreferences file and exposes them as typed
 * properties on one process-wide instance. Each getter checks whether its key exists and, if it
 * does not, writes a default and returns it, so the first read seeds the store. All reads and
 * writes go through private helpers that use the companion's shared mPreferences, which stays null
 * until initFrom runs. Before that, contains reports false, reads return fallbacks and writes do
 * nothing, so every getter returns its default. Writes use apply, so they are queued
 * asynchronously rather than committed before returning.
 */
package ru.ralneren.android.calcmycalories.common

import android.content.Context
import android.content.SharedPreferences

import ru.ralneren.android.calcmycalories.measurement.MeasurementType

class AppState {

    /**
     * Stored as a Float, so a value such as 0.1 comes back as the nearest float widened to Double,
     * not exactly 0.1.
     */
    var maxCalories: Double
        get() {
            return if (contains(MAX_CALORIES)) {
                getFloat(MAX_CALORIES).toDouble()
            } else {
                // The default is persisted here, so later reads take the stored branch even if
                // this literal changes.
                val value = 300.0
                setFloat(MAX_CALORIES, value.toFloat())
                value
            }
        }
        set(value) {
            setFloat(MAX_CALORIES, value.toFloat())
        }

    var recentShow: Boolean
        get() {
            return if (contains(RECENT_SHOW)) {
                getBoolean(RECENT_SHOW)
            } else {
                val value = true
                setBoolean(RECENT_SHOW, value)
                value
            }
        }
        set(value) {
            setBoolean(RECENT_SHOW, value)
        }

    var recentForToday: Boolean
        get() {
            return if (contains(RECENT_FOR_TODAY)) {
                getBoolean(RECENT_FOR_TODAY)
            } else {
                val value = false
                setBoolean(RECENT_FOR_TODAY, value)
                value
            }
        }
        set(value) {
            setBoolean(RECENT_FOR_TODAY, value)
        }

    var recentProducts: Int
        get() {
            // The -1 fallback of getInt cannot appear here, because contains only returns true
            // when mPreferences is set.
            return if (contains(RECENT_PRODUCTS)) {
                getInt(RECENT_PRODUCTS)
            } else {
                val value = 8
                setInt(RECENT_PRODUCTS, value)
                value
            }
        }
        set(value) {
            setInt(RECENT_PRODUCTS, value)
        }

    var recentDays: Int
        get() {
            return if (contains(RECENT_DAYS)) {
                getInt(RECENT_DAYS)
            } else {
                val value = 7
                setInt(RECENT_DAYS, value)
                value
            }
        }
        set(value) {
            setInt(RECENT_DAYS, value)
        }

    var resultRangeNumber: Int
        get() {
            return if (contains(RESULT_RANGE_NUMBER)) {
                getInt(RESULT_RANGE_NUMBER)
            } else {
                val value = 0
                setInt(RESULT_RANGE_NUMBER, value)
                value
            }
        }
        set(value) {
            setInt(RESULT_RANGE_NUMBER, value)
        }


    /**
     * The key is the prefix plus the enum constant's name, so a type named X maps to
     * "calcmycalories.state.NEED.TO.MEASURE.X" and renaming a constant loses its stored flag; each
     * type defaults to true.
     */
    fun getNeedToMeasureParameter(type: MeasurementType): Boolean {
        val key = "${NEED_TO_MEASURE}${type.name}"

        return if (contains(key)) {
            getBoolean(key)
        } else {
            val value = true
            setBoolean(key, value)
            value
        }
    }

    fun setNeedToMeasureParameter(type: MeasurementType, value: Boolean) =
            setBoolean("${NEED_TO_MEASURE}${type.name}", value)

    private fun contains(key: String): Boolean {
        return mPreferences?.contains(key) ?: false
    }

    private fun getStr(key: String): String? {
        return mPreferences?.getString(key, "")
    }

    private fun getBoolean(key: String): Boolean {
        return mPreferences?.getBoolean(key, false) ?: false
    }

    private fun getInt(key: String): Int {
        return mPreferences?.getInt(key, -1) ?: -1
    }

    private fun getFloat(key: String): Float {
        return mPreferences?.getFloat(key, 0.0f) ?: 0.0f
    }

    private fun setStr(key: String, value: String) {
        mPreferences?.let {
            it.edit().run {
                putString(key, value)
                apply()
            }
        }

    }

    /**
     * Each setter opens its own editor and applies it, so setting two properties produces two
     * separate edits.
     */
    private fun setInt(key: String, value: Int) {
        mPreferences?.let {
            it.edit().run {
                putInt(key, value)
                apply()
            }
        }
    }

    private fun setBoolean(key: String, value: Boolean) {
        mPreferences?.let {
            it.edit().run {
                putBoolean(key, value)
                apply()
            }
        }
    }

    private fun setFloat(key: String, value: Float) {
        mPreferences?.let {
            it.edit().run {
                putFloat(key, value)
                apply()
            }
        }
    }

    companion object {
        /**
         * Shared by every AppState instance; it is null until initFrom assigns it.
         */
        private var mPreferences: SharedPreferences? = null
        const val RESULT_RANGE_NUMBER = "calcmycalories.state.RESULT.RANGE.NUMBER"
        const val MAX_CALORIES = "calcmycalories.state.MAX.CALORIES"
        const val APP_STATE = "calcmycalories.state.APP.STATE"
        const val NEED_TO_MEASURE = "calcmycalories.state.NEED.TO.MEASURE."
        const val RECENT_SHOW = "calcmycalories.settings.RECENT.SHOW"
        const val RECENT_FOR_TODAY = "calcmycalories.settings.RECENT.FOR.TODAY"
        const val RECENT_PRODUCTS = "calcmycalories.settings.RECENT.PRODUCTS"
        const val RECENT_DAYS = "calcmycalories.settings.RECENT.DAYS"

        /**
         * Volatile lets the unlocked first read in the instance getter see a fully published
         * object.
         */
        @Volatile
        private var INSTANCE: AppState? = null

        @JvmField
        val TAG = "\uD83D\uDC49 ${AppState::class.java.simpleName}"

        /**
         * This must run before any property is used for values to be stored; calling it again
         * replaces the preferences handle for every instance.
         */
        fun initFrom(context: Context) {
            mPreferences = context.getSharedPreferences(APP_STATE, Context.MODE_PRIVATE)
        }

        /**
         * Double-checked locking: the lock is taken only while INSTANCE is still null, and the
         * value is checked again inside it so two racing threads build one object.
         */
        val instance: AppState
            get() {
                var instance = INSTANCE
                if (instance == null) {
                    synchronized(this) {
                        instance = INSTANCE
                        if (instance == null) {
                            instance = buildSharedPreferences()
                            INSTANCE = instance
                        }
                    }
                }
                // instance is non-null on every path here, either read from INSTANCE or built
                // under the lock.
                return instance!!
            }

        private fun buildSharedPreferences() = AppState()
    }
}
