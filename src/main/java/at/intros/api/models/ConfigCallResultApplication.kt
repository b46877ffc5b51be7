/*
 * Holds the application configuration response as eight groups of string key/value settings, each
 * bound by Gson to its own JSON key, such as "badge_scan"; a group absent from the response stays
 * an empty map.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also emits a no-argument constructor, which Gson
 * can use so the defaults remain for missing keys.
 */
data class ConfigCallResultApplication(
    @SerializedName("general") val generalSettings: Map<String, String> = emptyMap(),
    @SerializedName("sso") val ssoSettings: Map<String, String> = emptyMap(),
    @SerializedName("locale") val localeSettings: Map<String, String> = emptyMap(),
    @SerializedName("login") val loginSettings: Map<String, String> = emptyMap(),
    @SerializedName("style") val styleSettings: Map<String, String> = emptyMap(),
    @SerializedName("tracker") val trackerSettings: Map<String, String> = emptyMap(),
    @SerializedName("floorplans") val floorplansSettings: Map<String, String> = emptyMap(),
    @SerializedName("badge_scan") val badgeScanSettings : Map<String, String> = emptyMap()
)
