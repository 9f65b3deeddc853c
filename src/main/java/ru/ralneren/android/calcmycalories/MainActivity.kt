/*
 * Hosts a navigation drawer that swaps the eating, measurement and results fragments into the
 * container. While the activity is resumed, it relays the system's date-change broadcast as the
 * local SERVER_CHANGE_DATE broadcast. When it receives that local broadcast, it refreshes the
 * eating fragment's title and shows a dialog.
 */
package ru.ralneren.android.calcmycalories

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import kotlinx.android.synthetic.main.activity_main.*

import ru.ralneren.android.calcmycalories.Constants.SERVER_CHANGE_DATE
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.eating.EatingFragment
import ru.ralneren.android.calcmycalories.measurement.MeasurementFragment
import ru.ralneren.android.calcmycalories.results.ResultsFragment

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Acts only when the first fragment in the manager is an EatingFragment. It then refreshes
     * that fragment's title and shows an informational dialog about the date change.
     */
    private val receiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The match ignores case. The !! throws if the intent carries no action.
            if (intent.action!!.equals(SERVER_CHANGE_DATE, true)) {
                val supportFragmentManager = this@MainActivity.supportFragmentManager

                if (!supportFragmentManager.fragments.isEmpty()) {

                    // loadFragment replaces the fragment in the container, so index 0 is expected
                    // to be the fragment shown there.
                    val foodFragment = supportFragmentManager.fragments[0]
                    if (foodFragment is EatingFragment) {
                        foodFragment.setWindowTitle()

                        val builder = AlertDialog.Builder(this@MainActivity)
                        builder.setMessage(this@MainActivity.getString(R.string.change_date_message))
                            .setTitle(this@MainActivity.getString(R.string.change_date_title))
                        // The empty handler means the OK button only dismisses the dialog.
                        builder.setPositiveButton(android.R.string.ok) {  dialog, which ->
                        }
                        builder.create().show()
                    }
                }

            }
        }
    }

    /**
     * Relays the system's date change as the local SERVER_CHANGE_DATE broadcast.
     */
    private val dateChangedReceiver = object: BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(SERVER_CHANGE_DATE))
        }
    }

    override fun onResume() {
        // Registering here and unregistering in onPause keeps both receivers active only while the
        // activity is in front. A date change that happens while the activity is paused is
        // therefore not relayed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(SERVER_CHANGE_DATE))
        // ACTION_DATE_CHANGED is a system broadcast, so it is registered on the context rather
        // than through LocalBroadcastManager.
        registerReceiver(dateChangedReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED))
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unregisterReceiver(dateChangedReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolBar)
        AppState.initFrom(this)

        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolBar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // Only on a fresh start; after recreation, the fragment manager restores the fragment that
        // was shown before.
        if (savedInstanceState == null) {
            loadFragment(R.id.nav_eating)
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // An unknown id loads nothing, but the drawer still closes and the item is still reported
        // as handled.
        when (item.itemId) {
            R.id.nav_eating -> {
                loadFragment(R.id.nav_eating)
            }
            R.id.nav_mesurement -> {
                loadFragment(R.id.nav_mesurement)
            }
            R.id.nav_result -> {
                loadFragment(R.id.nav_result)
            }
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun loadFragment(itemId: Int) {
        val nextFragment: Fragment
        when (itemId) {
            R.id.nav_eating -> {
                nextFragment = EatingFragment.newInstance()
            }
            R.id.nav_mesurement -> {
                nextFragment = MeasurementFragment.newInstance()
            }
            R.id.nav_result -> {
                nextFragment = ResultsFragment.newInstance()
            }
            else -> {
                nextFragment = EatingFragment.newInstance()
            }
        }
        // The activity's intent extras are passed to each fragment as its arguments. An unknown id
        // falls back to EatingFragment.
        nextFragment.arguments = intent.extras
        // commitNow applies the replacement synchronously, so the new fragment is in the manager
        // before its menu item is checked.
        supportFragmentManager.beginTransaction().replace(R.id.container, nextFragment).commitNow()
        setMenuItemChecked(itemId)
    }

    private fun setMenuItemChecked(itemId: Int) {
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        val itemMenu = navigationView.menu.findItem(itemId)
        // findItem returns null for an id that is not in the menu, and the safe call then skips
        // it.
        itemMenu?.isChecked = true
    }
}
