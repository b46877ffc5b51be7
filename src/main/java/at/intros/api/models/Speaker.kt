/*
 * Gson-mapped speaker profile that is also Parcelable. writeToParcel and CREATOR.createFromParcel
 * must use one field order: id presence flag, optional id, name, company name, headline, picture
 * URL. Adding or moving a field means changing both sides, or later reads shift onto the wrong
 * values.
 */
package at.intros.api.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Speaker(
        @SerializedName("id")
        val id: Int? = null,
        @SerializedName("name")
        val name: String? = null,
        @SerializedName("company_name")
        val companyName: String? = null,
        @SerializedName("headline")
        val headline: String? = null,
        @SerializedName("picture_url")
        val pictureUrl: String? = null

): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // presence flag, followed by the value when set
        if (id == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // For example, id 42 is written as 1 then 42, while a null id is written as a single
            // 0.
            parcel.writeInt(id)
        }
        parcel.writeString(name)
        parcel.writeString(companyName)
        parcel.writeString(headline)
        parcel.writeString(pictureUrl)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Speaker> = object: Parcelable.Creator<Speaker> {
            override fun createFromParcel(`in`: Parcel): Speaker {
                // Arguments are evaluated left to right, so the flag read decides whether the next
                // int is consumed before the four strings are read.
                return Speaker(
                        if (`in`.readInt() == 0) null else `in`.readInt(),
                        `in`.readString(),
                        `in`.readString(),
                        `in`.readString(),
                        `in`.readString()
                )
            }

            // Returns a null-filled array of the requested size.
            override fun newArray(size: Int): Array<Speaker?> {
                return arrayOfNulls(size)
            }
        }
    }
}
