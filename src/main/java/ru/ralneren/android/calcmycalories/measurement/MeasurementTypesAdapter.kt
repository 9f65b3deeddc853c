/*
 * Feeds a RecyclerView with one checkbox row per MeasurementType, showing the type's icon and
 * localized name. Callers supply the list through setMeasurement. Binding reads each type's
 * need-to-measure setting from AppState into the checkbox, and the holder's listener writes the
 * user's changes back to AppState.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState

internal class MeasurementTypesAdapter(private val context: Context) : RecyclerView.Adapter<MeasurementTypesAdapter.ViewHolder>() {
  private val inflater: LayoutInflater = LayoutInflater.from(context)
  private var itemList: List<MeasurementType> = emptyList()

  /**
   * Replaces the whole list and redraws every row, since no finer change notification is sent.
   */
  internal fun setMeasurement(list: List<MeasurementType>) {
    itemList = list
    notifyDataSetChanged()
  }

  override fun getItemCount(): Int {
    return itemList.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    // viewType is the layout resource id returned by getItemViewType, so it is passed straight to
    // inflate.
    val view = inflater.inflate(viewType, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val type = itemList[position]
    val drawable = ContextCompat.getDrawable(context, type.icon)
    // The icon goes on the start side of the text, sized to the drawable's intrinsic bounds.
    holder.itemTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    holder.itemTextView.text = type.localizedName
    holder.itemCheckBox.isChecked = AppState.instance.getNeedToMeasureParameter(type)
  }

  override fun getItemViewType(position: Int): Int {
    return R.layout.item_type
  }

  internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val itemCheckBox: CheckBox = itemView.findViewById(R.id.check_box)
    val itemTextView: TextView = itemView.findViewById(R.id.text_view)

    init {
      // The listener is attached once per holder and resolves the type from the current
      // adapterPosition at click time, ignoring changes while the holder has no position, such as
      // after removal.
      itemCheckBox.setOnCheckedChangeListener({button, isChecked ->
        if (adapterPosition == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
        val type = itemList[adapterPosition]
        AppState.instance.setNeedToMeasureParameter(type, isChecked)
      })
    }
  }
}
