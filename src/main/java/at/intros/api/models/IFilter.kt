/*
 * Describes a filter as an optional key and name plus its selectable values.
 */
package at.intros.api.models

interface IFilter {
    val key: String?
    val name: String?
    val values: List<FilterValue>
}
