package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * A match answer ("yes" or "no") kept while offline.
 */
data class PostAnswer(
    @SerializedName("container_id") val containerId: Long,
    @SerializedName("answer") val answer: String?,
    @SerializedName("thing_id") val thingId: Int?
)
