/*
 * Describes a default meeting location read from JSON, with numeric ids, a name and an external id
 * kept as a string.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Absent numeric ids read as 0, so a 0 cannot be told apart from a missing id.
 */
data class DefaultMeetingLocation(
    @SerializedName("location_id") val locationID: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("row_id") val rowID: Int = 0,
    @SerializedName("external_location_id") val externalLocationID: String? = null
): Serializable
