/*
 * Shows favorite podcast records in a RecyclerView, each row offering delete, download and open
 * actions. loadFavorites replaces the list, while insertAtFirst and removeElement apply single
 * changes followed by the matching notify call so RecyclerView animates only that row. Deletes and
 * taps go out through the nullable callbacks, but the download button starts App.downloadPodCast
 * directly from the row.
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
import com.lanveza.radio_android.extensions.setIsDownloadedIcon
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.utils.BaseViewHolder

private const val CONTENT_VIEW_CODE = 1020

class FavoriteRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val favorites = ArrayList<RPodCast>()
    /**
     * Receives the adapter's own favorites list, not a copy, so changes made to it skip the notify
     * calls.
     */
    var onClick: ((clicked: RPodCast, collection: ArrayList<RPodCast>) -> Unit)? = null
    var onDelete: ((delete: RPodCast) -> Unit)? = null

    fun loadFavorites(favorites: List<RPodCast>) {
        this.favorites.clear()
        this.favorites.addAll(favorites)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val from = LayoutInflater.from(parent.context)
        val view: View
        return if (viewType == CONTENT_VIEW_CODE) {
            view = from.inflate(R.layout.favorite_row, parent, false)
            ViewHolderContent(view)
        } else {
            view = from.inflate(R.layout.progress_row, parent, false)
            ViewHolderProgress(view)
        }
    }

    override fun getItemCount() = favorites.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == CONTENT_VIEW_CODE) {
            val holderContent = holder as ViewHolderContent
            val podCastItem = favorites[position]

            holderContent.photo.loadAvatarWithRoundedCorners(podCastItem.image, 24f)
            holderContent.name.text = podCastItem.title
            holderContent.description.text = podCastItem.description

            // onDelete fires before the local removal, and adapterPosition is read at click time
            // since earlier removals may have moved the row.
            holderContent.delete.setOnClickListener {
                onDelete?.invoke(podCastItem)
                favorites.remove(podCastItem)
                notifyItemRemoved(holderContent.adapterPosition)
            }

            // Read once per bind and flipped in the click handler, so after a download starts the
            // icon shows downloaded and later taps return early; rebinding reads isDownloaded()
            // again.
            var ifDownloaded = podCastItem.isDownloaded()
            holderContent.download.setIsDownloadedIcon(ifDownloaded)
            holderContent.download.setOnClickListener {
                if (ifDownloaded) {
                    return@setOnClickListener
                }

                App.downloadPodCast(podCastItem)
                ifDownloaded = !ifDownloaded
                holderContent.download.setIsDownloadedIcon(ifDownloaded)
            }

            holderContent.clickableContainer.setOnClickListener {
                onClick?.invoke(podCastItem, favorites)
            }
        }
    }

    /**
     * New favorites go to the top; only position 0 is notified, so existing rows shift down by
     * one.
     */
    fun insertAtFirst(podCast: RPodCast) {
        favorites.add(0, podCast)
        notifyItemInserted(0)
    }

    /**
     * The index is taken before removal because notifyItemRemoved needs the old position; records
     * not in the list are ignored.
     */
    fun removeElement(podCast: RPodCast) {
        val indexOf = favorites.indexOf(podCast)
        if (indexOf >= 0) {
            favorites.remove(podCast)
            notifyItemRemoved(indexOf)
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
        val download: ImageView = view.findViewById(R.id.download)
        val clickableContainer: LinearLayout = view.findViewById(R.id.clickableContainer)
        val swipeLayout: SwipeLayout = view.findViewById(R.id.swipeLayout)
    }

    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }

}
