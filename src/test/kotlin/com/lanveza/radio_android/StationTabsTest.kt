/*
 * Drives MainActivity under Robolectric against the HTTP server held by StandIn, through the
 * schedule, programmes and hosts tabs of the stations that the tests pair with channel types 0 and
 * 5. Expected values are read from the same server through api, so each test checks the screens
 * against what the app was served. Every wait for a network answer goes through waitFor, which
 * pumps the main looper and advances its clock until a condition holds, or else fails the test.
 * Fragments are found by type and stationId among the visible fragments, and taps go through
 * RecyclerView holders, so a row must be laid out before it can be tapped.
 */
package com.lanveza.radio_android

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.arch.core.internal.SafeIterableMap
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonParser
import com.lanveza.radio_android.adapters.LeadersRecyclerAdapter
import com.lanveza.radio_android.extensions.getToday
import com.lanveza.radio_android.extensions.getTomorrow
import com.lanveza.radio_android.extensions.getYesterday
import com.lanveza.radio_android.fragments.EpisodesFragment
import com.lanveza.radio_android.fragments.SearchLeadersFragment
import com.lanveza.radio_android.fragments.SearchProgramsFragment
import com.lanveza.radio_android.fragments.tabs.LeadersFragment
import com.lanveza.radio_android.fragments.tabs.ProgramsFragment
import com.lanveza.radio_android.fragments.tabs.ScheduleFragment
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.mvvm.ViewModelSchedule
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The 800dp screen height sets how many rows are laid out at once, which the tap helpers, the
 * scroll-to-top waits and the list-ends-first case of the schedule test depend on.
 */
