/*
 * Top-level contact sharing reply with a success flag and nested data, both nullable; it and its
 * nested types are Serializable, so the whole tree can be Java-serialized.
 */
package at.intros.api.models.contactsharing

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContactSharingResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("data")
    val data: ContactSharingData? = null
) : Serializable
