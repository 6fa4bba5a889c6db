// Stand-in for mumayank.com.airlocationlibrary.AirLocation of the AirLocation library.
// This is a stand-in written for this project, not the real library.
package mumayank.com.airlocationlibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Gets the device's location for [activity] and reports it through [callback].
 *
 * start():
 * 1. Without ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION it asks for both
 *    (ActivityCompat.requestPermissions); the activity must pass the answer to
 *    onRequestPermissionsResult. Refused -> onFailure(LOCATION_PERMISSION_NOT_GRANTED).
 * 2. With no enabled gps or network provider -> onFailure(LOCATION_DISABLED).
 * 3. The newest last known location of the gps, network and passive providers, if any, is
 *    reported. Otherwise it listens to the enabled providers (LocationManager
 *    .requestLocationUpdates) and reports the first fix; none within 30 seconds ->
 *    onFailure(TIMEOUT).
 * It reports one fix only: the stand-in has no continuous mode, so [isLocationRequiredOnlyOnce]
 * is taken and not read.
 *
 * Results are always delivered on the main thread, after start() has returned. Listening stops
 * when the activity is destroyed. Under Robolectric, grant the permission with
 * ShadowApplication.grantPermissions and set fixes with ShadowLocationManager
 * (setLastKnownLocation / simulateLocation), then idle the main looper.
 *
 * The object may be built while the activity is being constructed: nothing touches the activity
 * before start().
 */
class AirLocation(
    private val activity: Activity,
    private val callback: Callback,
    @Suppress("UNUSED_PARAMETER") isLocationRequiredOnlyOnce: Boolean
) {

    interface Callback {
        /** One or more fixes; the first is the newest. */
        fun onSuccess(locations: ArrayList<Location>)

        fun onFailure(locationFailedEnum: LocationFailedEnum)
    }

    enum class LocationFailedEnum {
        /** The user refused the location permission. */
        LOCATION_PERMISSION_NOT_GRANTED,

        /** Location is switched off (no gps or network provider enabled). */
        LOCATION_DISABLED,

        /** The device has no location service, or it refused the request. */
        LOCATION_UNAVAILABLE,

        /** No fix arrived in time. */
        TIMEOUT
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var locationManager: LocationManager? = null
    private var listening = false
    private var watchingLifecycle = false

    private val timeout = Runnable {
        if (listening) {
            stopListening()
            fail(LocationFailedEnum.TIMEOUT)
        }
    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (!listening) return
            stopListening()
            succeed(location)
        }

        // Abstract before API 30; implemented so older devices do not fail when they are called.
        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(destroyed: Activity) {
            if (destroyed !== activity) return
            stopListening()
            mainHandler.removeCallbacksAndMessages(null)
            destroyed.application?.unregisterActivityLifecycleCallbacks(this)
            watchingLifecycle = false
        }

        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(a: Activity) = Unit
        override fun onActivityResumed(a: Activity) = Unit
        override fun onActivityPaused(a: Activity) = Unit
        override fun onActivityStopped(a: Activity) = Unit
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) = Unit
    }

    /** Asks for the permission if needed, then for a location (see the class comment). */
    fun start() {
        if (!watchingLifecycle) {
            activity.application?.registerActivityLifecycleCallbacks(lifecycle)
            watchingLifecycle = true
        }
        if (hasPermission()) {
            locate()
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                REQUEST_PERMISSIONS
            )
        }
    }

    /**
     * To be called from the activity's onActivityResult. This stand-in starts no activity for a
     * result (it does not open the location settings), so there is nothing to finish here.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

    /** To be called from the activity's onRequestPermissionsResult with its arguments. */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != REQUEST_PERMISSIONS) return
        val granted = permissions.indices.any { i ->
            i < grantResults.size &&
                grantResults[i] == PackageManager.PERMISSION_GRANTED &&
                (permissions[i] == Manifest.permission.ACCESS_FINE_LOCATION ||
                    permissions[i] == Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (granted) locate() else fail(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED)
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun locate() {
        if (listening) return // a request is already running
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager == null) {
            fail(LocationFailedEnum.LOCATION_UNAVAILABLE)
            return
        }
        locationManager = manager
        try {
            val enabled = LISTENED_PROVIDERS.filter { isEnabled(manager, it) }
            if (enabled.isEmpty()) {
                fail(LocationFailedEnum.LOCATION_DISABLED)
                return
            }
            val lastKnown = (enabled + LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { lastKnownOrNull(manager, it) }
                .maxByOrNull { it.time }
            if (lastKnown != null) {
                succeed(lastKnown)
                return
            }
            listening = true
            for (provider in enabled) {
                manager.requestLocationUpdates(
                    provider, 0L, 0f, locationListener, Looper.getMainLooper()
                )
            }
            mainHandler.postDelayed(timeout, TIMEOUT_MILLIS)
        } catch (e: SecurityException) {
            stopListening()
            fail(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED)
        } catch (e: RuntimeException) {
            stopListening()
            fail(LocationFailedEnum.LOCATION_UNAVAILABLE)
        }
    }

    private fun isEnabled(manager: LocationManager, provider: String): Boolean =
        try {
            manager.isProviderEnabled(provider)
        } catch (e: RuntimeException) {
            false
        }

    @SuppressLint("MissingPermission")
    private fun lastKnownOrNull(manager: LocationManager, provider: String): Location? =
        try {
            manager.getLastKnownLocation(provider)
        } catch (e: IllegalArgumentException) {
            null // provider unknown on this device
        }

    private fun stopListening() {
        if (!listening) return
        listening = false
        mainHandler.removeCallbacks(timeout)
        try {
            locationManager?.removeUpdates(locationListener)
        } catch (e: RuntimeException) {
            // nothing more to stop
        }
    }

    private fun succeed(location: Location) {
        mainHandler.post { callback.onSuccess(arrayListOf(location)) }
    }

    private fun fail(reason: LocationFailedEnum) {
        mainHandler.post { callback.onFailure(reason) }
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 0x5A17
        const val TIMEOUT_MILLIS = 30_000L
        val LISTENED_PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    }
}
