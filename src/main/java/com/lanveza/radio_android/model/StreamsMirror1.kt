/*
 * Gson reads string values from JSON keys "31" to "37" into the x-prefixed properties, along with
 * nested acc and high_quality objects, and Realm stores them as one record.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class StreamsMirror1 (
    @SerializedName("31") var x31: String = "",
    @SerializedName("32") var x32: String = "",
    @SerializedName("33") var x33: String = "",
    @SerializedName("34") var x34: String = "",
    @SerializedName("35") var x35: String = "",
    @SerializedName("36") var x36: String = "",
    @SerializedName("37") var x37: String = "",
    @SerializedName("acc") var acc: Acc? = null,
    @SerializedName("high_quality") var high_quality: HighQuality? = null

): RealmObject()
