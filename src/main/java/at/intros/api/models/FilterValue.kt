/*
 * Pairs a filter value with its count. Equality and hashing use only value, so entries with the
 * same value but different counts are equal.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

data class FilterValue(
    @SerializedName("value") val value: String? = null,
    @SerializedName("count") val count: Int = 0
) : Comparable<FilterValue> {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FilterValue) return false
        return value == other.value
    }

    override fun hashCode(): Int {
        val result = value?.hashCode() ?: 0
        return result
    }

    // Orders by count, highest first
    override fun compareTo(other: FilterValue): Int {
        // Example: this count 3 and other count 7 give 7 - 3 = 4, so this sorts after, putting the
        // larger count first.
        return other.count - count
    }
}
