package com.lanveza.radio_android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric, its host here, from a plain main (through JUnit, the only way in):
 * the API stand-in, then the real App and MainActivity; it runs the main looper until the home
 * screen has its data, prints the texts on screen and writes a PNG of the window.
 * Not a surefire test (the class names do not end in Test).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchMainActivity::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMainActivity {
    @Test
    fun launch() {
        println("API stand-in: ${StandIn.server.url()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val root = activity.window.decorView
        StandIn.idleUntil { texts(root).any { it.isNotBlank() && it != activity.getString(R.string.app_name) } }
        StandIn.idleUntil(3000) { false }
        texts(root).forEach { println("text: $it") }
        val out = File(System.getProperty("start.screenshot", "target/start/main_activity.png"))
        out.parentFile.mkdirs()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
