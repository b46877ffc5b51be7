/*
 * Holds a connection's id, name and picture URL, each nullable and mapped from JSON by
 * SerializedName.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CommonConnection(
  @SerializedName("id") val id: Int? = null,
  @SerializedName("name") val name: String? = null,
  @SerializedName("picture_url") val pictureUrl: String? = null
) : Serializable
