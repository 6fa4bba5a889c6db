// Stand-in for io.realm.RealmConfiguration of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm

import java.io.File

/**
 * Where a Realm keeps its data and how it treats stored data that no longer fits the code.
 * The data lives in the app's files folder (Context.getFilesDir(), taken from Realm.init), in a
 * file named "default.realm".
 */
class RealmConfiguration private constructor(
    directory: File,
    fileName: String,
    internal val deleteRealmIfMigrationNeeded: Boolean
) {
    /** Absolute path of the data file. */
    internal val path: String = File(directory, fileName).absolutePath

    /**
     * The model classes this file holds data for (every class written, read or loaded since the
     * file was opened). The set is a snapshot; it is empty while no Realm is open on the file.
     */
    val realmObjectClasses: Set<Class<out RealmObject>>
        get() = RealmStore.knownClasses(path)

    class Builder {
        private val directory: File
        private var deleteRealmIfMigrationNeeded = false

        /** Needs Realm.init(Context) first: the file goes into that context's files folder. */
        constructor() {
            val context = Realm.applicationContext
                ?: throw IllegalStateException(
                    "Call Realm.init(Context) before creating a RealmConfiguration"
                )
            directory = context.filesDir
        }

        /**
         * Stored data that cannot be read back into the current model classes is dropped instead
         * of failing the open.
         */
        fun deleteRealmIfMigrationNeeded(): Builder {
            deleteRealmIfMigrationNeeded = true
            return this
        }

        /** Changes nothing: the stand-in lets write transactions run on any thread. */
        @Suppress("UNUSED_PARAMETER")
        fun allowWritesOnUiThread(allow: Boolean): Builder = this

        fun build(): RealmConfiguration = RealmConfiguration(
            directory,
            DEFAULT_FILE_NAME,
            deleteRealmIfMigrationNeeded
        )
    }

    private companion object {
        const val DEFAULT_FILE_NAME = "default.realm"
    }
}
