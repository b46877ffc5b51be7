/*
 * Describes one search filter offered by the server and decoded by Gson, and exposes it through
 * IFilter as a name, a key and a value list. Equality and hashing use only searchFilterId and
 * searchFilterKey, while sorting uses order. Two filters with the same order therefore compare as
 * 0 without being equal.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Suppress( "CanBeParameter", "MemberVisibilityCanBePrivate")
data class AvailableFilter @JvmOverloads constructor(
        @SerializedName("search_filter_id")
        val searchFilterId: String? = null,

        @SerializedName("search_filter_key")
        val searchFilterKey: String? = null,

        @SerializedName("search_filter")
        val searchFilter: String? = null,

        @SerializedName("order")
        val order: Int = 0,

        @SerializedName("values")
        private val rawValues: List<FilterValue>? = emptyList()

) : Serializable, Comparable<AvailableFilter>, IFilter {

    @Transient
    var groupSortIds: List<Long>? = null

    override val name: String?
        get() = searchFilter

    override val key: String?
        get() = searchFilterKey

    /**
     * A JSON null for values is read as an empty list, so callers never get null.
     */
    override val values: List<FilterValue>
        get() = rawValues ?: emptyList()

    override fun equals(other: Any?): Boolean {
        return (this === other) || ((other is AvailableFilter) &&
                searchFilterId == other.searchFilterId &&
                searchFilterKey == other.searchFilterKey)
    }

    override fun hashCode(): Int {
        // A null id or key counts as 0 here, matching equals, which treats two nulls as equal.
        return (searchFilterId?.hashCode() ?: 0) * 31 + (searchFilterKey?.hashCode() ?: 0)
    }

    override fun compareTo(other: AvailableFilter): Int {
        // The result is negative when this filter's order is lower, so sorting runs in ascending
        // order: 2 against 5 gives -3.
        return order - other.order
    }

    /**
     * The text shows rawValues as received, which can be null, and leaves out groupSortIds.
     */
    override fun toString(): String {
        return "AvailableFilter(searchFilterId=$searchFilterId, searchFilterKey=$searchFilterKey, searchFilter=$searchFilter, order=$order, values=$rawValues)"
    }

}
