/*
 * Gson-mapped scan record with an id, a name and a thing id, made Serializable so it can be passed
 * around with Java serialization.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Scan(
        @SerializedName("scan_id") var scanId:String? = null,
        @SerializedName("name") var name:String? = null,
        @SerializedName("thing_id") val thingId:Int? = null

): Serializable {
    /**
     * These body properties are left out of equals, hashCode, copy and toString, and without
     * SerializedName Gson maps them under their own names.
     */
    var headline: String? = null
    var profileImageUrl: String? = null
}
