/*
 * Holds the SAML2 single sign-on login settings that Gson reads from JSON: whether the assertion
 * is encrypted, whether the message should be signed, the login URL, and header and
 * query-parameter maps for the identity provider URL. Every field is nullable and defaults to
 * null, so callers must handle absent values.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * JSON key names differ from the property names, so each SerializedName must stay as written when
 * a property is renamed.
 */
data class SSOLoginInfo(
    @SerializedName("isAssertionEncrypted")
    val assertionEncrypted: Boolean? = null,
    @SerializedName("wantMessageSigned")
    val wantMessageSigned: Boolean? = null,
    @SerializedName("saml2_sso_login_url")
    val saml2SsoLoginUrl: String? = null,
    @SerializedName("sso_idp_url_headers")
    val ssoIdentityQueryHeaders: Map<String, String>? = null,
    @SerializedName("sso_idp_url_query_params")
    val ssoIdentityQueryParams: Map<String, String>? = null
) {
}
