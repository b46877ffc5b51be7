/*
 * Declares the Retrofit calls for meetings between the current user and another thing: checking
 * dates and availability, creating, rating, accepting or declining and rescheduling meetings, and
 * fetching virtual meeting details.
 */
package at.intros.api.service

import at.intros.api.models.BaseArrayModel
import at.intros.api.models.BaseModel
import at.intros.api.models.BodyFeedback
import at.intros.api.models.Meeting
import at.intros.api.models.MeetingAvailable
import at.intros.api.models.MeetingDate
import at.intros.api.models.MeetingId
import at.intros.api.models.MessageReturn
import at.intros.api.models.VirtualMeetingInfo
import at.intros.api.models.postmodels.PostMeeting
import at.intros.api.models.postmodels.PostMeetingAccept
import at.intros.api.models.postmodels.PostMeetingReschedule

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MeetingService {

    /**
     * Meeting ids and allowed container ids each go as one string value, so any list must be
     * joined by the caller. Any null value is left out of the query.
     */
    @GET("meeting/dates/thing/user_id/to_thing/{thingId}")
    fun getMeetingDates(
        @Path("thingId") thingId: Long,
        @Query("meeting_ids") meetingIds: String?,
        @Query("tz") tz: String?,
        @Query("allowed_containers") container_ids: String?
    ): Call<BaseArrayModel<MeetingDate>>

    /**
     * Takes the same thingId and meetingIds as getMeetingDates, without the time zone and
     * container filters.
     */
    @GET("meeting/check/thing/user_id/to_thing/{thingId}")
    fun getMeetingAvailability(
        @Path("thingId") thingId: Long,
        @Query("meeting_ids") meetingIds: String?
    ): Call<BaseModel<MeetingAvailable>>

    @POST("meeting")
    @Headers("Content-type: application/json")
    fun postMeeting(@Body postMeeting: PostMeeting): Call<BaseModel<MeetingId>>

    @POST("meeting/{meetingId}/virtual")
    fun getVirtualMeetingInfo(
        @Path("meetingId") meetingId: String?
    ): Call<BaseModel<VirtualMeetingInfo>>

    /**
     * The thing id is sent as the search query parameter, not as a path segment.
     */
    @GET("meeting/thing/user_id")
    fun getMeetingWithUser(
        @Query("search") thingId: Long): Call<BaseArrayModel<Meeting>>

    @Headers("Content-type: application/json")
    @POST("meeting/{meeting_id}/thing/{thing_id}/feedback")
    fun sendMeetingRating(
        @Path("meeting_id") meetingId: String?,
        @Path("thing_id") thingId: Long,
        @Body bodyFeedback: BodyFeedback
    ): Call<BaseModel<MessageReturn>>

    /**
     * Whether the meeting is accepted or declined comes from the body; the path only names the
     * meeting and the responding thing.
     */
    @PATCH("meeting/{meetingId}/thing/{thingId}/status")
    @Headers("Content-type: application/json")
    fun acceptOrDeclineMeeting(
        @Path("meetingId") meetingId: String,
        @Path("thingId") thingId: String,
        @Body postMeetingAccept: PostMeetingAccept): Call<BaseModel<MessageReturn>>

    /**
     * Reschedules by PATCHing the meeting resource itself, with the new data in the body.
     */
    @Headers("Content-type: application/json")
    @PATCH("meeting/{meetingId}")
    fun patchMeeting(
        @Path("meetingId") meetingId: String,
        @Body postMeetingReschedule: PostMeetingReschedule
    ): Call<BaseModel<MessageReturn>>

}
