/*
 * Wraps each backend request on the shared api client and hands the results to caller lambdas.
 * Enqueued calls use the package's Callback, whose default onFailure routes transport errors to
 * the registered failure listeners. Each function then decides whether HTTP errors go to those
 * listeners, to its own onFailure, or to both. The toString helpers read error bodies fully into
 * text before listeners see them. Rx-based calls subscribe on the io scheduler, deliver on the
 * Android main thread, and send any error straight to the caller's onFailure without touching the
 * listeners.
 */
package com.lanveza.radio_android.network

import com.lanveza.radio_android.interfaces.RetrofitFailureCallback
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.Data
import com.lanveza.radio_android.model.DataWidget
import com.lanveza.radio_android.model.DataX
import com.lanveza.radio_android.model.Districts
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.model.NewStreamsResponse
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Programs
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.model.SearchResult
import com.lanveza.radio_android.model.SpecialProjects
import com.lanveza.radio_android.model.StreamsDetails

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

import retrofit2.Call
import retrofit2.Response

const val BASE_URL = "https://api.broadcaster.example/"

/**
 * Built once when this file's facade class initializes; every function below sends its requests
 * through this one instance.
 */
val api: Api = getApi(Api::class.java, BASE_URL)

const val SEARCH_COUNT = 20
/**
 * Sent with the page number to the paged endpoints, so getPrograms(id, 3, ...) asks for page 3
 * with a COUNT of 12.
 */
const val COUNT = 12

const val TAG = "ApiModel"

/**
 * Shared listener list. add keeps duplicates, so a callback added twice is notified twice, and
 * remove drops only the first match.
 */
private val failureCallbacks = ArrayList<RetrofitFailureCallback>()

fun addRetrofitFailureCallback(callback: RetrofitFailureCallback) {
    failureCallbacks.add(callback)
}

fun removeRetrofitFailureCallback(callback: RetrofitFailureCallback) {
    failureCallbacks.remove(callback)
}

/**
 * Does nothing for a null message; otherwise every registered listener receives the same text, in
 * registration order.
 */
internal fun failure(error: String?) {
    error?.let {
        if (it.contains("Unable to resolve host")) {

        }
        for (callback in failureCallbacks) {
            callback.failed(it)
        }
    }
}

/**
 * Turns an HTTP error into listener text by reading its error body.
 */
private fun failure(response: Response<*>) {
    failure(toString(response))
}

/**
 * Copies the stream byte by byte until read returns -1, then decodes the bytes with the platform
 * default charset. A null stream throws at the !!, and an IOException part way through returns
 * whatever was copied before it.
 */
fun toString(inputStream: InputStream?): String {
    val stream = BufferedInputStream(inputStream!!)
    val output = ByteArrayOutputStream()
    var i: Int
    try {
        i = stream.read()
        while (i != -1) {
            output.write(i)
            i = stream.read()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return output.toString()
}

/**
 * A response without an error body passes null here and so throws in the overload above.
 */
fun toString(response: Response<*>): String {
    return toString(response.errorBody()?.byteStream())
}

/**
 * Non-success responses go only to onFailure here; the shared listeners hear only transport
 * errors, through Callback's default onFailure.
 */
fun apiGetChannels(callback: (Channels) -> Unit, onFailure: (String) -> Unit) {
    api.getChannels().enqueue(object : Callback<Data<Channels>> {
        override fun onResponse(call: Call<Data<Channels>>, response: Response<Data<Channels>>) {
            if (response.isSuccessful) {
                // A successful response with no body throws at the !!; the same holds for every
                // body()!! below.
                callback(response.body()!!.data)
            } else {
                onFailure(response.errorBody().toString())
            }
        }
    })
}

/**
 * Same request as above, but HTTP errors go to the shared listeners as the error body text.
 */
fun apiGetChannels(callback: (Channels) -> Unit) {
    api.getChannels().enqueue(object : Callback<Data<Channels>> {
        override fun onResponse(call: Call<Data<Channels>>, response: Response<Data<Channels>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                failure(response)
            }
        }
    })
}

fun getChannelsDetails(callback: (StreamsDetails) -> Unit, onFailure: (String) -> Unit) {
    api.getChannelsDetails().enqueue(object : Callback<Data<StreamsDetails>> {
        override fun onResponse(call: Call<Data<StreamsDetails>>, response: Response<Data<StreamsDetails>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                // The listeners are notified first, which reads the error body to its end; the
                // caller's onFailure runs after them.
                failure(response)
                onFailure(response.errorBody().toString())
            }
        }
    })
}

fun getWidgetDetails(id: String, callback: (DataWidget) -> Unit, onFailure: (String) -> Unit) {
    api.getWidgetDetails(id).enqueue(object : Callback<Data<ArrayList<DataWidget>>> {
        override fun onResponse(call: Call<Data<ArrayList<DataWidget>>>, response: Response<Data<ArrayList<DataWidget>>>) {
            if (response.isSuccessful) {
                // Only the first widget is delivered; a null body or an empty list calls neither
                // callback nor onFailure.
                if (response.body() != null && response.body()!!.data.isNotEmpty()) {
                    if(response.body()!!.data.size > 0) {
                        callback(response.body()!!.data[0])
                    }
                }
            } else {
                failure(response)
                onFailure(response.errorBody().toString())
            }
        }
    })
}

