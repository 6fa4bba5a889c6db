/*
 * A custom RelativeLayout that inflates a player layout with a bottom sheet: a small bar shows
 * while the sheet is collapsed and a full player shows when it is expanded. Callers pass state to
 * syncUI, which picks either stream or podcast rendering. Each path sets which sections are
 * visible, refreshes the play/pause icons and fills in texts and images. Podcast mode also
 * registers MediaPlayer callbacks that drive two progress bars, while user drags on the seek bar
 * share the seeking flag with a delayed seek runnable. The lockSheet runnable is posted on this
 * view and makes the sheet non-hideable; pausing a stream and calling release cancel any pending
 * post.
 */
package com.lanveza.radio_android.utils

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.constants.TYPE_DOWNLOADED_PODCAST
import com.lanveza.radio_android.constants.TYPE_PODCAST
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.ellipsizeMarquee
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.extensions.setIsDownloadedIcon
import com.lanveza.radio_android.extensions.setIsFavoriteIcon
import com.lanveza.radio_android.extensions.updatePlayPauseIcLarge
import com.lanveza.radio_android.extensions.updatePlayPauseIcSmall
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.extensions.writeTimeWithStationName
import com.lanveza.radio_android.extensions.createRealmPodCast
import com.lanveza.radio_android.extensions.isDownloaded
import com.lanveza.radio_android.extensions.isFavorite
import com.lanveza.radio_android.extensions.toggleFavoritePodCast
import com.lanveza.radio_android.extensions.toggleFavoriteRPodCast
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.realm.RPodCast
import kotlinx.android.synthetic.main.layout_suspilne_player.view.*

class MainPlayerView : RelativeLayout {

    // Assigned in init, which every constructor calls after super, so it is set before any public
    // method can run.
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>


    // Fed by the sheet callback in init: the slide listener gets every offset, and the state
    // listener gets only the collapsed and hidden states.
    var onBottomSheetSlideCallback: OnBottomSheetSlideCallback? = null
    var onBottomSheetStateChangedCallback: OnBottomSheetStateChangedCallback? = null

    // Receives a realm item together with the new favorite state after a toggle; a PodCast is
    // first converted with createRealmPodCast.
    var onFavoriteChangedCallback: ((RPodCast, favorite: Boolean) -> Unit)? = null

