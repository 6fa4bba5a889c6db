/*
 * Shows PodCast items in a RecyclerView, each row with a rounded image, title and description. A
 * row tap is reported through an optional callback together with the full backing list. addBest
 * replaces the list wholesale and redraws every row. A progress-row layout exists, but
 * getItemViewType returns the content type for every position, so only content rows are created
 * and bound.
 */
package com.lanveza.radio_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.utils.BaseViewHolder

class BestRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val best = ArrayList<PodCast>()
    var onItemPressedCallback: OnItemPressedCallback? = null


    /**
     * Clearing first makes each call replace the previous items rather than append, and the
     * elements are copied into the adapter's own list.
     */
    fun addBest(radioPodcasts: List<PodCast>) {
        best.clear()
        best.addAll(radioPodcasts)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == VIEW_TYPE_CONTENT) {
            val resource = inflater.inflate(R.layout.best_row, parent, false)
            ViewHolderContent(resource)
        } else {
            val resource = inflater.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(resource)
        }
    }

    override fun getItemCount(): Int {
        return best.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_CONTENT -> {
                val viewHolderContent = holder as ViewHolderContent
                val item = best[position]
                viewHolderContent.photo.loadAvatarWithRoundedCorners(
                    item.image,
                    24.0f
                )
                viewHolderContent.name.text = item.title
                viewHolderContent.description.text = item.descr

                // The callback is read at tap time, so one set after binding still takes effect;
                // while it is null a tap does nothing.
                holder.itemView.setOnClickListener { _ ->
                    onItemPressedCallback?.onItemPressed(item, best)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_TYPE_CONTENT
    }

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)

    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

    interface OnItemPressedCallback {
        /**
         * The second argument is the adapter's own list, not a copy.
         */
        fun onItemPressed(bestResponseItem: PodCast, best: ArrayList<PodCast>)
    }


}
