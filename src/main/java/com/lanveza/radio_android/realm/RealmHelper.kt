/*
 * Keeps one Realm database instance and a set of LiveData fields that carry radio data (streams,
 * channels, districts, episodes, and per-station leaders, programs and day schedules) to
 * observers. Each cache method writes incoming data through a Realm extension and, for some kinds,
 * posts the same object to its LiveData. Each read method queries the stored rows, takes a
 * detached copy and posts it. Station ids are mapped to field groups by a `when` over
 * `ConstantRadios` ids. `init` must run before any other member, and every call must stay on the
 * thread that ran it, because the Realm instance is bound to the thread that opened it.
 */
package com.lanveza.radio_android.realm

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.braletec.ui.fragment.tab.historyAdapter.HistoryModel
import com.lanveza.radio_android.extensions.cacheChannels
import com.lanveza.radio_android.extensions.cacheChannelsDetails
import com.lanveza.radio_android.extensions.cacheDistricts
import com.lanveza.radio_android.extensions.cacheEpisodes
import com.lanveza.radio_android.extensions.cacheLeaders
import com.lanveza.radio_android.extensions.cachePrograms
import com.lanveza.radio_android.extensions.cacheSchedule
import com.lanveza.radio_android.extensions.cacheStreams
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.ConstantRadios
import com.lanveza.radio_android.model.DistrictRealm
import com.lanveza.radio_android.model.Districts
import com.lanveza.radio_android.model.DistrictsRealm
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.model.NewStreamsResponse
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Programs
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.model.StreamsDetails

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject

import java.lang.ref.WeakReference

class RealmHelper {
    /**
     * Held weakly so that this helper does not keep the context alive. It is set only in `init`,
     * so reading it earlier throws.
     */
    lateinit var weakContext: WeakReference<Context>
    /**
     * Set in `init`. Any member that touches it before then throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var realm: Realm

    val channels = MutableLiveData<Channels>()
    val streams = MutableLiveData<NewStreamsResponse>()
    val channelsDetails = MutableLiveData<StreamsDetails>()
    /**
     * The per-station fields below are grouped by numeric suffix. Each read or cache method posts
     * only to the group that its `when` maps the station id to.
     */
    var districts = MutableLiveData<DistrictsRealm>()
    var episodes = MutableLiveData<List<PodCast>>()
    var leaders31 = MutableLiveData<List<Leaders>>()
    var programs31 = MutableLiveData<List<Programs>>()
    var scheduleYesterday31 = MutableLiveData<List<Schedule>>()
    var scheduleToday31 = MutableLiveData<List<Schedule>>()
    var scheduleTomorrow31 = MutableLiveData<List<Schedule>>()
    var leaders32 = MutableLiveData<List<Leaders>>()
    var programs32 = MutableLiveData<List<Programs>>()
    var scheduleYesterday32 = MutableLiveData<List<Schedule>>()
    var scheduleToday32 = MutableLiveData<List<Schedule>>()
    var scheduleTomorrow32 = MutableLiveData<List<Schedule>>()
    var leaders33 = MutableLiveData<List<Leaders>>()
    var programs33 = MutableLiveData<List<Programs>>()
    var scheduleYesterday33 = MutableLiveData<List<Schedule>>()
    var scheduleToday33 = MutableLiveData<List<Schedule>>()
    var scheduleTomorrow33 = MutableLiveData<List<Schedule>>()
    var leaders34 = MutableLiveData<List<Leaders>>()
    var programs34 = MutableLiveData<List<Programs>>()
    var scheduleYesterday34 = MutableLiveData<List<Schedule>>()
    var scheduleToday34 = MutableLiveData<List<Schedule>>()
    var scheduleTomorrow34 = MutableLiveData<List<Schedule>>()
    var leaders35 = MutableLiveData<List<Leaders>>()
    var programs35 = MutableLiveData<List<Programs>>()
    var programs36 = MutableLiveData<List<Programs>>()
    var programs37 = MutableLiveData<List<Programs>>()
    var scheduleYesterday35 = MutableLiveData<List<Schedule>>()
    var scheduleToday35 =  MutableLiveData<List<Schedule>>()
    var scheduleTomorrow35 = MutableLiveData<List<Schedule>>()
    var scheduleYesterday36 = MutableLiveData<List<Schedule>>()
    var scheduleToday36 =  MutableLiveData<List<Schedule>>()
    var scheduleTomorrow36 = MutableLiveData<List<Schedule>>()
    var scheduleYesterday37 = MutableLiveData<List<Schedule>>()
    var scheduleToday37 =  MutableLiveData<List<Schedule>>()
    var scheduleTomorrow37 = MutableLiveData<List<Schedule>>()


