/*
 * Shows downloaded podcast records in a RecyclerView, each row with image, title, description and
 * delete, favorite and open controls. The owner fills the list with loadItems and patches single
 * rows through updatePodCast or notifyDelete; each path changes the private list first and then
 * sends the matching notify call, so positions stay in step. Taps and deletes go out through the
 * two nullable callbacks, while favorite toggling writes straight to the Realm returned by
 * App.getRealm().
 */
package com.lanveza.radio_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.daimajia.swipe.SwipeLayout
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.extensions.setIsFavoriteIcon
import com.lanveza.radio_android.extensions.toggleFavoriteRPodCast
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.utils.BaseViewHolder

/**
 * getItemViewType reports this type for every row, and onCreateViewHolder and onBindViewHolder
 * compare against it to pick the row layout.
 */
private const val CONTENT_VIEW_CODE = 1020

class DownloadedRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val downloaded = ArrayList<RPodCast>()
    /**
     * Receives the tapped record and the adapter's own backing list, not a copy, so changing that
     * list skips the notify calls.
     */
    var onClick: ((clicked: RPodCast, collection: ArrayList<RPodCast>) -> Unit)? = null
    var onDelete: ((delete: RPodCast) -> Unit)? = null

    /**
     * The index is taken before removal because notifyItemRemoved needs the old position, and a
     * record not in the list (index -1) is ignored.
     */
    fun notifyDelete(delete: RPodCast) {
        val indexOf = downloaded.indexOf(delete)
        if (indexOf >= 0) {
            downloaded.remove(delete)
            notifyItemRemoved(indexOf)
        }
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the passed list do not
     * show until loadItems runs again.
     */
    fun loadItems(downloaded: List<RPodCast>) {
        this.downloaded.clear()
        this.downloaded.addAll(downloaded)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val from = LayoutInflater.from(parent.context)
        val view: View
        return if (viewType == CONTENT_VIEW_CODE) {
            view = from.inflate(R.layout.downloaded_row, parent, false)
            ViewHolderContent(view)
        } else {
            view = from.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(view)
        }
    }

    override fun getItemCount() = downloaded.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == CONTENT_VIEW_CODE) {
            val holderContent = holder as ViewHolderContent
            val podCastItem = downloaded[position]

            holderContent.photo.loadAvatarWithRoundedCorners(podCastItem.image, 24f)
            holderContent.name.text = podCastItem.title
            holderContent.description.text = podCastItem.description

            // adapterPosition is read at click time because the bound position may have shifted
            // after earlier removals.
            holderContent.delete.setOnClickListener {
                onDelete?.invoke(podCastItem)
                downloaded.remove(podCastItem)
                notifyItemRemoved(holderContent.adapterPosition)
            }

            val ifLiked = podCastItem.favorite
            holderContent.favorite.setIsFavoriteIcon(ifLiked)
            // The icon uses the state that toggleFavoriteRPodCast returns rather than flipping
            // ifLiked, which was captured at bind time.
            holderContent.favorite.setOnClickListener {
                val updatedState = App.getRealm().toggleFavoriteRPodCast(podCastItem)
                holderContent.favorite.setIsFavoriteIcon(updatedState)
            }

            holderContent.clickableContainer.setOnClickListener {
                onClick?.invoke(
                        podCastItem,
                        downloaded
                )
            }
        }
    }

    /**
     * Finds the record with the list's equality check, swaps in the new instance and redraws only
     * that row; unknown records are ignored.
     */
    fun updatePodCast(podCast: RPodCast) {
        val indexOf = downloaded.indexOf(podCast)
        if (indexOf >= 0) {
            downloaded[indexOf] = podCast
            notifyItemChanged(indexOf)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return CONTENT_VIEW_CODE
    }

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)
        val delete: ImageView = view.findViewById(R.id.delete)
        val favorite: ImageView = view.findViewById(R.id.favorite)
        val clickableContainer: LinearLayout = view.findViewById(R.id.clickableContainer)
        val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }
}
