package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * The new status of the user's part in a meeting: "accepted" or "declined".
 */
data class PostMeetingAccept(
    @SerializedName("status") val status: String
)
