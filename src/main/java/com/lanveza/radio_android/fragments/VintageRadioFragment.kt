/*
 * Shows one station's screen: a tabbed content pager, a live header with a play control, and
 * horizontal lists of districts and stream qualities, all driving the shared PlayerController.
 * onViewCreated reads the type, colour, stream URL and StreamDetails arguments, builds the
 * adapters and then wires the observers and player listeners in initLiveData. Every play action
 * (the control, a district or a quality) calls togglePlayer, stores the URL in App.currentStream,
 * clears firstRun and calls getMetaDataFromStream. That call starts an AsyncTask and a Timer,
 * which poll ICY metadata through the companion's shared streamMeta and write the track title into
 * descriptionView. onDestroyView removes what onViewCreated registered and cancels the timer.
 */
package com.lanveza.radio_android.fragments

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.NetworkOnMainThreadException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.lanveza.radio_android.IcyStreamMeta
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.DistrictsAdapter
import com.lanveza.radio_android.adapters.QualityAdapter
import com.lanveza.radio_android.adapters.TabsPagerAdapter
import com.lanveza.radio_android.adapters.TabsRecyclerAdapter
import com.lanveza.radio_android.constants.ACC
import com.lanveza.radio_android.constants.HQ
import com.lanveza.radio_android.constants.SQ
import com.lanveza.radio_android.constants.VINTAGE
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
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import okio.ByteString.Companion.encode

/**
 * Registers itself for player state changes and bottom-sheet events in onViewCreated and removes
 * both in onDestroyView; tab presses come back through onTabItemPressed.
 */
class VintageRadioFragment : BaseRadioFragment(), TabsRecyclerAdapter.OnTabItemPressed, PlayerStateChanged, MainPlayerView.OnBottomSheetStateChangedCallback {
    /**
     * Holds -1 until onViewCreated reads the "type" argument. Compared with App.nowPlaying.type to
     * decide whether the player's state belongs to this screen, and passed to every togglePlayer
     * call.
     */
    var type = -1

    /**
     * Read from the "color" argument (-1 if absent) and shared by the pager, the tab strip, the
     * districts adapter and the header row.
     */
    var backgroundColor = 0
    /**
     * Written by updatePlayPauseUI.
     */
    private var isPlaying = false
    /**
     * Set in onViewCreated, becoming an empty string when the argument is missing; reading it
     * earlier, as startOnAirStream does, throws UninitializedPropertyAccessException.
     */
    private lateinit var stream: String
    private lateinit var districtAdapter: DistrictsAdapter
    private lateinit var qualityAdapter: QualityAdapter
    private var streamDetails: StreamDetails? = null

    /**
     * True until the first play, district or quality action. It selects the fourth argument passed
     * to togglePlayer.
     */
    private var firstRun = true
    /**
     * Both listeners are kept so that onDestroyView can remove the same instances it added to the
     * shared player.
     */
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null
    /**
     * Polls metadata for the current stream; getMetaDataFromStream cancels it and creates a new
     * one for each stream.
     */
    private var timer: Timer? = null

