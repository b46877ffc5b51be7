/*
 * Declares the Retrofit calls for event containers: finding, joining and leaving them, verifying a
 * reference code, listing members, matches and connections, answering or undoing matches, banner
 * ads, contact details and search filters. Several pairs share one path and differ only by verb or
 * by one literal segment, so the path is what selects the operation. The literal user_id segment
 * is sent unchanged, while each {placeholder} is filled from its parameter's toString.
 */
package at.intros.api.service

import at.intros.api.models.Answer
import at.intros.api.models.AvailableFilter
import at.intros.api.models.AvailableFilterFacet
import at.intros.api.models.BannerAdInfo
import at.intros.api.models.BaseArrayModel
import at.intros.api.models.BaseModel
import at.intros.api.models.Connection
import at.intros.api.models.Container
import at.intros.api.models.HostedBuyerInfo
import at.intros.api.models.MeetingLimitInfo
import at.intros.api.models.MessageReturn
import at.intros.api.models.Scan
import at.intros.api.models.ThingContactInfo
import at.intros.api.models.User
import at.intros.api.models.UserLogged
import at.intros.api.models.postmodels.PostRefCode
import at.intros.api.models.postmodels.PostScanId

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ContainerService {

    /**
     * Both ids are non-null Strings, the scan ids go in the JSON body, and the reply is a list of
     * Scan items.
     */
    @POST("container/{containerId}/thing/{thing_id}/mutual/scan")
    @Headers("Content-Type: application/json")
    fun postScanIds(
        @Path("containerId") containerId: String,
        @Path("thing_id") thingId: String,
        @Body postScanId: PostScanId
    ): Call<BaseArrayModel<Scan>>

    /**
     * Overloads the getContainerMembers below on the same path and adds search. A null search is
     * omitted, so passing null builds the same request as the two-argument form.
     */
    @GET("container/{containerId}/thing/registered/detail")
    fun getContainerMembers(
        @Path("containerId") containerId: Long,
        @Query("search") search: String?,
        @Query("page") page: Int
    ): Call<BaseArrayModel<User>>

    @GET("container/recommended")
    fun getContainerRecommended(): Call<BaseArrayModel<Container>>

    @GET("container/{containerId}/thing/registered/detail")
    fun getContainerMembers(
        @Path("containerId") containerId: Long,
        @Query("page") page: Int
    ): Call<BaseArrayModel<User>>

    @GET("container")
    fun getSearchContainers(@Query("search") search: String?): Call<BaseArrayModel<Container>>

    /**
     * Verifying the reference code returns the logged-in user record rather than a message.
     */
    @Headers("Content-type: application/json")
    @POST("container/verify/{containerId}")
    fun postRefcode(
        @Path("containerId") containerId: Long,
        @Body postRefCode: PostRefCode
    ): Call<BaseModel<UserLogged>>

    @Headers("Content-Type: application/json")
    @PUT("container/{containerId}/thing/user_id")
    fun putContainerJoin(@Path("containerId") containerId: Long): Call<BaseModel<Container>>

    /**
     * Targets the container resource itself, not the user_id membership under it that
     * deleteContainerLeave removes.
     */
    @DELETE("container/{containerId}")
    @Headers("Content-Type: application/json")
    fun deleteContainer(@Path("containerId") containerId: Long): Call<BaseModel<MessageReturn>>

    @Headers("Content-Type: application/json")
    @DELETE("container/{containerId}/thing/user_id")
    fun deleteContainerLeave(@Path("containerId") containerId: Long): Call<BaseModel<Container>>

    /**
     * Posts an empty body; only the path identifies what is reset.
     */
    @Headers("Content-Type: application/json")
    @POST("container/{containerId}/thing/user_id/match_reset")
    fun postResetMatches(@Path("containerId") containerId: Long): Call<BaseModel<MessageReturn>>

    @GET("container/{containerId}/thing/user_id/mutual")
    fun getMutualConnections(
        @Path("containerId") containerId: Long
    ): Call<BaseArrayModel<User>>


    @GET("container/{containerId}/thing/user_id/match")
    fun getMatches(
        @Path("containerId") containerId: Long
    ): Call<BaseArrayModel<User>>

    @GET("container/{containerId}")
    fun getContainerJoined(@Path("containerId") containerId: Long): Call<BaseModel<Container>>

    /**
     * answer fills a path segment, so answer yes with thingId 42 gives .../match/yes/to_thing/42.
     * Only this method and postAnswerManual send the extra match-fix header.
     */
    @Headers("Content-type: application/json", "match-fix: 1")
    @POST("container/{containerId}/thing/user_id/match/{answer}/to_thing/{thingId}")
    fun postAnswer(
        @Path("containerId") containerId: Long,
        @Path("answer") answer: String?,
        @Path("thingId") thingId: Long
    ): Call<BaseModel<Answer>>

    /**
     * Identical to postAnswer except for the match_manual segment.
     */
    @Headers("Content-type: application/json", "match-fix: 1")
    @POST("container/{containerId}/thing/user_id/match_manual/{answer}/to_thing/{thingId}")
    fun postAnswerManual(
        @Path("containerId") containerId: Long,
        @Path("answer") answer: String?,
        @Path("thingId") thingId: Long
    ): Call<BaseModel<Answer>>

    @GET("container/{containerId}/ad")
    @Headers("Content-type: application/json")
    fun getContainerAds(@Path("containerId") containerId: Long): Call<BaseArrayModel<BannerAdInfo>>

    /**
     * contentType is part of the path, while source travels as a query parameter and is dropped
     * when null.
     */
    @Headers("Content-type: application/json")
    @POST("container/{containerId}/ad/{adId}/thing/{thingId}/{contentType}/click")
    fun postBannerAdClick(
        @Path("containerId") containerId: Long,
        @Path("adId") adId: Long,
        @Path("thingId") thingId: Long,
        @Path("contentType") contentType: String?,
        @Query("source") source: String?
    ): Call<BaseModel<MessageReturn>>

    /**
     * type selects the final segment, so type mutual gives the URL of getMutualConnections plus
     * the page parameter.
     */
    @GET("container/{containerId}/thing/user_id/{type}")
    fun getInterestList(
        @Path("type") type: String?,
        @Path("containerId") containerId: Long,
        @Query("page") page: Int
    ): Call<BaseArrayModel<User>>

    /**
     * Adds a search term to getInterestList's request; a null search gives the same URL.
     */
    @GET("container/{containerId}/thing/user_id/{type}")
    fun getInterestedSearchList(
        @Path("type") type: String?,
        @Path("containerId") containerId: Long,
        @Query("search") search: String?,
        @Query("page") page: Int
    ): Call<BaseArrayModel<User>>

    @GET("container/{containerId}/thing/{thingId}/match/{toThingId}/status")
    fun getConnectionToUser(
        @Path("containerId") containerId: Long,
        @Path("thingId") thingId: Long,
        @Path("toThingId") toThingId: Long
    ): Call<BaseModel<Connection>>

    @GET("container/{containerId}/thing/{thingId}/contact_details")
    @Headers("Content-type: application/json")
    fun getContactInfo(
        @Path("containerId") containerId: Long,
        @Path("thingId") thingId: Long
    ): Call<BaseModel<ThingContactInfo>>

    @GET("container/{containerId}/thing/{thingId}")
    fun getUser(
        @Path("containerId") containerId: Long,
        @Path("thingId") thingId: Long
    ): Call<BaseModel<User>>

    /**
     * Mirrors postAnswer's path for answer yes but uses DELETE and names the acting thing by id
     * instead of user_id. removeSkippedSwipe is the same request with no in place of yes.
     */
    @DELETE("container/{containerId}/thing/{my_thing_id}/match/yes/to_thing/{other_thing_id}")
    fun removeSwipe(
        @Path("containerId") containerId: Long,
        @Path("my_thing_id") myThingId: Long,
        @Path("other_thing_id") otherThingId: Long
    ): Call<BaseModel<MessageReturn>>

    @DELETE("container/{containerId}/thing/{my_thing_id}/match/no/to_thing/{other_thing_id}")
    fun removeSkippedSwipe(
        @Path("containerId") containerId: Long,
        @Path("my_thing_id") myThingId: Long,
        @Path("other_thing_id") otherThingId: Long
    ): Call<BaseModel<MessageReturn>>

    /**
     * thingId is a nullable String here, although most neighbouring endpoints take numeric ids.
     */
    @GET("container/{containerId}/thing/{thingId}/meeting/pending_limit")
    @Headers("Content-type: application/json")
    fun getPendingMeetingCount(
        @Path("containerId") containerId: Long,
        @Path("thingId") thingId: String?
    ): Call<BaseModel<MeetingLimitInfo>>

    @GET("container/{containerId}/thing/{thingId}/mode")
    fun getHostedBuyerState(
        @Path("containerId") containerId: Int,
        @Path("thingId") thingId: Int
    ): Call<BaseModel<HostedBuyerInfo>>

    /**
     * The type ids travel as one type_id value, so the caller joins them beforehand. List
     * parameters elsewhere are instead repeated by Retrofit.
     */
    @GET("container/{containerId}/search/filter/value")
    fun getAvailableFilters(
        @Path("containerId") containerId: Int,
        @Query("type_id") commaSeparatedTypeIds: String?
    ): Call<BaseArrayModel<AvailableFilter>>

    @GET("container/{containerId}/search/facet/value")
    fun getAvailableFacets(
        @Path("containerId") containerId: Int,
        @Query("type_id") commaSeparatedTypeIds: String?
    ): Call<BaseArrayModel<AvailableFilterFacet>>

    /**
     * Same path as ApiService.doFiltersAndSearchUrl, but sends only search and page and parses the
     * result as User items.
     */
    @GET("container/{containerId}/search")
    @Headers("Content-type: application/json")
    fun doGlobalSearch(
        @Path("containerId") containerId: Long,
        @Query("search") searchText: String?,
        @Query("page") page: Int
    ): Call<BaseArrayModel<User>>
}
