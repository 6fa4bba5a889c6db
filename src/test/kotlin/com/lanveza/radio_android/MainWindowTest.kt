/*
 * Tests MainActivity as the main window: start-up caching of channels, districts, on-air data and
 * three days of schedules, falling back to stored data, location-based streams, the toolbar stop,
 * the drawer and its screens, losing the network and the back key. Every started activity is kept
 * and torn down after the test unless it already was. Paths added to StandIn.server.failing make
 * requests fail, and AppTest clears them before each test. The drawer and player sheet move only
 * while drawn, so frames advances the clock and draws between steps.
 */
package com.lanveza.radio_android

import android.Manifest
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.gson.JsonParser
import com.lanveza.radio_android.adapters.SliderDetailsStationFragment
import com.lanveza.radio_android.core.MediaPlayer
import com.lanveza.radio_android.core.PlayerController
import com.lanveza.radio_android.extensions.getToday
import com.lanveza.radio_android.extensions.getTomorrow
import com.lanveza.radio_android.extensions.getYesterday
import com.lanveza.radio_android.fragments.DownloadedFragment
import com.lanveza.radio_android.fragments.FavoriteFragment
import com.lanveza.radio_android.fragments.InfoFragment
import com.lanveza.radio_android.fragments.NoInternetFragment
import com.lanveza.radio_android.fragments.slider.RadioStationsPickerFragment
import com.lanveza.radio_android.fragments.tabs.ScheduleFragment
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.DistrictsRealm
import com.lanveza.radio_android.model.NewStreamsResponse
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.model.StreamsDetails
import com.lanveza.radio_android.realm.RealmHelper
import com.lanveza.radio_android.services.MediaService
import com.lanveza.radio_android.utils.MainPlayerView
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class MainWindowTest : AppTest() {
    /**
     * Read on each use, so it is the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched once, on first use; tests touch it before they add failing paths, so the fetch of
     * /radio/onair is not among the failing ones.
     */
    private val onAir by lazy {
        JsonParser.parseString(URL(StandIn.server.url() + "radio/onair").readText())
            .asJsonObject["data"].asJsonObject["31"].asJsonObject["title"].asString
    }

    private val started = ArrayList<ActivityController<MainActivity>>()

    @After
    fun endActivities() {
        // Tests that destroy their activity themselves leave it destroyed, and those are skipped.
        started.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().visible().also { started += it }

    private fun startHome(): MainActivity {
        onAir
        val activity = start().get()
        assertTrue(StandIn.idleUntil { onAir in texts(activity.window.decorView) })
        return activity
    }

    private fun screen(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.container)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The host draws no frames; the drawer and the sheet move only while drawn. */
    private fun frames(a: MainActivity) = repeat(30) { idle(20); a.window.decorView.draw(Canvas()) }

    @Test
    fun closingTheMainWindowEndsItsWidgetTimer() {
        // java.util.Timer threads are named Timer- followed by a number.
        val timers = { Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet() }
        // Taken before the start, so timers left by earlier tests are not counted as the window's
        // own.
        val before = timers()
        val window = start()
        val ours = timers() - before
        assertTrue(ours.isNotEmpty())
        window.pause().stop().destroy()
        // Waits up to 5000 ms for every timer the window started to end.
        assertTrue(StandIn.idleUntil(5000) { ours.none { it.isAlive } })
    }

    @Test
    fun startupStoresChannelsDistrictsOnAirAndThreeDaySchedule() {
        startHome()
        val realm = App.getRealm()
        val days = listOf(getYesterday(), getToday(), getTomorrow())
        // Seven station ids times three days give 21 pairs; the set must match exactly, none
        // missing and none extra.
        val all = (31..37).flatMap { st -> days.map { "$st" to it } }.toSet()
        assertTrue(StandIn.idleUntil {
            realm.where(Schedule::class.java).findAll().map { it.stationId to it.data }.toSet() == all
        })
        assertNotNull(realm.where(Channels::class.java).findFirst())
        assertNotNull(realm.where(DistrictsRealm::class.java).findFirst())
        assertNotNull(realm.where(StreamsDetails::class.java).findFirst())
    }

    @Test
    fun startupFallsBackToStoredDataWhenRequestsFail() {
        // Read before the failing paths are set, as /radio/onair is among them.
        onAir
        val first = start()
        val realm = App.getRealm()
        // The first start must have stored all three kinds of data before it is destroyed.
        assertTrue(StandIn.idleUntil {
            realm.where(Channels::class.java).findFirst() != null && realm.where(DistrictsRealm::class.java).findFirst() != null &&
                realm.where(StreamsDetails::class.java).findFirst() != null
        })
        first.pause().stop().destroy()
        StandIn.server.failing += listOf("/radio/streams", "/radio/onair", "/radio/SchelduleAllChanels", "/get_districts.php")
        // a new start: the data on disk, nothing read yet
        App.instance.realmHelper = RealmHelper().apply { init(app) }
        startHome()
        val helper = App.instance.realmHelper
        // Both must be filled although every one of their requests fails.
        assertTrue(StandIn.idleUntil { helper.channels.value != null && helper.districts.value != null })
    }

    @Test
    fun aStationScreenWaitingForItsDetailsTakesThePlayersPause() {
        // With the on-air request failing, the station screen opened below keeps waiting for its
        // details.
        StandIn.server.failing += "/radio/onair"
        val a = start().get()
        assertTrue(StandIn.idleUntil { App.instance.realmHelper.channels.value != null })
        val episode = JsonParser.parseString(URL(StandIn.server.url() + "radio/episodes/3101").readText())
            .asJsonObject["data"].asJsonArray[0].asJsonObject
        // Only link and title are set; the rest of the PodCast stays null.
        val podCast = PodCast().apply { link = episode["link"].asString; title = episode["title"].asString }
        a.playPodCast(podCast, arrayListOf(podCast))
        a.onChannelPressed(0)
        assertTrue(StandIn.idleUntil { screen(a) is SliderDetailsStationFragment })
        // The player's control must pause the episode even while the station screen waits.
        a.findViewById<View>(R.id.playerView).findViewById<View>(R.id.control).performClick()
        assertFalse(App.nowPlaying.isPlaying)
    }

    private fun streamsAfterStart(): String? {
        startHome()
        // The wait is not asserted; a missing record gives null, which the caller's comparison
        // then rejects.
        StandIn.idleUntil { App.getRealm().where(NewStreamsResponse::class.java).findFirst() != null }
        return App.getRealm().where(NewStreamsResponse::class.java).findFirst()?.district
    }

    @Test
    fun locationFixStoresTheStreamsOfItsDistrict() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The last known GPS fix; the test expects the streams stored after start to be those of
        // Львів.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.84; longitude = 24.03; time = System.currentTimeMillis()
        })
        assertEquals("Львів", streamsAfterStart())
    }

    @Test
    fun locationFailureStoresTheDefaultStreams() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // With both providers off there is no fix, and the stored streams must be those of Київ.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals("Київ", streamsAfterStart())
    }

    private fun playThenStop() {
        val a = startHome()
        a.findViewById<View>(R.id.containerPlayPause).performClick()
        // The tap starts playback at once, before the service is created.
        assertTrue(App.nowPlaying.isPlaying)
        // the system starts the service the player asked for
        Robolectric.buildService(MediaService::class.java).create()
        val stop = a.findViewById<View>(R.id.toolbarStop)
        assertTrue(stop.isShown)
        stop.performClick()
        // The stop must end the service, then leave nothing playing, the controller's state
        // STOPPED and a stop request for MediaService on the queue.
        assertTrue(StandIn.idleUntil { MediaService.myService == null })
        assertFalse(App.nowPlaying.isPlaying)
        assertEquals(MediaPlayer.Companion.State.STOPPED, PlayerController.getCurrentState())
        assertEquals(MediaService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun toolbarStopStopsTheLiveStream() = playThenStop()

    @Test
    fun toolbarStopStopsEvenWhenTheChannelsRequestFails() {
        // The channels request fails, yet the stop must still work.
        StandIn.server.failing += "/radio/streams"
        playThenStop()
    }

    @Test
    fun drawerOpensEachScreenAndHighlightsTheStation() {
        val a = startHome()
        val drawer = a.findViewById<DrawerLayout>(R.id.drawerLayout)
        a.findViewById<View>(R.id.toolbarNavButton).performClick()
        // Frames are drawn after each tap, or the drawer would not move and isDrawerOpen would not
        // change.
        frames(a)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        a.findViewById<View>(R.id.closeDrawer).performClick()
        frames(a)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        listOf(
            R.id.drawerRadioWorldwide to SliderDetailsStationFragment::class.java,
            R.id.drawerFavorite to FavoriteFragment::class.java,
            R.id.drawerDownloaded to DownloadedFragment::class.java,
            R.id.drawerMain to RadioStationsPickerFragment::class.java,
            R.id.drawerInfo to InfoFragment::class.java
        ).forEach { (row, shown) ->
            a.findViewById<View>(R.id.toolbarNavButton).performClick()
            frames(a)
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            a.findViewById<View>(row).performClick()
            frames(a)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            // The row must close the drawer and put the given fragment class in R.id.container.
            assertEquals(shown, screen(a)?.javaClass)
            if (row == R.id.drawerRadioWorldwide) {
                // For the worldwide row, the screen is of type 3 and its slider takes the
                // worldwide colour.
                assertEquals(3, (screen(a) as SliderDetailsStationFragment).type)
                assertEquals(ContextCompat.getColor(a, R.color.colorWorldwideRadio),
                    (a.findViewById<View>(R.id.sliderRadioWorldwide).background as ColorDrawable).color)
            }
        }
    }

    @Test
    fun offlineOnAStationScreenShowsStoredDataAndTheNoInternetScreen() {
        val a = startHome()
        a.findViewById<View>(R.id.toolbarNavButton).performClick()
        frames(a)
        a.findViewById<View>(R.id.drawerRadioWorldwide).performClick()
        frames(a)
        // Searched across nested fragments, since the schedule sits inside the station screen.
        assertTrue(StandIn.idleUntil { all(a.supportFragmentManager).any { it is ScheduleFragment && it.view != null } })
        // No active network, and the broadcast tells the app, as the system would on a lost
        // connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Offline, the app goes back to the station picker, which still shows the stored on-air
        // title.
        assertTrue(StandIn.idleUntil { screen(a) is RadioStationsPickerFragment && onAir in texts(a.window.decorView) })
        // the schedule's delayed offline task runs after its view is gone
        idle(2000)
        assertTrue(onAir in texts(a.window.decorView))
        a.findViewById<View>(R.id.toolbarNavButton).performClick()
        frames(a)
        a.findViewById<View>(R.id.drawerInfo).performClick()
        frames(a)
        // Info needs the network, so the drawer shows NoInternetFragment in its place.
        assertEquals(NoInternetFragment::class.java, screen(a)?.javaClass)
    }

    @Test
    fun backCollapsesThePlayerThenLeavesTheScreenThenTheApp() {
        val a = startHome()
        // Playing from home also opens the station screen.
        a.findViewById<View>(R.id.containerPlayPause).performClick()
        assertTrue(StandIn.idleUntil { screen(a) is SliderDetailsStationFragment })
        a.findViewById<View>(R.id.bottomPlayerView).performClick()
        frames(a)
        assertTrue(a.findViewById<MainPlayerView>(R.id.playerView).isOpened())
        // The first back only collapses the player sheet and keeps the station screen.
        a.onBackPressed()
        frames(a)
        assertFalse(a.findViewById<MainPlayerView>(R.id.playerView).isOpened())
        assertTrue(screen(a) is SliderDetailsStationFragment)
        a.onBackPressed()
        // The second back leaves the station screen for the picker.
        assertTrue(StandIn.idleUntil { screen(a) is RadioStationsPickerFragment })
        a.onBackPressed()
        // The third back, on the picker, finishes the activity.
        assertTrue(a.isFinishing)
    }
}
