/*
 * Holds one program-item tag as a nullable key and tag text, both read from JSON.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class EventProgramItemTag(
    @SerializedName("tag_key") val tagKey: String? = null,
    @SerializedName("tag") val tag: String? = null
): Serializable
