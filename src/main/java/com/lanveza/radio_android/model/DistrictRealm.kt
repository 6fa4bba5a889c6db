/*
 * Stores one district in Realm, with the channel strings and quality settings flattened onto the
 * district itself.
 */
package com.lanveza.radio_android.model

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * An embedded object has no primary key and is stored only inside a parent Realm object.
 */
@RealmClass(embedded = true)
open class DistrictRealm(
    var id: String? = "",
    var name: String = "",
    var x31: String = "",
    var x32: String = "",
    var x33: String = "",
    var x34: String = "",
    var x35: String = "",
    var x36: String = "",
    var x37: String = "",
    var streams_mirror_1: StreamsMirror1? = null,
    var streams_mirror_2: StreamsMirror2? = null,
    var acc: Acc? = null,
    var high_quality: HighQuality? = null
) : RealmObject()
