/*
 * Shows one radio channel's page: a tab strip tied to a view pager, a live header with the current
 * programme, a quality picker and a play/pause control. A press on the control or on a quality
 * entry hands a stream URL to PlayerController.togglePlayer, stores it in App.currentStream, and
 * then calls getMetaDataFromStream. That call starts an IcyStreamMeta refresh through
 * MetadataTask2 and a Timer whose MyTimerTask posts the stream title to the static
 * descriptionView. Listeners added to the shared player show a loader on load errors and, on
 * player errors, switch to a mirror from getReservedStream or fall back to the default quality.
 * onDestroyView removes what onViewCreated registers.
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
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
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
import com.lanveza.radio_android.R
import com.lanveza.radio_android.IcyStreamMeta
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.getCurrentRadioType
import com.lanveza.radio_android.adapters.QualityAdapter
import com.lanveza.radio_android.adapters.TabsPagerAdapter
import com.lanveza.radio_android.adapters.TabsRecyclerAdapter
import com.lanveza.radio_android.constants.CLASSIC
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
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.DistrictRealm
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.Qualitys
import com.lanveza.radio_android.model.StreamDetails
import com.lanveza.radio_android.utils.MainPlayerView
import com.lanveza.radio_android.utils.RadioPagerChangeListener
import com.lanveza.radio_android.utils.StreamQuality
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.tabs_pager_layout.*
import okio.ByteString.Companion.encode

/**
 * Expects arguments under "type", "color", "stream" and "details"; onViewCreated reads them before
 * any view is filled.
 */
