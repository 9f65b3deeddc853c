/*
 * Shows a mixed list of eatings, meals and other rows in a RecyclerView, each eating or meal row
 * with a checkbox that marks it for deletion. The caller supplies the items together with a
 * parallel list of Boolean flags through setEatings; the adapter keeps that list by reference and
 * writes every toggle straight into it. Row taps and checkbox taps both flip the flag at the row's
 * position and then report that position through onItemClick. Rows that are neither Eating nor
 * Meal get a button row that reports position 0.
 */
package ru.ralneren.android.calcmycalories.eating

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.caloriesFromWeight
import ru.ralneren.android.calcmycalories.data.Eating
import ru.ralneren.android.calcmycalories.data.Meal
import ru.ralneren.android.calcmycalories.strFrom

class DeleteEatingAdapter(private val context: Context) : RecyclerView.Adapter<DeleteEatingAdapter.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds Eating, Meal and any other objects; the class of each entry alone decides its row
     * layout.
     */
    private var itemList: List<Any> = emptyList()
    /**
     * Flag at index i belongs to itemList[i], so this list must be at least as long as itemList or
     * binding an eating or meal row fails with an index error.
     */
    private var deleteList: MutableList<Boolean> = mutableListOf()
    /**
     * Receives the adapter position of the row whose flag just changed.
     */
    var onItemClick: ((pos: Int) -> Unit)? = null

    /**
     * Both lists are stored as given, so later toggles and checkAll change the caller's own
     * deleteList.
     */
    internal fun setEatings(list: List<Any>, deleteList: MutableList<Boolean>) {
        this.itemList = list
        this.deleteList = deleteList
        notifyDataSetChanged()
    }

    /**
     * Overwrites every flag, then rebinds all rows so each checkbox shows the new value; an empty
     * list leaves nothing to change.
     */
    internal fun checkAll(isChecked: Boolean) {
        deleteList.apply {
            for (i in 0 until this@apply.size) this[i] = isChecked
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * The layout resource id doubles as the view type, which lets onCreateViewHolder inflate the
     * viewType directly.
     */
    override fun getItemViewType(position: Int): Int {
        val item = itemList[position]
        return when (item) {
            is Eating -> R.layout.item_delete_eating
            is Meal -> R.layout.item_delete_meal
            else -> R.layout.item_text
        }
    }

    /**
     * Any view type other than the two delete layouts is treated as the button row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_delete_eating -> EatingViewHolder(view)
            R.layout.item_delete_meal -> MealViewHolder(view)
            else -> ButtonViewHolder(view)
        }
    }

    /**
     * Button rows need no binding and fall through the when untouched.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        when (holder) {
            is EatingViewHolder -> {
                item as Eating
                // The row text reads as weight, gram unit, comma, calories, calorie unit, all from
                // string resources.
                val weight = strFrom(item.weight)
                val cal = strFrom(caloriesFromWeight(item.weight, item.calories))
                // Set from the flag on every bind because recycled holders may still show another
                // row's check state.
                holder.itemCheckBox.isChecked = deleteList[position]
                holder.itemTextView.text = item.name
                val calText = "$weight ${context.getString(R.string.measurement_g)}, " +
                        "$cal ${context.getString(R.string.measurement_cal)}"
                holder.calTextView.text = calText
            }
            is MealViewHolder -> {
                holder.itemTextView.text = (item as Meal).name
                holder.itemCheckBox.isChecked = deleteList[position]
            }
        }
    }

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class EatingViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.text_view)
        val calTextView: TextView = itemView.findViewById(R.id.cal_view)
        val itemCheckBox: CheckBox = itemView.findViewById(R.id.check_box)

        init {
            itemView.setOnClickListener {
                // NO_POSITION means the row is no longer in the adapter's data, so there is no
                // flag to change.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                deleteList[position] = !deleteList[position]
                // The checkbox is updated by hand here instead of rebinding the row.
                itemCheckBox.isChecked = deleteList[position]
                onItemClick?.invoke(position)
            }
            itemCheckBox.setOnClickListener { view ->
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // By the time this runs the CheckBox has already toggled itself, so its state is
                // copied into the flag rather than inverted.
                deleteList[position] = (view as CheckBox).isChecked
                onItemClick?.invoke(position)
            }
        }
    }

    inner class MealViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.text_view)
        val itemCheckBox: CheckBox = itemView.findViewById(R.id.check_box)

        init {
            // Same toggle logic as for eating rows, keyed on the same shared flag list.
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                deleteList[position] = !deleteList[position]
                itemCheckBox.isChecked = deleteList[position]
                onItemClick?.invoke(position)
            }
            itemCheckBox.setOnClickListener { view ->
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                deleteList[position] = (view as CheckBox).isChecked
                onItemClick?.invoke(position)
            }
        }
    }

    inner class ButtonViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * This holder needs static_text_view in the inflated layout to be a Button.
         */
        private val itemButton: Button = itemView.findViewById(R.id.static_text_view)

        init {
            // The button row always reports position 0
            itemButton.setOnClickListener { onItemClick?.invoke(0) }
        }
    }
}
