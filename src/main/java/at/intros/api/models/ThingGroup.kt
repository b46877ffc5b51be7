package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A group a thing belongs to; access is "hybrid", "virtual" or "in_person".
 */
data class ThingGroup(
    @SerializedName("group_id") val groupId: Long = 0L,
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("access") val access: String? = null
) : Serializable
