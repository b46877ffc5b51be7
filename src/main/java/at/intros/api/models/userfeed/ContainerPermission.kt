/*
 * Gson model pairing a container_id with its Permissions list; both may be null.
 */
package at.intros.api.models.userfeed

import com.google.gson.annotations.SerializedName

data class ContainerPermission(
    @SerializedName("container_id") val containerId: Int? = null,
    @SerializedName("permissions") val permissions: List<Permissions?>? = null
)
