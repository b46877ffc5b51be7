/*
 * Holds one userfeed entry as parsed by Gson from JSON, with each property bound to its snake_case
 * key through @SerializedName. Two derived flags classify the entry by comparing its string fields
 * with private constants. Implementing Serializable lets the whole item be written out as one
 * object.
 */
package at.intros.api.models.userfeed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor; keys missing from
 * the JSON then stay null, or 0 for thingId, dateStart and dateEnd, so 0 there can mean the key
 * was absent.
 */
data class UserfeedListItem(@SerializedName("id") val id: String? = null,
                            @SerializedName("name") val name: String? = null,
                            @SerializedName("headline") val headline: String? = null,
                            @SerializedName("picture_url") val pictureUrl: String? = null,
                            @SerializedName("type_id") val typeId: Int? = null,
                            @SerializedName("promoted") val promoted: Int? = null,
                            @SerializedName("promotion_level") val promotionLevel: String? = null,
                            @SerializedName("content_type") val contentType: String? = null,
                            @SerializedName("primary_action") val primaryAction: String? = null,
                            @SerializedName("secondary_action") val secondaryAction: String? = null,
                            @SerializedName("item_quick_action") val itemQuickAction: String? = null,
                            @SerializedName("item_quick_action_icon") val itemQuickActionIcon: String? = null,
                            @SerializedName("title") val title: String? = null,
                            @SerializedName("type") val type: String? = null,
                            @SerializedName("meeting_status") val meetingStatus: String? = null,
                            @SerializedName("thing_id") val thingId: Long = 0,
                            @SerializedName("requestor_id") val requestorId: String? = null,
                            @SerializedName("recipient_id") val recipientId: String? = null,
                            @SerializedName("date_start") val dateStart: Long = 0,
                            @SerializedName("date_end") val dateEnd: Long = 0,
                            @SerializedName("timezone") val timezone: String? = null,
                            @SerializedName("color") val color: String? = null) : Serializable {

    // The entry counts as a session if either contentType or type matches, case-insensitively. For
    // example, contentType null and type "Session" gives true, because equals with a null argument
    // just returns false.
    val isSession: Boolean
        get() = ITEM_TYPE_SESSION.equals(contentType, ignoreCase = true) || ITEM_TYPE_SESSION.equals(type, ignoreCase = true)

    // Is true only for a meetingStatus of "pending_them" in any letter case, such as
    // "PENDING_THEM"; null or any other status gives false.
    val isMeetingAwaitingResponse: Boolean
        get() = ITEM_MEETING_TYPE_AWAITING_RESPONSE.equals(meetingStatus, ignoreCase = true)

    companion object {

        // These constants are compared with ignoreCase, so their lowercase spelling does not need
        // to match the server's casing.
        private const val ITEM_TYPE_SESSION = "session"
        private const val ITEM_MEETING_TYPE_AWAITING_RESPONSE = "pending_them"
        private const val ITEM_MEETING_TYPE_PENDING = "pending_me"
    }
}
