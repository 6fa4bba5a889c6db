/*
 * Holds one stream quality option with its URL, two mirror URLs and a selection flag.
 */
package com.lanveza.radio_android.model

import com.lanveza.radio_android.utils.StreamQuality

data class Qualitys(
    var quality: StreamQuality,
    var url: String,
    var mirrorUrl1: String,
    var mirrorUrl2: String,
    var isChoose: Boolean
)