    /**
     * State shared by every instance and by the nested task classes, which hold no fragment
     * reference.
     */
    companion object {
        /**
         * Static so MyTimerTask, which holds no fragment reference, can write the title. It points
         * at the view of the most recently created instance, and is cleared in onDestroyView.
         */
        var descriptionView: TextView? = null
        /**
         * Set by MetadataTask2.onPostExecute and otherwise only logged.
         */
        var title_artist: String? = null
        /**
         * The metadata reader for the most recently chosen stream. getMetaDataFromStream replaces
         * it, and both tasks refresh whichever instance is current when they run.
         */
        var streamMeta: IcyStreamMeta? = null
        var metadataTask2: MetadataTask2? = null

        /**
         * The bundle is expected to carry the keys onViewCreated reads: "type", "color", "stream"
         * and "details".
         */
        fun newInstance(bundle: Bundle): VintageRadioFragment {
            val fragment = VintageRadioFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Toggles playback of the argument stream. The fourth argument is true only when nothing has
     * been started here yet while App.nowPlaying reports playing.
     */
    override fun startOnAirStream() {

        val player = PlayerController.togglePlayer(
            type,
            stream,
            streamDetails,
            firstRun && App.nowPlaying.isPlaying,
            activity
        )
        App.currentStream = stream

        // The icon follows the player returned by togglePlayer rather than local state.
        requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(player.isPlaying)
    }


    /**
     * Captured in onAttach.
     */
    private var mContext: Context? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tabs_pager_layout, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The saved quality index for this channel; !! throws if App.channelsQualitys has no
        // VINTAGE entry. qualityAdapter already exists because onViewCreated runs before onResume.
        val position = App.channelsQualitys[VINTAGE]!!

        qualityAdapter.changePosition(position)

        // The activity title is set only by the fragment that is actually showing.
        if (isVisible && isResumed) {
            mainActivity.setTitle(getString(R.string.radio_vintage))
        }
    }

    /**
     * Links the content pager and the tab strip in both directions: scrolling the pager highlights
     * and scrolls to the tab, and a tab press moves the pager through onTabItemPressed. Both
     * adapters use the VINTAGE channel id and the same colour.
     */
    private fun initStationContentViewPager(backgroundColor: Int) {
        val pagerAdapter = TabsPagerAdapter(
            childFragmentManager,
            backgroundColor,
            ConstantRadios.VINTAGE.id
        )
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = pagerAdapter

        val tabRecyclerAdapter = TabsRecyclerAdapter(ConstantRadios.VINTAGE.id, backgroundColor)
        tabRecyclerAdapter.onTabItemPressed = this
        requireView().findViewById<RecyclerView>(R.id.tabsRecycler).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.tabsRecycler).adapter = tabRecyclerAdapter
        requireView().findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : RadioPagerChangeListener() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    // onPageScrolled fires repeatedly during a drag, with position being the
                    // leftmost visible page, so the highlight follows the finger rather than
                    // waiting for the page to settle.
                    tabRecyclerAdapter.changePosition(position)
                    requireView().findViewById<RecyclerView>(R.id.tabsRecycler)
                        .scrollToPosition(position)
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are read first because every init call below uses backgroundColor, stream or
        // streamDetails.
        type = requireArguments().getInt("type", -1)

        backgroundColor = requireArguments().getInt("color", -1)
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable<StreamDetails?>("details")

        initStationContentViewPager(backgroundColor)
        // Both adapters must exist before initLiveData, whose click listener and observers use
        // them.
        initDistrictsAdapter()
        initQualityAdapter()
        initLiveData()

        // Removed in onDestroyView; until then onPlayerStateChanged calls requireView.
        PlayerController.playerStateChangedCallbacks.add(this)

        // make text scrollable inside tv
        requireView().findViewById<TextView>(R.id.name).ellipsizeMarquee()
        requireView().findViewById<TextView>(R.id.description).ellipsizeMarquee()

        // get a reference to "description" TextView
        descriptionView = requireView().findViewById<TextView>(R.id.description)


        // Applies the current player state once, so the icon and bottom margin match whatever was
        // already playing before this view existed.
        onPlayerStateChanged(App.nowPlaying)

        (mainActivity).outerOnBottomSheetStateChangedCallbacks.add(this)

    }

