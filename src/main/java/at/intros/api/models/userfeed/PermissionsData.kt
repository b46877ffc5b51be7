/*
 * Gson model holding uuid, thing_id and ContainerPermission entries; every field and each list
 * element may be null.
 */
package at.intros.api.models.userfeed

import com.google.gson.annotations.SerializedName

data class PermissionsData(
    @SerializedName("uuid") val uuid: String? = null,
    @SerializedName("thing_id") val thingId: Int? = null,
    @SerializedName("container_permissions") val containerPermissions: List<ContainerPermission?>? = null
)
