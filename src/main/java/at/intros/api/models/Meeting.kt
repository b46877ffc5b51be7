/*
 * Gson-mapped, parcelable model of one meeting in which every field comes from a snake_case JSON
 * key and almost all may be null. The members below the fields only read those fields: they derive
 * times, lock state, meeting kind and status, and look up one attendee's feedback. Attendee
 * lookups compare `thingId` case-insensitively, and a null id matches an attendee whose id is also
 * null. The single `var`, `status`, can be changed in place, so the status checks reflect the
 * latest value.
 */
package at.intros.api.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.io.Serializable
import java.util.Date

/**
 * Class representing meeting.
 */
@Parcelize
data class Meeting(
    @SerializedName("meeting_id") val meetingId: Int? = null,
    @SerializedName("location_id") val locationId: Int? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("location_type") val locationType: String? = null,
    @SerializedName("external_location_id") val externalLocationId: String? = null,
    @SerializedName("container_id") val containerId: Int? = null,
    @SerializedName("event_name") val eventName: String? = null,
    @SerializedName("last_modified_date") val lastModifiedDate: Int? = null,
    @SerializedName("organizer_id") val organizerId: Int? = null,
    @SerializedName("organizer") val organizer: String? = null,
    @SerializedName("organizer_image") val organizerImage: String? = null,
    @SerializedName("organizer_company_name") val organizerCompanyName: String? = null,
    @SerializedName("organizer_headline") val organizerHeadline: String? = null,
    @SerializedName("date_start") val dateStart: Date? = null,
    @SerializedName("date_end") val dateEnd: Date? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("status") var status: String? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("slot_id") val slotId: Int? = null,
    @SerializedName("metadata") val metadata: String? = null,
    @SerializedName("table_id") val tableId: String? = null,
    @SerializedName("table_name") val tableName: String? = null,
    @SerializedName("date_updated") val dateUpdated: String? = null,
    @SerializedName("date_created") val dateCreated: Int? = null,
    @SerializedName("date_format") val dateFormat: String? = null,
    @SerializedName("time_format") val timeFormat: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("lock_status") val lockStatus: Int? = null,
    @SerializedName("lock_location") val lockLocation: Int? = null,
    @SerializedName("lock_table") val lockTable: Int? = null,
    @SerializedName("lock_slot") val lockSlot: Int? = null,
    @SerializedName("lock_attendee") val lockAttendee: Int? = null,
    @SerializedName("is_arranged") val isArranged: Int? = null,
    @SerializedName("virtual_meeting_id") val virtualMeetingId: String? = null,
    @SerializedName("virtual_meeting_url") val virtualMeetingUrl: String? = null,
    @SerializedName("attendees") val attendees: List<Attendee>? = emptyList(),

    @SerializedName("requestor_id") val requestorId: Int? = null,
    @SerializedName("requestor") val requestor: String? = null,
    @SerializedName("requestor_image") val requestorImage: String? = null,
    @SerializedName("requestor_company_name") val requestorCompanyName: String? = null,
    @SerializedName("requestor_headline") val requestorHeadline: String? = null,
    @SerializedName("requestor_job_title") val requestorJobTitle: String? = null,
    @SerializedName("requestor_location") val requestorLocation: String? = null,

    @SerializedName("recipient_id") val recipientId: Int? = null,
    @SerializedName("recipient") val recipient: String? = null,
    @SerializedName("recipient_image") val recipientImage: String? = null,
    @SerializedName("recipient_company_name") val recipientCompanyName: String? = null,
    @SerializedName("recipient_headline") val recipientHeadline: String? = null,
    @SerializedName("recipient_job_title") val recipientJobTitle: String? = null,
    @SerializedName("recipient_location") val recipientLocation: String? = null,

    @SerializedName("need_reschedule") val needReschedule: Boolean = false,

    @SerializedName("date_start_timestamp") val dateStartTimestamp: Int? = null,
    @SerializedName("date_end_timestamp") val dateEndTimestamp: Int? = null

) : Serializable, Parcelable {

    // Epoch milliseconds of `dateStart`, or 0 when it is absent, so a missing start sorts or
    // compares as the epoch.
    val dateStartMillis: Long
        get() = if (dateStart != null) {
            dateStart.time
        } else {
            0L
        }

    // Epoch milliseconds of `dateEnd`, with the same 0 fallback as the start time.
    val dateEndMillis: Long
        get() = if (dateEnd != null) {
            dateEnd.time
        } else {
            0L
        }

    // Only a value of exactly 1 counts as locked; null, 0 or any other number reads as unlocked.
    val isLocked: Boolean
        get() = lockStatus != null && lockStatus == 1

    // Compares `type` with "regular" case-sensitively, unlike the status checks below, which
    // ignore case.
    val isRegularMeeting: Boolean
        get() = MEETING_TYPE_REGULAR == type

    // Reads the clock on every call, so the same meeting can flip from not ended to ended while it
    // is held.
    fun hasEnded() = Date().after(dateEnd)

    // Finds the first attendee whose `thingId` matches and returns its feedback, or -1 when the
    // list is null, nothing matches, or that feedback is null.
    fun getFeedback(thingId: String?): Int {
        val attendee = attendees?.firstOrNull {
            it.thingId.equals(thingId, true)
        }

        return attendee?.feedback ?: -1
    }

    // Returns from the first matching attendee even when its list is null, giving an empty list
    // instead of searching later attendees.
    fun getExtendedFeedbackIds(thingId: String?): List<Int> {
        attendees?.forEach {
            if (it.thingId.equals(thingId, true)) {
                return it.extendedFeedbackId ?: emptyList()
            }
        }
        return emptyList()
    }

    // Same first-match lookup as the ids, but for the feedback text entries.
    fun getExtendedFeedbackStrings(thingId: String?): List<String> {
        attendees?.forEach {
            if (it.thingId.equals(thingId, true)) {
                return it.extendedFeedback ?: emptyList()
            }
        }
        return emptyList()
    }

    // Gathers the type ids of all attendees other than `myThingId`, skipping null ones. The set
    // removes duplicates, so two other attendees with type id 3 yield {"3"}.
    fun getOtherPartyTypeIds(myThingId: String?): Collection<String> {
        val typeIds = hashSetOf<String>()

        attendees?.forEach {
            if (!it.thingId.equals(myThingId, true) && it.typeId != null) {
                // String concatenation turns the type id into its text form for the set.
                typeIds.add("" + it.typeId)
            }
        }

        return typeIds
    }

    // True as soon as any other attendee has `seen` set; the current user's own flag is ignored,
    // and a null or empty list gives false.
    fun isSeen(currentUserId: String?): Boolean {
        attendees?.forEach {
            if (!it.thingId.equals(currentUserId, true) && it.seen) {
                return true
            }
        }
        return false
    }

    // Status checks ignore case, so "DECLINED" and "declined" both match.
    fun isDeclined() = MEETING_DECLINED.equals(status, true)

    fun isPending() = MEETING_PENDING.equals(status, true)

    // A meeting counts as scheduled when its status is "accepted".
    fun isScheduled() = MEETING_SCHEDULED.equals(status, true)

    val isWorkshop: Boolean
        get() = MEETING_TYPE_WORKSHOP == type

    // Counts attendees only, not `type`: a null list or two people gives false, and three gives
    // true.
    val isMultiUserMeeting: Boolean
        get() = (attendees?.size ?: 0) > 2

    // Status values are compile-time constants; type values are plain read-only properties.
    companion object {
        const val MEETING_DECLINED = "declined"
        const val MEETING_PENDING = "pending"
        const val MEETING_SCHEDULED = "accepted"

        val MEETING_TYPE_WORKSHOP = "workshop"
        val TYPE_TEAM_MEETING = "team_meeting"
        val MEETING_TYPE_REGULAR = "regular"
        val MEETING_TYPE_MULTIUSER = "multiuser"
    }
}
