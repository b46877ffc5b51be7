/*
 * Carries an optional website and three social profile links read from JSON; any field may be
 * null.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ExtraInfo (
    @SerializedName("website") val website: String? = null,
    @SerializedName("linkedin") val linkedin: String? = null,
    @SerializedName("twitter") val twitter: String? = null,
    @SerializedName("facebook") val facebook: String? = null
) : Serializable
