/*
 * Shows one station's program schedule for yesterday, today and tomorrow in a pull-to-refresh
 * list, and turns taps on entries into playback. onViewCreated reads the "color" and "stationId"
 * arguments, builds the adapter and registers observers on the station's three LiveData day lists
 * in App.instance.realmHelper. One second later it asks realmHelper to read the stored days, which
 * feeds those observers. Every observer replaces one of the adapter's day lists, calls
 * syncSchedule and scrolls to the entry now on air. An empty today list, or a swipe, starts
 * ViewModelSchedule.loadSchedule, whose result arrives in onScheduleLoaded and replaces all three
 * lists at once.
 */
package com.lanveza.radio_android.fragments.tabs

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.droidnet.DroidListener
import com.droidnet.DroidNet
import com.lanveza.radio_android.App
import com.lanveza.radio_android.R
import com.lanveza.radio_android.adapters.ScheduleRecyclerAdapter
import com.lanveza.radio_android.constants.CLASSIC
import com.lanveza.radio_android.constants.CULTURE
import com.lanveza.radio_android.constants.PROMIN
import com.lanveza.radio_android.constants.TALES
import com.lanveza.radio_android.constants.UKRAINIAN
import com.lanveza.radio_android.constants.VINTAGE
import com.lanveza.radio_android.constants.WORLDWIDE
import com.lanveza.radio_android.extensions.getToday
import com.lanveza.radio_android.extensions.getTomorrow
import com.lanveza.radio_android.extensions.getYesterday
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.fragments.BaseRadioFragment
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.mvvm.ViewModelSchedule
import com.lanveza.radio_android.utils.ScheduleDay
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Acts as the view model's View, so loaded schedules come back through onScheduleLoaded. It is
 * also a DroidNet connectivity listener and the adapter's row-press callback.
 */
class ScheduleFragment : BaseFragment(), ViewModelSchedule.View, DroidListener, ScheduleRecyclerAdapter.OnItemPressedCallback {

    /**
     * Kept as a field because every schedule observer uses it to scroll the list to the on-air
     * entry.
     */
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set in onViewCreated and used again in onDestroyView to unregister this listener.
     */
    private var mDroidNet: DroidNet? = null
    /**
     * Assigned in onViewCreated. Touching it earlier, for example from onUpdate or a press, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ScheduleRecyclerAdapter
    /**
     * Overwritten from the "stationId" argument. It picks which LiveData trio is observed, what is
     * passed to loadSchedule, and which App.currentType value a press sets.
     */
    var stationId: String = ConstantRadios.UKRAINIAN.id

    /**
     * Read from the "color" argument, defaulting to -1 when that key is missing. It is only handed
     * to the adapter.
     */
    var backgroundColor: Int = 0

