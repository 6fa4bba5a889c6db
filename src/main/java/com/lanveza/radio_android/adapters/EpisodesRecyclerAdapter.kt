/*
 * Lists podcast episodes in a RecyclerView using a single row layout that shows an image, title
 * and short text. loadEpisodes replaces the contents wholesale, and a row tap is passed on through
 * OnItemPressedCallback together with the full episode list, so the receiver can work from the
 * tapped episode within its collection.
 */
package com.lanveza.radio_android.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.utils.BaseViewHolder

class EpisodesRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>() {

    private val episodes = ArrayList<PodCast>()
    var onItemPressedCallback: OnItemPressedCallback? = null

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not shown until loadEpisodes is called again.
     */
    fun loadEpisodes(episodes: List<PodCast>) {
        this.episodes.clear()
        this.episodes.addAll(episodes)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val from = LayoutInflater.from(parent.context)
        return ViewHolderContent(
                from.inflate(R.layout.best_row, parent, false)
        )
    }

    override fun getItemCount() = episodes.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val holderContent = holder as ViewHolderContent
        val episodeItem = episodes[position]

        holderContent.photo.loadAvatarWithRoundedCorners(episodeItem.image, 24f)
        holderContent.name.text = episodeItem.title
        holderContent.description.text = episodeItem.short

        // The episode is captured at bind time, and the adapter's backing list itself is passed
        // along rather than a copy.
        holderContent.itemView.setOnClickListener {
            onItemPressedCallback?.onItemPressed(
                    episodeItem,
                    episodes
            )
        }
    }

    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
        val description: TextView = view.findViewById(R.id.description)
    }

    /**
     * Lets a plain listener object receive row taps; the adapter does nothing on a tap while no
     * callback is set.
     */
    interface OnItemPressedCallback {
        fun onItemPressed(
            episodeItem: PodCast,
            episodes: ArrayList<PodCast>
        )
    }
}
