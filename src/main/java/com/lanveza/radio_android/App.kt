/*
 * Sets up app-wide services at start-up and keeps global state in its companion object. onCreate
 * starts Koin with appModule, stores itself in instance, opens the "App" SharedPreferences,
 * initialises RealmHelper and DroidNet, and then seeds per-channel quality values. Companion
 * members reach instance, prefs and realmHelper, so they work only after onCreate has run.
 * nowPlaying and actualPrimaryColor have no fields of their own and are read from and written to
 * prefs. The podcast helpers write or update a record through the Realm instance, and the download
 * helpers then start DownloadService.
 */
package com.lanveza.radio_android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.lifecycle.MutableLiveData

import com.droidnet.DroidNet
import com.lanveza.radio_android.di.appModule
import com.lanveza.radio_android.extensions.getCurrentPrimaryColor
import com.lanveza.radio_android.extensions.getNowPlaying
import com.lanveza.radio_android.extensions.setCurrentPrimaryColor
import com.lanveza.radio_android.extensions.setNowPlaying
import com.lanveza.radio_android.extensions.markPodCastDownloaded
import com.lanveza.radio_android.extensions.writePodCast
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.NowPlaying
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Qualitys
import com.lanveza.radio_android.realm.RPodCast
import com.lanveza.radio_android.realm.RealmHelper
import com.lanveza.radio_android.services.DownloadService
import com.lanveza.radio_android.utils.StreamQuality

import io.realm.Realm

import java.util.ArrayList
import java.util.HashMap

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {

    companion object {
        /**
         * lateinit: reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        /**
         * Must be assigned before it is first read, or the access throws.
         */
        lateinit var mainActivity: MainActivity

        /**
         * Maps a channel index to a quality value; initChannelsQuality puts 1 under keys 0 to 6.
         */
        var channelsQualitys: HashMap<Int, Int> = hashMapOf()
        var streamLiveData = MutableLiveData(true)
        var districtPosition = MutableLiveData<Int>()

        var currentStreamQuality = Qualitys(StreamQuality.SQ, "", "", "", false)
        var defaultStreamQuality = Qualitys(StreamQuality.SQ, "", "", "", false)
        var currentStream: String? = ""
        var currentPodCastList: ArrayList<out PodCast> = arrayListOf()
        var currentRPodCastList: ArrayList<RPodCast> = arrayListOf()
        var defaultID = ""
        var currentType: MutableLiveData<Int> = MutableLiveData(0)
        var channelPosition = 0
        var currentPodCast: PodCast? = null
        var currentRPodCast: RPodCast? = null
        var streams: Channels? = null

        /**
         * The Realm record is written before the download service starts for the same podcast; the
         * RPodCast overload below follows the same order.
         */
        fun downloadPodCast(podCast: PodCast){
            instance.realmHelper.instance.writePodCast(podCast)
            DownloadService.startDownloadService(instance, podCast)
        }

        fun downloadPodCast(podCast: RPodCast){
            instance.realmHelper.instance.writePodCast(podCast)
            DownloadService.startDownloadService(instance, podCast)
        }

        /**
         * Stores filePath against the podcast through the Realm helper; the RPodCast overload does
         * the same.
         */
        fun markPodCastDownloaded(podCast: PodCast, filePath: String){
            instance.realmHelper.instance.markPodCastDownloaded(podCast, filePath)
        }

        fun markPodCastDownloaded(realmPodCast: RPodCast, filePath: String){
            instance.realmHelper.instance.markPodCastDownloaded(realmPodCast, filePath)
        }

        /**
         * Reads RealmHelper's instance property on every call.
         */
        fun getRealm(): Realm = instance.realmHelper.instance

        /**
         * The setter saves to prefs, and the getter reads from prefs, falling back to a new
         * NowPlaying() when they return null.
         */
        var nowPlaying: NowPlaying
            set(nowPlaying) {
                instance.prefs.setNowPlaying(nowPlaying)
            }
            get() = instance.prefs.getNowPlaying() ?: NowPlaying()

        var actualPrimaryColor: Int
            get() = instance.prefs.getCurrentPrimaryColor()
            set(colorId) = instance.prefs.setCurrentPrimaryColor(colorId)

    }

    lateinit var prefs: SharedPreferences
    /**
     * Built together with App, but it is used only after init(this) has run in onCreate.
     */
    var realmHelper = RealmHelper()

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
        // instance, prefs and realmHelper are set up in this order, and companion helpers such as
        // getRealm, nowPlaying and downloadPodCast rely on all three.
        instance = this
        prefs = getSharedPreferences("App", Context.MODE_PRIVATE)
        realmHelper.init(this)
        DroidNet.init(this)
        initChannelsQuality()
    }

    fun initChannelsQuality() {
        // Seven keys, 0 to 6, are each set to 1, and put replaces any value already held for a
        // key.
        channelsQualitys[0] = 1
        channelsQualitys[1] = 1
        channelsQualitys[2] = 1
        channelsQualitys[3] = 1
        channelsQualitys[4] = 1
        channelsQualitys[5] = 1
        channelsQualitys[6] = 1
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Removes every connectivity listener registered with DroidNet, and nothing here registers
        // them again.
        DroidNet.getInstance().removeAllInternetConnectivityChangeListeners()
    }
}
