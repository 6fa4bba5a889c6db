/*
 * Shows a list of Leaders in a RecyclerView, each row with a rounded avatar and a name. Callers
 * fill it through loadItems, which replaces everything, or addItems, which appends a batch. Both
 * write to the private searchLeaders list, which getItemCount and onBindViewHolder read. Every
 * position reports the content view type, so rows inflate from leaders_row.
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
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.utils.BaseViewHolder

class SearchLeadersAdapter: RecyclerView.Adapter<BaseViewHolder>() {
    private val searchLeaders = arrayListOf<Leaders>()
    var onClick: ((leaders: Leaders, searchLeaders: ArrayList<Leaders>) -> Unit)? = null
    /**
     * Clears before adding so the list holds only the new batch. notifyDataSetChanged is used
     * because any position may now hold a different item, or the count may shrink.
     */
    fun loadItems(downloaded: List<Leaders>) {
        searchLeaders.clear()
        searchLeaders.addAll(downloaded)
        notifyDataSetChanged()
    }

    fun addItems(programs: List<Leaders>) {
        // Read before addAll, so it marks where the new items start. With 10 items and 5 added,
        // positions 10 to 14 are reported as inserted. An empty list inserts nothing.
        val currentCount = searchLeaders.size
        searchLeaders.addAll(programs)
        notifyItemRangeInserted(currentCount, programs.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_CONTENT) {
            val view = inflater.inflate(R.layout.leaders_row, parent, false)
            ViewHolderContent(view)
        } else {
            val view = inflater.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(view)
        }
    }

    override fun getItemCount(): Int = searchLeaders.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        if (viewType == VIEW_TYPE_CONTENT) {
            // Smart-casts the holder for the field access below. It throws ClassCastException if a
            // holder of another type reaches this branch.
            holder as ViewHolderContent
            val leaders = searchLeaders[position]

            // The photo and name are set on every bind, so a recycled row never keeps the previous
            // item's avatar or text.
            holder.photo.loadAvatarWithRoundedCorners(leaders.image, 24f)
            holder.name.text = leaders.name
        }
    }

    override fun getItemViewType(position: Int) = VIEW_TYPE_CONTENT

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }
}
