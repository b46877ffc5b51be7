/*
 * Implements the RestApi contract on top of Retrofit and OkHttp. The constructor builds one HTTP
 * client with a fixed interceptor chain and timeouts, then turns it into six Retrofit service
 * proxies. Every public method picks one service call and hands it to one of three private
 * dispatch helpers. The helpers differ only in which callback adapter wraps the caller's
 * RestCallback: BaseArrayCallback for BaseArrayModel list envelopes, BaseCallback for BaseModel
 * envelopes, and ResponseCallback for bodies without an envelope. Apart from the blocking
 * loginSync, every request is enqueued and reports back through the caller's callback.
 */
package at.intros.api

import android.util.Base64

import at.intros.api.gson.GsonProvider
import at.intros.api.interceptors.AuthInterceptor
import at.intros.api.interceptors.ConnectivityCheckInterceptor
import at.intros.api.interceptors.ErrorCodeInterceptor
import at.intros.api.interceptors.UnzippingInterceptor
import at.intros.api.models.Answer
import at.intros.api.models.AvailableFilter
import at.intros.api.models.AvailableFilterFacet
import at.intros.api.models.BannerAdInfo
import at.intros.api.models.BaseArrayModel
import at.intros.api.models.BaseModel
import at.intros.api.models.BodyFeedback
import at.intros.api.models.BodyUserMetadataSingleValue
import at.intros.api.models.BodyUserMetadataValues
import at.intros.api.models.ChatItem
import at.intros.api.models.ChatMessage
import at.intros.api.models.ConfigResult
import at.intros.api.models.Connection
import at.intros.api.models.ContactSharing
import at.intros.api.models.ContactSharingInfo
import at.intros.api.models.ContactSharingRequest
import at.intros.api.models.Container
import at.intros.api.models.EventProgramItem
import at.intros.api.models.ExtendedFeedbackItem
import at.intros.api.models.GdprConsentInfo
import at.intros.api.models.GenericModel
import at.intros.api.models.HostedBuyerInfo
import at.intros.api.models.ImageUpload
import at.intros.api.models.InterestResponse
import at.intros.api.models.Meeting
import at.intros.api.models.MeetingAvailable
import at.intros.api.models.MeetingDate
import at.intros.api.models.MeetingId
import at.intros.api.models.MeetingLimitInfo
import at.intros.api.models.MessageReturn
import at.intros.api.models.NotificationsArrayModel
import at.intros.api.models.OnboardingMetadata
import at.intros.api.models.OnboardingMetadataValue
import at.intros.api.models.SSOLoginInfo
import at.intros.api.models.Scan
import at.intros.api.models.ScheduleItem
import at.intros.api.models.ThingContactInfo
import at.intros.api.models.TutorialCards
import at.intros.api.models.User
import at.intros.api.models.UserLogged
import at.intros.api.models.VirtualMeetingInfo
import at.intros.api.models.contactsharing.ContactSharingResponse
import at.intros.api.models.newlogin.BodyBadge
import at.intros.api.models.newlogin.BodyCreateAccount
import at.intros.api.models.newlogin.BodyEmail
import at.intros.api.models.newlogin.BodyResponseCreateAccount
import at.intros.api.models.newlogin.BodyResponseNewLogin
import at.intros.api.models.newlogin.BodyResponseQRCodeScanId
import at.intros.api.models.postmodels.PostBadgeIdRecovery
import at.intros.api.models.postmodels.PostChatMessage
import at.intros.api.models.postmodels.PostManualSessionAdded
import at.intros.api.models.postmodels.PostMe
import at.intros.api.models.postmodels.PostMeeting
import at.intros.api.models.postmodels.PostMeetingAccept
import at.intros.api.models.postmodels.PostMeetingReschedule
import at.intros.api.models.postmodels.PostNotificationAction
import at.intros.api.models.postmodels.PostPhoneNumber
import at.intros.api.models.postmodels.PostRefCode
import at.intros.api.models.postmodels.PostSSOLogin
import at.intros.api.models.postmodels.PostSSOLoginNew
import at.intros.api.models.postmodels.PostScanId
import at.intros.api.models.postmodels.PostUserInterests
import at.intros.api.models.postmodels.PostUserMatches
import at.intros.api.models.userfeed.ApplicationPermissions
import at.intros.api.models.userfeed.UserfeedItem
import at.intros.api.service.ApiService
import at.intros.api.service.ChatService
import at.intros.api.service.ContainerService
import at.intros.api.service.MeetingService
import at.intros.api.service.ThingService
import at.intros.api.service.UserService

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * restDataProvider is the only constructor argument kept as a property, because createAuthToken
 * and getAppConfig read appAuthorization from it when they are called. session, networkInfo,
 * isDebug and logger are used only while init builds the client. logger defaults to OkHttp's
 * DEFAULT logger and matters only when isDebug is true.
 */
