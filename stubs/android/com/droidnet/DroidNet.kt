// Stand-in for com.droidnet.DroidNet of the DroidNet connectivity library.
// This is a stand-in written for this project, not the real library.
package com.droidnet

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Watches Android's ConnectivityManager and tells listeners when the device goes on or off line.
 *
 * - State: connected when ConnectivityManager reports an active network that is connected
 *   (getActiveNetworkInfo().isConnected()).
 * - Changes are noticed through a default-network callback and the CONNECTIVITY_ACTION broadcast;
 *   either one only triggers a fresh read of the state, and listeners hear about it only when it
 *   differs from the last state reported.
 * - A listener that is added is told the current state right away: one added on the main thread
 *   after the first one hears it within the call (the screens register just before their first
 *   request, so a later offline read must not overwrite its answer), others by a post to the main
 *   thread.
 * - Listeners are always called on the main thread. They are held weakly, so a screen that never
 *   removes itself is not kept alive by this object.
 *
 * Under Robolectric, change the state with ShadowConnectivityManager (setActiveNetworkInfo,
 * ShadowNetworkInfo.setConnectionState...) and then either send the
 * ConnectivityManager.CONNECTIVITY_ACTION broadcast or call the registered network callbacks
 * (ShadowConnectivityManager.getNetworkCallbacks()); then idle the main looper.
 */
class DroidNet private constructor(context: Context) {

    private val appContext: Context = context.applicationContext ?: context
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<WeakReference<DroidListener>>()

    /** The state as last read for a change report (touched on the main thread only). */
    private var lastState: Boolean

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onConnectivityEvent()
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onConnectivityEvent()
        override fun onLost(network: Network) = onConnectivityEvent()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
            onConnectivityEvent()
    }

    init {
        lastState = isConnected()
        watch()
    }

    /**
     * Adds [listener] (once) and posts the current state to it. Call on the main thread or any
     * other; the listener is always called on the main thread.
     */
    fun addInternetConnectivityListener(listener: DroidListener) {
        val first = synchronized(listeners) {
            prune()
            if (listeners.none { it.get() === listener }) listeners.add(WeakReference(listener))
            listeners.size == 1
        }
        if (!first && Looper.myLooper() == Looper.getMainLooper()) {
            listener.onInternetConnectivityChanged(isConnected())
            return
        }
        mainHandler.post {
            if (isListening(listener)) listener.onInternetConnectivityChanged(isConnected())
        }
    }

    fun removeInternetConnectivityChangeListener(listener: DroidListener) {
        synchronized(listeners) {
            listeners.removeAll { it.get() == null || it.get() === listener }
        }
    }

    fun removeAllInternetConnectivityChangeListeners() {
        synchronized(listeners) { listeners.clear() }
    }

    private fun isListening(listener: DroidListener): Boolean =
        synchronized(listeners) { listeners.any { it.get() === listener } }

    private fun prune() {
        listeners.removeAll { it.get() == null }
    }

    /** Called from the system on any thread: re-reads the state on the main thread. */
    private fun onConnectivityEvent() {
        mainHandler.post { reportIfChanged() }
    }

    private fun reportIfChanged() {
        val connected = isConnected()
        if (connected == lastState) return
        lastState = connected
        val current = synchronized(listeners) {
            prune()
            listeners.mapNotNull { it.get() }
        }
        for (listener in current) {
            // A listener removed by an earlier one in this round is skipped.
            if (isListening(listener)) listener.onInternetConnectivityChanged(connected)
        }
    }

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean {
        val manager = connectivityManager ?: return false
        return try {
            manager.activeNetworkInfo?.isConnected == true
        } catch (e: SecurityException) {
            // Without ACCESS_NETWORK_STATE nothing can be known; assume on line.
            true
        }
    }

    @SuppressLint("MissingPermission", "UnspecifiedRegisterReceiverFlag")
    @Suppress("DEPRECATION")
    private fun watch() {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                appContext.registerReceiver(receiver, filter)
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Cannot listen for the connectivity broadcast", e)
        }
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Cannot register a network callback", e)
        }
    }

    companion object {
        private const val TAG = "DroidNetStandIn"

        @Volatile
        private var instance: DroidNet? = null

        /**
         * Starts watching connectivity; call from Application.onCreate. Later calls with the same
         * application return the same object. A different application (a new one per test under
         * Robolectric) gets a fresh object bound to it.
         */
        @JvmStatic
        fun init(context: Context): DroidNet = synchronized(this) {
            val application = context.applicationContext ?: context
            instance?.takeIf { it.appContext === application }
                ?: DroidNet(application).also { instance = it }
        }

        /** The object made by init(Context); throws IllegalStateException before init. */
        @JvmStatic
        fun getInstance(): DroidNet =
            instance ?: throw IllegalStateException("Call DroidNet.init(Context) first")
    }
}
