/*
 * Lists seven stations, each with the id that keys its entry in Channels and DistrictChannels and
 * a color resource.
 */
package com.lanveza.radio_android.model

import com.lanveza.radio_android.R

enum class ConstantRadios(val id: String, val color: Int) {
    UKRAINIAN("31", R.color.colorUkrainianRadio),
    PROMIN("32", R.color.colorBeamRadio),
    CULTURE("33", R.color.colorCultureRadio),
    WORLDWIDE("34", R.color.colorWorldwideRadio),
    VINTAGE("35", R.color.colorVintageRadio),
    /**
     * TALES and CLASSIC reuse the culture color.
     */
    TALES("36", R.color.colorCultureRadio),
    CLASSIC("37", R.color.colorCultureRadio)
}
