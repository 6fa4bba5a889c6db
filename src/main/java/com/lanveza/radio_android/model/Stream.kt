/*
 * Realm record keyed by its stream string, with an optional channel.
 */
package com.lanveza.radio_android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Stream (@PrimaryKey
                   var stream: String? = null,
                   var channel: String? = null) : RealmObject()
