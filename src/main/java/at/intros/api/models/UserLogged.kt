package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The signed-in user as GET thing/user_id returns it, with the counters the menu shows. Gson
 * builds it through the no-argument constructor, so absent keys keep these defaults.
 */
class UserLogged : Serializable {
    /**
     * id starts at 0, yet a JSON null sets it to null; getCurrentUserId reads both as 0.
     */
    @SerializedName("id") var id: Int? = 0
    @SerializedName("name") var name: String? = null
    @SerializedName("first_name") var firstName: String? = null
    @SerializedName("last_name") var lastName: String? = null
    @SerializedName("headline") var headline: String? = null
    @SerializedName("summary") var summary: String? = null
    @SerializedName("job_title") var jobTitle: String? = null
    @SerializedName("company_name") var companyName: String? = null
    @SerializedName("location") var location: String? = null
    @SerializedName("picture_url") var pictureUrl: String? = null
    @SerializedName("email") var email: String? = null
    @SerializedName("phone_number") var phoneNumber: String? = null
    /**
     * The Int fields keep their default when the JSON value is null, since Gson sets no null on a
     * primitive.
     */
    @SerializedName("type_id") var typeId: Int = 0
    @SerializedName("can_meet") var canMeet: Int = 0
    /**
     * App.setUser stores this in the preferences when it is not empty.
     */
    @SerializedName("access_token") var accessToken: String? = null
    /**
     * Like id, null and 0 both mean no event to getCurrentContainerId.
     */
    @SerializedName("current_container_id") var currentContainerId: Int? = 0
    @SerializedName("metadata") var metadata: UserMetadata? = null
    @SerializedName("positions") var positions: List<Position> = emptyList()
    /**
     * setActionNeededMeetingsMinusOne does not stop at 0: from 0 it goes to -1.
     */
    @SerializedName("action_needed_meetings") var actionNeededMeetings: Int = 0
    @SerializedName("unread_messages_count") var unreadMessagesCount: Int = 0
    @SerializedName("last_community_swiped_id") var lastCommunitySwipedId: Int = 0

    /**
     * Counts one meeting as handled and returns how many still need an action.
     */
    fun setActionNeededMeetingsMinusOne(): Int = --actionNeededMeetings
}
