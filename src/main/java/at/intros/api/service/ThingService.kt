/*
 * Declares the Retrofit calls for the current user's own record: picture upload, reading, updating
 * and deleting the account, badge reminders, connections, interests and metadata values. Several
 * methods share a path and verb and differ only in the body type they serialise. The caller
 * chooses the shape of the request by choosing the method.
 */
package at.intros.api.service

import at.intros.api.models.BaseArrayModel
import at.intros.api.models.BaseModel
import at.intros.api.models.BodyUserMetadataSingleValue
import at.intros.api.models.BodyUserMetadataValues
import at.intros.api.models.Container
import at.intros.api.models.ImageUpload
import at.intros.api.models.InterestResponse
import at.intros.api.models.MessageReturn
import at.intros.api.models.UserLogged
import at.intros.api.models.newlogin.BodyEmail
import at.intros.api.models.postmodels.PostBadgeIdRecovery
import at.intros.api.models.postmodels.PostMe
import at.intros.api.models.postmodels.PostPhoneNumber
import at.intros.api.models.postmodels.PostUserInterests
import at.intros.api.models.postmodels.PostUserMatches

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface ThingService {

    @Multipart
    @POST("thing/user_id/picture")
    fun userPostImage(@Part picture: MultipartBody.Part?): Call<BaseModel<ImageUpload>>

    /**
     * user_id is a literal segment; no id is substituted into this path.
     */
    @GET("thing/user_id/container")
    fun getContainers(): Call<BaseArrayModel<Container>>

    @GET("thing/user_id")
    fun getMe(): Call<BaseModel<UserLogged>>

    /**
     * Same PATCH as updatePhoneNumber; only the serialised body differs.
     */
    @Headers("Content-type: application/json")
    @PATCH("thing/user_id")
    fun patchMe(@Body postMe: PostMe): Call<BaseModel<UserLogged>>

    @Headers("Content-type: application/json")
    @PATCH("thing/user_id")
    fun updatePhoneNumber(@Body postPhoneNumber: PostPhoneNumber): Call<BaseModel<UserLogged>>

    /**
     * Removes the account itself, and the DELETE sends no body.
     */
    @DELETE("thing/user_id")
    @Headers("Content-type: application/json")
    fun postDeleteUser(): Call<BaseModel<MessageReturn>>

    /**
     * Same POST as resendBadgeId; the body holds either an email or a recovery object.
     */
    @Headers("Content-type: application/json")
    @POST("thing/register/remind")
    fun resendEmailWithBadgeId(@Body bodyEmail: BodyEmail?): Call<BaseModel<MessageReturn>>

    @Headers("Content-type: application/json")
    @POST("thing/register/remind")
    fun resendBadgeId(@Body badgeIdRecovery: PostBadgeIdRecovery): Call<BaseModel<MessageReturn>>

    // Connection / Match item
    @Headers("Content-type: application/json")
    @DELETE("thing/{thing_id}/mutual/{to_thing_id}")
    fun deleteConnection(
        @Path("thing_id") thingId: Long,
        @Path("to_thing_id") toThingId: Long?
    ): Call<BaseModel<MessageReturn>>

    // User interests / subjects
    @GET("thing/user_id/interest/match")
    fun getUserInterestMatches(): Call<BaseArrayModel<InterestResponse>>

    /**
     * Reads subjects, while getUserInterestMatches reads match interests. Both are written back
     * with PUTs on the same paths.
     */
    @GET("thing/user_id/interest/subject")
    fun getUserInterestSubject(): Call<BaseArrayModel<InterestResponse>>

    @Headers("Content-type: application/json")
    @PUT("thing/user_id/interest/match")
    fun putUserInterestMatches(@Body postUserMatches: PostUserMatches): Call<BaseModel<MessageReturn>>

    @Headers("Content-type: application/json")
    @PUT("thing/user_id/interest/subject")
    fun putUserInterestSubjects(@Body postUserInterests: PostUserInterests): Call<BaseModel<MessageReturn>>

    // user metadata / profile attributes
    @Headers("Content-type: application/json")
    @PUT("thing/{thingId}/metadata/{metadataId}/values")
    fun setUserMetadataValues(
        @Path("thingId") thingId: Long,
        @Path("metadataId") metadataId: Long,
        @Body body: BodyUserMetadataValues
    ): Call<BaseModel<MessageReturn>>

    /**
     * Same PUT as setUserMetadataValues, for a body holding one value instead of several.
     */
    @Headers("Content-type: application/json")
    @PUT("thing/{thingId}/metadata/{metadataId}/values")
    fun setUserMetadataSingleValue(
        @Path("thingId") thingId: Long,
        @Path("metadataId") metadataId: Long,
        @Body body: BodyUserMetadataSingleValue
    ): Call<BaseModel<MessageReturn>>

    /**
     * The values come back as plain strings rather than a typed model.
     */
    @Headers("Content-type: application/json")
    @GET("thing/{thingId}/metadata/{metadataId}/values")
    fun getUserMetadataValues(
        @Path("thingId") thingId: Long,
        @Path("metadataId") metadataId: Long
    ): Call<BaseArrayModel<String>>

    /**
     * Clears the values for one metadata id with a DELETE on the path used to read and write them.
     */
    @Headers("Content-type: application/json")
    @DELETE("thing/{thingId}/metadata/{metadataId}/values")
    fun deleteUserMetadataValues(
        @Path("thingId") thingId: Long,
        @Path("metadataId") metadataId: Long
    ): Call<BaseModel<MessageReturn>>
}
