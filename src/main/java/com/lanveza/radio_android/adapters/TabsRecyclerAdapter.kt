/*
 * Shows a horizontal row of tab labels and highlights the one selected tab. The number of tabs
 * depends on the station id, and each tab takes an equal share of the screen width. Selection can
 * come from outside through changePosition, which redraws every row. It can also come from a tap,
 * which first reports the position to onTabItemPressed and then stores it as the new selection.
 */
package com.lanveza.radio_android.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.lanveza.radio_android.R
import com.lanveza.radio_android.model.ConstantRadios

/**
 * backgroundColor is the accent colour for the selected tab: it fills that tab's indicator and
 * colours its label.
 */
class TabsRecyclerAdapter(private val radioId: String,  val backgroundColor: Int) : RecyclerView.Adapter<TabsRecyclerAdapter.ViewHolder>() {

    private val pageTitles: Array<String>

    /**
     * Index of the highlighted tab. It starts at the first tab.
     */
    private var selectedTabPosition: Int = 0

    var onTabItemPressed: OnTabItemPressed? = null

    init {
        // Stations matching the CLASSIC or TALES ids get two titles and all others get three. This
        // array's length sets both the item count and the width share of each tab.
        pageTitles = if (radioId == ConstantRadios.CLASSIC.id || radioId == ConstantRadios.TALES.id) {
            arrayOf( "Розклад", "Програми")
        } else {
            arrayOf( "Розклад", "Програми", "Ведучі")
        }
    }

    fun changePosition(position: Int){
        // Every row is rebound, so the tab that was highlighted before also drops its accent.
        selectedTabPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.tab_row, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val resources = holder.itemView.context.resources

        holder.tabName.text = pageTitles[position]

        val context = holder.itemView.context
        val size = getScreenWidth(context)
        if(size != null) {
            // For example, a 1080 px wide display with three titles gives each tab 360 px, and two
            // titles give 540 px. Setting both the minimum and the maximum fixes the width
            // exactly.
            holder.container.minimumWidth = size.x / pageTitles.size
            holder.container.maxWidth = size.x / pageTitles.size
        }
        if(position == selectedTabPosition) {
            holder.indicator.setBackgroundColor(backgroundColor)
            holder.tabName.setTextColor(backgroundColor)
            // Fonts are loaded from resources only on API 26 and above. On older devices the label
            // keeps the typeface from the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val typeface = resources.getFont(R.font.montserrat_bold)
                holder.tabName.typeface = typeface
            }
        } else {
            holder.indicator.setBackgroundColor(Color.TRANSPARENT)
            holder.tabName.setTextColor(resources.getColor(R.color.mainTabsText))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val typeface = resources.getFont(R.font.montserrat_regular)
                holder.tabName.typeface = typeface
            }
        }

        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row was bound, so it
            // reflects where the row sits now. The listener hears about the tap before the
            // selection is stored and the row is redrawn.
            onTabItemPressed?.onTabItemPressed(holder.adapterPosition)
            selectedTabPosition = holder.adapterPosition
            notifyItemChanged(selectedTabPosition)
        }
    }

    private fun getScreenWidth(context: Context): Point? {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        // Fills the Point with the full default display size in pixels, and the method returns
        // that Point.
        wm.getDefaultDisplay().getSize(size)

        return size
    }

    override fun getItemCount(): Int {
        return pageTitles.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indicator: View = itemView.findViewById(R.id.indicator)
        val tabName: TextView = itemView.findViewById(R.id.tabName)
        val container: ConstraintLayout = itemView.findViewById(R.id.container)
    }

    interface OnTabItemPressed {
        fun onTabItemPressed(position: Int)
    }

}
