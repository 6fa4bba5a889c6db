/*
 * Hosts the app's single screen: a drawer for choosing stations and sections, a toolbar, and a
 * bottom-sheet player view, all driven through a shared view model and global App state. On
 * creation it loads and caches channels, districts, channel details and three days of schedules.
 * It asks for the device location, then fetches streams with those coordinates, and polls widget
 * data every five seconds while a live station plays. Drawer choices set currentRadioType, which
 * decides the stream URLs picked in getDefaultStreamQuality and the colors and fragment shown.
 * Podcast playback goes through PlayerController, and playerView holds next/previous actions
 * rebuilt on every play call.
 */
package com.lanveza.radio_android

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.lanveza.radio_android.adapters.SliderDetailsStationFragment
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.clearNowPlaying
import com.lanveza.radio_android.extensions.isNeedClearCache
import com.lanveza.radio_android.extensions.setClearCache
import com.lanveza.radio_android.extensions.setIsFavoriteIcon
import com.lanveza.radio_android.extensions.getToday
import com.lanveza.radio_android.extensions.getTomorrow
import com.lanveza.radio_android.extensions.getYesterday
import com.lanveza.radio_android.fcm.PushMessageHandler
import com.lanveza.radio_android.fragments.FavoriteFragment
import com.lanveza.radio_android.fragments.InfoFragment
import com.lanveza.radio_android.interfaces.PlayerStateChanged
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.DistrictRealm
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Qualitys
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.model.isThisNowPlaying
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.services.MediaService
import com.lanveza.radio_android.utils.MainPlayerView
import com.lanveza.radio_android.utils.NavigationDrawer
import com.lanveza.radio_android.utils.StreamQuality
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_main.*
import mumayank.com.airlocationlibrary.AirLocation

/**
 * Receives drawer item presses, player state changes, bottom-sheet slide and state events, and
 * connectivity changes from DroidNet, all registered in onCreate.
 */
class MainActivity : BaseActivity(), NavigationDrawer.OnDrawerItemPressed, PlayerStateChanged, MainPlayerView.OnBottomSheetSlideCallback, MainPlayerView.OnBottomSheetStateChangedCallback, DroidListener {

    /**
     * Last known coordinates; they stay 0.0 until AirLocation reports a location, and they are
     * sent to getStreams and to each station fragment.
     */
    var lat: Double = 0.0
    var lon: Double = 0.0

    /**
     * Set in onCreate and dereferenced with !! in onDestroy, so onDestroy depends on onCreate
     * having run.
     */
    private var mDroidNet: DroidNet? = null

    // The widget update timer; cancelled in onDestroy.
    private val widgetTimer = Timer()

    /**
     * Set from outside; onCreate wires playerView's favorite toggle to call it, and it is skipped
     * when null.
     */
    var onFavoriteChangedCallback: ((RPodCast, Boolean) -> Unit)? = null

    /**
     * Listeners that receive every hidden or collapsed event from the player bottom sheet, in the
     * order they were added.
     */
    var outerOnBottomSheetStateChangedCallbacks = ArrayList<MainPlayerView.OnBottomSheetStateChangedCallback>()

    /**
     * The callback object is built together with the activity, so its results can reach lat, lon
     * and apiViewModel directly.
     */
    private val airLocation = AirLocation(this, object : AirLocation.Callback {
        override fun onSuccess(locations: ArrayList<Location>) {
            // Only the first location is used; an empty list leaves lat and lon unchanged and
            // fetches no streams.
            if (locations.isNotEmpty()) {
                lat = locations[0].latitude
                lon = locations[0].longitude
                runOnUiThread {
                    // The stream request runs on the UI thread with the new coordinates.
                    apiViewModel.getStreams(lat, lon, AirLocationSuccessCacheStreams, AirLocationSuccessReadStreams)
                }
            }
        }

        // Streams are still requested on failure, but with whatever lat and lon already hold,
        // which is 0.0 if no fix ever arrived.
        override fun onFailure(locationFailedEnum: AirLocation.LocationFailedEnum) {
            Log.d("d", locationFailedEnum.toString())
            runOnUiThread {
                apiViewModel.getStreams(lat, lon, AirLocationFailureCacheStreams, AirLocationFailureReadStreams)
            }
        }
    }, true)


