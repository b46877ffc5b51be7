package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * How the user stands with another thing in a container.
 */
data class Connection(
    @SerializedName("status") val status: ConnectionStatus? = null
) : Serializable
