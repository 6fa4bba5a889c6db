/*
 * Shows one radio station's screen: a tab pager of station content, a live header with a small
 * play/pause control, a horizontal district list and a quality list built from the selected
 * district. onViewCreated reads the arguments, builds the adapters before wiring the live header,
 * observes the districts and district-position LiveData, and attaches a listener and an analytics
 * listener to the shared player. onDestroyView detaches all of them. Each playback action goes
 * through PlayerController.togglePlayer and then writes the chosen URL to App.currentStream. The
 * shared App state (channelsQualitys, currentStreamQuality, defaultID, districtPosition) links the
 * click handlers, the observers and the error fallback, which tries mirror URLs first and then the
 * default district at SQ quality.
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
import com.lanveza.radio_android.getCurrentRadioType
import com.lanveza.radio_android.adapters.DistrictsAdapter
import com.lanveza.radio_android.adapters.QualityAdapter
import com.lanveza.radio_android.adapters.TabsPagerAdapter
import com.lanveza.radio_android.adapters.TabsRecyclerAdapter
import com.lanveza.radio_android.constants.ACC
import com.lanveza.radio_android.constants.HQ
import com.lanveza.radio_android.constants.SQ
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.dp
import com.lanveza.radio_android.extensions.ellipsizeMarquee
import com.lanveza.radio_android.extensions.fadeIn
import com.lanveza.radio_android.extensions.fadeOut
import com.lanveza.radio_android.extensions.loadAvatar
import com.lanveza.radio_android.extensions.updatePlayPauseIcSmall
import com.lanveza.radio_android.extensions.writeTime
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.DistrictRealm
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.Qualitys
import com.lanveza.radio_android.model.StreamDetails
import com.lanveza.radio_android.utils.MainPlayerView
import com.lanveza.radio_android.utils.RadioPagerChangeListener
import com.lanveza.radio_android.utils.StreamQuality
import kotlinx.android.synthetic.main.tabs_pager_layout.view.*
import java.io.IOException

/**
 * Acts as the tab strip's press callback, the player-state callback and the bottom-sheet callback.
 * The last two are registered in onViewCreated and removed in onDestroyView.
 */
