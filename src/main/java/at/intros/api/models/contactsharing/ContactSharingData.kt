/*
 * Holds the container object read from the JSON key "container"; the field defaults to null when
 * the key is missing.
 */
package at.intros.api.models.contactsharing

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContactSharingData(
    @SerializedName("container")
    val contactSharingContainer: ContactSharingContainer? = null
) : Serializable
