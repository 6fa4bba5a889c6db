/*
 * A podcast row kept by the Realm store under its id primary key, so writing the same id replaces
 * it; equality and hashing use link together with id.
 */
package com.lanveza.radio_android.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PodCast(
    open var onair: String? = null,

    @PrimaryKey
    open var id: Int = 0,

    open var title: String? = null,
    open var short: String? = null,
    open var descr: String? = null,
    open var image: String? = null,
    open var thumb: String? = null,

    open var episodeID: String? = null,
    open var link: String? = null,
    open var timeStart: String? = null
) : RealmObject() {
    /**
     * Two podcasts are equal when link and id match, as for RPodCast.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PodCast) return false
        return link == other.link && id == other.id
    }

    /**
     * Uses the same two fields as equals, so equal podcasts hash alike; with link null and id 7
     * the hash is 7.
     */
    override fun hashCode(): Int = 31 * (link?.hashCode() ?: 0) + id
}
