/*
 * Wraps a user's clickToConnectId, read by Gson from the same-named key.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class UserMetadata(
    @SerializedName("clickToConnectId")
    val clickToConnectId: String? = null
)
