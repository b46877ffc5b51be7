package at.intros.api.models.newlogin

import com.google.gson.annotations.SerializedName

/**
 * The code others scan to connect with the user in a container.
 */
data class BodyResponseQRCodeScanId(
    @SerializedName("scan_id") val scanId: String? = null
)
