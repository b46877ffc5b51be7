package at.intros.api.models.userfeed

import com.google.gson.annotations.SerializedName

/**
 * The user's permissions per container; sent in the plain success/data shape.
 */
data class ApplicationPermissions(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("data") val data: PermissionsData? = null
)
