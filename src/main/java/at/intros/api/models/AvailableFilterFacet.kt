package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field may be absent from the response, so each is nullable.
 */
data class AvailableFilterFacet(
  /**
   * Filter attribute type Name
   */
  @SerializedName("name")
  override val name: String? = null,
  /**
   * Filter Attribute type Slug
   */
  @SerializedName("facet")
  val facet: String? = null,
  /**
   * Metadata Element ID
   */
  @SerializedName("metadata_id")
  val metadataId: Int? = null,
  /**
   * User defined value
   */
  @SerializedName("is_freeform")
  val isFreeform: Int? = null,
  /**
   * Filter Facet type
   */
  @SerializedName("facet_type")
  val facetType: String? = null,
  /**
   * ID of the attribute type
   */
  @SerializedName("type_id")
  val typeId: List<Int>? = emptyList(),
  /**
   * Filter Values array
   */
  @SerializedName("values")
  private val rawValues: List<FilterValue>? = emptyList(),
) : Serializable, IFilter {
  /**
   * Exposes the facet slug as the filter key, so a facet without a slug has a null key.
   */
  override val key: String?
    get() = this.facet
  /**
   * Returns an empty list rather than null, because Gson can set the backing field to null when
   * the JSON holds "values": null, bypassing the default.
   */
  override val values: List<FilterValue>
    get() = rawValues ?: emptyList()
}
