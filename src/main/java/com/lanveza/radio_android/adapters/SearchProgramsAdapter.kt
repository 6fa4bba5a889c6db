/*
 * Shows SearchResult items in a RecyclerView, each row with a rounded image, title and
 * description, and reports taps through the onClick callback. Items enter through loadItems, which
 * replaces the list, or addItems, which appends. Both feed the private searchResult list, which
 * getItemCount and onBindViewHolder read. Binding attaches a click listener to each row that hands
 * the tapped item and the whole list to onClick. The file also declares the top-level
 * VIEW_TYPE_CONTENT constant, which Java code reaches through SearchProgramsAdapterKt.
 */
@file:JvmName("SearchProgramsAdapterKt")

package com.lanveza.radio_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.model.SearchResult
import com.lanveza.radio_android.utils.BaseViewHolder

class SearchProgramsAdapter:RecyclerView.Adapter<BaseViewHolder>() {
    private val searchResult = arrayListOf<SearchResult>()
    /**
     * Optional; while it is null, taps are ignored. It receives the tapped item and the adapter's
     * own list object rather than a copy, so a kept reference reflects later loadItems or addItems
     * calls.
     */
    var onClick: ((programs: SearchResult, searchResult: ArrayList<SearchResult>) -> Unit)? = null
    fun loadItems(downloaded: List<SearchResult>) {
        searchResult.clear()
        searchResult.addAll(downloaded)
        notifyDataSetChanged()
    }

    fun addItems(programs: List<SearchResult>) {
        // Read before the append, so it is the first new position. With 3 existing results and 4
        // new ones, positions 3 to 6 are notified as inserted.
        val currentCount = searchResult.size
        searchResult.addAll(programs)
        notifyItemRangeInserted(currentCount, programs.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_CONTENT) {
            val view = inflater.inflate(R.layout.search_result_row, parent, false)
            ViewHolderContent(view)
        } else {
            val view = inflater.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(view)
        }
    }

    override fun getItemCount(): Int = searchResult.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType = getItemViewType(position)

        if (viewType == VIEW_TYPE_CONTENT) {
            holder as ViewHolderContent
            val programs = searchResult[position]

            holder.photo.loadAvatarWithRoundedCorners(programs.image, 24f)
            holder.name.text = programs.title
            holder.description.text = programs.description

            // Set on every bind, so a recycled row's listener is replaced and a tap reports the
            // item now shown in that row.
            holder.clickableContainer.setOnClickListener {
                onClick?.invoke(programs, searchResult)
            }
        }
    }

    override fun getItemViewType(position: Int) = VIEW_TYPE_CONTENT

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)
        val clickableContainer: LinearLayout = view.findViewById(R.id.clickableContainer)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

    interface OnItemPressedCallback {
        fun onItemPressed(id: String)
    }
}

/**
 * Declared at top level, so SearchLeadersAdapter and SearchProgramsAdapter both compare view types
 * against it. Inside SearchRecyclerAdapter, that class's own private property of the same name
 * takes precedence.
 */
const val VIEW_TYPE_CONTENT = 1020