    /**
     * Realm must be initialised and given its default configuration before `getDefaultInstance`,
     * so these three steps keep this order. With `deleteRealmIfMigrationNeeded`, a schema change
     * wipes the stored data instead of failing on open. `allowWritesOnUiThread` lets `addToDB` and
     * the cache extensions run on the main thread.
     */
    fun init(context: Context) {
        Realm.init(context)
        weakContext = WeakReference(context)

        Realm.setDefaultConfiguration(RealmConfiguration.Builder().deleteRealmIfMigrationNeeded()
            .allowWritesOnUiThread(true).build())

        realm = Realm.getDefaultInstance()
    }

    /**
     * Exposes the raw thread-bound instance. Callers share it with this helper and must use it on
     * the same thread.
     */
    val instance
        get() = realm

    /**
     * `postValue` hands the value to the main thread later. If the same LiveData is posted twice
     * before delivery, observers see only the last value.
     */
    fun cacheStreams(streamsResponse: NewStreamsResponse) {
        realm.cacheStreams(streamsResponse)
        streams.postValue(streamsResponse)
    }

    fun cacheDistricts(districts: Districts) {
        // Stores and publishes the converted Realm model, not the raw `Districts`. Observers of
        // `districts` therefore receive a `DistrictsRealm`.
        val realmModel = districtToRealmModel(districts)
        realm.cacheDistricts(realmModel)
        this.districts.postValue(realmModel)
    }

    /**
     * Only persists the data, without posting it. A schedule reaches observers only through a
     * later `readScheduleYesterday`, `readScheduleToday` or `readScheduleTomorrow` call.
     */
    fun cacheSchedule(schedules: List<Schedule>) {
        realm.cacheSchedule(schedules)
    }

    /**
     * Rows are stored whatever the id. Only five ids have a LiveData here. Any other id, including
     * `TALES` and `CLASSIC`, is saved but published to no field.
     */
    fun cacheLeaders(leaders: List<Leaders>, stationId: String) {
        realm.cacheLeaders(leaders)

        when (stationId) {
            ConstantRadios.UKRAINIAN.id -> {
                leaders31.postValue(leaders)
            }

            ConstantRadios.PROMIN.id -> {
                leaders32.postValue(leaders)
            }

            ConstantRadios.CULTURE.id -> {
                leaders33.postValue(leaders)
            }

            ConstantRadios.WORLDWIDE.id -> {
                leaders34.postValue(leaders)
            }

            ConstantRadios.VINTAGE.id -> {
                leaders35.postValue(leaders)
            }
        }
    }

    /**
     * Like `cacheSchedule`, this persists without posting. Call `readPrograms` for the station to
     * publish the stored rows.
     */
    fun cachePrograms(programs: List<Programs>) {
        realm.cachePrograms(programs)
    }

    /**
     * The whole list passed in replaces the value of `episodes`, whatever episode ids it contains.
     */
    fun cacheEpisodes(episodes: List<PodCast>) {
        realm.cacheEpisodes(episodes)
        this@RealmHelper.episodes.postValue(episodes)
    }

    /**
     * Same storage path as `cacheLeaders`, but it never posts. Observers see added pages only
     * after `readLeaders` requeries every stored row for the station.
     */
    fun cacheLeadersPagination(leaders: List<Leaders>) {
        realm.cacheLeaders(leaders)
    }

    fun cacheProgramsPagination(programs: List<Programs>) {
        realm.cachePrograms(programs)
    }

