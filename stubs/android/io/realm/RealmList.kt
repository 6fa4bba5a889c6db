// Stand-in for io.realm.RealmList of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm

/**
 * A list field of a stored model class, or a batch of objects handed to the store. It is a plain
 * java.util.ArrayList: it is not live and holds whatever objects were added to it. When its owner
 * is stored, the store keeps a copy of the list and of the objects in it.
 */
open class RealmList<E>() : java.util.ArrayList<E>()
