/*
 * Holds a user's GDPR consent state read from JSON. The notice counts as seen once gdprNotice is
 * above zero, and each consent flag is an Int that stays null when absent.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

class GdprConsentInfo(
    @SerializedName("gdpr_notice") val gdprNotice: Int = 0,
    @SerializedName("consent_marketing") val consentMarketing: Int? = null,
    @SerializedName("consent_automated_processing") val consentAutomatedProcessing: Int? = null,
    @SerializedName("consent_research_processing") val consentResearchProcessing: Int? = null,
    @SerializedName("consent_marketing_processing") val consentMarketingProcessing: Int? = null,
    @SerializedName("accepts_session_recommendations") val acceptsSessionRecommendations: Int? = null
) {
    /**
     * Zero, the default, or any negative value means not seen; for example, 1 gives true.
     */
    fun hasSeenConsent(): Boolean = gdprNotice > 0
}
