/*
 * Serializes email, password and badge_id together; none of the three may be null.
 */
package at.intros.api.models.newlogin

import com.google.gson.annotations.SerializedName

data class BodyCreateAccount(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("badge_id") val badgeId: String
)
