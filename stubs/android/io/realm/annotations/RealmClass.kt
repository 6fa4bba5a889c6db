// Stand-in for io.realm.annotations.RealmClass of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm.annotations

/**
 * Class-level marker. `embedded = true` says that objects of the class live only inside a parent
 * object. The stand-in store always keeps nested objects inside their parent, so the flag is only
 * recorded.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class RealmClass(val embedded: Boolean = false)
