/*
 * Wraps any response payload together with its success flag.
 */
package com.lanveza.radio_android.model

data class Data<T>(val data: T, val success: Boolean)
