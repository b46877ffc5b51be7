/*
 * Request body for rescheduling a meeting; Gson writes each property under its snake_case key, and
 * every field defaults to null.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostMeetingReschedule(
    @SerializedName("location_id") val location_id: Int? = null,
    @SerializedName("slot_id") val slot_id: Int? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("organizer_id") val organizer_id: Int? = null,
    @SerializedName("attendee_ids") val attendee_ids: List<Long?>? = null,
    @SerializedName("container_id") val container_id: Int? = null,
)
