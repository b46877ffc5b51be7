package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * "manual" when the user joined the session from the event program, else null (left out).
 */
data class PostManualSessionAdded(
    @SerializedName("attendee_type") val attendeeType: String?
)
