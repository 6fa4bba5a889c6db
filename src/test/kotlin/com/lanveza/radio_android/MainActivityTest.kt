/*
 * Checks that the home screen shows the on-air title that the server's own JSON gives, and holds
 * two view and fragment helpers that the other tests reuse.
 */
package com.lanveza.radio_android

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.gson.JsonParser
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : AppTest() {
    @Test
    fun homeShowsTheOnAirProgrammeFromTheApi() {
        // The expected title is read from the same server, so the test follows whatever data it
        // serves.
        val onAir = JsonParser.parseString(URL(StandIn.server.url() + "radio/onair").readText())
            .asJsonObject["data"].asJsonObject["31"].asJsonObject["title"].asString
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        assertTrue(StandIn.idleUntil { onAir in texts(activity.window.decorView) })
    }
}

/**
 * Depth first in child order; a hidden view hides its whole subtree, and views that are neither
 * groups nor TextViews add nothing.
 */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView -> listOf(v.text.toString())
    else -> emptyList()
}

/** Every fragment under [fm], nested ones included. */
fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
