/*
 * Shows a mixed list of Int header layout ids and measurement groups
 * (ResultsFragment.MeasurementsForType) in a RecyclerView. setMeasurement swaps in a new list and
 * redraws everything. getItemViewType turns each item into a layout id, onCreateViewHolder
 * inflates it and picks a measurement or header holder, and onBindViewHolder fills only
 * measurement rows with the type name and a joined value string. Clicking a row passes its raw
 * list item to onItemClick.
 */
package ru.ralneren.android.calcmycalories.results

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.measurement.MeasurementType
import ru.ralneren.android.calcmycalories.toStringOrNull

class ResultsListAdapter(private var context: Context) : RecyclerView.Adapter<ResultsListAdapter.ViewHolder>() {

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView)

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Every callback reads this by position, so it must be the list the adapter was last notified
     * about.
     */
    private var itemList = emptyList<Any>()

    /**
     * Receives the clicked item exactly as stored in itemList; nothing is called while this is
     * null.
     */
    var onItemClick: ((Any) -> Unit)? = null

    internal fun setMeasurement(list: List<Any>) {
        itemList = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    // Header items carry their layout id as an Int
    override fun getItemViewType(position: Int): Int {
        return if (itemList[position] is Int) itemList[position] as Int else R.layout.item_result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(viewType, parent, false)
        return when (viewType) {
            // Only the measurement layout gets text views; every other layout id becomes a header
            // holder that is never bound.
            R.layout.item_result -> { MeasurementViewHolder(view) }
            else -> {HeaderViewHolder(view)}
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(holder) {
            is MeasurementViewHolder -> {
                val measurementsForType = itemList[position] as ResultsFragment.MeasurementsForType
                val name = measurementsForType.type.localizedName
                val measurements: List<Measurement> = measurementsForType.measurementList
                holder.dateTextView.text = name
                // separator stays empty for the first entry, so ", " goes only between entries:
                // values 5 and 7 give "5, 7".
                var text = ""
                var separator = ""
                measurements.forEach {
                    text += separator
                    // A null type falls back to the first MeasurementType constant; a type index
                    // outside the enum throws.
                    MeasurementType.values()[it.type ?: 0].let { measurementType ->
                        text += when(measurementType) {
                            MeasurementType.NOTE -> {it.text ?: " "}
                            // Blood pressure shows as value/subValue, with 0 in either part where
                            // toStringOrNull yields null.
                            MeasurementType.BLOODPRESSURE -> {"${it.value.toStringOrNull() ?: 0}/${it.subValue.toStringOrNull() ?: 0}"}
                            else -> {it.value.toStringOrNull() ?: 0}
                        }
                    }
                    separator = ", "
                }
                holder.itemTextView.text  = text
            }
        }
    }

    inner class MeasurementViewHolder (itemView: View) : ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.textView)
        val dateTextView: TextView = itemView.findViewById(R.id.dateView)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or not yet laid
                // out, so the click is dropped instead of indexing itemList with -1.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(itemList[adapterPosition])
            }
        }
    }
}