class UkrainianRadioFragment : BaseRadioFragment(),
                               TabsRecyclerAdapter.OnTabItemPressed, PlayerStateChanged,
                               MainPlayerView.OnBottomSheetStateChangedCallback {

    /**
     * Read from the "stream" argument, which becomes "" when the key is absent. It is used
     * whenever the quality list yields no URL.
     */
    private var stream: String? = null
    private var streamDetails: StreamDetails? = null
    private lateinit var districtAdapter: DistrictsAdapter
    private lateinit var qualityAdapter: QualityAdapter
    private var isPlaying: Boolean = false
    var backgroundColor: Int = 0
    /**
     * Stays -1 until onViewCreated reads the "type" argument. Comparing it with
     * App.nowPlaying.type decides whether this screen's control should mirror playback.
     */
    var type: Int = -1
    /**
     * Starts true for each new instance and becomes false after any toggle from the control, a
     * district or a quality. It feeds the afterCustomClick flag.
     */
    private var firstRun = true
    /**
     * Kept so onDestroyView can remove these listeners from the player, which outlives this view.
     */
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null

    private var mContext: Context? = null

    /**
     * Toggles using the argument stream. afterCustomClick is true only when nothing has been
     * toggled here yet and something is already playing.
     */
    override fun startOnAirStream() {
        val player = PlayerController.togglePlayer(
                type = type,
                stream = stream,
                details = streamDetails,
                afterCustomClick = firstRun && App.nowPlaying.isPlaying,
                activity = activity
        )

        App.currentStream = stream
        // requireView throws if the view is already destroyed, so this must run while the view
        // exists.
        requireView().control.updatePlayPauseIcSmall(player.isPlaying)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.tabs_pager_layout, container, false)
    }

    /**
     * The sync is two-way. Scrolling a page moves the tab highlight and the strip's scroll
     * position, and pressing a tab sets the pager page through onTabItemPressed.
     */
    private fun initStationContentViewPager(backgroundColor: Int) {
        requireView().viewPager.adapter = TabsPagerAdapter(
                fm = childFragmentManager,
                backgroundColor = backgroundColor,
                stationId = ConstantRadios.UKRAINIAN.id,
        )

        val tabsAdapter = TabsRecyclerAdapter(
                radioId = ConstantRadios.UKRAINIAN.id,
                backgroundColor = backgroundColor
        ).also {
            it.onTabItemPressed = this
        }

        requireView().tabsRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().tabsRecycler.adapter = tabsAdapter

        requireView().viewPager.addOnPageChangeListener(object : RadioPagerChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabsAdapter.changePosition(position)
                requireView().tabsRecycler.scrollToPosition(position)
            }
        })
    }

    /**
     * qualityAdapter is lateinit and set in onViewCreated, which runs before onResume. The !!
     * throws if App.channelsQualitys has no UKRAINIAN entry.
     */
    override fun onResume() {
        super.onResume()

        val currentQuality = App.channelsQualitys[UKRAINIAN]!!
        qualityAdapter.changePosition(currentQuality)

        // The activity title changes only while this fragment is the one shown.
        if (isVisible && isResumed) {
            mainActivity.title = getString(R.string.ukrainian_radio)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing "color" gives -1, and a missing "details" leaves streamDetails null, so the
        // header shows empty text and no time.
        type = requireArguments().getInt("type", -1)
        backgroundColor = requireArguments().getInt("color", -1)
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable("details")

        initStationContentViewPager(backgroundColor)
        initDistrictsAdapter()
        initQualityAdapter()
        // Must come after the adapter setup, because the control click handler and the districts
        // observer use both lateinit adapters.
        initLiveData()

        PlayerController.playerStateChangedCallbacks.add(this)

        requireView().name.ellipsizeMarquee()
        requireView().description.ellipsizeMarquee()

        // Brings the icon and bottom margin in line with whatever is already playing, before any
        // callback arrives.
        onPlayerStateChanged(App.nowPlaying)

        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)
    }

    private fun initLiveData() {
        requireView().liveHeaderRow.setBackgroundColor(backgroundColor)

        requireView().photo.loadAvatar(streamDetails?.image)
        requireView().name.text = streamDetails?.title
        requireView().description.text = streamDetails?.descr

        requireView().time.writeTime(streamDetails?.from, streamDetails?.till)

        // Shows the paused icon when nothing has a type yet or another station type is playing.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type)
            requireView().control.updatePlayPauseIcSmall(false)

        requireView().control.setOnClickListener {
            App.currentType.value = type

            // Quality lists are built as ACC, SQ, HQ triples, so the picked quality's index gives
            // its url for the selected district. A non-empty list always has at least three entries.
            val qualityUrl = if (qualityAdapter.items.size > 0)
                qualityAdapter.items[App.channelsQualitys[UKRAINIAN]!!].url
            else null

            // Location known: play the current quality stream or the saved district
            if ((activity as MainActivity).lat != 0.0 || (activity as MainActivity).lon != 0.0) {
                // A non-empty qualityStream means a quality stream is already in use.
                // afterCustomClick is true only for the first press here while something is
                // playing.
                if (App.nowPlaying.qualityStream != null && App.nowPlaying.qualityStream != "") {
                    val player = PlayerController.togglePlayer(
                            type = type,
                            stream = qualityUrl ?: stream,
                            details = streamDetails,
                            afterCustomClick = firstRun && App.nowPlaying.isPlaying,
                            activity = activity
                    )

                    App.currentStream = qualityUrl ?: stream
                    requireView().control.updatePlayPauseIcSmall(player.isPlaying)
                    firstRun = false
                } else {
                    // With no streams value loaded yet, the click ends here without toggling
                    // anything.
                    val streams = App.instance.realmHelper.streams.value ?: return@setOnClickListener
                    // Highlights the district whose id matches the current streams entry. The
                    // districtPosition observer below scrolls to it after 500 ms.
                    App.districtPosition.postValue(districtAdapter.getPositionById(streams.id))

                    // Both branches end up passing the current value of firstRun, so
                    // afterCustomClick is true on the first press and false afterwards.
                    val player = if (firstRun) {
                        PlayerController.togglePlayer(
                                type = type,
                                stream = qualityUrl ?: stream,
                                details = streamDetails,
                                afterCustomClick = !firstRun,
                                activity = activity
                        )
                    } else {
                        PlayerController.togglePlayer(
                                type = type,
                                stream = qualityUrl ?: stream,
                                details = streamDetails,
                                afterCustomClick = firstRun,
                                activity = activity
                        )
                    }

                    requireView().control.updatePlayPauseIcSmall(player.isPlaying)
                    firstRun = false

                    App.currentStream = qualityUrl ?: stream
                }

            } else {
                // Last played stream belongs to the current radio type
                val lastPlayer = MediaPlayer.lastPlaying
                // The last player's stream is reused only when this fragment has a non-empty
                // stream and the last player matches the activity's current radio type.
                if (stream != "" && lastPlayer != null && lastPlayer.type == activity.getCurrentRadioType()) {
                    // Same flag pattern as above: afterCustomClick is true only on the first press
                    // after the view was created.
                    if (firstRun) {
                        PlayerController.togglePlayer(
                                type = type,
                                stream = qualityUrl ?: stream,
                                details = streamDetails,
                                afterCustomClick = !firstRun,
                                activity = activity
                        )
                    } else {
                        PlayerController.togglePlayer(
                                type = type,
                                stream = qualityUrl ?: stream,
                                details = streamDetails,
                                afterCustomClick = firstRun,
                                activity = activity
                        )
                    }

                    App.currentStream = qualityUrl ?: stream

                    firstRun = false
                } else {
                    // Here afterCustomClick follows whether anything is playing at all, whatever
                    // firstRun is.
                    PlayerController.togglePlayer(
                            type = type,
                            stream = qualityUrl ?: stream,
                            details = streamDetails,
                            afterCustomClick = App.nowPlaying.isPlaying,
                            activity = activity
                    )

                    // When no streams value is loaded, a null id goes to getPositionById. The
                    // observer acts only on results above -1.
                    App.districtPosition.postValue(districtAdapter.getPositionById(App.instance.realmHelper.streams.value?.id))
                    App.currentStream = qualityUrl ?: stream
                    firstRun = false
                }
            }
        }

        //Set data to recycler
        run {
            // Each emission refills both adapters and updates the default id and stream quality.
            App.instance.realmHelper.districts.observe(viewLifecycleOwner) {
                districtAdapter.setAdapterContent(it.realmDistrictRealms)

                // Builds the quality list for the current streams id. Without one, it uses
                // App.defaultID as left by the previous emission, because defaultID is only
                // updated at the end of this block.
                qualityAdapter.setAdapterContent(
                        data = createQualityList(
                                districtList = it.realmDistrictRealms,
                                streamId = App.instance.realmHelper.streams.value?.id ?: App.defaultID),
                )

                // Computed from the freshly emitted districts and default id. getReservedStream
                // and the error fallback later read it.
                App.currentStreamQuality = (activity as MainActivity).getDefaultStreamQuality(
                        districts = it.realmDistrictRealms,
                        defaultId = it.defaultId.toString())

                App.defaultID = it.defaultId.toString()
            }
        }

        // A null or negative position is ignored. The 500 ms delay gives the adapter time to be
        // filled first, and the isVisible check skips the work if the screen has gone away by
        // then.
        App.districtPosition.observe(viewLifecycleOwner) {
            it?.let { position ->
                if (position > -1) {
                    // The observer runs on the main thread, so myLooper is the main looper there.
                    // The !! would throw on a thread without a looper.
                    Handler(Looper.myLooper()!!).postDelayed({
                        if (isVisible) {
                            districtAdapter.changePosition(position)
                            requireView().recyclerView.scrollToPosition(position)
                        }
                    }, 500)
                }
            }
        }

        // The player is initialised before getPlayer is dereferenced with !!, which throws if it
        // is still null.
        MediaPlayer.init()
        PlayerController.getPlayer()!!.addAnalyticsListener(object : AnalyticsListener {
            // On a failed load, a grey animated preloader is shown over the content. The player
            // listener below hides it again once the player reaches STATE_READY.
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean) {
                super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)

                if (isVisible && isResumed && requireView().loader != null) {
                    requireView().loader.visibility = View.VISIBLE
                    Glide.with(requireContext())
                            .asGif()
                            .load(R.drawable.preloader_gray)
                            .centerCrop()
                            .into(object : ImageViewTarget<GifDrawable>(requireView().loader) {
                                // The GIF arrives asynchronously, so the view may already be gone.
                                // It is set only when the loader view still exists.
                                override fun setResource(resource: GifDrawable?) {
                                    if (resource != null && view?.loader != null) {
                                        view!!.loader.setImageDrawable(resource)
                                    }
                                }
                            })
                }
            }

            // Acts only while this screen is visible. It resets the player, then retries with a
            // mirror of the current quality, or falls back to the default district.
            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
                super.onPlayerError(eventTime, error)

                if (isVisible && isResumed) {
                    MediaPlayer.release()
                    MediaPlayer.player.prepare()
                    MediaPlayer.player.playWhenReady = true

                    val savedStream = App.currentStream ?: ""
                    // The mirror order is url, then mirrorUrl1, then mirrorUrl2, then stop. For
                    // example, with url A, mirror1 B and mirror2 C: A gives B, B gives C, and C
                    // gives null.
                    val reservedStream = getReservedStream(savedStream)
                    if (reservedStream != null) {
                        PlayerController.togglePlayer(
                                type = type,
                                stream = reservedStream,
                                details = activity.apiViewModel.getChannelsDetailss(type),
                                afterCustomClick = true,
                                activity = activity
                        )

                        App.currentStream = reservedStream

                        if (requireView().loader != null)
                            requireView().loader.visibility = View.GONE
                    } else {
                        // Reached when no mirror remains. It replays the default district and
                        // switches the quality to SQ.
                        val districtPosition = districtAdapter.getPositionById(App.defaultID)
                        // Negative results mean not found.
                        if (districtPosition > -1) {
                            val district = districtAdapter.getItems()[districtPosition]
                            onDistrictItemClick(district, districtPosition)
                            // SQ is passed as the list position, which also stores SQ in
                            // App.channelsQualitys for this type.
                            onQualityItemClick(App.defaultStreamQuality, SQ)

                            if (requireView().loader != null)
                                requireView().loader.visibility = View.GONE
                        }
                    }
                }
            }
        }.also { analyticsListener = it })

        // Hides the error preloader once the player reports it is ready to play.
        PlayerController.getPlayer()!!.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY && view?.loader != null) {
                    view!!.loader.visibility = View.GONE
                }
            }
        }.also { playerListener = it })
    }

    /**
     * When the saved stream is the primary URL, it returns whichever mirror differs from the
     * primary, or null if both mirrors equal it. For example, with url A, mirror1 A and mirror2 C,
     * A gives C. When the saved stream is mirror1, it returns mirror2 only if the two differ. Any
     * other saved stream gives null.
     */
    private fun getReservedStream(savedStream: String): String? {
        return if (savedStream == App.currentStreamQuality.url) {
            if (App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl1 ||
                    App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl2) {
                if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1) {
                    App.currentStreamQuality.mirrorUrl2
                } else App.currentStreamQuality.mirrorUrl1
            } else null
        } else {
            if (savedStream == App.currentStreamQuality.mirrorUrl1 &&
                    App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2) {
                App.currentStreamQuality.mirrorUrl2
            } else null
        }
    }

    /**
     * For each district whose id equals streamId, it appends ACC, SQ and HQ entries in that order,
     * with missing URLs stored as "". No match gives an empty list. The order matters because
     * positions stored in App.channelsQualitys index into this list.
     */
    private fun createQualityList(districtList: List<DistrictRealm>, streamId: String): List<Qualitys> {
        val qualityList = mutableListOf<Qualitys>()

        for (i in districtList.indices) {
            if (districtList[i].id == streamId) {
                qualityList.add(Qualitys(
                        quality = StreamQuality.ACC,
                        url = districtList[i].acc?.x31 ?: "",
                        mirrorUrl1 = districtList[i].streams_mirror_1?.acc?.x31 ?: "",
                        mirrorUrl2 = districtList[i].streams_mirror_2?.acc?.x31 ?: "",
                        isChoose = false
                ))

                qualityList.add(Qualitys(
                        quality = StreamQuality.SQ,
                        url = districtList[i].x31 ?: "",
                        mirrorUrl1 = districtList[i].streams_mirror_1?.x31 ?: "",
                        mirrorUrl2 = districtList[i].streams_mirror_2?.x31 ?: "",
                        isChoose = false
                ))

                qualityList.add(Qualitys(
                        quality = StreamQuality.HQ,
                        url = districtList[i].high_quality?.x31 ?: "",
                        mirrorUrl1 = districtList[i].streams_mirror_1?.high_quality?.x31 ?: "",
                        mirrorUrl2 = districtList[i].streams_mirror_2?.high_quality?.x31 ?: "",
                        isChoose = false
                ))
            }
        }

        return qualityList
    }

    /**
     * Quality clicks go to onQualityItemClick with the clicked item and its list position.
     */
    private fun initQualityAdapter() {
        requireView().rvQuality.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().rvQuality.isNestedScrollingEnabled = false
        qualityAdapter = QualityAdapter { item, position ->
            onQualityItemClick(item, position)
        }
        requireView().rvQuality.adapter = qualityAdapter
    }

    /**
     * backgroundColor must already be set from the arguments, since the adapter receives it here.
     */
    private fun initDistrictsAdapter() {
        requireView().recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().recyclerView.isNestedScrollingEnabled = false
        districtAdapter = DistrictsAdapter({ item, position ->
            onDistrictItemClick(item, position)
        }, backgroundColor)
        requireView().recyclerView.adapter = districtAdapter
    }

    /**
     * Chooses the district's URL for the saved UKRAINIAN quality, where ACC and HQ have their own
     * fields and any other value uses the standard one. It then plays that URL and rebuilds the
     * quality list for this district.
     */
    private fun onDistrictItemClick(item: DistrictRealm, position: Int) {
        val currentStream = when (App.channelsQualitys[UKRAINIAN]!!) {
            ACC -> item.acc?.x31
            HQ -> item.high_quality?.x31
            else -> item.x31
        }

        // The details come from the activity's view model by type, not from the "details"
        // argument.
        val channelsDetails = activity.apiViewModel.getChannelsDetailss(type)
        App.districtPosition.postValue(position)

        val player = PlayerController.togglePlayer(
                type = type,
                stream = currentStream,
                details = channelsDetails,
                afterCustomClick = App.nowPlaying.isPlaying,
                activity = activity
        )

        App.currentStream = currentStream

        if (requireView().control != null)
            requireView().control.updatePlayPauseIcSmall(player.isPlaying)

        firstRun = false

        if (isVisible) {
            // The observer is tied to viewLifecycleOwner, so it ends with the view. It delivers
            // the current districts at once and rebuilds the quality triple for the clicked
            // district's id, or for App.defaultID if that id is null.
            App.instance.realmHelper.districts.observe(viewLifecycleOwner) {
                qualityAdapter.setAdapterContent(
                        data = createQualityList(
                                districtList = it.realmDistrictRealms,
                                streamId = item.id ?: App.defaultID),
                )
            }
        }
    }

    /**
     * Stores the item where getReservedStream will read its mirrors, and stores the position as
     * this type's saved quality index before playing the item's URL.
     */
    private fun onQualityItemClick(item: Qualitys, position: Int) {
        App.currentStreamQuality = item

        qualityAdapter.changePosition(position)
        App.channelsQualitys[type] = position

        val player = PlayerController.togglePlayer(
                type = type,
                stream = item.url,
                details = activity.apiViewModel.getChannelsDetailss(type),
                afterCustomClick = App.nowPlaying.isPlaying,
                activity = activity
        )

        App.currentStream = item.url

        if (requireView().control != null)
            requireView().control.updatePlayPauseIcSmall(player.isPlaying)

        firstRun = false
    }

    /**
     * Undoes every registration from onViewCreated. Without this, the shared player and activity
     * would keep calling into a fragment whose view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        PlayerController.playerStateChangedCallbacks.remove(this)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.remove(this)
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
    }

    /**
     * The icon follows only playback of this fragment's type. Any playback adds the bottom margin,
     * and it is removed only when the bottom sheet is hidden.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        if (nowPlaying.type != null && nowPlaying.type == type) {
            requireView().control.updatePlayPauseIcSmall(nowPlaying.isPlaying)
        }

        if (nowPlaying.isPlaying) {
            setRequestExtraPaddingBottom(true)
        }
    }

    override fun onTabItemPressed(position: Int) {
        requireView().viewPager.currentItem = position
    }

    /**
     * The 50 dp bottom margin keeps the district list clear of the bottom player. It is cleared to
     * zero when the sheet is hidden.
     */
    private fun setRequestExtraPaddingBottom(requestPaddingBottom: Boolean) {
        val recycler = requireView().recyclerView
        if (requestPaddingBottom) {
            val params = recycler.layoutParams as ConstraintLayout.LayoutParams
            val marginBottomPx = 50.dp()
            params.setMargins(0, 0, 0, marginBottomPx.toInt())
            recycler.requestLayout()
        } else {
            val params = recycler.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            recycler.requestLayout()
        }
    }

    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }

    /**
     * Records the state and updates the playPause view's icon only while the view exists.
     */
    fun updatePlayPauseUI(playPause: Boolean) {
        isPlaying = playPause
        val playPauseControl = view?.playPause

        //control may not be found in the view
        if (playPauseControl != null) {
            playPauseControl.updatePlayPauseIcSmall(playPause)
        }
    }

    /**
     * Fades the playPause control out, doing nothing without a view.
     */
    fun hideControlUI() {
        val playPauseControl = view?.playPause

        //control may not be found in the view
        if (playPauseControl != null) {
            playPauseControl.fadeOut()
        }
    }

    /**
     * Fades the playPause control back in, doing nothing without a view.
     */
    fun showControlUI() {
        val playPauseControl = view?.playPause

        //control may not be found in the view
        if (playPauseControl != null) {
            playPauseControl.fadeIn()
        }
    }

    companion object {
        /**
         * The bundle is expected to hold the "type", "color", "stream" and "details" entries that
         * onViewCreated reads.
         */
        fun newInstance(bundle: Bundle) =
                UkrainianRadioFragment().apply {
                    arguments = bundle
                }
    }

}
