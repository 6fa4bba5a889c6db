/*
 * Lists special projects as rows with a rounded image and a title, and reports a tapped row by its
 * project id through onItemPressedCallback. The adapter keeps its own list, which callers either
 * replace in full or extend at the end, with a matching change notification for each. A progress
 * row type and holder are declared alongside the content row.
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
import com.lanveza.radio_android.model.SpecialProjects
import com.lanveza.radio_android.utils.BaseViewHolder

class SpecialProjectsRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val VIEW_TYPE_CONTENT = 1020
    private val VIEW_TYPE_PROGRESS = 1021

    private val specialProjects = ArrayList<SpecialProjects>()

    var onItemPressedCallback: OnItemPressedCallback? = null

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * do not show until the next call.
     */
    fun replaceItems(specialProjects: List<SpecialProjects>) {
        this.specialProjects.clear()
        this.specialProjects.addAll(specialProjects)
        notifyDataSetChanged()
    }

    /**
     * Notifies only the appended range: with 10 rows and 5 added, positions 10 to 14 are inserted.
     * An empty list notifies zero items.
     */
    fun addItems(programs: List<SpecialProjects>) {
        val oldSize = this.specialProjects.size
        this.specialProjects.addAll(programs)
        notifyItemRangeInserted(oldSize, programs.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflter = LayoutInflater.from(parent.context)
        // Any view type other than the content type gets the progress layout.
        return if (viewType == VIEW_TYPE_CONTENT) {
            val view =
                inflter.inflate(R.layout.special_projects_row, parent, false)
            ViewHolderContent(view)
        } else {
            val view =
                inflter.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(view)
        }
    }

    override fun getItemCount() = specialProjects.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == VIEW_TYPE_CONTENT) {
            holder as ViewHolderContent
            // The click lambda captures this item, so a tap reports the id of the row as it was
            // bound.
            val specialProjects = specialProjects[position]
            holder.photo.loadAvatarWithRoundedCorners(specialProjects.image, 0f)
            holder.name.text = specialProjects.title
            holder.itemView.setOnClickListener {
                // The id may be null and is passed on as is; with no callback set, the tap does
                // nothing.
                onItemPressedCallback?.onItemPressed(specialProjects.id)
            }
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            holder as ViewHolderProgress
        }
    }

    override fun getItemViewType(position: Int): Int {
        return VIEW_TYPE_CONTENT
    }

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

    interface OnItemPressedCallback {
        fun onItemPressed(id: String?)
    }
}
