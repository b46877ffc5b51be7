/*
 * Gson body holding the user's interest words under the "words" key.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostUserInterests(
    @SerializedName("words") val words : List<String>
)
