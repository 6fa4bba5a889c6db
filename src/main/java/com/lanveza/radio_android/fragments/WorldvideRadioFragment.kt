/*
 * Shows the worldwide radio channel: a tabbed content pager, a live header with a play/pause
 * control, a horizontal district list and a quality list built for the chosen district.
 * onViewCreated reads the channel type, color, stream URL and details from the arguments, builds
 * the three adapters, then wires clicks and LiveData observers, most of which start or stop
 * playback through PlayerController.togglePlayer. Shared state lives in App: the current stream
 * URL, the per-channel quality index, the selected quality model, the default district id and the
 * district position, which the handlers and observers read and write. Player error callbacks
 * switch to a mirror URL or to the default district, and the listeners added in onViewCreated are
 * removed in onDestroyView.
 */
package com.lanveza.radio_android.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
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
import com.lanveza.radio_android.constants.HQ
import com.lanveza.radio_android.constants.SQ
import com.lanveza.radio_android.constants.WORLDWIDE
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
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException

/**
 * Registered with PlayerController and with MainActivity's bottom-sheet callbacks while its view
 * exists; both registrations are undone in onDestroyView.
 */
class WorldvideRadioFragment : BaseRadioFragment(), TabsRecyclerAdapter.OnTabItemPressed, PlayerStateChanged, MainPlayerView.OnBottomSheetStateChangedCallback {
    /**
     * Header and district tint: 0 before onViewCreated, and -1 when the color argument is absent.
     */
    var backgroundColor = 0
    /**
     * Channel type from the arguments: -1 until onViewCreated runs or when the argument is
     * missing. It keys togglePlayer calls and is compared against App.nowPlaying.type to decide
     * whether the control icon belongs to this channel.
     */
    var type = -1
    private var mContext: Context? = null
    private lateinit var districtAdapter: DistrictsAdapter
    private lateinit var qualityAdapter: QualityAdapter
    /**
     * URL from the arguments; it is the fallback whenever the quality list has no entry to pick a
     * URL from.
     */
    private var stream: String? = null
    private var streamDetails: StreamDetails? = null
    private var isPlaying: Boolean = false
    /**
     * Stays true until this fragment first toggles the player from the control, a district or a
     * quality; startOnAirStream reads it but does not clear it.
     */
    private var firstRun = true
    /**
     * Kept so onDestroyView can detach them from the shared player; each onViewCreated adds new
     * ones, so without removal they would pile up across view recreations.
     */
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null

