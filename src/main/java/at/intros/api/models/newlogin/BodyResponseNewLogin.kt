package at.intros.api.models.newlogin

import com.google.gson.annotations.SerializedName

/**
 * The answer to an email and password login: the user's access token, and whether this is the
 * first login.
 */
data class BodyResponseNewLogin(
    @SerializedName("access_token") val accessToken: String? = null,
    @SerializedName("first_login") val isFirstLogin: Boolean = false
)
