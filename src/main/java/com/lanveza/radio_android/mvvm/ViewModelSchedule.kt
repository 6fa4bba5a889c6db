/*
 * Fetches one station's schedule for yesterday, today and tomorrow on three threads and hands all
 * three lists to a View together. Each thread fills its own list from getSchedule, or from entries
 * stored in Realm when the request fails, then sets its day's flag and calls invokeCallback. The
 * lists and flags are fields shared by those threads, and loadSchedule empties the lists before
 * starting them.
 */
package com.lanveza.radio_android.mvvm

import com.lanveza.radio_android.App
import com.lanveza.radio_android.extensions.getToday
import com.lanveza.radio_android.extensions.getTomorrow
import com.lanveza.radio_android.extensions.getYesterday
import com.lanveza.radio_android.fragments.tabs.ScheduleFragment
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.network.getSchedule

class ViewModelSchedule(private val view: View) {

    internal val yesterdaySchedule = ArrayList<Schedule>()
    internal val todaySchedule = ArrayList<Schedule>()
    internal val tomorrowSchedule = ArrayList<Schedule>()

    /**
     * The cast requires the View passed in to be a ScheduleFragment; any other implementation
     * throws ClassCastException when the view model is built.
     */
    private var fragment = view as ScheduleFragment

    /**
     * Set by each day's thread when its request finishes, whether it succeeds or fails;
     * invokeCallback checks all three flags and clears them after delivering.
     */
    internal var isTodayLoaded = false
    internal var isTomorrowLoaded = false
    internal var isYesterdayLoaded = false

    /**
     * Загрузка расписания для радио
     *
     * @param stationId id радио станции
     */
    fun loadSchedule(stationId: String) {
        clearData()
        // One thread per day; the three run in no fixed order, so whichever finishes last triggers
        // delivery.
        Thread(Runnable {
            getSchedule(stationId, getToday(), callback = {
                for (schedule in it) {
                    // Tagged with the same station and date values that readStoredSchedule filters
                    // on.
                    schedule.stationId = stationId
                    schedule.data = getToday()
                }
                todaySchedule.addAll(it)
                isTodayLoaded = true
                invokeCallback(stationId)
            }, onFailure = {
                todaySchedule.addAll(readStoredSchedule(getToday(), stationId))
                isTodayLoaded = true
                invokeCallback(stationId)
            })

        }).start()

        Thread(Runnable {
            getSchedule(stationId, getYesterday(), callback = {
                for (schedule in it) {
                    schedule.stationId = stationId
                    schedule.data = getYesterday()
                }
                yesterdaySchedule.addAll(it)
                isYesterdayLoaded = true
                invokeCallback(stationId)
            }, onFailure = {
                yesterdaySchedule.addAll(readStoredSchedule(getYesterday(), stationId))
                isYesterdayLoaded = true
                invokeCallback(stationId)
            })
        }).start()

        Thread(Runnable {
            getSchedule(stationId, getTomorrow(), callback = {
                for (schedule in it) {
                    schedule.stationId = stationId
                    schedule.data = getTomorrow()
                }
                tomorrowSchedule.addAll(it)
                isTomorrowLoaded = true
                invokeCallback(stationId)
            }, onFailure = {
                tomorrowSchedule.addAll(readStoredSchedule(getTomorrow(), stationId))
                isTomorrowLoaded = true
                invokeCallback(stationId)
            })
        }).start()
    }



    /**
     * Example: if today answers first with entries, the flags for yesterday and tomorrow are still
     * false and todaySchedule is not empty, so neither branch runs and nothing is delivered yet.
     */
    internal fun invokeCallback(stationId: String) {
        if (isTodayLoaded && isTomorrowLoaded && isYesterdayLoaded) {
            view.onScheduleLoaded(yesterdaySchedule, todaySchedule, tomorrowSchedule, stationId)
            isTodayLoaded = false
            isYesterdayLoaded = false
            isTomorrowLoaded = false
        } else if (yesterdaySchedule.isEmpty() && todaySchedule.isEmpty() && tomorrowSchedule.isEmpty()) {
            // Nothing has come yet: the view gets the empty lists now, and the days still loading
            // keep their flags so the full result follows.
            clearData()
            view.onScheduleLoaded(yesterdaySchedule, todaySchedule, tomorrowSchedule, stationId)
        }
    }

    /**
     * The stored schedule of one day, for a day whose request failed.
     */
    private fun readStoredSchedule(date: String, stationId: String): List<Schedule> {
        // Returns unmanaged copies from copyFromRealm; a day with no stored rows yields an empty
        // list but still counts as loaded.
        val realm = App.getRealm()
        return realm.copyFromRealm(realm.where(Schedule::class.java)
            .equalTo(Schedule::data.name, date)
            .equalTo(Schedule::stationId.name, stationId)
            .findAll())
    }

    private fun clearData() {
        yesterdaySchedule.clear()
        todaySchedule.clear()
        tomorrowSchedule.clear()
    }

    /**
     * Receives the view model's own ArrayLists, not copies, so a later loadSchedule clears the
     * lists the view was given.
     */
    interface View {
        fun onScheduleLoaded(yesterdaySchedule: List<Schedule>, todaySchedule: List<Schedule>, tomorrowSchedule: List<Schedule>, stationId: String)
    }
}
