/*
 * Holds one chat message, with each property mapped from a JSON key by SerializedName.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The three ids are non-null Longs that default to 0, while the text, date, read and meeting
 * fields stay nullable.
 */
data class ChatMessage(
  @SerializedName("id") val id: Long = 0,
  @SerializedName("sender_id") val senderId: Long = 0,
  @SerializedName("recipient_id") val recipientId: Long = 0,
  @SerializedName("message") val message: String? = null,
  @SerializedName("date_created") val dateCreated: Int? = null,
  @SerializedName("is_read") val isRead: Int? = null,
  @SerializedName("meeting_action") val meetingAction: String? = null
) : Serializable
