/*
 * Gson model that reads JSON keys "31" to "37" into lists of Schedule entries.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName

/**
 * SerializedName carries each numeric key, since a Kotlin property name cannot begin with a digit.
 */
data class Tomorrow(@SerializedName("31") val x31: List<Schedule>,
                    @SerializedName("32") val x32: List<Schedule>,
                    @SerializedName("33") val x33: List<Schedule>,
                    @SerializedName("34") val x34: List<Schedule>,
                    @SerializedName("35") val x35: List<Schedule>,
                    @SerializedName("36") val x36: List<Schedule>,
                    @SerializedName("37") val x37: List<Schedule>)