    /**
     * Reacts only to a lost connection; regaining it changes nothing here. After 1500 ms it shows
     * emptyLayout if the adapter has no items and hides it otherwise. The check therefore uses the
     * item count at that later moment, not at the moment of the change.
     */
    override fun onInternetConnectivityChanged(isConnected: Boolean) {
        if (!isConnected) {
            // Posted to the main looper, so the view lookup and the visibility change run on the
            // UI thread.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The visibility change is skipped when the view is gone by then, or the
                    // layout has no emptyLayout.
                    if (view?.findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                        // The items are read when the delayed task runs, so a schedule that loaded
                        // during the 1500 ms keeps the empty layout hidden.
                        if (adapter.getItems().isEmpty()) {
                            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                                LinearLayout.VISIBLE
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                                LinearLayout.GONE
                        }
                    }
                }, 1500
            )
        }
    }

    /**
     * Created in onCreate, before any view exists, so the swipe listener and the today observers
     * can call loadSchedule as soon as they are wired.
     */
    private lateinit var viewModelSchedule: ViewModelSchedule

    /**
     * Gives the view model this fragment as its View. Results are then delivered to
     * onScheduleLoaded and onUpdate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModelSchedule =
            ViewModelSchedule(this)
    }

    /**
     * Only inflates schedule_layout. attachToRoot is false because the fragment manager adds the
     * returned view to the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.schedule_layout, container, false)
    }

    /**
     * The wiring order matters. The adapter must exist before the RecyclerView, the observers and
     * the delayed reads touch it, and the observers must be registered before the delayed reads
     * emit into them.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Registered each time the view is created and removed in onDestroyView. Connectivity
        // changes arrive through onInternetConnectivityChanged in between.
        mDroidNet = DroidNet.getInstance()
        if (mDroidNet != null) {
            mDroidNet!!.addInternetConnectivityListener(this)
        }

        // requireArguments throws IllegalStateException when no arguments bundle was set;
        // newInstance is what sets one.
        backgroundColor = requireArguments().getInt("color", -1)
        // Bundle.getString with a default returns the Ukrainian id both when the key is absent and
        // when it maps to null.
        stationId = requireArguments().getString("stationId", ConstantRadios.UKRAINIAN.id)

        // The adapter receives the station and color at construction, so both are fixed for the
        // life of this view.
        adapter =
            ScheduleRecyclerAdapter(
                stationId,
                backgroundColor
            )
        // Row presses in the adapter are routed to onItemPressed below.
        adapter.onItemPressedCallback = this

        linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = linearLayoutManager
            adapter = this@ScheduleFragment.adapter
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).apply {
            // A pull shows the indicator and reloads from the view model. Only onScheduleLoaded or
            // a today observer emission turns the indicator off again.
            setOnRefreshListener {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    true
                viewModelSchedule.loadSchedule(stationId)
            }
        }

        // The indicator is on from the start until the first today emission or onScheduleLoaded
        // clears it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true

        // Each branch observes a different LiveData trio for the station. An id matching none of
        // the seven registers no observers, so that list is filled only through onScheduleLoaded.
        when (stationId) {
            ConstantRadios.UKRAINIAN.id -> {
                // Bound to viewLifecycleOwner, so the observer is removed when the view is
                // destroyed. A recreated view registers a fresh set without stacking onto the old
                // ones.
                App.instance.realmHelper.scheduleTomorrow31.observe(
                    viewLifecycleOwner
                ) {

                    // Clearing before addAll makes each emission replace the day's list rather
                    // than append, so repeated emissions never duplicate entries.
                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    // The scan below reads getItems() after syncSchedule, so it sees the list that
                    // includes the day just replaced.
                    adapter.syncSchedule()
                    // The scan checks each entry's from/till against the current time and scrolls
                    // to the first match. For example, if getItems()[5] is on air, adapter
                    // position 6 is scrolled to the top. If nothing is on air, the scroll position
                    // stays as it was.
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            // Offset 0 puts the live entry at the top of the visible area. The
                            // break keeps the first match when ranges overlap; +1 skips the header row.
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                // Only the today observers also start a network load when empty and end the
                // refresh indicator. The yesterday and tomorrow observers do neither.
                App.instance.realmHelper.scheduleToday31
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        // With no stored entries for today, a load is requested. Its result
                        // reaches onScheduleLoaded, which overwrites all three adapter lists.
                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        // Cleared on every today emission, even one that just started
                        // loadSchedule. The indicator can therefore stop before the network result
                        // arrives.
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                // Same replace, sync and scroll steps as the tomorrow observer, for yesterday's
                // list.
                App.instance.realmHelper.scheduleYesterday31
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
            // Same three observers as the Ukrainian branch, bound to the PROMIN station's LiveData
            // fields.
            ConstantRadios.PROMIN.id -> {
                App.instance.realmHelper.scheduleTomorrow32.observe(
                    viewLifecycleOwner
                ) {

                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    adapter.syncSchedule()
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                App.instance.realmHelper.scheduleToday32
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                App.instance.realmHelper.scheduleYesterday32
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
            // Same three observers, bound to the CULTURE station's LiveData fields.
            ConstantRadios.CULTURE.id -> {
                App.instance.realmHelper.scheduleTomorrow33.observe(
                    viewLifecycleOwner
                ) {

                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    adapter.syncSchedule()
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                App.instance.realmHelper.scheduleToday33
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                App.instance.realmHelper.scheduleYesterday33
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
            // Same three observers, bound to the WORLDWIDE station's LiveData fields.
            ConstantRadios.WORLDWIDE.id -> {
                App.instance.realmHelper.scheduleTomorrow34.observe(
                    viewLifecycleOwner
                ) {

                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    adapter.syncSchedule()
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                App.instance.realmHelper.scheduleToday34
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                App.instance.realmHelper.scheduleYesterday34
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
            // Same three observers, bound to the VINTAGE station's LiveData fields.
            ConstantRadios.VINTAGE.id -> {
                App.instance.realmHelper.scheduleTomorrow35.observe(
                    viewLifecycleOwner
                ) {

                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    adapter.syncSchedule()
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                App.instance.realmHelper.scheduleToday35
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                App.instance.realmHelper.scheduleYesterday35
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
            // Same three observers, bound to the TALES station's LiveData fields.
            ConstantRadios.TALES.id -> {
                App.instance.realmHelper.scheduleTomorrow36.observe(
                    viewLifecycleOwner
                ) {

                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    adapter.syncSchedule()
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                App.instance.realmHelper.scheduleToday36
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                App.instance.realmHelper.scheduleYesterday36
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
            // Same three observers, bound to the CLASSIC station's LiveData fields.
            ConstantRadios.CLASSIC.id -> {
                App.instance.realmHelper.scheduleTomorrow37.observe(
                    viewLifecycleOwner
                ) {

                    adapter.tomorrowSchedule.clear()
                    adapter.tomorrowSchedule.addAll(it)
                    adapter.syncSchedule()
                    for (i in adapter.getItems().indices) {
                        if (isItemOnAir(
                                adapter.getItems()[i].from,
                                adapter.getItems()[i].till
                            )
                        ) {
                            linearLayoutManager.scrollToPositionWithOffset(
                                i + 1,
                                0
                            )
                            break
                        }
                    }
                }
                App.instance.realmHelper.scheduleToday37
                    .observe(viewLifecycleOwner) {

                        adapter.todaySchedule.clear()
                        adapter.todaySchedule.addAll(it)

                        if (it.isEmpty()) {
                            viewModelSchedule.loadSchedule(stationId)
                        }

                        adapter.syncSchedule()

                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                            false
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
                App.instance.realmHelper.scheduleYesterday37
                    .observe(viewLifecycleOwner) {

                        adapter.yesterdaySchedule.clear()
                        adapter.yesterdaySchedule.addAll(it)
                        adapter.syncSchedule()
                        for (i in adapter.getItems().indices) {
                            if (isItemOnAir(
                                    adapter.getItems()[i].from,
                                    adapter.getItems()[i].till
                                )
                            ) {
                                linearLayoutManager.scrollToPositionWithOffset(
                                    i + 1,
                                    0
                                )
                                break
                            }
                        }
                    }
            }
        }

        // Reading the stored schedules feeds the observers registered above
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // The day values come from getYesterday, getTomorrow and getToday when the task
                // runs, 1000 ms after view creation. If the view is destroyed before then, the
                // reads still run, but the observers bound to the view lifecycle have already been
                // removed.
                App.instance.realmHelper.readScheduleYesterday(
                    getYesterday(),
                    stationId
                )
                App.instance.realmHelper.readScheduleTomorrow(
                    getTomorrow(),
                    stationId
                )
                App.instance.realmHelper.readScheduleToday(
                    getToday(),
                    stationId
                )
            }, 1000
        )
    }

    /**
     * The empty layout stays hidden only when all three days have entries. For example, yesterday
     * with 20, today with 18 and tomorrow with 0 still shows it. Unlike the observers, this path
     * does not scroll to the on-air entry.
     */
    override fun onScheduleLoaded(
        yesterdaySchedule: List<Schedule>,
        todaySchedule: List<Schedule>,
        tomorrowSchedule: List<Schedule>, stationId: String
    ) {
        if (tomorrowSchedule.isNotEmpty() && todaySchedule.isNotEmpty() && yesterdaySchedule.isNotEmpty()) {
            // The view can be null when the result arrives after onDestroyView, so the layout
            // lookup is guarded.
            if (view?.findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                    LinearLayout.GONE
            }
        } else {

            if (view?.findViewById<LinearLayout>(R.id.emptyLayout) != null) {
                requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility =
                    LinearLayout.VISIBLE
            }
        }

        // All three lists are replaced before a single syncSchedule call, so the adapter rebuilds
        // once from a consistent set of days.
        adapter.yesterdaySchedule.clear()
        adapter.yesterdaySchedule.addAll(yesterdaySchedule)
        adapter.tomorrowSchedule.clear()
        adapter.tomorrowSchedule.addAll(tomorrowSchedule)
        adapter.todaySchedule.clear()
        adapter.todaySchedule.addAll(todaySchedule)
        adapter.syncSchedule()

        // Safe calls because the view may be gone by then, and findViewById may return null.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
    }

    /**
     * Unregistering before super.onDestroyView stops further connectivity callbacks for this view.
     * A check posted earlier still guards itself against a missing view.
     */
    override fun onDestroyView() {
        mDroidNet?.removeInternetConnectivityChangeListener(this)
        super.onDestroyView()
    }

    companion object {
        /**
         * The bundle is expected to carry an int "color" and a String "stationId"; onViewCreated
         * reads both.
         */
        fun newInstance(bundle: Bundle): ScheduleFragment {
            val fragment = ScheduleFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun pickSchedule(day: ScheduleDay) {

    }

    /**
     * First marks this station as current in App.currentType, whichever branch follows; an unknown
     * stationId leaves it unchanged. A press on a past or future entry then plays recordings,
     * while a press on the live entry asks the parent BaseRadioFragment to start the on-air
     * stream.
     */
    override fun onItemPressed(position: Int, isOnAir: Boolean) {
        when (stationId) {
            ConstantRadios.UKRAINIAN.id -> {
                App.currentType.value = UKRAINIAN
            }
            ConstantRadios.PROMIN.id -> {
                App.currentType.value = PROMIN
            }
            ConstantRadios.CULTURE.id -> {
                App.currentType.value = CULTURE
            }
            ConstantRadios.WORLDWIDE.id -> {
                App.currentType.value = WORLDWIDE
            }
            ConstantRadios.VINTAGE.id -> {
                App.currentType.value = VINTAGE
            }
            ConstantRadios.TALES.id -> {
                App.currentType.value = TALES
            }
            ConstantRadios.CLASSIC.id -> {
                App.currentType.value = CLASSIC
            }
        }


        // The parent fragment cast in the else branch requires this fragment to be hosted inside a
        // BaseRadioFragment.
        if (!isOnAir) {
            // position must be a valid index into adapter.getItems() at the moment of the press.
            val schedule: Schedule = adapter.getItems()[position]
            
            // Built in getItems() order, so the episode list follows the schedule order across all
            // shown days.
            val podcastsList: ArrayList<PodCast> = ArrayList()

            // Only entries with a recording link become playable episodes;
            // the episode id is the part of the schedule id before "*"
            for (i in adapter.getItems().indices) {
                // Entries with a null or empty link are left out of the list.
                if (!adapter.getItems()[i].link.isNullOrEmpty()) {
                    val podCast = PodCast()
                    // For an id like "1234*5", the text before the first "*" is "1234", giving
                    // 1234. An id without "*" is used whole. The prefix must be a decimal integer,
                    // or toInt throws NumberFormatException.
                    podCast.id = adapter.getItems()[i].id.split("*")[0].toInt()
                    podCast.title = adapter.getItems()[i].title
                    podCast.image = adapter.getItems()[i].image
                    podCast.descr = adapter.getItems()[i].descr
                    podCast.link = adapter.getItems()[i].link
                    podCast.thumb = adapter.getItems()[i].thumb
                    podCast.timeStart = adapter.getItems()[i].from
                    podcastsList.add(podCast)
                }
            }
            // Finds the first episode whose id equals the pressed entry's id prefix. If the
            // pressed entry has no link and no other entry shares its prefix, i is -1 and nothing
            // plays.
            val i = podcastsList.indexOfFirst { it.id == schedule.id.split("*")[0].toInt() }

            if (i >= 0) {
                // The chosen episode is passed together with the whole list built above, not just
                // on its own.
                mainActivity.playPodCast(podcastsList[i], podcastsList)
            }
        } else {
            (parentFragment as BaseRadioFragment).startOnAirStream()
        }
    }

    /**
     * Delegates the refresh entirely to the adapter; no list or scroll state changes here.
     */
    override fun onUpdate() {
        adapter.updateItems()
    }

    /**
     * Both strings must use the "yyyy-MM-dd HH:mm:ss" pattern and are read in the device's default
     * time zone; a null or empty bound gives false. Both bounds are inclusive. For a show from
     * 10:00:00 till 11:00:00 the same day, 10:30 and exactly 11:00:00 count as on air, but
     * 11:00:01 does not.
     */
    private fun isItemOnAir(from: String?, till: String?): Boolean {
        if (!from.isNullOrEmpty() && !till.isNullOrEmpty()) {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Epoch milliseconds for the current moment, so the comparison below is between plain
            // longs.
            val date = Calendar.getInstance(Locale.getDefault()).time.time
            val dateFrom: Long = formatter.parse(from).time
            val dateTill: Long = formatter.parse(till).time
            // This negation is the same as dateFrom <= date && date <= dateTill.
            return !(dateFrom > date || date > dateTill)
        }
        return false
    }
}
