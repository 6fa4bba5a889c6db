/*
 * Realm-persisted record of a special project whose fields are all nullable strings, with id as
 * the primary key.
 */
package com.lanveza.radio_android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SpecialProjects (
    var descr: String? = null,
    var image: String? = null,
    var onair: String? = null,
    var thumb: String? = null,
    var link: String? = null,
    var short: String? = null,
    @PrimaryKey
    var id: String? = null,
    var title: String? = null) : RealmObject()
