/*
 * Keeps podcast episodes and cached radio data in Realm. Podcast records are keyed by link plus
 * id. Reads return detached copies through copyFromRealm, and callers change those copies and
 * write them back with insertOrUpdate inside a transaction. Favorite and download state live on
 * the same RPodCast record, so each change rewrites the whole record. The cache functions just
 * upsert whatever they are given.
 */
package com.lanveza.radio_android.extensions

import com.lanveza.radio_android.model.Channels
import com.lanveza.radio_android.model.DistrictsRealm
import com.lanveza.radio_android.model.Leaders
import com.lanveza.radio_android.model.NewStreamsResponse
import com.lanveza.radio_android.model.PodCast
import com.lanveza.radio_android.model.Programs
import com.lanveza.radio_android.model.Schedule
import com.lanveza.radio_android.model.StreamsDetails
import com.lanveza.radio_android.realm.RPodCast
import io.realm.Realm
import io.realm.RealmList

/**
 * Reads the stored record or builds a new one with favorite false, so the first toggle always
 * yields true. The copy is detached, which lets it be changed before the transaction, and the
 * value returned is the state just written.
 */
fun Realm.toggleFavoritePodCast(podCast: PodCast): Boolean {
    val realmPodcast = readOrCreateNewPodCast(podCast)
    realmPodcast.favorite = realmPodcast.favorite.not()

    executeTransaction {
        insertOrUpdate(realmPodcast)
    }

    return realmPodcast.favorite
}

/**
 * Flips and writes the given object as it is, without re-reading the store, so all of its fields
 * overwrite the stored ones.
 */
fun Realm.toggleFavoriteRPodCast(podCast: RPodCast): Boolean {
    podCast.favorite = podCast.favorite.not()

    executeTransaction {
        insertOrUpdate(podCast)
    }

    return podCast.favorite
}


fun Realm.writePodCast(podCast: PodCast) {
    val realmPodcast = readOrCreateNewPodCast(podCast)
    writePodCast(realmPodcast)
}

fun Realm.writePodCast(realmPodCast: RPodCast) {
    executeTransaction {
        insertOrUpdate(realmPodCast)
    }
}

fun Realm.cacheStreams(streams: NewStreamsResponse) {
    executeTransaction {
        insertOrUpdate(streams)
    }
}

fun Realm.cacheDistricts(districts: DistrictsRealm) {
    executeTransaction {
        insertOrUpdate(districts)
    }
}


/**
 * Uses copyToRealmOrUpdate inside a manual begin/commit pair, unlike the executeTransaction blocks
 * used by the other cache functions.
 */
fun Realm.cacheSchedule(schedule: List<Schedule>) {
    beginTransaction()
    val scheduels = RealmList<Schedule>()
    scheduels.addAll(schedule)
    copyToRealmOrUpdate(scheduels)
    commitTransaction()

}

fun Realm.cacheLeaders(leaders: List<Leaders>) {
    val realmLeaders = RealmList<Leaders>()
    realmLeaders.addAll(leaders)
    executeTransaction {
        insertOrUpdate(realmLeaders)
    }
}

fun Realm.cachePrograms(programs: List<Programs>) {
    val realmPrograms = RealmList<Programs>()
    realmPrograms.addAll(programs)
    executeTransaction {
        insertOrUpdate(realmPrograms)
    }
}

fun Realm.cacheEpisodes(episodes: List<PodCast>) {
    val realmEpisodes = RealmList<PodCast>()
    realmEpisodes.addAll(episodes)
    executeTransaction {
        insertOrUpdate(realmEpisodes)
    }
}


fun Realm.cacheChannels(channels: Channels) {

    executeTransaction {
        insertOrUpdate(channels)
    }

}

fun Realm.cacheChannelsDetails(streamsDetails: StreamsDetails) {
    executeTransaction {
        insertOrUpdate(streamsDetails)
    }

}

/**
 * The new object only supplies the link+id key. The stored record is then re-read, so its favorite
 * flag is kept.
 */
fun Realm.markPodCastDownloaded(podCast: PodCast, filePath: String) {
    val realmPodcast = podCast.createRealmPodCast()
    markPodCastDownloaded(realmPodcast, filePath)

}


/**
 * If no record with this key is stored, nothing is written.
 */
fun Realm.markPodCastDownloaded(realmPodCast: RPodCast, filePath: String) {
    val realmPodcast = readPodCast(realmPodCast)
    realmPodcast?.let {
        it.filePath = filePath
        executeTransaction { inRealm ->
            inRealm.insertOrUpdate(it)
        }
    }

}

/**
 * Only clears the stored path. The record and its favorite flag stay, and no file is removed here.
 */
fun Realm.deleteRPodCast(podCast: RPodCast) {
    podCast.filePath = null

    executeTransaction {
        insertOrUpdate(podCast)
    }
}

fun Realm.isFavorite(podCast: PodCast): Boolean {
    return readPodCast(podCast)?.favorite ?: false
}

fun Realm.isDownloaded(podCast: PodCast): Boolean {
    return readPodCast(podCast)?.filePath != null
}


/**
 * When no record matches, the elvis return exits with null before copyFromRealm runs.
 */
fun Realm.readPodCast(podCast: PodCast): RPodCast? {
    return copyFromRealm(
        where(RPodCast::class.java)
            .equalTo("primaryKey", podCast.link + podCast.id)
            .findFirst() ?: return null
    )
}

fun Realm.readPodCast(podCast: RPodCast): RPodCast? {
    return copyFromRealm(
        where(RPodCast::class.java)
            .equalTo("primaryKey", podCast.primaryKey)
            .findFirst() ?: return null
    )
}

fun Realm.readOrCreateNewPodCast(podCast: PodCast): RPodCast {
    return readPodCast(podCast) ?: podCast.createRealmPodCast()
}

/**
 * Requires a path that is both non-null and non-empty, while isDownloaded only checks for null.
 */
fun Realm.readDownloaded(): List<RPodCast> {
    return copyFromRealm(
        where(RPodCast::class.java)
            .isNotNull("filePath")
            .and()
            .isNotEmpty("filePath")
            .findAll()
    )
}

fun Realm.readFavorite(): List<RPodCast> {
    return copyFromRealm(
        where(RPodCast::class.java)
            .equalTo("favorite", true)
            .findAll()
    )
}

fun PodCast.createRealmPodCast(): RPodCast {
    val realmPodCast = RPodCast()
    // The key is link and id joined together, matching the lookup in readPodCast.
    realmPodCast.primaryKey = this.link + this.id
    realmPodCast.streamUrl = this.link
    realmPodCast.id = this.id
    realmPodCast.title = this.title
    realmPodCast.short = this.short
    realmPodCast.description = this.descr
    realmPodCast.favorite = false
    realmPodCast.image = this.image
    return realmPodCast
}
