/*
 * Discards the string it receives and calls realmHelper.readDistricts.
 */
package com.lanveza.radio_android

object ReadDistrictsHandler : (String) -> Unit {
    override fun invoke(value: String) {
        App.instance.realmHelper.readDistricts()
    }
}