    /**
     * Registered as a property initializer because the activity result API needs registration
     * before the activity is started.
     */
    private val requestMultiplePermissions =
        registerForActivityResult( ActivityResultContracts.RequestMultiplePermissions() ) { permissions ->
            permissions.entries.forEach {
                // Only the notification permission is looked at, and the result is only logged;
                // other entries are ignored.
                if (it.key == Manifest.permission.POST_NOTIFICATIONS){
                    if (it.value) {
                        Log.i("DEBUG", "permission granted")
                    } else {
                        Log.i("DEBUG", "permission denied")
                    }
                }
            }
        }


    /**
     * The order matters: App.mainActivity is set before anything that may reach it, and callbacks
     * and views are wired before stored playback state is synced into the player view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        App.mainActivity = this
        mDroidNet = DroidNet.getInstance()
        mDroidNet?.addInternetConnectivityListener(this)
        // With no live media service nothing can be playing, so stale now-playing data left from
        // an earlier run is cleared.
        if (MediaService.myService == null) App.instance.prefs.clearNowPlaying()
        // The flag is one-shot: Glide's memory cache is cleared once and the flag is reset so the
        // next start skips it.
        if (App.instance.prefs.isNeedClearCache()) {
            Glide.get(this).clearMemory()
            App.instance.prefs.setClearCache(false)
        }
        // Starts all network loads with the default isNeedDisplayHome = true, so the channel
        // handlers may show the home screen.
        cacheApi()
        // Removed again in onDestroy so PlayerController stops calling into a destroyed activity.
        PlayerController.playerStateChangedCallbacks.add(this)
        playerView.onBottomSheetSlideCallback = this
        playerView.onBottomSheetStateChangedCallback = this
        // The player view's favorite event is passed on through this activity, so whoever sets
        // onFavoriteChangedCallback later still gets it.
        playerView.onFavoriteChangedCallback = { rPodCast, isFavorite ->
            onFavoriteChangedCallback?.invoke(rPodCast, isFavorite)
        }
        navigationDrawer.callback = this

        // update widget
        widgetTimer.scheduleAtFixedRate(object : TimerTask() {
            // Runs on the Timer's own thread, not the UI thread, first after 5000 ms and then
            // every 5000 ms until onDestroy cancels it.
            override fun run() {
                val type = App.nowPlaying.type
                // Maps the playing type to a station id; for example type 3 gives
                // ConstantRadios.WORLDWIDE.id, and any value outside 0..6 falls back to UKRAINIAN.
                val radioId = when (type) {
                    0 -> ConstantRadios.UKRAINIAN.id
                    1 -> ConstantRadios.PROMIN.id
                    2 -> ConstantRadios.CULTURE.id
                    3 -> ConstantRadios.WORLDWIDE.id
                    4 -> ConstantRadios.VINTAGE.id
                    5 -> ConstantRadios.TALES.id
                    6 -> ConstantRadios.CLASSIC.id
                    else -> ConstantRadios.UKRAINIAN.id
                }
                // only while a live station is playing
                MediaService.myService?.let{
                    // Both checks are needed: a podcast that is playing is not live, and a live
                    // station that is paused does not need widget data.
                    if (App.nowPlaying.isPlaying && App.nowPlaying.isLive()) {
                        // request update broadcast schedule via widget every 5 seconds
                        apiViewModel.getWidgetData(radioId, UpdateNotificationHandler, LogUpdateErrorHandler)
                    }
                }
            }
        }, 5000, 5000)

        toolbarStop.setOnClickListener {
            // stop all channel
            apiViewModel.getChannels(ChannelsPlayHandler(this), StringPlayHandler(this))
        }
        toolbarNavButton.setOnClickListener {
            // The button's role is read from its current icon: the menu drawable opens the drawer,
            // and any other icon (such as ic_back set by setMenuImage) acts as back.
            if (toolbarNavButton.drawable.constantState == ContextCompat.getDrawable(this, R.drawable.ic_menu)?.constantState) {
                drawerLayout.openDrawer(GravityCompat.START)
            }
            else {
                onBackPressed()
            }
        }

        // Only onDrawerOpened acts, collapsing the player so the open drawer and the expanded
        // sheet never show together.
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Respond when the drawer's position changes
            }

            override fun onDrawerOpened(drawerView: View) {
                // Respond when the drawer is opened
                playerView.collapse()
            }

            override fun onDrawerClosed(drawerView: View) {
                // Respond when the drawer is closed
            }

            override fun onDrawerStateChanged(newState: Int) {
                // Respond when the drawer motion state changes
            }
        })

        // Restores the player UI for playback that outlived an earlier activity instance.
        if (App.nowPlaying.isPlaying) playerView.syncUI(App.nowPlaying)
        // request current coordinates
        airLocation.start()
        // if api not loaded old values taken
        App.instance.realmHelper.districts.observe(this) { realm ->
            App.currentStreamQuality = getDefaultStreamQuality(realm.realmDistrictRealms!!, realm.defaultId.toString())
            App.defaultID = realm.defaultId.toString()
            App.currentStream = App.currentStreamQuality.url
        }

        // Set up before PushMessageHandler runs, because the message may start playback.
        MediaPlayer.init()
        // A tapped push notification starts this activity with the message's data as extras.
        PushMessageHandler.handleMessage(intent.extras, this)
    }

    /**
     * Builds a stream choice from the district whose id equals defaultId; the matching field
     * follows currentRadioType: 1..6 map to x32..x37, and 0 or any other value maps to x31. For
     * example, type 3 takes element.x34 and each mirror's x34, and a missing mirror gives "". If
     * several districts match, the last one wins; if none match, the url and mirrors stay as the
     * empty strings set here.
     */
    fun getDefaultStreamQuality(districts: List<DistrictRealm>, defaultId: String): Qualitys {
        val q = Qualitys(StreamQuality.SQ, "", "", "", false)
        districts.forEachIndexed { _, element ->
            if (element.id == defaultId) {
                when(currentRadioType) {
                    1 -> {
                        q.url = element.x32
                        q.mirrorUrl1 = element.streams_mirror_1?.x32 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x32 ?: ""
                    }
                    2 -> {
                        q.url = element.x33
                        q.mirrorUrl1 = element.streams_mirror_1?.x33 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x33 ?: ""
                    }
                    3 -> {
                        q.url = element.x34
                        q.mirrorUrl1 = element.streams_mirror_1?.x34 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x34 ?: ""
                    }
                    4 -> {
                        q.url = element.x35
                        q.mirrorUrl1 = element.streams_mirror_1?.x35 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x35 ?: ""
                    }
                    5 -> {
                        q.url = element.x36
                        q.mirrorUrl1 = element.streams_mirror_1?.x36 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x36 ?: ""
                    }
                    6 -> {
                        q.url = element.x37
                        q.mirrorUrl1 = element.streams_mirror_1?.x37 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x37 ?: ""
                    }
                    else -> {
                        q.url = element.x31
                        q.mirrorUrl1 = element.streams_mirror_1?.x31 ?: ""
                        q.mirrorUrl2 = element.streams_mirror_2?.x31 ?: ""
                    }
                }
            }
        }
        return q
    }

