/*
 * Represents one extended feedback entry read from JSON, with an id, its extended feedback id, a
 * score, a label and a translations map, and an active flag that callers see only as a Boolean.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class ExtendedFeedbackItem(
    @SerializedName("id"                    ) val id                    : String?            = null,
    @SerializedName("extended_feedback_id"  ) val extendedFeedbackId    : Int                = 0,
    @SerializedName("feedback_score"        ) val feedbackScore         : Int                = 0,
    @SerializedName("active"                ) private val active        : Int                = 0,
    @SerializedName("label"                 ) val label                 : String?            = null,
    @SerializedName("translations"          ) val translations          : Map<String, String>? = emptyMap(),
) {
    /**
     * The raw active value stays private; only exactly 1 counts as active, so 0, 2 or a missing
     * key all give false.
     */
    val isActive :Boolean get() = (this.active == 1)
}
