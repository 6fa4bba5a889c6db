// Stand-in for io.realm.RealmQuery of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm

import java.lang.reflect.Field

/**
 * A query over the stored objects of one class, built by Realm.where(Class). Conditions are
 * joined with AND (and() only reads better; it changes nothing). Field names are the Java field
 * names of the model class (for a Kotlin property, its name), e.g. `Leaders::stationId.name`.
 * A name that the class does not have throws IllegalArgumentException at once.
 */
class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = ArrayList<(RealmObject) -> Boolean>()

    /** Rows whose String field equals [value] exactly (case-sensitive); null matches null. */
    fun equalTo(fieldName: String, value: String?): RealmQuery<E> =
        where(fieldName) { it == value }

    /** Rows whose Boolean field equals [value]; null matches null. */
    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> =
        where(fieldName) { it == value }

    /** Rows where the field holds a value. */
    fun isNotNull(fieldName: String): RealmQuery<E> =
        where(fieldName) { it != null }

    /**
     * Rows where the field holds a non-empty String, list or byte array. A null value counts as
     * empty.
     */
    fun isNotEmpty(fieldName: String): RealmQuery<E> =
        where(fieldName) {
            when (it) {
                null -> false
                is CharSequence -> it.isNotEmpty()
                is Collection<*> -> it.isNotEmpty()
                is ByteArray -> it.isNotEmpty()
                else -> throw IllegalArgumentException(
                    "isNotEmpty() works on String, list and byte[] fields; '$fieldName' of " +
                        "${clazz.name} is ${it.javaClass.name}"
                )
            }
        }

    /** Joins the condition before and the one after; conditions are always joined with AND. */
    fun and(): RealmQuery<E> = this

    /** Every stored object of the class that meets all conditions, in storage order. */
    fun findAll(): RealmResults<E> = RealmResults(matching(firstOnly = false))

    /** The first stored object (in storage order) that meets all conditions, or null. */
    fun findFirst(): E? = matching(firstOnly = true).firstOrNull()

    private fun matching(firstOnly: Boolean): List<E> {
        val rows = realm.readRows(clazz)
        val found = ArrayList<E>()
        for (row in rows) {
            if (conditions.all { it(row) }) {
                found.add(row)
                if (firstOnly) break
            }
        }
        return found
    }

    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        realm.checkOpen()
        val field: Field = RealmStore.fieldOf(clazz, fieldName)
            ?: throw IllegalArgumentException(
                "Invalid query: field '$fieldName' not found in class '${clazz.name}'"
            )
        conditions.add { row -> test(field.get(row)) }
        return this
    }
}
