package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * A rating (0 = did not happen, 1 = dislike, 2 = like) with the ids of the chosen feedback tags.
 */
data class BodyFeedback(
    @SerializedName("rating") val rating: Int,
    @SerializedName("extended_feedback_ids") val extendedFeedbackIds: List<Int?>? = null
)
