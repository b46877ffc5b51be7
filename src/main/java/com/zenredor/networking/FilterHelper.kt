/*
 * Turns the filters and facets selected in the app-wide App.data into "key:value1|value2" strings
 * for search requests. Both functions skip any filter or facet whose selected value set is empty.
 * Only createFilters can add the extra "active:1" entry.
 */
package com.zenredor.networking

import at.intros.api.models.FilterValue
import com.zenredor.App
import kotlin.jvm.JvmStatic

object FilterHelper {
    @JvmStatic
    fun createFilters(active: Boolean): List<String> {
        val result = mutableListOf<String>()
        // When requested, "active:1" is added before any selected filter, so it is always the
        // first entry.
        if (active) {
            result.add("active:1")
        }
        val selectedListFilters = App.data.selectedListFilters
        for (filter in selectedListFilters) {
            val selectedListFilterValues: Collection<FilterValue> = App.data.getSelectedListFilterValues(filter)
            if (selectedListFilterValues.isNotEmpty()) {
                // For example, values x and y selected under key k give "k:x|y", and a single
                // value gives "k:x" with no separator.
                val s = selectedListFilterValues.map { it.value }.joinToString("|")
                result.add(filter.searchFilterKey + ":" + s)
            }
        }
        return result
    }

    @JvmStatic
    fun createFacets(): List<String> {
        val result: MutableList<String> = ArrayList()
        val selectedListFacets = App.data.selectedListFacets
        for (facet in selectedListFacets) {
            val selectedListFacetValues: Collection<FilterValue> = App.data.getSelectedListFacetValues(facet)
            if (selectedListFacetValues.isNotEmpty()) {
                val s = selectedListFacetValues.map { it.value }.joinToString("|")
                result.add(facet.facet + ":" + s)
            }
        }
        return result
    }
}
