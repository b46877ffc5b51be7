/*
 * Gson body of words under the "words" key, defaulting to an empty list.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostUserMatches(
        @SerializedName("words") val words : List<String> = emptyList()
)
