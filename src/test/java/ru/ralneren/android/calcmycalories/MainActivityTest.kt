/*
 * Starts MainActivity through the shared AppTest set-up and checks the main screen. The toolbar
 * title must be today's long date, and the eating screen and its drawer item must be selected.
 * Each drawer item must swap the single shown fragment and check its own item. The back key must
 * close an open drawer before it finishes the activity, and a system date-change broadcast must
 * bring up the change-date dialog.
 */
package ru.ralneren.android.calcmycalories

import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.ralneren.android.calcmycalories.eating.EatingFragment
import ru.ralneren.android.calcmycalories.measurement.MeasurementFragment
import ru.ralneren.android.calcmycalories.results.ResultsFragment

class MainActivityTest : AppTest() {

    /**
     * Formatted once, in the default locale, when the test class is created; the title is compared
     * with this exact text.
     */
    private val today = DateFormat.getDateInstance(DateFormat.LONG).format(Date())

    @Test
    fun startShowsTodaysEatingScreenUnderToolbarAndDrawer() {
        val main = startMain()
        assertEquals(today, main.title.toString())
        assertEquals(today, main.findViewById<Toolbar>(R.id.toolBar).title.toString())
        // The first fragment in the support manager is the screen being shown.
        assertTrue(main.supportFragmentManager.fragments[0] is EatingFragment)
        assertTrue(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_eating).isChecked)
    }

    @Test
    fun drawerItemsSwapScreensAndBackClosesTheDrawerFirst() {
        val main = startMain()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // The loop ends on the eating item, so the activity is back in its starting state before
        // the back-key checks.
        for ((item, screen) in listOf(R.id.nav_mesurement to MeasurementFragment::class.java,
                R.id.nav_result to ResultsFragment::class.java, R.id.nav_eating to EatingFragment::class.java)) {
            // false opens the drawer without animation; performIdentifierAction then triggers the
            // item as a tap in the drawer would.
            drawer.openDrawer(GravityCompat.START, false)
            menu.performIdentifierAction(item, 0)
            // computeScroll advances the drawer's closing scroll, so the drawer can reach its
            // closed state in the test.
            waitUntil("the drawer to close") { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
            assertTrue(screen.isInstance(main.supportFragmentManager.fragments[0]))
            assertTrue(menu.findItem(item).isChecked)
        }
        drawer.openDrawer(GravityCompat.START, false)
        // While the drawer is open, the first back press only closes it and the activity stays.
        main.onBackPressed()
        waitUntil("the drawer to close") { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(main.isFinishing)
        // With the drawer closed, back finishes the activity.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun systemDateChangeShowsTheChangeDateDialog() {
        val main = startMain()
        // The broadcast is sent from the activity's own context; the clock itself is not changed.
        main.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        waitUntil("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.change_date_message), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The dialog title is found by the support library's alertTitle id.
        assertEquals(main.getString(R.string.change_date_title), dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle).text.toString())
    }
}
