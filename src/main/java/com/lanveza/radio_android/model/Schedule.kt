/*
 * Defines a schedule entry that Gson parses from JSON and Realm stores, keyed by a generated id.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class Schedule(
    @PrimaryKey var id: String = UUID.randomUUID().toString(),
    var image: String? = null,
    var stationId: String? = null,
    var data: String? = null,
    var till: String? = null,
    var thumb: String? = null,
    var link: String? = null,
    @SerializedName("short") var descr: String = "",
    var from: String? = null, @Ignore
    var isPlayNow: Boolean = false,
    var title: String? = null
) : RealmObject()
