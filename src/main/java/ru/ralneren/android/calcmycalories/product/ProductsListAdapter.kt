/*
 * Shows a mixed list in a RecyclerView: Product rows with calories, ProductGroup rows, and any
 * other item as a plain text row. Each item's layout resource id serves as its view type, so
 * onCreateViewHolder inflates it directly and chooses the matching holder. An optional list of
 * Boolean flags runs in parallel with the items and drives the checkboxes on product and group
 * rows. Clicks update that list and pass the clicked item to onItemClick. setProducts replaces the
 * items and the flags together and redraws every row.
 */
package ru.ralneren.android.calcmycalories.product

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.data.ProductGroup
import ru.ralneren.android.calcmycalories.strFrom

class ProductsListAdapter(private val context: Context) : RecyclerView.Adapter<ProductsListAdapter.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * Any item that is neither a Product nor a ProductGroup must be a String, because
     * onBindViewHolder casts it to one.
     */
    private var itemList = listOf<Any>()
    var onItemClick: ((clickedItem: Any) -> Unit)? = null
    /**
     * Flags are matched to items by index, and null hides every checkbox. States are read or
     * written only when the sizes match: with 5 items and 4 flags, the checkboxes still show but
     * their states are neither restored nor stored.
     */
    private var selectList: MutableList<Boolean>? = null

    override fun getItemCount(): Int = itemList.size

    /**
     * Returning a layout id here removes the need for a separate mapping from view type to layout.
     */
    override fun getItemViewType(position: Int): Int {
        val current = itemList[position]
        return when (current) {
            is Product -> R.layout.item_product
            is ProductGroup -> R.layout.item_group
            else -> R.layout.item_index
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(viewType, parent, false)
        return when(viewType) {
            R.layout.item_product -> ProductViewHolder(itemView)
            R.layout.item_group -> GroupViewHolder(itemView)
            else -> ViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val current = itemList[position]
        when (holder) {
            is ProductViewHolder -> {
                val currentProd = current as Product
                holder.itemTextView.text = currentProd.name
                val cal = "${strFrom(currentProd.calories)} ${context.getString(R.string.measurement_cal)}"
                holder.calTextView.text = cal
                // Holders are recycled, so the checked state has to be set again on each bind;
                // otherwise a reused checkbox would keep the previous row's tick.
                if (selectList != null && selectList?.size == itemList.size) holder.itemCheckBox.isChecked = selectList!![position]
                if (selectList != null) holder.itemCheckBox.visibility = VISIBLE else holder.itemCheckBox.visibility = GONE
            }
            is GroupViewHolder -> {
                val currentGroup = current as ProductGroup
                holder.itemTextView.text = currentGroup.name
                if (selectList != null && selectList?.size == itemList.size) holder.itemCheckBox.isChecked = selectList!![position]
                if (selectList != null) holder.itemCheckBox.visibility = VISIBLE else holder.itemCheckBox.visibility = GONE
            }
            else -> {
                // A plain text row has no checkbox and no click handling.
                val currentStr = current as String
                holder.itemTextView.text = currentStr

            }
        }
    }

    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTextView: TextView = itemView.findViewById(R.id.text_view)
    }

    inner class ProductViewHolder(itemView: View) : ViewHolder(itemView) {
        val calTextView: TextView = itemView.findViewById(R.id.cal_view)
        val itemCheckBox: CheckBox = itemView.findViewById(R.id.check_box)
        init {
            // A click on the row flips the checkbox in code and records the new state. onItemClick
            // fires whether or not selection is active.
            itemView.setOnClickListener {
                val position = adapterPosition
                // During removal or before the next layout the holder has no adapter position, so
                // the click is ignored.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (selectList != null && selectList?.size == itemList.size) {
                    itemCheckBox.isChecked = !itemCheckBox.isChecked
                    selectList!![position] = itemCheckBox.isChecked
                }
                onItemClick?.invoke(itemList[position])
            }
            // The checkbox has already toggled itself by this point, so only its new state needs
            // storing.
            itemCheckBox.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (selectList != null && selectList?.size == itemList.size)
                    selectList!![position] = itemCheckBox.isChecked
                onItemClick?.invoke(itemList[position])
            }
        }

    }

    inner class GroupViewHolder(itemView: View) : ViewHolder(itemView) {
        val itemCheckBox: CheckBox = itemView.findViewById(R.id.check_box)
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (selectList != null && selectList?.size == itemList.size) {
                    itemCheckBox.isChecked = !itemCheckBox.isChecked
                    selectList!![position] = itemCheckBox.isChecked
                }
                onItemClick?.invoke(itemList[position])
            }
            itemCheckBox.setOnClickListener {
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                if (selectList != null && selectList?.size == itemList.size)
                    selectList!![position] = itemCheckBox.isChecked
                onItemClick?.invoke(itemList[position])
            }
        }

    }

    /**
     * The select list is stored by reference and the click handlers change it in place, so the
     * caller sees every toggle.
     */
    internal fun setProducts(list: List<Any>, select: MutableList<Boolean>?) {
        itemList = list
        selectList = select
        notifyDataSetChanged()
    }
}
