package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One position in a user's career.
 */
data class Position(
    @SerializedName("summary") val summary: String? = null
) : Serializable
