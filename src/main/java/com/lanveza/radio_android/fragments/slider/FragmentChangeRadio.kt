/*
 * Shows a three-page carousel of radio channels where the centred card is raised and its
 * neighbours shrink, fade and tuck behind it. onCreate builds the pager adapter with its tap
 * callbacks, and onViewCreated wires the views, loads channel details and streams through the
 * activity's view model, and registers for player state changes until onDestroyView removes it.
 * Drag state, page selection and the channel label strip all drive the adapter's show and hide
 * control calls. The title and time below the pager follow the selected page.
 */
package com.lanveza.radio_android.fragments.slider

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.lanveza.radio_android.App
import com.lanveza.radio_android.adapters.slider.SliderPagerAdapter
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.ellipsizeMarquee
import com.lanveza.radio_android.extensions.dp
import com.lanveza.radio_android.extensions.observe
import com.lanveza.radio_android.extensions.setBackgroundShapeColor
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.utils.ChannelLabelsView

import kotlinx.android.synthetic.main.layout_change_radio.*
import kotlin.math.abs

import com.lanveza.radio_android.R

class FragmentChangeRadio : BaseFragment(), PlayerStateChanged {

    private lateinit var sliderPagerAdapter: SliderPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity.setTitle("suspilne.radio")
        // Tapping a side card first hides the controls and scrolls it to the centre; tapping the
        // card already centred starts that channel through mainActivity.onChannelPressed.
        sliderPagerAdapter = SliderPagerAdapter(childFragmentManager) {
            if (viewPager.currentItem != it) {
                sliderPagerAdapter.hideControlUI()
                viewPager.currentItem = it
            } else {
                mainActivity.onChannelPressed(viewPager.currentItem)
            }
        }
        sliderPagerAdapter.onPlayClickListener = { mainActivity.onChannelPressed(viewPager.currentItem) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(com.lanveza.radio_android.R.layout.layout_change_radio, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()

        activity.apiViewModel.run {
            // The text below the pager is refreshed from the view model's cached details rather
            // than from the delivered value, and only then does the adapter receive the new
            // details; the empty error handler leaves the UI unchanged on failure.
            getChannelsDetailss({
                updateArtistsUI(viewPager.currentItem)
                sliderPagerAdapter.setChannelDetails(it)
            }, {})

            // Streams go to the adapter and are also stored in App.streams; failures are ignored
            // by the empty handler.
            getChannels({
                sliderPagerAdapter.updateStreams(it)
                App.streams = it
            }, {})
        }
        // This registration is tied to the view lifecycle and removed in onDestroyView, so
        // callbacks stop once the views are gone.
        PlayerController.playerStateChangedCallbacks.add(this)
        // Label presses map to pages 0, 1 and 2, the same order that updateArtistsUI uses for
        // promin, ukrainian and culture.
        channelLabelsView.onChannelChangedCallback = object : ChannelLabelsView.OnChannelChangedCallback {
            override fun onRadioProminPressed() {
                sliderPagerAdapter.hideControlUI()
                viewPager.currentItem = 0
            }

            override fun onUkrainianRadioPressed() {
                sliderPagerAdapter.hideControlUI()
                viewPager.currentItem = 1
            }

            override fun onRadioCulturePressed() {
                sliderPagerAdapter.hideControlUI()
                viewPager.currentItem = 2
            }

            // The three-page slider has no page for these channels.
            override fun onRadioWorldwidePressed() {}

            override fun onRadioVintagePressed() {}
        }
    }

    override fun onResume() {
        super.onResume()
        // Reads App.nowPlaying directly so the play/pause state is current on return to the
        // screen, even if no callback has arrived.
        sliderPagerAdapter.updatePlayPauseUI(App.nowPlaying)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PlayerController.playerStateChangedCallbacks.remove(this)
    }

    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        sliderPagerAdapter.updatePlayPauseUI(nowPlaying)
    }

