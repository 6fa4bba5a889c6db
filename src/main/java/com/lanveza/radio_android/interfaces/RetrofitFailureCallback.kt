/*
 * Callback contract for request failures, split into no-network and an error message.
 */
package com.lanveza.radio_android.interfaces

interface RetrofitFailureCallback {
    fun networkUnavailable()
    fun failed(error: String)
}
