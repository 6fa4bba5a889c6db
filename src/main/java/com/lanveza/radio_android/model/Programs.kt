/*
 * Defines a program record that is both parsed from JSON by Gson and stored by Realm, keyed by id.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The JSON key "short" fills shortDescription, which defaults to an empty string rather than null;
 * id is the Realm primary key.
 */
open class Programs(var descr: String? = null,
                    var image: String? = null,
                    var onair: String? = null,
                    var thumb: String? = null,
                    var link: String? = null,
                    var hosts: String? = null,
                    @SerializedName("short") var shortDescription: String = "",
                    var stationId: String? = null,
                    @PrimaryKey var id: String? = null,
                    var title: String? = null) : RealmObject()
