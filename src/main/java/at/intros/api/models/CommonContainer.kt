/*
 * Has the same three nullable JSON-mapped fields as CommonConnection, but is kept as a separate
 * Serializable type.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CommonContainer(
  @SerializedName("id") val id: Int? = null,
  @SerializedName("name") val name: String? = null,
  @SerializedName("picture_url") val pictureUrl: String? = null
) : Serializable
