/*
 * Describes one program session of an event, filled from JSON by Gson through the SerializedName
 * keys and passed between Android components as a Parcelable. writeToParcel writes every
 * constructor field in declaration order, and CREATOR.createFromParcel reads them back
 * positionally in that same order. A nullable Int is framed as a 0/1 presence flag followed by the
 * value, and a nullable list as a flag, a size and then each element as a Serializable. Any field
 * added, removed or reordered has to change both methods identically.
 */
package at.intros.api.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Defaults apply when Gson or a caller leaves a field out: feedback and participantsCount default
 * to -1, while the Int flags default to 0, which the helper methods below read as false.
 */
data class EventProgramItem(
    @SerializedName("session_id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("container_id") val containerId: String? = null,
    @SerializedName("session_track_id") val sessionTrackId: String? = null,
    @SerializedName("session_track_name") val sessionTrackName: String? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("max_participants") val maxParticipants: Int? = null,
    @SerializedName("date_start") val dateStart: Long = 0,
    @SerializedName("date_end") val dateEnd: Long = 0,
    @SerializedName("session_location_id") val sessionLocationId: String? = null,
    @SerializedName("session_location") val sessionLocation: String? = null,
    @SerializedName("timezone") val timezone: String? = null,
    @SerializedName("owner") val owner: String? = null,
    @SerializedName("owner_id") val ownerId: String? = null,
    @SerializedName("metadata") val metadata: String? = null,
    @SerializedName("date_created") val stringCreated: String? = null,
    @SerializedName("date_updated") val stringUpStringd: String? = null,
    @SerializedName("is_container_blocking") val isContainerBlocking: Int = 0,
    @SerializedName("is_attending") var isAttending: Int = 0,
    @SerializedName("tags") val tags: List<EventProgramItemTag>? = null,
    @SerializedName("speakers") val speakers: List<User>? = null,
    @SerializedName("feedback") val feedback: Int = -1,
    @SerializedName("participants_current") var participantsCount: Int? = -1,
    @SerializedName("website_url") val websiteUrl: String? = null,
    @SerializedName("external_location_id") val externalLocationID: String? = null,
    @SerializedName("is_recommended") val isRecommended: Int = 0,
    @SerializedName("session_name") val sessionName: String? = null,
    @SerializedName("session_type") private val sessionType: String? = null,
    @SerializedName("video_url") val recordingVideoUrl: String? = null,
    @SerializedName("stream_url") val livestreamVideoUrl: String? = null,
    @SerializedName("content_url") val downloadableContentUrl: String? = null,
    @SerializedName("sponsors") val sessionSponsors: List<SessionSponsor>? = null
) : Serializable, Parcelable {

    // True only when sessionType equals "speed"; a null or any other type gives false.
    fun isWaveSession() = SESSION_TYPE_WAVE == sessionType
    // isAttending is an Int flag, so only exactly 1 counts as attending; 0, -1 or 2 all give
    // false.
    fun attending() = isAttending == 1
    // Same 1-only rule as attending(), applied to isRecommended.
    fun recommended() = isRecommended == 1

    companion object {
        private const val SESSION_TYPE_WAVE = "speed"

        /**
         * JvmField exposes CREATOR as a static field, which is where the Android Parcelable
         * machinery looks for the creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EventProgramItem> = object : Parcelable.Creator<EventProgramItem> {
            override fun createFromParcel(parcel: Parcel): EventProgramItem {
                // Arguments are positional, so each read must sit at the index of its constructor
                // parameter, including the private sessionType. Kotlin evaluates arguments left to
                // right, so a presence flag is always read before its value. For example,
                // maxParticipants = 25 is written as 1 then 25; here readInt() returns 1, which is
                // not 0, so the next readInt() yields 25.
                return EventProgramItem(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),   // container id
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { parcel.readSerializable() } as List<EventProgramItemTag>,
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { parcel.readSerializable() } as List<User>,
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),    // session name
                    parcel.readString(),    // session type
                    parcel.readString(),    // recording video url
                    parcel.readString(),    // livestream video url
                    parcel.readString(),    // downloadable content url
                    if (parcel.readInt() == 0) null else
                        List(parcel.readInt()) { parcel.readSerializable() } as List<SessionSponsor>
                )
            }

            override fun newArray(size: Int): Array<EventProgramItem?> {
                // Produces an array of the requested size holding only nulls, as newArray
                // requires.
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        // Returns 0 because no field is a file descriptor or other special object.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(containerId)
        parcel.writeString(sessionTrackId)
        parcel.writeString(sessionTrackName)
        parcel.writeString(color)
        // A presence flag comes first so that createFromParcel can tell a null maxParticipants
        // apart from a real 0.
        if (maxParticipants == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(maxParticipants)
        }
        parcel.writeLong(dateStart)
        parcel.writeLong(dateEnd)
        parcel.writeString(sessionLocationId)
        parcel.writeString(sessionLocation)
        parcel.writeString(timezone)
        parcel.writeString(owner)
        parcel.writeString(ownerId)
        parcel.writeString(metadata)
        parcel.writeString(stringCreated)
        parcel.writeString(stringUpStringd)
        parcel.writeInt(isContainerBlocking)
        parcel.writeInt(isAttending)
        // A null tags list writes just 0. An empty list writes 1 and a size of 0, and it reads
        // back as an empty list rather than null.
        if (tags == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tags.size)
            tags.forEach {
                parcel.writeSerializable(it)
            }
        }
        if (speakers == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(speakers.size)
            speakers.forEach {
                parcel.writeSerializable(it)
            }
        }
        parcel.writeInt(feedback)
        // participantsCount is a var, so Kotlin cannot smart-cast it after the null check, and the
        // value write below needs !!.
        if (participantsCount == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(participantsCount!!)
        }
        parcel.writeString(websiteUrl)
        parcel.writeString(externalLocationID)
        parcel.writeInt(isRecommended)
        parcel.writeString(sessionName)
        parcel.writeString(sessionType)
        parcel.writeString(recordingVideoUrl)
        parcel.writeString(livestreamVideoUrl)
        parcel.writeString(downloadableContentUrl)
        // The branches are ordered the other way round from tags and speakers, but the bytes are
        // the same: 1, the size, then the elements, or just 0 when null. This matches the last
        // argument read in createFromParcel.
        if(sessionSponsors != null) {
            parcel.writeInt(1)
            parcel.writeInt(sessionSponsors.size)
            sessionSponsors.forEach {
                parcel.writeSerializable(it)
            }
        } else {
            parcel.writeInt(0)
        }
    }
}
