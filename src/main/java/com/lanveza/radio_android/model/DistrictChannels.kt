/*
 * Stores one string per station under JSON keys "31" to "37", plus optional Acc and HighQuality
 * objects, as a Realm object.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

open class DistrictChannels() : RealmObject() {
    /**
     * Defaults to an empty string, so Realm's no-argument constructor leaves no station field
     * null.
     */
    @SerializedName("31")
    var x31: String = ""

    @SerializedName("32")
    var x32: String = ""

    @SerializedName("33")
    var x33: String = ""

    @SerializedName("34")
    var x34: String = ""

    @SerializedName("35")
    var x35: String = ""

    @SerializedName("36")
    var x36: String = ""

    @SerializedName("37")
    var x37: String = ""

    /**
     * With no SerializedName here, Gson matches the JSON keys by the field names high_quality and
     * acc.
     */
    var high_quality: HighQuality? = null
    var acc: Acc? = null

    /**
     * The parameters list acc before high_quality, the reverse of the field order.
     */
    constructor(
        x31: String,
        x32: String,
        x33: String,
        x34: String,
        x35: String,
        x36: String,
        x37: String,
        acc: Acc?,
        high_quality: HighQuality?
    ) : this() {
        this.x31 = x31
        this.x32 = x32
        this.x33 = x33
        this.x34 = x34
        this.x35 = x35
        this.x36 = x36
        this.x37 = x37
        this.acc = acc
        this.high_quality = high_quality

    }
}
