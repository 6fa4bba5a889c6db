/*
 * Shows a swipeable pager of station details and keeps its play/pause state and control panel in
 * step with the player. When the view is created it asks the API view model for channel details,
 * caching them on success or reading the cache on failure. The realmHelper LiveData for details
 * and channels then build the pager once both have arrived. The fragment is in PlayerController's
 * callback list from onViewCreated until onDestroyView, and forwards each state change to the
 * pager adapter.
 */
package com.lanveza.radio_android.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.slider.RadioStationsDetailsPagerAdapter
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.StreamsDetails

class SliderDetailsStationFragment : BaseFragment(), PlayerStateChanged {

    /**
     * Page index the pager is moved to once initUI has built it.
     */
    var type: Int = -1
    var lat: Double = 0.0
    var lon: Double = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity.setTitle("station.example")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    )
            : View? {
        return inflater.inflate(R.layout.layout_radio_stations, container, false)
    }

    private lateinit var radioStationsControlPanelPagerAdapter: RadioStationsDetailsPagerAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both callbacks only fill the realmHelper store; the pager is built from the LiveData
        // observed below, not from this call's result.
        activity.apiViewModel.getChannelsDetailss(
            onSuccess = { it ->
                App.instance.realmHelper.cacheChannelsDetails(it)
            },
            onFailure = {
                App.instance.realmHelper.readChannelsDetails()
            }
        )

        // Every channelsDetails emission pushes the detail to the view model, but initUI runs only
        // while this view's pager has no adapter, so later emissions from either source never
        // rebuild the pager.
        App.instance.realmHelper.channelsDetails.observe(viewLifecycleOwner) { detail ->
            activity.apiViewModel.setStreamDetail(detail)
            // A further channels observer is added for each detail emission; all of them are tied
            // to the view lifecycle and are removed with it.
            App.instance.realmHelper.channels.observe(viewLifecycleOwner) { channel ->
                if (view!!.findViewById<ViewPager>(R.id.viewPager).adapter == null)
                    initUI(detail, channel)
            }
        }

        // Matched by the removal in onDestroyView, so a destroyed view stops getting player
        // callbacks.
        PlayerController.playerStateChangedCallbacks.add(this)
    }

    override fun onResume() {
        super.onResume()
        // The adapter exists only after initUI, which waits for both details and channels; a
        // resume before then skips the refresh.
        if (::radioStationsControlPanelPagerAdapter.isInitialized)
            radioStationsControlPanelPagerAdapter.updatePlayPauseUI(App.nowPlaying)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PlayerController.playerStateChangedCallbacks.remove(this)
    }

    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        // The state can change before the channel data has arrived and the pager exists.
        if (::radioStationsControlPanelPagerAdapter.isInitialized)
            radioStationsControlPanelPagerAdapter.updatePlayPauseUI(nowPlaying)
    }

    private fun initUI(details: StreamsDetails, channels: Channels) {

        // Uses childFragmentManager, so the page fragments are nested inside this fragment.
        val adapter = RadioStationsDetailsPagerAdapter(childFragmentManager, requireContext(), details, channels)
        radioStationsControlPanelPagerAdapter = adapter

        // The pager position is read when the click happens, so the page on screen is played, not
        // the page shown when the adapter was built.
        adapter.onPlayClickListener = {
            mainActivity.onChannelPressed(view!!.findViewById<ViewPager>(R.id.viewPager).currentItem)
        }

        // Once this adapter is set, the null check in the channels observer fails, so later data
        // never rebuilds the pager.
        view!!.findViewById<ViewPager>(R.id.viewPager).adapter = radioStationsControlPanelPagerAdapter
        view!!.findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // The controls hide when a drag starts and return for the page where the
                    // scroll comes to rest.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if (view!!.findViewById<ViewPager>(R.id.viewPager) != null) {
                            radioStationsControlPanelPagerAdapter.showControlUI(
                                view!!.findViewById<ViewPager>(R.id.viewPager).currentItem
                            )
                        }
                    } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        radioStationsControlPanelPagerAdapter.hideControlUI()
                    }
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                override fun onPageSelected(position: Int) {
                    // The page index is stored directly as the radio type, so page 2 means type 2.
                    activity.currentRadioType = position
                    radioStationsControlPanelPagerAdapter.showControlUI(position)
                }
            })


        // This runs after the listener is attached, so a jump to a different page goes through
        // onPageSelected and updates currentRadioType and the controls.
        view!!.findViewById<ViewPager>(R.id.viewPager).currentItem = type
    }

    companion object {
        /**
         * Only attaches the bundle; type, lat and lon are not read from it here.
         */
        fun newInstance(bundle: Bundle): SliderDetailsStationFragment {
            val fragment = SliderDetailsStationFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
