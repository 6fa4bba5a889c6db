/*
 * Lists favorite podcasts read from Realm and keeps the list in step with favorite changes made
 * elsewhere, through MainActivity's callback. Removing an item notifies the activity and toggles
 * the stored favorite; tapping an item plays it; swipe-to-refresh reloads the list from Realm.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.FavoriteRecyclerAdapter
import com.lanveza.radio_android.extensions.readFavorite
import com.lanveza.radio_android.extensions.toggleFavoriteRPodCast
import kotlinx.android.synthetic.main.favorite_layout.*

class FavoriteFragment: BaseFragment(){
    private val adapter: FavoriteRecyclerAdapter = FavoriteRecyclerAdapter()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.favorite_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (getString(R.string.favorite)).let {
            mainActivity.setTitle(it)
        }
        // Takes over the activity's callback property, which DownloadedFragment also assigns; a
        // new favorite goes to the top, and an unfavorited one is removed.
        mainActivity.onFavoriteChangedCallback = { rPodCast, isFavorite ->
            if (isFavorite) {
                adapter.insertAtFirst(rPodCast)
            } else {
                adapter.removeElement(rPodCast)
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)

        adapter.loadFavorites(App.getRealm().readFavorite())
        recyclerView.adapter = adapter
        adapter.onDelete = {
            mainActivity.notifyFavoriteDeleted(it)
            App.getRealm().toggleFavoriteRPodCast(it)
        }
        adapter.onClick = { rPodCast, episodes ->
            mainActivity.playPodCast(rPodCast, episodes)
        }

        swipeRefresh.setOnRefreshListener {
            adapter.loadFavorites(App.getRealm().readFavorite())
            // The reload returns at once, so the spinner stops straight away.
            swipeRefresh.isRefreshing = false
        }
    }
}
