/*
 * Holds one search hit parsed by Gson from JSON.
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key "short" fills description and "dt_full" fills time; both default to empty strings.
 */
data class SearchResult(
    var progid: String? = null,
    var id: String? = null,
    var image: String? = null,
    var thump: String? = null,
    var link: String? = null,
    @SerializedName("short") var description: String = "",
    var descr: String = "",
    @SerializedName("dt_full") var time: String = "",
    var title: String? = null
)
