package com.lanveza.radio_android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lanveza.radio_android.R

/**
 * Shown by Navigation in place of any screen that needs the network while there is no connection.
 */
class NoInternetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.no_internet_layout, container, false)
    }

}
