/*
 * Describes one tutorial card decoded by Gson, with its order, picture, type and a list of
 * translations.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The translations default is an empty list, but a JSON null still leaves it null.
 */
data class TutorialCards(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("card_order") val cardOrder: Int? = null,
    @SerializedName("picture_url") val pictureUrl: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("date_created") val dateCreated: Int? = null,
    @SerializedName("translations") val translations: List<TutorialTranslation>? = emptyList(),
) : Serializable
