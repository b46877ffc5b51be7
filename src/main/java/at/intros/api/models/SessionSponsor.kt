package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The sponsor of an event program session; written to a Parcel as Serializable.
 */
data class SessionSponsor(
    @SerializedName("thing_id") val thingId: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("picture_url") val pictureUrl: String? = null
) : Serializable
