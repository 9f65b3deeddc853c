/*
 * Provides one helper that recolours a toolbar menu item's text, whether the item is shown as an
 * action or sits in the overflow menu.
 */
package ru.ralneren.android.calcmycalories.common

import android.content.Context
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView

object Tools {

    /**
     * Sets specified menu item's text color.
     */
    fun setMenuTextColor(context: Context, toolbar: Toolbar, menuResId: Int, @ColorRes colorRes: Int) {
        // Deferred with post so it runs after the toolbar's queued work, when the item's action
        // view may exist.
        toolbar.post {
            // First look if visible menu item is a TextView
            val view = toolbar.findViewById<TextView>(menuResId)
            // The is check also rules out null, which means the item is not shown as a view.
            if (view is TextView) {
                view.setTextColor(ContextCompat.getColor(context, colorRes))
            } else {
                // Second look if the item is in the overflow
                val item = toolbar.menu.findItem(menuResId)
                if (item.title != null) {
                    // The colour span covers the whole title, from 0 to its length; setting the
                    // styled title recolours the item in the overflow menu.
                    val string = SpannableString(item.title)
                    string.setSpan(
                        ForegroundColorSpan(ContextCompat.getColor(context, colorRes)),
                        0,
                        string.length,
                        0
                    )
                    item.title = string
                }
            }
        }
    }
}
