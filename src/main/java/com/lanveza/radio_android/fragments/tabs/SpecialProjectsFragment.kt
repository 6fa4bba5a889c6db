/*
 * Shows a paged special-projects list, with swipe-to-refresh, and opens an episodes screen for a
 * pressed project. Page 1 goes through loadSpecialProjects, which replaces the adapter contents.
 * Later pages arrive through EndlessScrollListenerV2's onBottomReached into loadWithPagination,
 * which appends them. Every result goes to endlessScroll.analyseCount before the adapter gets it.
 * A refresh resets the scroll listener before reloading page 1.
 */
package com.lanveza.radio_android.fragments.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.SpecialProjectsRecyclerAdapter
import com.lanveza.radio_android.extensions.observe
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.fragments.EpisodesFragment
import com.lanveza.radio_android.getActualRadioID
import com.lanveza.radio_android.model.SpecialProjects
import com.lanveza.radio_android.utils.EndlessScrollListenerV2

class SpecialProjectsFragment : BaseFragment(), SpecialProjectsRecyclerAdapter.OnItemPressedCallback,
    EndlessScrollListenerV2.OnBottomReachedCallBack {

    private val adapter = SpecialProjectsRecyclerAdapter()

    /**
     * Takes this fragment as its bottom-reached callback and lives as long as the fragment, so its
     * paging state carries over between refreshes unless reset() is called.
     */
    private val endlessScroll = EndlessScrollListenerV2(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.special_projects_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView()) {
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            adapter.onItemPressedCallback = this@SpecialProjectsFragment
            // Attached inside onViewCreated, so each newly created view's RecyclerView gets the
            // listener once.
            findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(endlessScroll)

            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
                // The reset comes before the reload so that the listener's page state starts over
                // together with the fresh first page.
                endlessScroll.reset()
                loadSpecialProjects()
            }
            loadSpecialProjects()
        }
    }

    private fun loadSpecialProjects(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        // The page is fixed at 1, and replaceItems drops earlier pages, so after a refresh only
        // page 1 is shown until scrolling loads more.
        activity.apiViewModel.getSpecialProjects(activity.getActualRadioID(), 1, this.observe<List<SpecialProjects>> {
            endlessScroll.analyseCount(it)
            adapter.replaceItems(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        })
    }

    private fun loadWithPagination(page: Int){
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        // The request is the same as in loadSpecialProjects except for the given page, and the
        // results are appended instead of replacing the list.
        activity.apiViewModel.getSpecialProjects(activity.getActualRadioID(), page, this.observe<List<SpecialProjects>> {
            endlessScroll.analyseCount(it)
            adapter.addItems(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        })
    }

    override fun onItemPressed(projectID: String?) {
        // Null is posted to the shared episodes value before EpisodesFragment is pushed, so the
        // new screen starts from a cleared value. projectID is passed on as episodeID unchanged,
        // even when it is null.
        App.instance.realmHelper.episodes.postValue(null)
        activity.navigation.addToStack(EpisodesFragment().apply { episodeID = projectID })
    }

    override fun onBottomReached(page: Int) {
        loadWithPagination(page)
    }
}
