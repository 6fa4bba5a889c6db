/*
 * Checks that an HTTP error from a request made through the network helpers reaches a registered
 * RetrofitFailureCallback as one message naming the cause.
 */
package com.lanveza.radio_android

import com.lanveza.radio_android.interfaces.RetrofitFailureCallback
import com.lanveza.radio_android.network.addRetrofitFailureCallback
import com.lanveza.radio_android.network.getBest
import com.lanveza.radio_android.network.removeRetrofitFailureCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest : AppTest() {
    @Test
    fun httpErrorReachesTheFailureCallbacks() {
        val errors = ArrayList<String>()
        val callback = object : RetrofitFailureCallback {
            override fun networkUnavailable() {}
            override fun failed(error: String) { errors.add(error) }
        }
        // Removed in finally, so a failed assertion does not leave the callback registered.
        addRetrofitFailureCallback(callback)
        try {
            getBest("99") { }
            assertTrue(StandIn.idleUntil { errors.isNotEmpty() })
            assertTrue(errors[0], errors[0].contains("unknown station 99"))
        } finally {
            removeRetrofitFailureCallback(callback)
        }
        // Checked after removal: exactly one message arrived before it, so the failure was not
        // reported twice.
        assertEquals(1, errors.size)
    }
}
