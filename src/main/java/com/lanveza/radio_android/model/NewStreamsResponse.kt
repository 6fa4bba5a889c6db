/*
 * Realm object holding a district's channels and two stream mirrors. Its primary key defaults to
 * "0", so instances saved without setting id share that key.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class NewStreamsResponse(
    var district: String? = "",
    @SerializedName("district_channels")
    var districtChannels: DistrictChannels? = null,
    @PrimaryKey
    var id: String? = "0",
    var streams_mirror_1: StreamsMirror1? = null,
    var streams_mirror_2: StreamsMirror2? = null
) : RealmObject()
