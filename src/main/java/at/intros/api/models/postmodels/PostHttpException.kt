/*
 * Gson model whose "success" flag maps to isSuccess and whose "data" field is read into message as
 * a string.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostHttpException(
    @SerializedName("success")
    var isSuccess: Boolean,
    @SerializedName("data")
    var message: String
)
