/*
 * Realm object holding a list of DistrictRealm records, keyed by an integer defaulting to -1.
 */
package com.lanveza.radio_android.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class DistrictsRealm(
    @PrimaryKey
    var defaultId: Int = -1,
    var realmDistrictRealms: RealmList<DistrictRealm> = RealmList()
) : RealmObject()
