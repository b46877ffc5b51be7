package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * Information about the user's ability to create new meetings
 */
data class MeetingLimitInfo(
    @SerializedName("pending_meetings_left")
    private val pendingMeetingsLeft: String? = null,
    @SerializedName("pending_meetings_limit")
    private val pendingMeetingsLimit: String? = null,
) {

    /**
     * The server may send the text "unlimited" instead of a number; it is matched ignoring case.
     */
    companion object {
        private const val UNLIMITED_VALUE = "unlimited"
    }

    /**
     * The remaining number of meetings allowed to be created, or -1 if unlimited or unknown.
     */
    fun getPendingMeetingsLeft() = pendingMeetingsLeft
        ?.takeIf { !it.equals(UNLIMITED_VALUE, true) }
        ?.toIntOrNull() ?: -1

    /**
     * Limit for pending meetings, or -1 if unlimited or unknown.
     */
    fun getPendingMeetingsLimit() = pendingMeetingsLimit
        ?.takeIf { !it.equals(UNLIMITED_VALUE, true) }
        ?.toIntOrNull() ?: -1
}
