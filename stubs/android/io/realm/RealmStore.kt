// Part of the stand-in for the Realm Java database library (io.realm): the storage engine behind
// Realm. This is a stand-in written for this project, not the real library.
package io.realm

import android.util.Log
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One database file: a table per model class, each an insertion-ordered map from the value of the
 * class's @PrimaryKey field to the stored object. Classes without a @PrimaryKey field get a fresh
 * key per write, so every write appends a row.
 *
 * Stored objects are detached copies of what the caller wrote (made by a Gson round trip, so
 * nested model objects and RealmList fields are copied too and @Ignore fields are left out).
 * Nested model objects stay inside their parent; they do not get rows of their own.
 *
 * All Realm instances opened on the same file share one store. The store is read from the file
 * when the first instance opens it and written back, whole, each time a write transaction
 * commits (to a temporary file that then replaces the old one). When the last instance closes,
 * the store is dropped and the next open reads the file again.
 *
 * One ReentrantLock guards everything. A write transaction holds it from begin to commit or
 * cancel, so other threads wait for the writer; reads take it briefly.
 */
internal class RealmStore private constructor(
    private val file: File,
    private val deleteIfMigrationNeeded: Boolean
) {
    private val lock = ReentrantLock()
    private var tables = Tables()
    private var writer: Thread? = null
    private var rollback: Tables? = null
    private var users = 0

    private class Tables : LinkedHashMap<Class<out RealmObject>, LinkedHashMap<Any?, RealmObject>>()

    // ---- reads ------------------------------------------------------------------------------

    /** The stored (managed) objects of [clazz], in storage order. */
    fun <E : RealmObject> rows(clazz: Class<E>): List<E> = lock.withLock {
        table(clazz).values.map { clazz.cast(it) }
    }

    /** Every class that has a table here, including emptied ones. */
    fun knownClasses(): Set<Class<out RealmObject>> = lock.withLock {
        LinkedHashSet(tables.keys)
    }

    // ---- writes (only inside a write transaction on the calling thread) ---------------------

    /** Stores a detached copy of [obj], replacing the row with the same primary key. */
    fun <E : RealmObject> put(obj: E): E = lock.withLock {
        checkWriter()
        val copy = detach(obj)
        table(copy.javaClass)[keyOf(copy)] = copy
        copy
    }

    /** Removes every stored object of [clazz]. */
    fun clear(clazz: Class<out RealmObject>) {
        lock.withLock {
            checkWriter()
            table(clazz).clear()
        }
    }

    fun isWriter(): Boolean = writer === Thread.currentThread()

    fun begin() {
        lock.lock()
        if (writer === Thread.currentThread()) {
            lock.unlock()
            throw IllegalStateException("The Realm is already in a write transaction in this thread")
        }
        writer = Thread.currentThread()
        rollback = copyOf(tables)
    }

    fun commit() {
        checkWriter()
        try {
            save()
        } finally {
            writer = null
            rollback = null
            lock.unlock()
        }
    }

    fun cancel() {
        checkWriter()
        tables = rollback ?: tables
        writer = null
        rollback = null
        lock.unlock()
    }

    private fun checkWriter() {
        check(writer === Thread.currentThread()) {
            "Cannot modify the Realm outside of a write transaction"
        }
    }

    private fun table(clazz: Class<out RealmObject>): LinkedHashMap<Any?, RealmObject> =
        tables.getOrPut(clazz) { LinkedHashMap() }

    private fun copyOf(source: Tables): Tables {
        val copy = Tables()
        for ((clazz, rows) in source) copy[clazz] = LinkedHashMap(rows)
        return copy
    }

    // ---- disk -------------------------------------------------------------------------------

    private fun load() {
        if (!file.exists()) return
        val root: JsonObject = try {
            InputStreamReader(file.inputStream(), Charsets.UTF_8).use {
                JsonParser.parseReader(it).asJsonObject
            }
        } catch (e: Exception) {
            unreadable("the file ${file.path}", e)
            return
        }
        val stored = root.getAsJsonObject(KEY_TABLES) ?: return
        val loader = RealmStore::class.java.classLoader
        for ((className, rowsJson) in stored.entrySet()) {
            val modelClass = try {
                Class.forName(className, false, loader)
            } catch (e: ClassNotFoundException) {
                unreadable("class $className", e)
                continue
            }
            if (!RealmObject::class.java.isAssignableFrom(modelClass)) continue
            @Suppress("UNCHECKED_CAST")
            val storedClass = modelClass as Class<out RealmObject>
            val rows = LinkedHashMap<Any?, RealmObject>()
            try {
                for (row in rowsJson.asJsonArray) {
                    val obj: RealmObject = gson.fromJson(row, storedClass) ?: continue
                    rows[keyOf(obj)] = obj
                }
            } catch (e: RuntimeException) {
                unreadable("the rows of $className", e)
                continue
            }
            tables[storedClass] = rows
        }
    }

    /**
     * Stored data that no longer fits the code. With deleteRealmIfMigrationNeeded() it is dropped
     * (and the file is rewritten at the next commit); without it, opening fails.
     */
    private fun unreadable(what: String, cause: Exception) {
        if (!deleteIfMigrationNeeded) {
            throw IllegalStateException(
                "Stored data ($what) cannot be read back; a migration is needed", cause
            )
        }
        Log.w(TAG, "Dropping stored data that cannot be read back: $what", cause)
    }

    private fun save() {
        val stored = JsonObject()
        for ((clazz, rows) in tables) {
            val array = JsonArray()
            for (row in rows.values) array.add(gson.toJsonTree(row))
            stored.add(clazz.name, array)
        }
        val root = JsonObject()
        root.addProperty(KEY_FORMAT, FORMAT)
        root.add(KEY_TABLES, stored)
        try {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            FileOutputStream(temp).use { out ->
                val writer = OutputStreamWriter(out, Charsets.UTF_8)
                gson.toJson(root, writer)
                writer.flush()
                out.fd.sync()
            }
            if (!temp.renameTo(file)) {
                file.delete()
                if (!temp.renameTo(file)) throw IOException("Cannot replace ${file.path}")
            }
        } catch (e: IOException) {
            // The data stays in memory; the next commit tries again.
            Log.e(TAG, "Could not write ${file.path}", e)
        }
    }

    companion object {
        private const val TAG = "RealmStandIn"
        private const val KEY_FORMAT = "format"
        private const val KEY_TABLES = "tables"
        private const val FORMAT = 1

        private val open = HashMap<String, RealmStore>()
        private val primaryKeys = ConcurrentHashMap<Class<*>, Any>()
        private val noPrimaryKey = Any()

        /** Serializes stored objects: nulls kept, @Ignore fields left out. */
        private val gson: Gson = GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .setExclusionStrategies(object : ExclusionStrategy {
                override fun shouldSkipField(f: FieldAttributes): Boolean =
                    f.getAnnotation(Ignore::class.java) != null

                override fun shouldSkipClass(clazz: Class<*>): Boolean = false
            })
            .create()

        /** Opens (or joins) the store of [configuration]'s file. */
        fun acquire(configuration: RealmConfiguration): RealmStore = synchronized(open) {
            val store = open.getOrPut(configuration.path) {
                RealmStore(File(configuration.path), configuration.deleteRealmIfMigrationNeeded)
                    .also { it.load() }
            }
            store.users++
            store
        }

        /** One Realm instance on [store] has closed; the last one drops the store. */
        fun release(store: RealmStore) {
            synchronized(open) {
                store.users--
                if (store.users <= 0) open.remove(store.file.absolutePath)
            }
        }

        /** The classes stored in the file at [path], if it is open. */
        fun knownClasses(path: String): Set<Class<out RealmObject>> {
            val store = synchronized(open) { open[path] } ?: return emptySet()
            return store.knownClasses()
        }

        /** A detached deep copy of [obj] (what reading it back from disk would give). */
        fun <E : RealmObject> detach(obj: E): E = gson.fromJson(gson.toJsonTree(obj), obj.javaClass)

        /** The non-static field [name] declared by [clazz] or a superclass, made accessible. */
        fun fieldOf(clazz: Class<*>, name: String): Field? {
            var c: Class<*>? = clazz
            while (c != null && c != Any::class.java) {
                val field = c.declaredFields.firstOrNull {
                    it.name == name && !Modifier.isStatic(it.modifiers)
                }
                if (field != null) {
                    field.isAccessible = true
                    return field
                }
                c = c.superclass
            }
            return null
        }

        private fun primaryKeyField(clazz: Class<*>): Field? {
            val found = primaryKeys.getOrPut(clazz) {
                var c: Class<*>? = clazz
                var field: Field? = null
                while (field == null && c != null && c != Any::class.java) {
                    field = c.declaredFields.firstOrNull {
                        it.isAnnotationPresent(PrimaryKey::class.java) &&
                            !Modifier.isStatic(it.modifiers)
                    }
                    c = c.superclass
                }
                field?.apply { isAccessible = true } ?: noPrimaryKey
            }
            return found as? Field
        }

        /** The row key of [obj]: its primary-key value, or a new unique key when it has none. */
        private fun keyOf(obj: RealmObject): Any? {
            val field = primaryKeyField(obj.javaClass) ?: return Any()
            return field.get(obj)
        }
    }
}
