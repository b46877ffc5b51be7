package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * A SAML login: the token the identity provider's callback carried.
 */
data class PostSSOLoginNew(
    @SerializedName("token") val token: String?
)
