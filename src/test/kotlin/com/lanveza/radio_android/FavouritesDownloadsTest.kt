/*
 * Runs favourites and downloads end to end on MainActivity: an episode is played from a
 * programme's list, stored through the player's heart or download button, and the app is then
 * restarted by closing the Realm and building a new RealmHelper, so the drawer's screens show what
 * was read back from the file. Downloads run only when the test takes DownloadService's intent
 * from the started-services queue and builds the service with it. The checks read the Realm, the
 * last posted notification, the file on disk, the players' icons and the rows of the current
 * screen's list.
 */
package com.lanveza.radio_android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.lanveza.radio_android.constants.TYPE_DOWNLOADED_PODCAST
import com.lanveza.radio_android.extensions.isDownloaded
import com.lanveza.radio_android.extensions.readDownloaded
import com.lanveza.radio_android.extensions.readFavorite
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.network.getEpisodes
import com.lanveza.radio_android.realm.RealmHelper
import com.lanveza.radio_android.services.DownloadService
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class FavouritesDownloadsTest : AppTest() {
    /**
     * A getter, so each use reads App.instance of the current test rather than the one of a test
     * before.
     */
    private val app get() = App.instance

    /** Started, and on the home screen that the start-up caching shows once the channels arrive. */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().visible().also {
            // The home screen is shown only after the start-up caching has the channels, so the
            // wait comes before the idle.
            assertTrue(StandIn.idleUntil { app.realmHelper.channels.value != null })
            idle()
        }

    /**
     * Advances the main looper's clock by two seconds, running every task due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** A programme's episodes from the stand-in, played as the episodes screen does on a tap. */
    private fun playEpisode(a: MainActivity, change: (PodCast) -> Unit = {}): PodCast {
        // The callback sets the list and the poll reads it, so the wait ends once the answer is
        // in.
        val got = AtomicReference<List<PodCast>>()
        getEpisodes("3101", { got.set(it) }, {})
        assertTrue(StandIn.idleUntil { got.get() != null })
        // The copy is an ArrayList, and change runs on every episode before it is played, so a
        // test can rewrite the links; the first episode plays with the whole list as its playlist.
        val episodes = ArrayList(got.get()).onEach(change)
        a.playPodCast(episodes[0], episodes)
        idle()
        return episodes[0]
    }

    /**
     * Looked up inside the player view, because the list rows hold the same ids, such as favorite
     * and download.
     */
    private fun player(a: MainActivity, id: Int): ImageView = a.findViewById<View>(R.id.playerView).findViewById(id)

    private fun drawer(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The screen in R.id.container; the wait fails the test if its list never gets a child,
     * otherwise the first row is given.
     */
    private fun row(a: MainActivity): View {
        val list = a.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(StandIn.idleUntil { list.childCount > 0 })
        return list.getChildAt(0)
    }

    private fun itemCount(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.container)!!
        .requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount

    /**
     * The resource id the drawable was created from, compared with R.drawable ids.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /**
     * Each call takes intents off the started-services queue until one is for DownloadService, so
     * the intent is consumed; with none queued, first throws.
     */
    private fun startedDownload(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == DownloadService::class.java.name }

    /** The host's part: runs the DownloadService the app asked for. */
    private fun runDownload() {
        // Create and then startCommand, with flags 0 and start id 1, as the system would run it.
        Robolectric.buildService(DownloadService::class.java, startedDownload()).create().startCommand(0, 1)
    }

    /**
     * The last posted notification, or null when none is posted.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** The app started again: the activity ends, the Realm is opened anew and read from its file. */
    private fun restart(c: ActivityController<MainActivity>): MainActivity {
        // The activity is torn down before its Realm is closed, and the new RealmHelper is set up
        // before start, so the next screens read only what was written to the file.
        c.pause().stop().destroy()
        App.getRealm().close()
        app.realmHelper = RealmHelper().apply { init(app) }
        return start().get()
    }

    @Test
    fun playersHeartStoresAFavouriteThatIsListedPlayedDownloadedAndRemoved() {
        val c = start()
        val episode = playEpisode(c.get())
        // The heart stores the playing episode as a favourite; the restart then shows whether it
        // was written to the file.
        player(c.get(), R.id.favorite).performClick()
        val a = restart(c)
        drawer(a, R.id.drawerFavorite)
        val row = row(a)
        assertEquals(episode.title, row.findViewById<TextView>(R.id.name).text.toString())

        row.findViewById<View>(R.id.download).performClick()
        // The download button only asks for the service; the intent's extra must carry the
        // episode's link.
        assertTrue(startedDownload().getStringExtra(DownloadService.EXTRA_REALM_POD_CAST)!!.contains(episode.link!!))

        row.findViewById<View>(R.id.clickableContainer).performClick()
        idle()
        assertEquals(episode.link, App.nowPlaying.realmPodCast?.streamUrl)
        // Playing a stored favourite must also turn the player's heart on.
        assertEquals(R.drawable.favorited, icon(player(a, R.id.favorite)))

        row.findViewById<View>(R.id.delete).performClick()
        idle()
        // Deleting the row must turn the heart off, empty the Realm's favourites and the list, all
        // three.
        assertEquals(R.drawable.add_favorite, icon(player(a, R.id.favorite)))
        assertTrue(App.getRealm().readFavorite().isEmpty())
        assertEquals(0, itemCount(a))
    }

    @Test
    fun downloadedEpisodeIsStoredAndTheDownloadsScreenPlaysTogglesAndDeletesIt() {
        val c = start()
        val episode = playEpisode(c.get())
        player(c.get(), R.id.download).performClick()
        runDownload()
        // The download runs off the main thread, so the Realm is polled until the episode is
        // stored.
        assertTrue(StandIn.idleUntil { App.getRealm().readDownloaded().isNotEmpty() })
        assertEquals(app.getString(R.string.download_success), title(notification()))
        assertEquals(ContextCompat.getColor(app, App.actualPrimaryColor), notification()!!.color)
        // The file is named by the link's last path segment: a link ending in /abc.mp3 gives
        // abc.mp3 in filesDir.
        val file = File(app.filesDir, episode.link!!.substringAfterLast('/'))
        // The stored size must equal the bytes fetched from the same link, so the file was written
        // in full.
        assertEquals(URL(episode.link).readBytes().size.toLong(), file.length())

        val a = restart(c)
        drawer(a, R.id.drawerDownloaded)
        val row = row(a)
        assertEquals(episode.title, row.findViewById<TextView>(R.id.name).text.toString())

        row.findViewById<View>(R.id.clickableContainer).performClick()
        idle()
        // Playback from the downloads screen is of the downloaded type, not the stream.
        assertEquals(TYPE_DOWNLOADED_PODCAST, App.nowPlaying.type)

        row.findViewById<View>(R.id.favorite).performClick()
        // The row's heart on the downloads screen stores a favourite too, with the episode's
        // title.
        assertEquals(listOf(episode.title), App.getRealm().readFavorite().map { it.title })

        row.findViewById<View>(R.id.delete).performClick()
        idle()
        assertTrue(App.getRealm().readDownloaded().isEmpty())
        assertEquals(0, itemCount(a))
    }

    @Test
    fun failedDownloadShowsTheFailureAndMarksNothing() {
        val a = start().get()
        // The stand-in has no episode 0: it answers 404.
        val episode = playEpisode(a) { it.link = StandIn.server.url() + "audio/episodes/0.mp3" }
        player(a, R.id.download).performClick()
        runDownload()
        assertTrue(StandIn.idleUntil { title(notification()) == app.getString(R.string.download_failed) })
        // After the failure is shown, the remaining tasks run before the Realm is checked, so a
        // late marking would be seen.
        idle()
        assertFalse(App.getRealm().isDownloaded(episode))
    }

    @Test
    fun infoScreenShowsTheAboutTextFromTheApi() {
        val a = start().get()
        // The expected text is the API's data field, read straight from the server.
        val about = JsonParser.parseString(URL(StandIn.server.url() + "radio/aboutAPP").readText())
            .asJsonObject["data"].asString
        drawer(a, R.id.drawerInfo)
        assertTrue(StandIn.idleUntil {
            // The WebView may not exist yet, so a missing one counts as not loaded and the poll
            // goes on.
            a.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } == about
        })
    }
}
