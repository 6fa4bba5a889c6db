/*
 * Abstract base for fragments that must start an on-air stream; after the base setup, onCreate
 * again casts the host to both activity types and applies a non-zero getTitle.
 */
package com.lanveza.radio_android.fragments

import android.os.Bundle
import com.lanveza.radio_android.BaseActivity
import com.lanveza.radio_android.MainActivity

abstract class BaseRadioFragment: BaseFragment() {

    abstract fun startOnAirStream()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as BaseActivity
        mainActivity = getActivity() as MainActivity

        getTitle().let {
            if (it != 0) {
                mainActivity.setTitle(getString(it))
            }
        }
    }
}
