/*
 * Holds one attendee record decoded from JSON through the Gson field names, and lets it travel
 * between Android components either as a Parcel or through Java serialization. writeToParcel and
 * CREATOR.createFromParcel form a matched pair that must read and write the same fields in the
 * same order, since a Parcel carries no field names. Nullable numbers and the id list are written
 * behind a 0/1 presence flag so that null survives the round trip.
 */
package at.intros.api.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field defaults to null, an empty list or false, so Gson can leave absent JSON keys at
 * those values; feedback is the only field that can be reassigned after construction.
 */
data class Attendee (
    @SerializedName("thing_id")
    val thingId: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("picture_url")
    val pictureUrl: String? = null,

    @SerializedName("company_name")
    val companyName: String? = null,

    @SerializedName("headline")
    val headline: String? = null,

    @SerializedName("job_title")
    val jobTitle: String? = null,

    @SerializedName("location")
    val location: String? = null,

    @SerializedName("status")
    val status: String? = null,

    @SerializedName("type_id")
    val typeId: Int? = null,

    @SerializedName("attendee_type")
    val attendeeType: String? = null,

    @SerializedName("feedback")
    var feedback: Int? = null,

    @SerializedName("feedback_message")
    val feedbackMessage: String? = null,

    @SerializedName("date_seen")
    val dateSeen: Int? = null,

    @SerializedName("extended_feedback")
    val extendedFeedback: List<String>? = emptyList(),

    @SerializedName("extended_feedback_id")
    val extendedFeedbackId: List<Int>? = emptyList(),

    @SerializedName("seen")
    val seen: Boolean = false
) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    /**
     * The write order here is the exact read order in createFromParcel, so any field added or
     * moved must change both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(thingId)
        parcel.writeString(name)
        parcel.writeString(pictureUrl)
        parcel.writeString(companyName)
        parcel.writeString(headline)
        parcel.writeString(jobTitle)
        parcel.writeString(location)
        parcel.writeString(status)
        // A nullable Int becomes a flag and then, only when present, the value: typeId 5 writes 1
        // then 5, while null writes just 0.
        if (typeId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(typeId)
        }
        parcel.writeString(attendeeType)
        if (feedback == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // feedback is a var, so Kotlin cannot smart-cast it after the null check, and the
            // non-null assertion is needed here.
            parcel.writeInt(feedback!!)
        }
        parcel.writeString(feedbackMessage)
        if (dateSeen == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(dateSeen)
        }
        // writeStringList records a null list itself, so no presence flag is needed;
        // createStringArrayList then gives back null.
        parcel.writeStringList(extendedFeedback)
        if (extendedFeedbackId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The size comes before the items so the reader knows how many ints to take: [3, 7] is
            // written as 1, 2, 3, 7.
            parcel.writeInt(extendedFeedbackId.size)
            for (feedbackId in extendedFeedbackId) {
                parcel.writeInt(feedbackId)
            }
        }
        parcel.writeInt(if (seen) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Attendee> {
            override fun createFromParcel(parcel: Parcel): Attendee {
                val thingId = parcel.readString()
                val name = parcel.readString()
                val pictureUrl = parcel.readString()
                val companyName = parcel.readString()
                val headline = parcel.readString()
                val jobTitle = parcel.readString()
                val location = parcel.readString()
                val status = parcel.readString()
                // The flag is read first, and the second readInt runs only when the flag is
                // non-zero, matching the single 0 written for null.
                val typeId = if (parcel.readInt() == 0) null else parcel.readInt()
                val attendeeType = parcel.readString()
                val feedback = if (parcel.readInt() == 0) null else parcel.readInt()
                val feedbackMessage = parcel.readString()
                val dateSeen = if (parcel.readInt() == 0) null else parcel.readInt()
                val extendedFeedback = parcel.createStringArrayList()

                // presence flag first, then the list size and its items
                val hasExtendedFeedbackIds = parcel.readInt() != 0
                val extendedFeedbackIdsTmp = if (!hasExtendedFeedbackIds) {
                    null
                } else {
                    val extendedFeedbackIdsLen = parcel.readInt()
                    // The list is presized to the count that was read, and exactly that many ints
                    // are consumed.
                    ArrayList<Int>(extendedFeedbackIdsLen).apply {
                        for(i in 0 until extendedFeedbackIdsLen) {
                            add(parcel.readInt())
                        }
                    }
                }

                val seen = parcel.readInt() != 0
                // The arguments are positional and follow the constructor's parameter order.
                return Attendee(thingId, name, pictureUrl, companyName, headline, jobTitle, location, status, typeId, attendeeType, feedback, feedbackMessage, dateSeen, extendedFeedback, extendedFeedbackIdsTmp, seen)
            }

            override fun newArray(size: Int): Array<Attendee?> {
                return arrayOfNulls(size)
            }
        }
    }
}
