/*
 * Shows one station's screen: a live header for the current program with a play toggle, and a
 * ViewPager of tabs kept in step with a horizontal tab strip. The public type field picks the
 * station and must be set before the view is created, because onViewCreated reads it for the
 * title, station id, details request and play toggle. onViewCreated registers the fragment with
 * PlayerController and MainActivity, and onDestroyView removes it, so play-state and bottom-sheet
 * callbacks arrive only while the view exists. Those callbacks set the header icon and the pager's
 * bottom padding.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.TabsPagerAdapter
import com.lanveza.radio_android.adapters.TabsRecyclerAdapter
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.bottomPadding
import com.lanveza.radio_android.extensions.dp
import com.lanveza.radio_android.extensions.ellipsizeMarquee
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.extensions.observe
import com.lanveza.radio_android.extensions.updatePlayPauseIcSmall
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.getStreamWithType
import com.lanveza.radio_android.utils.MainPlayerView
import com.lanveza.radio_android.utils.RadioPagerChangeListener

import de.hdodenhof.circleimageview.CircleImageView

class TabsPagerFragment : BaseFragment(),
        TabsRecyclerAdapter.OnTabItemPressed, PlayerStateChanged,
        MainPlayerView.OnBottomSheetStateChangedCallback {

    /**
     * The default -1 falls to the else branches below, so title and station id are those of the
     * ukrainian station.
     */
    var type = -1

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.tabs_pager_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity.setTitle(when (type) {
            0 -> getString(R.string.radio_beam)
            2 -> getString(R.string.radio_culture)
            else -> getString(R.string.ukrainian_radio)
        })

        val stationId = when (type) {
            0 -> ConstantRadios.PROMIN.id
            2 -> ConstantRadios.CULTURE.id
            else -> ConstantRadios.UKRAINIAN.id
        }
        // The pager adapter and the tab strip adapter get the same station id and primary color,
        // so pages and tabs match.
        val adapter = TabsPagerAdapter(childFragmentManager, resources.getColor(App.actualPrimaryColor), stationId)
        requireView().findViewById<ViewPager>(R.id.viewPager).setAdapter(adapter)

        val recyclerAdapter = TabsRecyclerAdapter(stationId, resources.getColor(App.actualPrimaryColor))
        recyclerAdapter.onTabItemPressed = this

        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView()
                .findViewById<RecyclerView>(R.id.tabsRecycler).apply {
                    setLayoutManager(layoutManager)
                    setAdapter(recyclerAdapter)
                }

        requireView().findViewById<ViewPager>(R.id.viewPager)
                .addOnPageChangeListener(object : RadioPagerChangeListener() {
                    // Runs on every scroll step, not only when the page settles, so the
                    // highlighted tab and the strip's scroll follow the leftmost visible page
                    // while dragging.
                    override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    ) {
                        recyclerAdapter.changePosition(position)
                        requireView()
                                .findViewById<RecyclerView>(R.id.tabsRecycler)
                                .scrollToPosition(position)
                    }
                })

        PlayerController
                .playerStateChangedCallbacks
                .add(this)

        // The header is filled only when the details arrive, and the play toggle set up here
        // captures those details, so playback starts with the program info from this response.
        activity
                .apiViewModel
                .getChannelsDetails(type, observe { details ->
                    requireView()
                            .findViewById<LinearLayout>(R.id.liveHeaderRow)
                            .apply {
                                setBackgroundColor(
                                        resources.getColor(App.actualPrimaryColor)
                                )
                            }
                    requireView()
                            .findViewById<CircleImageView>(R.id.photo)
                            .apply {
                                loadAvatar(details.image)
                            }
                    requireView()
                            .findViewById<TextView>(R.id.name)
                            .apply {
                                text = details.title
                            }
                    requireView()
                            .findViewById<TextView>(R.id.description)
                            .apply {
                                text = details.descr
                            }
                    requireView()
                            .findViewById<ImageView>(R.id.control)
                            .apply {
                                setOnClickListener {
                                    // A tap does nothing until getChannels below has stored
                                    // App.streams and it holds a stream for this type.
                                    val streams = App.streams
                                    if (streams != null) {
                                        val streamWithType = streams.getStreamWithType(type)
                                        if (streamWithType != null) {
                                            // togglePlayer returns the new play state, which sets
                                            // the icon at once.
                                            val playing = PlayerController.togglePlayer(
                                                    type, streamWithType.stream, details, activity = activity
                                            )
                                            requireView()
                                                    .findViewById<ImageView>(R.id.control)
                                                    .updatePlayPauseIcSmall(playing.isPlaying)
                                        }
                                    }
                                }
                            }
                    requireView()
                            .findViewById<TextView>(R.id.time)
                            .writeTime(details.from, details.till)
                })

        // Refreshes the shared App.streams that the play toggle reads; the error handler is empty,
        // so a failed load keeps the earlier value.
        activity
                .apiViewModel
                .getChannels({
                    App.streams = it
                }, { })

        requireView().findViewById<TextView>(R.id.name).ellipsizeMarquee()

        // Matches the icon to current playback, so it is right before the first state change
        // arrives.
        onPlayerStateChanged(App.nowPlaying)

        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)

    }

    /**
     * Undoes both registrations from onViewCreated; a later callback would otherwise call
     * requireView with no view and throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        PlayerController
                .playerStateChangedCallbacks
                .remove(this)

        mainActivity
                .outerOnBottomSheetStateChangedCallbacks
                .remove(this)
    }

    /**
     * Shows playing only for a live program of this fragment's own type, so type 2 playing on a
     * type 0 screen shows paused. Any playing state, even another station's, adds bottom padding;
     * this method never removes it, only onBottomSheetDialogHidden does.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        requireView().findViewById<ImageView>(R.id.control).apply {
            if (nowPlaying.isLive() && nowPlaying.type == type) {
                updatePlayPauseIcSmall(nowPlaying.isPlaying)
            } else {
                updatePlayPauseIcSmall(false)
            }
            if (nowPlaying.isPlaying) setRequestExtraPaddingBottom(true)
        }
    }

    /**
     * Tapping the tab strip moves the pager, and the pager's page listener then re-highlights the
     * tab.
     */
    override fun onTabItemPressed(position: Int) {
        requireView().findViewById<ViewPager>(R.id.viewPager).setCurrentItem(position)
    }

    /**
     * Sets 50 dp of padding under the pager when requested and 0 otherwise.
     */
    private fun setRequestExtraPaddingBottom(request: Boolean) {
        requireView().findViewById<View>(R.id.viewPager).bottomPadding(
                if (request) 50.dp().toInt() else 0
        )
    }

    /**
     * A hidden sheet removes the padding, and a collapsed sheet adds it back.
     */
    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }

}
