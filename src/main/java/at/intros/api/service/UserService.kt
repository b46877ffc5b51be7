/*
 * Declares the user-account HTTP endpoints as a Retrofit interface: email and badge verification,
 * login by Authorization header or SSO, password reset, account creation, notifications, SAML
 * login info, GDPR consent, per-container contact sharing, QR scan id and permissions. Retrofit
 * builds the implementation from the annotations. Each method only returns a Call, and nothing is
 * sent until the caller executes or enqueues it. Paths are relative to the base URL of the
 * Retrofit instance that creates the service. Every response except the permissions call is
 * wrapped in BaseModel.
 */
package at.intros.api.service

import at.intros.api.models.BaseModel
import at.intros.api.models.ContactSharingInfo
import at.intros.api.models.ContactSharingRequest
import at.intros.api.models.GdprConsentInfo
import at.intros.api.models.NotificationsArrayModel
import at.intros.api.models.SSOLoginInfo
import at.intros.api.models.User
import at.intros.api.models.UserLogged
import at.intros.api.models.newlogin.BodyBadge
import at.intros.api.models.newlogin.BodyCreateAccount
import at.intros.api.models.newlogin.BodyEmail
import at.intros.api.models.newlogin.BodyResponseCreateAccount
import at.intros.api.models.newlogin.BodyResponseNewLogin
import at.intros.api.models.newlogin.BodyResponseQRCodeScanId
import at.intros.api.models.postmodels.PostNotificationAction
import at.intros.api.models.postmodels.PostSSOLogin
import at.intros.api.models.postmodels.PostSSOLoginNew
import at.intros.api.models.userfeed.ApplicationPermissions
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every endpoint declares a JSON Content-type header, including GET requests that send no body.
 */
interface UserService {
    /**
     * Posts the email to verify, and the result payload is a User inside the BaseModel wrapper.
     */
    @Headers("Content-type: application/json")
    @POST("user/email/verify")
    fun verifyEmail(@Body bodyEmail: BodyEmail?): Call<BaseModel<User>>

    /* Login   ------------------------------------ */
    @Headers("Content-type: application/json")
    @POST("user/account/login")
    fun login(@Header("Authorization") authorizationToken: String?): Call<BaseModel<BodyResponseNewLogin>>

    /**
     * This method and loginWithSSONew both yield UserLogged. They differ only in path and body
     * type, PostSSOLogin versus PostSSOLoginNew, so callers must pair the right body with the
     * right path.
     */
    @Headers("Content-type: application/json")
    @POST("user/ssologin")
    fun loginWithSSO(@Body ssoLogin: PostSSOLogin?): Call<BaseModel<UserLogged>>

    @Headers("Content-type: application/json")
    @POST("user/account/ssologin")
    fun loginWithSSONew(@Body ssoLogin: PostSSOLoginNew?): Call<BaseModel<UserLogged>>

    /**
     * The payload is typed Any, so callers can inspect only the BaseModel wrapper, not a
     * structured result.
     */
    @Headers("Content-type: application/json")
    @POST("user/password/reset")
    fun sendPasswordResetLink(@Body bodyEmail: BodyEmail?): Call<BaseModel<Any>>

    /* Account creation and badge ------------------------------------ */
    @Headers("Content-type: application/json")
    @POST("user/account/create")
    fun newLoginCreateAccount(@Body bodyCreateAccount: BodyCreateAccount?): Call<BaseModel<BodyResponseCreateAccount>>

    /**
     * Like the password reset call, the payload is untyped and only the wrapper carries usable
     * status.
     */
    @Headers("Content-type: application/json")
    @POST("user/registration/verify")
    fun verifyBadge(@Body bodyBadge: BodyBadge?): Call<BaseModel<Any>>

    /* Notifications ------------------------------------ */
    @Headers("Content-type: application/json")
    @GET("user/notification")
    fun getNotifications(@Query("container_id") containerId: Long): Call<BaseModel<NotificationsArrayModel>>
    /**
     * The notification id fills the path segment, and the action to apply travels separately in
     * the body.
     */
    @Headers("Content-type: application/json")
    @POST("user/notification/{notification_id}")
    fun postNotificationAction(
        @Path("notification_id") notificationId: Long?,
        @Body info: PostNotificationAction?
    ): Call<BaseModel<Any>>

    /* SAML login ------------------------------------ */
    @Headers("Content-type: application/json")
    @GET("user/saml/login_request")
    fun getSSOLoginInfo(): Call<BaseModel<SSOLoginInfo>>

    /* Consent ------------------------------------ */
    @Headers("Content-type: application/json")
    @GET("user/settings/consent")
    fun getConsentInfo(): Call<BaseModel<GdprConsentInfo>>
    /**
     * Consent is read by GET and written back by PUT using the same GdprConsentInfo type, so a
     * fetched object can be modified and resent.
     */
    @PUT("user/settings/consent")
    @Headers("Content-type: application/json")
    fun putConsent(@Body info: GdprConsentInfo?): Call<BaseModel<Any>>

    /* Contact sharing ------------------------------------ */
    @GET("user/settings/container/{containerId}/contact_sharing")
    @Headers("Content-type: application/json")
    fun getContactSharingInfo(@Path("containerId") containerId: Long): Call<BaseModel<ContactSharingInfo>>
    /**
     * Same path as the GET above, but the change goes as a PATCH with a separate
     * ContactSharingRequest body, and the reply payload is a plain String.
     */
    @PATCH("user/settings/container/{containerId}/contact_sharing")
    @Headers("Content-type: application/json")
    fun setContactSharingInfo(
        @Path("containerId") containerId: Long,
        @Body request: ContactSharingRequest
    ): Call<BaseModel<String>>

    /**
     * The container id is part of the path, and the scan id comes back wrapped in BaseModel.
     */
    @GET("user/container/{containerId}/scan")
    @Headers("Content-type: application/json")
    fun getQRCodeScanId(@Path("containerId") containerId: Long): Call<BaseModel<BodyResponseQRCodeScanId>>
    /* Permissions ------------------------------------ */
    @Headers("Content-type: application/json")
    @GET("user/permission")
    fun getPermissions(): Call<ApplicationPermissions>

}
