// Stand-in for io.realm.annotations.PrimaryKey of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm.annotations

/**
 * Marks the field that identifies a stored object. Objects of one class with equal values in this
 * field are one row: writing another object with the same value replaces the stored one.
 *
 * The target is FIELD only, so that Kotlin places it on the backing field even when it is written
 * on a primary-constructor property (the store finds it by reflection on fields).
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
