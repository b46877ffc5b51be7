/*
 * Holds one entry of a schedule: a meeting, a team meeting or a session, told apart by its type
 * string. Gson fills it from JSON through the @SerializedName keys, and it can be passed between
 * Android components either as a Serializable or as a Parcelable. The boolean helpers turn the
 * API's integer flags, where only 1 means true, and its type strings into yes/no answers. The
 * attendee list drives per-user lookups such as feedback and seen state. Parcel support is
 * hand-written: writeToParcel emits every field in a fixed sequence and CREATOR.createFromParcel
 * reads them back in that same sequence, so the two must change together whenever a field is
 * added, removed or reordered.
 */
package at.intros.api.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Every constructor parameter has a default, so any JSON key may be absent. Three flags
 * (isRecommended, isAttending, isRequestor) are private and are read only through the boolean
 * functions of the same names below. Integer flags are Int? rather than Boolean, so null and 0
 * both read as false in those helpers. The list fields default to empty lists but are declared
 * nullable, so the methods here still check them for null. The Parcel layout follows this
 * parameter order, and createFromParcel passes all values back positionally in the same order.
 */
data class ScheduleItem(
    @SerializedName("is_recommended") private val isRecommended: Int? = null,
    @SerializedName("is_attending") private val isAttending: Int? = null,
    @SerializedName("id") val id: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("meeting_type") val meetingType: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("session_type") val sessionType: String? = null,
    @SerializedName("sponsor_picture_url") val sponsorPictureUrl: String? = null,
    @SerializedName("lock_attendee_join") val lockAttendeeJoin: Int? = null,
    @SerializedName("lock_attendee_leave") val lockAttendeeLeave: Int? = null,
    @SerializedName("speed_network_group_id") val speedNetworkGroupId: String? = null,
    @SerializedName("speed_network_meeting_location_id") val speedNetworkMeetingLocationId: String? = null,
    @SerializedName("speed_network_meeting_date_start") val speedNetworkMeetingDateStart: String? = null,
    @SerializedName("speed_network_meeting_date_end") val speedNetworkMeetingDateEnd: String? = null,
    @SerializedName("speed_network_meeting_generation_date") val speedNetworkMeetingGenerationDate: String? = null,
    @SerializedName("speed_network_meeting_length") val speedNetworkMeetingLength: Int? = null,
    @SerializedName("speed_network_meeting_interval") val speedNetworkMeetingInterval: Int? = null,
    @SerializedName("speed_network_meeting_countdown") val speedNetworkMeetingCountdown: Int? = null,
    @SerializedName("date_speed_network_meeting_score_generated") val dateSpeedNetworkMeetingScoreGenerated: String? = null,
    @SerializedName("date_speed_network_meeting_generated") val dateSpeedNetworkMeetingGenerated: String? = null,
    @SerializedName("location") val location: String? = null,
    @SerializedName("session_location_id") val sessionLocationId: Int? = null,
    @SerializedName("external_location_id") val externalLocationId: String? = null,
    @SerializedName("session_track_id") val sessionTrackId: Int? = null,
    @SerializedName("session_track_name") val sessionTrackName: String? = null,
    @SerializedName("max_participants") val maxParticipants: String? = null,
    @SerializedName("participants_current") val participantsCurrent: Int? = null,
    @SerializedName("participants_available") val participantsAvailable: String? = null,
    @SerializedName("container_id") val containerId: Int? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("feedback") val feedback: Int? = null,
    @SerializedName("feedback_message") val feedbackMessage: String? = null,
    @SerializedName("extended_feedback") val extendedFeedback: List<String>? = emptyList(),
    @SerializedName("extended_feedback_id") val extendedFeedbackId: List<String>? = emptyList(),
    @SerializedName("status") val status: String? = null,
    @SerializedName("picture_url") val pictureUrl: String? = null,
    @SerializedName("website_url") val websiteUrl: String? = null,
    @SerializedName("stream_url") val streamUrl: String? = null,
    @SerializedName("is_stream_url_embedded") val isStreamUrlEmbedded: Int? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("is_video_url_embedded") val isVideoUrlEmbedded: Int? = null,
    @SerializedName("content_url") val contentUrl: String? = null,
    @SerializedName("is_mandatory") val isMandatory: Int? = null,
    @SerializedName("speakers") val speakers: List<Speaker>? = emptyList(),
    @SerializedName("sponsors") val sponsors: List<Sponsor>? = emptyList(),
    @SerializedName("is_requestor") private val isRequestor: Int? = null,
    @SerializedName("is_organizer") val isOrganizer: Int? = null,
    @SerializedName("organizer") val organizer: String? = null,
    @SerializedName("organizer_id") val organizerId: String? = null,
    @SerializedName("organizer_image") val organizerImage: String? = null,
    @SerializedName("location_type") val locationType: String? = null,
    @SerializedName("requestor") val requestor: String? = null,
    @SerializedName("requestor_id") val requestorId: String? = null,
    @SerializedName("requestor_image") val requestorImage: String? = null,
    @SerializedName("recipient") val recipient: String? = null,
    @SerializedName("recipient_id") val recipientId: String? = null,
    @SerializedName("recipient_image") val recipientImage: String? = null,
    @SerializedName("date_format") val dateFormat: String? = null,
    @SerializedName("time_format") val timeFormat: String? = null,
    @SerializedName("date_start_timestamp") val dateStartTimestamp: Int? = null,
    @SerializedName("date_end_timestamp") val dateEndTimestamp: Int? = null,
    @SerializedName("date_start") val dateStart: Date? = null,
    @SerializedName("date_end") val dateEnd: Date? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("attendees") val attendees: List<Attendee>? = emptyList(),
    @SerializedName("need_reschedule") val isNeedReschedule: Boolean = false,
    @SerializedName("message") val message: String? = null,
    @SerializedName("table_name") val tableName: String? = null,
    @SerializedName("title_company_name") val titleCompanyName: String? = null,
    @SerializedName("organizer_company_name") val organizerCompanyName: String? = null,
    @SerializedName("organizer_headline") val organizerHeadline: String? = null,
    @SerializedName("requestor_company_name") val requestorCompanyName: String? = null,
    @SerializedName("requestor_headline") val requestorHeadline: String? = null,
    @SerializedName("recipient_company_name") val recipientCompanyName: String? = null,
    @SerializedName("recipient_headline") val recipientHeadline: String? = null,
    @SerializedName("lock_status") val lockStatus: Int? = null,
    @SerializedName("lock_location") val lockLocation: Int? = null,
    @SerializedName("lock_table") val lockTable: Int? = null,
    @SerializedName("lock_slot") val lockSlot: Int? = null,
    @SerializedName("lock_attendee") val lockAttendee: Int? = null,
    @SerializedName("is_arranged") val isArranged: Int? = null,
    @SerializedName("virtual_meeting_id") val virtualMeetingId: String? = null,
    @SerializedName("virtual_meeting_url") val virtualMeetingUrl: String? = null,
    @SerializedName("organizer_email") val organizerEmail: String? = null
) : Serializable, Parcelable {

    fun isSent(): Boolean {
        return true
    }

    // True only when the raw flag is exactly 1; null, 0 or any other number such as 2 gives false.
    fun isRequestor(): Boolean {
        return isRequestor != null && isRequestor == 1
    }

    // Same rule as isRequestor, applied to the private attendance flag.
    fun isAttending(): Boolean {
        return isAttending != null && isAttending == 1
    }

    // Same exactly-1 rule, applied to the private recommendation flag.
    fun isRecommended(): Boolean {
        return isRecommended != null && isRecommended == 1
    }

    // Converts the start Date from epoch milliseconds to whole seconds, truncating toward zero:
    // 1_700_000_000_999 ms gives 1_700_000_000. A missing dateStart yields 0, so callers cannot
    // tell "no date" from the epoch itself.
    fun getDateStartSec(): Long {
        return (if (dateStart == null) 0L else dateStart.time) / 1000
    }

    // Mirrors getDateStartSec for the end date, with the same result of 0 when dateEnd is null.
    fun getDateEndSec(): Long {
        return (if (dateEnd == null) 0L else dateEnd.time) / 1000
    }

    // Compares type ignoring case, so "Meeting" and "MEETING" both count; a null type gives false.
    fun isMeeting(): Boolean {
        return ScheduleItem.TYPE_MEETING.equals(type, true)
    }

    // Same case-insensitive test as isMeeting, against the team-meeting string; a team meeting is
    // not reported by isMeeting, since the strings differ.
    fun isTeamMeeting(): Boolean {
        return ScheduleItem.TYPE_TEAM_MEETING.equals(type, true)
    }

    // Looks only at meetingType and does not check type, so any item carrying meetingType
    // "workshop" returns true; the comparison is case-sensitive.
    fun isWorkshop(): Boolean {
        return "workshop" == meetingType
    }

    // Requires both strings to match exactly, case included, so a type of "Meeting" passes
    // isMeeting but fails here.
    fun isRegularMeeting(): Boolean {
        return type == ScheduleItem.TYPE_MEETING && meetingType == ScheduleItem.MEETING_TYPE_REGULAR
    }

    // Exact, case-sensitive match on type; a null type gives false.
    fun isSession(): Boolean {
        return ScheduleItem.TYPE_SESSION == type
    }

    // Returns true when some attendee other than currentUserId has its seen flag set. An attendee
    // counts as "other" when its thingId is null or differs from currentUserId ignoring case.
    // Example: with currentUserId "u1", attendees [u1 seen, u2 not seen] give false, while [u1 not
    // seen, null-id seen] give true. A null or empty attendee list gives false.
    fun isSeen(currentUserId: String?): Boolean {
        if (attendees == null) {
            return false
        }
        for (attendee in attendees) {
            if (!(attendee.thingId != null && attendee.thingId.equals(currentUserId, true)) && attendee.seen) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the feedback of the schedule item.
     * For meetings the rating is saved for every attendee individually, so the one of the given attendee is returned.
     */
    fun getFeedback(thingId: String?): Int {
        // Non-meetings use the item-level feedback; -1 stands for "no feedback" on every path of
        // this method.
        if (!isMeeting()) {
            return if (feedback != null) feedback else -1
        }
        // A meeting without an attendee list has no per-user rating to return.
        if (attendees == null) {
            return -1
        }
        // For meetings the first attendee whose thingId equals the argument, ignoring case, wins,
        // and that attendee's own feedback is returned, never the item-level one. Example:
        // attendees [("U7", feedback 4)] with thingId "u7" give 4. A null thingId argument matches
        // no attendee and gives -1.
        for (attendee in attendees) {
            if (attendee.thingId != null && attendee.thingId.equals(thingId, true)) {
                return attendee.feedback ?: -1
            }
        }
        return -1
    }

    // Picks the id on the opposite side of the request: recipientId when the requestor flag is
    // exactly 1, otherwise requestorId, including when the flag is null.
    val otherPartyId: String?
        /**
         * Returns the other party of the meeting.
         */
        get() = if (isRequestor()) recipientId else requestorId

    // Compares the end time with the device clock in milliseconds. A null dateEnd is treated as
    // the epoch, so an item without an end date always counts as ended.
    fun hasEnded(): Boolean {
        return (if (dateEnd == null) 0L else dateEnd.time) < System.currentTimeMillis()
    }

    // Exact match of sessionType with SESSION_TYPE_WAVE; it does not check that type is a session.
    fun isWaveSession(): Boolean {
        return ScheduleItem.SESSION_TYPE_WAVE == sessionType
    }

    /**
     * @return true if the meeting has more than two attendees, false if it's a one on one.
     */
    val isMultiUserMeeting: Boolean
        get() = (if (attendees == null) 0 else attendees.size) > 2

    // Returns 0 because nothing written to the parcel needs special handling such as file
    // descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Writes the fields in constructor order using three encodings that createFromParcel decodes
    // one for one. A nullable Int becomes a marker 0 for null, or a marker 1 followed by the
    // value. Strings go through writeString, which records null itself. Object lists become a null
    // marker, then the size, then each element's own writeToParcel output back to back. Example:
    // sessionLocationId = 12 writes the ints 1 and 12, while null writes just 0.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The first value in the stream; createFromParcel starts by reading this marker, so
        // nothing may be written before it.
        if (isRecommended == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isRecommended)
        }
        if (isAttending == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isAttending)
        }
        // Plain strings need no marker, because readString on the other side returns null where
        // null was written.
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(meetingType)
        dest.writeString(title)
        dest.writeString(sessionType)
        dest.writeString(sponsorPictureUrl)
        if (lockAttendeeJoin == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockAttendeeJoin)
        }
        if (lockAttendeeLeave == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockAttendeeLeave)
        }
        dest.writeString(speedNetworkGroupId)
        dest.writeString(speedNetworkMeetingLocationId)
        dest.writeString(speedNetworkMeetingDateStart)
        dest.writeString(speedNetworkMeetingDateEnd)
        dest.writeString(speedNetworkMeetingGenerationDate)
        if (speedNetworkMeetingLength == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(speedNetworkMeetingLength)
        }
        if (speedNetworkMeetingInterval == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(speedNetworkMeetingInterval)
        }
        if (speedNetworkMeetingCountdown == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(speedNetworkMeetingCountdown)
        }
        dest.writeString(dateSpeedNetworkMeetingScoreGenerated)
        dest.writeString(dateSpeedNetworkMeetingGenerated)
        dest.writeString(location)
        if (sessionLocationId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sessionLocationId)
        }
        dest.writeString(externalLocationId)
        if (sessionTrackId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sessionTrackId)
        }
        dest.writeString(sessionTrackName)
        dest.writeString(maxParticipants)
        if (participantsCurrent == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(participantsCurrent)
        }
        dest.writeString(participantsAvailable)
        if (containerId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(containerId)
        }
        dest.writeString(color)
        if (feedback == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(feedback)
        }
        dest.writeString(feedbackMessage)
        // writeStringList records a null list differently from an empty one, and
        // createStringArrayList on the reading side restores null for it.
        dest.writeStringList(extendedFeedback)
        dest.writeStringList(extendedFeedbackId)
        dest.writeString(status)
        dest.writeString(pictureUrl)
        dest.writeString(websiteUrl)
        dest.writeString(streamUrl)
        if (isStreamUrlEmbedded == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isStreamUrlEmbedded)
        }
        dest.writeString(videoUrl)
        if (isVideoUrlEmbedded == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isVideoUrlEmbedded)
        }
        dest.writeString(contentUrl)
        if (isMandatory == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isMandatory)
        }
        // Elements are written inline with no per-item marker or length, so each Speaker's
        // writeToParcel must write exactly what Speaker.CREATOR reads, or every later field
        // shifts.
        if (speakers == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(speakers.size)
            for (i in speakers) {
                i.writeToParcel(dest, flags)
            }
        }
        // Same marker, size and items layout as speakers, relying on the same match between
        // Sponsor's writer and Sponsor.CREATOR.
        if (sponsors == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sponsors.size)
            for (i in sponsors) {
                i.writeToParcel(dest, flags)
            }
        }
        if (isRequestor == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isRequestor)
        }
        if (isOrganizer == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isOrganizer)
        }
        dest.writeString(organizer)
        dest.writeString(organizerId)
        dest.writeString(organizerImage)
        dest.writeString(locationType)
        dest.writeString(requestor)
        dest.writeString(requestorId)
        dest.writeString(requestorImage)
        dest.writeString(recipient)
        dest.writeString(recipientId)
        dest.writeString(recipientImage)
        dest.writeString(dateFormat)
        dest.writeString(timeFormat)
        if (dateStartTimestamp == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(dateStartTimestamp)
        }
        if (dateEndTimestamp == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(dateEndTimestamp)
        }
        // Dates are written with Java serialization rather than as a long, and readSerializable on
        // the other side hands them back for a cast to Date?, including null.
        dest.writeSerializable(dateStart)
        dest.writeSerializable(dateEnd)
        dest.writeString(timezone)
        // Same marker, size and items layout as speakers; isSeen, getFeedback and
        // isMultiUserMeeting depend on these attendees surviving the round trip.
        if (attendees == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(attendees.size)
            for (i in attendees) {
                i.writeToParcel(dest, flags)
            }
        }
        // The non-null Boolean is stored as 1 or 0 with no marker, matching the single readInt in
        // createFromParcel.
        dest.writeInt(if (isNeedReschedule) 1 else 0)
        dest.writeString(message)
        dest.writeString(tableName)
        dest.writeString(titleCompanyName)
        dest.writeString(organizerCompanyName)
        dest.writeString(organizerHeadline)
        dest.writeString(requestorCompanyName)
        dest.writeString(requestorHeadline)
        dest.writeString(recipientCompanyName)
        dest.writeString(recipientHeadline)
        if (lockStatus == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockStatus)
        }
        if (lockLocation == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockLocation)
        }
        if (lockTable == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockTable)
        }
        if (lockSlot == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockSlot)
        }
        if (lockAttendee == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(lockAttendee)
        }
        if (isArranged == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(isArranged)
        }
        // The trailing strings close the layout; a new field appended after them must also be read
        // at the end of createFromParcel.
        dest.writeString(virtualMeetingId)
        dest.writeString(virtualMeetingUrl)
        dest.writeString(organizerEmail)
    }

    // Type and subtype strings compared with type, meetingType and sessionType by the helpers
    // above; isMeeting and isTeamMeeting ignore case against these values, the others do not.
    companion object {
        const val TYPE_MEETING = "meeting"
        const val TYPE_SESSION = "session"
        const val TYPE_TEAM_MEETING = "team_meeting"
        const val TYPE_BLOCKED = "blocked"
        const val TYPE_TEAM_BLOCKED = "team_blocked"


        const val MEETING_TYPE_REGULAR = "regular"
        const val MEETING_TYPE_WORKSHOP = "workshop"

        /**
         * isWaveSession compares sessionType with this value.
         */
        const val SESSION_TYPE_WAVE = "speed"
        @JvmField val CREATOR: Parcelable.Creator<ScheduleItem> = object : Parcelable.Creator<ScheduleItem> {
            // Reads values in exactly the order writeToParcel wrote them. For each nullable Int it
            // first consumes the marker, and only a nonzero marker is followed by reading a value.
            // Reading out of order would not fail at once but would put every later value into the
            // wrong field.
            override fun createFromParcel(_in: Parcel): ScheduleItem {
                val isRecommended: Int?
                if (_in.readInt() == 0) {
                    isRecommended = null
                } else {
                    isRecommended = _in.readInt()
                }
                val isAttending: Int?
                if (_in.readInt() == 0) {
                    isAttending = null
                } else {
                    isAttending = _in.readInt()
                }
                // Reads strings with readString, which returns null for values written as null.
                val id: String?
                id = _in.readString()
                val type: String?
                type = _in.readString()
                val meetingType: String?
                meetingType = _in.readString()
                val title: String?
                title = _in.readString()
                val sessionType: String?
                sessionType = _in.readString()
                val sponsorPictureUrl: String?
                sponsorPictureUrl = _in.readString()
                val lockAttendeeJoin: Int?
                if (_in.readInt() == 0) {
                    lockAttendeeJoin = null
                } else {
                    lockAttendeeJoin = _in.readInt()
                }
                val lockAttendeeLeave: Int?
                if (_in.readInt() == 0) {
                    lockAttendeeLeave = null
                } else {
                    lockAttendeeLeave = _in.readInt()
                }
                val speedNetworkGroupId: String?
                speedNetworkGroupId = _in.readString()
                val speedNetworkMeetingLocationId: String?
                speedNetworkMeetingLocationId = _in.readString()
                val speedNetworkMeetingDateStart: String?
                speedNetworkMeetingDateStart = _in.readString()
                val speedNetworkMeetingDateEnd: String?
                speedNetworkMeetingDateEnd = _in.readString()
                val speedNetworkMeetingGenerationDate: String?
                speedNetworkMeetingGenerationDate = _in.readString()
                val speedNetworkMeetingLength: Int?
                if (_in.readInt() == 0) {
                    speedNetworkMeetingLength = null
                } else {
                    speedNetworkMeetingLength = _in.readInt()
                }
                val speedNetworkMeetingInterval: Int?
                if (_in.readInt() == 0) {
                    speedNetworkMeetingInterval = null
                } else {
                    speedNetworkMeetingInterval = _in.readInt()
                }
                val speedNetworkMeetingCountdown: Int?
                if (_in.readInt() == 0) {
                    speedNetworkMeetingCountdown = null
                } else {
                    speedNetworkMeetingCountdown = _in.readInt()
                }
                val dateSpeedNetworkMeetingScoreGenerated: String?
                dateSpeedNetworkMeetingScoreGenerated = _in.readString()
                val dateSpeedNetworkMeetingGenerated: String?
                dateSpeedNetworkMeetingGenerated = _in.readString()
                val location: String?
                location = _in.readString()
                val sessionLocationId: Int?
                if (_in.readInt() == 0) {
                    sessionLocationId = null
                } else {
                    sessionLocationId = _in.readInt()
                }
                val externalLocationId: String?
                externalLocationId = _in.readString()
                val sessionTrackId: Int?
                if (_in.readInt() == 0) {
                    sessionTrackId = null
                } else {
                    sessionTrackId = _in.readInt()
                }
                val sessionTrackName: String?
                sessionTrackName = _in.readString()
                val maxParticipants: String?
                maxParticipants = _in.readString()
                val participantsCurrent: Int?
                if (_in.readInt() == 0) {
                    participantsCurrent = null
                } else {
                    participantsCurrent = _in.readInt()
                }
                val participantsAvailable: String?
                participantsAvailable = _in.readString()
                val containerId: Int?
                if (_in.readInt() == 0) {
                    containerId = null
                } else {
                    containerId = _in.readInt()
                }
                val color: String?
                color = _in.readString()
                val feedback: Int?
                if (_in.readInt() == 0) {
                    feedback = null
                } else {
                    feedback = _in.readInt()
                }
                val feedbackMessage: String?
                feedbackMessage = _in.readString()
                val extendedFeedback: List<String>?
                extendedFeedback = _in.createStringArrayList()
                val extendedFeedbackId: List<String>?
                extendedFeedbackId = _in.createStringArrayList()
                val status: String?
                status = _in.readString()
                val pictureUrl: String?
                pictureUrl = _in.readString()
                val websiteUrl: String?
                websiteUrl = _in.readString()
                val streamUrl: String?
                streamUrl = _in.readString()
                val isStreamUrlEmbedded: Int?
                if (_in.readInt() == 0) {
                    isStreamUrlEmbedded = null
                } else {
                    isStreamUrlEmbedded = _in.readInt()
                }
                val videoUrl: String?
                videoUrl = _in.readString()
                val isVideoUrlEmbedded: Int?
                if (_in.readInt() == 0) {
                    isVideoUrlEmbedded = null
                } else {
                    isVideoUrlEmbedded = _in.readInt()
                }
                val contentUrl: String?
                contentUrl = _in.readString()
                val isMandatory: Int?
                if (_in.readInt() == 0) {
                    isMandatory = null
                } else {
                    isMandatory = _in.readInt()
                }
                val speakers: List<Speaker>?
                if (_in.readInt() == 0) {
                    speakers = null
                } else {
                    // The list is sized from the count written before the items, and each item is
                    // rebuilt by Speaker.CREATOR; a marker of 0 restores null, not an empty list.
                    val speakersCount = _in.readInt()
                    speakers = ArrayList<Speaker>(speakersCount)
                    // 0..<speakersCount runs speakersCount times, so a count of 0 yields an empty
                    // list, which stays distinct from null.
                    for (i in 0..<speakersCount) {
                        speakers.add(Speaker.CREATOR.createFromParcel(_in))
                    }
                }
                val sponsors: List<Sponsor>?
                if (_in.readInt() == 0) {
                    sponsors = null
                } else {
                    // Same count-then-items decoding as speakers, using Sponsor.CREATOR.
                    val sponsorsCount = _in.readInt()
                    sponsors = ArrayList<Sponsor>(sponsorsCount)
                    for (i in 0..<sponsorsCount) {
                        sponsors.add(Sponsor.CREATOR.createFromParcel(_in))
                    }
                }
                val isRequestor: Int?
                if (_in.readInt() == 0) {
                    isRequestor = null
                } else {
                    isRequestor = _in.readInt()
                }
                val isOrganizer: Int?
                if (_in.readInt() == 0) {
                    isOrganizer = null
                } else {
                    isOrganizer = _in.readInt()
                }
                val organizer: String?
                organizer = _in.readString()
                val organizerId: String?
                organizerId = _in.readString()
                val organizerImage: String?
                organizerImage = _in.readString()
                val locationType: String?
                locationType = _in.readString()
                val requestor: String?
                requestor = _in.readString()
                val requestorId: String?
                requestorId = _in.readString()
                val requestorImage: String?
                requestorImage = _in.readString()
                val recipient: String?
                recipient = _in.readString()
                val recipientId: String?
                recipientId = _in.readString()
                val recipientImage: String?
                recipientImage = _in.readString()
                val dateFormat: String?
                dateFormat = _in.readString()
                val timeFormat: String?
                timeFormat = _in.readString()
                val dateStartTimestamp: Int?
                if (_in.readInt() == 0) {
                    dateStartTimestamp = null
                } else {
                    dateStartTimestamp = _in.readInt()
                }
                val dateEndTimestamp: Int?
                if (_in.readInt() == 0) {
                    dateEndTimestamp = null
                } else {
                    dateEndTimestamp = _in.readInt()
                }
                // The cast accepts null, so a missing start or end date comes back as null.
                val dateStart: Date?
                dateStart = _in.readSerializable() as Date?
                val dateEnd: Date?
                dateEnd = _in.readSerializable() as Date?
                val timezone: String?
                timezone = _in.readString()
                val attendees: List<Attendee>?
                if (_in.readInt() == 0) {
                    attendees = null
                } else {
                    // Rebuilds the attendees in their written order, so getFeedback still finds
                    // the same first matching attendee after the round trip.
                    val attendeesCount = _in.readInt()
                    attendees = ArrayList<Attendee>(attendeesCount)
                    for (i in 0..<attendeesCount) {
                        attendees.add(Attendee.CREATOR.createFromParcel(_in))
                    }
                }
                // Any nonzero int restores true, matching the 1 or 0 written for isNeedReschedule.
                val isNeedReschedule: Boolean
                isNeedReschedule = _in.readInt() != 0
                val message: String?
                message = _in.readString()
                val tableName: String?
                tableName = _in.readString()
                val titleCompanyName: String?
                titleCompanyName = _in.readString()
                val organizerCompanyName: String?
                organizerCompanyName = _in.readString()
                val organizerHeadline: String?
                organizerHeadline = _in.readString()
                val requestorCompanyName: String?
                requestorCompanyName = _in.readString()
                val requestorHeadline: String?
                requestorHeadline = _in.readString()
                val recipientCompanyName: String?
                recipientCompanyName = _in.readString()
                val recipientHeadline: String?
                recipientHeadline = _in.readString()
                val lockStatus: Int?
                if (_in.readInt() == 0) {
                    lockStatus = null
                } else {
                    lockStatus = _in.readInt()
                }
                val lockLocation: Int?
                if (_in.readInt() == 0) {
                    lockLocation = null
                } else {
                    lockLocation = _in.readInt()
                }
                val lockTable: Int?
                if (_in.readInt() == 0) {
                    lockTable = null
                } else {
                    lockTable = _in.readInt()
                }
                val lockSlot: Int?
                if (_in.readInt() == 0) {
                    lockSlot = null
                } else {
                    lockSlot = _in.readInt()
                }
                val lockAttendee: Int?
                if (_in.readInt() == 0) {
                    lockAttendee = null
                } else {
                    lockAttendee = _in.readInt()
                }
                val isArranged: Int?
                if (_in.readInt() == 0) {
                    isArranged = null
                } else {
                    isArranged = _in.readInt()
                }
                val virtualMeetingId:String?
                virtualMeetingId = _in.readString()
                val virtualMeetingUrl:String?
                virtualMeetingUrl = _in.readString()

                val organizerEmail:String?
                organizerEmail = _in.readString()
                // Arguments are positional and must follow the constructor's parameter order
                // exactly; swapping two values of the same type, such as two strings, would
                // compile yet put data into the wrong field.
                return ScheduleItem(isRecommended, isAttending, id, type, meetingType, title, sessionType, sponsorPictureUrl, lockAttendeeJoin, lockAttendeeLeave, speedNetworkGroupId, speedNetworkMeetingLocationId, speedNetworkMeetingDateStart, speedNetworkMeetingDateEnd, speedNetworkMeetingGenerationDate, speedNetworkMeetingLength, speedNetworkMeetingInterval, speedNetworkMeetingCountdown, dateSpeedNetworkMeetingScoreGenerated, dateSpeedNetworkMeetingGenerated, location, sessionLocationId, externalLocationId, sessionTrackId, sessionTrackName, maxParticipants, participantsCurrent, participantsAvailable, containerId, color, feedback, feedbackMessage, extendedFeedback, extendedFeedbackId, status, pictureUrl, websiteUrl, streamUrl, isStreamUrlEmbedded, videoUrl, isVideoUrlEmbedded, contentUrl, isMandatory, speakers, sponsors, isRequestor, isOrganizer, organizer, organizerId, organizerImage, locationType, requestor, requestorId, requestorImage, recipient, recipientId, recipientImage, dateFormat, timeFormat, dateStartTimestamp, dateEndTimestamp, dateStart, dateEnd, timezone, attendees, isNeedReschedule, message, tableName, titleCompanyName, organizerCompanyName, organizerHeadline, requestorCompanyName, requestorHeadline, recipientCompanyName, recipientHeadline, lockStatus, lockLocation, lockTable, lockSlot, lockAttendee, isArranged,virtualMeetingId,virtualMeetingUrl,organizerEmail)
            }

            // Gives Android an array of nulls of the requested size for it to fill.
            override fun newArray(size: Int): Array<ScheduleItem?> {
                return arrayOfNulls<ScheduleItem?>(size)
            }
        }
    }
}
