/*
 * Shows one radio channel's screen and controls its playback. onViewCreated reads the type, color,
 * stream and details arguments, builds the tab pager, the quality strip and the live header, and
 * registers with PlayerController, the activity's bottom-sheet callbacks and the shared player's
 * listeners; onDestroyView removes each of these. A click on the control button or on a quality
 * item picks a URL, passes it to PlayerController.togglePlayer, records it in App.currentStream
 * and restarts metadata polling. Metadata lives in companion state: getMetaDataFromStream replaces
 * streamMeta, MetadataTask2 and MyTimerTask refresh it off the main thread, and MyTimerTask posts
 * the title into descriptionView. On a player error the fragment tries a mirror URL from
 * getReservedStream, or falls back to the default quality.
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
import com.lanveza.radio_android.adapters.QualityAdapter
import com.lanveza.radio_android.adapters.TabsPagerAdapter
import com.lanveza.radio_android.adapters.TabsRecyclerAdapter
import com.lanveza.radio_android.constants.SQ
import com.lanveza.radio_android.constants.TALES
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
import com.lanveza.radio_android.model.DistrictChannels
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

class TalesFragment : BaseRadioFragment(),
    TabsRecyclerAdapter.OnTabItemPressed,
    PlayerStateChanged,
    MainPlayerView.OnBottomSheetStateChangedCallback {

    /**
     * Read from the "type" argument in onViewCreated and -1 before that. It is compared with
     * NowPlaying.type to decide whether player events concern this screen, and onQualityItemClick
     * uses it as the key into App.channelsQualitys.
     */
    var type: Int = -1
    /**
     * Read from the "color" argument, where a missing value gives -1 (opaque white as an ARGB
     * int). It is passed to both tab adapters and painted on the live header row.
     */
    var backgroundColor: Int = 0
    /**
     * Default URL from the "stream" argument, "" when absent. It is used whenever no quality URL
     * can be taken from qualityAdapter.
     */
    private var stream: String? = null
    private var streamDetails: StreamDetails? = null

    /**
     * Created in initQualityAdapter during onViewCreated. onResume, the districts observer and the
     * click handlers all assume it already exists.
     */
    private lateinit var qualityAdapter: QualityAdapter
    private var isPlaying = false

    private lateinit var mContext: Context

    /**
     * Stays true until this fragment first toggles playback. Every click branch that reaches
     * togglePlayer, and every quality pick, sets it to false. While it is true, its value feeds
     * the last argument of togglePlayer.
     */
    private var firstRun = true
    /**
     * Holds the exact instance added to the shared player, so that onDestroyView can remove it.
     * Otherwise the player would keep calling into a fragment whose view is gone.
     */
    private var analyticsListener: AnalyticsListener? = null
    private var playerListener: Player.Listener? = null
    /**
     * Polls stream metadata. getMetaDataFromStream cancels and replaces it, and onDestroyView
     * cancels it.
     */
    private var timer: Timer? = null

    /**
     * Without a view, or in a layout without playPause, nothing changes.
     */
    fun updatePlayPauseUI(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        val playPause = view?.findViewById<ImageView>(R.id.playPause)
        if (playPause == null)
            return
        playPause.updatePlayPauseIcSmall(isPlaying)
    }

    /**
     * Fades out the small play/pause button. Like updatePlayPauseUI, it does nothing when there is
     * no view or the layout lacks playPause.
     */
    fun hideControlUI() {
        val playPause = view?.findViewById<ImageView>(R.id.playPause)
        if (playPause == null)
            return
        playPause.fadeOut()
    }

    fun showControlUI() {
        val playPause = view?.findViewById<ImageView>(R.id.playPause)
        if (playPause == null)
            return
        playPause.fadeIn()
    }

    /**
     * Toggles the argument stream, not a quality URL. The last flag is true only on the first run
     * while App.nowPlaying reports playing. The icon then shows the state that togglePlayer
     * returns. view!! throws if this is called without a view.
     */
    override fun startOnAirStream() {
        val playing: NowPlaying = PlayerController.togglePlayer(type, stream, streamDetails,
            firstRun && App.nowPlaying.isPlaying, activity)
        App.currentStream = stream
        view!!.findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(
            playing.isPlaying)
    }

  override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onResume() {
        super.onResume()
        // The title is set only when the fragment is both visible and resumed, so a hidden page in
        // a pager does not overwrite the activity title.
        if (isVisible && isResumed) mainActivity.setTitle(getString(R.string.radio_tales))
        // Needs App.channelsQualitys to hold an entry for TALES; the !! throws otherwise. The
        // index is the quality position that the user last chose, so the strip shows that choice
        // again after a resume.
        qualityAdapter.changePosition(App.channelsQualitys[TALES]!!)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.tabs_pager_layout, container, false)
    }

    /**
     * Keeps the pager and the horizontal tab strip in step in both directions. onTabItemPressed
     * moves the pager when a tab is tapped, and the page listener below moves the tab highlight
     * when the pager is swiped.
     */
    private fun initStationContentViewPager(color: Int) {
        val adapter = TabsPagerAdapter(childFragmentManager, color, ConstantRadios.TALES.id)
        view!!.findViewById<ViewPager>(R.id.viewPager).adapter = adapter

        val tabsAdapter = TabsRecyclerAdapter(ConstantRadios.TALES.id, color)
        tabsAdapter.onTabItemPressed = this
        view!!.findViewById<RecyclerView>(R.id.tabsRecycler).layoutManager =
            LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        view!!.findViewById<RecyclerView>(R.id.tabsRecycler).adapter = tabsAdapter
        view!!.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :
            RadioPagerChangeListener() {
            // This callback fires repeatedly during a drag. position is the page at the left edge,
            // so dragging from page 2 toward page 3 keeps reporting 2 until the swipe settles on
            // 3, while dragging from 3 back toward 2 reports 2 at once. The tab highlight and
            // scroll follow that value.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                tabsAdapter.changePosition(position)
                view!!.findViewById<RecyclerView>(R.id.tabsRecycler).scrollToPosition(position)
            }
        })

    }

    /**
     * Order matters here. The arguments are read first because initStationContentViewPager and
     * initLiveData use backgroundColor and streamDetails. qualityAdapter must exist before the
     * districts observer at the end delivers data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        type = requireArguments().getInt("type", -1)
        backgroundColor = requireArguments().getInt("color", -1)
        stream = requireArguments().getString("stream", "")
        streamDetails = requireArguments().getParcelable("details")
        initStationContentViewPager(backgroundColor)
        // The list is hidden, yet setRequestExtraPaddingBottom still changes its bottom margin.
        view.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        initQualityAdapter()
        initLiveData()
        // Paired with the removal in onDestroyView. Each registration here must be undone there,
        // because PlayerController and MainActivity outlive the view.
        PlayerController.playerStateChangedCallbacks.add(this@TalesFragment)
        view.findViewById<TextView>(R.id.name).ellipsizeMarquee()
        view.findViewById<TextView>(R.id.description).ellipsizeMarquee()
        // Copied into the companion so that MyTimerTask, which holds no reference to the fragment,
        // can write the stream title.
        descriptionView = view.findViewById(R.id.description)
        // Applies the current playback state once, so the icon and the bottom margin are right
        // before the next player event arrives.
        onPlayerStateChanged(App.nowPlaying)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.add(this)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed. Each
        // emission rebuilds the three quality entries for App.defaultID.
        App.instance.realmHelper.districts.observe(viewLifecycleOwner) { realm ->
            qualityAdapter.setAdapterContent(createQualityList(
                realm.realmDistrictRealms, App.defaultID
            ))
        }

    }

    private fun initLiveData() {
        view!!.findViewById<LinearLayout>(R.id.liveHeaderRow).setBackgroundColor(backgroundColor)
        view!!.findViewById<CircleImageView>(R.id.photo).loadAvatar(
            streamDetails?.image
        )
        view!!.findViewById<TextView>(R.id.name).text = streamDetails?.title
        (view!!.findViewById<TextView>(R.id.description)).text = streamDetails?.descr
        view!!.findViewById<TextView>(R.id.time).writeTime(
            streamDetails?.from,
            streamDetails?.till
        )
        // Shows the play icon when nothing is playing yet or another channel is playing. When this
        // channel is the one playing, onPlayerStateChanged sets the icon instead.
        if (App.nowPlaying.type == null || App.nowPlaying.type != type) {
            view!!.findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(
                false
            )
        }
        view!!.findViewById<View>(R.id.control).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Marks this channel as the current one before any toggle happens.
                App.currentType.value = type
                var qualityUrl: String? = null
                // qualityUrl is the URL at the saved TALES index. It stays null when the strip is
                // empty, for example when createQualityList found no district for App.defaultID,
                // and then the fallback stream or x36 is used. The saved index must be smaller
                // than items.size.
                if (qualityAdapter.items.size > 0) {
                    qualityUrl = qualityAdapter.items[App.channelsQualitys[TALES]!!].url
                }
                // The coordinates (0.0, 0.0) count as having no location. If either lat or lon is
                // non-zero, the location branch runs.
                if ((activity as MainActivity).lat != 0.0 || (activity as MainActivity).lon != 0.0) {
                    // With a location and a non-empty quality stream in App.nowPlaying, the
                    // quality URL or the argument stream is toggled. Otherwise the district
                    // channel's x36 URL is used.
                    if (App.nowPlaying.qualityStream != null && App.nowPlaying.qualityStream != "") {
                        val player: NowPlaying = PlayerController.togglePlayer(type, qualityUrl
                            ?: stream,
                            streamDetails,
                            firstRun && App.nowPlaying.isPlaying,
                            activity)
                        App.currentStream = qualityUrl ?: stream
                        (view!!.findViewById<View>(R.id.control) as ImageView).updatePlayPauseIcSmall(
                            player.isPlaying)
                        firstRun = false }
                    else {
                        // Returns without toggling while the streams LiveData has no value or no
                        // district channels. That early return also skips getMetaDataFromStream
                        // below.
                        if ((App.instance.realmHelper.streams.value == null) || (App.instance.realmHelper.streams.value)!!.districtChannels == null)
                            return
                        val districtChannels: DistrictChannels =
                            (App.instance.realmHelper.streams.value)!!.districtChannels!!
                        val x36 = districtChannels.x36
                        if (x36 == null)
                            return
                        // Whichever branch runs, the last argument evaluates to false: it is !true
                        // on the first run and false after that.
                        val player: NowPlaying = if (firstRun)
                            PlayerController.togglePlayer(type,
                                qualityUrl ?: x36,
                                streamDetails, !firstRun, activity)
                        else
                            PlayerController.togglePlayer(type,
                                qualityUrl ?: x36,
                                streamDetails, firstRun, activity)
                        (view!!.findViewById<View>(R.id.control) as ImageView).updatePlayPauseIcSmall(
                            player.isPlaying)
                        firstRun = false
                        App.currentStream = qualityUrl ?: x36
                    }
                } else {
                    // Without a location, a non-empty argument stream leads to a check of whether
                    // the last played item has the activity's current radio type.
                    if (stream != "") {
                        val isSameType: Boolean = MediaPlayer.lastPlaying != null &&
                                (MediaPlayer.lastPlaying)?.type != null &&
                                (MediaPlayer.lastPlaying)!!.type == activity.getCurrentRadioType()
                        if (isSameType) {
                            // As in the location branch, both calls pass false as the last
                            // argument.
                            if (firstRun) {
                                PlayerController.togglePlayer(type, qualityUrl ?: stream,
                                        streamDetails, !firstRun, activity)
                            } else {
                                PlayerController.togglePlayer(type, qualityUrl ?: stream,
                                        streamDetails, firstRun, activity)
                            }
                            App.currentStream = qualityUrl ?: stream
                        } else {
                            // When the type differs, the current playing state of App.nowPlaying
                            // is passed as the flag.
                            PlayerController.togglePlayer(type, qualityUrl ?: stream,
                                    streamDetails, App.nowPlaying.isPlaying, activity)
                            App.currentStream = qualityUrl ?: stream
                        }
                    } else {
                        PlayerController.togglePlayer(type, qualityUrl ?: stream,
                            streamDetails, App.nowPlaying.isPlaying, activity)
                        App.currentStream = qualityUrl ?: stream
                    }

                    firstRun = false
                }
                // Polls the metadata of App.nowPlaying.qualityStream, not necessarily the URL just
                // chosen. This line is reached only by paths that did not return early.
                getMetaDataFromStream(App.nowPlaying.qualityStream)
            }
        })

        run {
            // The listeners are registered after MediaPlayer.init(). getPlayer() is dereferenced
            // with !!, so it throws if there is still no player at that point.
            MediaPlayer.init()
            (PlayerController.getPlayer())!!.addAnalyticsListener(object : AnalyticsListener {
                override fun onLoadError(eventTime: AnalyticsListener.EventTime,
                                         loadEventInfo: LoadEventInfo,
                                         mediaLoadData: MediaLoadData,
                                         error: IOException,
                                         wasCanceled: Boolean) {
                    super.onLoadError(
                        eventTime,
                        loadEventInfo,
                        mediaLoadData,
                        error,
                        wasCanceled
                    )
                    // The loading GIF is shown only when the page is visible and resumed and the
                    // layout contains a loader view.
                    if (isVisible && isResumed && view!!.findViewById<View>(R.id.loader) != null) {
                        view!!.findViewById<View>(R.id.loader).visibility = View.VISIBLE
                        Glide.with(requireContext())
                            .asGif()
                            .load(R.drawable.preloader_gray)
                            .centerCrop()
                            .into(object: ImageViewTarget<GifDrawable>(view!!.findViewById<View>(R.id.loader) as ImageView) {
                                // Glide delivers the GIF asynchronously, so the view is checked
                                // again here. It may have been destroyed by the time the resource
                                // arrives.
                                override fun setResource(resource: GifDrawable?) {
                                    if (resource != null && view?.findViewById<View>(R.id.loader) != null)
                                        (view!!.findViewById<View>(R.id.loader) as ImageView).setImageDrawable(resource)
                                }
                            })
                    }
                }

                // Acts only for the visible, resumed page, so another fragment with the same
                // listener does not also switch streams. The player is restarted with
                // playWhenReady before a new URL is chosen.
                override fun onPlayerError(eventTime: AnalyticsListener.EventTime,
                                           error: PlaybackException) {
                    super.onPlayerError(eventTime, error)
                    if (isVisible && isResumed) {
                        MediaPlayer.release()
                        MediaPlayer.player.prepare()
                        MediaPlayer.player.playWhenReady = true
                        // The mirror is looked up from App.currentStream, which every toggle in
                        // this fragment keeps up to date.
                        val backupStream: String? = getReservedStream(App.currentStream ?: "")
                        if (backupStream != null) {
                            PlayerController.togglePlayer(
                                type,
                                backupStream,
                                activity.apiViewModel.getChannelsDetailss(type),
                                true,
                                activity)
                            App.currentStream = backupStream
                            if (view!!.findViewById<View>(R.id.loader) != null)
                                view!!.findViewById<View>(R.id.loader).visibility = View.GONE
                        } else {
                            // With no mirror left, playback falls back to App.defaultStreamQuality
                            // at index SQ. This also makes it the current quality and restarts
                            // metadata polling.
                            onQualityItemClick(App.defaultStreamQuality, SQ)
                            if (view!!.findViewById<View>(R.id.loader) != null)
                                view!!.findViewById<View>(R.id.loader).visibility = View.GONE
                        }
                    }
                }
            }.also { analyticsListener = it })
            (PlayerController.getPlayer())!!.addListener(object : Player.Listener {
                // Hides the loader as soon as the player reaches STATE_READY, whatever
                // playWhenReady is.
                override fun onPlayerStateChanged(playWhenReady: Boolean,
                                                  playbackState: Int) {
                    if (playbackState == Player.STATE_READY && view?.findViewById<View>(R.id.loader) != null) {
                        view!!.findViewById<View>(R.id.loader).visibility = View.GONE
                    }
                }
            }.also { playerListener = it })
        }

    }

    // Returns a mirror URL that differs from the current stream, or null if none is left
    private fun getReservedStream(currentStream: String): String? {
        // Example with url A, mirrorUrl1 B and mirrorUrl2 C: A gives B, B gives C, and C gives
        // null. Repeated errors therefore walk A→B→C and then reach the default-quality fallback.
        // With A, A, C, the current A gives C. When the current stream is B and both mirrors equal
        // B, the result is null.
        var backupStream: String? = null
        if (currentStream == App.currentStreamQuality.url) {
            if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1 && App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl2) {
                backupStream = null
            } else if (App.currentStreamQuality.url == App.currentStreamQuality.mirrorUrl1) {
                backupStream = App.currentStreamQuality.mirrorUrl2
            } else {
                backupStream = App.currentStreamQuality.mirrorUrl1
            }
        } else if (currentStream == App.currentStreamQuality.mirrorUrl1 && App.currentStreamQuality.mirrorUrl1 != App.currentStreamQuality.mirrorUrl2) {
            backupStream = App.currentStreamQuality.mirrorUrl2
        }
        return backupStream
    }

    /**
     * For every district whose id equals streamId (case-sensitive), this appends ACC, SQ and HQ in
     * that order. Each entry holds the primary URL and both mirror URLs, and a missing URL becomes
     * an empty string. The positions 0, 1 and 2 are what App.channelsQualitys stores. No match
     * gives an empty list, and a duplicated id adds another triple.
     */
    private fun createQualityList(list: List<DistrictRealm>,
                                  streamId: String?): List<Qualitys> {
        val resultList: MutableList<Qualitys> = ArrayList()
        for (i in list.indices) {
            if (list[i].id.equals(streamId, ignoreCase = false)) {
                resultList.add(Qualitys(
                    StreamQuality.ACC,
                    list[i].acc?.x36 ?: "",
                    list[i].streams_mirror_1?.acc?.x36 ?: "",
                    list[i].streams_mirror_2?.acc?.x36 ?: "",
                    false))
                resultList.add(Qualitys(
                    StreamQuality.SQ,
                    list[i].x36 ?: "",
                    list[i].streams_mirror_1?.x36 ?: "",
                    list[i].streams_mirror_2?.x36 ?: "",
                    false))
                resultList.add(Qualitys(
                    StreamQuality.HQ,
                    list[i].high_quality?.x36 ?: "",
                    list[i].streams_mirror_1?.high_quality?.x36 ?: "",
                    list[i].streams_mirror_2?.high_quality?.x36 ?: "",
                    false))
            }
        }
        return resultList
    }

    private fun initQualityAdapter() {
        view!!.findViewById<RecyclerView>(R.id.rvQuality).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // Nested scrolling is turned off so that the horizontal strip does not pass scroll
        // gestures on to a scrolling parent.
        view!!.findViewById<RecyclerView>(R.id.rvQuality).isNestedScrollingEnabled = false
        qualityAdapter = QualityAdapter { model: Qualitys, position: Int ->
            onQualityItemClick(model, position)
        }
        view!!.findViewById<RecyclerView>(R.id.rvQuality).adapter = qualityAdapter
    }

    /**
     * App.currentStreamQuality is set first because getReservedStream reads its mirrors when a
     * later player error occurs. The position is saved under this fragment's type, while onResume
     * and the control click read it under TALES, so they see this choice only when type equals
     * TALES.
     */
    private fun onQualityItemClick(model: Qualitys, position: Int) {
        App.currentStreamQuality = model
        qualityAdapter.changePosition(position)
        App.channelsQualitys[type] = position
        // The current playing state of App.nowPlaying is passed as the flag. The icon then shows
        // the state that togglePlayer returns.
        val player: NowPlaying = PlayerController.togglePlayer(type, model.url,
                activity.apiViewModel.getChannelsDetailss(type),
                App.nowPlaying.isPlaying, activity)
        App.currentStream = model.url
        if (view!!.findViewById<View>(R.id.control) != null)
            (view!!.findViewById<View>(R.id.control) as ImageView).updatePlayPauseIcSmall(
                player.isPlaying)
        firstRun = false
        // Starts polling the chosen URL, which replaces the timer and the metadata of the previous
        // stream.
        getMetaDataFromStream(model.url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the callbacks and player listeners added in onViewCreated and stops the
        // title refresh.
        PlayerController.playerStateChangedCallbacks.remove(this)
        mainActivity.outerOnBottomSheetStateChangedCallbacks.remove(this)
        analyticsListener?.let { PlayerController.getPlayer()!!.removeAnalyticsListener(it) }
        playerListener?.let { PlayerController.getPlayer()!!.removeListener(it) }
        timer?.cancel()
        // If the timer task was already running, its posted title then reaches null and is
        // dropped.
        descriptionView = null
    }

    /**
     * The icon changes only for events about this channel. Any playback, on any channel, adds the
     * bottom margin. view!! relies on this callback being removed in onDestroyView.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        if ((nowPlaying.type != null) && (nowPlaying.type == type))
            view!!.findViewById<ImageView>(R.id.control).updatePlayPauseIcSmall(
                nowPlaying.isPlaying
            )
        if (nowPlaying.isPlaying)
            setRequestExtraPaddingBottom(true)
    }

    override fun onTabItemPressed(position: Int) {
        view!!.findViewById<ViewPager>(R.id.viewPager).currentItem = position
    }

    /**
     * Sets a bottom margin of 50 dp on the list when requested and 0 otherwise. requestLayout is
     * needed for the new margin to be applied.
     */
    private fun setRequestExtraPaddingBottom(request: Boolean) {
        val view = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val lp = view.layoutParams as ConstraintLayout.LayoutParams
        if (request) {
            lp.setMargins(0, 0, 0, 50.dp().toInt())
            view.requestLayout()
        } else {
            lp.setMargins(0, 0, 0, 0)
            view.requestLayout()
        }
    }

    /**
     * Hiding the bottom sheet removes the margin, and collapsing it restores the margin.
     */
    override fun onBottomSheetDialogHidden() {
        setRequestExtraPaddingBottom(false)
    }

    override fun onBottomSheetDialogCollapsed() {
        setRequestExtraPaddingBottom(true)
    }

    companion object {
        /**
         * Companion state is shared by every instance. A call to getMetaDataFromStream from any
         * instance replaces streamMeta and metadataTask2 for all of them.
         */
        var streamMeta: IcyStreamMeta? = null
        var metadataTask2: MetadataTask2? = null
        /**
         * Written by MetadataTask2.onPostExecute with the re-decoded title.
         */
        var title_artist: String? = null
        /**
         * Set in onViewCreated and cleared in onDestroyView. MyTimerTask writes the stream title
         * into it.
         */
        var descriptionView: TextView? = null

        /**
         * The bundle should carry "type", "color", "stream" and "details". onViewCreated reads
         * them, and a missing key yields -1, -1, "" or null.
         */
        fun newInstance(bundle: Bundle): TalesFragment {
            val fragment = TalesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * If the URL fails to parse, the error is printed. streamMeta then has no URL, the task is not
     * executed, and the timer is still scheduled.
     */
    private fun getMetaDataFromStream(streamUrl: String?) {
        streamMeta = IcyStreamMeta()
        try {
            streamMeta!!.setStreamUrl(URL(streamUrl))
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
        // The first refresh runs after 100 ms, then every 10 000 ms. Each call replaces the Timer
        // of the previous stream.
        timer!!.schedule(MyTimerTask(), 100, 10000)
    }

    /**
     * Ignores its URL parameter and refreshes the shared streamMeta in the background.
     * onPostExecute runs on the main thread and stores the title.
     */
    class MetadataTask2 : AsyncTask<URL, Void, IcyStreamMeta>() {

        /**
         * An IOException is logged and streamMeta is still returned, so onPostExecute runs even
         * when the refresh failed.
         */
        override fun doInBackground(vararg params: URL): IcyStreamMeta? {
            try {
                streamMeta?.refreshMeta()
            } catch (e: IOException) {
                Log.e(this::class.java.toString(), e.message.toString())
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
            return streamMeta
        }

        /**
         * Reads the shared streamMeta rather than result, so it sees whatever instance is current
         * when it runs.
         */
        override fun onPostExecute(result: IcyStreamMeta) {
            try {
                // The ICY title is read as Latin-1; re-decode its bytes as UTF-8
                title_artist = streamMeta?.streamTitle?.encode(Charset.forName("l1"))?.utf8()
                Log.e("Retrieved title_artist", title_artist.toString())
            } catch (e: IOException) {
                Log.e(this::class.java.toString(), e.message.toString())
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so refreshMeta's network access is allowed here. The
     * title is then posted to the main looper, because a TextView may only be changed on the main
     * thread.
     */
    class MyTimerTask : TimerTask() {

        override fun run() {
            try {
                // A failed refresh is printed, and the title from the last successful read is
                // still used below.
                streamMeta?.refreshMeta()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
            try {
                val icyString: String? = streamMeta?.streamTitle?.encode(Charset.forName("l1"))?.utf8()
                // With no title, the description keeps its text.
                val song = icyString ?: return
                Log.i("ARTIST TITLE", song)
                // A Handler is bound to the main looper on each run. The post is executed later,
                // after descriptionView may already have been cleared.
                Handler(Looper.getMainLooper()).post {
                    descriptionView?.text = song
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NetworkOnMainThreadException) {
                e.printStackTrace()
            }
        }
    }
}
