/*
 * Shows the best-podcast list for the current radio, with swipe-to-refresh, and starts playback
 * when an item is pressed. onViewCreated wires the adapter and refresh listener and then calls
 * loadBest. loadBest requests the data through the activity's view model and passes the result to
 * the adapter. Presses come back from the adapter through onItemPressed.
 */
package com.lanveza.radio_android.fragments.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.BestRecyclerAdapter
import com.lanveza.radio_android.extensions.observe
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.getActualRadioID
import com.lanveza.radio_android.model.PodCast
import java.util.ArrayList

class BestFragment : BaseFragment(), BestRecyclerAdapter.OnItemPressedCallback {

    /**
     * Created with the fragment rather than the view, so onViewCreated reattaches the same adapter
     * to each new RecyclerView.
     */
    private val adapter = BestRecyclerAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.best_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set before the first load so that presses on the first rows already reach onItemPressed.
        adapter.onItemPressedCallback = this@BestFragment

        with(requireView()) {
            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(activity)
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener { loadBest() }
        }
        loadBest()
    }

    private fun loadBest() {
        // The spinner is turned on before the request and turned off only in the result callback,
        // so it stays visible until the data arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        activity.apiViewModel.getBests(activity.getActualRadioID(), this.observe {
            adapter.addBest(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        })
    }

    /**
     * The pressed podcast and the list passed by the adapter are handed together to
     * mainActivity.playPodCast.
     */
    override fun onItemPressed(bestResponseItem: PodCast, best: ArrayList<PodCast>) {
        mainActivity.playPodCast(bestResponseItem, best)
    }
}