/**
 * There is no caller failure path, so HTTP errors and transport errors both reach only the shared
 * listeners.
 */
fun getBest(id: String?, callback: (List<PodCast>) -> Unit) {
    api.getBest(id).enqueue(object : Callback<Data<List<PodCast>>> {
        override fun onResponse(call: Call<Data<List<PodCast>>>, response: Response<Data<List<PodCast>>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                failure(response)
            }
        }
    })
}

/**
 * onFailure receives Response.toString(), not the body text, and the shared failure listeners are
 * not notified. A transport error (e.g. offline) reaches both the shared listeners and onFailure.
 */
fun getSchedule(id: String?, date: String, callback: (List<Schedule>) -> Unit, onFailure: (String) -> Unit) {
    api.getSchedule(id, date).enqueue(object : Callback<Data<List<Schedule>>> {
        override fun onResponse(call: Call<Data<List<Schedule>>>, response: Response<Data<List<Schedule>>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                onFailure(response.toString())
            }
        }

        override fun onFailure(call: Call<Data<List<Schedule>>>?, t: Throwable?) {
            super.onFailure(call, t)
            // A null throwable still yields the text "null", through Kotlin's toString on nullable
            // receivers.
            onFailure(t.toString())
        }
    })
}

fun getSpecialProjects(id: String?, page: Int, callback: (List<SpecialProjects>) -> Unit) {
    // HTTP errors and transport errors both go only to the shared listeners.
    api.getSpecialProjects(id, COUNT, page).enqueue(object : Callback<Data<List<SpecialProjects>>> {
        override fun onResponse(call: Call<Data<List<SpecialProjects>>>, response: Response<Data<List<SpecialProjects>>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                failure(response)
            }
        }
    })
}

fun getPrograms(id: String?, page: Int, callback: (List<Programs>) -> Unit, onFailure: (String) -> Unit) {
    // HTTP errors reach only onFailure, as Response.toString(); transport errors reach only the
    // listeners, since onFailure is not overridden here.
    api.getPrograms(id, COUNT, page).enqueue(object : Callback<Data<List<Programs>>> {
        override fun onResponse(call: Call<Data<List<Programs>>>, response: Response<Data<List<Programs>>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                onFailure(response.toString())
            }
        }
    })
}

fun searchEpisodes(
    stationId: String,
    count: Int,
    page: Int,
    query: String,
    onSuccess: (List<SearchResult>) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    // count is chosen by the caller here rather than taken from COUNT. onSuccess gets the
    // unwrapped data list, and any error the observable emits goes to onFailure without notifying
    // the listeners.
    api.searchEpisodes(stationId, count, page, query)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it.data) }, onFailure)
}

fun searchTalesEpisodes(
    stationId: String,
    count: Int,
    page: Int,
    query: String,
    onSuccess: (List<SearchResult>) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    // Same threading and error routing as searchEpisodes.
    api.searchTalesEpisodes(stationId, count, page, query)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it.data) }, onFailure)
}

fun searchLeaders(
    stationId: String,
    count: Int,
    page: Int,
    query: String,
    onSuccess: (List<Leaders>) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    api.searchLeaders(stationId, count, page, query)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it.data) }, onFailure)
}

fun getLeaders(id: String?, page: Int, callback: (List<Leaders>) -> Unit, onFailure: (String) -> Unit) {
    // Error routing matches getPrograms.
    api.getLeaders(id, COUNT, page).enqueue(object : Callback<Data<List<Leaders>>> {
        override fun onResponse(call: Call<Data<List<Leaders>>>, response: Response<Data<List<Leaders>>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                onFailure(response.toString())
            }
        }
    })
}

fun getEpisodes(id: String?, callback: (List<PodCast>) -> Unit, onFailure: (String) -> Unit) {
    // Non-success responses go only to onFailure; transport failures go only to the listeners.
    api.getEpisodes(id).enqueue(object : Callback<Data<List<PodCast>>> {
        override fun onResponse(call: Call<Data<List<PodCast>>>, response: Response<Data<List<PodCast>>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                onFailure(response.errorBody().toString())
            }
        }
    })
}

fun getInfo(callback: (String) -> Unit) {
    // Delivers the wrapped string payload; HTTP errors go to the listeners.
    api.getInfo().enqueue(object : Callback<Data<String>> {
        override fun onResponse(call: Call<Data<String>>, response: Response<Data<String>>) {
            if (response.isSuccessful) {
                callback(response.body()!!.data)
            } else {
                failure(response)
            }
        }
    })
}

fun getStream(
    lat: Double,
    lng: Double,
    onSuccess: (NewStreamsResponse) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    // Unlike the other calls, onSuccess receives the whole response rather than its data field.
    api.getStreams(lat, lng).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it) }, onFailure)
}

fun getAllPrograms(onSuccess: (DataX) -> Unit, onFailure: (Throwable) -> Unit) {
    api.getAllPrograms().subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it.data) }, onFailure)
}

fun getAllDistricts(onSuccess: (Districts) -> Unit, onFailure: (Throwable) -> Unit) {
    // Delivers the whole response object, as getStream does.
    api.getDistricts().subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ onSuccess(it) }, onFailure)
}
