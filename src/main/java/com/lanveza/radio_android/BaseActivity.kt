/*
 * Base class for the app's activities, extended with file-level helpers that read the selected
 * radio type. On creation it builds a Navigation helper and an activity-scoped ApiViewModel, and
 * registers itself as a Retrofit failure listener until it is destroyed. Request failures and lost
 * connectivity both only hide the progress indicator. A connectivity check picks an
 * API-level-specific path.
 */
@file:JvmName("BaseActivityKt")

package com.lanveza.radio_android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.lanveza.radio_android.api.ApiViewModel
import com.lanveza.radio_android.extensions.hideProgress
import com.lanveza.radio_android.interfaces.RetrofitFailureCallback
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.network.addRetrofitFailureCallback
import com.lanveza.radio_android.network.removeRetrofitFailureCallback
import com.lanveza.radio_android.utils.Navigation

abstract class BaseActivity : AppCompatActivity(),
    RetrofitFailureCallback {

    /**
     * Expected range is 0 to 6, because getActualRadioID throws for any other value; the default 0
     * maps to UKRAINIAN.
     */
    var currentRadioType: Int = 0

    lateinit var navigation: Navigation

    lateinit var apiViewModel: ApiViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigation = Navigation(this)
        // The view model is scoped to this activity, so it outlives configuration changes such as
        // rotation.
        apiViewModel = ViewModelProviders.of(this).get(ApiViewModel::class.java)
        // Paired with removal in onDestroy, so the listener is registered only while the activity
        // is alive.
        addRetrofitFailureCallback(this)
    }

    fun isNetworkEnabled(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork and getNetworkCapabilities exist only from API 23; older devices fall back
        // to per-type NetworkInfo.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network: Network? = cm.activeNetwork
            // No active network yields null capabilities, which reports offline.
            val capabilities: NetworkCapabilities = cm.getNetworkCapabilities(network)
                    ?: return false
            // A network with none of these three transports counts as offline.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } else {
            // Mobile is only queried when Wi-Fi is not connected; a device without one of them
            // has no info for it, which counts as not connected.
            cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected == true ||
            cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.isConnected == true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        removeRetrofitFailureCallback(this)
    }

    override fun failed(error: String) {
        hideProgress()
    }

    override fun networkUnavailable() {
        hideProgress()
    }
}

fun BaseActivity.getCurrentRadioType() = currentRadioType

/**
 * Example: type 3 gives WORLDWIDE.id, while 7 or -1 throw IllegalStateException.
 */
fun BaseActivity.getActualRadioID() = when (currentRadioType) {
    0 -> ConstantRadios.UKRAINIAN.id
    1 -> ConstantRadios.PROMIN.id
    2 -> ConstantRadios.CULTURE.id
    3 -> ConstantRadios.WORLDWIDE.id
    4 -> ConstantRadios.VINTAGE.id
    5 -> ConstantRadios.TALES.id
    6 -> ConstantRadios.CLASSIC.id
    else -> throw  IllegalStateException("Can\'t be there")
}
