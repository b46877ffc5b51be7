package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * Whether a meeting with a thing can be requested, and whether the pending-request limit is hit.
 */
data class MeetingAvailable(
    @SerializedName("meeting_available") val meetingAvailable: Boolean = false,
    @SerializedName("pending_limit_hit") val pendingLimitHit: Boolean = false
)
