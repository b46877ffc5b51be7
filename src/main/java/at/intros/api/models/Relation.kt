package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One thing a user is related to, and how.
 */
data class Relation(
    @SerializedName("to_thing_id") val toThingId: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("headline") val headline: String? = null,
    @SerializedName("job_title") val jobTitle: String? = null,
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("picture_url") val pictureUrl: String? = null,
    @SerializedName("relation") val relation: String? = null
) : Serializable
