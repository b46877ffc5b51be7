/*
 * Holds one thing's contact details, mapped by Gson from snake_case JSON keys.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so absent keys keep these values.
 */
data class ThingContactInfo(
    @SerializedName("thing_id") val thingId: Int = 0,
    @SerializedName("contact_sharing") val contactSharing: ContactSharing? = null,
    @SerializedName("is_connection") val isConnectedToMe: Int = 0,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone_number") val phoneNumber: String? = null,
)