    /**
     * AirLocation may open a system settings dialog to turn location on, and its result comes back
     * here; without this forward it would never learn the outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        airLocation.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissions.isNotEmpty()) {
            // Only location results are forwarded to AirLocation.
            if (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                airLocation.onRequestPermissionsResult(requestCode, permissions, grantResults)
                // On API 33 and above the notification permission is asked for only after the
                // location request has been answered, so the two prompts appear one after the
                // other.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                    requestMultiplePermissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                }
            }
        }
    }

    override fun networkUnavailable() {
        super.networkUnavailable()
        // After the base handling, the navigation shows its own offline state.
        navigation.displayNetworkUnavailable()
    }

    /**
     * Back first collapses an open player sheet; only when it is closed does it reset the toolbar
     * icon to the menu and go back in navigation.
     */
    override fun onBackPressed() {
        if (playerView.isOpened()) playerView.collapse()
        else {
            setMenuImage(R.drawable.ic_menu)
            navigation.onBackPressed()
        }
    }

    /**
     * Every PlayerController state change is mirrored into the bottom-sheet player.
     */
    override fun onPlayerStateChanged(nowPlaying: NowPlaying) {
        playerView.syncUI(nowPlaying)
    }

    /**
     * Changes what the toolbar button does as well as how it looks, because its click handler
     * compares this icon with ic_menu.
     */
    fun setMenuImage(icon: Int) {
        toolbarNavButton.setImageDrawable(getDrawable(icon))
    }

    fun setTitle(title: String) {
        // Skipped when toolbarTitle is null, so calling it before the layout is ready does
        // nothing.
        toolbarTitle?.let {
            toolbarTitle.text = title
        }
    }

    fun showSearchIcon(isNeedToShow: Boolean) {
        // Controls toolbarStop; GONE removes it from the layout instead of leaving an empty gap.
        if (isNeedToShow) toolbarStop.visibility = View.VISIBLE
        else toolbarStop.visibility = View.GONE
    }

