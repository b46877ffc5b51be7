/*
 * Gson-mapped sponsor that is also Parcelable. It uses the speaker's scheme: a presence flag and
 * optional thingId, then name and picture URL. The reader and the writer must keep the same order.
 */
package at.intros.api.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Sponsor(
        @SerializedName("thing_id")
        val thingId: Int? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("picture_url")
        val pictureUrl: String? = null
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // presence flag, followed by the value when set
        if (thingId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(thingId)
        }
        parcel.writeString(name)
        parcel.writeString(pictureUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Sponsor> = object : Parcelable.Creator<Sponsor> {
            override fun createFromParcel(`in`: Parcel): Sponsor {
                // A null thingId takes only the single 0, so name is read next.
                return Sponsor(
                    if (`in`.readInt() == 0) null else `in`.readInt(),
                    `in`.readString(),
                    `in`.readString()
                )
            }

            override fun newArray(size: Int): Array<Sponsor?> {
                return arrayOfNulls(size)
            }
        }
    }
}
