/*
 * Realm-stored model filled by Gson from the keys "31" to "37", with seven string fields. Every
 * parameter has a default, which gives Kotlin the no-argument constructor Realm needs, and the
 * class is open so that Realm can subclass it.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

open class Acc(
    @SerializedName("31")
    var x31: String = "",
    @SerializedName("32")
    var x32: String = "",
    @SerializedName("33")
    var x33: String = "",
    @SerializedName("34")
    var x34: String = "",
    @SerializedName("35")
    var x35: String = "",
    @SerializedName("36")
    var x36: String = "",
    @SerializedName("37")
    var x37: String = ""
): RealmObject()
