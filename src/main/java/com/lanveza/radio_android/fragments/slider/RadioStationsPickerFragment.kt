/*
 * Shows a horizontally paging carousel of radio stations and keeps the bottom label strip, the
 * now-playing title and time, and the extra buttons in step with the selected page, while taps go
 * to the hosting activity to start a channel. onCreate builds the pager adapter with its tap and
 * play lambdas, and onViewCreated wires the views, loads channel details from the API with a Realm
 * cache read on failure, and observes cached details and streams. The fragment joins
 * PlayerController's callbacks in onViewCreated and leaves them in onDestroyView.
 * App.channelPosition carries the chosen page and decides where the pager opens.
 */
package com.lanveza.radio_android.fragments.slider

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.slider.RadioStationsPagerAdapter
import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.dp
import com.lanveza.radio_android.extensions.ellipsizeMarquee
import com.lanveza.radio_android.extensions.setBackgroundShapeColor
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.utils.ChannelLabelsView

import kotlinx.android.synthetic.main.layout_change_radio.*

import kotlin.math.abs

class RadioStationsPickerFragment : BaseFragment(), PlayerStateChanged {
    /**
     * Set in onCreate, so it exists before onViewCreated, onResume or any player callback touches
     * it.
     */
    private lateinit var radioStationsPagerAdapter: RadioStationsPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity.setTitle("suspilne.radio")
        // Tapping a side page hides the controls and scrolls to that page, while tapping the page
        // already centred starts its channel; both record the position in App.channelPosition.
        radioStationsPagerAdapter =
            RadioStationsPagerAdapter(childFragmentManager) { position ->
                if(viewPager.currentItem != position) {
                    radioStationsPagerAdapter.hideControlUI()
                    App.channelPosition = position
                    viewPager.currentItem = App.channelPosition
                } else {
                    App.channelPosition = position
                    mainActivity.onChannelPressed(viewPager.currentItem)
                }

            }