    /**
     * Plays the argument stream rather than a selected quality URL. The fourth argument is true
     * only while firstRun is set and App.nowPlaying reports playing. It calls requireView, so it
     * must run while the view exists.
     */
    override fun startOnAirStream() {
        val nowPlaying = PlayerController.togglePlayer(
                type,
                stream,
                streamDetails,
                firstRun && App.nowPlaying.isPlaying,
                activity
        )
        App.currentStream = stream
        // The icon follows the state returned by togglePlayer, not a separate read of
        // App.nowPlaying.
        requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tabs_pager_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are read first because every init call below depends on them: the pager and
        // district adapter take backgroundColor, and initLiveData fills the header from
        // streamDetails.
        type = requireArguments().getInt("type", -1)
        backgroundColor = requireArguments().getInt("color", -1)
        // Bundle.getString with a default returns the empty string when the key is missing, so
        // stream is non-null here; details may still be null.
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable("details")
        initStationContentViewPager(backgroundColor)
        initDistrictsAdapter()
        initQualityAdapter()
        // Must follow both adapter inits, since its click handler and observers use the lateinit
        // districtAdapter and qualityAdapter.
        initLiveData()
        // Pairs with the removal in onDestroyView, so state callbacks reach this fragment only
        // while it has a view.
        PlayerController.playerStateChangedCallbacks.add(this)
        requireView().findViewById<TextView>(R.id.name).ellipsizeMarquee()
        requireView().findViewById<TextView>(R.id.description).ellipsizeMarquee()
        // Syncs the control icon and the list margin with the current App.nowPlaying right away
        // instead of waiting for a callback.
        onPlayerStateChanged(App.nowPlaying)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)
    }

    private fun initStationContentViewPager(backgroundColor: Int) {
        val adapter = TabsPagerAdapter(childFragmentManager, backgroundColor, ConstantRadios.WORLDWIDE.id)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        val recyclerAdapter = TabsRecyclerAdapter(ConstantRadios.WORLDWIDE.id, backgroundColor)
        recyclerAdapter.onTabItemPressed = this
        val layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.tabsRecycler).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.tabsRecycler).adapter = recyclerAdapter
        // onPageScrolled fires repeatedly during a swipe with the leftmost visible page's index,
        // so the tab highlight and tab list follow the pager while it moves, not only when it
        // settles.
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : RadioPagerChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                recyclerAdapter.changePosition(position)
                requireView().findViewById<RecyclerView>(R.id.tabsRecycler).scrollToPosition(
                        position
                )
            }
        })
    }


    override fun onResume() {
        super.onResume()

        // The !! throws if App.channelsQualitys has no WORLDWIDE entry. The stored index
        // re-highlights the chosen quality when the screen is resumed.
        val qualityType = App.channelsQualitys[WORLDWIDE]!!
        qualityAdapter.changePosition(qualityType)

        // The title is set only when the fragment is actually shown, so a hidden fragment does not
        // overwrite it.
        if (this.isVisible && this.isResumed) {
            mainActivity.title = getString(R.string.radio_worldwide)
        }
    }


    private fun initLiveData() {
        requireView().findViewById<LinearLayout>(R.id.liveHeaderRow).setBackgroundColor(backgroundColor)
        requireView().findViewById<CircleImageView>(R.id.photo).loadAvatar(streamDetails?.image)
        requireView().findViewById<TextView>(R.id.name).text = streamDetails?.title
        requireView().findViewById<TextView>(R.id.description).text = streamDetails?.descr
        val timeText = requireView().findViewById<TextView>(R.id.time)
        timeText.writeTime(streamDetails?.from, streamDetails?.till)
        // Forces the paused icon when nothing is playing or the player holds another channel type;
        // when the types match, the onPlayerStateChanged call in onViewCreated sets the icon
        // instead.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type) {
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(
                    false
            )
        }

        requireView().findViewById<ImageView>(R.id.control).setOnClickListener {
            // The click path depends on whether MainActivity has nonzero coordinates. With them,
            // it toggles based on App.nowPlaying.qualityStream. Without them, it tries an
            // early-return toggle for the last-played type and otherwise toggles with the current
            // playing state.
            App.currentType.setValue(type)
            var currentSelectedStreamUrl: String? = null

            // An empty list leaves the URL null, so every toggle below falls back to the argument
            // stream.
            if (qualityAdapter.items.size > 0) {
                // The picked quality's index into the ACC/SQ/HQ triple. The adapter only gets content
                // from createQualityList, so any non-empty list has at least three items.
                currentSelectedStreamUrl = qualityAdapter.items[App.channelsQualitys[WORLDWIDE]!!].url
            }
            // Either coordinate being nonzero counts; only exactly 0.0 and 0.0 takes the else
            // branch.
            if ((requireActivity() as MainActivity).lat != 0.0 || (requireActivity() as MainActivity).lon != 0.0) {
                // A non-empty App.nowPlaying.qualityStream selects the direct toggle. Otherwise
                // the streams value is resolved to a district position first.
                if (!App.nowPlaying.qualityStream.isNullOrEmpty() && App.nowPlaying.qualityStream != "") {
                    // updateView
                    val nowPlaying = PlayerController.togglePlayer(
                            type,
                            currentSelectedStreamUrl ?: stream,
                            streamDetails,
                            firstRun && App.nowPlaying.isPlaying,
                            activity
                    )
                    // App.currentStream records the URL actually passed, which onPlayerError later
                    // hands to getReservedStream to find a mirror.
                    App.currentStream = currentSelectedStreamUrl ?: stream
                    requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
                    firstRun = false
                } else { //если радио не активно
                    // updateView
                    val streams = App.instance.realmHelper.streams.value
                            ?: return@setOnClickListener

                    // The streams id is mapped to its row and posted, and the districtPosition
                    // observer then highlights and scrolls to that row after its 500 ms delay.
                    val districtPosition = districtAdapter.getPositionById(streams.id)
                    App.districtPosition.postValue(districtPosition)
                    // Both branches pass false as the fourth argument: !firstRun is false when
                    // firstRun is true, and firstRun itself is false otherwise.
                    val nowPlaying =
                            if (firstRun) PlayerController.togglePlayer(
                                    type,
                                    currentSelectedStreamUrl ?: stream,
                                    streamDetails,
                                    !firstRun,
                                    activity
                            ) else PlayerController.togglePlayer(
                                    type,
                                    currentSelectedStreamUrl ?: stream,
                                    streamDetails,
                                    firstRun,
                                    activity
                            )
                    requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
                    firstRun = false
                    App.currentStream = currentSelectedStreamUrl ?: stream
                }

            }else {
                if (stream != "") {
                    // This branch toggles and returns early only when the last-played item's type
                    // matches the activity's current radio type. As above, both toggles below pass
                    // false as the fourth argument.
                    if (MediaPlayer.lastPlaying?.type == activity.getCurrentRadioType()) {
                        if (firstRun) {
                                PlayerController.togglePlayer(
                                        type,
                                        currentSelectedStreamUrl ?: stream,
                                        streamDetails,
                                        !firstRun,
                                activity)
                        } else {
                            PlayerController.togglePlayer(
                                    type,
                                    currentSelectedStreamUrl ?: stream,
                                    streamDetails,
                                    firstRun,
                                    activity
                            )
                        }
                        App.currentStream = currentSelectedStreamUrl ?: stream
                        firstRun = false
                        return@setOnClickListener
                    }
                }

                // Reached with an empty stream or a non-matching last type. It passes
                // App.nowPlaying.isPlaying and, unlike the located branch, does not update the
                // control icon here.
                PlayerController.togglePlayer(
                        type,
                        currentSelectedStreamUrl ?: stream,
                        streamDetails,
                        App.nowPlaying.isPlaying,
                        activity
                )

                val streams = App.instance.realmHelper.streams.value
                // Here streams may be null, so a null id is looked up and its result is still
                // posted; the districtPosition observer ignores null and negative positions.
                val districtPosition = districtAdapter.getPositionById(streams?.id)
                App.districtPosition.postValue(districtPosition)
                App.currentStream = currentSelectedStreamUrl ?: stream
                firstRun = false
            }
        }

        run {
            // Each emission refreshes districts and qualities and resets the app-wide default
            // quality.
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, Observer {
                districtAdapter.setAdapterContent(it.realmDistrictRealms)
                // The quality list is built with the previous App.defaultID, because defaultID is
                // only replaced two lines later. On a first emission with no streams value, for
                // example, the list uses whatever defaultID held before.
                qualityAdapter.setAdapterContent(createQualityList(it.realmDistrictRealms, App.instance.realmHelper.streams.value?.id ?: App.defaultID  ))
                // The app-wide quality model is taken from MainActivity using this emission's
                // default id, before any quality is clicked.
                App.currentStreamQuality = (activity as MainActivity).getDefaultStreamQuality(it.realmDistrictRealms, it.defaultId.toString())
                App.defaultID = it.defaultId.toString()
            })
        }


        App.districtPosition.observe(viewLifecycleOwner, Observer {
            if (it != null && it > -1) {
                // The delayed action runs on the observer's looper, the main thread for LiveData.
                // isVisible is checked again because the fragment may be hidden after 500 ms. For
                // example, posting 3 highlights district 3 and scrolls to it half a second later.
                Handler(Looper.myLooper()!!).postDelayed(Runnable {
                    if (isVisible) {
                        districtAdapter.changePosition(it)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(it)
                    }
                }, 500)
            }
        })


        // MediaPlayer.init() runs before getPlayer()!!, which throws if getPlayer returns null.
        MediaPlayer.init()
        PlayerController.getPlayer()!!.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean
            ) {
                super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)
                // Load errors show the loader only while this fragment is visible and resumed. It
                // is hidden again on STATE_READY or after a fallback in onPlayerError.
                if (isVisible && isResumed){
                    if (requireView().findViewById<ImageView?>(R.id.loader) != null) {
                        requireView().findViewById<ImageView>(R.id.loader).visibility = View.VISIBLE
                        Glide.with(requireContext())
                            .asGif()
                            .load(R.drawable.preloader_gray)
                            .centerCrop()
                            .into(object : ImageViewTarget<GifDrawable>(requireView().findViewById<ImageView>(R.id.loader)) {
                                // Glide may deliver the GIF later, so the loader is looked up
                                // again, and the drawable is set only when both it and the
                                // resource exist.
                                override fun setResource(resource: GifDrawable?) {
                                    if (resource != null && view?.findViewById<ImageView?>(R.id.loader) != null) {
                                        view!!.findViewById<ImageView>(R.id.loader).setImageDrawable(resource)
                                    }
                                }
                            })
                    }

                }
            }

            override fun onPlayerError(
                eventTime: AnalyticsListener.EventTime,
                error: PlaybackException
            ) {
                super.onPlayerError(eventTime, error)

                if (isVisible && isResumed) {
                    // The player is released, prepared and set to play before a replacement stream
                    // is chosen; togglePlayer is then called with true as its fourth argument.
                    MediaPlayer.release()
                    MediaPlayer.player.prepare()
                    MediaPlayer.player.playWhenReady = true
                    // The mirror chain, traced with url A, mirror1 B and mirror2 C: failing on A
                    // returns B, failing on B returns C, and failing on C returns null, which
                    // falls through to the default district below.
                    getReservedStream(App.currentStream ?: "")?.let {
                        PlayerController.togglePlayer(
                            type,
                            it,
                            activity.apiViewModel.getChannelsDetailss(type),
                            true,
                            activity
                        )
                        App.currentStream = it
                        if (requireView().findViewById<ImageView>(R.id.loader) != null){
                            requireView().findViewById<ImageView>(R.id.loader).visibility = View.GONE
                        }
                    } ?: run {
                        // The fallback selects the district whose id is App.defaultID and then
                        // App.defaultStreamQuality at position SQ, which also stores SQ in
                        // App.channelsQualitys under this fragment's type.
                        val districtPos = districtAdapter.getPositionById( App.defaultID
                        )

                        // A negative position (not found) skips the fallback.
                        if (districtPos > -1){
                            onDistrictItemClick(districtAdapter.getItems()[districtPos], districtPos)
                            onQualityItemClick(
                                App.defaultStreamQuality,
                                SQ
                            )
                            if (requireView().findViewById<ImageView>(R.id.loader) != null){
                                requireView().findViewById<ImageView>(R.id.loader).visibility = View.GONE
                            }
                        }


                    }
                }
            }
        }.also { analyticsListener = it })

        PlayerController.getPlayer()!!.addListener(object : Player.Listener {

            // Uses the two-argument state callback; reaching STATE_READY hides the loader shown by
            // onLoadError.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY){
                    if (view?.findViewById<ImageView?>(R.id.loader) != null)
                    view!!.findViewById<ImageView>(R.id.loader).visibility = View.GONE
                }
            }

        }.also { playerListener = it })
    }

    /**
     * Each matching district adds three entries in ACC, SQ, HQ order, each holding a main URL and
     * two mirror URLs, with missing ones as empty strings. No match yields an empty list, and two
     * districts sharing the id would yield six entries.
     */
    private fun createQualityList(districtList: List<DistrictRealm>, defaultStreamId: String): List<Qualitys> {
        val resultList = arrayListOf<Qualitys>()
        for (i in districtList.indices) {
            // Passing false to equals keeps the comparison case-sensitive, so ids that differ only
            // in case do not match.
            if (districtList[i].id.equals(defaultStreamId, false)) {
                resultList.add(
                    Qualitys(
                        StreamQuality.ACC,
                        districtList[i]?.acc?.x34 ?: "",
                        districtList[i]?.streams_mirror_1?.acc?.x34 ?: "",
                        districtList[i]?.streams_mirror_2?.acc?.x34 ?: "",
                        false
                    )
                )

                resultList.add(
                    Qualitys(
                        StreamQuality.SQ,
                        districtList[i]?.x34 ?: "",
                        districtList[i]?.streams_mirror_1?.x34 ?: "",
                        districtList[i]?.streams_mirror_2?.x34 ?: "",
                        false
                    )
                )

                resultList.add(
                    Qualitys(
                        StreamQuality.HQ,
                        districtList[i]?.high_quality?.x34 ?: "",
                        districtList[i]?.streams_mirror_1?.high_quality?.x34 ?: "",
                        districtList[i]?.streams_mirror_2?.high_quality?.x34 ?: "",
                        false
                    )
                )
            }
        }

        return resultList
    }

    // Picks a mirror URL to fall back to for the current stream quality, or null if there is none
    private fun getReservedStream(currentStream: String): String?{
        // Traces with url A: mirror1 B returns B; mirror1 A with mirror2 C returns C; all three
        // equal to A returns null. The outer test fails only when url equals both mirrors.
        if (currentStream == App.currentStreamQuality.url){
            return if (App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl1 || App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl2)
                if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1) App.currentStreamQuality.mirrorUrl2
                else App.currentStreamQuality.mirrorUrl1
            else {
               null
            }
        } else{
            // A failing mirror1 moves on to mirror2 unless the two are equal. A failing mirror2,
            // or any URL not in the model, returns null.
            return if (currentStream == App.currentStreamQuality.mirrorUrl1 && App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2)
                App.currentStreamQuality.mirrorUrl2  else null

            }

    }


    private fun initQualityAdapter() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rvQuality)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        // A click passes the row position, which onQualityItemClick stores as the quality index,
        // so the row order is the ACC, SQ, HQ order built by createQualityList.
        qualityAdapter = QualityAdapter { model: Qualitys, position: Int ->
            onQualityItemClick(
                    model,
                    position
            )
        }
        recyclerView.adapter = qualityAdapter
    }

    private fun initDistrictsAdapter() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.isNestedScrollingEnabled = false
        // District clicks start that district's stream at the stored quality. backgroundColor must
        // already be read, which onViewCreated ensures by reading the arguments first.
        districtAdapter = DistrictsAdapter({ model: DistrictRealm, position: Int ->
            onDistrictItemClick(
                    model,
                    position
            )
        }, backgroundColor)
        recyclerView.adapter = districtAdapter
    }

    private fun onDistrictItemClick(
            model: DistrictRealm,
            position: Int
    ) {
        // The !! again requires a WORLDWIDE entry. ACC and HQ choose their own URLs, and every
        // other index, SQ included, uses model.x34.
        val selectedQualityType = App.channelsQualitys[WORLDWIDE]!!

        var link: String? = null
        when (selectedQualityType){
            ACC -> {link = model.acc?.x34}
            HQ -> {link = model.high_quality?.x34}
            else -> {link = model.x34}
        }

        // Details come from the activity's view model for this type, not from the argument
        // streamDetails.
        val detailsModel = activity.apiViewModel.getChannelsDetailss(type)

        // The posted position reaches the districtPosition observer, which highlights the row
        // after 500 ms.
        App.districtPosition.postValue(position)
        val nowPlaying = PlayerController.togglePlayer(
                type,
                link,
                detailsModel,
                App.nowPlaying.isPlaying,
                activity
        )
        App.currentStream = link

        if (requireView().findViewById<ImageView>(R.id.control) != null) {
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
        }
        firstRun = false

        // While visible, each call adds another districts observer for the view's lifetime. Every
        // later emission then rebuilds the quality list for this district's id, or for
        // App.defaultID when the id is null.
        if (isVisible) {
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, Observer {
                qualityAdapter.setAdapterContent(createQualityList(it.realmDistrictRealms, model.id?: App.defaultID))
            })
        }

    }

    private fun onQualityItemClick(
            model: Qualitys,
            position: Int
    ) {
        // The model, highlight and stored index are updated before toggling, so getReservedStream
        // and later control clicks see the new quality.
        App.currentStreamQuality = model
        qualityAdapter.changePosition(position)
        App.channelsQualitys[type] = position



        val detailsModel = activity.apiViewModel.getChannelsDetailss(type)

        // Only the quality's main URL is played here; its mirrors come into use through
        // getReservedStream after a player error.
        val nowPlaying = PlayerController.togglePlayer(
            type,
            model.url,
            detailsModel,
            App.nowPlaying.isPlaying,
            activity
        )
        App.currentStream = model.url


        if (requireView().findViewById<ImageView>(R.id.control) != null) {
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
        }
        firstRun = false
    }


    override fun onDestroyView() {
        super.onDestroyView()
        PlayerController.playerStateChangedCallbacks.remove(this)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.remove(this)
        // Both listeners are removed from the same shared player they were added to; getPlayer()!!
        // throws if it returns null at this point.
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
    }

    /**
     * Icon updates are limited to events for this channel type, but any playing event adds the
     * bottom margin; in this class, only onBottomSheetDialogHidden clears it.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        if (nowPlaying.type != null && nowPlaying.type == type) {
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
        }

        if (nowPlaying.isPlaying)
            setRequestExtraPaddingBottom(true)
    }


    override fun onTabItemPressed(position: Int) {
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = position
    }


    /**
     * Sets the district list's bottom margin to 50.dp() truncated to Int, or to 0, and requests
     * layout so the change is applied. The layout params must be ConstraintLayout.LayoutParams, or
     * the cast throws.
     */
    private fun setRequestExtraPaddingBottom(request: Boolean) {
        if (request) {
            (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    0,
                    0,
                    0,
                    50.dp().toInt()
            )
            requireView().findViewById<RecyclerView>(R.id.recyclerView).requestLayout()
        } else {
            (requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                    0,
                    0,
                    0,
                    0
            )
            requireView().findViewById<RecyclerView>(R.id.recyclerView).requestLayout()
        }
    }

    /**
     * A hidden sheet drops the margin, and a collapsed sheet restores it.
     */
    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }


    /**
     * Uses the nullable view, so a call before the view exists or after it is destroyed only
     * records isPlaying.
     */
    fun updatePlayPauseUI(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        val btnPlayPause = view?.findViewById<ImageView?>(R.id.playPause)
        if (btnPlayPause != null){
            btnPlayPause.updatePlayPauseIcSmall(isPlaying)
        }

    }

    /**
     * Like updatePlayPauseUI, this and showControlUI do nothing without a view or a playPause
     * button.
     */
    fun hideControlUI() {
        val btnPlayPause = view?.findViewById<ImageView?>(R.id.playPause)
        if (btnPlayPause != null){
            btnPlayPause.fadeOut()
        }
    }

    fun showControlUI(){
        val btnPlayPause = view?.findViewById<ImageView?>(R.id.playPause)
        if (btnPlayPause != null){
            btnPlayPause.fadeIn()
        }
    }

    companion object {
        /**
         * Metod fragmentu vytvori a vrati s argumenty
         */
        fun newInstance(bundle: Bundle): WorldvideRadioFragment {
            // The bundle should carry type, color, stream and details as read in onViewCreated.
            // Missing ints become -1, a missing stream becomes an empty string and missing details
            // become null.
            val fragment = WorldvideRadioFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
