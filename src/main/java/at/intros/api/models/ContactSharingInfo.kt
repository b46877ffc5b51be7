/*
 * Pairs a contact-sharing state with a user_has_updated integer read from JSON; absent keys leave
 * DISABLED and 0.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ContactSharingInfo (
    @SerializedName("contact_sharing") val contactSharing: ContactSharing? = ContactSharing.DISABLED,
    @SerializedName("user_has_updated") val userHasUpdated: Int = 0
) : Serializable {
}
