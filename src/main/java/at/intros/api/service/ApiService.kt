/*
 * Declares the Retrofit endpoints for general app data: tutorial cards, configuration, sessions
 * and attendance, ratings, schedules, metadata, file downloads, search and the home feed. A
 * Retrofit instance builds the implementation. Each method only builds a Call, which sends nothing
 * until execute or enqueue runs. Each Call can run only once, so a retry needs clone. Relative
 * paths resolve against the base URL, which therefore must end with a slash, while the @Url
 * methods take their address per call.
 */
package at.intros.api.service

import at.intros.api.models.BaseArrayModel
import at.intros.api.models.BaseModel
import at.intros.api.models.BodyFeedback
import at.intros.api.models.ConfigResult
import at.intros.api.models.EventProgramItem
import at.intros.api.models.ExtendedFeedbackItem
import at.intros.api.models.GenericModel
import at.intros.api.models.MessageReturn
import at.intros.api.models.OnboardingMetadata
import at.intros.api.models.OnboardingMetadataValue
import at.intros.api.models.ScheduleItem
import at.intros.api.models.TutorialCards
import at.intros.api.models.contactsharing.ContactSharingResponse
import at.intros.api.models.postmodels.PostManualSessionAdded
import at.intros.api.models.userfeed.UserfeedItem

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ApiService {

    /**
     * The language is fixed in the path's query string, so every call asks for en-GB cards
     * whatever the device locale.
     */
    @GET("tutorial/cards/index?lang=en-GB")
    fun getTutorialCards(): Call<BaseArrayModel<TutorialCards>>

    /**
     * The Authorization value is passed per call as a dynamic header. getContainerConfig uses the
     * same config path but sends a container_name query instead and parses a different response
     * type.
     */
    @GET("config")
    fun configCall(@Header("Authorization") appAuthorization: String): Call<BaseModel<ConfigResult>>

    /**
     * The segment attendee/attendee is literal; only sessionId and thingId are substituted, and
     * Retrofit rejects a null for either before sending.
     */
    @Headers("Content-type: application/json")
    @PUT("session/{sessionId}/attendee/attendee/{thingId}")
    fun putJoinSession(
        @Path("sessionId") sessionId: String?,
        @Path("thingId") thingId: String?,
        @Body postManualSessionAdded: PostManualSessionAdded
    ): Call<BaseModel<MessageReturn>>

    /**
     * Same path as putJoinSession, so joining and leaving a session differ only in the HTTP verb,
     * and this DELETE carries no body.
     */
    @Headers("Content-type: application/json")
    @DELETE("session/{sessionId}/attendee/attendee/{thingId}")
    fun deleteRemoveSession(
        @Path("sessionId") sessionId: String?,
        @Path("thingId") thingId: String?
    ): Call<BaseModel<MessageReturn>>

    @Headers("Content-type: application/json")
    @POST("session/{session_id}/thing/{thing_id}/feedback")
    fun sendSessionRating(
        @Path("session_id") sessionId: String?,
        @Path("thing_id") thingId: Long,
        @Body bodyFeedback: BodyFeedback
    ): Call<BaseModel<MessageReturn>>

    @Headers("Content-type: application/json")
    @POST("session/{sessionId}/recommendation/skip")
    fun skipRecommendedSession(
        @Path("sessionId") sessionId: String,
    ): Call<BaseModel<MessageReturn>>

    /**
     * The whole address comes from url, replacing any relative path. page is a non-null Int, so it
     * is always appended; for example, page 2 adds ?page=2 to that address.
     */
    @GET
    fun getGenericUrl(
        @Url url: String?,
        @Query("page") page: Int
    ): Call<BaseArrayModel<GenericModel>>

    /**
     * Same as getGenericUrl plus a search term, which Retrofit leaves out of the URL when term is
     * null.
     */
    @GET
    fun getGenericSearchUrl(
        @Url url: String?,
        @Query("page") page: Int,
        @Query("search") term: String?
    ): Call<BaseArrayModel<GenericModel>>

    /**
     * user_id is a literal segment, not a placeholder; container_id and tz are dropped from the
     * query when null.
     */
    @GET("schedule/thing/user_id")
    @Headers("Content-type: application/json")
    fun getSchedule(
        @Query("container_id") container_id: String?,
        @Query("tz") tz: String?
    ): Call<BaseArrayModel<ScheduleItem>>

    @Headers("Content-type: application/json")
    @GET("metadata/{metadataId}/container/{containerId}/values?return_value_key=1")
    fun getMetadataValues(
        @Path("metadataId") metadataId: Long,
        @Path("containerId") containerId: Long
    ): Call<BaseArrayModel<OnboardingMetadataValue>>

    @Headers("Content-type: application/json")
    @GET("session/{sessionId}")
    fun getSessionDetails(@Path("sessionId") sessionId: String?): Call<BaseModel<EventProgramItem>>

    @GET("session/container/{containerId}?show_attendee_type=1")
    @Headers("Content-type: application/json")
    fun getEventProgram(@Path("containerId") containerId: Long): Call<BaseArrayModel<EventProgramItem>>

    @Headers("Content-type: application/json")
    @GET("session/{sessionId}/sponsor")
    fun getSessionSponsor(@Path("sessionId") sessionId: String?): Call<BaseArrayModel<GenericModel>>

    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String?): Call<ResponseBody>

    @GET
    fun downloadFileNonStreaming(@Url fileUrl: String?): Call<ResponseBody>

    /**
     * Lists become repeated parameters: filters listOf("a", "b") yields filters=a&filters=b, and
     * null elements are skipped. A null search, page or sort is left out. The additional map adds
     * its entries as further query parameters. ContainerService.doGlobalSearch uses the same path
     * with a different result type.
     */
    @GET("container/{containerId}/search")
    @Headers("Content-type: application/json")
    fun doFiltersAndSearchUrl(
        @Path("containerId") containerId: Int,
        @Query("search") search: String?,
        @Query("filters") filters: List<String?>?,
        @Query("facets") facets: List<String?>?,
        @Query("page") page: Int?,
        @Query("sort") sort: String?,
        @Query("group_id_order") group_id_order: String?,
        @QueryMap additional: Map<String, String?>?
    ): Call<BaseArrayModel<GenericModel>>

    @GET("metadata/container/{containerId}/type/{userTypeId}")
    @Headers("Content-type: application/json")
    fun getOnboardingMetadata(
        @Path("containerId") containerId: Long,
        @Path("userTypeId") userTypeId: Long
    ): Call<BaseArrayModel<OnboardingMetadata>>

    /**
     * Each element of otherPartyTypeId becomes its own object_type_id parameter.
     */
    @GET("extended_feedback/meeting/container/{containerId}")
    fun getExtendedFeedbackItems(
        @Path("containerId") containerId: Int,
        @Query("subject_type_id") myTypeId: String?,
        @Query("object_type_id") otherPartyTypeId: Collection<String?>?
    ): Call<BaseArrayModel<ExtendedFeedbackItem>>

    @GET("config")
    @Headers("Content-type: application/json")
    fun getContainerConfig(@Query("container_name") name: String?): Call<ContactSharingResponse>

    @GET("userfeed/container/{containerId}/thing/user_id")
    fun getHomeFeed(@Path("containerId") containerId: Int): Call<BaseArrayModel<UserfeedItem>>
}