    /**
     * Fills the header from streamDetails, installs the play-control click handler, observes
     * districts and the selected district position, and attaches the loader and error listeners to
     * the shared player.
     */
    private fun initLiveData() {
        requireView().findViewById<LinearLayout>(R.id.liveHeaderRow)
            .setBackgroundColor(backgroundColor)
        requireView().findViewById<CircleImageView>(R.id.photo).loadAvatar(streamDetails?.image)
        requireView().findViewById<TextView>(R.id.name).text = streamDetails?.title
        requireView().findViewById<TextView>(R.id.description).text = streamDetails?.descr
        requireView().findViewById<TextView>(R.id.time)
            .writeTime(streamDetails?.from, streamDetails?.till)

        // Shows the paused icon when nothing is playing or the player belongs to another type.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type)
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(false)

        // The handler picks one of three paths. If the activity's lat and lon are both 0.0, it
        // restarts the last player when its type matches. If a quality stream is already set, it
        // plays that. Otherwise it plays only when the realm streams value exists.
        requireView().findViewById<ImageView>(R.id.control).setOnClickListener {
            App.currentType.value = type

            // The stored index selects a quality entry. For example, index 2 is the third entry,
            // which createQualityList fills as HQ. An empty list gives null, and the argument
            // stream is used instead.
            val quality: String? =
                if (qualityAdapter.items.size > 0)
                    qualityAdapter.items[App.channelsQualitys[VINTAGE]!!].url
                else
                    null

            // Both coordinates being exactly 0.0 selects the first path.
            if ((getActivity() as MainActivity).lat == 0.0 && (getActivity() as MainActivity).lon == 0.0) {
                if (stream != "") {
                    val playerBase =
                        MediaPlayer.lastPlaying
                    // Reuses the last player only when it has a type equal to the activity's
                    // current radio type.
                    val isExists = playerBase != null && playerBase.type != null&& playerBase.type == activity.getCurrentRadioType()
                    if (isExists) {
                        // When firstRun is true the fourth argument is !firstRun, that is false;
                        // in the other branch firstRun is already false, so both calls pass false.
                        if (firstRun) {
                            PlayerController.togglePlayer(
                                type,
                                quality ?: stream,
                                streamDetails,
                                !firstRun,
                                activity
                            )
                        } else {
                            PlayerController.togglePlayer(
                                type,
                                quality ?: stream,
                                streamDetails,
                                firstRun,
                                activity
                            )
                        }

                        App.currentStream = quality ?: stream
                        firstRun = false

                        getMetaDataFromStream(App.nowPlaying.qualityStream)
                        // Returning here skips the district-position update and the unconditional
                        // toggle below.
                        return@setOnClickListener
                    }
                }

                PlayerController.togglePlayer(
                    type,
                    quality ?: stream,
                    streamDetails,
                    App.nowPlaying.isPlaying,
                    activity
                )

                // The position comes from the realm streams id. It is posted rather than set, so
                // the districtPosition observer scrolls the list later on the main thread.
                val position = districtAdapter.getPositionById(
                    App.instance.realmHelper.streams.value?.id
                )
                App.districtPosition.postValue(position)

                App.currentStream = quality ?: stream
                firstRun = false

                getMetaDataFromStream(App.nowPlaying.qualityStream)

            } else {

                // A non-empty quality stream means a stream was already chosen, so the district
                // list is left untouched.
                if (App.nowPlaying.qualityStream != null && App.nowPlaying.qualityStream != "") {
                    val streamPlayer = PlayerController.togglePlayer(
                        type,
                        quality ?: stream,
                        streamDetails,
                        firstRun && App.nowPlaying.isPlaying,
                        activity
                    )

                    App.currentStream = quality ?: stream

                    requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(
                        streamPlayer.isPlaying
                    )

                    firstRun = false

                    getMetaDataFromStream(App.nowPlaying.qualityStream)

                } else {

                    // When the realm streams value is null, this path does nothing: no toggle, no
                    // icon change and no metadata.
                    App.instance.realmHelper.streams.value?.let { streamsResponse ->

                        val position = districtAdapter.getPositionById(streamsResponse.id)
                        App.districtPosition.postValue(position)

                        val streamPlayer =
                            if (firstRun) {
                                PlayerController.togglePlayer(
                                    type,
                                    quality ?: stream,
                                    streamDetails,
                                    !firstRun,
                                    activity
                                )
                            } else {
                                PlayerController.togglePlayer(
                                    type,
                                    quality ?: stream,
                                    streamDetails,
                                    firstRun,
                                    activity
                                )
                            }

                        requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(
                            streamPlayer.isPlaying
                        )

                        firstRun = false

                        App.currentStream = quality ?: stream

                        getMetaDataFromStream(App.nowPlaying.qualityStream)
                    }
                }
            }
        }

        // Each districts emission refills the district list, rebuilds the quality list for the
        // selected stream id (or App.defaultID), and resets the default quality. App.defaultID is
        // assigned last, so the quality list built in the same emission still uses the previous
        // value when no stream id is set.
        run {
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, {
                districtAdapter.setAdapterContent(it.realmDistrictRealms)
                qualityAdapter.setAdapterContent(
                    createQualityList(
                        it.realmDistrictRealms,
                        App.instance.realmHelper.streams.value?.id ?: App.defaultID
                    )
                )

                App.currentStreamQuality =
                    (activity as MainActivity).getDefaultStreamQuality(
                        it.realmDistrictRealms,
                        it.defaultId.toString()
                    )

                App.defaultID = it.defaultId.toString()
            })
        }

