@file:JvmName("BaseActivityKt")

package com.lanveza.radio_android

import com.lanveza.radio_android.model.ConstantRadios

fun BaseActivity.getCurrentRadioType() = currentRadioType

/**
 * Index 0 to 6 selects a ConstantRadios entry; any other value throws IllegalStateException.
 */
fun BaseActivity.getActualRadioID() = when (currentRadioType) {
    0 -> ConstantRadios.UKRAINIAN.id
    1 -> ConstantRadios.PROMIN.id
    2 -> ConstantRadios.CULTURE.id
    3 -> ConstantRadios.WORLDWIDE.id
    4 -> ConstantRadios.VINTAGE.id
    5 -> ConstantRadios.TALES.id
    6 -> ConstantRadios.CLASSIC.id
    else -> throw  IllegalStateException("Can\'t be there")
}
