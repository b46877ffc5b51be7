/*
 * Wraps the contact sharing options that Gson reads from the JSON key "general"; the field is null
 * when that key is absent.
 */
package at.intros.api.models.contactsharing

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContactSharingContainer(
    @SerializedName("general")
    val contactSharingOptions: ContactSharingOptions? = null
) : Serializable
