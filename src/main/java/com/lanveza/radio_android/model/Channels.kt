/*
 * Holds one nullable Stream per station, read from JSON keys "31" to "37" and stored as a Realm
 * object.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject

/**
 * Realm needs the class open and a no-argument constructor; the secondary constructor delegates to
 * it, then sets every field.
 */
open class Channels() : RealmObject() {
    /**
     * Keys match the ConstantRadios ids, so UKRAINIAN's "31" maps to this field.
     */
    @SerializedName("31")
    var ukrainian: Stream? = null

    @SerializedName("32")
    var promin: Stream? = null

    @SerializedName("33")
    var culture: Stream? = null

    @SerializedName("34")
    var worldwide: Stream? = null

    @SerializedName("35")
    var vintage: Stream? = null

    @SerializedName("36")
    var tales: Stream? = null

    @SerializedName("37")
    var classic: Stream? = null

    constructor(
        ukrainian: Stream?,
        promin: Stream?,
        culture: Stream?,
        worldwide: Stream?,
        vintage: Stream?,
        tales: Stream?,
        classic: Stream?
    ) : this() {
        this.ukrainian = ukrainian
        this.promin = promin
        this.culture = culture
        this.worldwide = worldwide
        this.vintage = vintage
        this.tales = tales
        this.classic = classic
    }
}