    private fun initUI() {
        onAir.setOnClickListener { mainActivity.onChannelPressed(viewPager.currentItem) }
        name.setOnClickListener {
            mainActivity.onChannelPressed(viewPager.currentItem)
        }
        time.setOnClickListener { mainActivity.onChannelPressed(viewPager.currentItem)  }
        name.ellipsizeMarquee()

        // Example: a 1080 px screen and 200.dp() of 600 px give raisingElevation 204,
        // pageVisibility (600 - 204) / 1080 ≈ 0.367, and pageMargin -(1080 - 600 + 204) = -684, so
        // neighbouring cards overlap the centred one.
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val screenWidth = metrics.widthPixels
        val pageWidth = 200.dp()
        viewPager.adapter = sliderPagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {
                // Controls are hidden while the user drags and shown again for whichever page the
                // pager settles on.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    sliderPagerAdapter.hideControlUI()
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    sliderPagerAdapter.showControlUI(viewPager.currentItem)
                }
            }

            override fun onPageSelected(position: Int) {
                // Bringing the selected card to the front keeps the overlapping neighbours beneath
                // it; the labels, controls, artist text and on-air colour then follow the same
                // position.
                sliderPagerAdapter.bringToFront(viewPager.currentItem)
                channelLabelsView?.select(position)
                sliderPagerAdapter.showControlUI(position)
                updateArtistsUI(position)
                onAir.setBackgroundShapeColor(position)
            }
        })
        val raisingElevation = pageWidth * 0.34 // overlap applied to next and previous cards
        val pageVisibility = (pageWidth - raisingElevation) / screenWidth // how much the next and previous cards are visible on each side. used in animation below.
        viewPager.pageMargin = -(screenWidth - pageWidth + raisingElevation).toInt() // Set the width taken by a page excluding visibility of next and previous card.
        viewPager.setPageTransformer(false, object : ViewPager.PageTransformer {
            //Mainly for elevation overlapping.
            override fun transformPage(view: View, position: Float) {
                // position is the page's offset from centre in page widths; i falls linearly from
                // 1 at centre to 0 at pageVisibility * 2 away. With pageVisibility 0.367, position
                // -0.367 gives i 0.5, alpha 0.5, scale 0.9 and j ≈ 102 px, so a left card shifts
                // right toward centre while its logo shifts 204 px left. Only alpha is clamped at
                // 0, so scale keeps shrinking below 0.8 for farther pages.
                if (position <= 0f) {
                    val i = 1 - abs(position) / (pageVisibility * 2)
                    view.alpha = maxOf(i.toFloat(), 0.0f)
                    val s = 0.8 + (i * 0.2)
                    view.scaleX = s.toFloat()
                    view.scaleY = s.toFloat()
                    val j = raisingElevation * abs(position) / (pageVisibility * 2)
                    view.translationX = j.toFloat()
                    view.findViewById<View>(R.id.logoThumb).translationX = ((-j) * 2f).toFloat()
                } else if (position > 0f) {
                    val i = 1 - abs(position) / (pageVisibility * 2)
                    view.alpha = maxOf(i.toFloat(), 0.0f)
                    val s = 0.8 + (i * 0.2)
                    view.scaleX = s.toFloat()
                    view.scaleY = s.toFloat()
                    val j = raisingElevation * abs(position) / (pageVisibility * 2)
                    view.translationX = -j.toFloat()
                    view.findViewById<View>(R.id.logoThumb).translationX = (j * 2f).toFloat()
                }
            }
        })
        // Starts on the middle page, and a limit of 2 keeps all three pages alive from any
        // selection.
        viewPager.currentItem = 1
        viewPager.offscreenPageLimit = 2
    }

    private fun updateArtistsUI(position: Int) {
        // If nothing is cached, the title and time keep their previous values. Any position other
        // than 0 or 1 shows culture, and a missing entry sets the title to null.
        activity.apiViewModel.getCachedChannelDetailsAndRefresh()?.let { details ->
            val streamDetails = when (position) {
                0 -> details.promin
                1 -> details.ukrainian
                else -> details.culture
            }
            name.text = streamDetails?.title
            time.writeTime(streamDetails?.from, streamDetails?.till)
        }
    }
}
