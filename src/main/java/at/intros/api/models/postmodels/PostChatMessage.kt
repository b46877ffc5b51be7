/*
 * Gson model of a receiver user id and message text; receiverUserId maps to the JSON key
 * "reciever_user_id".
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostChatMessage(
    @SerializedName("reciever_user_id") var receiverUserId: Long,
    @SerializedName("message") var message: String
)