@Config(qualifiers = "h800dp")
class StationTabsTest : AppTest() {
    /**
     * Each poll first advances the main looper's clock by 100 ms, so delayed posts run as well as
     * ready ones; the result is asserted, failing the test when done is still false after ms (15 s
     * by default).
     */
    private fun waitFor(ms: Long = 15000, done: () -> Boolean) =
        assertTrue(StandIn.idleUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() })

    /**
     * Reads the endpoint straight over HTTP and returns only the data member, e.g.
     * api("radio/onair") gives the object keyed by station id that the schedule test reads.
     */
    private fun api(path: String) = JsonParser.parseString(URL(StandIn.server.url() + path).readText()).asJsonObject["data"]

    /**
     * Only a visible fragment counts; with a station given, its stationId argument must match too,
     * so a hidden fragment or another station's fragment of the same type gives null.
     */
    private inline fun <reified T : Fragment> MainActivity.shown(station: String? = null): T? =
        all(supportFragmentManager).filterIsInstance<T>()
            .firstOrNull { it.isVisible && (station == null || it.arguments?.getString("stationId") == station) }

    /**
     * The non-null assertion runs only after waitFor has seen a match; otherwise the test has
     * already failed.
     */
    private inline fun <reified T : Fragment> MainActivity.await(station: String? = null): T {
        waitFor { shown<T>(station) != null }
        return shown(station)!!
    }

    /**
     * requireView throws once the fragment has no view, e.g. after it has been left.
     */
    private fun Fragment.list(id: Int = R.id.recyclerView): RecyclerView = requireView().findViewById(id)

    /** Scrolls the row into view and taps it. */
    private fun RecyclerView.tap(position: Int, child: Int = 0) {
        scrollToPosition(position)
        // The holder exists only after the scroll has been laid out on the main looper; child 0
        // taps the whole row, and any other value taps the row's view with that id.
        waitFor { findViewHolderForAdapterPosition(position) != null }
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (child == 0) row else row.findViewById(child)).performClick()
    }

    /** The user's fling to the end of the list; the list settles there and its scroll listeners run. */
    private fun RecyclerView.scrollToEnd() {
        // Waiting for the idle state lets the list's scroll listeners see the last row, which the
        // paging tests rely on to load the next page.
        smoothScrollToPosition(adapter!!.itemCount - 1)
        waitFor { scrollState == RecyclerView.SCROLL_STATE_IDLE }
    }

    private fun station(type: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // The press waits until realmHelper's channels hold a value.
        waitFor { App.instance.realmHelper.channels.value != null }
        activity.onChannelPressed(type)
        return activity
    }

    private fun MainActivity.openTab(station: String, position: Int) {
        // A lambda, so each poll searches again: the tab bar belongs to the visible fragment with
        // a child fragment for this station, and that fragment's view can be rebuilt while
        // waiting.
        val tabs = { all(supportFragmentManager).firstOrNull { it.isVisible && it.view?.findViewById<View>(R.id.tabsRecycler) != null &&
            all(it.childFragmentManager).any { c -> c.arguments?.getString("stationId") == station } }?.list(R.id.tabsRecycler) }
        waitFor { tabs()?.findViewHolderForAdapterPosition(position) != null }
        tabs()!!.tap(position)
    }

    private fun Fragment.search(text: String) {
        val box = requireView().findViewById<EditText>(R.id.search_src_text)
        box.setText(text)
        // IME_ACTION_SEARCH goes through the field's editor-action handling as the keyboard's
        // search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun scheduleShowsTodayMarksOnAirPlaysRecordingsAndGoesLive() {
        val onAir = api("radio/onair").asJsonObject["31"].asJsonObject
        val activity = station(0)
        val schedule = activity.await<ScheduleFragment>("31")
        waitFor { onAir["title"].asString in texts(schedule.requireView()) }
        val rows = schedule.list()
        // The live row (after the day header) is scrolled to the top, unless the list ends first.
        val live = schedule.adapter.getItems().indexOfFirst { it.from == onAir["from"].asString } + 1
        // With the on-air item at index 4 of getItems, live is 5; a smaller first visible row is
        // accepted only when the list cannot scroll further down.
        val first = (rows.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertTrue(first == live || (first < live && !rows.canScrollVertically(1)))
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(live)!!.itemView.findViewById<View>(R.id.onAirView).visibility)

        // Tapping the live row must start live playback of channel type 0.
        rows.tap(live)
        waitFor { App.nowPlaying.isPlaying && App.nowPlaying.isLive() && App.nowPlaying.type == 0 }

        // R.id.yesterday sits in the day header at position 0; the list must then hold yesterday's
        // schedule as served.
        rows.tap(0, R.id.yesterday)
        val yesterday = api("radio/schedule/31/" + getYesterday()).asJsonArray.map { it.asJsonObject }
        waitFor { schedule.adapter.getItems().map { it.from } == yesterday.map { it["from"].asString } }
        // Position 3 is yesterday[2], one past the header, so its link is what nowPlaying must
        // stream.
        rows.tap(3)
        waitFor { App.nowPlaying.isPodCast() && App.nowPlaying.isPlaying }
        assertEquals(yesterday[2]["link"].asString, App.nowPlaying.qualityStream)

        rows.tap(0, R.id.today)
        val swipe = schedule.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        rows.scrollToPosition(0)
        waitFor { !rows.canScrollVertically(-1) }
        // The layout starts a pull only when its list cannot scroll up, hence the scroll to 0 and
        // the wait.
        pull(swipe)
        waitFor { !swipe.isRefreshing }
        val today = api("radio/schedule/31/" + getToday()).asJsonArray.map { it.asJsonObject["from"].asString }
        assertEquals(today, schedule.adapter.getItems().map { it.from })
    }

    private fun ScheduleFragment.days() =
        listOf(adapter.yesterdaySchedule, adapter.todaySchedule, adapter.tomorrowSchedule).map { day -> day.map { it.from } }

    private fun scheduleOf(day: String) = api("radio/schedule/31/$day").asJsonArray.map { it.asJsonObject["from"].asString }

    @Test
    fun scheduleDaysThatFailShowTheirStoredScheduleAndTheSpinnerStops() {
        val days = listOf(getYesterday(), getToday(), getTomorrow())
        val served = days.map { scheduleOf(it) }
        val schedule = station(0).await<ScheduleFragment>("31")
        val swipe = schedule.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Realm must also hold one Schedule row for station "31" per served item, e.g. 10 + 12 +
        // 11 = 33, before any day is made to fail.
        waitFor { schedule.days() == served && !swipe.isRefreshing &&
            App.getRealm().where(Schedule::class.java).equalTo("stationId", "31").findAll().size == served.sumOf { it.size } }
        val rows = schedule.list()
        // one day fails, then all three
        for (failing in listOf(days.take(1), days)) {
            // failing only grows here, so the second pass fails all three days with yesterday's
            // path added again; it is not cleared in this test.
            StandIn.server.failing += failing.map { "/radio/schedule/31/$it" }
            rows.scrollToPosition(0)
            waitFor { !rows.canScrollVertically(-1) }
            pull(swipe)
            waitFor { !swipe.isRefreshing }
            // After each failed refresh the three days must be as first served, and the spinner
            // must have stopped.
            assertEquals(served, schedule.days())
        }
    }

    @Test
    fun scheduleShowsTheDaysThatLoadAfterAnEmptyFirstAnswer() {
        // Yesterday is expected empty because the model below receives nothing for it.
        val served = listOf(emptyList(), scheduleOf(getToday()), scheduleOf(getTomorrow()))
        val schedule = station(0).await<ScheduleFragment>("31")
        val stored = { day: String -> App.getRealm().where(Schedule::class.java).equalTo("stationId", "31").equalTo("data", day).findAll() }
        waitFor { !schedule.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing && stored(getTomorrow()).isNotEmpty() }
        // One load's answers as they reach the model (each day on its own thread, so in any
        // order): yesterday's first, with nothing in it.
        val model = ViewModelSchedule(schedule)
        model.isYesterdayLoaded = true
        // Each flag is set just before its invokeCallback, as when that day's answer arrives; the
        // first call sees only yesterday done, and after the last one today and tomorrow must
        // show.
        model.invokeCallback("31")
        model.todaySchedule.addAll(stored(getToday()))
        model.isTodayLoaded = true
        model.invokeCallback("31")
        model.tomorrowSchedule.addAll(stored(getTomorrow()))
        model.isTomorrowLoaded = true
        model.invokeCallback("31")
        assertEquals(served, schedule.days())
    }

    @Test
    fun programmesPageWhileScrollingAndAnEpisodePlays() {
        // The full programme list, in the order expected once every page has loaded.
        val all = api("radio/programs/31/100/1").asJsonArray.map { it.asJsonObject["title"].asString }
        val activity = station(0)
        activity.openTab("31", 1)
        val programs = activity.await<ProgramsFragment>("31")
        // The first page holds 12 programmes; reaching the end must load the rest.
        waitFor { programs.adapter.itemCount == 12 }
        programs.list().scrollToEnd()
        waitFor { programs.adapter.itemCount == all.size }
        assertEquals(all, programs.adapter.getItems().map { it.title })

        programs.list().tap(0)
        val episodes = activity.await<EpisodesFragment>()
        // The expected episodes are those of the first programme listed, fetched by its id.
        val expected = api("radio/episodes/" + programs.adapter.getItems()[0].id).asJsonArray.map { it.asJsonObject["link"].asString }
        waitFor { episodes.adapter.itemCount == expected.size }
        // Row 1 is the second episode, so expected[1] is its link.
        episodes.list().tap(1)
        waitFor { App.nowPlaying.isPodCast() && App.nowPlaying.isPlaying }
        assertEquals(expected[1], App.nowPlaying.qualityStream)
    }

    @Test
    fun talesProgrammeRowPlaysAtOnce() {
        // Station "36" programme rows play their own link at once instead of opening the episodes
        // screen.
        val activity = station(5)
        activity.openTab("36", 1)
        val programs = activity.await<ProgramsFragment>("36")
        waitFor { programs.adapter.itemCount > 0 }
        programs.list().tap(0)
        waitFor { App.nowPlaying.isPodCast() && App.nowPlaying.isPlaying }
        assertEquals(programs.adapter.getItems()[0].link, App.nowPlaying.qualityStream)
        assertNull(activity.shown<EpisodesFragment>())
    }

    @Test
    fun hostsGridPagesWhileScrolling() {
        val all = api("radio/hosts/31/100/1").asJsonArray.map { it.asJsonObject["name"].asString }
        val activity = station(0)
        activity.openTab("31", 2)
        val hosts = activity.await<LeadersFragment>("31")
        // Same paging as the programmes: 12 hosts first, all of them after the scroll to the end.
        waitFor { hosts.list().adapter!!.itemCount == 12 }
        hosts.list().scrollToEnd()
        waitFor { hosts.list().adapter!!.itemCount == all.size }
        assertEquals(all, (hosts.list().adapter as LeadersRecyclerAdapter).getItems().map { it.name })
    }

    @Test
    fun programmeSearchSavesHistoryResultPlaysAndHistoryTapSearchesAgain() {
        val query = "Ранок"
        val found = api("radio/searchepisodes/31/0/1?query=" + URLEncoder.encode(query, "UTF-8")).asJsonArray
        val activity = station(0)
        activity.openTab("31", 1)
        activity.await<ProgramsFragment>("31").search(query)
        var results = activity.await<SearchProgramsFragment>()
        waitFor { results.adapter.itemCount == found.size() }
        // The query must already be in the saved history when its results show.
        assertTrue(query in App.instance.realmHelper.getHistory().map { it.query })
        // The tap goes to clickableContainer inside the row, not to the row view.
        results.list().tap(0, R.id.clickableContainer)
        waitFor { App.nowPlaying.isPodCast() && App.nowPlaying.isPlaying }
        assertEquals(found[0].asJsonObject["link"].asString, App.nowPlaying.qualityStream)

        activity.onBackPressed()
        // A second query, so the history holds an entry the prefix below must leave out.
        activity.await<ProgramsFragment>("31").search("Новини")
        activity.await<SearchProgramsFragment>()
        activity.onBackPressed()
        // The tab reads the saved history when it is built: the station is opened anew.
        activity.await<ProgramsFragment>("31")
        activity.onBackPressed()
        waitFor { activity.shown<ProgramsFragment>("31") == null }
        // Pressing the channel builds the tab anew, which then reads the saved history.
        activity.onChannelPressed(0)
        activity.openTab("31", 1)
        val programs = activity.await<ProgramsFragment>("31")
        // Typing without the search action shows matching history; the prefix differs in case from
        // the saved query, and only that query must be listed.
        programs.requireView().findViewById<EditText>(R.id.search_src_text).setText("ран")
        val history = programs.list(R.id.recyclerHistory)
        waitFor { history.isShown && texts(history) == listOf(query) }
        // A history tap runs the search again, with as many results as the first time.
        history.tap(0)
        results = activity.await<SearchProgramsFragment>()
        waitFor { results.adapter.itemCount == found.size() }
    }

    @Test
    fun hostSearchShowsTheMatchingHosts() {
        val activity = station(0)
        activity.openTab("31", 2)
        activity.await<LeadersFragment>("31").search("Олена")
        val results = activity.await<SearchLeadersFragment>()
        waitFor { texts(results.list()) == listOf("Олена Коваль") }
        assertTrue("Олена" in App.instance.realmHelper.getHistory().map { it.query })
    }

    @Test
    fun aNewProgrammeSearchOrHistoryTapPagesItsOwnResultsToTheEnd() {
        val all = "Випуск"
        val found = { offset: Int -> api("radio/searchepisodes/31/$offset/1?query=" + URLEncoder.encode(all, "UTF-8")).asJsonArray.size() }
        // Offsets 0 and 20 give the two pages; e.g. 20 and 7 make total 27, so the list must show
        // 20 rows first and 27 after the end.
        val total = found(0) + found(20)
        val few = api("radio/searchepisodes/31/0/1?query=" + URLEncoder.encode("Ранок", "UTF-8")).asJsonArray.size()
        val activity = station(0)
        activity.openTab("31", 1)
        activity.await<ProgramsFragment>("31").search("Ранок")
        val results = activity.await<SearchProgramsFragment>()
        waitFor { results.adapter.itemCount == few }

        // A search from the keyboard after a short one: its first page is full, the end brings the rest.
        results.search(all)
        waitFor { results.adapter.itemCount == 20 }
        results.list().scrollToEnd()
        waitFor { results.adapter.itemCount == total }

        // A history entry tapped after the last page of that search: the same again.
        results.list().scrollToPosition(0)
        // Typing into the results screen's own field shows its history; toSet lets the same query
        // fill several rows.
        results.requireView().findViewById<EditText>(R.id.search_src_text).setText("вип")
        val history = results.list(R.id.recyclerHistory)
        waitFor { history.isShown && texts(history).toSet() == setOf(all) }
        history.tap(0)
        // The tap restarts from the first page: 20 rows again, then total after the end.
        waitFor { results.adapter.itemCount == 20 }
        results.list().scrollToEnd()
        waitFor { results.adapter.itemCount == total }
    }

    @Test
    fun talesSearchFromTheKeyboardKeepsToTheTalesResults() {
        // Station "36" is searched through the unique path, so the expected counts come from that
        // path.
        val tales = { query: String -> api("radio/searchepisodes/36/0/1/unique/?query=" + URLEncoder.encode(query, "UTF-8")).asJsonArray.size() }
        val activity = station(5)
        activity.openTab("36", 1)
        activity.await<ProgramsFragment>("36").search("Випуск")
        val results = activity.await<SearchProgramsFragment>()
        waitFor { results.adapter.itemCount == tales("Випуск") }
        results.search("Казк")
        // The wait ends when the count changes; it must then match the unique path's count for the
        // new query.
        waitFor { results.adapter.itemCount != tales("Випуск") }
        assertEquals(tales("Казк"), results.adapter.itemCount)
    }

    @Test
    fun leavingAScreenBeforeItsAnswerArrives() {
        val activity = station(0)
        val leave = {
            activity.onBackPressed()
            activity.supportFragmentManager.executePendingTransactions()
        }
        // A new host search is under way when the user goes back. What its callback throws goes
        // through RxJava to the thread's handler, which ends the app on a device.
        val crashes = ArrayList<Throwable>()
        // The thread's handler is kept and put back in finally, whatever fails inside.
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Throwables are collected instead of ending the run; the list must be empty afterwards.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            activity.openTab("31", 2)
            activity.await<LeadersFragment>("31").search("Олена")
            val results = activity.await<SearchLeadersFragment>()
            waitFor { results.adapter.itemCount == 1 }
            results.search("станції")
            // The back press and its pending transactions run at once, so the results view is gone
            // before the new answer arrives.
            leave()
            assertNull(results.view)
            val hosts = api("radio/searchPresenters/31/0/1?query=" + URLEncoder.encode("станції", "UTF-8")).asJsonArray.size()
            // The late answer must still reach the adapter of the fragment that was left.
            waitFor { results.adapter.itemCount == hosts }
            // And one that fails: its toast still shows.
            activity.await<LeadersFragment>("31").search("Олена")
            val again = activity.await<SearchLeadersFragment>()
            waitFor { again.adapter.itemCount == 1 }
            // Requests to this path now fail; failing is cleared once the toast shows, so later
            // requests succeed.
            StandIn.server.failing += "/radio/searchPresenters/31/0/1"
            again.search("станції")
            leave()
            // The failure toast must show although its screen is gone.
            waitFor { ShadowToast.getTextOfLatestToast() == "Problem with connection" }
            StandIn.server.failing.clear()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
        assertEquals(listOf<Throwable>(), crashes)

        // The hosts tab is refreshing when the user leaves the station; the answer is cached.
        val tab = activity.await<LeadersFragment>("31")
        // Kept to compare by identity: a different object means the refresh answer was stored.
        val cached = App.instance.realmHelper.leaders31.value
        pull(tab.requireView().findViewById(R.id.swipeRefresh))
        leave()
        assertNull(tab.view)
        waitFor { App.instance.realmHelper.leaders31.value !== cached }

        // The schedule is refreshing when the user leaves the station.
        activity.onChannelPressed(0)
        val schedule = activity.await<ScheduleFragment>("31")
        waitFor { schedule.adapter.getItems().isNotEmpty() }
        val rows = schedule.list()
        rows.scrollToPosition(0)
        waitFor { !rows.canScrollVertically(-1) }
        pull(schedule.requireView().findViewById(R.id.swipeRefresh))
        // Emptied so that the late answer shows where it lands.
        schedule.adapter.todaySchedule.clear()
        leave()
        assertNull(schedule.view)
        // The late answer must refill todaySchedule after the fragment has lost its view.
        waitFor { schedule.adapter.todaySchedule.isNotEmpty() }
    }

    @Test
    fun pullingToRefreshAgainKeepsOneObserverOfTheStoredList() {
        // Reads LiveData's private mObservers map by reflection to count the observers attached.
        val observers = { data: LiveData<*> ->
            (LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data) as SafeIterableMap<*, *>).size()
        }
        val activity = station(0)
        activity.openTab("31", 2)
        val hosts = activity.await<LeadersFragment>("31")
        waitFor { hosts.list().adapter!!.itemCount > 0 }
        // Three pulls must leave one observer on leaders31, and likewise on programs31 and
        // episodes below.
        repeat(3) { pull(hosts.requireView().findViewById(R.id.swipeRefresh)) }
        assertEquals(1, observers(App.instance.realmHelper.leaders31))

        activity.openTab("31", 1)
        val programs = activity.await<ProgramsFragment>("31")
        waitFor { programs.adapter.itemCount > 0 }
        repeat(3) { pull(programs.requireView().findViewById(R.id.swipeRefresh)) }
        assertEquals(1, observers(App.instance.realmHelper.programs31))

        programs.list().tap(0)
        val episodes = activity.await<EpisodesFragment>()
        waitFor { episodes.adapter.itemCount > 0 }
        repeat(3) { pull(episodes.requireView().findViewById(R.id.swipeRefresh)) }
        assertEquals(1, observers(App.instance.realmHelper.episodes))
    }

    @Test
    fun shortQueryIsNotSearchedAndNoMatchShowsTheEmptyView() {
        val activity = station(0)
        activity.openTab("31", 1)
        activity.await<ProgramsFragment>("31").search("Ра")
        // A two-character query gets this toast, opens no results screen and is not saved to the
        // history.
        assertEquals("Введіть від 3 символів", ShadowToast.getTextOfLatestToast())
        assertNull(activity.shown<SearchProgramsFragment>())
        assertTrue("Ра" !in App.instance.realmHelper.getHistory().map { it.query })

        activity.await<ProgramsFragment>("31").search("Жжжж")
        val results = activity.await<SearchProgramsFragment>()
        // A query with no match opens the results screen with the empty layout and no rows.
        waitFor { results.requireView().findViewById<View>(R.id.emptyLayout).isShown }
        assertEquals(0, results.adapter.itemCount)
    }

    /**
     * The user's pull: the spinner shows. The library then reports onRefresh from the end of its
     * spinner animation, which never ends under Robolectric, so that one call is made here.
     */
    private fun pull(swipe: SwipeRefreshLayout) {
        // All events share downTime t; each move's event time is t plus its y, so the gesture
        // lasts 1100 ms.
        val t = SystemClock.uptimeMillis()
        val x = swipe.width / 2f
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        // 25 moves, y 20 to 980 in steps of 40, drag from the press at y 10; the spinner must then
        // show.
        for (y in 20..1000 step 40) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000f, 0))
        assertTrue(swipe.isRefreshing)
        // The listener is read from the library's private mListener field by reflection.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
