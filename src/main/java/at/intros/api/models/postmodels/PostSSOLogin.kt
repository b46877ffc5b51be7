package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * A login through the configured identity provider; data holds either an authorization code and
 * container id or a username and password.
 */
data class PostSSOLogin(
    @SerializedName("protocol") val protocol: String?,
    @SerializedName("idp_name") val idpName: String?,
    @SerializedName("data") val data: Map<String, String>?
)
