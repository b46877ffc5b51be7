/*
 * Reads the "notifications" list; it stays null when the key is missing.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class NotificationsArrayModel(
    @SerializedName("notifications") val notifications: List<Notification>? = null
)
