/*
 * Carries one notification as parsed from JSON, with action and reason as plain strings that can
 * be matched against the companion constants. The constants list known action types, action
 * parameter keys and reasons, and getActionParam reads one parameter by key. Only actionFlag can
 * change after construction, and the internal constructor keeps direct creation inside this
 * module.
 */
package at.intros.api.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The notification model of the intros API */
class Notification internal constructor(
    @SerializedName("action") val action: String? = null,
    @SerializedName("action_parameters") val actionParameters: Map<String, String>? = emptyMap(),
    @SerializedName("action_flag") var actionFlag: Boolean = false,
    @SerializedName("application_id") val applicationId: Int? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("broadcast_id") val broadcastId: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("date_created") val dateCreated: Long = 0L,
    @SerializedName("thing_id") val thingId: String? = null,
    @SerializedName("reason") val reason: String? = null,
    @SerializedName("container_id") val containerId: String? = null,
    @SerializedName("read_flag") val readFlag: Boolean = false,
    @SerializedName("pushed") val pushed: Boolean? = null,
    @SerializedName("uuid") val uuid: String? = null,
    @SerializedName("picture_url") val pictureUrl: String? = null
) : Serializable {

    companion object {
        /**
         * Values the reason field can take for a cancelled or declined meeting.
         */
        const val REASON_CANCELLED = "meeting_cancelled"
        const val REASON_DECLINED = "meeting_declined"

        const val ACTION_TYPE_VIEW_MEETING = "view_meeting"
        /**
         * Keys into actionParameters, looked up through getActionParam.
         */
        const val ACTION_PARAM_MEETING_ID = "meeting_id"
        const val ACTION_PARAM_MEETING_THING_ID = "meeting_thing_id"

        const val ACTION_TYPE_VIEW_PROFILE = "view_profile"
        const val ACTION_PARAM_THING_ID = "thing_id"
        const val ACTION_PARAM_THING_NAME = "thing_name"

        const val ACTION_TYPE_VIEW_MY_PROFILE = "view_my_profile"

        const val ACTION_TYPE_VIEW_CHAT = "view_chat"

        const val ACTION_TYPE_VIEW_SESSION = "view_session"
        const val ACTION_PARAM_SESSION_ID = "session_id"
        const val ACTION_PARAM_SESSION_NAME = "session_name"


        const val ACTION_TYPE_VIEW_WEBSITE = "view_website"

        const val ACTION_TYPE_VIEW_INTERESTED_LIST = "view_interested_list"

        const val ACTION_TYPE_VIEW_SCHEDULE = "view_schedule"
    }

    /**
     * Obtain a value for the given 'paramName' from the action parameter map, returning null if unavailable
     *
     * @param paramName - the key for the action parameter
     * @return - action parameter value
     */
    fun getActionParam(paramName: String): String? {
        // The inner return exits the function directly, so the result is null when
        // actionParameters is null, which Gson can produce despite the default, or when paramName
        // is absent.
        return actionParameters?.let { params ->
            return params[paramName]
        }
    }
}
