/*
 * Builds the search screen: it sets the title, recolors the search view and attaches a vertical
 * list backed by a new SearchRecyclerAdapter. The activity's search icon is hidden while this
 * screen's view exists and is shown again when the view is destroyed, so these two calls must stay
 * paired.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.SearchRecyclerAdapter
import com.lanveza.radio_android.extensions.recolor
import kotlinx.android.synthetic.main.search_layout.*

class SearchFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.search_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.showSearchIcon(false)

        mainActivity.setTitle(getString(R.string.title_search))

        searchView.recolor()

        val adapter = SearchRecyclerAdapter()

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            // Pull to refresh only turns the spinner off again; no data is reloaded here.
            swipeRefresh.isRefreshing = false
        }
    }

    override fun onDestroyView() {
        mainActivity.showSearchIcon(true)
        super.onDestroyView()
    }
}
