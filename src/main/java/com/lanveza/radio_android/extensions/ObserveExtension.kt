/*
 * Creates a MutableLiveData that the calling Fragment or Activity already observes, so setting a
 * value runs the callback while that lifecycle owner is active.
 */
package com.lanveza.radio_android.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

fun <T> Fragment.observe(callback: (T) -> Unit): MutableLiveData<T> {
    return MutableLiveData<T>().apply {
        observe(this@observe, Observer {
            // Null values are filtered out, so the callback only receives non-null data.
            it?.let { data ->
                callback(data)
            }
        })
    }
}

fun <T> AppCompatActivity.observe(callback: (T) -> Unit): MutableLiveData<T> {
    return MutableLiveData<T>().apply {
        observe(this@observe, Observer {
            it?.let { data ->
                callback(data)
            }
        })
    }
}
