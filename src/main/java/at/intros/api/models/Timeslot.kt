package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A free time range ("HH:mm" to "HH:mm" in timezone) on a meeting date, with its locations.
 */
data class Timeslot(
    @SerializedName("time_start") val timeStart: String? = null,
    @SerializedName("time_end") val timeEnd: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("locations") val locations: List<Location> = emptyList()
) : Serializable {

    /**
     * "09:00 - 09:30"; null for a timeslot with no times, such as the empty placeholder.
     */
    fun getDisplayString(): String? = if (timeStart == null) null else "$timeStart - $timeEnd"
}
