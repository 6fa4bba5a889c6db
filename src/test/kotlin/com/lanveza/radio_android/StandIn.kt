package com.lanveza.radio_android

import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/**
 * The API stand-in (stubs/server) for tests and the start: one server per JVM, on a free port,
 * and the app's setting (radio.api.url) pointed at it before the app makes its first request.
 */
object StandIn {
    val server: ApiServer by lazy {
        ApiServer.start(0, File(System.getProperty("stub.data", "../stubs/data"))).also {
            System.setProperty("radio.api.url", it.url())
            // On a device Retrofit hands its answers to the main thread; it picks that platform
            // only on Android's VM (java.vm.name "Dalvik"), which the host is not.
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            Class.forName("retrofit2.Platform")
            System.setProperty("java.vm.name", vm)
        }
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes; the answers come from other threads. */
    fun idleUntil(timeoutMs: Long = 15000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
