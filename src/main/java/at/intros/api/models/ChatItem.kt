/*
 * Holds one chat-list entry parsed from JSON. Each property is bound to a snake_case key through
 * SerializedName, and Serializable lets instances go through Java serialization.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property defaults to null, so any key missing from the JSON stays null and readers must
 * check each field before use.
 */
data class ChatItem(
  @SerializedName("is_arranged") val isArranged: Int? = null,
  @SerializedName("date_created") val dateCreated: Int? = null,
  @SerializedName("thing_id") val thingId: Int? = null,
  @SerializedName("name") val name: String? = null,
  @SerializedName("picture_url") val pictureUrl: String? = null,
  @SerializedName("last_message") val lastMessage: String? = null,
  @SerializedName("last_message_date") val lastMessageDate: Int? = null,
  @SerializedName("last_message_is_read") val lastMessageIsRead: Int? = null,
  @SerializedName("last_message_meeting_action") val lastMessageMeetingAction: String? = null,
  @SerializedName("new_messages_count") val newMessagesCount: Int? = null,
  @SerializedName("total_message_count") val totalMessageCount: Int? = null,
  @SerializedName("chat_id") val chatId: String? = null
) : Serializable