    // The Boolean results are ignored by the forward and backward click listeners.
    var onPlayNext: (() -> Boolean)? = null
    var onPlayPrevious: (() -> Boolean)? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }


    // Kotlin property initializers run before the constructor bodies, so lockSheet, seekRunnable
    // and seeking already exist when init runs. Inflating with attachToRoot set to true makes the
    // layout's children children of this view, which the synthetic accessors below depend on.
    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.layout_suspilne_player, this, true)

        // BottomSheetBehavior.from throws IllegalArgumentException unless bottomSheetView has
        // CoordinatorLayout layout params that carry a BottomSheetBehavior.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView)
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Expanded, dragging and settling states are not forwarded.
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        onBottomSheetStateChangedCallback?.onBottomSheetDialogCollapsed()
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        onBottomSheetStateChangedCallback?.onBottomSheetDialogHidden()
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The offset is 0 when collapsed and 1 when expanded, so the mini bar fades as the
                // sheet opens; at an offset of 0.25 its alpha is 0.75.
                bottomPlayerView.alpha = 1 - slideOffset
                onBottomSheetSlideCallback?.onSlide(slideOffset)
            }
        })

        bottomPlayerView.setOnClickListener {
            openBottomDialog()
        }

        toggle.setOnClickListener {
            // A click does nothing unless the sheet is collapsed.
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                openBottomDialog()
            }
        }

        control.setOnClickListener {
            PlayerController.togglePlayer()
        }

        controlLarge.setOnClickListener {
            PlayerController.togglePlayer()
        }

        controlPodCastLarge.setOnClickListener {
            PlayerController.togglePlayer()
        }

        playerDescription.ellipsizeMarquee()

        playerProgressSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, progress: Int, fromUser: Boolean) {
                // Each user change restarts a 250 ms timer, so only the position reached after 250
                // ms without movement is sent. Setting seeking stops position updates from pulling
                // the thumb back while the user drags.
                if (fromUser) {
                    seeking = true
                    removeCallbacks(seekRunnable)
                    postDelayed(seekRunnable, 250)
                }
            }

            override fun onStartTrackingTouch(sb: SeekBar) {

            }

            override fun onStopTrackingTouch(sb: SeekBar) {
            }
        })

        forward.setOnClickListener {
            onPlayNext?.invoke()
        }

        backward.setOnClickListener {
            onPlayPrevious?.invoke()
        }
    }


    fun openBottomDialog() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // Only acts when the sheet is expanded, so a hidden sheet stays hidden.
    fun collapse() {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    fun syncUI(nowPlaying: NowPlaying) {
        // Any other type, including null, is rendered as a stream.
        if (nowPlaying.type == TYPE_PODCAST || nowPlaying.type == TYPE_DOWNLOADED_PODCAST) {
            syncUIPodCast(nowPlaying)
        } else {
            syncUIStream(nowPlaying)
        }
    }

    private fun syncUIStream(nowPlaying: NowPlaying) {
        // A playing stream pins the sheet collapsed and schedules the lock. A paused stream
        // cancels any pending lock and becomes hideable again, so the user can swipe it away.
        if (nowPlaying.isPlaying) {
            pinPlayerSheetUI()
        } else {
            removeCallbacks(lockSheet)
            bottomSheetBehavior.isHideable = true
        }
        adjustUIToStream()
        updateStreamUI(nowPlaying)
        adjustControlsUI(nowPlaying)
    }


    private fun adjustControlsUI(nowPlaying: NowPlaying) {
        control.updatePlayPauseIcSmall(nowPlaying.isPlaying)
        // The stream's large control uses the small icon variant; only the podcast control uses
        // the large one.
        controlLarge.updatePlayPauseIcSmall(nowPlaying.isPlaying)
        controlPodCastLarge.updatePlayPauseIcLarge(nowPlaying.isPlaying)
    }

    // Pins the sheet whatever the play state. If both podCast and realmPodCast are set, the realm
    // block runs second, overwrites the shared views and leaves the favorite and download
    // listeners bound to the realm item.
    private fun syncUIPodCast(nowPlaying: NowPlaying) {

        pinPlayerSheetUI()

        adjustUIToPodCast()

        adjustControlsUI(nowPlaying)

        createPlayerSeekAbility()

        nowPlaying.podCast?.let { podCast ->
            thumb.loadAvatar(podCast.thumb)
            playerName.text = podCast.title

            if (podCast.timeStart != null) {
                timeStart.visibility = View.VISIBLE
                timeStart.writeTime(podCast.timeStart)
            } else {
                timeStart.visibility = View.GONE
            }

            playerDescription.text = podCast.short

            radioImage.loadAvatar(podCast.image)
            radioName.text = podCast.title
            // The !! throws if App.currentType has no value yet.
            stationNameTime.writeTimeWithStationName(App.currentType.value!!, podCast.timeStart)
            radioDescription.text = podCast.descr

            syncFavoriteIcon(podCast)
            syncDownloadedIcon(podCast)
        }

        nowPlaying.realmPodCast?.let { rPodCast ->
            thumb.loadAvatar(rPodCast.image)
            playerName.text = rPodCast.title
            playerDescription.text = rPodCast.short

            radioImage.loadAvatar(rPodCast.image)
            radioName.text = rPodCast.title
            // A null type falls back to 0.
            stationNameTime.writeTimeWithStationName(nowPlaying.type ?: 0, rPodCast.timeStart)
            radioDescription.text = rPodCast.description

            if (rPodCast.timeStart != null) {
                timeStart.visibility = View.VISIBLE
                timeStart.writeTime(rPodCast.timeStart)
            } else {
                timeStart.visibility = View.GONE
            }

            syncDownloadedIcon(rPodCast)
            syncFavoriteIcon(rPodCast)
        }
    }

    // Runs on every podcast sync. The duration callback sets the seek bar max in seconds, so
    // progress values are also seconds, which seekRunnable passes straight to seekToSecond.
    private fun createPlayerSeekAbility() {
        MediaPlayer.getPlayerDurationInSeconds {
            durationTo.writeTime(it)
            playerProgressSeekBar.max = it
            thumbProgress.max = it
            playerProgressSeekBar.postInvalidate()
        }
        MediaPlayer.startWatchingAtCurrentPosition {
            // While the user is seeking, only the elapsed-time label keeps updating.
            if (!seeking) {
                playerProgressSeekBar.progress = it
                thumbProgress.progress = it
            }
            durationCurrent.writeTime(it)
        }
    }

    private fun pinPlayerSheetUI() {
        // An expanded sheet is left as it is, so a sync never closes the full player.
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            return
        }
        // The sheet is made hideable first so it can still move from hidden to collapsed. The
        // delayed lock then stops the user from swiping it away while content is active.
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // Lock the sheet in place once the collapse has settled
        postDelayed(lockSheet, 300)
    }

    // Also cancelled by hidePlayerSheetUI and by the paused-stream branch.
    private val lockSheet = Runnable { bottomSheetBehavior.isHideable = false }

    // The current state is read through realmHelper, but the toggle goes through App.getRealm().
    // Each sync replaces the click listener, so it always acts on the latest item.
    private fun syncFavoriteIcon(podCast: PodCast) {
        favorite.setIsFavoriteIcon(App.instance.realmHelper.instance.isFavorite(podCast))
        favorite.setOnClickListener {
            val isFavorite = App.getRealm().toggleFavoritePodCast(podCast)
            favorite.setIsFavoriteIcon(isFavorite)
            onFavoriteChangedCallback?.invoke(podCast.createRealmPodCast(), isFavorite)
        }
    }

    private fun syncFavoriteIcon(rPodCast: RPodCast) {
        favorite.setIsFavoriteIcon(rPodCast.favorite)
        favorite.setOnClickListener {
            val isFavorite = App.getRealm().toggleFavoriteRPodCast(rPodCast)
            favorite.setIsFavoriteIcon(isFavorite)
            onFavoriteChangedCallback?.invoke(rPodCast, isFavorite)
        }
    }

    // A click starts a download only if the item is not downloaded yet, and then shows the
    // downloaded icon at once. Clicking an item that is already downloaded does nothing.
    private fun syncDownloadedIcon(podCast: PodCast) {
        download.setIsDownloadedIcon(App.instance.realmHelper.instance.isDownloaded(podCast))
        download.setOnClickListener {
            val isDownloaded = App.instance.realmHelper.instance.isDownloaded(podCast)
            if (!isDownloaded) {
                App.downloadPodCast(podCast)
                download.setIsDownloadedIcon(!isDownloaded)
            }
        }
    }

    private fun syncDownloadedIcon(rPodCast: RPodCast) {
        download.setIsDownloadedIcon(rPodCast.isDownloaded())
        download.setOnClickListener {
            val isDownloaded = rPodCast.isDownloaded()
            if (!isDownloaded) {
                App.downloadPodCast(rPodCast)
                download.setIsDownloadedIcon(!isDownloaded)
            }
        }
    }

    // The type picks the colour theme, and types 2, 5 and 6 share the culture theme. A null or
    // unlisted type keeps whatever colours were set before.
    private fun updateStreamUI(nowPlaying: NowPlaying) {
        when (nowPlaying.type) {
            1 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.colorBeamRadio))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.beam_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.beam_shape_transparant))
            }
            0 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.red))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.ukrainian_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.ukrainian_shape_transparant))
            }
            2 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.colorCultureRadio))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.culture_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.culture_shape_transparant))
            }
            3 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.colorWorldwideRadio))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.worldwide_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.worldwide_shape_transparant))
            }
            4 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.colorVintageRadio))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.vintage_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.vintage_shape_transparant))
            }
            5 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.colorCultureRadio))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.culture_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.culture_shape_transparant))
            }
            6 -> {
                onAirPlayerLine.setBackgroundColor(resources.getColor(R.color.colorCultureRadio))
                onAirPlayerView.setBackgroundDrawable(resources?.getDrawable(R.drawable.culture_rounded_shape))
                controlLarge.setBackgroundDrawable(resources?.getDrawable(R.drawable.culture_shape_transparant))
            }
        }
        nowPlaying.streamDetails?.let { details ->
            thumb.loadAvatar(details.thumb)
            playerName.text = details.title
            playerDescription.text = details.descr

            radioImage.loadAvatar(details.image)
            radioName.text = details.title

            // For streams, details.from is used as the time shown next to the station name.
            stationNameTime.writeTimeWithStationName(nowPlaying.type ?: 0, details.from)
            radioDescription.text = details.descr
        }
    }

    // The progress thumb and podcast section are hidden only here; adjustUIToPodCast reverses each
    // of these four settings.
    private fun adjustUIToStream() {
        thumbProgress.visibility = View.GONE

        podcastsView.visibility = View.GONE
        liveView.visibility = View.VISIBLE
        controlLarge.visibility = View.VISIBLE
    }

    private fun adjustUIToPodCast() {
        liveView.visibility = View.GONE
        controlLarge.visibility = View.GONE
        thumbProgress.visibility = View.VISIBLE

        podcastsView.visibility = View.VISIBLE
    }


    private fun hidePlayerSheetUI() {
        // Cancelling first matters: a lock posted by a recent pin would otherwise run after the
        // hide and make the sheet non-hideable again.
        removeCallbacks(lockSheet)
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun release() {
        hidePlayerSheetUI()
    }

    // Collapsed and hidden both count as not opened.
    fun isOpened(): Boolean {
        return bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
    }

    interface OnBottomSheetSlideCallback {
        fun onSlide(slideOffset: Float)
    }

    interface OnBottomSheetStateChangedCallback {
        fun onBottomSheetDialogHidden()
        fun onBottomSheetDialogCollapsed()
    }

    // Shared by the seek listener, the position callback and seekRunnable; only seekRunnable
    // clears it.
    private var seeking = false

    // Applies the seek bar position once the user stops dragging for a moment
    private val seekRunnable = Runnable {
        // This is the progress at the moment the runnable runs, not at the moment it was posted.
        MediaPlayer.seekToSecond(playerProgressSeekBar.progress)
        seeking = false
    }
}
