/*
 * Mutable holder for three strings: image, name and channel name.
 */
package com.lanveza.radio_android.model

data class DataWidget(
    var image: String,
    var name: String,
    var ch_name: String
)
