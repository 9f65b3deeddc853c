/*
 * Gives each subclass view model a coroutine scope on the main dispatcher and a CMCRepository
 * built from the database's DAOs. The scope is passed to the database lookup, and it is cancelled
 * in onCleared, so coroutines started through it stop when the view model is cleared.
 */
package ru.ralneren.android.calcmycalories

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import ru.ralneren.android.calcmycalories.data.CMCRepository
import ru.ralneren.android.calcmycalories.data.CMCRoomDatabase

abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {

    private var parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Main
    /**
     * The getter is read once, when the instance is created. The scope holds parentJob, so
     * cancelling that job cancels every coroutine started in this scope.
     */
    val scope = CoroutineScope(coroutineContext)

    /**
     * Property initializers run in declaration order, so scope is already set when it is handed to
     * getDatabase here and on the lines below.
     */
    private val productDao = CMCRoomDatabase.getDatabase(application, scope).productDao()
    private val productGroupDao = CMCRoomDatabase.getDatabase(application, scope).productGroupDao()
    private val foodDao = CMCRoomDatabase.getDatabase(application, scope).foodDao()
    private val contentDao = CMCRoomDatabase.getDatabase(application, scope).contentDao()
    private val measurementDao = CMCRoomDatabase.getDatabase(application, scope).measurementDao()
    private val theDateDao = CMCRoomDatabase.getDatabase(application, scope).theDateDao()
    val repository: CMCRepository =
        CMCRepository(
            productDao,
            productGroupDao,
            foodDao,
            contentDao,
            measurementDao,
            theDateDao
        )


    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }
}
