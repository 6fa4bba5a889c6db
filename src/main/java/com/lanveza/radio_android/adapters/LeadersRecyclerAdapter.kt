/*
 * Feeds a RecyclerView with leader rows, each showing a rounded avatar and a name, and filters
 * them by a text query. Two lists are kept: leaders holds everything loaded, while filteredLeaders
 * is what the view counts and binds. After replaceItems both fields refer to the same list, so
 * appended items show at once; once a filter publishes, filteredLeaders becomes a separate list
 * until the next replaceItems. The adapter must be attached to a RecyclerView before filter
 * results arrive, because publishing uses the stored view.
 */
package com.lanveza.radio_android.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanveza.radio_android.R
import com.lanveza.radio_android.extensions.loadAvatarWithRoundedCorners
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.utils.BaseViewHolder

import kotlin.TypeCastException

class LeadersRecyclerAdapter : RecyclerView.Adapter<BaseViewHolder>(), Filterable {
    /**
     * Set in onAttachedToRecyclerView; publishResults reads it, so publishing before attachment
     * throws an uninitialized-property error.
     */
    private lateinit var rv: RecyclerView
    private val TYPE_CONTENT = 1020
    private var leaders = ArrayList<Leaders>()
    private var filteredLeaders = ArrayList<Leaders>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        rv = recyclerView
    }

    fun replaceItems(leadersList: List<Leaders>) {
        leaders = ArrayList<Leaders>()
        filteredLeaders = ArrayList<Leaders>()
        leaders.addAll(leadersList)
        // Makes the shown list the same object as the full list, which addItems tests by identity
        // to decide whether to notify.
        filteredLeaders = leaders
        notifyDataSetChanged()
    }

    fun addItems(programs: List<Leaders>) {
        // New rows start after the current last index: with 10 items, adding 5 inserts positions
        // 10 to 14. A filtered list is left as shown; the new rows reach it when it is filtered
        // again.
        val startPosition: Int = leaders.size
        leaders.addAll(programs)
        if (filteredLeaders === leaders) notifyItemRangeInserted(startPosition, programs.size)
    }

    /**
     * Returns the backing list itself, so changes a caller makes to it bypass the adapter's
     * notifications.
     */
    fun getItems(): ArrayList<Leaders> {
        return leaders
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)

        val viewHolder: BaseViewHolder

        // Picks the layout and holder class from the view type returned by getItemViewType.
        if (viewType == TYPE_CONTENT) {
            val view = layoutInflater.inflate(R.layout.leaders_row, parent, false)
            viewHolder = ViewHolderContent(view)
        } else {
            val view = layoutInflater.inflate(R.layout.progress_row, parent, false)
            viewHolder = ViewHolderProgress(view)
        }
        return viewHolder
    }


    /**
     * Counts the shown list, which may be a filtered subset of leaders.
     */
    override fun getItemCount(): Int {
        return filteredLeaders.size
    }


    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_CONTENT) {
            holder as ViewHolderContent
            val item = filteredLeaders[position]
            // Loads the image into the photo view with a corner radius of 24.
            holder.photo.loadAvatarWithRoundedCorners(item.image, 24f)
            holder.name.text = item.name
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this off the main thread. The query is lower-cased and trimmed, so " Ann
             * " becomes "ann" and matches "Joanna"; an empty query matches every leader.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val str = charSequence.toString()
                val filterResults = FilterResults()
                val list = ArrayList<Leaders>()
                for (i in 0 until leaders.size) {
                    // Lower-cased name first, then the name as written
                    if (leaders.get(i).name!!.toLowerCase().contains(str.toLowerCase().trim())) {
                        list.add(leaders.get(i))
                    } else if (leaders.get(i).name!!
                            .contains(str.toLowerCase().trim())
                    ) {
                        list.add(leaders.get(i))
                    }
                }
                filterResults.values = list
                filterResults.count = list.size
                return filterResults
            }

            /**
             * Runs on the main thread and swaps in the matched list, detaching the shown list from
             * leaders.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                try {
                    if (filterResults.values != null) {
                        filteredLeaders = filterResults.values as ArrayList<Leaders>
                        // Drops pooled row views before the full refresh, so the next bind creates
                        // fresh holders.
                        rv.recycledViewPool.clear()
                        notifyDataSetChanged()
                    }
                } catch (e: TypeCastException) {
                    Log.d("TAG", e.toString())
                }
            }
        }
    }

    /**
     * Returns the same type for every position, so each row gets the leaders_row layout.
     */
    override fun getItemViewType(position: Int): Int {
        return TYPE_CONTENT
    }

    /**
     * Looks up the photo and name views once per holder so binding only sets their content.
     */
    inner class ViewHolderContent(view: View) : BaseViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.photo)
        val name: TextView = view.findViewById(R.id.name)
    }


    inner class ViewHolderProgress(view: View) : BaseViewHolder(view) {
        val progress: ProgressBar = view.findViewById(R.id.progress)
    }
}
