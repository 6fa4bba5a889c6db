/*
 * Stores a podcast episode as a Realm record, and resolves its saved audio file inside the app's
 * private files directory. Two records are equal when their streamUrl and id match, so a local
 * copy of an episode matches the same episode from the feed.
 */
package com.lanveza.radio_android.realm

import android.content.Context
import android.system.Os
import com.lanveza.radio_android.App
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream

open class RPodCast : RealmObject() {
    @PrimaryKey
    var primaryKey: String? = null
    var id: Int = 0
    var title: String? = null
    var short: String? = null
    var description: String? = null
    var image: String? = null
    var timeStart: String? = null
    var filePath : String? = null
    var favorite : Boolean = false
    var streamUrl: String? = null
    /**
     * A record counts as downloaded as soon as filePath is set, whether or not the file exists on
     * disk.
     */
    fun isDownloaded(): Boolean {
        return filePath != null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RPodCast

        // Equality ignores primaryKey, title, favorite and filePath, so two records with different
        // primary keys but the same streamUrl and id are equal.
        if (streamUrl != other.streamUrl) return false

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        // A null streamUrl hashes as 0, which keeps hashCode consistent with equals when both URLs
        // are null.
        var result = streamUrl?.hashCode() ?: 0
        result = 31 * result + id
        return result
    }
}

fun RPodCast.getMediaFile(): File =
    File(
        App.instance.filesDir,
        this.filePath
    )

/**
 * filePath must be a bare file name: Context.openFileOutput rejects names containing a path
 * separator, and MODE_PRIVATE replaces any existing content.
 */
fun RPodCast.openFileOutput(): FileOutputStream = App.instance.openFileOutput(
    this.filePath, Context.MODE_PRIVATE
)

/**
 * The stream is closed here; the caller owns the returned duplicate descriptor and closes it.
 */
fun RPodCast.getFileDescriptor(): FileDescriptor = openFileOutput().use { Os.dup(it.fd) }
