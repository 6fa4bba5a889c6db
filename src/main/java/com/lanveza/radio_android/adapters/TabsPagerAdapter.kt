/*
 * Supplies the three tab pages for one station: schedule, programs and leaders. Each page is
 * created once, with the station id and colour in its arguments. The FragmentStatePagerAdapter
 * behaviour flag means only the visible tab's fragment is resumed.
 */
package com.lanveza.radio_android.adapters

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.lanveza.radio_android.fragments.tabs.LeadersFragment
import com.lanveza.radio_android.fragments.tabs.ProgramsFragment
import com.lanveza.radio_android.fragments.tabs.ScheduleFragment

class TabsPagerAdapter(fm: FragmentManager, val backgroundColor: Int, val stationId: String) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val PAGES_COUNT = 3

    val scheduleFragment = ScheduleFragment.newInstance(bundleOf("stationId" to stationId, "color" to backgroundColor))
    val leadersFragment = LeadersFragment.newInstance(bundleOf("stationId" to stationId, "color" to backgroundColor))
    val programsFragment = ProgramsFragment.newInstance(bundleOf("stationId" to stationId, "color" to backgroundColor))

    /**
     * This array's order sets the tab positions: programs at 1 and leaders at 2, which differs
     * from the order the fields are declared in.
     */
    val fragments = arrayOf<Any?>(scheduleFragment, programsFragment, leadersFragment)

    /**
     * The same instances are returned every time. A position outside 0 to 2 gets a blank Fragment,
     * though getCount caps the pages at three.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> fragments[0] as ScheduleFragment
            1 -> fragments[1] as ProgramsFragment
            2 -> fragments[2] as LeadersFragment
            else -> Fragment()
        }
    }

    override fun getCount(): Int {
        return PAGES_COUNT
    }

}
