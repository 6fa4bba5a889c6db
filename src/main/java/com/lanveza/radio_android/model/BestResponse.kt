package com.lanveza.radio_android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * id is the Realm primary key, so each stored row needs its own id. The other fields may be null.
 */
open class BestResponse(
    var onair: String? = null,

    @PrimaryKey
    var id: Int = 0,

    var title: String? = null,
    var short: String? = null,
    var descr: String? = null,
    var image: String? = null,
    var thumb: String? = null,

    var episodeID: String? = null,
    var link: String? = null
) : RealmObject()