class RestApiImpl(baseUrl: String, session: Session, private val restDataProvider: RestDataProvider,
                  networkInfo: NetworkInfo,
                  isDebug: Boolean,
                  logger: HttpLoggingInterceptor.Logger = HttpLoggingInterceptor.Logger.DEFAULT) : RestApi {

    /**
     * These services are declared without initializers, so Kotlin requires init to assign each one
     * before the constructor finishes. The split into six interfaces only decides where an
     * endpoint is declared; all of them share the same client, converter and base URL.
     */
    private val apiService: ApiService
    private val thingService: ThingService
    private val containerService: ContainerService
    private val chatService: ChatService
    private val meetingService: MeetingService
    private val userService: UserService

    /**
     * Invokes call immediately, so the request is built and enqueued inside this method, not
     * later. An exception thrown while building it, such as Retrofit rejecting a badly annotated
     * service method, reaches the caller directly instead of the callback. The in-projection on
     * MutableList<T> lets callers pass a RestCallback<List<X>>, because List<X> is a supertype of
     * MutableList<X>; that is why methods such as getTutorialCards, typed with List, compile.
     */
    private fun <T> executeBaseArray(restCallback: RestCallback<in MutableList<T>>, call: () -> Call<BaseArrayModel<T>>) {
        call().enqueue(BaseArrayCallback(restCallback))
    }

    /**
     * Same flow for endpoints whose body is a BaseModel<T> envelope. Because the parameter is
     * RestCallback<in T>, a broader callback is also accepted, for example the RestCallback<Any?>
     * passed by putConsent.
     */
    private fun <T> executeBase(restCallback: RestCallback<in T>, call: () -> Call<BaseModel<T>>) {
        call().enqueue(BaseCallback(restCallback))
    }

    /**
     * Used where the service returns the payload itself rather than a BaseModel or BaseArrayModel
     * envelope. Examples are the two downloads, getContainerConfig and getPermissions.
     */
    private fun <T> execute(restCallback: RestCallback<in T>, call: () -> Call<T>) {
        call().enqueue(ResponseCallback(restCallback))
    }

    init {
        // OkHttp runs application interceptors in the order they are added for requests, and in
        // reverse order for responses. So ConnectivityCheckInterceptor sees each request before
        // AuthInterceptor touches it. UnzippingInterceptor, added last, sits nearest the network
        // and handles each response before the logger, AuthInterceptor, ErrorCodeInterceptor and
        // ConnectivityCheckInterceptor see it. Reordering these lines changes what each
        // interceptor observes.
        val client = OkHttpClient()
                .newBuilder()
                .addInterceptor(ConnectivityCheckInterceptor(restDataProvider, networkInfo))
                .addInterceptor(ErrorCodeInterceptor(restDataProvider))
                .addInterceptor(AuthInterceptor(session, restDataProvider))
                .apply {
                    // The logger is added only when isDebug is true, and at this position. It
                    // therefore records requests after AuthInterceptor has processed them, and
                    // responses after UnzippingInterceptor has.
                    if (isDebug) {
                        addInterceptor(HttpLoggingInterceptor(logger).apply {
                            level = HttpLoggingInterceptor.Level.HEADERS
                            // The second assignment replaces the first, so the effective level is
                            // BODY. That level logs headers as well as full request and response
                            // bodies.
                            level = HttpLoggingInterceptor.Level.BODY
                        })
                    }
                }
                .addInterceptor(UnzippingInterceptor())
                .connectTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
                .readTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
                .build()
        // Every service converts with the shared GsonProvider.gson instance.
        // Retrofit.Builder.baseUrl throws IllegalArgumentException if baseUrl does not parse or
        // its path does not end with a slash, so a bad URL fails here in the constructor rather
        // than on the first request.
        val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.gson))
                .baseUrl(baseUrl)
                .client(client)
                .build()
        // retrofit.create returns a dynamic proxy. Each service method's annotations are checked
        // when that method is first called, not here.
        apiService = retrofit.create(ApiService::class.java)
        thingService = retrofit.create(ThingService::class.java)
        containerService = retrofit.create(ContainerService::class.java)
        chatService = retrofit.create(ChatService::class.java)
        meetingService = retrofit.create(MeetingService::class.java)
        userService = retrofit.create(UserService::class.java)
    }

    private fun createAuthToken(email: String, password: String): String {
        return try {
            val rawToken = "$email:$password"
            // NO_WRAP keeps the encoded value on one line. Without it, long credentials would be
            // split by line breaks that cannot appear inside a header value.
            val base64Token = Base64.encodeToString(rawToken.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            restDataProvider.appAuthorization + ", Basic $base64Token"
        } catch (e: Throwable) {
            // Catching Throwable means even Errors end up here. The login request is then still
            // sent, but it carries no user credentials.
            e.printStackTrace()
            // Falls back to the app authorization alone if encoding fails
            return restDataProvider.appAuthorization
        }
    }

    /**
     * Blocking counterpart of login, using the same token and the same endpoint. execute() runs
     * the request on the calling thread, so this must not be called on Android's main thread; the
     * request still passes through the whole interceptor chain. Network failures surface as
     * IOException. The result is null when Retrofit yields no parsed body, as it does for non-2xx
     * responses, or when the body's data is null.
     */
    @Throws(IOException::class)
    override fun loginSync(email: String, password: String): BodyResponseNewLogin? {
        return userService.login(createAuthToken(email, password)).execute().body()?.data
    }

    override fun getTutorialCards(restCallback: RestCallback<List<TutorialCards>>) {
        executeBaseArray(restCallback) { apiService.getTutorialCards() }
    }

    override fun getGenericUrl(url: String?, page: Int, callback: RestCallback<List<GenericModel>>) {
        executeBaseArray(callback) { apiService.getGenericUrl(url, page) }
    }

    /**
     * Search variant of getGenericUrl. search may be null and is forwarded without normalizing,
     * unlike doFiltersAndSearchUrl, which turns blank search text into null.
     */
    override fun getGenericSearchUrl(url: String?, page: Int, search: String?, restCallback: RestCallback<List<GenericModel>>) {
        executeBaseArray(restCallback) { apiService.getGenericSearchUrl(url, page, search) }
    }

    override fun postRefCode(containerId: Long, gripCode: String, restCallback: RestCallback<UserLogged>) {
        executeBase(restCallback) { containerService.postRefcode(containerId, PostRefCode(gripCode)) }
    }

    override fun getContainers(restCallback: RestCallback<List<Container>>) {
        executeBaseArray(restCallback) { thingService.getContainers() }
    }

    override fun getSearchContainers(search: String?, restCallback: RestCallback<List<Container>>) {
        executeBaseArray(restCallback) { containerService.getSearchContainers(search) }
    }

    /**
     * The two getContainerMembers overloads reach different ContainerService methods. This one
     * sends the search text; the one below leaves it out entirely rather than passing null.
     */
    override fun getContainerMembers(containerId: Long, search: String?, page: Int, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.getContainerMembers(containerId, search, page) }
    }

    override fun getContainerMembers(containerId: Long, page: Int, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.getContainerMembers(containerId, page) }
    }

    override fun deleteContainer(containerId: Long, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { containerService.deleteContainer(containerId) }
    }

    override fun getInterestList(type: String?, containerId: Long, page: Int, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.getInterestList(type, containerId, page) }
    }

    override fun getInterestedSearchList(type: String?, containerId: Long, search: String?, page: Int, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.getInterestedSearchList(type, containerId, search, page) }
    }

    /**
     * Unlike most container calls here, the ids arrive as Strings and are passed on unchanged.
     * Only scanId is wrapped in the PostScanId body; containerId and thingId go to the service as
     * separate arguments.
     */
    override fun postScanIds(containerId: String, thingId: String, scanId: String, restCallback: RestCallback<List<Scan>>) {
        executeBaseArray(restCallback) { containerService.postScanIds(containerId, thingId, PostScanId(scanId)) }
    }

    override fun postResetMatches(containerId: Long, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { containerService.postResetMatches(containerId) }
    }

    override fun getContainerJoined(containerId: Long, restCallback: RestCallback<Container>) {
        executeBase(restCallback) { containerService.getContainerJoined(containerId) }
    }

    override fun putContainerJoin(containerId: Long, restCallback: RestCallback<Container>) {
        executeBase(restCallback) { containerService.putContainerJoin(containerId) }
    }

    override fun deleteContainerLeave(containerId: Long, restCallback: RestCallback<Container>) {
        executeBase(restCallback) { containerService.deleteContainerLeave(containerId) }
    }

    override fun getContainerRecommended(restCallback: RestCallback<List<Container>>) {
        executeBaseArray(restCallback) { containerService.getContainerRecommended() }
    }

    override fun getMatches(containerId: Long, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.getMatches(containerId) }
    }

    override fun postAnswer(containerId: Long, answer: String?, thingId: Long, restCallback: RestCallback<Answer>) {
        executeBase(restCallback) { containerService.postAnswer(containerId, answer, thingId) }
    }

    /**
     * Takes the same arguments as postAnswer and differs only in the ContainerService endpoint it
     * calls.
     */
    override fun postAnswerManual(containerId: Long, answer: String?, thingId: Long, restCallback: RestCallback<Answer>) {
        executeBase(restCallback) { containerService.postAnswerManual(containerId, answer, thingId) }
    }

    override fun userPostImage(picture: MultipartBody.Part, restCallback: RestCallback<ImageUpload>) {
        executeBase(restCallback) { thingService.userPostImage(picture) }
    }

    override fun getMe(restCallback: RestCallback<UserLogged>) {
        executeBase(restCallback) { thingService.getMe() }
    }

    override fun patchMe(postMe: PostMe, restCallback: RestCallback<UserLogged>) {
        executeBase(restCallback) { thingService.patchMe(postMe) }
    }

    override fun getUserInterestSubject(restCallback: RestCallback<MutableList<InterestResponse>>) {
        executeBaseArray(restCallback) { thingService.getUserInterestSubject() }
    }

    override fun getUserInterestMatches(restCallback: RestCallback<MutableList<InterestResponse>>) {
        executeBaseArray(restCallback) { thingService.getUserInterestMatches() }
    }

    override fun putUserInterestMatches(matches: List<String>, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { thingService.putUserInterestMatches(PostUserMatches(matches)) }
    }

    override fun putUserInterestSubjects(subjects: List<String>, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { thingService.putUserInterestSubjects(PostUserInterests(subjects)) }
    }

    override fun getUser(containerId: Long, thingId: Long, restCallback: RestCallback<User>) {
        executeBase(restCallback) { containerService.getUser(containerId, thingId) }
    }

    override fun getMutualConnections(containerId: Long, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.getMutualConnections(containerId) }
    }

    /**
     * toThingId is nullable and reaches the service unchecked.
     */
    override fun deleteConnection(thingId: Long, toThingId: Long?, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { thingService.deleteConnection(thingId, toThingId) }
    }

    /**
     * The public name says delete, but the call goes through thingService.postDeleteUser. The HTTP
     * verb comes from ThingService's declaration, not from this method.
     */
    override fun deleteUser(restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { thingService.postDeleteUser() }
    }

    override fun getConnectionToUser(containerId: Long, thingId: Long, toThingId: Long, restCallback: RestCallback<Connection>) {
        executeBase(restCallback) { containerService.getConnectionToUser(containerId, thingId, toThingId) }
    }

    /**
     * page is a nullable Int here and is passed through as is, whereas getChatSearchList below
     * requires a non-null page.
     */
    override fun getChatList(page: Int?, restCallback: RestCallback<List<ChatItem>>) {
        executeBaseArray(restCallback) { chatService.getChatList(page) }
    }

    override fun getChatSearchList(search: String?, page: Int, restCallback: RestCallback<List<ChatItem>>) {
        executeBaseArray(restCallback) { chatService.getChatSearchList(search, page) }
    }

    override fun getChatMessagesCall(thingId: Long, restCallback: RestCallback<List<ChatMessage>>) {
        executeBaseArray(restCallback) { chatService.getChatMessagesCall(thingId) }
    }

    /**
     * thingId is passed as a separate argument, while userId and the message text travel together
     * in the PostChatMessage body.
     */
    override fun postChatMessagesCall(thingId: Long, userId: Long, message: String, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { chatService.postChatMessagesCall(thingId, PostChatMessage(userId, message)) }
    }

    /**
     * meetingStatus is sent verbatim inside PostMeetingAccept. This method neither checks nor maps
     * it, so the values that work are whatever the endpoint accepts.
     */
    override fun acceptOrDeclineMeeting(meetingId: String, thingId: String, meetingStatus: String, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { meetingService.acceptOrDeclineMeeting(meetingId, thingId, PostMeetingAccept(meetingStatus)) }
    }

    override fun patchMeeting(meetingId: String, p: PostMeetingReschedule, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { meetingService.patchMeeting(meetingId, p) }
    }

    override fun postMeeting(p: PostMeeting, restCallback: RestCallback<MeetingId>) {
        executeBase(restCallback) { meetingService.postMeeting(p) }
    }

    override fun getMeetingAvailability(thingId: Long, meetingIds: String?, restCallback: RestCallback<MeetingAvailable>) {
        executeBase(restCallback) { meetingService.getMeetingAvailability(thingId, meetingIds) }
    }

    override fun getMeetingDates(thingId: Long, meetingIds: String?, timezone: String?, containerId: String?, restCallback: RestCallback<List<MeetingDate>>) {
        executeBaseArray(restCallback) { meetingService.getMeetingDates(thingId, meetingIds, timezone, containerId) }
    }

    override fun getMeetingWithUser(thingId: Long, restCallback: RestCallback<List<Meeting>>) {
        executeBaseArray(restCallback) { meetingService.getMeetingWithUser(thingId) }
    }

    override fun resendBadgeId(email: String, containerId: String, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { thingService.resendBadgeId(PostBadgeIdRecovery(email, containerId)) }
    }

    /**
     * Passes only restDataProvider.appAuthorization to configCall, without the user credentials
     * that createAuthToken adds. The request still runs through AuthInterceptor and the rest of
     * the chain like any other.
     */
    override fun getAppConfig(restCallback: RestCallback<ConfigResult>) {
        executeBase(restCallback) { apiService.configCall(restDataProvider.appAuthorization) }
    }

    override fun loginWithSSO(ssoLogin: PostSSOLogin, restCallback: RestCallback<UserLogged>) {
        executeBase(restCallback) { userService.loginWithSSO(ssoLogin) }
    }

    /**
     * Differs from loginWithSSO only in the body type, PostSSOLoginNew instead of PostSSOLogin.
     * Both deliver a UserLogged.
     */
    override fun loginWithSSONew(ssoLogin: PostSSOLoginNew, restCallback: RestCallback<UserLogged>) {
        executeBase(restCallback) { userService.loginWithSSONew(ssoLogin) }
    }

    override fun getSSOLoginInfo(restCallback: RestCallback<SSOLoginInfo>) {
        executeBase(restCallback) { userService.getSSOLoginInfo() }
    }

    override fun getNotifications(containerId: Long, restCallback: RestCallback<NotificationsArrayModel>) {
        executeBase(restCallback) { userService.getNotifications(containerId) }
    }

    override fun getEventProgram(containerId: Long, restCallback: RestCallback<List<EventProgramItem>>) {
        executeBaseArray(restCallback) { apiService.getEventProgram(containerId) }
    }

    override fun getSessionDetails(sessionId: String?, restCallback: RestCallback<EventProgramItem>) {
        executeBase(restCallback) { apiService.getSessionDetails(sessionId) }
    }

    override fun putJoinSession(sessionId: String?, thingId: String?, isFromEventProgram: Boolean, restCallback: RestCallback<MessageReturn>) {
        // A PostManualSessionAdded body is always sent. It carries "manual" when
        // isFromEventProgram is true and null when it is false, so callers cannot omit the body
        // itself.
        executeBase(restCallback) { apiService.putJoinSession(sessionId, thingId, PostManualSessionAdded(if (isFromEventProgram) "manual" else null)) }
    }

    override fun deleteRemoveSession(sessionId: String?, thingId: String?, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { apiService.deleteRemoveSession(sessionId, thingId) }
    }

    override fun getSchedule(containerId: String?, timezone: String?, restCallback: RestCallback<List<ScheduleItem>>) {
        executeBaseArray(restCallback) { apiService.getSchedule(containerId, timezone) }
    }

    override fun getConsentInfo(restCallback: RestCallback<GdprConsentInfo>) {
        executeBase(restCallback) { userService.getConsentInfo() }
    }

    override fun putConsent(isChecked: Boolean, restCallback: RestCallback<Any?>) {
        // Builds a GdprConsentInfo with the first argument fixed at 1, every other field null, and
        // the fourth set to 1 when isChecked is true and 0 when it is false. Unchecking therefore
        // sends 0 in that slot, not null.
        executeBase(restCallback) { userService.putConsent(GdprConsentInfo(1, null, null, if (isChecked) 1 else 0, null, null)) }
    }

    /**
     * Both notificationId and info may be null and are forwarded without checks.
     */
    override fun postNotificationAction(notificationId: Long?, info: PostNotificationAction?, restCallback: RestCallback<Any?>) {
        executeBase(restCallback) { userService.postNotificationAction(notificationId, info) }
    }

    override fun doGlobalSearch(containerId: Long, searchText: String?, page: Int, restCallback: RestCallback<List<User>>) {
        executeBaseArray(restCallback) { containerService.doGlobalSearch(containerId, searchText, page) }
    }

    override fun getPendingMeetingCount(containerId: Long, thingId: String?, restCallback: RestCallback<MeetingLimitInfo>) {
        executeBase(restCallback) { containerService.getPendingMeetingCount(containerId, thingId) }
    }

    /**
     * Asynchronous form of loginSync. createAuthToken runs on the calling thread, because
     * executeBase invokes the lambda at once, and the BodyResponseNewLogin then reaches the caller
     * through BaseCallback.
     */
    override fun login(email: String, password: String, restCallback: RestCallback<BodyResponseNewLogin>) {
        executeBase(restCallback) { userService.login(createAuthToken(email, password)) }
    }

    override fun verifyEmail(email: String, restCallback: RestCallback<User>) {
        executeBase(restCallback) { userService.verifyEmail(BodyEmail(email)) }
    }

    override fun sendPasswordResetLink(email: String, restCallback: RestCallback<Any?>) {
        executeBase(restCallback) { userService.sendPasswordResetLink(BodyEmail(email)) }
    }

    override fun verifyBadge(badgeId: String, restCallback: RestCallback<Any>) {
        executeBase(restCallback) { userService.verifyBadge(BodyBadge(badgeId)) }
    }

    override fun resendEmailWithBadgeId(bodyEmail: BodyEmail?, restCallback: RestCallback<MessageReturn>) {
        executeBase(restCallback) { thingService.resendEmailWithBadgeId(bodyEmail) }
    }

    /**
     * email, password and badgeId go together in one BodyCreateAccount body. Unlike login, the
     * password is not turned into a Basic header here.
     */
    override fun newLoginCreateAccount(email: String, password: String, badgeId: String, restCallback: RestCallback<BodyResponseCreateAccount>) {
        executeBase(restCallback) { userService.newLoginCreateAccount(BodyCreateAccount(email, password, badgeId)) }
    }

    override fun getQRCodeScanId(containerId: Long, restCallback: RestCallback<BodyResponseQRCodeScanId>) {
        executeBase(restCallback) { userService.getQRCodeScanId(containerId) }
    }

    /**
     * The ResponseBody goes to the callback without an envelope. Whether it streams depends on how
     * ApiService declares downloadFile versus downloadFileNonStreaming. Under OkHttp's rules,
     * whoever consumes the body must read it and close it to release the connection.
     */
    override fun downloadFile(fileUrl: String?, restCallback: RestCallback<ResponseBody>) {
        execute(restCallback) { apiService.downloadFile(fileUrl) }
    }

    override fun downloadFileNonStreaming(fileUrl: String?, restCallback: RestCallback<ResponseBody?>) {
        execute(restCallback) { apiService.downloadFileNonStreaming(fileUrl) }
    }

    override fun sendMeetingRating(meetingId: String?, thingId: Long, rating: Int, extendedFeedbackIds: List<Int?>, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { meetingService.sendMeetingRating(meetingId, thingId, BodyFeedback(rating, extendedFeedbackIds)) }
    }

    /**
     * Uses the same BodyFeedback as sendMeetingRating, but with the extended feedback list set to
     * null, so only the numeric rating is sent.
     */
    override fun sendSessionRating(sessionId: String?, thingId: Long, rating: Int, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { apiService.sendSessionRating(sessionId, thingId, BodyFeedback(rating, null)) }
    }

    /**
     * The callback's list type is nullable here. executeBaseArray still accepts it, because
     * List<X>? is a supertype of MutableList<X> and therefore satisfies the in-projection.
     */
    override fun getOnboardingMetadata(containerId: Long, userTypeId: Long, restCallback: RestCallback<List<OnboardingMetadata>?>) {
        executeBaseArray(restCallback) { apiService.getOnboardingMetadata(containerId, userTypeId) }
    }

    override fun getMetadataValues(metadataId: Long, containerId: Long, restCallback: RestCallback<List<OnboardingMetadataValue?>?>) {
        executeBaseArray(restCallback) { apiService.getMetadataValues(metadataId, containerId) }
    }

    override fun setUserMetadataValues(thingId: Long, metadataId: Long, metadataValues: List<String?>, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { thingService.setUserMetadataValues(thingId, metadataId, BodyUserMetadataValues(metadataValues)) }
    }

    /**
     * Differs from setUserMetadataValues only in the body wrapper: one string in
     * BodyUserMetadataSingleValue instead of a list in BodyUserMetadataValues.
     */
    override fun setUserMetadataSingleValue(thingId: Long, metadataId: Long, metadataValue: String, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { thingService.setUserMetadataSingleValue(thingId, metadataId, BodyUserMetadataSingleValue(metadataValue)) }
    }

    override fun getUserMetadataValues(thingId: Long, metadataId: Long, restCallback: RestCallback<List<String?>?>) {
        executeBaseArray(restCallback) { thingService.getUserMetadataValues(thingId, metadataId) }
    }

    override fun deleteUserMetadataValues(thingId: Long, metadataId: Long, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { thingService.deleteUserMetadataValues(thingId, metadataId) }
    }

    override fun skipRecommendedSession(sessionId: String, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { apiService.skipRecommendedSession(sessionId) }
    }

    /**
     * containerId is an Int here and in the filter methods below, but a Long in most other
     * methods. Values are forwarded without conversion.
     */
    override fun getHomeFeed(containerId: Int, restCallback: RestCallback<List<UserfeedItem>?>) {
        executeBaseArray(restCallback) { apiService.getHomeFeed(containerId) }
    }

    override fun getAvailableFilters(containerId: Int, commaSeparatedTypeIds: String?, restCallback: RestCallback<List<AvailableFilter>?>) {
        executeBaseArray(restCallback) { containerService.getAvailableFilters(containerId, commaSeparatedTypeIds) }
    }

    override fun getAvailableFacets(containerId: Int, commaSeparatedTypeIds: String?, restCallback: RestCallback<List<AvailableFilterFacet>?>) {
        executeBaseArray(restCallback) { containerService.getAvailableFacets(containerId, commaSeparatedTypeIds) }
    }

    override fun doFiltersAndSearchUrl(containerId: Int, page: Int, search: String?, filters: List<String?>?, facets: List<String?>?, sort: String?,
                                       groupSort: String?, additional: Map<String, String?>?, restCallback: RestCallback<List<GenericModel>>) {
        // Normalizes empty inputs before the call. Blank search, null or empty filters and facets,
        // blank sort, and a null or empty additional map all become null, so search "  " with
        // filters emptyList() is sent exactly like null for both. groupSort is forwarded unchanged
        // even when blank. The service call also takes page after facets, not second as in this
        // method's signature.
        executeBaseArray(restCallback) { apiService.doFiltersAndSearchUrl(containerId,
                if (search.isNullOrBlank()) null else search,
                if (filters.isNullOrEmpty()) null else filters,
                if (facets.isNullOrEmpty()) null else facets,
                page, if (sort.isNullOrBlank()) null else sort, groupSort,
                if (additional.isNullOrEmpty()) null else additional) }
    }

    override fun removeSwipe(containerId: Long, myThingId: Long, otherThingId: Long, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { containerService.removeSwipe(containerId, myThingId, otherThingId) }
    }

    /**
     * Takes the same arguments as removeSwipe and differs only in the ContainerService endpoint it
     * calls.
     */
    override fun removeSkippedSwipe(containerId: Long, myThingId: Long, otherThingId: Long, restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { containerService.removeSkippedSwipe(containerId, myThingId, otherThingId) }
    }

    override fun getHostedBuyerState(containerId: Int, thingId: Int, restCallback: RestCallback<HostedBuyerInfo?>) {
        executeBase(restCallback) { containerService.getHostedBuyerState(containerId, thingId) }
    }

    override fun getVirtualMeetingInfo(meetingId: String?, restCallback: RestCallback<VirtualMeetingInfo?>) {
        executeBase(restCallback) { meetingService.getVirtualMeetingInfo(meetingId) }
    }

    /**
     * otherPartyTypeId is forwarded as the given Collection, nulls included.
     */
    override fun getExtendedFeedbackItems(containerId: Int, myTypeId: String?, otherPartyTypeId: Collection<String?>, restCallback: RestCallback<List<ExtendedFeedbackItem>>) {
        executeBaseArray(restCallback) { apiService.getExtendedFeedbackItems(containerId, myTypeId, otherPartyTypeId) }
    }

    override fun getSessionSponsor(sessionId: String?, restCallback: RestCallback<List<GenericModel?>?>) {
        executeBaseArray(restCallback) { apiService.getSessionSponsor(sessionId) }
    }

    /**
     * The ContactSharing value is wrapped in a ContactSharingRequest. The callback receives the
     * String? payload that BaseCallback takes from the BaseModel envelope.
     */
    override fun setContactSharingInfo(containerId: Long, contractSharing: ContactSharing, restCallback: RestCallback<String?>) {
        executeBase(restCallback) { userService.setContactSharingInfo(containerId, ContactSharingRequest(contractSharing)) }
    }

    override fun getContactSharingInfo(containerId: Long, restCallback: RestCallback<ContactSharingInfo?>) {
        executeBase(restCallback) { userService.getContactSharingInfo(containerId) }
    }

    /**
     * Goes through execute, so ContactSharingResponse is the whole response body with no BaseModel
     * envelope, unlike getContactSharingInfo above.
     */
    override fun getContainerConfig(containerName: String?, restCallback: RestCallback<ContactSharingResponse?>) {
        execute(restCallback) { apiService.getContainerConfig(containerName) }
    }

    override fun updatePhoneNumber(phoneNumber: String, restCallback: RestCallback<UserLogged?>) {
        executeBase(restCallback) { thingService.updatePhoneNumber(PostPhoneNumber(phoneNumber)) }
    }

    override fun getContactInfo(containerId: Long, thingId: Long, restCallback: RestCallback<ThingContactInfo?>) {
        executeBase(restCallback) { containerService.getContactInfo(containerId, thingId) }
    }

    override fun getContainerAds(containerId: Long, restCallback: RestCallback<List<BannerAdInfo?>?>) {
        executeBaseArray(restCallback) { containerService.getContainerAds(containerId) }
    }

    override fun postBannerAdClick(containerId: Long, adId: Long, thingId: Long, contentType: String?, source: String?,
                                   restCallback: RestCallback<MessageReturn?>) {
        executeBase(restCallback) { containerService.postBannerAdClick(containerId, adId, thingId, contentType, source) }
    }

    /**
     * Also goes through execute, so ApplicationPermissions is read as the whole body rather than
     * from a BaseModel envelope.
     */
    override fun getPermissions(restCallback: RestCallback<ApplicationPermissions?>) {
        execute(restCallback) { userService.getPermissions() }
    }

    companion object {
        @JvmField
        val TAG: String = RestApiImpl::class.java.name
        /**
         * Timeout in seconds, applied separately to connecting, writing and reading. The read and
         * write limits apply to each individual I/O operation, and no overall call timeout is set,
         * so a single call can take longer than 35 seconds in total.
         */
        private const val TIMEOUT = 35
    }
}