class ClassicFragment : BaseRadioFragment(),
    TabsRecyclerAdapter.OnTabItemPressed,
    PlayerStateChanged,
    MainPlayerView.OnBottomSheetStateChangedCallback {

    /**
     * These fields are shared by every instance. The nested MetadataTask2 and MyTimerTask reach
     * state only through them, so a newer ClassicFragment view replaces streamMeta and
     * descriptionView for all.
     */
    companion object {
        var metadataTask2: MetadataTask2? = null
        var streamMeta: IcyStreamMeta? = null
        /**
         * Written by MetadataTask2.onPostExecute and only logged in this class.
         */
        var title_artist: String? = null
        var descriptionView: TextView? = null

        fun newInstance(bundle: Bundle): ClassicFragment {
            val fragment = ClassicFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
    var backgroundColor: Int = 0
    /**
     * Stays -1 until onViewCreated reads the arguments. It is the key for App.channelsQualitys in
     * onQualityItemClick and is compared with App.nowPlaying.type.
     */
    var type: Int = -1
    private var stream = ""
    private var isPlaying = false
    private var streamDetails: StreamDetails? = null

    /**
     * Cleared by the first play or quality press. Until then it feeds the fourth togglePlayer
     * argument in startOnAirStream and in the click paths.
     */
    private var firstRun = true
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null
    private var timer: Timer? = null

    /**
     * Uses the stream from the arguments, not the picked quality. It passes true as the fourth
     * argument only before the first press and while App.nowPlaying reports playing.
     */
    override fun startOnAirStream() {
        val playing = PlayerController.togglePlayer(type, stream, streamDetails, (firstRun)&&(App.nowPlaying.isPlaying), activity)
        App.currentStream = stream
        control.updatePlayPauseIcSmall(playing.isPlaying)
    }

    private var mContext: Context? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Reselects the quality index stored under CLASSIC. The !! throws if App.channelsQualitys has
     * no such entry.
     */
    override fun onResume() {
        super.onResume()
        qualityAdapter.changePosition(App.channelsQualitys[CLASSIC]!!)
        if (isVisible&&isResumed) mainActivity.title = getString(R.string.radio_classic)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.tabs_pager_layout, container, false)

    /**
     * Links the pager and the tab strip both ways. A tab press reaches onTabItemPressed, which
     * moves the pager, and page scrolling moves the tab highlight.
     */
    private fun initStationContentViewPager(backgroundColor: Int) {
        viewPager.adapter = TabsPagerAdapter(childFragmentManager, backgroundColor, ConstantRadios.CLASSIC.id)
        val adapter: TabsRecyclerAdapter = TabsRecyclerAdapter(ConstantRadios.CLASSIC.id, backgroundColor).apply { onTabItemPressed = this@ClassicFragment }
        tabsRecycler.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        tabsRecycler.adapter = adapter
        viewPager.addOnPageChangeListener(object : RadioPagerChangeListener() {
            // Called repeatedly while a page is dragged, so the highlighted tab and the strip's
            // scroll follow the reported position during the drag.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                adapter.changePosition(position)
                tabsRecycler.scrollToPosition(position)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must be read first: initStationContentViewPager uses backgroundColor, and
        // initLiveData uses streamDetails and type.
        type = requireArguments().getInt("type", -1)
        backgroundColor = requireArguments().getInt("color", -1)
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable("details")


        initStationContentViewPager(backgroundColor)
        recyclerView.isVisible = false

        // qualityAdapter is lateinit and is created here. This must run before initLiveData, whose
        // click handler reads its items, and before the districts observer below.
        initQualityAdapter()
        initLiveData()

        //setup
        PlayerController.playerStateChangedCallbacks.add(this)
        name.ellipsizeMarquee()
        description.ellipsizeMarquee()

        descriptionView = description
        // Sets the icon from the current App.nowPlaying right away, without waiting for the next
        // player change.
        onPlayerStateChanged(App.nowPlaying)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)

        // Each emission rebuilds the three quality entries for App.defaultID. The observer is tied
        // to the view lifecycle, so it stops with the view.
        App.instance.realmHelper.districts.observe(viewLifecycleOwner, {
            qualityAdapter.setAdapterContent(
                    createQualityList(
                            it.realmDistrictRealms,
                            App.defaultID
                    )
            )
        })

    }

    /**
     * Fills the live header from streamDetails, wires the play/pause control and adds the two
     * player listeners whose references onDestroyView uses.
     */
    private fun initLiveData() {
        liveHeaderRow.setBackgroundColor(backgroundColor)
        photo.loadAvatar(streamDetails?.image)
        name.text = streamDetails?.title
        description.text = streamDetails?.descr
        time.writeTime(streamDetails?.from, streamDetails?.till)
        // Shows the play icon when nothing is playing or another channel type is playing.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type) control.updatePlayPauseIcSmall(false)
        // Picks one of three paths. If lat and lon are both 0.0, it toggles with the argument
        // stream or picked quality. Otherwise, if App.nowPlaying.qualityStream is set, it toggles
        // the same URL. Otherwise it falls back to the district channel's x37 URL.
        control.setOnClickListener {
            App.currentType.value = type
            var quality: Qualitys? = null
            // The picked quality's entry, since createQualityList adds ACC, SQ, HQ in that order.
            if (qualityAdapter.items.size>0) quality = qualityAdapter.items[App.channelsQualitys[CLASSIC]!!]
            // Both coordinates must be exactly 0.0. For example, lat 0.0 with lon 12.5 moves on to
            // the qualityStream check.
            if (((getActivity() as MainActivity).lat == 0.0)&&((getActivity() as MainActivity).lon==0.0)) {
                if (stream != "") {
                    // switch is true when the last played item's type equals the activity's
                    // current radio type.
                    val switch = MediaPlayer.lastPlaying?.type == activity.getCurrentRadioType()
                    if (switch) {
                        if (firstRun) {
                            PlayerController.togglePlayer(
                                    type,
                                    quality?.url ?: stream,
                                    streamDetails,
                                    !firstRun,
                                    activity
                            )
                        } else {
                            PlayerController.togglePlayer(
                                    type,
                                    quality?.url ?: stream,
                                    streamDetails,
                                    firstRun,
                                    activity
                            )
                        }
                        // Stores the URL just handed to the player, so getReservedStream can later
                        // tell which of base, mirror 1 or mirror 2 is in use.
                        App.currentStream = quality?.url ?: stream
                    } else {
                        PlayerController.togglePlayer(
                                type,
                                quality?.url ?: stream,
                                streamDetails,
                                App.nowPlaying.isPlaying,
                                activity
                        )
                        App.currentStream = quality?.url ?: stream
                    }


                } else {
                    PlayerController.togglePlayer(
                            type,
                            quality?.url ?: stream,
                            streamDetails,
                            App.nowPlaying.isPlaying,
                            activity
                    )
                    App.currentStream = quality?.url ?: stream
                }

                // The early return keeps the shared getMetaDataFromStream call at the end from
                // running a second time for this path.
                firstRun = false
                getMetaDataFromStream(App.nowPlaying.qualityStream)
                return@setOnClickListener
            }else if (App.nowPlaying.qualityStream != null && App.nowPlaying.qualityStream != ""){
                val playing = PlayerController.togglePlayer(type, quality?.url ?: stream, streamDetails, firstRun && App.nowPlaying.isPlaying, activity)
                App.currentStream = quality?.url ?: stream
                control.updatePlayPauseIcSmall(playing.isPlaying)
                firstRun = false

            } else {
                // Returns silently when the streams value, its districtChannels or x37 is missing.
                // firstRun and App.currentStream stay unchanged and no metadata is fetched.
                val districtChannels = (App.instance.realmHelper.streams.value ?: return@setOnClickListener).districtChannels?: return@setOnClickListener

                val streamURL = districtChannels.x37 ?: return@setOnClickListener
                val playing = if (firstRun) {
                    PlayerController.togglePlayer(type, quality?.url ?: streamURL, streamDetails, !firstRun, activity)
                } else {
                    PlayerController.togglePlayer(type, quality?.url ?: streamURL, streamDetails, firstRun, activity)
                }
                control.updatePlayPauseIcSmall(playing.isPlaying)
                firstRun = false
                App.currentStream = quality?.url ?: streamURL
            }
            getMetaDataFromStream(App.nowPlaying.qualityStream)
        }


        run {
            // MediaPlayer.init comes before PlayerController.getPlayer()!!, which is dereferenced
            // on the next line.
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
                    // loader is a synthetic view reference, which is null once the view is gone,
                    // so the check guards the visibility change.
                    if (isVisible && isResumed && loader!=null) {
                        loader.visibility = View.VISIBLE
                        Glide.with(requireContext())
                                .asGif()
                                .load(R.drawable.preloader_gray)
                                .centerCrop()
                                .into(object : ImageViewTarget<GifDrawable>(loader) {
                                    // Reads loader again when the GIF arrives, since the view may
                                    // be destroyed between the request and the load.
                                    override fun setResource(resource: GifDrawable?) {
                                        val loader = loader
                                        if ((resource != null)&&(loader != null)) loader.setImageDrawable(resource)
                                    }
                                })
                    }

                }

                override fun onPlayerError(
                        eventTime: AnalyticsListener.EventTime,
                        error: PlaybackException
                ) {
                    super.onPlayerError(eventTime, error)

                    // Only acts while this fragment is on screen. It releases and re-prepares the
                    // shared player with playWhenReady, then tries a mirror of App.currentStream.
                    if (isVisible && isResumed) {
                        MediaPlayer.release()
                        MediaPlayer.player.prepare()
                        MediaPlayer.player.playWhenReady = true
                        // A null App.currentStream becomes "", which matches a branch of
                        // getReservedStream only if the current quality's URLs are empty.
                        val stream = getReservedStream(App.currentStream ?: "")
                        if (stream != null) {
                            PlayerController.togglePlayer(
                                    type,
                                    stream,
                                    activity.apiViewModel.getChannelsDetailss(type),
                                    true,
                                    activity
                            )
                            App.currentStream = stream
                            if (loader != null) loader.visibility = View.GONE
                        } else {
                            // With no mirror left, it replays App.defaultStreamQuality and marks
                            // the SQ position in the picker.
                            onQualityItemClick(App.defaultStreamQuality, SQ)
                            if (loader != null) loader.visibility = View.GONE
                        }

                    }
                }
            }.also { analyticsListener = it })

            PlayerController.getPlayer()!!.addListener(object: Player.Listener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Hides the loader once playback reaches STATE_READY. This is what clears the
                    // loader shown by onLoadError.
                    if ((playbackState == Player.STATE_READY)&&(loader!=null)) loader.visibility = View.GONE
                }
            }.also { playerListener = it })

        }

    }

    /**
     * Returns the next URL in the chain base, mirror 1, mirror 2, or null. Example: with url A,
     * mirrorUrl1 B and mirrorUrl2 C, current A gives B, B gives C, and C gives null. With A, A, C,
     * current A gives C. With A, A, A it gives null.
     */
    private fun getReservedStream(currentStream: String): String? {
        //Запасные потоки
        var stream: String? = null

        if (currentStream == App.currentStreamQuality.url) {
            //если URL равен базовому
            if ((App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl1) || (App.currentStreamQuality.url != App.currentStreamQuality.mirrorUrl2)) {
                //если базовый поток отличается хотя бы от одного зеркала
                stream =
                        if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1) App.currentStreamQuality.mirrorUrl2 else App.currentStreamQuality.mirrorUrl1


            }
        } else if (currentStream == App.currentStreamQuality.mirrorUrl1) {
            if (App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2) {
                stream = App.currentStreamQuality.mirrorUrl2
            }

        }


        return stream
    }


    /**
     * Adds three entries for each district whose id equals streamId, and an empty list when none
     * matches. A missing URL becomes "". Two districts with that id would give six entries,
     * shifting nothing but adding duplicates after index 2.
     */
    private fun createQualityList(
        districtList: List<DistrictRealm>,
        streamId: String
    ): MutableList<Qualitys> {
        val list = mutableListOf<Qualitys>()
        for (i in districtList.indices) {
            if (districtList[i].id.equals(streamId)) {
                list.add(
                        Qualitys(
                                StreamQuality.ACC,
                                districtList[i].acc?.x37 ?: "",
                                districtList[i].streams_mirror_1?.acc?.x37 ?: "",
                                districtList[i].streams_mirror_2?.acc?.x37?: "",
                                false
                        )
                )
                list.add(
                        Qualitys(
                                StreamQuality.SQ,
                                districtList[i].x37 ?: "",
                                districtList[i].streams_mirror_1?.x37 ?: "",
                                districtList[i].streams_mirror_2?.x37?: "",
                                false
                        )
                )
                list.add(
                        Qualitys(
                                StreamQuality.HQ,
                                districtList[i].high_quality?.x37 ?: "",
                                districtList[i].streams_mirror_1?.high_quality?.x37 ?: "",
                                districtList[i].streams_mirror_2?.high_quality?.x37?: "",
                                false
                        )
                )

            }
        }
        return list
    }

    private lateinit var qualityAdapter: QualityAdapter

    private fun initQualityAdapter() {
        rvQuality.layoutManager =
                LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // Turns off nested scrolling so the horizontal quality strip does not pass its scroll to
        // an enclosing scrolling parent.
        rvQuality.isNestedScrollingEnabled = false

        // The adapter passes back the pressed entry and its index. The index is what
        // App.channelsQualitys stores.
        qualityAdapter = QualityAdapter { model, position ->
            onQualityItemClick(model, position)
        }

        rvQuality.adapter = qualityAdapter
    }

    private fun onQualityItemClick(model: Qualitys, position: Int) {
        // Stored globally because getReservedStream reads this entry's base and mirror URLs after
        // a player error.
        App.currentStreamQuality = model
        qualityAdapter.changePosition(position)
        App.channelsQualitys[type] = position

        // Switches the player to the chosen quality URL and keeps the current playing state
        // through the fourth argument.
        val playing = PlayerController.togglePlayer(type, model.url, activity.apiViewModel.getChannelsDetailss(type), App.nowPlaying.isPlaying, activity)
        App.currentStream = model.url
        // control can be null here because this also runs from onPlayerError.
        if (control != null) control.updatePlayPauseIcSmall(playing.isPlaying)
        firstRun = false
        getMetaDataFromStream(model.url)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the callbacks and player listeners registered in onViewCreated and stops the
        // title refresh, so none of them keeps calling a destroyed view.
        PlayerController.playerStateChangedCallbacks.remove(this)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.remove(this)
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
        timer?.cancel()
        descriptionView = null
    }

    /**
     * Only the matching channel type updates this icon. Any playing item adds the bottom margin,
     * which only onBottomSheetDialogHidden removes.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        if (nowPlaying.type == type) {
            control.updatePlayPauseIcSmall(nowPlaying.isPlaying)
        }
        if (nowPlaying.isPlaying) setRequestExtraPaddingBottom(true)
    }

    override fun onTabItemPressed(position: Int) {
        viewPager.setCurrentItem(position)
    }

    private fun setRequestExtraPaddingBottom(request: Boolean) {
        // Adds a 50 dp bottom margin, converted by dp(), or removes it. requestLayout applies the
        // changed params.
        if (request) {
            (recyclerView.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 0, 50.dp().toInt()) //TODO replace number with something great
            recyclerView.requestLayout()
        } else {
            (recyclerView.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 0, 0)
            recyclerView.requestLayout()
        }
    }

    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }


    /**
     * Builds a new IcyStreamMeta and stores it in the static streamMeta before the task and timer
     * start, since both read that static. A malformed or null URL is only printed. In that case
     * the task is not executed, but the timer is still scheduled.
     */
    private fun getMetaDataFromStream(streamUrl: String?) {
        IcyStreamMeta().also { icyStreamMeta ->
            streamMeta = icyStreamMeta
            try {
                streamMeta!!.streamUrl = URL(streamUrl)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
        }

        MetadataTask2().also {
            metadataTask2 = it
            try {
                metadataTask2!!.execute(URL(streamUrl))
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            }
        }

        // Each call replaces the Timer of the previous stream. It runs first after 100 ms and then
        // every 10 000 ms.
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(MyTimerTask(), 100, 10000)
    }

    /**
     * The static streamMeta is refreshed off the main thread, and onPostExecute then reads the
     * title on the main thread. It uses the static field, not the result parameter.
     */
    class MetadataTask2: AsyncTask<URL, Void, IcyStreamMeta>() { //для получения title_artist
        override fun onPostExecute(result: IcyStreamMeta) {
            try {
                // Encodes the title's characters with the charset named "l1" and decodes the
                // resulting bytes as UTF-8.
                title_artist = streamMeta?.streamTitle?.encode(Charset.forName("l1"))?.utf8()
                Log.e(
                        "Retrieved title_artist", title_artist.toString()
                )
            } catch (e: IOException) { // TODO: handle this one
                Log.e(
                        MetadataTask2::class.java.toString(),
                        e.message.toString()
                )
            }
        }

        /**
         * Runs on a worker thread, so refreshMeta's network access does not hit the main thread.
         * Failures are logged, and the current streamMeta is returned either way.
         */
        override fun doInBackground(vararg params: URL): IcyStreamMeta? {
            try {
                streamMeta?.refreshMeta()
            } catch (e: IOException) { // TODO: handle this one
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

    class MyTimerTask : TimerTask() { //здесь имя потока
        /**
         * Runs on the Timer's own thread every 10 s. It refreshes the shared streamMeta and then
         * decodes its title the same way MetadataTask2 does.
         */
        override fun run() {

            try {
                streamMeta?.refreshMeta()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }

            try {
                // When no title is known the description keeps its text.
                val metadataToShow = streamMeta?.streamTitle?.encode(Charset.forName("l1"))?.utf8() ?: return
                Log.i("ARTIST TITLE", metadataToShow)

                // The Timer thread may not touch views, so the text is set through a Handler on
                // the main looper.
                val mainThreadHandler = Handler(Looper.getMainLooper())
                mainThreadHandler.post {
                    // descriptionView is a static reference. It points to the ClassicFragment
                    // view, and is null once that view is destroyed.
                    descriptionView?.text = metadataToShow
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Keeps the flag even when playPause is null, so it still holds the last state after the view
     * is gone.
     */
    fun updatePlayPauseUI(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        if (playPause != null) {
            playPause.updatePlayPauseIcSmall(isPlaying)
        }
    }

    fun hideControlUI() {
        // playPause is null when no view exists, so the fade is skipped.
        if (playPause != null) playPause.fadeOut()
    }

    fun showControlUI() {
        if (playPause != null) playPause.fadeIn()
    }

}
