package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * The app configuration fetched before login.
 */
data class ConfigResult(
    @SerializedName("application") val application: ConfigCallResultApplication? = null
)
