@file:JvmName("ProgramsRecyclerAdapterKt")

package com.lanveza.radio_android.adapters

import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Programs

/**
 * Returns a read-through view: the getters read the current Programs fields, and writes to these
 * properties are ignored.
 */
fun Programs.toPodCast(): PodCast {
    return object : PodCast() {
        override var title: String?
            get() = this@toPodCast.title
            set(value) {}

        override var link: String?
            get() = this@toPodCast.link
            set(value) {}

        override var descr: String?
            get() = this@toPodCast.descr
            set(value) {}

        override var image: String?
            get() = this@toPodCast.image
            set(value) {}

        /**
         * short reads shortDescription here, while the adapter's conversion uses the stripped
         * descr.
         */
        override var short: String?
            get() = this@toPodCast.shortDescription
            set(value) {}

    }
}

/**
 * Each element is a live view of its Programs, not a copy.
 */
fun ArrayList<Programs>.toPodCastList(): ArrayList<PodCast> {
    val list = ArrayList<PodCast>()
    list.addAll(map {
        it.toPodCast()
    })
    return list
}
