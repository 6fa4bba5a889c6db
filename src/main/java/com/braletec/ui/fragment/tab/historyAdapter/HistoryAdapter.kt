/*
 * Shows saved query strings in a RecyclerView and narrows them by a case-insensitive substring
 * search. setData or addItem fill the full list, while the rows shown come from a second list that
 * the filter replaces with a new list of matches in publishResults. Tapping a row passes that
 * row's query string to the onClick callback given to the constructor. publishResults uses the
 * RecyclerView captured in onAttachedToRecyclerView, so the adapter must be attached before a
 * filter publishes.
 */
package com.braletec.ui.fragment.tab.historyAdapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.TypeCastException

import com.lanveza.radio_android.R

class HistoryAdapter(
    private val onClick: (query: String) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.HistoryHolder>(), Filterable {

    /**
     * Every stored entry; performFiltering always searches this list, never the filtered one.
     */
    private var fullHistoryList = mutableListOf<HistoryModel>()
    /**
     * The rows actually shown; getItemCount and onBindViewHolder both read this list.
     */
    private var filteredHistoryList = mutableListOf<HistoryModel>()
    private lateinit var rv: RecyclerView

    fun setData(data: MutableList<HistoryModel>) {
        fullHistoryList = mutableListOf()
        // Both fields hold the caller's list itself, not a copy, until a filter replaces
        // filteredHistoryList with a new list.
        fullHistoryList = data
        filteredHistoryList = data
        notifyDataSetChanged()
    }

    fun addItem(item: HistoryModel){
        // The new item's index equals the old size, so with 3 items it lands at position 3 and
        // exactly one row is reported inserted there.
        val prevPosition = fullHistoryList.size
        fullHistoryList.add(item)
        // After this the shown list is the full list again, even if a filter had narrowed it.
        filteredHistoryList = fullHistoryList
        notifyItemRangeInserted(prevPosition, 1)
    }

    //--------------------------------------------------------------
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        rv = recyclerView
    }

    class HistoryHolder (val layout: View) : RecyclerView.ViewHolder(layout) {

        /**
         * Both views are looked up once per holder, when it is created, not on each bind.
         */
        var name: TextView = itemView.findViewById(R.id.urlHistory)
        var icon: ImageView = itemView.findViewById(R.id.imageView)

        val context: Context
            get() = layout.context

        /**
         * The row is read through adapterPosition, not a position argument, and the click listener
         * looks it up again at tap time, so a tap reports the query at the holder's current
         * position.
         */
        fun onBind(listUrl: List<HistoryModel>, onClick: (query: String) -> Unit) {
            name.text = listUrl[adapterPosition].query
            itemView.setOnClickListener {
                onClick.invoke(listUrl[adapterPosition].query)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return HistoryHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        holder.onBind(filteredHistoryList, onClick)
    }

    override fun getItemCount(): Int {
        return filteredHistoryList.size
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                // For example, the constraint " Rock " is trimmed and lowercased to "rock" and
                // matches the query "Classic ROCK", whose query is lowercased but not trimmed.
                val charString = constraint.toString()
                val filterResults = FilterResults()
                val list = mutableListOf<HistoryModel>()
                // An empty constraint keeps every item, because any string contains the empty
                // string.
                for (element in fullHistoryList.indices) {
                    if (fullHistoryList[element].query.toLowerCase().contains(charString.toLowerCase().trim())) {
                        list.add(fullHistoryList[element])
                    } else if (fullHistoryList[element].query.contains(charString.toLowerCase().trim())) {
                        list.add(fullHistoryList[element])
                    }
                }

                // The shown list is swapped in publishResults, on the main thread.
                filterResults.values = list
                filterResults.count = list.size
                return filterResults
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                try {
                    // Null values leave the shown list and the rows unchanged.
                    if (results.values != null) {
                        filteredHistoryList = results.values as MutableList<HistoryModel>
                        // Drops the recycled holders before the full rebind that
                        // notifyDataSetChanged triggers.
                        rv.recycledViewPool.clear()
                        notifyDataSetChanged()
                    }
                } catch (e: TypeCastException) {
                    // A failed cast is only logged, and the previously shown list stays in place.
                    Log.d("TAG", e.toString())
                }
            }
        }
    }

}
