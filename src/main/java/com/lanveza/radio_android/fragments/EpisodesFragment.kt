/*
 * Shows the episodes of one podcast, given by episodeID, by fetching them through the activity's
 * apiViewModel and caching them in Realm. The list never comes straight from the network: both the
 * cached result and the offline fallback reach the adapter through the realmHelper episodes
 * LiveData. Tapping an episode sets the app's current station type from stationId and hands
 * playback to MainActivity.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.EpisodesRecyclerAdapter
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.extensions.bottomSheetBottomPadding
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.PodCast
import kotlinx.android.synthetic.main.episodes.*
import java.util.ArrayList

class EpisodesFragment: BaseFragment(), EpisodesRecyclerAdapter.OnItemPressedCallback {

    lateinit var adapter: EpisodesRecyclerAdapter
    /**
     * Written onto every fetched episode and passed to the cached read; if it is null, the
     * fallback read throws.
     */
    var episodeID: String? = null
    /**
     * Compared with the ConstantRadios ids; null or any other value leaves the current type
     * unchanged.
     */
    var stationId: String? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.episodes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = EpisodesRecyclerAdapter()
        adapter.onItemPressedCallback = this

        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            loadEpisodes()
        }

        loadEpisodes()
        view.bottomSheetBottomPadding()
    }

    private fun loadEpisodes() {
        swipeRefresh.isRefreshing = true
        activity.apiViewModel.getEpisodes(episodeID,
                {list ->
                    swipeRefresh?.isRefreshing = false
                    // Retrofit hands the result to the main thread, so runOnUiThread runs the
                    // caching at once.
                    activity.runOnUiThread {
                        list.forEach {
                            // Tags each episode with its parent, so the cached rows carry the same
                            // id that readEpisodes is later given.
                            it.episodeID = episodeID
                        }
                        App.instance.realmHelper.cacheEpisodes(list)
                    }
                },
                {
                    // Fall back to the cached episodes
                    App.instance.realmHelper.readEpisodes(episodeID!!)
                })

        // Both the cache and the fallback read reach the list through this LiveData. The observer
        // lives only as long as the view; a refresh comes here again, so the one before is dropped.
        App.instance.realmHelper.episodes.removeObservers(viewLifecycleOwner)
        App.instance.realmHelper.episodes.observe(viewLifecycleOwner, Observer { episodes ->
            if (episodes != null) {
                adapter.loadEpisodes(episodes)
                // Stops the spinner here as well, since the failure path reaches the list only
                // through this observer.
                swipeRefresh?.isRefreshing = false
            }
        })
    }

    override fun onItemPressed(episodeItem: PodCast, episodes: ArrayList<PodCast>) {
        // Switch the current type to the one matching the station
        when(stationId){
            ConstantRadios.UKRAINIAN.id -> App.currentType.value = UKRAINIAN
            ConstantRadios.PROMIN.id -> App.currentType.value = PROMIN
            ConstantRadios.CULTURE.id -> App.currentType.value = CULTURE
            ConstantRadios.WORLDWIDE.id -> App.currentType.value = WORLDWIDE
            ConstantRadios.VINTAGE.id -> App.currentType.value = VINTAGE
        }
        mainActivity.playPodCast(episodeItem, episodes)
    }


    override fun onDestroyView() {
        // LiveData hands its last value to each new observer, so without this the next episodes
        // view, possibly for another podcast, would first show this list; the observer skips the
        // null.
        App.instance.realmHelper.episodes.postValue(null)
        super.onDestroyView()
    }
}
