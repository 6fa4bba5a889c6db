// Stand-in for io.realm.RealmResults of the Realm Java database library.
// This is a stand-in written for this project, not the real library.
package io.realm

/**
 * The answer of RealmQuery.findAll(): a read-only List of the stored objects that matched, in
 * the order they were first stored.
 *
 * Unlike the real library's results it is a snapshot taken when the query ran: later writes do not
 * change it. Its elements are the store's own (managed) objects; pass it to Realm.copyFromRealm
 * to get detached copies.
 */
class RealmResults<E : RealmObject> internal constructor(
    private val items: List<E>
) : AbstractList<E>() {

    override val size: Int
        get() = items.size

    override fun get(index: Int): E = items[index]
}
