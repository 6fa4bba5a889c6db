/*
 * Lists downloaded podcasts read from Realm, and plays or deletes them. Tapping an item plays it
 * only if its media file is still on disk; otherwise a dialog offers to remove the entry.
 * Deleting, from the dialog or from the adapter, tells MainActivity first and then removes the
 * Realm record. Swipe-to-refresh reloads the list from Realm.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.DownloadedRecyclerAdapter
import com.lanveza.radio_android.extensions.deleteRPodCast
import com.lanveza.radio_android.extensions.readDownloaded
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.realm.getMediaFile
import kotlinx.android.synthetic.main.downloaded_layout.*

class DownloadedFragment: BaseFragment(){
    // Built once per fragment instance, not once per view; onViewCreated rewires its callbacks and
    // reloads it each time the view is created.
    private val adapter: DownloadedRecyclerAdapter = DownloadedRecyclerAdapter()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.downloaded_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MainActivity keeps this callback in a property that FavoriteFragment also assigns; here
        // a favorite change only refreshes that podcast's row.
        mainActivity.onFavoriteChangedCallback = { rPodCast, isFavorite ->
            adapter.updatePodCast(rPodCast)
        }

        adapter.onClick = { rPodCast, episodes ->
            rPodCast.getMediaFile().let {
                if (it.exists()) {
                    mainActivity.playPodCast(rPodCast, episodes)
                } else {
                    // The file is gone, so drop the entry once the user confirms
                    val builder = AlertDialog.Builder(activity)
                            .setMessage(R.string.file_was_deleted)
                    builder.setPositiveButton(android.R.string.ok) { _, _ ->
                        deletePodCast(rPodCast)
                        adapter.notifyDelete(rPodCast)
                    }.show()
                }
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)

        adapter.loadItems(App.getRealm().readDownloaded())
        recyclerView.adapter = adapter

        adapter.onDelete = {
            deletePodCast(it)
        }

        swipeRefresh.setOnRefreshListener {
            // The Realm read returns at once, so the spinner can stop right after it.
            adapter.loadItems(App.getRealm().readDownloaded())
            swipeRefresh.isRefreshing = false
        }
    }

    // The activity is told while the record still exists in Realm, before it is deleted.
    private fun deletePodCast(rPodCast: RPodCast) {
        mainActivity.notifyPodCastDeleted(rPodCast)
        App.getRealm().deleteRPodCast(rPodCast)
    }

    override fun getTitle(): Int = R.string.downloaded
}
