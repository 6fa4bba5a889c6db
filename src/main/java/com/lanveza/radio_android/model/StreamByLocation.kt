/*
 * Gson-mapped data for one district: its name, its id, and two sets of channel strings, each read
 * from a JSON object keyed "31" to "35".
 */
package com.lanveza.radio_android.model

import com.google.gson.annotations.SerializedName

data class StreamByLocation(
    @SerializedName("district") var district: String,
    @SerializedName("district_channels") var districtChannels: DistrictChannels,
    @SerializedName("main_channels") var mainChannels: MainChannels,
    @SerializedName("id") var id: String
){
    data class DistrictChannels(
        @SerializedName("31") var x31: String,
        @SerializedName("32") var x32: String,
        @SerializedName("33") var x33: String,
        @SerializedName("34") var x34: String,
        @SerializedName("35") var x35: String
    )
    /**
     * Uses the same five keys as DistrictChannels but is read from main_channels.
     */
    data class MainChannels(
        @SerializedName("31") var x31: String,
        @SerializedName("32") var x32: String,
        @SerializedName("33") var x33: String,
        @SerializedName("34") var x34: String,
        @SerializedName("35") var x35: String
    )
}