    fun showAlert(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    fun isDrawerEnabled(isEnabled: Boolean) {
        // LOCKED_CLOSED keeps the drawer shut and also blocks opening it by swipe.
        if (isEnabled) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        else drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    /**
     * If the chosen podcast is already the one playing, playback is not restarted and the player
     * sheet is opened instead. The playlist is stored either way, and next/previous actions are
     * rebuilt around this podcast so they step from it.
     */
    fun playPodCast(podCast: PodCast, playlist: ArrayList<out PodCast>) {
        val isThisNowPlaying = App.nowPlaying.isThisNowPlaying(podCast)
        App.currentPodCastList = playlist
        if (!isThisNowPlaying) {
            PlayerController.startPlaying(podCast)
            App.currentPodCast = podCast
            // After one second, and only if a podcast is still playing, the media service gets
            // this podcast's title, description and image.
            Handler(Looper.getMainLooper()).postDelayed({
                if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                    MediaService.myService!!.update("", podCast.title ?: "", podCast.descr ?: "", podCast.image ?: "", true)
                }
            }, 1000)
        } else {
            playerView.openBottomDialog()
        }
        playerView.onPlayNext = PlayPodCastAction(playlist, podCast, this)
        playerView.onPlayPrevious = PlayPodCastPrevious(playlist, podCast, this)
    }

    /**
     * Plays the item after podCast in the playlist. If podCast is last, getOrNull returns null and
     * nothing happens; if it is not in the list, indexOf gives -1 and the first item (index 0) is
     * played.
     */
    fun playNext(podCast: PodCast, playlist: ArrayList<out PodCast>) {
        playlist.getOrNull(playlist.indexOf(podCast) + 1)?.let{
            App.currentPodCast = it
            playPodCast(it, playlist)
            Handler(Looper.getMainLooper()).postDelayed({
                if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                    MediaService.myService!!.update("", it.title ?: "", it.short ?: "", it.image ?: "", true)
                }
            }, 1000)
        }
    }

