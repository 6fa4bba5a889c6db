/*
 * Groups the Today, Tomorrow and Yesterday values into one record.
 */
package com.lanveza.radio_android.model

data class DataX(
    val today: Today,
    val tomorrow: Tomorrow,
    val yesterday: Yesterday
)
