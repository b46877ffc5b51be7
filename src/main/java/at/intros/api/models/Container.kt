/*
 * Models one container record from a JSON API response, mapping each snake_case key to a Kotlin
 * property through Gson's SerializedName and giving every property a default. Many server flags
 * arrive as Int rather than Boolean, and the helper methods at the end turn some of them into
 * Booleans or pull one item out of the extensions list. The class is Serializable, so a whole
 * Container, with its owner and extensions, can be handed around as one Java-serialized object.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The JSON key comes from the SerializedName string, not the property name, so renaming a property
 * is harmless but editing a string changes which key is read. Because of Serializable, the nested
 * User and Extension values must be Serializable themselves, or writing a Container throws
 * NotSerializableException. hasJoined is the only var; its Deprecated message warns callers off
 * its setter, and isAlreadyProvidedPassword is marked as absent from responses.
 */
data class Container(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("application_id")
    val applicationId: Int? = null,

    @SerializedName("description")
    val description: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("format")
    val format: String? = null,

    @SerializedName("default_access")
    val defaultAccess: String? = null,

    @SerializedName("color")
    val color: String? = null,

    @SerializedName("picture_url")
    val pictureUrl: String? = null,

    @SerializedName("login_picture_url")
    val loginPictureUrl: String? = null,

    @SerializedName("thumbnail_url")
    val thumbnailUrl: String? = null,

    @SerializedName("sponsor_logo")
    val sponsorLogo: String? = null,

    @SerializedName("support_email")
    val supportEmail: String? = null,

    @SerializedName("home_feed_banner_url")
    val homeFeedBannerUrl: String? = null,

    @SerializedName("mailgun_domain")
    val mailgunDomain: String? = null,

    @SerializedName("website_url")
    val websiteUrl: String? = null,

    @SerializedName("branch_url")
    val branchUrl: String? = null,

    @SerializedName("owner_id")
    val ownerId: Int = 0,

    @SerializedName("timezone")
    val timezone: String? = null,

    @SerializedName("date_start")
    val dateStart: Int? = null,

    @SerializedName("date_end")
    val dateEnd: Int? = null,

    @SerializedName("uri")
    val uri: String? = null,

    @SerializedName("active")
    val active: Int? = null,

    @SerializedName("recommended")
    val recommended: String? = null,

    @SerializedName("match_inactive_pct")
    val matchInactivePct: String? = null,

    @SerializedName("date_active")
    val dateActive: Int? = null,

    @SerializedName("date_created")
    val dateCreated: Int? = null,

    @SerializedName("date_updated")
    val dateUpdated: Int? = null,

    @SerializedName("is_launched")
    val isLaunched: Int? = null,

    @SerializedName("container_contact_sharing")
    val containerContactSharing: String? = null,

    @SerializedName("contact_sharing_options")
    val contactSharingOptions: List<String>? = emptyList(),

    @SerializedName("show_userfeed_navigation")
    val showUserfeedNavigation: Int? = null,

    @SerializedName("allowed_number_of_feeds")
    val allowedNumberOfFeeds: Int? = null,

    @SerializedName("external_venue_id")
    val externalVenueId: String? = null,

    @SerializedName("external_groupchat_site_id")
    val externalGroupchatSiteId: String? = null,

    @SerializedName("external_groupchat_site_slug")
    val externalGroupchatSiteSlug: String? = null,

    @SerializedName("date_format")
    val dateFormat: String? = null,

    @SerializedName("time_format")
    val timeFormat: String? = null,

    @SerializedName("emailsAct")
    val emailsAct: Int? = null,

    @SerializedName("webNetAct")
    val webNetAct: Int? = null,

    @SerializedName("liveDisplayAct")
    val liveDisplayAct: Int? = null,

    @SerializedName("email_parameters")
    val emailParameters: String? = null,

    @SerializedName("web_networking_parameters")
    val webNetworkingParameters: String? = null,

    @SerializedName("live_display_parameters")
    val liveDisplayParameters: String? = null,

    @SerializedName("session_recommendations_active")
    val sessionRecommendationsActive: Int? = null,

    @SerializedName("homefeed_blocks_available")
    val homefeedBlocksAvailable: Int? = null,

    @SerializedName("owner")
    val owner: User? = null,

    @SerializedName("has_joined")
    @Deprecated("Do not use setter.")
    var hasJoined: Boolean? = null,

    @SerializedName("first_join")
    val firstJoin: Boolean? = null,

    @SerializedName("user_count")
    val userCount: Int? = null,

    @SerializedName("unswiped_user_count")
    val unswipedUserCount: Int? = null,

    @SerializedName("connections_count")
    val connectionsCount: Int? = null,

    @SerializedName("extensions")
    val extensions: List<Extension> = emptyList(),

    @SerializedName("has_feed")
    val hasFeed: Int? = null,

    @SerializedName("has_sessions")
    val hasSessions: Int? = null,

    @SerializedName("allow_virtual_meeting_room")
    val allowVirtualMeetingRoom: Int? = null,

    @SerializedName("allow_virtual_meeting_start_before")
    val allowVirtualMeetingStartBefore: Int? = null,

    @Deprecated("Not in response!")
    @SerializedName("already_provided_password")
    val isAlreadyProvidedPassword: Int = 0
): Serializable {

    // Only the exact value 1 counts as true, so null, 0 or any other number such as 2 all give
    // false.
    fun isHasSessions(): Boolean {
        return hasSessions == 1
    }

    // Walks extensions in list order and stops at the first match, so if several extensions pass
    // the check, the earliest one wins.
    fun getBarcodeScanExtension(): Extension? {
        for (extension in extensions) {

            // Whether an extension matches is decided entirely by Extension.isBadgeScanExtension;
            // this loop only picks the first hit.
            if (extension.isBadgeScanExtension()) {
                return extension
            }
        }
        // Reached when extensions is empty or no entry matches, so callers must handle a null
        // result.
        return null
    }

    // Reads only allowVirtualMeetingRoom; allowVirtualMeetingStartBefore plays no part in this
    // answer.
    fun isAllowedVirtualMeeting(): Boolean {
        // As with isHasSessions, only 1 counts as allowed, so a missing key (null) reads as not
        // allowed.
        return allowVirtualMeetingRoom == 1
    }
}
