package com.lanveza.radio_android

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * Each test gets a fresh App from Robolectric, whose onCreate starts Koin: the global Koin of the
 * test before is stopped. The API stand-in is up before the app's first request, answering every path.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun standIn() {
        StandIn.server.failing.clear()
    }

    @After
    fun stopKoinOfThisApp() {
        stopKoin()
    }
}
