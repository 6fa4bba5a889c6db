/*
 * Holds a program's thumbnail, link and title, each nullable and null by default.
 */
package com.lanveza.radio_android.model

data class Program(
    val thumb: String? = null, val link: String? = null, val title: String? = null
)
