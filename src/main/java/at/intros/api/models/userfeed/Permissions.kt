package at.intros.api.models.userfeed

import com.google.gson.annotations.SerializedName

/**
 * One permission, such as "can_chat".
 */
data class Permissions(
    @SerializedName("action") val action: String? = null
)
