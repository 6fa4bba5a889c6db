/*
 * Stores app state in SharedPreferences: Gson-serialized now-playing and channel data, day
 * strings, primary colors and a cache-clearing flag. Object setters write JSON under a fixed key,
 * and getters parse it back, returning null when nothing is stored. Every write uses apply, so it
 * reaches memory at once and disk asynchronously.
 */
package com.lanveza.radio_android.extensions

import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanveza.radio_android.R
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.NewStreamsResponse
import com.lanveza.radio_android.model.NowPlaying

private const val KEY_CURRENT_RADIO = "KEY_CURRENT_RADIO"
private const val YESTERDAY = "KEY_YESTERDAY"
private const val TODAY = "KEY_TODAY"
private const val TOMORROW = "KEY_TOMORROW"
private const val CURRENT_PRIMARY_COLOR = "CURRENT_PRIMARY_COLOR"
private const val CURRENT_PRIMARY_COLOR_WIDGET ="CURRENT_PRIMARY_COLOR_WIDGET"
private const val CLEAR_CACHE = "CLEAR_CACHE"
private const val KEY_STREAMS = "KEY_STREAMS"
private const val KEY_STREAMS_LOCATION = "KEY_STREAMS_LOCATION"


/**
 * Gson returns null for a null input string, so a missing key yields null instead of throwing.
 */
fun SharedPreferences.getNowPlaying(): NowPlaying? =
    Gson().fromJson(
        getString(KEY_CURRENT_RADIO, null),
        NowPlaying::class.java
    )


/**
 * Passing null stores the JSON text null, which getNowPlaying reads back as null; clearNowPlaying
 * removes the key instead.
 */
fun SharedPreferences.setNowPlaying(nowPlaying: NowPlaying?) =
    edit().putString(KEY_CURRENT_RADIO, Gson().toJson(nowPlaying)).apply()

fun SharedPreferences.clearNowPlaying() =
    edit().remove(KEY_CURRENT_RADIO).apply()

fun SharedPreferences.setYesterday(yesterday: String) =
    edit().putString(YESTERDAY, yesterday).apply()

fun SharedPreferences.setToday(today: String) =
    edit().putString(TODAY, today).apply()

fun SharedPreferences.setTomorrow(tomorrow: String) =
    edit().putString(TOMORROW, tomorrow).apply()


/**
 * The empty-string default means the !! does not fail when the key is missing.
 */
fun SharedPreferences.getYesterday(): String {
    return getString(YESTERDAY, "")!!
}

fun SharedPreferences.getToday(): String {
    return getString(TODAY, "")!!
}

fun SharedPreferences.getTomorrow(): String {
    return getString(TOMORROW, "")!!
}

fun SharedPreferences.setCurrentPrimaryColor(color: Int) =
    edit().putInt(CURRENT_PRIMARY_COLOR, color).apply()

fun SharedPreferences.setCurrentPrimaryColorWidget(color: Int) =
    edit().putInt(CURRENT_PRIMARY_COLOR_WIDGET, color).apply()

fun SharedPreferences.setClearCache(isNeedClearCache: Boolean) =
    edit().putBoolean(CLEAR_CACHE, isNeedClearCache).apply()

/**
 * When unset, this returns the resource id R.color.colorCultureRadio.
 */
fun SharedPreferences.getCurrentPrimaryColor(): Int = this.getInt(CURRENT_PRIMARY_COLOR, R.color.colorCultureRadio)

fun SharedPreferences.getCurrentPrimaryColorWidget(): Int = this.getInt(CURRENT_PRIMARY_COLOR_WIDGET, R.color.colorCultureRadio)

/**
 * Defaults to true, so the cache reports as needing clearing until setClearCache(false) is
 * written.
 */
fun SharedPreferences.isNeedClearCache(): Boolean = this.getBoolean(CLEAR_CACHE, true)

fun SharedPreferences.setStreams(channels: Channels?) =
    edit().putString(KEY_STREAMS, Gson().toJson(channels)).apply()

fun SharedPreferences.setStreamsLocation(channels: NewStreamsResponse?) =
    edit().putString(KEY_STREAMS_LOCATION, Gson().toJson(channels)).apply()

/**
 * As with getNowPlaying, a missing key returns null, and the stored JSON must match the Channels
 * shape.
 */
fun SharedPreferences.getStreams(): Channels? =
    Gson().fromJson(getString(KEY_STREAMS, null), Channels::class.java)

fun SharedPreferences.getStreamsLocation(): NewStreamsResponse? =
    Gson().fromJson(getString(KEY_STREAMS_LOCATION, null), NewStreamsResponse::class.java)
