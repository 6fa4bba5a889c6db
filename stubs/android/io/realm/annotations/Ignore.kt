// Stand-in for io.realm.annotations.Ignore of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm.annotations

/**
 * Marks a field that is not stored: it is neither written to disk nor carried into the detached
 * copies the store hands out (those get the class's default value for it).
 *
 * The target is FIELD only, so that Kotlin places it on the backing field even when it is written
 * on a primary-constructor property.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Ignore
