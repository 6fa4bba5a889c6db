/*
 * Drives one radio channel's screen. It reads the channel type, color, stream URL and show details
 * from its arguments, then builds a tab pager, a horizontal district list and a quality list. Taps
 * on the play control, a district or a quality all go to PlayerController.togglePlayer and record
 * the URL they chose in App.currentStream. Shared global state (App.channelsQualitys,
 * App.currentStreamQuality, App.districtPosition, App.defaultID) is read and written across these
 * handlers and the districts LiveData observer. Listeners put on the shared player show a loader
 * on load errors, hide it once ready, and after a player error switch to a mirror URL or the
 * default district; onDestroyView removes them.
 */
package com.lanveza.radio_android.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.lanveza.radio_android.App
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.DistrictsAdapter
import com.lanveza.radio_android.adapters.QualityAdapter
import com.lanveza.radio_android.adapters.TabsPagerAdapter
import com.lanveza.radio_android.adapters.TabsRecyclerAdapter
import com.lanveza.radio_android.constants.ACC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.HQ
import com.lanveza.radio_android.constants.SQ
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.dp
import com.lanveza.radio_android.extensions.ellipsizeMarquee
import com.lanveza.radio_android.extensions.fadeIn
import com.lanveza.radio_android.extensions.fadeOut
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.extensions.updatePlayPauseIcSmall
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.getCurrentRadioType
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.DistrictRealm
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.Qualitys
import com.lanveza.radio_android.model.StreamDetails
import com.lanveza.radio_android.utils.MainPlayerView
import com.lanveza.radio_android.utils.RadioPagerChangeListener
import com.lanveza.radio_android.utils.StreamQuality
import kotlinx.android.synthetic.main.tabs_pager_layout.*
import java.io.IOException

/**
 * Implements tab taps, player-state callbacks and bottom-sheet callbacks, so the pager,
 * PlayerController and MainActivity can push changes into this screen.
 */
