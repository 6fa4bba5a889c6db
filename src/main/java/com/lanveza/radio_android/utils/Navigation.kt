/*
 * Switches the fragment shown in the activity's container and keeps the toolbar icon and drawer in
 * step with the back stack. Root screens are shown by clearing the back stack and replacing the
 * container without stacking, while display and addToStack push entries that back presses pop.
 * onBackPressed and onStopPressed pop, quit or fall back to the home picker depending on what is
 * visible. The activity passed in must be a MainActivity, since the listener and displayHome cast
 * it.
 */
package com.lanveza.radio_android.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lanveza.radio_android.BaseActivity
import com.lanveza.radio_android.MainActivity
import com.lanveza.radio_android.R
import com.lanveza.radio_android.fragments.BaseFragment
import com.lanveza.radio_android.fragments.DownloadedFragment
import com.lanveza.radio_android.fragments.NoInternetFragment
import com.lanveza.radio_android.fragments.slider.RadioStationsPickerFragment

class Navigation(private val activity: BaseActivity) {

    private val radioStationsPickerFragment: RadioStationsPickerFragment = RadioStationsPickerFragment()
    private val downloadedFragment: DownloadedFragment = DownloadedFragment()
    private val networkUnavailableFragment: NoInternetFragment = NoInternetFragment()

    init {
        // Any back stack entry swaps the menu icon for a back arrow and locks the drawer; an empty
        // stack restores both.
        activity.supportFragmentManager.addOnBackStackChangedListener {
            if (activity.supportFragmentManager.backStackEntryCount > 0) {
                (activity as MainActivity).setMenuImage(R.drawable.ic_back)
                (activity as MainActivity).isDrawerEnabled(false)
            } else {
                (activity as MainActivity).setMenuImage(R.drawable.ic_menu)
                (activity as MainActivity).isDrawerEnabled(true)
            }
        }
    }

    private fun clearStack() {
        val fragmentManager = activity.supportFragmentManager
        // Popping after state is saved would throw IllegalStateException, so the stack is left as
        // it is then.
        if (fragmentManager.isStateSaved)
            return
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun displayNetworkUnavailable() {
        clearStack()
        replace(networkUnavailableFragment)
    }

    /**
     * Offline, every fragment except the station picker gives way to the no-internet screen; with
     * the check off, the fragment replaces the container without clearing the stack.
     */
    fun root(fragment: BaseFragment, isNeedCheckConnection: Boolean = true) {
        if (isNeedCheckConnection)
            if (activity.isNetworkEnabled()) {
                clearStack()
                replace(fragment)
            } else {
                if (fragment !is RadioStationsPickerFragment) {
                    displayNetworkUnavailable()
                } else {
                    clearStack()
                    replace(fragment)
                }
            }
        else
            replace(fragment)
    }

    fun displayDownloaded() {
        clearStack()
        replace(downloadedFragment)
    }

    fun displayHome(isNeedCheckConnection: Boolean = true) {
        with(activity as MainActivity) {
            root(getChangeRadioFragment(lat, lon), isNeedCheckConnection)
        }
    }

    /**
     * Passes the activity's lat and lon to the picker under the keys "lat" and "lon".
     */
    private fun getChangeRadioFragment(lat: Double, lon: Double): RadioStationsPickerFragment {
        val bundle = Bundle()
        bundle.putDouble("lat", lat)
        bundle.putDouble("lon", lon)
        return RadioStationsPickerFragment.newInstance(bundle)
    }

    /**
     * Checks run in order: stacked screens pop first, the no-internet screen or the picker closes
     * the activity, and any other root screen returns home.
     */
    fun onBackPressed() {
        if (activity.supportFragmentManager.backStackEntryCount > 0)
            activity.supportFragmentManager.popBackStack()
        else if (networkUnavailableFragment.isVisible)
            activity.finish()
        else if (getCurrentVisibleFragment() is RadioStationsPickerFragment)
            activity.finish()
        else {
            displayHome()
        }
    }

    fun onStopPressed() {
        if (networkUnavailableFragment.isVisible)
            activity.finish()
        else if (getCurrentVisibleFragment() is RadioStationsPickerFragment)
            activity.finish()
        else {
            displayHome()
        }
    }

    /**
     * Returns the first visible fragment in the manager's list, or a new blank Fragment when none
     * is visible, so callers' type checks fail instead of meeting null.
     */
    fun getCurrentVisibleFragment(): Fragment {
        activity.supportFragmentManager.fragments.forEach { f ->
            if (f.isVisible) return f
        }
        return Fragment()
    }

    private fun replace(fragment: BaseFragment) {
        val transaction = activity
            .supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, 0)
            .replace(R.id.container, fragment, fragment.javaClass.name)

        // A plain commit after state is saved throws, so the transaction is committed allowing
        // loss of state.
        if (activity.supportFragmentManager.isStateSaved)
            transaction.commitAllowingStateLoss()
        else
            transaction.commit()
    }


    fun display(fragment: Fragment) {
        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, 0)
            .replace(R.id.container, fragment, fragment.javaClass.name)
            .addToBackStack(fragment.javaClass.name)
            .commit()
    }

    /**
     * Uses add rather than replace, so the previous fragment stays in the container beneath the
     * new one until this entry is popped.
     */
    fun addToStack(fragment: Fragment) {
        val transaction = activity
            .supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, 0)
            .add(R.id.container, fragment, fragment.javaClass.name)
            .addToBackStack(fragment.javaClass.name)

        if (activity.supportFragmentManager.isStateSaved)
            transaction.commitAllowingStateLoss()
        else
            transaction.commit()
    }
}
