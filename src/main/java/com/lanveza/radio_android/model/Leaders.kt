/*
 * Realm record with optional text, image, thumbnail and link fields for one entry, whose nullable
 * id is the primary key.
 */
package com.lanveza.radio_android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Leaders(
    var descr: String? = null,
    var image: String? = null,
    var thumb: String? = null,
    var name: String? = null,
    var link: String? = null,
    var short: String? = null,
    var stationId: String? = null,
    @PrimaryKey
    var id: Int? = null
) : RealmObject()
