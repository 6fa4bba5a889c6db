/*
 * Renders DistrictRealm entries as tab-like rows, one of which is highlighted as selected, and
 * forwards each row tap with its position to the lambda given at construction. The selected index
 * lives in the adapter and is set by changePosition, which redraws every row so the old highlight
 * is cleared. getPositionById lets a caller find an entry's index to pass to changePosition.
 */
package com.lanveza.radio_android.adapters

import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanveza.radio_android.R
import com.lanveza.radio_android.model.DistrictRealm

class DistrictsAdapter(
    val onAdapterItmesClick: (DistrictRealm, Int) -> Unit,
    val backgroundColor: Int
) : RecyclerView.Adapter<DistrictsAdapter.ContentViewHolder>() {
    /**
     * -1 means no row is highlighted, because no adapter position equals it.
     */
    private var selectedTabPosition = -1
    private var content = mutableListOf<DistrictRealm>()

    fun getItems() = this.content
    fun changePosition(position: Int) {
        selectedTabPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_districts, parent, false)
        return ContentViewHolder(view)
    }

    override fun getItemCount(): Int = content.size

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        holder.bindMyAdapter(
            content[position],
            onAdapterItmesClick,
            selectedTabPosition,
            backgroundColor
        )
    }

    class ContentViewHolder(containerView: View) :
        RecyclerView.ViewHolder(containerView) {
        fun bindMyAdapter(
            contentModel: DistrictRealm,
            onClickAdapterItems: (DistrictRealm, Int) -> Unit,
            selectedPosition: Int,
            backgroundColor: Int
        ) {
            // Uses the holder's adapterPosition, not the bound position. The selected row gets the
            // given colour on its indicator and both labels; other rows get a transparent
            // indicator and the mainTabsText colour.
            if (adapterPosition == selectedPosition) {
                itemView.findViewById<View>(R.id.indicator).setBackgroundColor(backgroundColor)
                itemView.findViewById<TextView>(R.id.tabName)
                    .setTextColor(backgroundColor)
                itemView.findViewById<TextView>(R.id.tabName2)
                    .setTextColor(backgroundColor)
                // Resources.getFont exists only from API 26; on older devices the typeface is left
                // as it was.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val typeface =
                        itemView.resources.getFont(R.font.montserrat_bold)
                    itemView.findViewById<TextView>(R.id.tabName).typeface = typeface
                }
            } else {
                itemView.findViewById<View>(R.id.indicator).setBackgroundColor(Color.TRANSPARENT)
                itemView.findViewById<TextView>(R.id.tabName)
                    .setTextColor(itemView.resources.getColor(R.color.mainTabsText))
                itemView.findViewById<TextView>(R.id.tabName2)
                    .setTextColor(itemView.resources.getColor(R.color.mainTabsText))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val typeface =
                        itemView.resources.getFont(R.font.montserrat_regular)
                    itemView.findViewById<TextView>(R.id.tabName).typeface = typeface
                }
            }

            showName(contentModel, itemView)
            itemView.setOnClickListener {
                // adapterPosition is read at tap time, so it reflects the row's position at that
                // moment.
                onClickAdapterItems.invoke(contentModel, adapterPosition)
            }
        }

        private fun showName(contentModel: DistrictRealm, view: View) {
            // For example "North district" splits into "North" and "district", shown one above the
            // other.
            val fields = contentModel.name.split(" ")
            if (!contentModel.name.contains("\u0441\u0432\u0456\u0442")) {
                // With too few words, the whole name goes into tabName and tabName2 is cleared.
                try {
                    view.findViewById<TextView>(R.id.tabName).text = fields[0]
                    // With three or more words only the first two are shown.
                    view.findViewById<TextView>(R.id.tabName2).text = fields[1]
                } catch (e: IndexOutOfBoundsException) {
                    view.findViewById<TextView>(R.id.tabName).text = contentModel.name
                    view.findViewById<TextView>(R.id.tabName2).text = ""
                }
            } else {
                try {
                    view.findViewById<TextView>(R.id.tabName).text = fields[0]
                    // Here a two-word name also lands in the catch because fields[2] is missing,
                    // and the full name then overwrites tabName.
                    view.findViewById<TextView>(R.id.tabName2).text = fields[1] + " " + fields[2]
                } catch (e: IndexOutOfBoundsException) {
                    view.findViewById<TextView>(R.id.tabName).text = contentModel.name
                    view.findViewById<TextView>(R.id.tabName2).text = ""
                }
            }
        }
    }

    fun setAdapterContent(data: List<DistrictRealm>) {
        this.content.clear()
        // The cleared list is replaced by a fresh copy, so later changes to the caller's list do
        // not reach the adapter.
        this.content = data.toMutableList()
        notifyDataSetChanged()
    }

    fun getPositionById(id: String?): Int {
        var position = -1
        // The loop does not stop at a match, so with duplicate ids the last one wins; no match
        // returns -1.
        for (i in 0 until content.size) {
            if (content[i].id == id) {
                position = i
            }
        }

        return position
    }
}
