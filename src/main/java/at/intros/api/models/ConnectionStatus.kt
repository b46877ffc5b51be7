package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * The constant names match ConnectionNew.Status, which is looked up by name.
 */
enum class ConnectionStatus {
    /**
     * Renaming a constant breaks the lookup in ConnectionNew.Status by name; the JSON value stays.
     */
    @SerializedName("has_match_none") NONE,
    @SerializedName("has_match_no") SKIPPED,
    @SerializedName("has_match_yes") INTERESTED,
    @SerializedName("has_match_superyes") MUST_MEET,
    @SerializedName("has_connection") CONNECTED
}
