/*
 * Gson model with an email and a container id; both fields are non-null and mutable.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

data class PostBadgeIdRecovery(
    @SerializedName("email")
    var email: String,
    @SerializedName("container_id")
    var containerId: String
)
