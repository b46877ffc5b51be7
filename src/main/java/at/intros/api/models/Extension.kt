/*
 * Holds one extension record read from JSON by Gson field names, with its display, sorting, scan
 * and translation data. It derives two checks from that data: whether the layout is the badge-scan
 * one and whether the scan system is the system one.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field except nameTranslations has a default, so code that builds one must always pass
 * nameTranslations. The enabled and public flags are kept as Int, not Boolean.
 */
data class Extension (
    @SerializedName("id") val id: Int? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("icon_url") val iconUrl: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("public_url") val publicUrl: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("subcategory") val subcategory: String? = null,
    @SerializedName("hash") val hash: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("layout") val layout: String? = null,
    @SerializedName("sort_priority") val sortPriority: Int? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
    @SerializedName("is_web_enabled") val isWebEnabled: Int? = null,
    @SerializedName("is_mobile_enabled") val isMobileEnabled: Int? = null,
    @SerializedName("is_public") val isPublic: Int? = null,
    @SerializedName("permissible_type_ids") val permissibleTypeIds: List<String>? = emptyList(),
    @SerializedName("scan_system") val scanSystem: String? = null,
    @SerializedName("scan_formats") val scanFormats: List<String>? = emptyList(),
    @SerializedName("name_translations") val nameTranslations: Map<String, String?>?
) : Serializable {

    /**
     * Compares against the fixed layout text, so a null or any other layout gives false.
     */
    fun isBadgeScanExtension(): Boolean {
        return EXTENSION_LAYOUT_BADGE_SCAN == layout
    }

    /**
     * Recomputed from scanSystem on each read; a null scanSystem gives false.
     */
    val isSystemScan: Boolean
        get() = SCAN_SYSTEM_TYPE_SYSTEM == scanSystem

    companion object {

        private const val EXTENSION_LAYOUT_BADGE_SCAN = "badge_scan"
        private const val SCAN_SYSTEM_TYPE_SYSTEM = "system"
    }
}
