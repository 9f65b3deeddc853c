/*
 * A RecyclerView adapter for a mixed list with three kinds of items. An Int item is a layout id
 * that is shown as a static header. A Measurement item is an editable row. Any other item is cast
 * to MeasurementFragment.MeasurementsForDate and shown as a one-line summary for its date. The
 * layout resource id serves as the view type, so getItemViewType and onCreateViewHolder agree
 * through R.layout values. Edits are written straight into the Measurement objects held in
 * itemList and reported through onItemClick.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.dayOfWeekString
import ru.ralneren.android.calcmycalories.shortDateString
import ru.ralneren.android.calcmycalories.toStringOrNull
import kotlin.text.toDoubleOrNull

class MeasurementListAdapter(context: Context) : RecyclerView.Adapter<MeasurementListAdapter.ViewHolder>() {

    private val inflater: LayoutInflater
    private var context: Context
    private var itemList: List<Any?>

    init {
        itemList = emptyList()
        this.context = context
        inflater = LayoutInflater.from(context)
    }

    /**
     * Receives three kinds of argument: a tapped MeasurementsForDate, the edited Measurement after
     * each text change, and a MeasurementType when the keyboard's done or enter action fires.
     */
    var onItemClick: ((Any?) -> Unit)? = null

    /**
     * Replaces the whole list and rebinds every visible row, without computing a diff.
     */
    internal fun setMeasurement(list: List<Any?>) {
        itemList = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * An Int item returns itself, so a header's layout id doubles as its view type. Anything that
     * is neither an Int nor a Measurement, null included, gets the summary layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = itemList[position]

        return when (item) {
            is Int -> item
            is Measurement -> R.layout.item_measurement_edit
            else -> R.layout.item_measurement
        }
    }

    /**
     * Any viewType other than the two known layouts becomes a HeaderViewHolder, which
     * onBindViewHolder leaves untouched.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflater.inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.item_measurement -> MeasurementViewHolder(view)
            R.layout.item_measurement_edit -> EditViewHolder(view)
            else -> HeaderViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]

        when (holder) {
            is MeasurementViewHolder -> {
                val measurementsForDate = item as MeasurementFragment.MeasurementsForDate
                val date = measurementsForDate.date
                val measurementList = measurementsForDate.measurementList
                val dateString = "${date.shortDateString()} - ${date.dayOfWeekString()}"
                var text = ""
                var separator = ""

                holder.dateTextView.text = dateString

                measurementList.forEach {
                    // A null type falls back to ordinal 0. An index outside MeasurementType's
                    // range throws.
                    val type = MeasurementType.values()[it.type ?: 0]
                    val textType = type.localizedName
                    val textMeasurement = when (type) {
                        MeasurementType.NOTE -> it.text ?: " "
                        // A blood-pressure entry is shown as value/subValue, and either missing
                        // half is shown as 0.
                        MeasurementType.BLOODPRESSURE -> "${it.value.toStringOrNull() ?: 0}/${it.subValue.toStringOrNull() ?: 0}"
                        else -> "${it.value.toStringOrNull() ?: 0}"
                    }

                    text += "$separator$textType - $textMeasurement"

                    // The separator is empty only before the first entry, so two entries read "A -
                    // x, B - y".
                    separator = ", "
                }

                holder.itemTextView.text = text
            }
            is EditViewHolder -> {
                val item = item as Measurement
                val type = MeasurementType.values()[item.type ?: 0]

                with(holder.itemEditText) {
                    // The adapter's context is qualified explicitly because inside with the
                    // receiver is the EditText.
                    holder.iconView.setImageDrawable(ContextCompat.getDrawable(this@MeasurementListAdapter.context, type.icon))

                    when (type) {
                        MeasurementType.NOTE -> {
                            // Notes get a text keyboard with sentence capitalization and no
                            // suggestions. Every other type gets a decimal number keyboard.
                            this.inputType = InputType.TYPE_CLASS_TEXT or
                                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            this.setText(item.text)
                        }
                        else -> {
                            this.inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL or
                                    InputType.TYPE_CLASS_NUMBER
                            // setText fires the TextWatcher added in EditViewHolder, so binding
                            // itself writes the value back into the item and invokes onItemClick.
                            this.setText(item.value.toStringOrNull())
                        }
                    }
                }

                holder.itemTextLayout.hint = type.hint
            }
        }
    }

    inner class EditViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemEditText: EditText = itemView.findViewById(R.id.editText)
        val itemTextLayout: TextInputLayout = itemView.findViewById(R.id.editTextLayout)
        val iconView: ImageView = itemView.findViewById(R.id.imageView)

        init {
            itemEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Skips events while the holder is not bound to a list position.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    val text = s.toString()
                    val item = itemList[adapterPosition] as Measurement
                    val type = MeasurementType.values()[item.type ?: 0]

                    when (type) {
                        // An empty or non-numeric entry stores null as the value.
                        MeasurementType.NOTE -> item.text = text
                        else -> item.value = text.toDoubleOrNull()
                    }

                    onItemClick?.invoke(item)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })

            // IME_NULL covers the enter key, and IME_ACTION_DONE covers the soft keyboard's done
            // action.
            itemEditText.setOnEditorActionListener { v, actionId, event ->
                if ((actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) && adapterPosition != RecyclerView.NO_POSITION) {
                    val item = itemList[adapterPosition] as Measurement
                    val type = MeasurementType.values()[item.type ?: 0]

                    onItemClick?.invoke(type)
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs.
                false
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView)

    inner class MeasurementViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.textView)
        val dateTextView: TextView = itemView.findViewById(R.id.dateView)

        init {
            itemView.setOnClickListener {
                // Passes the raw list item to onItemClick, which for this holder is a
                // MeasurementsForDate.
                if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(itemList[adapterPosition])
            }
        }
    }

    /**
     * A shared base type lets onCreateViewHolder return any of the three holders.
     */
    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
