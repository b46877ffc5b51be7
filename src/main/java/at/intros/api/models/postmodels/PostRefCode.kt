/*
 * Gson body carrying ref_code; context is "container" when the caller omits it.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostRefCode(
    @SerializedName("ref_code") val ref_code : String,
    @SerializedName("context") val context : String="container"
)