        // Null and negative positions are ignored. A valid one is applied after 500 ms, and only
        // if the fragment is still visible, presumably so the list has content before it is
        // scrolled.
        App.districtPosition.observe(viewLifecycleOwner, {
            if (it != null) {
                if (it > -1) {
                    // The observer runs on the main thread, so myLooper here is the main looper
                    // and !! holds.
                    Handler(Looper.myLooper()!!).postDelayed(({
                        if (isVisible) {
                            districtAdapter.changePosition(it)
                            requireView().findViewById<RecyclerView>(R.id.recyclerView)
                                .scrollToPosition(it)
                        }
                    }), 500)
                }
            }
        })

        // The player must exist before getPlayer()!! below.
        MediaPlayer.init()

        PlayerController.getPlayer()!!.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean
            ) {
                super.onLoadError(
                    eventTime,
                    loadEventInfo,
                    mediaLoadData,
                    error,
                    wasCanceled
                )
                // The guard keeps hidden or paused instances from touching the UI, and stops
                // requireView from throwing when no view exists.
                if (!isVisible || !isResumed) return

                // findViewById returns null when the layout lacks the id, so the loader is
                // optional.
                if (requireView().findViewById<ImageView>(R.id.loader) != null) {
                    requireView().findViewById<ImageView>(R.id.loader).visibility = View.VISIBLE
                    // Shows an animated loader while loading fails. The custom target looks the
                    // view up again when the GIF arrives, because the fragment's view may be gone
                    // by then.
                    Glide
                        .with(requireContext())
                        .asGif()
                        .load(R.drawable.preloader_gray)
                        .centerCrop()
                        .into(object :
                            ImageViewTarget<GifDrawable>(requireView().findViewById(R.id.loader) as ImageView) {
                            override fun setResource(resource: GifDrawable?) {
                                if (resource != null && view?.findViewById<ImageView>(R.id.loader) != null) {
                                    view!!.findViewById<ImageView>(R.id.loader)
                                        .setImageDrawable(resource)
                                }
                            }
                        })
                }
            }

            // On a playback error, re-prepares the player and then tries the next mirror of the
            // current quality. When none remains, it switches to the default district at the
            // default quality.
            override fun onPlayerError(
                eventTime: AnalyticsListener.EventTime,
                error: PlaybackException
            ) {
                super.onPlayerError(eventTime, error)

                if (!isVisible || !isResumed) return
                MediaPlayer.release()
                MediaPlayer.player.run {
                    prepare()
                    playWhenReady = true
                }

                // check reserved stream
                val reservedStream: String? = getReservedStream(App.currentStream ?: "")

                if (reservedStream != null) {
                    PlayerController.togglePlayer(
                        type,
                        reservedStream,
                        activity.apiViewModel.getChannelsDetailss(type),
                        true,
                        activity
                    )

                    App.currentStream = reservedStream

                    if (requireView().findViewById<ImageView>(R.id.loader) != null) {
                        requireView().findViewById<ImageView>(R.id.loader).visibility = View.GONE
                    }
                } else {
                    // fall back to the default district
                    val districtPosition =
                        districtAdapter.getPositionById(App.defaultID)

                    // A negative position (not found) skips the fallback.
                    if (districtPosition > -1) {
                        onDistrictItemClick(
                            districtAdapter.getItems()[districtPosition],
                            districtPosition
                        )
                        // SQ is passed as the list position, so the SQ entry is highlighted and
                        // its index is stored for this type.
                        onQualityItemClick(App.defaultStreamQuality, SQ)

                        if (requireView().findViewById<ImageView>(R.id.loader) != null) {
                            requireView().findViewById<ImageView>(R.id.loader).visibility =
                                View.GONE
                        }
                    }
                }
            }
        }.also { analyticsListener = it })

        // Hides the loader once the player reaches STATE_READY. It reads view nullably because the
        // callback may arrive when this fragment has no view.
        PlayerController.getPlayer()!!.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    if (view?.findViewById<ImageView>(R.id.loader) != null) {
                        view!!.findViewById<ImageView>(R.id.loader).visibility = View.GONE
                    }
                }
            }
        }.also { playerListener = it })
    }

    /**
     * For each district whose id equals streamId, adds three entries in the fixed order ACC, SQ,
     * HQ. Each entry takes its x35 URLs from the district and its two mirrors, with missing values
     * replaced by an empty string. One match gives indexes 0, 1 and 2, the same indexes stored in
     * App.channelsQualitys; no match gives an empty list.
     */
    private fun createQualityList(
        list: List<DistrictRealm>,
        streamId: String
    ): ArrayList<Qualitys> {
        val items = arrayListOf<Qualitys>()

        for (i in list.indices) {
            if (list[i].id == streamId) {
                items.add(
                    Qualitys(
                        quality = StreamQuality.ACC,
                        url = list[i].acc?.x35 ?: "",
                        mirrorUrl1 = list[i].streams_mirror_1?.acc?.x35 ?: "",
                        mirrorUrl2 = list[i].streams_mirror_2?.acc?.x35 ?: "",
                        isChoose = false
                    )
                )

                items.add(
                    Qualitys(
                        quality = StreamQuality.SQ,
                        url = list[i].x35 ?: "",
                        mirrorUrl1 = list[i].streams_mirror_1?.x35 ?: "",
                        mirrorUrl2 = list[i].streams_mirror_2?.x35 ?: "",
                        isChoose = false
                    )
                )

                items.add(
                    Qualitys(
                        quality = StreamQuality.HQ,
                        url = list[i].high_quality?.x35 ?: "",
                        mirrorUrl1 = list[i].streams_mirror_1?.high_quality?.x35 ?: "",
                        mirrorUrl2 = list[i].streams_mirror_2?.high_quality?.x35 ?: "",
                        isChoose = false
                    )
                )
            }
        }
        return items
    }

    /**
     * Nested scrolling is turned off so that this horizontal list does not take part in the
     * parent's nested scrolling.
     */
    private fun initQualityAdapter() {
        requireView().findViewById<RecyclerView>(R.id.rvQuality).apply {
            layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            isNestedScrollingEnabled = false

            // Selections arrive through onQualityItemClick.
            qualityAdapter = QualityAdapter(::onQualityItemClick)
            adapter = qualityAdapter
        }
    }

    private fun initDistrictsAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            isNestedScrollingEnabled = false

            // Selections arrive through onDistrictItemClick.
            districtAdapter = DistrictsAdapter(::onDistrictItemClick, backgroundColor)
            adapter = districtAdapter
        }
    }

    /**
     * Plays the chosen district at the saved quality index and then rebuilds the quality list for
     * that district. If the district lacks the chosen quality, streamUrl stays null and is still
     * passed to togglePlayer and getMetaDataFromStream.
     */
    private fun onDistrictItemClick(model: DistrictRealm, position: Int) {

        val streamDetails = activity.apiViewModel.getChannelsDetailss(type)
        var streamUrl: String? = null

        // quality index: 0 = ACC, 2 = HQ, anything else = SQ
        when (App.channelsQualitys[VINTAGE]!!) {
            ACC -> {
                streamUrl = model.acc?.x35
            }
            HQ -> {
                streamUrl = model.high_quality?.x35
            }
            else -> {
                streamUrl = model.x35
            }
        }

        // The districtPosition observer then highlights and scrolls to this item after its 500 ms
        // delay.
        App.districtPosition.postValue(position)

        val streamPlayer =
            PlayerController.togglePlayer(type, streamUrl, streamDetails, App.nowPlaying.isPlaying, activity)

        if(requireView().findViewById<ImageView>(R.id.control) != null){
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(streamPlayer.isPlaying)
        }

        firstRun = false

        App.currentStream = streamUrl

        getMetaDataFromStream(streamUrl)

        // Adds an observer on districts; LiveData delivers the current value once the observer is
        // active, so the quality list is rebuilt for this district's id (or App.defaultID when it
        // has none).
        if (isVisible) {
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, {

                qualityAdapter.setAdapterContent(
                    createQualityList(
                        it.realmDistrictRealms,
                        model.id ?: App.defaultID
                    )
                )
            })
        }
    }

    /**
     * Stores the chosen entry as App.currentStreamQuality, which getReservedStream later uses to
     * find mirrors. It saves the index under this fragment's type, then toggles the player to the
     * entry's main URL.
     */
    private fun onQualityItemClick(model: Qualitys, position: Int) {
        App.currentStreamQuality = model
        qualityAdapter.changePosition(position)

        // The index saved here is read again by the control's click handler and by
        // onDistrictItemClick to choose a URL.
        App.channelsQualitys[type] = position

        val streamDetails = activity.apiViewModel.getChannelsDetailss(type)

        val streamPlayer =
            PlayerController.togglePlayer(type, model.url, streamDetails, App.nowPlaying.isPlaying, activity)

        App.currentStream = model.url

        if(requireView().findViewById<ImageView>(R.id.control) != null){
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(streamPlayer.isPlaying)
        }

        firstRun = false

        getMetaDataFromStream(model.url)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Unregisters the callbacks and player listeners added in onViewCreated and stops the
        // title refresh; after this, requireView would throw inside them.
        PlayerController.playerStateChangedCallbacks.remove(this)
        (mainActivity).outerOnBottomSheetStateChangedCallbacks.remove(this)
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
        timer?.cancel()
        descriptionView = null
    }

    /**
     * The icon changes only for players of this fragment's type. While anything plays, the
     * district list keeps a bottom margin, which only onBottomSheetDialogHidden removes.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        if (nowPlaying.type != null) {
            if (nowPlaying.type == type) {
                requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
            }
        }

        if (nowPlaying.isPlaying) {
            setRequestExtraPaddingBottom(true)
        }
    }

    /**
     * Moving the pager also updates the tab highlight through the page listener added in
     * initStationContentViewPager.
     */
    override fun onTabItemPressed(position: Int) {
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem =
            position
    }

    /**
     * Sets the district list's bottom margin to 50 dp or 0. requestLayout is needed because
     * changing the params object in place does not schedule a new layout pass. The cast throws
     * ClassCastException if the list's parent is not a ConstraintLayout.
     */
    private fun setRequestExtraPaddingBottom(request: Boolean) {
        if (request) {
            val param = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .layoutParams as ConstraintLayout.LayoutParams
            param.setMargins(0, 0, 0, 50.dp().toInt())
            requireView().findViewById<RecyclerView>(R.id.recyclerView).requestLayout()
        } else {
            val param = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .layoutParams as ConstraintLayout.LayoutParams
            param.setMargins(0, 0, 0, 0)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).requestLayout()
        }
    }

    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }

    /**
     * Points a new metadata reader at the stream, starts a one-off background refresh, and
     * restarts the periodic poll. A malformed URL is only logged: the reader keeps no URL, and the
     * AsyncTask is not started, but the Timer still starts.
     */
    private fun getMetaDataFromStream(streamUrl: String?) {
        //get metadata from new stream
        streamMeta = IcyStreamMeta()
        try {
            streamMeta?.streamUrl = URL(streamUrl)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        metadataTask2 = MetadataTask2()
        try {
            metadataTask2!!.execute(URL(streamUrl))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        timer?.cancel()
        timer = Timer()
        // First refresh after 100 ms, then every 10,000 ms (10 * 1000). Each call replaces the
        // Timer of the previous stream.
        timer!!.schedule(MyTimerTask(), 100, 10 * 1000.toLong())
    }

    /**
     * A static nested class, so it holds no fragment reference. It refreshes the shared streamMeta
     * on a background thread and reads the title on the main thread. The URL argument is not read;
     * the task works on whatever streamMeta is current.
     */
    class MetadataTask2 : AsyncTask<URL, Void, IcyStreamMeta>() {
        override fun onPostExecute(result: IcyStreamMeta) {
            try {
                // Re-encodes the title with the named charset and decodes those bytes as UTF-8.
                // The result goes only to title_artist and the log, not to the view.
                title_artist =
                    streamMeta?.streamTitle?.encode(Charset.forName("l1"))?.utf8()
                Log.e("Retrieved title_artist", title_artist.toString())
            } catch (e: IOException) {
                Log.e(
                    MetadataTask2::class.java.toString(),
                    e.message.toString()
                )
            }
        }

        /**
         * Returns the shared reader even after a caught exception, so onPostExecute still runs.
         */
        override fun doInBackground(vararg params: URL): IcyStreamMeta? {
            try {
                streamMeta?.refreshMeta()
            } catch (e: IOException) {
                Log.e(
                    MetadataTask2::class.java.toString(),
                    e.message.toString()
                )
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
            return streamMeta
        }
    }

    /**
     * Runs on the Timer's own background thread, first after 100 ms and then every 10 s. Each run
     * refreshes the shared reader, converts the title the same way as MetadataTask2, and hands it
     * to the main thread.
     */
    class MyTimerTask : TimerTask() {
        override fun run() {
            try {
                streamMeta?.refreshMeta()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
            try {
                val songTitle = streamMeta?.streamTitle
                    ?.encode(Charset.forName("l1"))
                    ?.utf8()
                // Without a title the description keeps its text.
                val title = songTitle ?: return
                Log.i("ARTIST TITLE", title)

                // TextViews must be changed on the main thread. descriptionView is read when the
                // post runs, so after onDestroyView clears it the update does nothing.
                Handler(Looper.getMainLooper()).post { descriptionView?.text = title }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
        } //run
    } //MyTimerTask

    /**
     * Works on R.id.playPause rather than R.id.control, the id the rest of this class uses, and
     * does nothing when the view or that id is absent.
     */
    fun updatePlayPauseUI(isPlaying: Boolean) {
        this.isPlaying = isPlaying

        val playerControl = view?.findViewById<ImageView>(R.id.playPause)

        if (playerControl != null) {
            playerControl.updatePlayPauseIcSmall(isPlaying)
        }
    }

    /**
     * Fades R.id.playPause out, if it is present.
     */
    fun hideControlUI(){
        val playerControl = view?.findViewById<ImageView>(R.id.playPause)

        if (playerControl != null) {
            playerControl.fadeOut()
        }
    }

    /**
     * Fades R.id.playPause in, if it is present.
     */
    fun showControlUI(){
        val playerControl = view?.findViewById<ImageView>(R.id.playPause)

        if (playerControl != null) {
            playerControl.fadeIn()
        }
    }

    /**
     * Returns the next mirror after the current URL within App.currentStreamQuality, or null. With
     * url A, mirrorUrl1 B and mirrorUrl2 C: current A gives B, current B gives C, and current C
     * (or any other URL) gives null. If url equals mirrorUrl1, current url gives mirrorUrl2. If
     * all three are equal, the result is null.
     */
    private fun getReservedStream(currentStream: String): String? {
        var reservedStream: String? = null

        if (currentStream == App.currentStreamQuality.url) {
            if (App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl1 ||
                App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl2
            ) {
                reservedStream = if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1) {
                    App.currentStreamQuality.mirrorUrl2
                } else {
                    App.currentStreamQuality.mirrorUrl1
                }
            }
        } else if (currentStream == App.currentStreamQuality.mirrorUrl1) {
            if (App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2) {
                reservedStream = App.currentStreamQuality.mirrorUrl2
            }
        }
        return reservedStream
    }
}
