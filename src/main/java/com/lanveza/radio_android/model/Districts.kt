/*
 * Gson parses district JSON into a Realm record keyed by the default id, while the district list
 * itself is parsed but never persisted.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

/**
 * If the JSON lacks default_id, the key stays -1.
 */
open class Districts(
    @PrimaryKey @SerializedName("default_id") var defaultId: Int = -1,
    @Ignore @SerializedName("districts") var districts: List<District> = arrayListOf()
) : RealmObject() {

    data class District(
        @SerializedName("channels") var channels: Channels = Channels(),
        @SerializedName("id") var id: String? = null,
        @SerializedName("name") var name: String = "",
        var streams_mirror_1: StreamsMirror1? = null,
        var streams_mirror_2: StreamsMirror2? = null
    ) {

        /**
         * The numeric JSON keys "31" to "37" map onto x31 to x37, because a Kotlin name cannot
         * start with a digit.
         */
        data class Channels(
            @SerializedName("31") var x31: String = "",
            @SerializedName("32") var x32: String = "",
            @SerializedName("33") var x33: String = "",
            @SerializedName("34") var x34: String = "",
            @SerializedName("35") var x35: String = "",
            @SerializedName("36") var x36: String = "",
            @SerializedName("37") var x37: String = "",
            @SerializedName("acc") var acc: Acc? = null,
            @SerializedName("high_quality") var high_quality: HighQuality? = null
        )
    }
}
