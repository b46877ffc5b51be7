/*
 * Models one user record from the API, mapped from JSON by Gson via the SerializedName keys and
 * passed between components through Java serialization. Most yes/no fields are plain Ints that the
 * is* helpers read as true only when the value is 1. The rtm field stays a raw JSON string until
 * getRtms parses it again on each call through the shared GsonProvider.gson. Two mutable
 * properties declared in the body carry related connection and meeting data alongside the parsed
 * fields.
 */
package at.intros.api.models

import at.intros.api.gson.GsonProvider
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-arg constructor on the JVM,
 * which lets Gson keep these defaults for keys missing from the JSON.
 */
data class User (
        @SerializedName("id") val id: Int? = 0,
        @SerializedName("application_id") val applicationId: Int = 0,
        @SerializedName("name") val name: String? = null,
        @SerializedName("first_name") val firstName: String? = null,
        @SerializedName("last_name") val lastName: String? = null,
        @SerializedName("headline") val headline: String? = null,
        @SerializedName("summary") val summary: String? = null,
        @SerializedName("job_title") val jobTitle: String? = null,
        @SerializedName("company_name") val companyName: String? = null,
        @SerializedName("job_industry") val jobIndustry: String? = null,
        @SerializedName("gps_lat") val gpsLat: Double? = null,
        @SerializedName("gps_lng") val gpsLng: Double? = null,
        @SerializedName("location") val location: String? = null,
        @SerializedName("location_lat") val locationLat: Double? = null,
        @SerializedName("location_lng") val locationLng: Double? = null,
        @SerializedName("picture_url") val pictureUrl: String? = null,
        @SerializedName("hero_picture_url") val heroPictureUrl: String? = null,
        @SerializedName("type_id") val typeId: Int = 0,
        @SerializedName("type_key") val typeKey: String? = null,
        @SerializedName("type_key_translation") val typeKeyTranslation: String? = null,
        @SerializedName("type_layout") val typeLayout: String? = null,
        @SerializedName("active") val active: Int = 0,
        @SerializedName("date_created") val dateCreated: Int = 0,
        @SerializedName("date_updated") val dateUpdated: Int = 0,
        @SerializedName("can_meet") val canMeet: Int? = 0,
        @SerializedName("can_swipe") val canSwipe: Int = 0,
        @SerializedName("type_category_id") val typeCategoryId: Int = 0,
        @SerializedName("type_category") val typeCategory: String? = null,

        @SerializedName("order") val order: Int = 0,
        @SerializedName("categories") val categories: List<String>? = emptyList(),
        @SerializedName("categories_ids") val categoriesIds: List<String>? = emptyList(),
        @SerializedName("current_position") val currentPosition: CurrentPosition? = CurrentPosition(),
        @SerializedName("positions") val positions: List<String>? = emptyList(),
        @SerializedName("common_containers") val commonContainers: List<CommonContainer>? = emptyList(),
        @SerializedName("common_container_count") val commonContainerCount: Int = 0,
        @SerializedName("common_connections") val commonConnections: List<CommonConnection>? = emptyList(),
        @SerializedName("common_connections_count") val commonConnectionsCount: Int = 0,
        @SerializedName("matched_in_container") val matchedInContainer: Int = 0,
        @SerializedName("did_answer_yes") val didAnswerYes: Int = 0,
        @SerializedName("promoted") val promoted: Int = 0,
        @SerializedName("promotion_level") val promotionLevel: String? = null,
        @SerializedName("session_promoted") val sessionPromoted: Int = 0,
        @SerializedName("promotion_locations") val promotionLocations: List<PromotionLocation>? = emptyList(),
        @SerializedName("rtm") val rtm: String? = null,
        @SerializedName("rtm_raw") val rtmRaw: RtmRaw? = RtmRaw(),
        @SerializedName("rtm_score") val rtmScore: Double? = null,
        @SerializedName("default_meeting_location_id") val defaultMeetingLocationId: String? = null,
        @SerializedName("default_meeting_location") val defaultMeetingLocation: String? = null,
        @SerializedName("default_meeting_location_external_location_id") val defaultMeetingLocationExternalLocationId: String? = null,
        @SerializedName("default_meeting_locations") val defaultMeetingLocations: List<DefaultMeetingLocation>? = emptyList(),
        @SerializedName("groups") val groups: List<ThingGroup>? = emptyList(),
        @SerializedName("sessions") val sessions: SpeakerSessions? = SpeakerSessions(),
        @SerializedName("can_be_asked") val canBeAsked: Int = 0,
        @SerializedName("answer") val answer: String? = null,
        @SerializedName("uri") val uri: String? = null,


        @SerializedName("extra_info") @Deprecated("Not in response!") val extraInfo: ExtraInfo? = null,
        @SerializedName("relationships") @Deprecated("Not in response!") val relationships: List<Relationship>? = null,
) : Serializable {
    // Declared outside the primary constructor, so the generated equals, hashCode, toString and
    // copy ignore it; unlike the next property it is not transient and is written out with the
    // object.
    var connectionWithUser: Connection? = null
    // Kotlin's @Transient marks the JVM field transient, so Java serialization skips it and Gson
    // skips it by default; after deserialization it is not set from the stream.
    @Transient var meetingsWithThisUser: List<Meeting> = emptyList()

    fun isCanSwipe() = canSwipe == 1

    // canMeet is nullable, so a null value compares unequal to 1 and reads as false.
    fun isCanMeet() = canMeet == 1

    // Case-insensitive, so "User" or "USER" also match; a null typeCategory yields false rather
    // than throwing.
    fun isUser() = "user".equals(typeCategory, ignoreCase = true)

    fun isPromoted() = promoted == 1

    // Builds display entries from the rtm string; nothing is cached, so each call parses the JSON
    // again.
    fun getRtms(): List<Rtm> {
        // Both null and "" short-circuit before Gson is touched.
        return if (rtm.isNullOrEmpty()) {
            emptyList()
        } else {
            // rtm holds a JSON object keyed by rtm name; keys ending in "_website" are flagged
            val mapType = object : com.google.gson.reflect.TypeToken<Map<String, RtmValue>>() {}.type
            // The anonymous TypeToken subclass keeps the generic Map<String, RtmValue> type past
            // erasure; malformed JSON makes Gson throw JsonSyntaxException, which is not caught
            // here.
            val rtmMap = GsonProvider.gson.fromJson<Map<String, RtmValue>>(rtm, mapType)

            // Gson backs a plain Map with an insertion-ordered map, so entries come out in JSON
            // key order; for example {"blog_website":{...},"phone":{...}} gives two Rtm values
            // whose last arguments are true, then false.
            rtmMap.map { (name, value) ->
                Rtm(
                        value.label,
                        value.sentence,
                        name.endsWith("_website")
                )
            }
        }
    }
}
