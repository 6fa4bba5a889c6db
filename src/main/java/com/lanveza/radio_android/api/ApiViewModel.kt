/*
 * Exposes the app's network calls to the UI through one ViewModel, either forwarding success and
 * failure callbacks or writing results into LiveData the caller passes in. The channelsDetails
 * LiveData is shared state: several fetches refresh it, and getChannelsDetailss(type) reads a
 * single station's details from it. Where the network layer reports an error object, its message
 * is turned into the String that onFailure expects.
 */
package com.lanveza.radio_android.api

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.DataWidget
import com.lanveza.radio_android.model.DataX
import com.lanveza.radio_android.model.Districts
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.model.NewStreamsResponse
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Programs
import com.lanveza.radio_android.model.SearchResult
import com.lanveza.radio_android.model.SpecialProjects
import com.lanveza.radio_android.model.StreamDetails
import com.lanveza.radio_android.model.StreamsDetails
import com.lanveza.radio_android.network.apiGetChannels
import com.lanveza.radio_android.network.getAllDistricts
import com.lanveza.radio_android.network.getChannelsDetails
import com.lanveza.radio_android.network.getLeaders
import com.lanveza.radio_android.network.getStream
import com.lanveza.radio_android.network.getWidgetDetails

class ApiViewModel : ViewModel() {
    /**
     * Holds the latest stream details for all stations; it stays null until a fetch succeeds or
     * setStreamDetail posts a value.
     */
    val channelsDetails = MutableLiveData<StreamsDetails>()

    // Returns the currently cached value; the refreshed one is posted asynchronously.
    fun getCachedChannelDetailsAndRefresh(): StreamsDetails? {
        // Fetch failures are ignored here, so the cache keeps its old value.
        getChannelsDetails(
            { channelsDetails.postValue(it) },
            { }
        )
        return channelsDetails.value
    }

    fun getWidgetData(
        id: String,
        onSuccess: (DataWidget) -> Unit,
        onFailure: (String) -> Unit
    ) {
        getWidgetDetails(
            id,
            { onSuccess(it) },
            { onFailure(it) }
        )
    }

    fun setStreamDetail(streams: StreamsDetails) {
        // postValue can be called from any thread, but the update reaches observers only later, on
        // the main thread.
        channelsDetails.postValue(streams)
    }

    fun getChannels(
        onSuccess: (Channels) -> Unit,
        onFailure: (String) -> Unit
    ) {
        apiGetChannels(
            { onSuccess(it) },
            { onFailure(it) }
        )
    }

    fun getChannelsDetailss(
        onSuccess: (StreamsDetails) -> Unit,
        onFailure: (String) -> Unit
    ) {
        getChannelsDetails(
            {
                // The cache is updated before the caller's callback runs.
                channelsDetails.postValue(it)
                onSuccess(it)
            },
            { onFailure(it) }
        )
    }

    /**
     * Maps a station index to one field of the cached details: 0 gives ukrainian, 3 gives
     * worldwide, and any index outside 0 to 6, such as -1 or 7, falls back to promin. It returns
     * null if nothing has been cached yet.
     */
    fun getChannelsDetailss(type: Int): StreamDetails? =
        when (type) {
            0 -> channelsDetails.value?.ukrainian
            1 -> channelsDetails.value?.promin
            2 -> channelsDetails.value?.culture
            3 -> channelsDetails.value?.worldwide
            4 -> channelsDetails.value?.vintage
            5 -> channelsDetails.value?.tales
            6 -> channelsDetails.value?.classic
            else -> channelsDetails.value?.promin
        }

    fun getChannelsDetails(type: Int, observer: MutableLiveData<StreamDetails>) =
        getChannelsDetailss({
            // A direct assignment is needed because the postValue in the fetch above is applied
            // later, so the lookup on the next line would still read the old cache. Assigning
            // value must happen on the main thread, so this callback has to run there.
            channelsDetails.value = it
            // The observer is left unchanged when the chosen station's details are null.
            getChannelsDetailss(type)?.let { details -> observer.value = details }
        }, {})

    fun getBests(
        id: String?,
        observerBest: MutableLiveData<List<PodCast>>
    ) = com.lanveza.radio_android.network.getBest(id) {
        // This assigns value directly, so the callback must run on the main thread. The same holds
        // for the LiveData writes in getSpecialProjects and getInfo.
        observerBest.value = it
    }

    fun getLeader(
        id: String?,
        page: Int,
        onSuccess: (List<Leaders>) -> Unit,
        onFailure: (String) -> Unit
    ) = getLeaders(
        id, page,
        { onSuccess(it) },
        { onFailure(it) }
    )

    fun getPrograms(
        id: String?,
        page: Int,
        onSuccess: (List<Programs>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        com.lanveza.radio_android.network.getPrograms(
            id, page,
            { onSuccess(it) },
            { onFailure(it) }
        )
    }

    fun getSpecialProjects(
        id: String?,
        page: Int,
        observerSpecialProjects: MutableLiveData<List<SpecialProjects>>
    ) = com.lanveza.radio_android.network.getSpecialProjects(id, page) {
        observerSpecialProjects.value = it
    }

    fun getEpisodes(
        id: String?,
        onSuccess: (List<PodCast>) -> Unit,
        onFailure: (String) -> Unit
    ) = com.lanveza.radio_android.network.getEpisodes(
        id,
        { onSuccess(it) },
        { onFailure(it) }
    )

    fun getInfo(observerInfo: MutableLiveData<String>) =
        com.lanveza.radio_android.network.getInfo {
            observerInfo.value = it
        }

    fun getStreams(
        lat: Double,
        lng: Double,
        onSuccess: (NewStreamsResponse) -> Unit,
        onFailure: (String) -> Unit
    ) {
        getStream(
            lat,
            lng,
            { onSuccess(it) },
            { onFailure(it.message.toString()) }
        )
    }

    fun searchEpisodes(
        stationId: String,
        query: String,
        count: Int,
        page: Int,
        onSuccess: (List<SearchResult>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // The network function takes query last, after count and page, unlike this method's own
        // parameter order. The two search methods below follow the same order.
        com.lanveza.radio_android.network.searchEpisodes(
            stationId,
            count,
            page,
            query,
            { onSuccess(it) },
            { onFailure(it.message.toString()) }
        )
    }

    fun searchTalesEpisodes(
        stationId: String,
        query: String,
        count: Int,
        page: Int,
        onSuccess: (List<SearchResult>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        com.lanveza.radio_android.network.searchTalesEpisodes(
            stationId,
            count,
            page,
            query,
            { onSuccess(it) },
            { onFailure(it.message.toString()) }
        )
    }

    fun searchLeaders(
        stationId: String,
        query: String,
        count: Int,
        page: Int,
        onSuccess: (List<Leaders>) -> Unit,
        onFailure: (String) -> Unit
    ) {
        com.lanveza.radio_android.network.searchLeaders(
            stationId,
            count,
            page,
            query,
            { onSuccess(it) },
            { onFailure(it.message.toString()) }
        )
    }

    fun getAllPrograms(
        onSuccess: (DataX) -> Unit,
        onFailure: (String) -> Unit
    ) {
        // No paging arguments are passed, so the network layer decides how much of the program
        // list is returned.
        com.lanveza.radio_android.network.getAllPrograms(
            { onSuccess(it) },
            { onFailure(it.message.toString()) }
        )
    }

    fun getDistricts(
        onSuccess: (Districts) -> Unit,
        onFailure: (String) -> Unit
    ) {
        getAllDistricts(
            { onSuccess(it) },
            { onFailure(it.message.toString()) }
        )
    }
}
