/*
 * Drives a three-page slider of channel fragments that are built once and kept in an array, so
 * callers can push details, streams, play state and stacking order into them at any time, not only
 * through getItem. Indexes 0, 1 and 2 map to the promin, ukrainian and culture fields of the
 * models and to fragment types 0, 1 and 2. getItem sets each fragment's type, background shape and
 * click callbacks as the pager asks for that page, so onPlayClickListener must be assigned before
 * that.
 */
package com.lanveza.radio_android.adapters.slider

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lanveza.radio_android.R
import com.lanveza.radio_android.fragments.StreamRadioFragment
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.StreamsDetails

class SliderPagerAdapter(
        fm: FragmentManager,
        private val onChannelClickListener: (Int) -> Unit
) : FragmentPagerAdapter(fm) {

    /**
     * getItem returns these same instances, so state pushed into them stays on the pages the pager
     * shows.
     */
    val fragments: Array<StreamRadioFragment> = arrayOf(
            StreamRadioFragment(),
            StreamRadioFragment(),
            StreamRadioFragment()
    )

    /**
     * A null details object passes null to all three fragments.
     */
    fun setChannelDetails(details: StreamsDetails?) {
        fragments[0].setDetails(details?.promin)
        fragments[1].setDetails(details?.ukrainian)
        fragments[2].setDetails(details?.culture)
    }

    fun updateStreams(channels: Channels) {
        fragments[0].setStream(channels.promin)
        fragments[1].setStream(channels.ukrainian)
        fragments[2].setStream(channels.culture)
    }

    /**
     * Copied into a fragment only inside getItem, so a value set after a page was created does not
     * reach that page.
     */
    var onPlayClickListener: (() -> Unit)? = null

    override fun getCount(): Int
    = fragments.size

    override fun getItem(position: Int): Fragment {
        fragments[position].apply {
            // Only the middle page asks to be drawn in front.
            requestBringToFront = position == 1
            // Captures the page position, so the outer listener learns which channel was tapped,
            // for example 2 for the culture page.
            onClickListener = { onChannelClickListener(position) }
            onPlayClickListener = this@SliderPagerAdapter.onPlayClickListener
            when (position) {
                0 -> {
                    type = 0
                    controlBGShape = R.drawable.beam_play_shape
                }
                1 -> {
                    type = 1
                    controlBGShape = R.drawable.ukrainian_play_shape
                }
                else -> {
                    type = 2
                    controlBGShape = R.drawable.culture_play_shape
                }
            }
        }
        return fragments[position]
    }

    /**
     * Resets every page to paused, then marks at most one as playing: the page whose index equals
     * nowPlaying.type, and only while isPlaying is true. Type 1 while playing leaves pages 0 and 2
     * paused and page 1 playing, and a null type leaves all three paused.
     */
    fun updatePlayPauseUI(nowPlaying: NowPlaying) {
        fragments.forEach { it.updatePlayPauseUI(false) }
        val playingBeam = nowPlaying.type != null &&
                nowPlaying.type == 0 && nowPlaying.isPlaying
        val playingUkrainian = nowPlaying.type != null &&
                nowPlaying.type == 1 && nowPlaying.isPlaying
        val playingCulture = nowPlaying.type != null &&
                nowPlaying.type == 2 && nowPlaying.isPlaying
        fragments[0].updatePlayPauseUI(playingBeam)
        fragments[1].updatePlayPauseUI(playingUkrainian)
        fragments[2].updatePlayPauseUI(playingCulture)
    }

    /**
     * Stacks pages by translationZ so the chosen side page is on top and the far one is lowest:
     * position 0 gives 0, -1, -2, position 2 gives -2, -1, 0, and position 1 sets all to 0. Any
     * other position reaches fragments[position] and throws an index exception.
     */
    fun bringToFront(position: Int) {
        if (position == 0) {
            fragments.forEachIndexed { i, fragment ->
                when (i) {
                    0 -> {
                        fragment.updateTranslationZ(0F)
                    }
                    1 -> {
                        fragment.updateTranslationZ(-1F)
                    }
                    else -> {
                        fragment.updateTranslationZ(-2F)
                    }
                }
            }
        }
        if (position == 1) {
            fragments.forEach {
                it.updateTranslationZ(0F)
            }
        }
        if (position == 2) {
            fragments.forEachIndexed { i, fragment ->
                when (i) {
                    0 -> {
                        fragment.updateTranslationZ(-2F)
                    }
                    1 -> {
                        fragment.updateTranslationZ(-1F)
                    }
                    else -> {
                        fragment.updateTranslationZ(0F)
                    }
                }
            }
        }

        fragments[position].bringToFront()
    }

    fun showControlUI(position: Int) { fragments[position].showControlUI() }

    /**
     * Hides the controls on every page, while showControlUI shows them on one page only.
     */
    fun hideControlUI() { fragments.forEach { it.hideControlUI() } }

}
