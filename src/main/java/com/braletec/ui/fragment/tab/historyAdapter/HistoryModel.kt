/*
 * Realm object for one history entry, keyed by its query string.
 */
package com.braletec.ui.fragment.tab.historyAdapter

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class HistoryModel(@PrimaryKey var query: String = "") : RealmObject() {


}
