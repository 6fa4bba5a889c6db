/*
 * Builds Retrofit clients for the Api interface, using one Gson converter, an RxJava2 call adapter
 * and a fresh OkHttpClient for each call to getApi. The Gson setup reads numeric fields from text,
 * and the OkHttp setup logs traffic and can redirect every host through a system property.
 */
package com.lanveza.radio_android.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

fun <T> getApi(mClass: Class<T>, url: String): T {
    val gsonBuilder = GsonBuilder()
    // Empty strings are read as 0.0 instead of failing
    gsonBuilder.registerTypeAdapter(Double::class.java, JsonDeserializer { json, _, _ ->

        val jsonLon = json.asString
        if (jsonLon != null && jsonLon.isNotEmpty())
            jsonLon.toDouble()
        else
            0.0
    })

    // Gson treats primitive double and boxed Double as separate types, so each needs its own
    // adapter for the empty-string rule to hold on both kinds of field.
    gsonBuilder.registerTypeAdapter(Double::class.javaPrimitiveType!!, JsonDeserializer { json, _, _ ->

        val jsonLon = json.asString
        if (jsonLon != null && jsonLon.isNotEmpty())
            jsonLon.toDouble()
        else
            0.0

    })

    // Lenient mode lets Gson accept slightly malformed JSON instead of failing the whole response.
    val gson: Gson = gsonBuilder
        .setLenient()
        .create()
    // The createAsync adapter runs Single-returning calls asynchronously on OkHttp's own threads.
    return Retrofit.Builder()
        .baseUrl(url)
        .client(initOkHttpClient())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(mClass)
}

 fun initOkHttpClient(): OkHttpClient {
    val interceptor = HttpLoggingInterceptor()
    // BODY level logs headers and full request and response bodies for every call.
    interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)

    val builder = OkHttpClient.Builder()
    // Setting: -Dradio.api.url=http://127.0.0.1:PORT/ sends every request (both API hosts) there.
    System.getProperty("radio.api.url")?.let { HttpUrl.parse(it) }?.let { target ->
        builder.addInterceptor { chain ->
            val url = chain.request().url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
    }
    // The logging interceptor is added after the redirect one, so logs show the rewritten URL.
    return builder
        .connectTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()
}
