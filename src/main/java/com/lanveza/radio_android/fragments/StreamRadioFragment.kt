/*
 * Shows one radio channel card with a logo, a stream photo and a play/pause control. The host sets
 * type, controlBGShape, requestBringToFront and the listeners, and may call setDetails, setStream
 * and updatePlayPauseUI before the view exists; these methods use safe calls on views, and
 * onViewCreated reapplies the stored state. Tapping play picks a stream, posts the selected
 * district position to App.districtPosition, toggles PlayerController and syncs the icon.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanveza.radio_android.App
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.R
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.fadeIn
import com.lanveza.radio_android.extensions.fadeOut
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.extensions.updatePlayPauseIcSmall
import com.lanveza.radio_android.model.DistrictRealm
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.Stream
import com.lanveza.radio_android.model.StreamDetails
import kotlinx.android.synthetic.main.layout_radio_channel.*

class StreamRadioFragment : BaseFragment() {
    private var streamDetails: StreamDetails? = null
    private var stream: String? = null
    // Last play state shown by this card; it is compared with the global App.nowPlaying when
    // toggling.
    private var isPlaying = false
    var controlBGShape = 0
    var type = 0
    var onClickListener: (() -> Unit)? = null
    var onPlayClickListener: (() -> Unit)? = null
    // Set before the view exists to raise this card on creation, because radioView is not
    // available yet.
    var requestBringToFront = false
    var isFirst = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_radio_channel, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (requestBringToFront) {
            bringToFront()
            showControlUI()
        }

        playPause.setBackgroundResource(controlBGShape)

        containerPlayPause.setOnClickListener {
            if(streamDetails==null) return@setOnClickListener

            streamDetails?.let { details ->
                val nPlaying: NowPlaying?
                // Without a known location, fall back to the channel of the selected district
                if((activity as MainActivity).lat != 0.0 || (activity as MainActivity).lon != 0.0){
                    // With a location, the channel comes from the streams held by realmHelper and
                    // is picked by type from districtChannels; a missing stream list or channel
                    // makes the tap do nothing.
                    val value = App.instance.realmHelper.streams.value ?: return@setOnClickListener
                    val channel = when(type){
                        PROMIN -> value.districtChannels?.x32
                        CULTURE -> value.districtChannels?.x33
                        WORLDWIDE -> value.districtChannels?.x34
                        VINTAGE -> value.districtChannels?.x35
                        else -> value.districtChannels?.x31
                    }?: return@setOnClickListener
                    // The position is looked up by the streams' id, so the district selection
                    // follows the district these channels belong to.
                    App.districtPosition.postValue(getPositionById(App.instance.realmHelper.districts.value?.realmDistrictRealms, value.id))
                    // The last argument is true only when something is already playing while this
                    // card shows paused, e.g. App playing and isPlaying false gives true.
                    nPlaying = PlayerController.togglePlayer(type, channel, details, App.nowPlaying.isPlaying && !isPlaying, activity)
                }else {
                    nPlaying = PlayerController.togglePlayer(type, stream, details, App.nowPlaying.isPlaying && !isPlaying, activity)
                    // Without a location, the position of the default district is posted instead.
                    App.districtPosition.postValue(getPositionById(App.instance.realmHelper.districts.value?.realmDistrictRealms, App.instance.realmHelper.districts.value?.defaultId.toString()))
                    playPause.updatePlayPauseIcSmall(nPlaying.isPlaying)
                    isFirst = false
                }
                updatePlayPauseUI(nPlaying.isPlaying)
                if(nPlaying.isPlaying) {
                    onPlayClickListener?.invoke()
                }
            }
        }

        // Applies a play state that may have been stored before the view existed.
        updatePlayPauseUI(isPlaying)

        photo?.loadAvatar(streamDetails?.image)
        photo.setOnClickListener { onClickListener?.invoke() }
        logoThumb.setOnClickListener { onClickListener?.invoke() }

        logoThumb.setImageResource(
            when(type){
                PROMIN -> R.drawable.ic_channel_promin
                CULTURE -> R.drawable.ic_channel_culture
                WORLDWIDE -> R.drawable.ic_channel_worldwide
                VINTAGE -> R.drawable.ic_channel_vintage
                else -> R.drawable.ic_channel_ukrainian
            }
        )

    }

    // Linear scan that keeps the last matching index: ids [a, b, a] with id a give 2, and a null
    // list or no match gives -1.
    fun getPositionById(content: List<DistrictRealm>?, id: String?): Int {
        var pos = -1
        if (content != null)
            for (i in content.indices) {
                if (content[i].id == id) {
                    pos = i
                }
            }
        return pos
    }

    fun setDetails(details: StreamDetails?){
        this.streamDetails = details
        // Uses a safe call because this can run before the view is created; onViewCreated loads
        // the image again from streamDetails.
        photo?.loadAvatar(details?.image)
    }

    fun bringToFront(){
        // A Z of 1 lifts this card above sibling views left at a lower translationZ.
        radioView?.translationZ = 1f
    }

    fun updateTranslationZ(translateZ: Float){
        radioView?.translationZ = translateZ
    }

    fun setStream(stream: Stream?){
        this.stream = stream?.stream
    }

    fun updatePlayPauseUI(isPlaying: Boolean){
        this.isPlaying = isPlaying
        playPause?.updatePlayPauseIcSmall(isPlaying)
    }

    fun hideControlUI(){
        playPause?.fadeOut()
    }

    fun showControlUI(){
        playPause?.fadeIn()
    }

}
