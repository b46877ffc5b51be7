/*
 * Holds one listed entity as parsed by Gson, where alternate JSON keys let different payload
 * shapes fill the same title, subtitle and image fields. Display-style getters expose those
 * fields, a separately supplied map answers getFieldValue, the groups list answers getGroupValue,
 * and sorting follows the title.
 */
package at.intros.api.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Lets the class read its own deprecated isPromoted field without warnings.
 */
@Suppress("DEPRECATION")
class GenericModel : Serializable, Comparable<GenericModel> {

    @SerializedName("id")
    @Expose
    var mUserId: Long = 0L

    /**
     * Gson fills this from either "title" or "name"; subtitle and image below accept alternate
     * keys in the same way.
     */
    @SerializedName(value = "title", alternate = ["name"])
    @Expose
    var title: String? = null

    @SerializedName("default_meeting_location")
    @Expose
    var defaultMeetingLocation: String = ""

    @SerializedName(value = "subtitle", alternate = ["headline"])
    @Expose
    var subtitle: String? = null

    @SerializedName("location")
    @Expose
    var location: String? = null

    @SerializedName(value = "image", alternate = ["picture_url"])
    @Expose
    var image: String? = null

    @Deprecated("")
    @SerializedName("promoted")
    @Expose
    var isPromoted: Int = 0

    @SerializedName("promotion_level")
    @Expose
    var promotionLevel: String? = null

    @SerializedName("promotion_locations")
    @Expose
    var promotionLocation: List<Map<String, String>>? = null

    @SerializedName("summary")
    @Expose
    var summary: String? = null

    @SerializedName("phone_number")
    @Expose
    var phoneNumber: String? = null

    @SerializedName("company_name")
    @Expose
    var company_name: String? = null

    @SerializedName("job_industry")
    @Expose
    var job_industry: String? = null

    @SerializedName("job_title")
    @Expose
    var job_title: String? = null

    /**
     * Set only through setFieldValuesMap; it starts empty, so getFieldValue works before any call.
     */
    private var fieldValuesMap: Map<String, String> = HashMap()

    @SerializedName("groups")
    @Expose
    var groups: List<ThingGroup>? = null

    fun setFieldValuesMap(fieldValuesMap: Map<String, String>) {
        this.fieldValuesMap = fieldValuesMap
    }

    fun getmUserId(): Long {
        return mUserId
    }

    fun getmDefaultMeetingLocation(): String {
        return defaultMeetingLocation
    }

    fun getmTopTextView(): String? {
        return title
    }


    fun getmBottomTextView(): String? {
        return subtitle
    }

    fun getmImageUrl(): String? {
        return image
    }

    @Deprecated("")
    fun isPromoted(): Boolean {
        return isPromoted == 1
    }

    fun getFieldValue(fieldKey: String): String {
        // An absent key yields an empty string rather than null.
        return if (fieldValuesMap[fieldKey] == null) "" else fieldValuesMap[fieldKey]!!
    }

    /**
     * Returns the value of the first group whose id equals groupId, or null when groups is null,
     * empty or has no match.
     */
    fun getGroupValue(groupId: Long): String? {
        groups?.let { thingGroups ->
            if (thingGroups.isNotEmpty()) {
                thingGroups.forEach { thingGroup ->
                    val (_groupId, value) = thingGroup
                    if (_groupId == groupId) {
                        return value
                    }
                }
            }
        }

        return null
    }

    override fun compareTo(other: GenericModel): Int {
        // Case-insensitive title order, so "apple" sorts before "Banana"; both titles must be
        // non-null or the !! throws.
        return title!!.compareTo(other.title!!, ignoreCase = true)
    }


}
