/*
 * Describes one block of a user feed as Gson reads it from JSON, covering its text, colours, media
 * URLs, actions, layout order and nested list items. It also derives one flag that marks pending
 * meeting blocks. Every constructor parameter has a default, so Kotlin also generates a
 * no-argument constructor. Keys missing from the JSON then keep those defaults: null for most
 * fields, an empty list for items and 0 for rowOrder.
 */
package at.intros.api.models.userfeed

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of an instance only succeeds if every element in items is itself
 * Serializable. As a data class, equality and hashCode compare all constructor fields, including
 * the nested items list.
 */
data class UserfeedItem(
    @SerializedName("block_id")
    val blockId: Int? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("subtitle")
    val subtitle: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("button_text")
    val buttonText: String? = null,
    @SerializedName("thumbnail_url")
    val thumbnailUrl: String? = null,
    @SerializedName("picture_url")
    val pictureUrl: String? = null,
    @SerializedName("mobile_picture_url")
    val mobilePictureUrl: String? = null,
    @SerializedName("video_url")
    val videoUrl: String? = null,
    @SerializedName("block_color")
    val blockColor: String? = null,
    @SerializedName("button_color")
    val buttonColor: String? = null,
    @SerializedName("button_text_color")
    val buttonTextColor: String? = null,
    @SerializedName("title_text_color")
    val titleTextColor: String? = null,
    @SerializedName("subtitle_text_color")
    val subtitleTextColor: String? = null,
    @SerializedName("description_text_color")
    val descriptionTextColor: String? = null,
    @SerializedName("icon_color")
    val iconColor: String? = null,
    @SerializedName("no_data_display")
    val noDataDisplay: String? = null,
    @SerializedName("error_data_display")
    val errorDataDisplay: String? = null,

    @SerializedName("content_type")
    val contentType: String? = null,
    @SerializedName("content_context")
    val contentContext: String? = null,
    @SerializedName("primary_action")
    val primaryAction: String? = null,
    @SerializedName("secondary_action")
    val secondaryAction: String? = null,
    @SerializedName("quick_action")
    val quickAction: String? = null,
    @SerializedName("quick_action_icon")
    val quickActionIcon: String? = null,
    @SerializedName("show_summary_count")
    val showSummaryCount: Int? = null,
    @SerializedName("refresh_interval")
    val refreshInterval: String? = null,
    @SerializedName("sponsor_level")
    val sponsorLevel: String? = null,
    @SerializedName("native_list_url")
    val nativeListUrl: String? = null,
    @SerializedName("items")
    val items: List<UserfeedListItem> = emptyList(),
    @SerializedName("item_count")
    val itemCount: Int? = null,
    @SerializedName("display_style")
    val displayStyle: String? = null,
    @SerializedName("group_style")
    val groupStyle: String? = null,
    @SerializedName("column_order")
    val columnOrder: Int? = null,
    @SerializedName("row_order")
    val rowOrder: Int = 0,
    @SerializedName("page_order")
    val pageOrder: Int? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("scan_id")
    val scanId: String? = null
) : Serializable {
    /**
     * A pending-confirmation meeting block (content_type="meeting", content_context="pending").
     */
    val isPendingMeeting: Boolean
        get() = BLOCK_TYPE_MEETING.equals(contentType, ignoreCase = true) &&
            BLOCK_SUBTYPE_MEETING_PENDING.equals(contentContext, ignoreCase = true)

    // isPendingMeeting compares both strings against these constants ignoring case. For example,
    // contentType "Meeting" with contentContext "PENDING" yields true. A null contentType or
    // contentContext yields false, because String.equals on the constant receiver returns false
    // for a null argument.
    companion object {
        // Must match contentType; a different type such as "event" makes isPendingMeeting false
        // whatever the context is.
        private const val BLOCK_TYPE_MEETING = "meeting"
        // Checked only after the type matches, because the && in isPendingMeeting short-circuits.
        private const val BLOCK_SUBTYPE_MEETING_PENDING = "pending"
    }
}
