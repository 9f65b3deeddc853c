package ru.ralneren.android.calcmycalories

import android.app.Activity
import android.app.DatePickerDialog
import android.arch.lifecycle.ViewModelProvider
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.data.CMCRoomDatabase

/**
 * Test helpers: the host's clock set to now, a fresh database for each test, waiting for the
 * app's background work, and walking from one screen to the next the way the app starts them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpHost() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        AppState.initFrom(app)
    }

    /**
     * Each test is a new start of the app: without its files, and with view models made for this
     * test's application (the factory keeps the first one it is given).
     */
    @After
    fun removeAppData() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        closeDatabase()
        app.deleteDatabase("cmc_database.db")
        app.getSharedPreferences(AppState.APP_STATE, Context.MODE_PRIVATE).edit().clear().commit()
    }

    /** Closes the app's database, so that the next use opens it again. */
    fun closeDatabase() {
        val field = CMCRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as CMCRoomDatabase?)?.close()
        field.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        idle()
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
            idle()
        }
    }

    /** Runs on a worker thread, as Room refuses the main thread. */
    fun <T> db(block: CMCRoomDatabase.() -> T): T =
            Executors.newSingleThreadExecutor().submit(Callable { CMCRoomDatabase.getDatabase(app, GlobalScope).block() }).get()

    /** Every row of a query, each column as text. */
    fun rows(sql: String): List<List<String?>> = db {
        query(sql, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).map { cursor.getString(it) } else null }.toList()
        }
    }

    val catalogueSize get() = JSONObject(app.assets.open("products.json").bufferedReader().readText()).getJSONArray("ru").length()

    /** Opens the database and waits until the catalogue has been loaded into it. */
    fun seeded() = waitUntil("the catalogue") {
        db { query("SELECT COUNT(*) FROM contents_table", null).use { it.moveToFirst(); it.getInt(0) } } == 4 * catalogueSize
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Builds the activity that [from] has just started, for a result or not. */
    inline fun <reified A : Activity> next(from: Activity, forResult: Boolean = true): A {
        val forResultStarted = if (forResult) shadowOf(from).nextStartedActivityForResult else null
        val started = forResultStarted?.intent ?: shadowOf(from).nextStartedActivity
        check(started?.component?.className == A::class.java.name) { "started ${started?.component}" }
        return Robolectric.buildActivity(A::class.java, started).setup().get().also {
            forResultStarted?.let { request -> requestCodes[it] = request.requestCode }
            idle()
        }
    }

    val requestCodes = mutableMapOf<Activity, Int>()

    /** Hands [child]'s result back to [parent], as the system does when the child finishes. */
    fun returnResult(child: Activity, parent: Activity) {
        check(child.isFinishing) { "${child.javaClass.simpleName} has not finished" }
        shadowOf(parent).callOnActivityResult(requestCodes.getValue(child), shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    /** Picks [day] in the date picker that is showing and confirms it; returns the picker. */
    fun pickDate(day: Date): DatePickerDialog {
        idle()
        val calendar = Calendar.getInstance().apply { time = day }
        return (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
    }

    fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> listOf()
    }

    /** Each row of the list, laid out, by adapter position. */
    fun RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).map { position ->
        scrollToPosition(position)
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun RecyclerView.rowTexts() = rows().map { row -> row.texts().filter { it.isNotBlank() }.joinToString(" ") }

    fun RecyclerView.row(text: String) = rows().first { row -> row.texts().any { it == text } }
}
