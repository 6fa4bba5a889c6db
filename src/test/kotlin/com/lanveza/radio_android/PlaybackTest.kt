/*
 * Drives real playback through the UI: each test registers an MP3 decoder, clears the player
 * statics, builds MainActivity and waits for home, then taps cards, station pages, the player
 * sheet and the media notification while polling ExoPlayer's state. Most checks compare the end of
 * the current media item's URI with expected stream paths, or read the icon resource a view was
 * drawn from. Helpers find fragments by visibility across the whole fragment tree, pick rows of
 * horizontal lists by their text and play the schedule's recording of yesterday, and the media
 * service is created and started by the test as the system would.
 */
package com.lanveza.radio_android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.gson.JsonParser
import com.lanveza.radio_android.adapters.SliderDetailsStationFragment
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.extensions.isFavorite
import com.lanveza.radio_android.fragments.ClassicFragment
import com.lanveza.radio_android.fragments.InfoFragment
import com.lanveza.radio_android.fragments.ProminRadioFragment
import com.lanveza.radio_android.fragments.StreamRadioFragment
import com.lanveza.radio_android.fragments.TalesFragment
import com.lanveza.radio_android.fragments.UkrainianRadioFragment
import com.lanveza.radio_android.fragments.slider.RadioStationsPickerFragment
import com.lanveza.radio_android.fragments.tabs.ScheduleFragment
import com.lanveza.radio_android.services.ACTION_RELEASE
import com.lanveza.radio_android.services.MediaService
import com.lanveza.radio_android.utils.MainPlayerView
import java.io.IOException
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PlaybackTest : AppTest() {
    /**
     * Set in start before each test.
     */
    private lateinit var a: MainActivity

    @Before
    fun start() {
        // The decoder and the cleared statics must be in place before the activity builds its
        // player, which then finds both.
        AudioDecoder.register()
        AudioDecoder.freshProcess()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Granted after the build but before any playback, so later notifications can post.
        shadowOf(App.instance).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Home is ready once channels and districts are loaded, its name shows text and the first
        // card has a view.
        waitFor { App.instance.realmHelper.run { channels.value != null && districts.value != null } &&
            home()?.view?.findViewById<TextView>(R.id.name)?.text?.isNotEmpty() == true && card(0)?.view != null }
    }

    /** Runs the main looper, its clock moving on, until [done]; ExoPlayer plays on its own thread. */
    private fun waitFor(ms: Long = 20000, done: () -> Boolean) =
        assertTrue(StandIn.idleUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() })

    private fun api(path: String) = JsonParser.parseString(URL(StandIn.server.url() + path).readText()).asJsonObject["data"]
    /**
     * The first fragment in tree order that is both visible and resumed, or null.
     */
    private inline fun <reified T : Fragment> shown(): T? =
        all(a.supportFragmentManager).filterIsInstance<T>().firstOrNull { it.isVisible && it.isResumed }
    private fun home() = shown<RadioStationsPickerFragment>()
    /**
     * The home page's StreamRadioFragment card whose type matches, or null.
     */
    private fun card(type: Int) = home()?.childFragmentManager?.fragments?.filterIsInstance<StreamRadioFragment>()?.firstOrNull { it.type == type }
    private fun Fragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun ImageView.icon() = shadowOf(drawable).createdFromResId
    /**
     * With no media item this gives the text null, as Kotlin's toString does for null.
     */
    private fun uri() = MediaPlayer.player.currentMediaItem?.localConfiguration?.uri.toString()
    /**
     * playing("") accepts any URI, since every string ends with the empty one.
     */
    private fun playing(end: String) = MediaPlayer.player.playWhenReady && MediaPlayer.player.playbackState == Player.STATE_READY && uri().endsWith(end)
    /**
     * Stopped means either not set to play or back to idle, so a pause and a stop both count.
     */
    private fun stopped() = !MediaPlayer.player.playWhenReady || MediaPlayer.player.playbackState == Player.STATE_IDLE

    /** Taps the row of a horizontal strip (districts, qualities) that shows [text]. */
    private fun Fragment.pick(list: Int, text: String) {
        val rv = requireView().findViewById<RecyclerView>(list)
        // Only rows laid out as children are searched, so the wait lasts until the row with the
        // text is bound.
        waitFor { (0 until rv.childCount).any { texts(rv.getChildAt(it)).contains(text) } }
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).contains(text) }.performClick()
    }

    /** The station screen as a tap on the first home card opens it, swiped to [page]. */
    private fun openStation(page: Int) {
        val districts = App.instance.realmHelper.districts.value
        // The districts are taken before the tap, so the wait can see them replaced.
        card(0)!!.tap(R.id.photo)
        // Opening a station refreshes the districts, which resets the quality: picks come after that.
        waitFor { App.instance.realmHelper.districts.value !== districts && shown<SliderDetailsStationFragment>()?.view?.findViewById<ViewPager>(R.id.viewPager)?.adapter != null }
        shown<SliderDetailsStationFragment>()!!.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = page
    }

    @Test
    fun homeCardPlaysAndStopsItsStationAndTheExtraButtonsOpenTheirStations() {
        card(0)!!.tap(R.id.containerPlayPause)
        // Both must hold: the stream plays and the card's station screen is shown.
        waitFor { playing("/kyiv/31.mp3") && shown<UkrainianRadioFragment>() != null }
        a.onBackPressed()
        waitFor { card(0)?.view != null }
        val icon = card(0)!!.requireView().findViewById<ImageView>(R.id.playPause)
        // Back on home, the card shows pause while its station plays.
        assertEquals(R.drawable.ic_pause_small, icon.icon())
        card(0)!!.tap(R.id.containerPlayPause)
        waitFor { stopped() }
        // A second tap on the card stops it and turns its icon to play.
        assertEquals(R.drawable.ic_play_small, icon.icon())
        card(0)!!.tap(R.id.containerPlayPause)
        waitFor { playing("/kyiv/31.mp3") && shown<UkrainianRadioFragment>() != null }
        a.onBackPressed()
        waitFor { home() != null }
        home()!!.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        // The classic button shows only once page 2 is current.
        waitFor { home()!!.requireView().findViewById<View>(R.id.classic_button).visibility == View.VISIBLE }
        home()!!.tap(R.id.classic_button)
        waitFor { shown<ClassicFragment>() != null }
    }

    @Test
    fun stationScreenPlaysSwitchesDistrictAndQualityKeepsThemAndShowsTheIcyTitle() {
        val onAir = api("radio/onair").asJsonObject["32"].asJsonObject["title"].asString
        openStation(1)
        // The station page must first show the on-air title of its own station from the API.
        waitFor { shown<ProminRadioFragment>()?.let { onAir in texts(it.requireView()) } == true }
        val station = shown<ProminRadioFragment>()!!
        station.tap(R.id.control)
        waitFor { playing("/kyiv/32.mp3") }
        // While playing, the description must hold that same title.
        waitFor { station.requireView().findViewById<TextView>(R.id.description).text == onAir }
        station.pick(R.id.recyclerView, "Львів")
        waitFor { playing("/lviv/32.mp3") }
        station.pick(R.id.rvQuality, "MP3 HQ")
        waitFor { playing("/lviv/32-hq.mp3") }
        // Stopping and playing again must keep the picked district and quality.
        station.tap(R.id.control)
        waitFor { stopped() }
        station.tap(R.id.control)
        waitFor { playing("/lviv/32-hq.mp3") }
    }

    @Test
    fun stationScreenBackFromTheStackShowsItsPagesAndTheirPlayIcon() {
        openStation(0)
        // Another screen goes on the stack, so back must rebuild the station screen's pages.
        a.navigation.display(InfoFragment())
        waitFor { shown<InfoFragment>() != null }
        a.onBackPressed()
        waitFor { shown<SliderDetailsStationFragment>()?.view?.findViewById<ViewPager>(R.id.viewPager)?.adapter != null &&
            shown<UkrainianRadioFragment>() != null }
        val station = shown<UkrainianRadioFragment>()!!
        station.tap(R.id.control)
        waitFor { playing("/kyiv/31.mp3") }
        // The rebuilt page's play icon must follow playback.
        assertEquals(R.drawable.ic_pause_small, station.requireView().findViewById<ImageView>(R.id.playPause).icon())
    }

    @Test
    fun homePagesStepDownEvenlyOnBothSidesOfTheChosenOne() {
        home()!!.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        waitFor { home()!!.requireView().findViewById<View>(R.id.classic_button).visibility == View.VISIBLE }
        // The elevation of each card's radioView, by card type.
        val depth = { type: Int -> card(type)!!.requireView().findViewById<View>(R.id.radioView).translationZ }
        // With page 2 chosen, cards one step away on each side match, and so do cards two steps
        // away.
        assertEquals(depth(1), depth(3))
        assertEquals(depth(0), depth(4))
        // Elevation rises toward the chosen card: 0 below 1 below 2.
        assertTrue(depth(0) < depth(1) && depth(1) < depth(2))
    }

    @Test
    fun aStreamErrorTriesTheNextMirrorsThenTheDefaultDistrict() {
        openStation(0)
        waitFor { shown<UkrainianRadioFragment>() != null }
        val station = shown<UkrainianRadioFragment>()!!
        pickAFailingStreamAndSeeItFallBack(station)
    }

    /**
     * Lviv plays; then its HQ stream and both its mirrors fail at the stand-in and HQ is picked:
     * each mirror is tried in turn, then the default district's own stream, not one of its mirrors.
     */
    private fun pickAFailingStreamAndSeeItFallBack(station: Fragment) {
        val failed = mutableListOf<String>()
        station.pick(R.id.recyclerView, "Львів")
        waitFor { playing("/lviv/31.mp3") }
        val down = listOf("/audio/live/lviv/31-hq.mp3", "/audio/live/lviv-m1/31-hq.mp3", "/audio/live/lviv-m2/31-hq.mp3")
        // The HQ stream of Lviv and its two mirrors fail from here on.
        StandIn.server.failing += down
        station.pick(R.id.recyclerView, "Львів")
        // Added after the picks, so only load errors of the HQ switch are recorded.
        MediaPlayer.player.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadError(t: AnalyticsListener.EventTime, i: LoadEventInfo, d: MediaLoadData, e: IOException, c: Boolean) {
                failed += i.uri.path!!
            }
        })
        station.pick(R.id.rvQuality, "MP3 HQ")
        // Three failures and the fallback need more time than the default wait.
        waitFor(60000) { playing("/kyiv/31.mp3") }
        // In order and without other paths: each mirror failed in turn, and the default district's
        // stream did not fail.
        assertEquals(down, failed.distinct())
    }

    @Test
    fun aStationPageSwipedAwayAndBackHandlesAStreamErrorOnce() {
        openStation(0)
        waitFor { shown<UkrainianRadioFragment>() != null }
        val station = shown<UkrainianRadioFragment>()!!
        // Two pages on, the pager takes the page's view away; back again, the page makes a new one.
        val pager = shown<SliderDetailsStationFragment>()!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = 1
        pager.currentItem = 2
        waitFor { station.view == null }
        pager.currentItem = 1
        pager.currentItem = 0
        // The same fragment instance comes back, with a new view.
        waitFor { shown<UkrainianRadioFragment>() === station }
        pickAFailingStreamAndSeeItFallBack(station)
    }

    @Test
    fun aStationPageRestoredWithTheActivityListsItsDistricts() {
        openStation(0)
        waitFor { shown<UkrainianRadioFragment>() != null }
        // The restored page counts its districts as it starts, before the new window is shown.
        val districts = mutableListOf<Int>()
        val started = object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
                // Counts the districts the page's list holds at the moment it starts.
                if (f is UkrainianRadioFragment) districts += f.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount
            }
        }
        // Registered for the activity that recreate builds, so the fragment callbacks are in place
        // before its fragments start.
        App.instance.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) {
                (activity as MainActivity).supportFragmentManager.registerFragmentLifecycleCallbacks(started, true)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        a.recreate()
        waitFor { districts.isNotEmpty() }
        // The first count is taken at the restored page's start, and it must not be empty.
        assertTrue(districts.first() > 0)
    }

    @Test
    fun aStreamThatGivesNoTitleLeavesTheStationDescription() {
        openStation(5)
        val tales = { shown<TalesFragment>() }
        // The page's qualities are loaded before the watcher is set, so their own text changes
        // come first.
        waitFor { (tales()?.requireView()?.findViewById<RecyclerView>(R.id.rvQuality)?.adapter?.itemCount ?: 0) > 0 }
        val station = tales()!!
        val texts = mutableListOf<String>()
        station.requireView().findViewById<TextView>(R.id.description).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Every text the description takes is recorded, not only the last one.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { texts += s.toString() }
            override fun afterTextChanged(s: Editable) {}
        })
        // The station's stream fails at the stand-in, so its title can't be read; playback falls back.
        StandIn.server.failing += "/audio/live/kyiv/36.mp3"
        station.tap(R.id.control)
        // Any URI counts, since the stream falls back to another one.
        waitFor(60000) { playing("") }
        // The list of texts is the failure message; the text null must never have been shown.
        assertTrue(texts.toString(), "null" !in texts)
    }

    @Test
    fun aStationRefreshesItsTitleWithOneTimerThatStopsWithItsScreen() {
        // Only live Timer threads, so ended timers do not count.
        val timers = { Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.startsWith("Timer-") }.toSet() }
        openStation(1)
        waitFor { shown<ProminRadioFragment>() != null }
        val station = shown<ProminRadioFragment>()!!
        // Taken after the station opens, so only timers from playback are counted.
        val before = timers()
        station.tap(R.id.control)
        waitFor { playing("/kyiv/32.mp3") }
        station.pick(R.id.recyclerView, "Львів")
        waitFor { playing("/lviv/32.mp3") }
        station.pick(R.id.rvQuality, "MP3 HQ")
        waitFor { playing("/lviv/32-hq.mp3") }
        // After three stream changes, exactly one new timer must be running.
        waitFor { (timers() - before).size == 1 }
        a.onBackPressed()
        // Leaving the station screen must end that timer.
        waitFor { home() != null && (timers() - before).isEmpty() }
    }

    /** Taps a recording of yesterday in the shown station's schedule; gives its place in the playlist. */
    private fun playYesterdaysRecording(): Int {
        // The first visible ScheduleFragment anywhere in the tree, or null.
        val schedule = { all(a.supportFragmentManager).firstOrNull { it is ScheduleFragment && it.isVisible } as ScheduleFragment? }
        waitFor { schedule()?.adapter?.getItems()?.isNotEmpty() == true }
        val rows = schedule()!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rows.scrollToPosition(0)
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        // Row 0 holds the yesterday button, which switches the schedule to yesterday's recordings.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.yesterday).performClick()
        // More than five rows means yesterday's list has replaced today's.
        waitFor { rows.adapter!!.itemCount > 5 }
        rows.scrollToPosition(3)
        waitFor { rows.findViewHolderForAdapterPosition(3) != null }
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        // The recording must be a podcast and play its quality stream.
        waitFor { App.nowPlaying.isPodCast() && playing(App.nowPlaying.qualityStream!!) }
        // Its index in the shared playlist, found by link; -1 if it is absent.
        return App.currentPodCastList.indexOfFirst { it.link == App.nowPlaying.qualityStream }
    }

    /** The system's part: it creates the service the app started and runs its start command. */
    private fun service(): MediaService = Robolectric.buildService(MediaService::class.java,
        shadowOf(App.instance).nextStartedService).create().startCommand(0, 1).get()

    /** The media notification as it shows; its buttons are tapped like the user's. */
    private fun notification(): View? = shadowOf(App.instance.getSystemService(NotificationManager::class.java)).getNotification(178)
        ?.bigContentView?.apply(App.instance, FrameLayout(App.instance))
    private fun notificationTap(id: Int) = notification()!!.findViewById<View>(id).performClick()
    private fun notificationText(id: Int) = notification()?.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun playerSheetOpensPlaysPausesSeeksStepsThroughThePlaylistAndKeepsFavourites() {
        openStation(0)
        val i = playYesterdaysRecording()
        val sheet = a.findViewById<MainPlayerView>(R.id.playerView)
        val list = App.currentPodCastList
        sheet.findViewById<View>(R.id.bottomPlayerView).performClick()
        waitFor { sheet.isOpened() }
        sheet.findViewById<View>(R.id.controlPodCastLarge).performClick()
        // The large control pauses only: play stays wanted, not reset.
        waitFor { !MediaPlayer.player.playWhenReady }
        sheet.findViewById<View>(R.id.controlPodCastLarge).performClick()
        waitFor { playing(list[i].link!!) }
        val bar = sheet.findViewById<SeekBar>(R.id.playerProgressSeekBar)
        waitFor { bar.max > 0 }
        // One step right with the D-pad moves the seek bar and so seeks the player.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // The bar counts seconds; the player's position, in ms over 1000, must be within one of
        // it.
        waitFor { bar.progress > 0 && MediaPlayer.player.currentPosition / 1000 in bar.progress - 1..bar.progress + 1 }
        sheet.findViewById<View>(R.id.forward).performClick()
        // Forward and backward step through the shared playlist by one.
        waitFor { playing(list[i + 1].link!!) }
        sheet.findViewById<View>(R.id.backward).performClick()
        waitFor { playing(list[i].link!!) }
        sheet.findViewById<View>(R.id.favorite).performClick()
        // The sheet's heart stores the current recording as a favourite.
        assertTrue(App.getRealm().isFavorite(list[i]))
        a.onBackPressed()
        // Back closes the sheet at once, without frames.
        assertTrue(!sheet.isOpened())
    }

    @Test
    fun notificationShowsWhatPlaysRefreshesItAndItsButtonsAct() {
        // The first item the API gives as now playing for the station.
        val now = api("radio/CurrentlyPlaying/31/").asJsonArray[0].asJsonObject
        card(0)!!.tap(R.id.containerPlayPause)
        waitFor { playing("/kyiv/31.mp3") }
        val service = service()
        // The notification is refreshed in time, so the wait allows 30 seconds.
        waitFor(30000) { notificationText(R.id.programName) == now["name"].asString }
        assertEquals(now["ch_name"].asString, notificationText(R.id.app_name))
        waitFor { notification()!!.findViewById<ImageView>(R.id.img).drawable != null }
        notificationTap(R.id.play)
        waitFor { stopped() && !App.nowPlaying.isPlaying }
        // After the notification's play tap pauses, its own button turns to play.
        assertEquals(R.drawable.icon_play_100x100px, notification()!!.findViewById<ImageView>(R.id.play).icon())
        notificationTap(R.id.play)
        waitFor { playing("/kyiv/31.mp3") }
        var reloads = 0
        MediaPlayer.player.addListener(object : Player.Listener {
            // Counts entries into buffering, the sign that the stream reloaded.
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_BUFFERING) reloads++ }
        })
        notificationTap(R.id.nextStream)
        // Next stream reloads the live stream, yet the same URL plays again.
        waitFor { reloads > 0 && playing("/kyiv/31.mp3") }
        val i = playYesterdaysRecording()
        val list = App.currentPodCastList
        // The next button shows only once a recording with a playlist plays.
        waitFor { notification()?.findViewById<View>(R.id.next)?.visibility == View.VISIBLE }
        notificationTap(R.id.next)
        waitFor { playing(list[i + 1].link!!) }
        notificationTap(R.id.previous)
        waitFor { playing(list[i].link!!) }
        notificationTap(R.id.close)
        // Close stops playback, ends the service by itself and removes every notification.
        waitFor { stopped() && MediaService.myService == null && shadowOf(service).isStoppedBySelf }
        assertEquals(0, shadowOf(App.instance.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun sheetsForwardShowsTheNextEpisodeInTheNotificationAndAStreamAfterItHasNoDuration() {
        openStation(0)
        val i = playYesterdaysRecording()
        val list = App.currentPodCastList
        service()
        waitFor(30000) { notificationText(R.id.programName) == list[i].title }
        val sheet = a.findViewById<MainPlayerView>(R.id.playerView)
        sheet.findViewById<View>(R.id.bottomPlayerView).performClick()
        waitFor { sheet.isOpened() }
        sheet.findViewById<View>(R.id.forward).performClick()
        waitFor { playing(list[i + 1].link!!) }
        // The step's notification refreshes are all due a second after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(list[i + 1].title, notificationText(R.id.programName))
        a.onBackPressed()
        // The station page's control switches from the recording back to the live stream.
        shown<UkrainianRadioFragment>()!!.tap(R.id.control)
        waitFor { App.nowPlaying.isLive() && MediaPlayer.player.isPlaying }
        // A live stream has no duration: the sheet's bar and end time show none.
        waitFor { sheet.findViewById<SeekBar>(R.id.playerProgressSeekBar).max == 0 &&
            sheet.findViewById<TextView>(R.id.durationTo).text.toString() == "00:00" }
    }

    @Test
    fun releaseStopsTheMediaServiceAndItsEndKeepsTheOtherSettings() {
        card(0)!!.tap(R.id.containerPlayPause)
        waitFor { playing("/kyiv/31.mp3") }
        // The colour set by playing the station must outlive the release.
        assertEquals(R.color.colorUkrainianRadioWidget, App.actualPrimaryColor)
        val service = service()
        waitFor { notification() != null }
        MediaPlayer.release()
        MediaService.release(App.instance)
        // The release intent is taken off the queue, skipping other starts, and given to the
        // service as its second start.
        service.onStartCommand(generateSequence { shadowOf(App.instance).nextStartedService }.first { it.action == ACTION_RELEASE }, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The system's part: the stopped service is destroyed.
        service.onDestroy()
        // After destruction the notification is gone and the static service reference is cleared.
        assertEquals(null, notification())
        assertEquals(null, MediaService.myService)
        assertEquals(R.color.colorUkrainianRadioWidget, App.actualPrimaryColor)
    }
}