    /**
     * `findAll` selects every stored leader whose `stationId` equals the argument. The results are
     * copied with `copyFromRealm`, so observers get plain objects that stay usable after this
     * Realm changes or closes. A station with no rows posts an empty list, which replaces any
     * earlier value.
     */
    fun readLeaders(stationId: String) {
        val result = realm.where(Leaders::class.java).equalTo(Leaders::stationId.name, stationId).findAll()

        if (result != null) {
            when (stationId) {
                ConstantRadios.UKRAINIAN.id -> {
                    leaders31.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.PROMIN.id -> {
                    leaders32.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CULTURE.id -> {
                    leaders33.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.WORLDWIDE.id -> {
                    leaders34.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.VINTAGE.id -> {
                    leaders35.postValue(realm.copyFromRealm(result))
                }
            }
        }
    }

    /**
     * Filters by `episodeID`, so `episodes` ends up holding only matching rows. This replaces the
     * full list posted by `cacheEpisodes`.
     */
    fun readEpisodes(episodesId: String) {
        val result = realm.where(PodCast::class.java).equalTo(PodCast::episodeID.name, episodesId).findAll()

        if (result != null) {
            episodes.postValue(realm.copyFromRealm(result))
        }
    }

    /**
     * Handles seven station ids, two more than the leader methods. Unlisted ids fall through the
     * `when` without posting anything.
     */
    fun readPrograms(stationId: String) {
        val result = realm.where(Programs::class.java).equalTo(Programs::stationId.name, stationId).findAll()

        if (result != null) {
            when (stationId) {
                ConstantRadios.UKRAINIAN.id -> {
                    programs31.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.PROMIN.id -> {
                    programs32.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CULTURE.id -> {
                    programs33.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.WORLDWIDE.id -> {
                    programs34.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.VINTAGE.id -> {
                    programs35.postValue(realm.copyFromRealm(result))
                }
                ConstantRadios.TALES.id -> {
                    programs36.postValue(realm.copyFromRealm(result))
                }
                ConstantRadios.CLASSIC.id -> {
                    programs37.postValue(realm.copyFromRealm(result))
                }
            }
        }
    }

    /**
     * The two `equalTo` conditions are combined with AND. Both the date string and the station
     * must match exactly. For example, `readScheduleYesterday(d, ConstantRadios.PROMIN.id)` posts
     * the rows whose `data` equals `d` and whose `stationId` equals the `PROMIN` id to
     * `scheduleYesterday32`.
     */
    fun readScheduleYesterday(yesterday: String, stationId: String) {
        val result = realm.where(Schedule::class.java)
            .equalTo(Schedule::data.name, yesterday)
            .equalTo(Schedule::stationId.name, stationId)
            .findAll()

        if (result != null) {
            when (stationId) {
                ConstantRadios.UKRAINIAN.id -> {
                    scheduleYesterday31.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.PROMIN.id -> {
                    scheduleYesterday32.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CULTURE.id -> {
                    scheduleYesterday33.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.WORLDWIDE.id -> {
                    scheduleYesterday34.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.VINTAGE.id -> {
                    scheduleYesterday35.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.TALES.id -> {
                    scheduleYesterday36.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CLASSIC.id -> {
                    scheduleYesterday37.postValue(realm.copyFromRealm(result))
                }
            }
        }
    }

    /**
     * Same query and routing as the yesterday variant, with results going to the `scheduleToday`
     * group. The caller supplies the date string, so it must use the same format as the stored
     * `data` values.
     */
    fun readScheduleToday(today: String, stationId: String) {
        val result = realm.where(Schedule::class.java)
            .equalTo(Schedule::data.name, today)
            .equalTo(Schedule::stationId.name, stationId)
            .findAll()

        if (result != null) {
            when (stationId) {
                ConstantRadios.UKRAINIAN.id -> {
                    scheduleToday31.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.PROMIN.id -> {
                    scheduleToday32.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CULTURE.id -> {
                    scheduleToday33.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.WORLDWIDE.id -> {
                    scheduleToday34.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.VINTAGE.id -> {
                    scheduleToday35.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.TALES.id -> {
                    scheduleToday36.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CLASSIC.id -> {
                    scheduleToday37.postValue(realm.copyFromRealm(result))
                }
            }
        }
    }

    /**
     * Same pattern again, writing to the `scheduleTomorrow` group.
     */
    fun readScheduleTomorrow(tomorrow: String, stationId: String) {
        val result = realm.where(Schedule::class.java)
            .equalTo(Schedule::data.name, tomorrow)
            .equalTo(Schedule::stationId.name, stationId)
            .findAll()

        if (result != null) {
            when (stationId) {
                ConstantRadios.UKRAINIAN.id -> {
                    scheduleTomorrow31.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.PROMIN.id -> {
                    scheduleTomorrow32.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CULTURE.id -> {
                    scheduleTomorrow33.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.WORLDWIDE.id -> {
                    scheduleTomorrow34.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.VINTAGE.id -> {
                    scheduleTomorrow35.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.TALES.id -> {
                    scheduleTomorrow36.postValue(realm.copyFromRealm(result))
                }

                ConstantRadios.CLASSIC.id -> {
                    scheduleTomorrow37.postValue(realm.copyFromRealm(result))
                }
            }
        }
    }

    /**
     * Builds an unmanaged `DistrictsRealm`, copying districts one by one in their original order.
     * For example, three input districts produce three `DistrictRealm` entries at indexes 0, 1 and
     * 2. An empty input yields only `defaultId` and an empty list. Nothing is written to the
     * database here.
     */
    fun districtToRealmModel(districts: Districts): DistrictsRealm {
        val result = DistrictsRealm()
        result.defaultId = districts.defaultId

        for (i in 0 until districts.districts.size) {
            val realmDistricts = DistrictRealm()
            realmDistricts.id = districts.districts[i].id
            realmDistricts.name = districts.districts[i].name
            // The `x3n` flags, `acc` and `high_quality` come from each district's nested
            // `channels`. The two mirror fields come from the district itself.
            realmDistricts.x31 = districts.districts[i].channels.x31
            realmDistricts.x32 = districts.districts[i].channels.x32
            realmDistricts.x33 = districts.districts[i].channels.x33
            realmDistricts.x34 = districts.districts[i].channels.x34
            realmDistricts.x35 = districts.districts[i].channels.x35
            realmDistricts.x36 = districts.districts[i].channels.x36
            realmDistricts.x37 = districts.districts[i].channels.x37
            realmDistricts.streams_mirror_1 = districts.districts[i].streams_mirror_1
            realmDistricts.streams_mirror_2 = districts.districts[i].streams_mirror_2
            realmDistricts.acc = districts.districts[i].channels.acc
            realmDistricts.high_quality = districts.districts[i].channels.high_quality

            result.realmDistrictRealms.add(realmDistricts)
        }

        return result
    }

    fun readDistricts() {
        // Only the first stored `DistrictsRealm` row is read.
        val result = realm.where(DistrictsRealm::class.java).findFirst()

        // Posting only when `districts` holds no value keeps a delivered value, such as one from
        // `cacheDistricts`, from being replaced by the stored copy.
        if (result != null && districts.value == null) {
            districts.postValue(realm.copyFromRealm(result))
        }
    }

    /**
     * Posts a detached copy, and only when `streams` is empty. It returns the managed Realm
     * object, or null when nothing is stored. The returned object is tied to this Realm and this
     * thread, unlike the posted copy.
     */
    fun readStreams() = run {
        val result = realm.where(NewStreamsResponse::class.java).findFirst()

        if (result != null) {
            if (streams.value == null) {
                streams.postValue(realm.copyFromRealm(result))
            }

            return@run result
        }

        null
    }

    fun cacheChannels(channelsData: Channels) {
        realm.cacheChannels(channelsData)
        channels.postValue(channelsData)
    }

    /**
     * Follows the same "fill only if empty" rule as `readDistricts`.
     */
    fun readChannels() {
        val result = realm.where(Channels::class.java).findFirst()

        if (result != null && channels.value == null) {
            channels.postValue(realm.copyFromRealm(result))
        }
    }

    fun cacheChannelsDetails(streamsDetails: StreamsDetails) {
        realm.cacheChannelsDetails(streamsDetails)
        channelsDetails.postValue(streamsDetails)
    }

    /**
     * Unlike the other single-row reads, this posts whenever a row exists, even if
     * `channelsDetails` already holds a value.
     */
    fun readChannelsDetails() {
        val result = realm.where(StreamsDetails::class.java).findFirst()

        if (result != null) {
            channelsDetails.postValue(realm.copyFromRealm(result))
        }
    }

    /**
     * Returns a detached list of every `HistoryModel` row, or an empty list when none are stored.
     */
    fun getHistory() = realm.copyFromRealm(realm.where(HistoryModel::class.java).findAll())

    /**
     * `insertOrUpdate` adds the object, or overwrites a stored row that has the same primary key.
     * It runs between `beginTransaction` and `commitTransaction` because Realm rejects writes
     * outside a transaction.
     */
    fun <T : RealmObject> addToDB(model: T) {
        realm.beginTransaction()
        realm.insertOrUpdate(model)
        realm.commitTransaction()

        getHistory()
    }
}
