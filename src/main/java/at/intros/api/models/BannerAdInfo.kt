package at.intros.api.models

import com.google.gson.annotations.SerializedName

/**
 * Fields are mutable and defaulted, so Gson can fill a partial response; an absent id stays 0.
 */
data class BannerAdInfo(

  /**
   * Ad ID
   */
  @SerializedName("id")
  var id: Long = 0,
  /**
   * Display Application ID
   */
  @SerializedName("application_id")
  var applicationId: Int? = null,
  /**
   * Banner Image Container ID
   */
  @SerializedName("container_id")
  var containerId: Int? = null,
  /**
   * Content Type
   */
  @SerializedName("content_type")
  var contentType: String? = null,
  /**
   * Ad Name
   */
  @SerializedName("name")
  var name: String? = null,
  /**
   * Banner Path
   */
  @SerializedName("url")
  var url: String? = null,
  /**
   * Link Type
   */
  @SerializedName("link_type")
  var linkType: String? = null,
  /**
   * Destination link when the banner is clicked
   */
  @SerializedName("link")
  var link: String? = null,
  /**
   * Display location of the ad
   */
  @SerializedName("display_location")
  var displayLocation: AdLocation? = null,
  /**
   * Interval Type
   */
  @SerializedName("display_type")
  var displayType: String? = null,
  /**
   * Interval in seconds
   */
  @SerializedName("display_value")
  var displayValue: String? = null,
  /**
   * Ad Is Active (1=Active, 0=Inactive/Deleted)
   */
  @SerializedName("active")
  var active: Int? = null,
  /**
   * Creation DateTime (Unix Timestamp)
   */
  @SerializedName("date_created")
  var dateCreated: Int? = null,
  /**
   * Last Updated DateTime (Unix Timestamp)
   */
  @SerializedName("date_updated")
  var dateUpdated: Int? = null,
)
