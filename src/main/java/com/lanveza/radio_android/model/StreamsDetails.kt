/*
 * Gson maps the numeric JSON keys "31" to "37" onto named StreamDetails properties, and Realm
 * stores them together as one object.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

/**
 * Realm subclasses its models, so the class is open; defaults on every parameter give it a no-arg
 * constructor.
 */
open class StreamsDetails (
    @SerializedName("31") var ukrainian: StreamDetails? = null,
    @SerializedName("32") var promin: StreamDetails? = null,
    @SerializedName("33") var culture: StreamDetails? = null,
    @SerializedName("34") var worldwide: StreamDetails? = null,
    @SerializedName("35") var vintage: StreamDetails? = null,
    @SerializedName("36") var tales: StreamDetails? = null,
    @SerializedName("37") var classic: StreamDetails? = null

): RealmObject()
