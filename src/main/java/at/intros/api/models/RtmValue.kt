package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * One entry of the JSON object held in User.rtm.
 */
data class RtmValue(
    @SerializedName("label") val label: String? = null,
    @SerializedName("sentence") val sentence: String? = null
)
