/*
 * Development helpers for logging numbers and converting dp values to pixels.
 */
package com.lanveza.radio_android.extensions

import android.content.res.Resources
import android.util.Log
import android.util.TypedValue

fun Number.log() {
    Log.d(Number::class.java.simpleName, toString())
}

/**
 * Multiplies by the system display density: 8 at density 2.0 gives 16f.
 */
fun Int.dp(): Float = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, this.toFloat(),
    Resources.getSystem().displayMetrics
)
