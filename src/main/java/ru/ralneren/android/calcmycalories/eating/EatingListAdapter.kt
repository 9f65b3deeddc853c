/*
 * Shows a read-only list of eatings, meals and other rows, choosing the row layout from the class
 * of each item. Clicks go to one callback that takes Any: an eating row or a meal's name passes
 * the item itself, while the meal's button passes a different value. Items are replaced only as a
 * whole through setEatings, which refreshes every row.
 */
package ru.ralneren.android.calcmycalories.eating

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.caloriesFromWeight
import ru.ralneren.android.calcmycalories.data.Eating
import ru.ralneren.android.calcmycalories.data.Meal
import ru.ralneren.android.calcmycalories.strFrom

class EatingListAdapter(private val context: Context) : RecyclerView.Adapter<EatingListAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Entries that are neither Eating nor Meal show as plain rows with no binding and no click
     * handling.
     */
    private var itemList: List<Any> = emptyList()
    /**
     * Gets an Eating or Meal object, or a Meal's number, so the receiver has to check the value's
     * type.
     */
    var onItemClick: ((Any) -> Unit)? = null

    internal fun setEatings(list: List<Any>) {
        this.itemList = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * As in the delete adapter, the returned layout id is also the view type inflated in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = itemList[position]
        return when (item) {
            is Eating -> R.layout.item_eating
            is Meal -> R.layout.item_meal
            else -> R.layout.item_text
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_eating -> EatingViewHolder(view)
            R.layout.item_meal -> MealViewHolder(view)
            else -> StaticTextViewHolder(view)
        }
    }

    /**
     * Static rows fall through the when, so their layout shows whatever it holds.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        when (holder) {
            is EatingViewHolder -> {
                item as Eating
                // Produces text shaped like weight, gram unit, comma, calories, calorie unit.
                val weight = strFrom(item.weight)
                val cal = strFrom(caloriesFromWeight(item.weight, item.calories))
                holder.itemTextView.text = item.name
                val calText = "$weight ${context.getString(R.string.measurement_g)}, " +
                        "$cal ${context.getString(R.string.measurement_cal)}"
                holder.calTextView.text = calText
            }
            is MealViewHolder -> holder.itemTextView.text = (item as Meal).name
        }
    }

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class EatingViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.text_view)
        val calTextView: TextView = itemView.findViewById(R.id.cal_view)

        init {
            // The whole row is clickable here; the position check skips taps that arrive after the
            // row has left the adapter's data.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(itemList[adapterPosition]) }
        }
    }

    inner class MealViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.text_view)
        private val itemButton: ImageButton = itemView.findViewById(R.id.static_text_view)

        init {
            // On meal rows only the name and the button react, not the rest of the row.
            itemTextView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(itemList[adapterPosition]) }
            // The button passes the meal number instead of the meal itself
            itemButton.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke((itemList[adapterPosition] as Meal).number) }
        }
    }

    /**
     * Plain row with no fields and no listeners.
     */
    inner class StaticTextViewHolder(itemView: View) : ViewHolder(itemView)
}
