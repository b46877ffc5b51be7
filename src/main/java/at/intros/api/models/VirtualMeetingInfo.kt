package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * The virtual room of a meeting.
 */
data class VirtualMeetingInfo(
    @SerializedName("virtual_meeting_id") val virtualMeetingId: String? = null,
    @SerializedName("virtual_meeting_url") val virtualMeetingUrl: String? = null
)
