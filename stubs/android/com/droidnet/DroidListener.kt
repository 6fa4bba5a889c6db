// Stand-in for com.droidnet.DroidListener of the DroidNet connectivity library.
// This is a stand-in written for this project, not the real library.
package com.droidnet

/** Told on the main thread whether the device has a connected network. */
interface DroidListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}
