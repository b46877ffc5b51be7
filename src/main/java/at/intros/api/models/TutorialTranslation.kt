/*
 * Holds one localized set of texts for a tutorial card, decoded by Gson from snake_case keys.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Must be Serializable because the Serializable TutorialCards holds a list of these; as a plain
 * class, equality is by identity.
 */
class TutorialTranslation(
    @SerializedName("tutorial_card_id") val tutorialCardId: Int? = null,
    @SerializedName("location_code") val locationCode: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("subheader") val subheader: String? = null,
    @SerializedName("headline") val headline: String? = null,
    @SerializedName("summary") val summary: String? = null,
    @SerializedName("date_created") val dateCreated: Int? = null,
) : Serializable