    /**
     * Plays the item before podCast. For the first item the index is -1, and for a podcast not in
     * the list it is -2; both give null, so nothing happens.
     */
    fun playPrevious(podCast: PodCast, playlist: ArrayList<out PodCast>) {
        playlist.getOrNull(playlist.indexOf(podCast) - 1)?.let{
            App.currentPodCast = it
            playPodCast(it, playlist)
            Handler(Looper.getMainLooper()).postDelayed({
                if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                    MediaService.myService!!.update("", it.title ?: "", it.short ?: "", it.image ?: "", true)
                }
            }, 1000)
        }
    }

    /**
     * Same flow as the PodCast overload but for stored RPodCast items: it sets
     * App.currentRPodCastList and currentRPodCast, sends the item's short text as the description,
     * and uses the Realm next/previous actions.
     */
    fun playPodCast(podCast: RPodCast, playlist: ArrayList<RPodCast>) {
        val isThisNowPlaying = App.nowPlaying.isThisNowPlaying(podCast)
        App.currentRPodCastList = playlist
        if (!isThisNowPlaying) {
            PlayerController.startPlaying(podCast)
            App.currentRPodCast = podCast
            Handler(Looper.getMainLooper()).postDelayed({
                if (MediaService.myService != null && App.nowPlaying.isPlaying && App.nowPlaying.isPodCast()) {
                    MediaService.myService!!.update("", podCast.title ?: "", podCast.short ?: "", podCast.image ?: "", true)
                }
            }, 1000)
        } else {
            playerView.openBottomDialog()
        }
        playerView.onPlayNext = PlayPodCastNextRealm(playlist, podCast, this)
        playerView.onPlayPrevious = PlayPodCastPreviousRealm(playlist, podCast, this)
    }

    override fun closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START)
    }

    /**
     * Refreshes cached data only when online, then requests streams and channel details whatever
     * the network state.
     */
    override fun onChannelPressed(type: Int) {
        if (isNetworkEnabled()) cacheApi(false)
        apiViewModel.getStreams(lat, lon, PressedCacheStreamsHandler, PressedReadStreamsHandler)
        apiViewModel.getChannelsDetailss(PressedCacheChannelsDetailsHandler, PressedReadChannelsDetailsHandler)
        // pass current radio type
        currentRadioType = type

        // Runs after currentRadioType is set, so getDefaultStreamQuality picks the fields for the
        // newly chosen station.
        App.instance.realmHelper.districts.observe(this) { realm ->
            App.currentStreamQuality = getDefaultStreamQuality(realm.realmDistrictRealms!!, realm.defaultId.toString())
            App.defaultID = realm.defaultId.toString()
            App.currentStream = App.currentStreamQuality.url
        }

        // primary color of the selected station
        var actualPrimaryColor = when(currentRadioType) {
            1 -> R.color.colorBeamRadioWidget
            2 -> R.color.colorCultureRadioWidget
            3 -> R.color.colorWorldwideRadioWidget
            4 -> R.color.colorVintageRadioWidget
            5, 6 -> R.color.colorCultureRadio
            else -> R.color.colorUkrainianRadioWidget
        }
        App.actualPrimaryColor = actualPrimaryColor
        navigationDrawer.updateSelectedRadioUI(currentRadioType)
        // The fragment gets the type and the coordinates known at this moment; later location
        // updates do not reach it.
        var fragment = SliderDetailsStationFragment()
        fragment.type = currentRadioType
        fragment.lat = lat
        fragment.lon = lon
        // The new fragment replaces the navigation root.
        navigation.root(fragment, false)
    }

    override fun onHome() {
        navigation.displayHome()
    }

    override fun onFavoritePressed() {
        navigation.root(FavoriteFragment())
    }

    override fun onDownLoadedPressed() {
        navigation.displayDownloaded()
    }

    override fun onInfoPressed() {
        navigation.root(InfoFragment())
        // The info screen switches the toolbar button to back, so pressing it calls onBackPressed.
        setMenuImage(R.drawable.ic_back)
    }

    override fun onSlide(slideOffset: Float) {
        // The toolbar background fades with the sheet; an offset of 0.5 gives alpha 0.5, and a
        // fully expanded sheet gives 1.
        findViewById<View>(R.id.toolbarBackground).alpha = slideOffset
    }

    override fun onBottomSheetDialogHidden() {
        // Hidden events go to each registered outer listener in turn.
        outerOnBottomSheetStateChangedCallbacks.forEach {
            it.onBottomSheetDialogHidden()
        }
    }

    override fun onBottomSheetDialogCollapsed() {
        outerOnBottomSheetStateChangedCallbacks.forEach {
            it.onBottomSheetDialogCollapsed()
        }
    }

    override fun onDestroy() {
        // All shared preferences are cleared when this activity is destroyed, including whatever
        // prefs.clearNowPlaying and setClearCache keep.
        App.instance.prefs.edit().clear().apply()
        // Stops the widget polling thread so no more requests start after the activity is gone.
        widgetTimer.cancel()
        // free media player
        PlayerController.playerStateChangedCallbacks.remove(this)
        playerView.release()
        MediaPlayer.release()
        // free media service
        MediaService.release(this)
        // free all other
        MediaService.myService?.stopSelf()
        // Stops DroidNet from reporting to this activity; relies on mDroidNet having been set in
        // onCreate.
        mDroidNet!!.removeInternetConnectivityChangeListener(this)
        super.onDestroy()
    }

    /**
     * Playback is stopped only when the deleted item is the one now playing, and the updated state
     * is written back to App.nowPlaying.
     */
    fun notifyPodCastDeleted(rPodCast: RPodCast) {
        val nowPlaying = App.nowPlaying
        if (nowPlaying.realmPodCast == rPodCast) {
            playerView.release()
            MediaPlayer.release()
            // free media service
            MediaService.release(this)
            nowPlaying.isPlaying = false
            App.nowPlaying = nowPlaying
        }
    }

    /**
     * Only the favorite icon in the player is reset; playback goes on.
     */
    fun notifyFavoriteDeleted(rPodCast: RPodCast) {
        val nowPlaying = App.nowPlaying
        if (nowPlaying.realmPodCast == rPodCast) {
            playerView.findViewById<ImageView>(R.id.favorite).setIsFavoriteIcon(false)
        }
    }

    /**
     * Starts the channel, district, channel-detail and schedule loads together; isNeedDisplayHome
     * is passed to the channel handlers, and onChannelPressed passes false.
     */
    private fun cacheApi(isNeedDisplayHome: Boolean = true) {
        val realm = App.instance.realmHelper.instance
        // Saved so the schedule callback can list the model classes and delete every Schedule
        // object before writing new ones.
        val config = realm.configuration
        apiViewModel.getChannels(ChannelsCacheHandler(isNeedDisplayHome, this), ChannelsReadHandler(isNeedDisplayHome, this))
        // On success the districts are cached, and the stream chosen for currentRadioType becomes
        // both the current and the default stream quality.
        apiViewModel.getDistricts({
            App.instance.realmHelper.cacheDistricts(it)
            App.currentStreamQuality = getDefaultStreamQuality(App.instance.realmHelper.districtToRealmModel(it).realmDistrictRealms!!, it.defaultId.toString())
            App.defaultStreamQuality = App.currentStreamQuality
            App.defaultID = it.defaultId.toString()
        }, ReadDistrictsHandler)
        apiViewModel.getChannelsDetailss(CacheChannelsDetailsHandler, ReadChannelsDetailsHandler)
        // Old schedules are deleted first, so entries for days that are no longer today, tomorrow
        // or yesterday do not build up.
        apiViewModel.getAllPrograms({ it ->
            // cache process
            // cleaning old schedule
            App.instance.realmHelper.instance.executeTransaction { realm ->
                config.realmObjectClasses.forEach {
                    if (it == Schedule::class.java) realm.delete(it)
                }
            }
            // cache new schedule
            val temp = ArrayList<Schedule>()
            // Each station list is tagged with the suffix of its field name and the day, and its
            // id gets that suffix appended; for example id "105" in x33 becomes "105*33", so the
            // same program id can exist under several stations.
            it.today.x31.forEach { schedule ->
                schedule.stationId = "31"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x31)

            it.today.x32.forEach { schedule ->
                schedule.stationId = "32"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x32)
            it.today.x33.forEach { schedule ->
                schedule.stationId = "33"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x33)
            it.today.x34.forEach { schedule ->
                schedule.stationId = "34"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x34)
            it.today.x35.forEach { schedule ->
                schedule.stationId = "35"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x35)
            it.today.x36.forEach { schedule ->
                schedule.stationId = "36"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x36)
            it.today.x37.forEach { schedule ->
                schedule.stationId = "37"
                schedule.data = getToday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.today.x37)

            // Tomorrow's lists are tagged the same way, with getTomorrow() as the date.
            it.tomorrow.x31.forEach { schedule ->
                schedule.stationId = "31"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x31)
            it.tomorrow.x32.forEach { schedule ->
                schedule.stationId = "32"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x32)
            it.tomorrow.x33.forEach { schedule ->
                schedule.stationId = "33"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x33)
            it.tomorrow.x34.forEach { schedule ->
                schedule.stationId = "34"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x34)
            it.tomorrow.x35.forEach { schedule ->
                schedule.stationId = "35"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x35)
            it.tomorrow.x36.forEach { schedule ->
                schedule.stationId = "36"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x36)
            it.tomorrow.x37.forEach { schedule ->
                schedule.stationId = "37"
                schedule.data = getTomorrow()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.tomorrow.x37)

            // Yesterday's lists are tagged the same way, with getYesterday() as the date.
            it.yesterday.x31.forEach { schedule ->
                schedule.stationId = "31"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x31)
            it.yesterday.x32.forEach { schedule ->
                schedule.stationId = "32"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x32)
            it.yesterday.x33.forEach { schedule ->
                schedule.stationId = "33"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x33)
            it.yesterday.x34.forEach { schedule ->
                schedule.stationId = "34"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x34)
            it.yesterday.x35.forEach { schedule ->
                schedule.stationId = "35"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x35)
            it.yesterday.x36.forEach { schedule ->
                schedule.stationId = "36"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x36)
            it.yesterday.x37.forEach { schedule ->
                schedule.stationId = "37"
                schedule.data = getYesterday()
                schedule.id = "${schedule.id}*${schedule.stationId}"
            }
            temp.addAll(it.yesterday.x37)

            // store the schedule on the UI thread
            runOnUiThread {
                // The tagged schedules for all three days are written in one call, on the UI
                // thread.
                App.instance.realmHelper.cacheSchedule(temp)
            }
        }, IgnoreStringHandler)
    }

    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        // On losing the connection, cached channel details, channels and districts are reloaded;
        // regaining it does nothing here.
        if (!isConnected) {
            App.instance.realmHelper.readChannelsDetails()
            App.instance.realmHelper.readChannels()
            App.instance.realmHelper.readDistricts()
            // Home is shown only when no fragment or one fragment is present, so a deeper screen
            // the user opened stays in place.
            if (supportFragmentManager.fragments.size == 0 || supportFragmentManager.fragments.size == 1) {
                navigation.displayHome(false)
            }
        }
    }

}
