// Stand-in for io.realm.Realm of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm

import android.content.Context
import java.io.Closeable

/**
 * A handle on a local object store kept in the app's files folder (see RealmConfiguration).
 *
 * - Objects are kept per class, keyed by the class's @PrimaryKey field; writing an object whose key
 *   is already stored replaces that row (classes without a @PrimaryKey field append a row).
 * - Writes (insertOrUpdate, copyToRealmOrUpdate, delete) must run inside a write transaction:
 *   executeTransaction { }, or beginTransaction() ... commitTransaction().
 *   The whole store is saved to disk when the transaction commits; cancelling restores the rows
 *   as they were at beginTransaction().
 * - The store keeps detached copies of what is written, so later changes to the caller's object
 *   are not stored unless it is written again.
 * - Queries (where) return the store's own objects; copyFromRealm gives detached copies of them.
 *
 * All handles on the same file share the data. Instances are not tied to a thread; a single lock
 * makes them safe to use from several threads (a write transaction makes other threads wait).
 */
class Realm private constructor(
    val configuration: RealmConfiguration,
    private val store: RealmStore
) : Closeable {

    @Volatile
    private var closed = false

    /** True while this instance has a write transaction open (begun and not yet ended). */
    private var writing = false

    /** Work run inside executeTransaction; [realm] is the instance the transaction runs on. */
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /** Starts a query over the stored objects of [clazz]. */
    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** Stores a detached copy of [obj], replacing the stored object with the same primary key. */
    fun insertOrUpdate(obj: RealmObject) {
        checkOpen()
        store.put(obj)
    }

    /** insertOrUpdate for each object, in order. */
    fun insertOrUpdate(objects: Collection<RealmObject>) {
        checkOpen()
        for (obj in objects) store.put(obj)
    }

    /** Like insertOrUpdate, and returns the stored (managed) objects in the same order. */
    fun <E : RealmObject> copyToRealmOrUpdate(objects: Iterable<E>): List<E> {
        checkOpen()
        val stored = ArrayList<E>()
        for (obj in objects) stored.add(store.put(obj))
        return stored
    }

    /**
     * A detached deep copy of [obj] (nested objects and lists copied too, @Ignore fields left at
     * their defaults). Changing it changes nothing stored.
     */
    fun <E : RealmObject> copyFromRealm(obj: E): E {
        checkOpen()
        return RealmStore.detach(obj)
    }

    /** Detached deep copies of [objects], in the same order. */
    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): List<E> {
        checkOpen()
        return objects.map { RealmStore.detach(it) }
    }

    /** Removes every stored object of [clazz]. Needs a write transaction. */
    fun delete(clazz: Class<out RealmObject>) {
        checkOpen()
        store.clear(clazz)
    }

    /**
     * Opens a write transaction on this thread. Only one transaction runs at a time: a call on
     * another thread waits until the open one ends. Nested transactions throw.
     */
    fun beginTransaction() {
        checkOpen()
        store.begin()
        writing = true
    }

    /** Ends the write transaction and saves the store to disk. */
    fun commitTransaction() {
        checkOpen()
        check(writing) { "No write transaction was begun on this Realm" }
        writing = false
        store.commit()
    }

    /** Ends the write transaction and puts back the rows as they were when it began. */
    private fun cancelTransaction() {
        checkOpen()
        check(writing) { "No write transaction was begun on this Realm" }
        writing = false
        store.cancel()
    }

    /**
     * Runs [transaction] inside a write transaction and commits it. If the transaction throws, the
     * write transaction is cancelled and the exception is passed on.
     */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            if (writing) cancelTransaction()
            throw e
        }
        if (writing) commitTransaction()
    }

    /**
     * Closes this handle (an open write transaction of it is cancelled). When the last handle on
     * the file closes, the data is dropped from memory; the next open reads it from disk.
     */
    override fun close() {
        if (closed) return
        if (writing && store.isWriter()) {
            writing = false
            store.cancel()
        }
        closed = true
        RealmStore.release(store)
    }

    internal fun checkOpen() {
        check(!closed) { "This Realm instance has already been closed" }
    }

    internal fun <E : RealmObject> readRows(clazz: Class<E>): List<E> {
        checkOpen()
        return store.rows(clazz)
    }

    companion object {
        @Volatile
        private var context: Context? = null

        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        internal val applicationContext: Context?
            get() = context

        /** Must run first (e.g. in Application.onCreate): it tells the store where files go. */
        @JvmStatic
        fun init(context: Context) {
            this.context = context.applicationContext ?: context
        }

        /** The configuration getDefaultInstance() opens. */
        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        /**
         * A new handle on the default configuration's file (a plain default configuration if none
         * was set).
         */
        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = defaultConfiguration
                ?: RealmConfiguration.Builder().build().also { defaultConfiguration = it }
            return Realm(configuration, RealmStore.acquire(configuration))
        }
    }
}
