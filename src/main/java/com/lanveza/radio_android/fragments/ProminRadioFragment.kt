/*
 * Shows one radio channel's screen: a header with the live show and a play/pause control, a tab
 * strip bound to a ViewPager of content pages, and horizontal lists of districts and stream
 * qualities. Arguments read in onViewCreated fix the channel type, colour, stream and show
 * details, while the district and quality lists are rebuilt from the shared realm districts data.
 * Every play request goes through PlayerController.togglePlayer, records the URL in
 * App.currentStream and then calls getMetaDataFromStream, which restarts a shared timer that polls
 * the stream title every 10 seconds and writes it into the description view. Listeners added to
 * the player show a loading gif on load errors and fall back to a mirror URL or the default
 * district on playback errors; onDestroyView removes them and cancels the timer.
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
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.HQ
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.SQ
import com.lanveza.radio_android.constants.VINTAGE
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
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import okio.ByteString.Companion.encode

class ProminRadioFragment : BaseRadioFragment(), TabsRecyclerAdapter.OnTabItemPressed,
        PlayerStateChanged, MainPlayerView.OnBottomSheetStateChangedCallback {
    /**
     * True until the first play request from this screen; every click handler and the district and
     * quality handlers set it to false after calling togglePlayer.
     */
    private var firstRun = true
    var backgroundColor = 0
    /**
     * Stays -1 until onViewCreated reads the "type" argument; togglePlayer calls and the icon
     * checks in onPlayerStateChanged compare against it.
     */
    var type = -1
    private var stream = ""
    private var streamDetails: StreamDetails? = null
    private lateinit var districtAdapter: DistrictsAdapter
    private lateinit var qualityAdapter: QualityAdapter
    private var isPlaying = false
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null
    /**
     * Holds the metadata polling timer; getMetaDataFromStream cancels the old one before
     * scheduling a new one, so at most one timer per fragment is live.
     */
    private var timer: Timer? = null
    /**
     * Toggles the player for the argument stream and passes true as the fourth argument only when
     * this is the first run and App.nowPlaying is already playing; the returned NowPlaying drives
     * the small play/pause icon.
     */
    override fun startOnAirStream() {
        val nowPlaying = PlayerController.togglePlayer(type, stream, streamDetails, (firstRun && (App.nowPlaying).isPlaying), activity)
        //side effect
        App.currentStream = stream
        requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
    }

    private var mContext: Context? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context

    }


    override fun onResume() {
        super.onResume()
        // Expects App.channelsQualitys to hold an entry for PROMIN; the !! throws otherwise.
        // qualityAdapter is ready here because onViewCreated runs before onResume.
        qualityAdapter.changePosition(App.channelsQualitys[PROMIN]!!)

        if (isVisible && isResumed) {
            mainActivity.title = getString(R.string.radio_beam)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tabs_pager_layout, container, false)
    }

    /**
     * Keeps the ViewPager and the tab strip in step in both directions: scrolling a page
     * highlights and scrolls to its tab, and pressing a tab sets the page through
     * onTabItemPressed.
     */
    private fun initStationContentViewPager(backgroundColor: Int) {
        val adapter = TabsPagerAdapter(childFragmentManager, backgroundColor, ConstantRadios.PROMIN.id)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        val tabsRecyclerAdapter = TabsRecyclerAdapter(ConstantRadios.PROMIN.id, backgroundColor)
        tabsRecyclerAdapter.onTabItemPressed = this
        requireView().findViewById<RecyclerView>(R.id.tabsRecycler).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.tabsRecycler).adapter = tabsRecyclerAdapter

        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : RadioPagerChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                tabsRecyclerAdapter.changePosition(position)
                requireView().findViewById<RecyclerView>(R.id.tabsRecycler).scrollToPosition(position)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must be read first: initStationContentViewPager and initDistrictsAdapter use
        // backgroundColor, and initLiveData uses type, stream and streamDetails.
        type = requireArguments().getInt("type", -1)
        backgroundColor = requireArguments().getInt("color", -1)
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable("details")
        initStationContentViewPager(backgroundColor)
        // Both adapters are lateinit and must exist before initLiveData, whose click handler and
        // observers use them.
        initDistrictsAdapter()
        initQualityAdapter()

        initLiveData()
        PlayerController.playerStateChangedCallbacks.add(this)
        requireView().findViewById<TextView>(R.id.name).ellipsizeMarquee()

        requireView().findViewById<TextView>(R.id.description).ellipsizeMarquee()
        // Stored in the shared companion field so that MyTimerTask, which has no fragment
        // reference, can write the current stream title into it.
        descriptionView = requireView().findViewById(R.id.description)

        // Syncs the control icon with whatever is already playing when the view is created,
        // instead of waiting for the next player event.
        onPlayerStateChanged(App.nowPlaying)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)
    }

    private fun initLiveData() {
        requireView().findViewById<LinearLayout>(R.id.liveHeaderRow).setBackgroundColor(backgroundColor)
        requireView().findViewById<CircleImageView>(R.id.photo).loadAvatar(streamDetails?.image)
        requireView().findViewById<TextView>(R.id.name).text = streamDetails?.title
        requireView().findViewById<TextView>(R.id.description).text = streamDetails?.descr
        requireView().findViewById<TextView>(R.id.time).writeTime(streamDetails?.from, streamDetails?.till)
        // Shows the paused icon unless the station already playing has this fragment's type.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type) {
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(false)
        }

        requireView().findViewById<ImageView>(R.id.control).setOnClickListener {
            App.currentType.value = type
            // In this class the list is filled only by createQualityList, so a non-empty list has
            // at least three items and the picked quality's index is in range.
            val quality = if (qualityAdapter.items.size > 0) qualityAdapter.items[App.channelsQualitys[PROMIN]!!].url else null
            // This branch runs only when the activity's lat and lon are both exactly 0.0; any
            // other value goes to the district-stream branch below.
            if ((getActivity() as MainActivity).lat == 0.0 && (getActivity() as MainActivity).lon == 0.0) {

                // True only when an argument stream is set, MediaPlayer has a last-played item,
                // and that item's type equals the activity's current radio type.
                val isLastPlaying = stream != "" && MediaPlayer.lastPlaying != null && MediaPlayer.lastPlaying?.type == activity.getCurrentRadioType()

                // Both togglePlayer calls below pass false: on the first run !firstRun is false,
                // and after it firstRun itself is false.
                if (isLastPlaying) {
                    if (firstRun) {
                        PlayerController.togglePlayer(type, quality ?: stream, streamDetails, !firstRun, activity)
                    } else {
                        PlayerController.togglePlayer(type, quality ?: stream, streamDetails, firstRun, activity)
                    }

                    App.currentStream = quality ?: stream
                    firstRun = false
                    getMetaDataFromStream(App.nowPlaying.qualityStream)
                } else {
                    // Passes whether something is playing now; afterwards the district list is
                    // moved to the position of the stored stream id through App.districtPosition.
                    PlayerController.togglePlayer(type, quality ?: stream, streamDetails, App.nowPlaying.isPlaying, activity)
                    val pos = districtAdapter.getPositionById(App.instance.realmHelper.streams.value?.id)
                    App.districtPosition.postValue(pos)
                    App.currentStream = quality ?: stream

                    firstRun = false
                    getMetaDataFromStream(App.nowPlaying.qualityStream)

                }

            } else {

                // With no quality stream recorded, the URL comes from the district channels of the
                // stored streams, picked by type; a null streams, districtChannels or picked field
                // ends the click without playing.
                if (App.nowPlaying.qualityStream == null || App.nowPlaying.qualityStream == "") {
                    val streams = App.instance.realmHelper.streams.value ?: return@setOnClickListener
                    val districts = streams.districtChannels ?: return@setOnClickListener
                    // This local stream shadows the field stream for the rest of this branch; any
                    // type other than the four listed, including -1, falls back to x31.
                    val stream = when (type) {
                        PROMIN -> {
                            districts.x32
                        }
                        CULTURE -> {
                            districts.x33
                        }
                        WORLDWIDE -> {
                            districts.x34
                        }
                        VINTAGE -> {
                            districts.x35
                        }
                        else -> {
                            districts.x31
                        }
                    } ?: return@setOnClickListener
                    App.districtPosition.postValue(districtAdapter.getPositionById(streams.id))

                    // As above, both calls pass false as the fourth argument, since firstRun is
                    // false whenever the else branch is taken.
                    val nowPlaying = if (firstRun) {
                        PlayerController.togglePlayer(type, quality ?: stream, streamDetails, !firstRun, activity)
                    } else {
                        PlayerController.togglePlayer(type, quality ?: stream, streamDetails, firstRun, activity)

                    }
                    requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
                    firstRun = false


                    App.currentStream = quality ?: stream
                } else {
                    // Same call as startOnAirStream, but it prefers the URL of the picked quality
                    // over the argument stream.
                    val nowPlaying = PlayerController.togglePlayer(type, quality ?: stream, streamDetails, (firstRun && (App.nowPlaying).isPlaying), activity)
                    //side effect
                    App.currentStream = quality ?: stream
                    requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
                    firstRun = false
                }
                // Runs after both inner branches, restarting metadata polling for the stream that
                // App.nowPlaying now reports.
                getMetaDataFromStream(App.nowPlaying.qualityStream)
            }
        }
        run {
            // Each emission refills the district list, rebuilds the three quality entries for the
            // stored stream id (or App.defaultID when none is stored) and sets
            // App.currentStreamQuality from the activity's default before saving the new default
            // id.
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, { realm ->
                districtAdapter.setAdapterContent(realm.realmDistrictRealms)
                qualityAdapter.setAdapterContent(createQualityList(realm.realmDistrictRealms, App.instance.realmHelper.streams.value?.id
                        ?: App.defaultID))
                App.currentStreamQuality = (activity as MainActivity).getDefaultStreamQuality(realm.realmDistrictRealms, realm.defaultId.toString())
                App.defaultID = realm.defaultId.toString()
            })
        }
        // Null or negative positions are ignored; a valid one is applied after 500 ms, and only if
        // the fragment is still visible then, so a hidden screen is never scrolled.
        App.districtPosition.observe(viewLifecycleOwner, {
            if (it == null || it < 0) return@observe
            // Looper.myLooper() is the main looper here because LiveData delivers observer calls
            // on the main thread.
            Handler(Looper.myLooper()!!).postDelayed({
                if (isVisible) {
                    districtAdapter.changePosition(it)
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(it)
                }

            }, 500)


        })
        // The player must be initialised before getPlayer()!! below, which throws if it returns
        // null.
        MediaPlayer.init()
        PlayerController.getPlayer()!!.addAnalyticsListener(object : AnalyticsListener {

            override fun onLoadError(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean,
            ) {
                super.onLoadError(eventTime, loadEventInfo, mediaLoadData, error, wasCanceled)
                // Only a visible, resumed fragment shows the loading gif; it stays visible until
                // the player listener below sees STATE_READY or an error fallback hides it.
                if (isVisible && isResumed && requireView().findViewById<ImageView>(R.id.loader) != null) {
                    requireView().findViewById<ImageView>(R.id.loader)?.visibility = View.VISIBLE
                    val loader = requireView().findViewById<ImageView>(R.id.loader)
                    Glide.with(requireContext())
                            .asGif()
                            .load(R.drawable.preloader_gray)
                            .centerCrop()
                            .into(object : ImageViewTarget<GifDrawable>(loader) {
                                // Checks that the fragment still has a view before setting the
                                // drawable, since the gif can finish loading after the view is
                                // destroyed.
                                override fun setResource(resource: GifDrawable?) {
                                    if (resource != null && view?.findViewById<ImageView>(R.id.loader) != null) {
                                        view!!.findViewById<ImageView>(R.id.loader).setImageDrawable(resource)
                                    }
                                }
                            })
                }


            }

            override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
                super.onPlayerError(eventTime, error)

                // Resets the player and asks it to play as soon as it is ready, then chooses a
                // replacement URL.
                if (isVisible && isResumed) {
                    MediaPlayer.release()
                    MediaPlayer.player.prepare()
                    MediaPlayer.player.playWhenReady = true
                    // Fall back to a mirror of the current stream, if there is one
                    val reservedStream = getReservedStream(App.currentStream ?: "")
                    if (reservedStream != null) {
                        // Uses fresh channel details for this type rather than the argument
                        // streamDetails, and passes true as the fourth argument to togglePlayer.
                        val details = activity.apiViewModel.getChannelsDetailss(type)

                        PlayerController.togglePlayer(type, reservedStream, details, true, activity)
                        App.currentStream = reservedStream
                        requireView().findViewById<ImageView>(R.id.loader)?.visibility = View.GONE
                    } else {
                        // Without a mirror, the default district is replayed at the quality in
                        // App.defaultStreamQuality, with SQ passed as its list position.
                        val pos = districtAdapter.getPositionById(App.defaultID)
                        // A negative result (not found) leaves the player as it is.
                        if (pos > -1) {
                            val item = districtAdapter.getItems()[pos]
                            onDistrictItemClick(item, pos)
                            onQualityItemClick(App.defaultStreamQuality, SQ)
                            requireView().findViewById<ImageView>(R.id.loader)?.visibility = View.GONE
                        }
                    }
                }
            }
        }.also { analyticsListener = it })
        // Hides the loading gif once playback reaches STATE_READY; view?. keeps this a no-op after
        // the view is destroyed.
        PlayerController.getPlayer()!!.addListener(object : Player.Listener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    view?.findViewById<ImageView>(R.id.loader)?.visibility = View.GONE
                }
            }
        }.also { playerListener = it })
    }

    /**
     * Returns the next mirror to try after a failure, or null. For example, with url "a",
     * mirrorUrl1 "c" and current "a", it returns "c"; with url "a", mirrorUrl1 "a", mirrorUrl2 "b"
     * and current "a", it returns "b".
     */
    private fun getReservedStream(currentStream: String) =
            if (currentStream == App.currentStreamQuality.url) {
                // Only when url, mirrorUrl1 and mirrorUrl2 are all equal does this condition fail
                // and yield null; otherwise the result is the mirror different from url,
                // preferring mirrorUrl1.
                if (App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl1 || App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl2) {
                    if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1) App.currentStreamQuality.mirrorUrl2 else App.currentStreamQuality.mirrorUrl1
                } else {
                    null
                }
            } else {
                // On mirrorUrl1, moves on to mirrorUrl2 if it differs; when already on mirrorUrl2
                // or on any other URL, the result is null, so onPlayerError falls back to the
                // default district.
                if (currentStream == App.currentStreamQuality.mirrorUrl1 && App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2) {
                    App.currentStreamQuality.mirrorUrl2
                } else {
                    null
                }

            }


    /**
     * Adds ACC, SQ and HQ entries, in that order, for each district whose id matches, so positions
     * 0, 1 and 2 follow that order; no match gives an empty list, and a duplicated id gives six
     * entries.
     */
    private fun createQualityList(list: List<DistrictRealm>, streamId: String): List<Qualitys> {
        val qualityList = ArrayList<Qualitys>()
        for (i in list.indices) {
            if (list[i].id == streamId) {
                // Missing URLs become empty strings rather than null, so each entry always has a
                // URL and two mirror URLs.
                qualityList.add(Qualitys(
                        StreamQuality.ACC,
                        list[i].acc?.x32 ?: "",
                        list[i].streams_mirror_1?.acc?.x32 ?: "",
                        list[i].streams_mirror_2?.acc?.x32 ?: "", false))
                qualityList.add(
                        Qualitys(
                                StreamQuality.SQ,
                                list[i].x32 ?: "",
                                list[i].streams_mirror_1?.x32 ?: "",
                                list[i].streams_mirror_2?.x32 ?: "", false))
                qualityList.add(
                        Qualitys(
                                StreamQuality.HQ,
                                list[i].high_quality?.x32 ?: "",
                                list[i].streams_mirror_1?.high_quality?.x32
                                        ?: "",
                                list[i].streams_mirror_2?.high_quality?.x32
                                        ?: "", false))
            }
        }
        return qualityList
    }

    private fun initQualityAdapter() {

        requireView().findViewById<RecyclerView>(R.id.rvQuality).run {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            isNestedScrollingEnabled = false

            // Clicks are forwarded with the item and its list position, and the position is stored
            // as the chosen quality.
            qualityAdapter = QualityAdapter { q, position -> onQualityItemClick(q, position) }
            adapter = qualityAdapter
        }
    }


    private fun initDistrictsAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            isNestedScrollingEnabled = false
            // The colour must already be read from the arguments here, since the adapter gets
            // backgroundColor at construction.
            districtAdapter = DistrictsAdapter({ districtRealm, position -> onDistrictItemClick(districtRealm, position) }, backgroundColor)
            adapter = districtAdapter
        }

    }

    private fun onDistrictItemClick(model: DistrictRealm, position: Int) {
        // Picks the district URL for the quality stored under PROMIN: the ACC and HQ constants
        // select those variants, and any other value, including SQ, uses the plain x32 URL.
        val url = when (App.channelsQualitys[PROMIN]!!) {
            ACC -> model.acc?.x32
            HQ -> model.high_quality?.x32
            else -> model.x32
        }

        val details = activity.apiViewModel.getChannelsDetailss(type)
        App.districtPosition.postValue(position)
        // Passes the current playing flag, records the URL and updates the icon through a
        // null-safe view lookup.
        val nowPlaying = PlayerController.togglePlayer(type, url, details, (App.nowPlaying).isPlaying, activity)
        App.currentStream = url
        requireView().findViewById<ImageView>(R.id.control)?.let { it.updatePlayPauseIcSmall(nowPlaying.isPlaying) }
        firstRun = false
        getMetaDataFromStream(url)
        if (isVisible) {
            // Registers an observer that rebuilds the quality list for the clicked district, using
            // App.defaultID when the district has no id, every time the districts data emits.
            App.instance.realmHelper.districts.observe(viewLifecycleOwner, {
                qualityAdapter.setAdapterContent(createQualityList(it.realmDistrictRealms, model.id
                        ?: App.defaultID))
            })
        }
    }

    /**
     * Records the picked quality globally, highlights it, and stores its position under this
     * fragment's type before playing the quality's URL.
     */
    private fun onQualityItemClick(model: Qualitys, position: Int) {
        App.currentStreamQuality = model
        qualityAdapter.changePosition(position)

        App.channelsQualitys[type] = position
        val details = activity.apiViewModel.getChannelsDetailss(type)
        val nowPlaying = PlayerController.togglePlayer(type, model.url, details, (App.nowPlaying).isPlaying, activity)
        App.currentStream = model.url
        requireView().findViewById<ImageView>(R.id.control)?.let { it.updatePlayPauseIcSmall(nowPlaying.isPlaying) }
        firstRun = false
        getMetaDataFromStream(model.url)
    }

    /**
     * Removes the callbacks and player listeners registered in onViewCreated and stops the title
     * refresh, so they stop touching this fragment's view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        PlayerController.playerStateChangedCallbacks.remove(this)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.remove(this)
        // getPlayer()!! throws if no player exists when the view is destroyed.
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
        timer?.cancel()
        // Cleared because the view it points to is gone; MyTimerTask posts through
        // descriptionView?. so a late tick is a no-op.
        descriptionView = null
    }


    //region playerListener
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        //you receive here your station play/pause; news play/pause; etc actions
        val nowType = nowPlaying.type
        // Only this station's events change its icon; other types leave it alone.
        if (nowType != null && nowType == type) {  //it is your station
            requireView().findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(nowPlaying.isPlaying)
        }
        // Any playing event, from any station, adds the bottom margin; removing it is left to
        // onBottomSheetDialogHidden.
        if (nowPlaying.isPlaying) setRequestExtraPaddingBottom(true)

    }
    //endregion


    override fun onTabItemPressed(position: Int) {
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = position
    }

    /**
     * Sets a 50 dp bottom margin on the district list while the player sheet covers it, and 0
     * otherwise; the cast throws if the list's parent is not a ConstraintLayout.
     */
    private fun setRequestExtraPaddingBottom(request: Boolean): Unit {
        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        if (request) {
            val params = rv.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 50.dp().toInt())
            rv.requestLayout()
        } else {
            val params = rv.layoutParams as ConstraintLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            rv.requestLayout()
        }
    }

    //region callbacks
    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }
    //endregion

    private fun getMetaDataFromStream(streamUrl: String?) {
        // streamMeta lives in the companion, so each call replaces the one shared by every
        // instance and by the running timer task.
        streamMeta = IcyStreamMeta()
        try {
            // A malformed URL is only printed, leaving this IcyStreamMeta without a stream URL.
            streamMeta!!.setStreamUrl(URL(streamUrl))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        // Runs one refresh off the main thread through AsyncTask; onPostExecute stores the title
        // in title_artist.
        metadataTask2 = MetadataTask2()
        try {
            metadataTask2!!.execute(URL(streamUrl))
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
        // Refresh the stream title every 10 seconds, replacing the timer of the previous stream
        timer?.cancel()
        // The first tick comes after 100 ms, then one every 10,000 ms, each on the Timer's own
        // background thread.
        timer = Timer().apply { schedule(MyTimerTask(), 100, 10000) }
    }

    companion object {
        /**
         * Shared by all instances of this fragment and by both task classes, which reach it
         * without a fragment reference.
         */
        var streamMeta: IcyStreamMeta? = null
        var metadataTask2: MetadataTask2? = null
        var descriptionView: TextView? = null
        var title_artist: String? = null
        fun newInstance(bundle: Bundle): ProminRadioFragment {
            val fragment = ProminRadioFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Refreshes the shared streamMeta once in the background; an IOException is logged and a
     * NetworkOnMainThreadException is printed, and the task returns streamMeta either way.
     */
    class MetadataTask2 : AsyncTask<URL, Void?, IcyStreamMeta>() {
        override fun doInBackground(vararg params: URL): IcyStreamMeta? {
            try {

                streamMeta?.refreshMeta()

            } catch (e: IOException) {
                Log.e(MetadataTask2::class.java.toString(), e.message.toString())
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
            return streamMeta
        }

        override fun onPostExecute(result: IcyStreamMeta) {
            try {
                // Encodes the title with the charset named "l1" and reads the bytes back as UTF-8;
                // a null streamMeta or title leaves title_artist null.
                title_artist = streamMeta?.let { meta ->
                    meta.streamTitle?.let {
                        it.encode(Charset.forName("l1")).utf8()
                    }
                }

                Log.e("Retrieved title_artist", title_artist.toString())
            } catch (e: IOException) {
                Log.e(MetadataTask2::class.java.toString(), e.message.toString())
            }
        }
    }

    /**
     * Runs on the Timer thread, so the network refresh is allowed here, and only the view update
     * is posted to the main looper.
     */
    class MyTimerTask : TimerTask() {
        override fun run() {
            //you can get your metadata here every 10 seconds
            try {
                streamMeta?.refreshMeta()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e2: NetworkOnMainThreadException) {
                e2.printStackTrace()
            }
            try {


                // Without metadata the description keeps its text.
                val description = streamMeta?.let { meta -> meta.streamTitle?.let { it.encode(Charset.forName("l1")).utf8() } } ?: return

                Log.i("ARTIST TITLE", description)


                //you can get your UI thread here
                Handler(Looper.getMainLooper()).post { descriptionView?.text = (description) }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e2: NetworkOnMainThreadException) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * If the layout has no playPause view, or the view is gone, nothing changes.
     */
    fun updatePlayPauseUI(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        val portraitButton = view?.findViewById<ImageView>(R.id.playPause)
        portraitButton?.let {
            it.updatePlayPauseIcSmall(isPlaying)
        }
    }


    /**
     * Fades the playPause view out; like updatePlayPauseUI, it does nothing when the view or the
     * playPause child is missing.
     */
    fun hideControlUI() {
        val portraitButton = view?.findViewById<ImageView>(R.id.playPause)
        portraitButton?.let {
            it.fadeOut()
        }
    }

    /**
     * Fades the playPause view back in, and does nothing when the view or the child is missing.
     */
    fun showControlUI() {
        val portraitButton = view?.findViewById<ImageView>(R.id.playPause)
        portraitButton?.let {
            it.fadeIn()
        }
    }
}
