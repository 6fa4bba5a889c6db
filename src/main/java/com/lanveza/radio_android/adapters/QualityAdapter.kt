/*
 * Renders a list of Qualitys as selectable tabs in a RecyclerView. setAdapterContent replaces the
 * list and changePosition moves the highlight, and each redraws every row. A row is bold with a
 * visible indicator when its item has isChoose set or its index equals the selected index. Tapping
 * any other row passes its item and index to the constructor callback.
 */
package com.lanveza.radio_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanveza.radio_android.R
import com.lanveza.radio_android.model.Qualitys
import com.lanveza.radio_android.utils.StreamQuality
import kotlinx.android.synthetic.main.item_quality.view.*

class QualityAdapter(
    val onAdapterItmesClick: (Qualitys, Int) -> Unit
) : RecyclerView.Adapter<QualityAdapter.ContentViewHolder>() {

    private var content: MutableList<Qualitys> = mutableListOf()
    val items: List<Qualitys>
        get() = content
    // Starts at 1, so the second row is highlighted before changePosition is first called.
    private var selectedTabPosition = 1

    fun changePosition(position: Int) {
        selectedTabPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_quality, parent, false)
        return ContentViewHolder(v)
    }

    override fun getItemCount(): Int {
        return content.size
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        holder.bindMyAdapter(content[position], onAdapterItmesClick, selectedTabPosition)
    }

    fun setAdapterContent(data: List<Qualitys>) {
        content.clear()
        // Stores a new copy of data, so later changes to the caller's list do not reach the
        // adapter until it is set again.
        content = data.toMutableList()
        notifyDataSetChanged()
    }

    class ContentViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {

        fun bindMyAdapter(
            contentModel: Qualitys,
            onClickAdapterItems: (Qualitys, Int) -> Unit,
            selectedPosition: Int
        ) {
            itemView.apply {
                // Example: with selectedPosition 1, row 0 whose isChoose is false gets regular
                // 14sp text, while row 1 is bold at 16sp even if its isChoose is false.
                if (!contentModel.isChoose && adapterPosition != selectedPosition) {
                    val typeface = ResourcesCompat.getFont(context, R.font.montserrat_regular)
                    tabName.typeface = typeface
                    tabName.textSize = 14f
                    indicator.visibility = View.GONE
                } else {
                    val typeface = ResourcesCompat.getFont(context, R.font.montserrat_bold)
                    tabName.typeface = typeface
                    tabName.textSize = 16f
                    indicator.visibility = View.VISIBLE
                }
                showName(contentModel, itemView)
                setOnClickListener {
                    // selectedPosition is the value captured at bind time; changePosition rebinds
                    // every row, so this check follows the new index.
                    if (adapterPosition != selectedPosition) {
                        onClickAdapterItems(contentModel, adapterPosition)
                    }
                }
            }
        }

        private fun showName(contentModel: Qualitys, view: View) {
            // Any quality other than ACC and HQ gets the MP3 SQ label.
            when (contentModel.quality) {
                StreamQuality.ACC -> view.tabName.text = "AAC+"
                StreamQuality.HQ -> view.tabName.text = "MP3 HQ"
                else -> view.tabName.text = "MP3 SQ"
            }
        }

    }
}
