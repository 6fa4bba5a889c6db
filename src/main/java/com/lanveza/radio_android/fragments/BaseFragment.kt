/*
 * Base for the app's fragments: onCreate stores the host as both BaseActivity and MainActivity, so
 * the host must be a MainActivity or the cast throws, then sets the title from getTitle.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lanveza.radio_android.BaseActivity
import com.lanveza.radio_android.MainActivity

open class BaseFragment: Fragment() {
    internal lateinit var activity: BaseActivity
    internal lateinit var mainActivity: MainActivity

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        mainActivity = getActivity() as MainActivity

        getTitle().let {
            if (it != 0) {
                mainActivity.setTitle(getString(it))
            }
        }
    }
    /**
     * Zero leaves the activity title unchanged.
     */
    open fun getTitle(): Int = 0
}
