/*
 * Declares the app's Retrofit HTTP endpoints for radio streams, schedules, programs, hosts,
 * episodes, search and districts, and is turned into a working client by getApi. Relative paths
 * are resolved against the base URL passed to getApi. Methods returning Call must be run with
 * execute or enqueue. Methods returning Single go through the RxJava2 adapter that getApi
 * registers.
 */
package com.lanveza.radio_android.network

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

import io.reactivex.Single

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {
    @GET("radio/streams")
    fun getChannels(): Call<Data<Channels>>

    /**
     * Retrofit throws if a nullable id reaches a Path parameter as null, so callers must supply a
     * value even though the type allows null.
     */
    @GET("radio/schedule/{id}/{date}")
    fun getSchedule(
        @Path("id") id: String?,
        @Path("date") date: String
    ): Call<Data<List<Schedule>>>

    /**
     * The count and page values fill consecutive path segments, so count 20 and page 2 with id "5"
     * request radio/programs/5/20/2; the hosts and special-projects endpoints below follow the
     * same layout.
     */
    @GET("radio/programs/{id}/{count}/{page}")
    fun getPrograms(
        @Path("id") id: String?,
        @Path("count") count: Int,
        @Path("page") page: Int
    ): Call<Data<List<Programs>>>

    @GET("radio/hosts/{id}/{count}/{page}")
    fun getLeaders(
        @Path("id") id: String?,
        @Path("count") count: Int,
        @Path("page") page: Int
    ): Call<Data<List<Leaders>>>

    @GET("radio/special/{id}/{count}/{page}")
    fun getSpecialProjects(
        @Path("id") id: String?,
        @Path("count") count: Int,
        @Path("page") page: Int
    ): Call<Data<List<SpecialProjects>>>

    @GET("radio/featured/{id}")
    fun getBest(@Path("id") id: String?): Call<Data<List<PodCast>>>

    @GET("radio/episodes/{id}")
    fun getEpisodes(@Path("id") id: String?): Call<Data<List<PodCast>>>

    /**
     * The trailing slash is part of the relative path and is sent as written.
     */
    @GET("radio/CurrentlyPlaying/{stationId}/")
    fun getWidgetDetails(@Path("stationId") stationId: String): Call<Data<ArrayList<DataWidget>>>

    @GET("radio/onair")
    fun getChannelsDetails(): Call<Data<StreamsDetails>>

    @GET("radio/aboutAPP")
    fun getInfo(): Call<Data<String>>

    /**
     * The lat and lng values are sent as query parameters, not path segments.
     */
    @GET("get_streams.php")
    fun getStreams(@Query("lat") lat: Double, @Query("lng") lon: Double): Single<NewStreamsResponse>

    /**
     * The search text goes in the query string, while station, count and page stay in the path.
     */
    @GET("radio/searchepisodes/{stationId}/{count}/{page}")
    fun searchEpisodes(
        @Path("stationId") stationId: String,
        @Path("count") count: Int,
        @Path("page") page: Int, @Query("query") query: String
    ): Single<Data<List<SearchResult>>>

    /**
     * Same parameters as searchEpisodes, but the path gains a fixed unique/ suffix.
     */
    @GET("radio/searchepisodes/{stationId}/{count}/{page}/unique/")
    fun searchTalesEpisodes(
        @Path("stationId") stationId: String,
        @Path("count") count: Int,
        @Path("page") page: Int, @Query("query") query: String
    ): Single<Data<List<SearchResult>>>

    @GET("radio/searchPresenters/{stationId}/{count}/{page}")
    fun searchLeaders(
        @Path("stationId") stationId: String,
        @Path("count") count: Int,
        @Path("page") page: Int, @Query("query") query: String
    ): Single<Data<List<Leaders>>>

    @GET("radio/SchelduleAllChanels")
    fun getAllPrograms(): Single<Data<DataX>>

    /**
     * An absolute URL replaces the base URL, so this request goes to that host whatever url getApi
     * was given.
     */
    @GET("https://api.stations.example/get_districts.php")
    fun getDistricts(): Single<Districts>

}
