/*
 * Drives a RecyclerView with a fixed number of search_row rows that are bound without any item
 * data. getItemViewType returns the content type for every position. As a result,
 * onCreateViewHolder inflates search_row, and onBindViewHolder only touches each row's photo view.
 * No list backs this adapter, and no method changes what it shows.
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
import com.lanveza.radio_android.utils.BaseViewHolder

class SearchRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * A private member with the same value as the package-level VIEW_TYPE_CONTENT. Unqualified
     * uses inside this class resolve to this property.
     */
    private val VIEW_TYPE_CONTENT = 1020
    private val VIEW_TYPE_PROGRESS = 1021

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_CONTENT) {
            val view = inflater.inflate(R.layout.search_row, parent, false)
            ViewHolderContent(view)
        } else {
            val view = inflater.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(view)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType: Int = getItemViewType(position)
        // Only the photo is set on bind. The name and description keep the text inflated from
        // search_row.
        if (viewType == VIEW_TYPE_CONTENT) {
            (holder as ViewHolderContent).photo.loadAvatarWithRoundedCorners("", 24f)
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            holder as ViewHolderProgress
        }
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_TYPE_CONTENT
    }

    /**
     * Fixed at seven regardless of any data, so the list always shows seven rows.
     */
    override fun getItemCount(): Int = 7

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }
}
