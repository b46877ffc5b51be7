/*
 * Gson model for a meeting with container, location, organizer and slot ids, a list of attendee
 * ids and a message.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and Gson omits null fields unless serializeNulls is set, so unset
 * values are left out of the JSON.
 */
data class PostMeeting(
    @SerializedName("container_id") val container_id: Int? = null,
    @SerializedName("location_id") val location_id: Int? = null,
    @SerializedName("organizer_id") val organizer_id: Int? = null,
    @SerializedName("attendee_ids") val attendee_ids: List<Long>? = null,
    @SerializedName("slot_id") val slot_id: Int? = null,
    @SerializedName("message") val message: String? = null
)
