/*
 * Built empty and filled through its setters; no field is derived from another, and all start
 * null.
 */
package at.intros.api.models.postmodels

import com.google.gson.annotations.SerializedName

/**
 * The profile fields the user edits; fields left null are not sent.
 */
class PostMe {
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("last_name") var lastName: String? = null
    /**
     * The full name key; setting first and last name does not fill it.
     */
    @SerializedName("name") var name: String? = null
    @SerializedName("headline") var headline: String? = null
    @SerializedName("job_title") var jobTitle: String? = null
    @SerializedName("company_name") var companyName: String? = null
    @SerializedName("location") var location: String? = null
    @SerializedName("summary") var summary: String? = null
}
