/*
 * Supplies a pager with seven station fragments, each built up front from a bundle holding its
 * station type, accent colour, details and stream URL. The details come from StreamsDetails and
 * the stream from Channels. The fragments array fixes the page order. The play/pause and control
 * methods index into that array and cast each slot to a concrete fragment class, so the array
 * order and those casts must stay in step. instantiateItem keeps each slot pointing at the
 * fragment the pager actually shows, so the broadcast calls reach the visible pages.
 */
package com.lanveza.radio_android.adapters.slider

import android.content.Context
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.lanveza.radio_android.R
import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.fragments.BaseRadioFragment
import com.lanveza.radio_android.fragments.ClassicFragment
import com.lanveza.radio_android.fragments.CultureRadioFragment
import com.lanveza.radio_android.fragments.ProminRadioFragment
import com.lanveza.radio_android.fragments.TalesFragment
import com.lanveza.radio_android.fragments.UkrainianRadioFragment
import com.lanveza.radio_android.fragments.VintageRadioFragment
import com.lanveza.radio_android.fragments.WorldvideRadioFragment
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.StreamsDetails

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen is moved to the resumed
 * state, and the other pages stop at started.
 */
class RadioStationsDetailsPagerAdapter(
    fm: FragmentManager,
    val context: Context,
    val details: StreamsDetails,
    val channels: Channels
 ) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
    
    var onPlayClickListener : (() -> Unit)? = null

    /**
     * Every fragment gets the same four bundle keys. "stream" is null when the matching channel
     * entry is null, because of the safe call.
     */
    val ukrainianRadioFragment = UkrainianRadioFragment.newInstance(bundleOf(
        "type" to UKRAINIAN,
        "color" to context.resources.getColor(R.color.colorUkrainianRadio),
        "details" to details.ukrainian,
        "stream" to channels.ukrainian?.stream))

    val prominRadioFragment = ProminRadioFragment.newInstance(bundleOf(
        "type" to PROMIN,
        "color" to context.resources.getColor(R.color.colorBeamRadio),
        "details" to details.promin,
        "stream" to channels.promin?.stream))

    val cultureRadioFragment = CultureRadioFragment.newInstance(bundleOf(
        "type" to CULTURE,
        "color" to context.resources.getColor(R.color.colorCultureRadio),
        "details" to details.culture,
        "stream" to channels.culture?.stream))

    val worldvideRadioFragment = WorldvideRadioFragment.newInstance(bundleOf(
        "type" to WORLDWIDE,
        "color" to context.resources.getColor(R.color.colorWorldwideRadio),
        "details" to details.worldwide,
        "stream" to channels.worldwide?.stream))

    val vintageRadioFragment = VintageRadioFragment.newInstance(bundleOf(
        "type" to VINTAGE,
        "color" to context.resources.getColor(R.color.colorVintageRadio),
        "details" to details.vintage,
        "stream" to channels.vintage?.stream))

    /**
     * Tales and Classic also use colorCultureRadio, so they share the Culture accent colour.
     */
    val talesFragment = TalesFragment.newInstance(bundleOf(
        "type" to TALES,
        "color" to context.resources.getColor(R.color.colorCultureRadio),
        "details" to details.tales,
        "stream" to channels.tales?.stream))

    val classicFragment = ClassicFragment.newInstance(bundleOf(
        "type" to CLASSIC,
        "color" to context.resources.getColor(R.color.colorCultureRadio),
        "details" to details.classic,
        "stream" to channels.classic?.stream))

    /**
     * The array order defines the page positions 0 to 6, and getCount reports its length of seven.
     */
    val fragments : Array<BaseRadioFragment> = arrayOf(ukrainianRadioFragment, prominRadioFragment, cultureRadioFragment, worldvideRadioFragment, vintageRadioFragment, talesFragment, classicFragment)

    /**
     * At most one page receives true. For example, a NowPlaying with type CULTURE and isPlaying
     * true sends true only to the fragment at index 2 and false to the other six. If isPlaying is
     * false, all seven receive false.
     */
    fun updatePlayPauseUI(nowPlaying: NowPlaying){
        val promin = nowPlaying.type == PROMIN && nowPlaying.isPlaying
        val ukranian = nowPlaying.type == UKRAINIAN && nowPlaying.isPlaying
        val culture = nowPlaying.type == CULTURE && nowPlaying.isPlaying
        val worldwide = nowPlaying.type == WORLDWIDE && nowPlaying.isPlaying
        val vintage = nowPlaying.type == VINTAGE && nowPlaying.isPlaying
        val tales = nowPlaying.type == TALES && nowPlaying.isPlaying
        val classic = nowPlaying.type == CLASSIC && nowPlaying.isPlaying

        (fragments[0] as UkrainianRadioFragment).updatePlayPauseUI(ukranian)
        (fragments[1] as ProminRadioFragment).updatePlayPauseUI(promin)
        (fragments[2] as CultureRadioFragment).updatePlayPauseUI(culture)
        (fragments[3] as WorldvideRadioFragment).updatePlayPauseUI(worldwide)
        (fragments[4] as VintageRadioFragment).updatePlayPauseUI(vintage)
        (fragments[5] as TalesFragment).updatePlayPauseUI(tales)
        (fragments[6] as ClassicFragment).updatePlayPauseUI(classic)
    }

    /**
     * Returns the fragment already built for that position instead of creating a new one. The
     * pager asks for it when it holds no saved fragment for the page.
     */
    override fun getItem(position: Int): BaseRadioFragment {
        return fragments[position]
    }

    /**
     * After a state restore the pager hands back the fragment the manager restored, not the one
     * built here, so the array takes that fragment and the calls below reach the shown page.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return super.instantiateItem(container, position).also { fragments[position] = it as BaseRadioFragment }
    }

    fun showControlUI(position: Int){
        // The when has no else branch, so a position outside 0 to 6 leaves every page unchanged.
        when(position){
            0 -> (fragments[0] as UkrainianRadioFragment).showControlUI()
            1 -> (fragments[1] as ProminRadioFragment).showControlUI()
            2 -> (fragments[2] as CultureRadioFragment).showControlUI()
            3 -> (fragments[3] as WorldvideRadioFragment).showControlUI()
            4 -> (fragments[4] as VintageRadioFragment).showControlUI()
            5 -> (fragments[5] as TalesFragment).showControlUI()
            6 -> (fragments[6] as ClassicFragment).showControlUI()
        }
    }
    /**
     * Hides the controls on all seven pages, whichever page is showing.
     */
    fun hideControlUI(){
        (fragments[0] as UkrainianRadioFragment).hideControlUI()
        (fragments[1] as ProminRadioFragment).hideControlUI()
        (fragments[2] as CultureRadioFragment).hideControlUI()
        (fragments[3] as WorldvideRadioFragment).hideControlUI()
        (fragments[4] as VintageRadioFragment).hideControlUI()
        (fragments[5] as TalesFragment).hideControlUI()
        (fragments[6] as ClassicFragment).hideControlUI()
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
