/*
 * Creates a file in app-internal storage, returning null if it already exists.
 */
package com.lanveza.radio_android.extensions

import android.content.Context
import java.io.File

fun Context.createNewFile(name: String): File? {
    val file = File(filesDir, name)
    return if (file.createNewFile()) file else null
}
