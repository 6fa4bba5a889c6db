/*
 * Supplies the station pages of a slider, keeping one StreamRadioFragment per station in a fixed
 * array whose indices equal the station constants (UKRAINIAN = 0 up to CLASSIC = 6). getItem wires
 * each page with its click callbacks, station type and play-button background. setChannelDetails,
 * updateStreams and updatePlayPauseUI push the caller's data into the same instances by index.
 * bringToFront sets each page's translationZ from its place relative to the chosen position, so
 * the chosen page sits on top.
 */
package com.lanveza.radio_android.adapters.slider

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lanveza.radio_android.R
import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.fragments.StreamRadioFragment
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.StreamsDetails

/**
 * The FragmentManager is declared nullable but asserted with !!, so passing null throws
 * NullPointerException at construction. onChannelClickListener receives the position of the page
 * that was clicked.
 */
class RadioStationsPagerAdapter(
    fm: FragmentManager?,
    private val onChannelClickListener: (position: Int) -> Unit
) : FragmentPagerAdapter(fm!!) {

    /**
     * Built once with the adapter and reused: getItem configures and returns these same instances
     * rather than new ones, so the update methods reach the pages getItem handed out.
     */
    val fragments = arrayOf(
        StreamRadioFragment(), StreamRadioFragment(),
        StreamRadioFragment(), StreamRadioFragment(), StreamRadioFragment(),
        StreamRadioFragment(), StreamRadioFragment()
    )

    /**
     * Copied into each fragment when getItem runs, so it must be set before the pager requests
     * pages; assigning it later does not reach fragments already handed out.
     */
    var onPlayClickListener: (() -> Unit)? = null

    /**
     * A null details object passes null to every page.
     */
    fun setChannelDetails(details: StreamsDetails?) {
        fragments[0].setDetails(details?.ukrainian)
        fragments[1].setDetails(details?.promin)
        fragments[2].setDetails(details?.culture)
        fragments[3].setDetails(details?.worldwide)
        fragments[4].setDetails(details?.vintage)
        fragments[5].setDetails(details?.tales)
        fragments[6].setDetails(details?.classic)
    }

    fun updateStreams(channels: Channels) {
        fragments[0].setStream(channels.ukrainian)
        fragments[1].setStream(channels.promin)
        fragments[2].setStream(channels.culture)
        fragments[3].setStream(channels.worldwide)
        fragments[4].setStream(channels.vintage)
        fragments[5].setStream(channels.tales)
        fragments[6].setStream(channels.classic)
    }

    /**
     * Clears every page first and then turns on at most one: the page whose station constant
     * equals nowPlaying.type, and only while isPlaying is true. For example type = CULTURE (2)
     * while playing turns on fragments[2] alone, and a podcast type such as TYPE_PODCAST (7)
     * matches no station, so all seven stay off.
     */
    fun updatePlayPauseUI(nowPlaying: NowPlaying) {
        fragments.forEach { fragment ->
            fragment.updatePlayPauseUI(false)
        }
        val showPromin = nowPlaying.type == PROMIN && nowPlaying.isPlaying
        val showUkrainian = nowPlaying.type == UKRAINIAN && nowPlaying.isPlaying
        val showCulture = nowPlaying.type == CULTURE && nowPlaying.isPlaying
        val showWorldwide = nowPlaying.type == WORLDWIDE && nowPlaying.isPlaying
        val showVintage = nowPlaying.type == VINTAGE && nowPlaying.isPlaying
        val showTales = nowPlaying.type == TALES && nowPlaying.isPlaying
        val showClassic = nowPlaying.type == CLASSIC && nowPlaying.isPlaying
        fragments[0].updatePlayPauseUI(showUkrainian)
        fragments[1].updatePlayPauseUI(showPromin)
        fragments[2].updatePlayPauseUI(showCulture)
        fragments[3].updatePlayPauseUI(showWorldwide)
        fragments[4].updatePlayPauseUI(showVintage)
        fragments[5].updatePlayPauseUI(showTales)
        fragments[6].updatePlayPauseUI(showClassic)
    }

    /**
     * The when keys on position because station constants equal page indices, and any position
     * from 6 up falls to else and becomes CLASSIC. TALES and CLASSIC set no controlBGShape here.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position].apply {
            // Only page 1 asks to be brought to front.
            requestBringToFront = position == 1
            onClickListener = {
                onChannelClickListener.invoke(position)
            }
            onPlayClickListener = this@RadioStationsPagerAdapter.onPlayClickListener
            when (position) {
                UKRAINIAN -> {
                    type = UKRAINIAN
                    controlBGShape = R.drawable.ukrainian_play_shape
                }
                PROMIN -> {
                    type = PROMIN
                    controlBGShape = R.drawable.beam_play_shape
                }
                CULTURE -> {
                    type = CULTURE
                    controlBGShape = R.drawable.culture_play_shape
                }
                WORLDWIDE -> {
                    type = WORLDWIDE
                    controlBGShape = R.drawable.worldwide_play_shape
                }
                VINTAGE -> {
                    type = VINTAGE
                    controlBGShape = R.drawable.vintage_play_shape
                }
                TALES -> {
                    type = TALES
                }
                else -> {
                    type = CLASSIC
                }
            }
        }
    }

    /**
     * Depth is minus the distance from the chosen page, and pages past WORLDWIDE share the else
     * value: for position 2, pages 0 to 4 get -2, -1, 0, -1, -2. Position 1 sets every page to 0.
     * Positions from 5 up change no depth and only call bringToFront on that page, and positions
     * from 7 up throw ArrayIndexOutOfBoundsException.
     */
    fun bringToFront(position: Int) {
        if (position == 0) {
            fragments.forEachIndexed { index, streamRadioFragment ->
                streamRadioFragment.updateTranslationZ(
                    when (index) {
                        UKRAINIAN -> 0f
                        PROMIN -> -1f
                        CULTURE -> {
                            -2f
                        }
                        WORLDWIDE -> {
                            -3f
                        }
                        else -> {
                            -4f
                        }
                    }
                )
            }
        }
        if (position == 1) {
            fragments.forEachIndexed { index, streamRadioFragment ->
                streamRadioFragment.updateTranslationZ(0f)
            }
        }
        if (position == 2) {
            fragments.forEachIndexed { index, streamRadioFragment ->
                streamRadioFragment.updateTranslationZ(
                    when (index) {
                        UKRAINIAN -> -2f
                        PROMIN -> -1f
                        CULTURE -> {
                            0f
                        }
                        WORLDWIDE -> {
                            -1f
                        }
                        else -> {
                            -2f
                        }
                    }
                )
            }
        }
        if (position == 3) {
            fragments.forEachIndexed { index, streamRadioFragment ->
                streamRadioFragment.updateTranslationZ(
                    when (index) {
                        UKRAINIAN -> -3f
                        PROMIN -> -2f
                        CULTURE -> {
                            -1f
                        }
                        WORLDWIDE -> {
                            0f
                        }
                        else -> {
                            -1f
                        }
                    }
                )
            }
        }
        if (position == 4) {
            fragments.forEachIndexed { index, streamRadioFragment ->
                streamRadioFragment.updateTranslationZ(
                    when (index) {
                        UKRAINIAN -> {
                            -4f
                        }
                        PROMIN -> {
                            -3f
                        }
                        CULTURE -> {
                            -2f
                        }
                        WORLDWIDE -> {
                            -1f
                        }
                        else -> {
                            0f
                        }
                    }
                )
            }
        }
        // Runs for every position, after the depth loop when one of them matched.
        fragments[position].bringToFront()
    }

    fun showControlUI(position: Int) {
        fragments[position].showControlUI()
    }

    fun hideControlUI() {
        fragments.forEach {
            it.hideControlUI()
        }
    }

    /**
     * The pager shows positions 0 to 4 only.
     */
    override fun getCount() = 5
}
