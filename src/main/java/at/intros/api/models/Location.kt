package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A place offered for a meeting in one timeslot; its ids go into the meeting request.
 */
data class Location(
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("location_id") val locationId: Int? = null,
    @SerializedName("slot_id") val slotId: Int? = null,
    @SerializedName("container_id") val containerId: Int? = null
) : Serializable
