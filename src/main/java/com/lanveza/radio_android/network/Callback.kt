/*
 * Retrofit callback that sends transport failures to the shared failure listeners by default.
 */
package com.lanveza.radio_android.network

import retrofit2.Call

interface Callback<T> : retrofit2.Callback<T> {
    override fun onFailure(call: Call<T>?, t: Throwable?) {
        failure(t?.message)
    }
}
