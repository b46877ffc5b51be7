/*
 * Both ids travel as JSON strings; a null id is left out.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostNotificationAction(
    @SerializedName("broadcast_id") val broadcastId: String?,
    @SerializedName("container_id") val containerId: String?
)
