/*
 * Holds Realm-persisted details of a programme on a channel, which can also be passed between
 * Android components as a Parcelable. writeToParcel writes the ten string fields in constructor
 * order, and Creator reads them back positionally in that order, so the two sequences must stay
 * aligned. Title is the Realm primary key.
 */
package com.lanveza.radio_android.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class StreamDetails (var descr: String? = null,
                          var image: String? = null,
                          var till: String? = null,
                          var thumb: String? = null,
                          var hosts: String? = null,
                          var channel: String? = null,
                          var guests: String? = null,
                          var short: String? = null,
                          var from: String? = null,
                          @PrimaryKey
                          var title: String? = null) : RealmObject(), Parcelable {
    /**
     * Returns zero because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the constructor's parameter order used by createFromParcel; flags
     * are ignored.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(descr)
        parcel.writeString(image)
        parcel.writeString(till)
        parcel.writeString(thumb)
        parcel.writeString(hosts)
        parcel.writeString(channel)
        parcel.writeString(guests)
        parcel.writeString(short)
        parcel.writeString(from)
        parcel.writeString(title)
    }

    class Creator : Parcelable.Creator<StreamDetails> {
        /**
         * Reads ten strings positionally into the constructor; readString may yield null, which
         * every field accepts.
         */
        override fun createFromParcel(parcel: Parcel): StreamDetails {
            return StreamDetails(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<StreamDetails?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StreamDetails> = Creator()
    }
}