        // The play button stores the centred page in App.currentType before asking the activity to
        // play it.
        radioStationsPagerAdapter.onPlayClickListener = {
            App.currentType.value = viewPager.currentItem
            mainActivity.onChannelPressed(viewPager.currentItem)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.layout_change_radio, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUI()

        // On success, the title and time for the centred page are refreshed, the adapter gets the
        // details and the details are cached; on failure only the cache read is triggered.
        activity.apiViewModel.getChannelsDetailss({ streamsDetail ->
            viewPager?.run {
                updateArtistsUI(viewPager.currentItem)
            }

            radioStationsPagerAdapter.setChannelDetails(streamsDetail)
            App.instance.realmHelper.cacheChannelsDetails(streamsDetail)
        }, onFailure = { App.instance.realmHelper.readChannelsDetails() })

        // Tied to viewLifecycleOwner so it stops with the view; it also feeds cached details back
        // into apiViewModel, so both sources end in the same adapter update.
        App.instance.realmHelper.channelsDetails.observe(viewLifecycleOwner) { streamsDetail ->
            activity.apiViewModel.setStreamDetail(streamsDetail)
            viewPager?.run {
                updateArtistsUI(viewPager.currentItem)
            }
            radioStationsPagerAdapter.setChannelDetails(streamsDetail)
        }

        App.instance.realmHelper.channels.observe(viewLifecycleOwner) { streams ->
            radioStationsPagerAdapter.updateStreams(streams)
        }

        // Added once per view and removed in onDestroyView, which keeps a destroyed view from
        // getting play-state updates.
        PlayerController.playerStateChangedCallbacks.add(this)

        /*channel section on the slider bottom tab*/
        channelLabelsView.onChannelChangedCallback = object : ChannelLabelsView.OnChannelChangedCallback {
            override fun onUkrainianRadioPressed() {
                radioStationsPagerAdapter.hideControlUI()
                App.channelPosition = UKRAINIAN
                viewPager.currentItem = App.channelPosition
            }

            override fun onRadioProminPressed() {
                radioStationsPagerAdapter.hideControlUI()
                App.channelPosition = PROMIN
                viewPager.currentItem = App.channelPosition
            }

            override fun onRadioCulturePressed() {
                radioStationsPagerAdapter.hideControlUI()
                App.channelPosition = CULTURE
                viewPager.currentItem = App.channelPosition
            }

            override fun onRadioWorldwidePressed() {
                radioStationsPagerAdapter.hideControlUI()
                App.channelPosition = WORLDWIDE
                viewPager.currentItem = App.channelPosition
            }

            override fun onRadioVintagePressed() {
                radioStationsPagerAdapter.hideControlUI()
                App.channelPosition = VINTAGE
                viewPager.currentItem = App.channelPosition
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Brings the play/pause state in line with the app-wide App.nowPlaying each time the
        // fragment resumes.
        radioStationsPagerAdapter.updatePlayPauseUI(App.nowPlaying)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PlayerController.playerStateChangedCallbacks.remove(this)
    }

    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        radioStationsPagerAdapter.updatePlayPauseUI(nowPlaying)
    }

    private fun initUI() {
        // The on-air badge, title and time all start the centred channel, whereas the classic and
        // tales buttons always start their fixed channels, whatever page is shown.
        requireView().findViewById<TextView>(R.id.onAir).setOnClickListener {
            mainActivity.onChannelPressed(viewPager.currentItem)
        }

        name.setOnClickListener {
            mainActivity.onChannelPressed(viewPager.currentItem)
        }

        time.setOnClickListener {
            mainActivity.onChannelPressed(viewPager.currentItem)
        }

        classic_button.setOnClickListener {
            mainActivity.onChannelPressed(CLASSIC)
        }
        tales_button.setOnClickListener {
            mainActivity.onChannelPressed(TALES)
        }

        name.ellipsizeMarquee()

        viewPager.adapter = radioStationsPagerAdapter

        viewPager.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {

            // Controls hide as soon as a drag starts and reappear only for the page the pager
            // settles on.
            override fun onPageScrollStateChanged(state: Int) {
                when (state) {
                    ViewPager.SCROLL_STATE_IDLE -> {
                        viewPager?.run {
                            radioStationsPagerAdapter.showControlUI(viewPager.currentItem)
                        }
                    }
                    ViewPager.SCROLL_STATE_DRAGGING -> {
                        radioStationsPagerAdapter.hideControlUI()
                    }
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Runs each time a new page becomes current: it raises that page above its overlapping
            // neighbours, marks its label, shows its controls, refreshes title and time, and tints
            // the on-air badge. The classic and tales buttons are visible only on CULTURE.
            override fun onPageSelected(position: Int) {
                viewPager?.run {

                    radioStationsPagerAdapter.bringToFront(viewPager.currentItem)
                }

                channelLabelsView?.run {
                    select(position)
                }
                radioStationsPagerAdapter.showControlUI(position)
                updateArtistsUI(position)
                if (position == CULTURE) {
                    tales_button.visibility = View.VISIBLE
                    classic_button.visibility = View.VISIBLE
                } else {
                    tales_button.visibility = View.GONE
                    classic_button.visibility = View.GONE
                }
                onAir.setBackgroundShapeColor(position)
            }
        })

        viewPager?.run {
            // Posted so the pager is laid out first. For position 0 the pager jumps to page 1 and
            // animates back, because setting the page it already shows would not fire
            // onPageSelected, and the labels, title and buttons would stay unset.
            viewPager.post {
                if (App.channelPosition == 0) {
                    var currentPage = App.channelPosition
                    animation(true)
                    viewPager?.run {
                        viewPager.setCurrentItem(1, false)
                        viewPager.setCurrentItem(currentPage, true)
                    }
                } else {
                    viewPager?.run {
                        viewPager.setCurrentItem(App.channelPosition, true)
                    }
                }
                // Reinstalls the transformer with normal drawing order; animation(true) runs only
                // in the position-0 branch.
                animation(false)
            }
            // Keeps up to 10 pages on each side of the current one in memory, so the overlapping
            // neighbours stay built and can be transformed.
            viewPager.offscreenPageLimit = 10
        }
    }

    /**
     * A negative page margin makes neighbours overlap the centred page so they peek in. For
     * example, with a 1080 px screen and 200.dp() giving 600, nextImageSize is 204, the margin is
     * -(1080 - 600 + 204) = -684, and fadeRate is 396 / 1080 ≈ 0.367.
     */
    private fun animation(isNeed: Boolean) {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)

        val screenWidth = metrics.widthPixels
        val standardImageSize = 200.dp().toDouble()
        val nextImageSize = 0.34 * standardImageSize
        val pageOffset = screenWidth.toDouble() - standardImageSize + nextImageSize
        val fadeRate = (standardImageSize - nextImageSize) / screenWidth

        viewPager?.run {
            viewPager.pageMargin = -pageOffset.toInt()
            val transformer = ViewPager.PageTransformer { page, position ->
                if (position <= 0f) { // current item
                    page.alpha = (1 - abs(position) / (2 * fadeRate)).toFloat().coerceAtLeast(0f)
                    val scale = 0.8 + 0.2 * (1 - abs(position) / (2 * fadeRate))
                    page.scaleX = scale.toFloat()
                    page.scaleY = scale.toFloat()
                    val valueX = abs(position) * nextImageSize / (2 * fadeRate)
                    page.translationX = valueX.toFloat()
                    // Every page layout must contain logoThumb; the logo moves opposite to the
                    // page at twice its shift.
                    page.findViewById<View>(R.id.logoThumb).translationX = (-2 * valueX).toFloat()
                } else if (position > 0f) { // next item
                    page.alpha =
                        (1 - abs(position) / (2 * fadeRate)).toFloat().coerceAtLeast(0f)
                    val scale = 0.8 + 0.2 * (1 - abs(position) / (2 * fadeRate))
                    page.scaleX = scale.toFloat()
                    page.scaleY = scale.toFloat()
                    // Pages to the right are pulled left toward the centre, mirroring the shift
                    // applied to the current page.
                    val valueX = -abs(position) * nextImageSize / (2 * fadeRate)
                    page.translationX = valueX.toFloat()
                    page.findViewById<View>(R.id.logoThumb).translationX = (-2 * valueX).toFloat()
                }
            }
            viewPager.setPageTransformer(isNeed, transformer)
        }
    }

    private fun updateArtistsUI(position: Int) {
        // A null result leaves the title and time unchanged. Positions outside the five paged
        // channels fall back to the ukrainian details.
        val streamsDetailsT = activity.apiViewModel.getCachedChannelDetailsAndRefresh()
        if (streamsDetailsT != null) {
            val details = when (position) {
                UKRAINIAN -> streamsDetailsT.ukrainian
                PROMIN -> streamsDetailsT.promin
                CULTURE -> streamsDetailsT.culture
                WORLDWIDE -> streamsDetailsT.worldwide
                VINTAGE -> streamsDetailsT.vintage
                else -> streamsDetailsT.ukrainian
            }

            val track: TextView = requireView().findViewById(R.id.name)
            val time: TextView = requireView().findViewById(R.id.time)
            track.text = details?.title
            // A null details entry passes nulls for the title, start and end times.
            time.writeTime(details?.from, details?.till)
        }
    }

    companion object {
        /**
         * The given bundle becomes the fragment's arguments.
         */
        fun newInstance(bundle: Bundle): RadioStationsPickerFragment =
            RadioStationsPickerFragment().apply {
                arguments = bundle
            }
    }
}