class CultureRadioFragment : BaseRadioFragment(), TabsRecyclerAdapter.OnTabItemPressed,
    PlayerStateChanged, MainPlayerView.OnBottomSheetStateChangedCallback {

    private lateinit var districtAdapter: DistrictsAdapter
    private lateinit var qualityAdapter: QualityAdapter

    /**
     * Both fields are filled from the arguments in onViewCreated and hold -1 when the key is
     * missing.
     */
    var backgroundColor: Int = 0
    var type: Int = -1
    private var mContext: Context? = null
    private var stream: String? = null
    private var streamDetails: StreamDetails? = null
    private var isPlaying: Boolean = false
    /**
     * Stays true until the play control, a district or a quality is first tapped, and changes the
     * flag some togglePlayer calls receive.
     */
    private var firstRun: Boolean = true
    /**
     * Kept so onDestroyView can remove exactly these listeners from the shared player.
     */
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null

    override fun startOnAirStream() {
        // The fourth argument is true only while firstRun is still set and App.nowPlaying reports
        // playing.
        val player = PlayerController.togglePlayer(type, stream, streamDetails, firstRun && App.nowPlaying.isPlaying, activity)
        App.currentStream = stream

        control.updatePlayPauseIcSmall(player.isPlaying)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tabs_pager_layout, container, false)
    }

    private fun initStationContentViewPager(backgroundColor: Int) {
        viewPager.adapter = TabsPagerAdapter(childFragmentManager, backgroundColor, ConstantRadios.CULTURE.id)

        val tabsAdapter = TabsRecyclerAdapter(ConstantRadios.CULTURE.id, backgroundColor)
        tabsAdapter.onTabItemPressed = this
        tabsRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        tabsRecycler.adapter = tabsAdapter

        viewPager.addOnPageChangeListener(object : RadioPagerChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabsAdapter.changePosition(position)
                tabsRecycler.scrollToPosition(position)
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The !! throws if App.channelsQualitys has no CULTURE entry; the stored index picks which
        // quality row is highlighted.
        qualityAdapter.changePosition(App.channelsQualitys[CULTURE]!!)

        // Sets the activity title only when this fragment is both shown and resumed.
        if (isVisible && isResumed) {
            mainActivity.setTitle(getString(R.string.radio_culture))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing keys give type -1, color -1, an empty stream and null details.
        type = requireArguments().getInt("type", -1)
        backgroundColor = requireArguments().getInt("color", -1)
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable("details")

        // The adapters must exist before initLiveData, whose click handler and observers use
        // districtAdapter and qualityAdapter.
        initStationContentViewPager(backgroundColor)
        initDistrictsAdapter()
        initQualityAdapter()
        initLiveData()

        PlayerController.playerStateChangedCallbacks.add(this)
        name.ellipsizeMarquee()
        description.ellipsizeMarquee()
        // Syncs the play/pause icon with whatever App.nowPlaying holds when the view is created.
        onPlayerStateChanged(App.nowPlaying)

        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)
    }

    private fun initLiveData() {
        liveHeaderRow.setBackgroundColor(backgroundColor)

        photo.loadAvatar(streamDetails?.image)
        name.text = streamDetails?.title
        description.text = streamDetails?.descr
        time.writeTime(streamDetails?.from, streamDetails?.till)

        // Shows the paused icon when nothing is tracked as playing or another channel type is.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type) {
            control.updatePlayPauseIcSmall(false)
        }

        control.setOnClickListener {
            App.currentType.value = type

            // The quality list is built as ACC, SQ, HQ for each matching district, so the picked
            // quality's index is in range for a non-empty list.
            val qualityUrl = if (qualityAdapter.items.size > 0)
                qualityAdapter.items[App.channelsQualitys[CULTURE]!!].url
            else
                null

            // Branches on whether the activity's lat and lon are both exactly 0.0.
            if ((activity as MainActivity).lat == 0.0 && (activity as MainActivity).lon == 0.0) {
                // With a stream argument and the last played type matching the activity's current
                // radio type, this toggles and returns before any district position is posted.
                if (stream != "" && MediaPlayer.lastPlaying?.type == activity.getCurrentRadioType()) {
                    // Both arms pass false: !firstRun while firstRun is true, and firstRun once it
                    // is false.
                    if (firstRun) {
                        PlayerController.togglePlayer(type, qualityUrl ?: stream, streamDetails, !firstRun, activity)
                    } else {
                        PlayerController.togglePlayer(type, qualityUrl
                                ?: stream, streamDetails, firstRun, activity)
                    }
                    App.currentStream = qualityUrl ?: stream
                    firstRun = false
                    return@setOnClickListener
                }

                // Otherwise it toggles and posts the position of the stream held by realmHelper,
                // which moves the district highlight through the districtPosition observer.
                PlayerController.togglePlayer(type, qualityUrl ?: stream, streamDetails, App.nowPlaying.isPlaying, activity)
                val position = districtAdapter.getPositionById(App.instance.realmHelper.streams.value?.id)
                App.districtPosition.postValue(position)
                App.currentStream = qualityUrl ?: stream

                firstRun = false
            } else {
                // A non-empty qualityStream on App.nowPlaying takes the same path as
                // startOnAirStream, but with the quality URL when one exists.
                if (App.nowPlaying.qualityStream != null && App.nowPlaying.qualityStream != "") {
                    val player = PlayerController.togglePlayer(type, qualityUrl ?: stream, streamDetails, firstRun && App.nowPlaying.isPlaying, activity)
                    App.currentStream = qualityUrl ?: stream

                    control.updatePlayPauseIcSmall(player.isPlaying)

                    firstRun = false
                } else {
                    // Returns without toggling while realmHelper has no stream loaded yet.
                    val value = App.instance.realmHelper.streams.value ?: return@setOnClickListener
                    val position = districtAdapter.getPositionById(value.id)
                    App.districtPosition.postValue(position)
                    // As above, both arms pass false to togglePlayer.
                    val player = if (firstRun) {
                        PlayerController.togglePlayer(type, qualityUrl ?: stream, streamDetails, !firstRun, activity)
                    } else {
                        PlayerController.togglePlayer(type, qualityUrl ?: stream, streamDetails, firstRun, activity)
                    }

                    control.updatePlayPauseIcSmall(player.isPlaying)
                    firstRun = false
                    App.currentStream = qualityUrl ?: stream
                }
            }
        }

        run {
            // Runs on each districts emission. It refills the district list, rebuilds the
            // qualities for the selected stream id and recomputes App.currentStreamQuality.
            // App.defaultID is written last, so a quality list built without a selected stream
            // uses the previous default id.
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, { newStreams ->
                districtAdapter.setAdapterContent(newStreams.realmDistrictRealms)
                qualityAdapter.setAdapterContent(createQualityList(newStreams.realmDistrictRealms, App.instance.realmHelper.streams.value?.id
                        ?: App.defaultID))

                App.currentStreamQuality = (activity as MainActivity).getDefaultStreamQuality(newStreams.realmDistrictRealms, newStreams.defaultId.toString())

                App.defaultID = newStreams.defaultId.toString()
            })
        }

        // Position -1 or null is ignored. Otherwise the highlight and scroll run 500 ms later, and
        // only if the fragment is still visible by then.
        App.districtPosition.observe(viewLifecycleOwner, {
            if (it != null && it > -1) {
                val handler = Handler(Looper.myLooper()!!)
                handler.postDelayed(Runnable {
                    if (isVisible) {
                        districtAdapter.changePosition(it)
                        recyclerView.scrollToPosition(it)
                    }
                }, 500)
            }
        })

        // init runs before getPlayer, whose result is asserted non-null here and when the
        // listeners are removed.
        MediaPlayer.init()
        PlayerController.getPlayer()!!.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
                super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)

                // The synthetic loader view is null once the view is gone, so it is checked before
                // the animated preloader is shown.
                if (isVisible && isResumed && loader != null) {
                    loader.visibility = View.VISIBLE
                    Glide.with(requireContext())
                            .asGif()
                            .load(R.drawable.preloader_gray)
                            .centerCrop()
                            .into(object : ImageViewTarget<GifDrawable>(loader) {
                                // The GIF can arrive after the view is destroyed, so loader is
                                // checked again before it is set.
                                override fun setResource(resource: GifDrawable?) {
                                    if (resource != null && loader != null)
                                        loader.setImageDrawable(resource)
                                }
                            })
                }
            }

            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
                super.onPlayerError(eventTime, error)

                // Resets the player through MediaPlayer and asks it to play as soon as it is
                // prepared, then picks a URL to switch to.
                if (isVisible && isResumed) {
                    MediaPlayer.release()
                    MediaPlayer.player.prepare()
                    MediaPlayer.player.playWhenReady = true

                    // When no mirror is left, the default district is played with
                    // App.defaultStreamQuality, using SQ as the quality position.
                    val reservedStream = getReservedStream(App.currentStream ?: "")
                    if (reservedStream != null) {
                        val detail = activity.apiViewModel.getChannelsDetailss(type)
                        PlayerController.togglePlayer(type, reservedStream, detail, true, activity)
                        App.currentStream = reservedStream

                        if (loader != null) loader.visibility = View.GONE
                    } else {
                        val defaultPosition = districtAdapter.getPositionById(App.defaultID)
                        // When the default id is not in the district list, nothing is switched and
                        // the loader stays visible.
                        if (defaultPosition > -1) {
                            onDistrictItemClick(districtAdapter.getItems()[defaultPosition], defaultPosition)
                            onQualityItemClick(App.defaultStreamQuality, SQ)

                            if (loader != null) loader.visibility = View.GONE
                        }
                    }
                }
            }
        }.also { analyticsListener = it })

        PlayerController.getPlayer()!!.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Hides the loader once the player reaches STATE_READY, for example after a mirror
                // switch recovers.
                if (playbackState == Player.STATE_READY && loader != null) {
                    loader.visibility = View.GONE
                }
            }
        }.also { playerListener = it })
    }

    // Picks the mirror URL to fall back to after a playback error, or null when none is left.
    private fun getReservedStream(currentStream: String): String? {
        // From the primary URL it returns null when both mirrors equal it, mirrorUrl2 when only
        // mirror 1 equals it, and otherwise mirrorUrl1. From mirror 1 it moves to mirror 2 if that
        // differs; any other URL yields null. With primary A, mirror 1 B and mirror 2 C,
        // successive errors go A to B, B to C, then C to null.
        return if (currentStream == App.currentStreamQuality.url) {
            if (App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl1 || App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl2) {
                if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1)
                    App.currentStreamQuality.mirrorUrl2
                else
                    App.currentStreamQuality.mirrorUrl1
            } else
                null
        } else if (currentStream == App.currentStreamQuality.mirrorUrl1 && App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2)
            App.currentStreamQuality.mirrorUrl2
        else
            null
    }

    /**
     * Adds three rows, ACC, SQ and HQ in that order, for each district whose id matches; no match
     * gives an empty list. A missing primary or mirror URL becomes an empty string.
     * App.channelsQualitys stores a position in this list, which the play control uses as an
     * index.
     */
    private fun createQualityList(districts: List<DistrictRealm>, streamId: String?): List<Qualitys> {
        val list = mutableListOf<Qualitys>()
        for (i in 0 until districts.size) {
            if (districts[i].id == streamId) {
                list.add(Qualitys(StreamQuality.ACC,
                        districts[i].acc?.x33 ?: "",
                        districts[i].streams_mirror_1?.acc?.x33 ?: "",
                        districts[i].streams_mirror_2?.acc?.x33 ?: "",
                        false)
                )

                list.add(Qualitys(StreamQuality.SQ,
                        districts[i].x33 ?: "",
                        districts[i].streams_mirror_1?.x33 ?: "",
                        districts[i].streams_mirror_2?.x33 ?: "",
                        false)
                )

                list.add(Qualitys(StreamQuality.HQ,
                        districts[i].high_quality?.x33 ?: "",
                        districts[i].streams_mirror_1?.high_quality?.x33 ?: "",
                        districts[i].streams_mirror_2?.high_quality?.x33 ?: "",
                        false)
                )
            }
        }

        return list
    }

    private fun initQualityAdapter() {
        rvQuality.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        rvQuality.isNestedScrollingEnabled = false

        // The function reference makes each quality row tap call onQualityItemClick with its model
        // and position.
        qualityAdapter = QualityAdapter(::onQualityItemClick)
        rvQuality.adapter = qualityAdapter
    }

    private fun initDistrictsAdapter() {
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.isNestedScrollingEnabled = false

        // District row taps arrive in onDistrictItemClick with the tapped model and its position.
        districtAdapter = DistrictsAdapter(::onDistrictItemClick, backgroundColor)
        recyclerView.adapter = districtAdapter
    }

    private fun onDistrictItemClick(model: DistrictRealm, position: Int) {
        // Picks the district URL that matches the stored quality, and falls back to the SQ URL for
        // any other value; the !! throws if CULTURE has no stored quality.
        val url = when (App.channelsQualitys[CULTURE]!!) {
            ACC -> model.acc?.x33
            SQ -> model.x33
            HQ -> model.high_quality?.x33
            else -> model.x33
        }

        // Details are fetched again for this channel type instead of reusing the streamDetails
        // argument.
        val detail = activity.apiViewModel.getChannelsDetailss(type)

        // Posting the position drives the delayed highlight and scroll in the districtPosition
        // observer.
        App.districtPosition.postValue(position)

        val player = PlayerController.togglePlayer(type, url, detail, App.nowPlaying.isPlaying, activity)
        App.currentStream = url

        // control is checked because this also runs from the player error listener, possibly
        // without a view.
        if (control != null) control.updatePlayPauseIcSmall(player.isPlaying)

        firstRun = false

        // Rebuilds the quality list for the tapped district, or for App.defaultID when its id is
        // null; LiveData hands the current districts to a new active observer at once.
        App.instance.realmHelper.districts.observe(viewLifecycleOwner, { districts ->
            qualityAdapter.setAdapterContent(createQualityList(districts.realmDistrictRealms, model.id
                    ?: App.defaultID))
        })
    }

    private fun onQualityItemClick(model: Qualitys, position: Int) {
        // Becomes the source for the mirror fallback in getReservedStream and stores the position
        // under this fragment's type.
        App.currentStreamQuality = model
        qualityAdapter.changePosition(position)
        App.channelsQualitys[type] = position

        val detail = activity.apiViewModel.getChannelsDetailss(type)
        val player = PlayerController.togglePlayer(type, model.url, detail, App.nowPlaying.isPlaying, activity)
        App.currentStream = model.url

        if (control != null) control.updatePlayPauseIcSmall(player.isPlaying)

        firstRun = false
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregisters the callbacks and player listeners added in onViewCreated, so the
        // controller, the activity and the player stop calling into a destroyed view.
        PlayerController.playerStateChangedCallbacks.remove(this)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.remove(this)
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
    }

    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        // Updates the icon only for this channel's own type, but adds the bottom margin whenever
        // anything plays; only the bottom-sheet hidden callback removes it.
        if (nowPlaying.type != null && nowPlaying.type == type) control.updatePlayPauseIcSmall(nowPlaying.isPlaying)
        if (nowPlaying.isPlaying) setRequestExtraPaddingBottom(true)
    }

    override fun onTabItemPressed(position: Int) {
        viewPager.setCurrentItem(position)
    }

    private fun setRequestExtraPaddingBottom(request: Boolean) {
        if (request) {
            // The cast needs recyclerView to sit inside a ConstraintLayout, or it throws
            // ClassCastException.
            val params = recyclerView.layoutParams as ConstraintLayout.LayoutParams
            // Reserves 50 dp, converted to whole pixels, under the district list.
            params.setMargins(0, 0, 0, 50.dp().toInt())

            recyclerView.requestLayout()
        } else {
            val params = recyclerView.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)

            recyclerView.requestLayout()
        }
    }

    /**
     * Hiding the bottom sheet drops the extra margin, and collapsing it restores the margin.
     */
    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }

    /**
     * playPause is null-safe here, so calls made while no view exists only update the isPlaying
     * field.
     */
    fun updatePlayPauseUI(isPlaying: Boolean) {
        this.isPlaying = isPlaying

        playPause?.apply {
            updatePlayPauseIcSmall(isPlaying)
        }
    }

    fun hideControlUI() {
        playPause?.apply {
            fadeOut()
        }
    }

    fun showControlUI() {
        playPause?.apply { fadeIn() }
    }

    companion object {
        /**
         * The bundle should carry the type, color, stream and details keys that onViewCreated
         * reads.
         */
        fun newInstance(bundle: Bundle) = CultureRadioFragment().apply {
            arguments = bundle
        }
    }

}
