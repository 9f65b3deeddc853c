/*
 * Lists one day's measurements in a RecyclerView and shows a single placeholder row when there are
 * none. The caller passes the items and an optional list of selection flags through
 * setMeasurements, which redraws everything. When that flag list is present, rows show a checkbox
 * instead of a chevron, and clicks write the checked state straight back into the caller's list.
 * Both row and checkbox clicks then report the adapter position through onItemClick.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.shortTimeString
import ru.ralneren.android.calcmycalories.toStringOrNull

class MeasurementDayListAdapter internal constructor(context: Context) : RecyclerView.Adapter<MeasurementDayListAdapter.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var itemList: List<Measurement> = emptyList()
    /**
     * Null means selection mode is off. The list is shared and written in place, and it is only
     * read or written when its size matches itemList.
     */
    private var selectList: MutableList<Boolean>? = null
    var onItemClick: ((position: Int) -> Unit)? = null

    internal fun setMeasurements(list: List<Measurement>, selectList: MutableList<Boolean>?) {
        this.itemList = list
        this.selectList = selectList
        notifyDataSetChanged()
    }

    // An empty list still shows a single placeholder row
    override fun getItemCount() = if (itemList.isEmpty()) 1 else itemList.size

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can inflate it
     * directly.
     */
    override fun getItemViewType(position: Int) = when (itemList.isEmpty()) {
        true -> R.layout.item_measurement_blank
        false -> R.layout.item_measurement_day
    }

    /**
     * The holder class is chosen from the same emptiness check as getItemViewType, so the blank
     * layout never gets a ValueViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflater.inflate(viewType, parent, false).let {
        when (itemList.isEmpty()) {
            true -> ViewHolder(it)
            false -> ValueViewHolder(it)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is ValueViewHolder) {
            itemList[position].apply {
                // A null type falls back to the first enum constant, and a stored index outside
                // the enum's range throws.
                val measurementType = MeasurementType.values()[type ?: 0]
                val valueText = when (measurementType) {
                    // For example, value 120 and subValue 80 give "120/80", and a missing part
                    // shows as 0.
                    MeasurementType.BLOODPRESSURE -> "${value.toStringOrNull()
                            ?: 0}/${subValue.toStringOrNull() ?: 0}"
                    MeasurementType.NOTE -> text ?: " "
                    else -> "${value.toStringOrNull() ?: 0}"
                }
                val stringBuilder = StringBuilder()
                        .append(measurementType.localizedName)
                        .append(" - ")
                        .append(valueText)
                        .let {
                            // Notes carry free text, so no unit is appended.
                            when (measurementType) {
                                MeasurementType.NOTE -> it
                                else -> it.append(" ").append(measurementType.unit.localizedName)
                            }
                        }
                holder.valueTextView.text = stringBuilder.toString()
            }

            holder.timeTextView.text = itemList[position].date?.shortTimeString()
            // The size check keeps a stale flag list from being indexed out of range.
            selectList?.let {
                if (it.size == itemList.size)
                    holder.itemCheckBox.isChecked = it[position]
            }
            // Selection mode shows the checkbox and hides the chevron, and normal mode does the
            // reverse.
            selectList?.let {
                holder.itemCheckBox.visibility = View.VISIBLE
                holder.shevronImageView.visibility = View.GONE
            } ?: run {
                holder.itemCheckBox.visibility = View.GONE
                holder.shevronImageView.visibility = View.VISIBLE
            }
        }
    }

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ValueViewHolder(itemView: View) : ViewHolder(itemView) {
        val timeTextView: TextView = itemView.findViewById(R.id.timeView)
        val valueTextView: TextView = itemView.findViewById(R.id.valueView)
        val itemCheckBox: CheckBox = itemView.findViewById(R.id.check_box)
        val shevronImageView: ImageView = itemView.findViewById(R.id.chevronView)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // The position is NO_POSITION while the holder is being removed or rebound, so the
                // click is ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                selectList?.let { list ->
                    if (list.size == itemList.size) {
                        // A row click toggles the checkbox by hand and then stores the new state.
                        itemCheckBox.isChecked = !itemCheckBox.isChecked
                        list[position] = itemCheckBox.isChecked
                    }
                }
                onItemClick?.invoke(position)
            }
            // The CheckBox has already toggled itself when this runs, so only the flag is
            // recorded.
            itemCheckBox.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                selectList?.let { list ->
                    if (list.size == itemList.size) {
                        list[position] = itemCheckBox.isChecked
                    }
                }
                onItemClick?.invoke(position)
            }
        }
    }
}
