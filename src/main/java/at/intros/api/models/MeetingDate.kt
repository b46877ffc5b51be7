package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A day ("yyyy-MM-dd", and the same day as epoch seconds) with free timeslots for a meeting.
 */
data class MeetingDate(
    @SerializedName("date") val date: String? = null,
    @SerializedName("date_long") val dateLong: Long = 0L,
    @SerializedName("timeslots") val timeslots: List<Timeslot> = emptyList()
) : Serializable
