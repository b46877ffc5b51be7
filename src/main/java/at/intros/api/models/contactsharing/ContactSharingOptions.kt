/*
 * Holds a list of contact sharing option strings and a virtual meeting room provider name; each
 * stays null when its JSON key is missing.
 */
package at.intros.api.models.contactsharing

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContactSharingOptions(
    @SerializedName("contact_sharing_options")
    val contactSharingOptions: List<String>? = null,
    @SerializedName("virtual_meeting_room_provider")
    val virtualMeetingRoomProvider: String? = null
) : Serializable
