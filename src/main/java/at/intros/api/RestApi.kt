/*
 * Declares the backend calls the app makes. Each method takes its request parameters plus a
 * RestCallback typed with the expected response model and returns Unit, so results reach the
 * caller only through that callback. The one exception is loginSync, which returns its result
 * directly and can throw IOException. The signatures tie callers to OkHttp types for image upload
 * (MultipartBody.Part) and file download (ResponseBody). Identifiers such as containerId and
 * thingId are Long, Int or String depending on the method, so callers convert to whatever each
 * signature asks for.
 */
package at.intros.api

import at.intros.api.models.Answer
import at.intros.api.models.AvailableFilter
import at.intros.api.models.AvailableFilterFacet
import at.intros.api.models.BannerAdInfo
import at.intros.api.models.ChatItem
import at.intros.api.models.ChatMessage
import at.intros.api.models.ConfigResult
import at.intros.api.models.Connection
import at.intros.api.models.ContactSharing
import at.intros.api.models.ContactSharingInfo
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
import at.intros.api.models.newlogin.BodyEmail
import at.intros.api.models.newlogin.BodyResponseCreateAccount
import at.intros.api.models.newlogin.BodyResponseNewLogin
import at.intros.api.models.newlogin.BodyResponseQRCodeScanId
import at.intros.api.models.postmodels.PostMe
import at.intros.api.models.postmodels.PostMeeting
import at.intros.api.models.postmodels.PostMeetingReschedule
import at.intros.api.models.postmodels.PostNotificationAction
import at.intros.api.models.postmodels.PostSSOLogin
import at.intros.api.models.postmodels.PostSSOLoginNew
import at.intros.api.models.userfeed.ApplicationPermissions
import at.intros.api.models.userfeed.UserfeedItem
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import java.io.IOException

interface RestApi {

    /**
     * The callback is typed with a nullable ApplicationPermissions, so the receiver has to handle
     * a null result as well as a filled one.
     */
    fun getPermissions(restCallback: RestCallback<ApplicationPermissions?>)

    fun getSearchContainers(search: String?, restCallback: RestCallback<List<Container>>)

    fun getMe(restCallback: RestCallback<UserLogged>)

    fun getContainers(restCallback: RestCallback<List<Container>>)

    /**
     * Takes a complete url string and a page number instead of endpoint-specific ids, yielding
     * GenericModel items; getGenericSearchUrl below has the same shape plus a nullable search
     * term.
     */
    fun getGenericUrl(
        url: String?,
        page: Int,
        callback: RestCallback<List<GenericModel>>
    )

    fun getGenericSearchUrl(
        url: String?,
        page: Int,
        search: String?,
        restCallback: RestCallback<List<GenericModel>>
    )

    /**
     * Joining and leaving both deliver a Container in the callback, so the receiver gets the
     * container state back from the same call that changed it.
     */
    fun putContainerJoin(
        containerId: Long,
        restCallback: RestCallback<Container>
    )

    fun deleteContainerLeave(
        containerId: Long,
        restCallback: RestCallback<Container>
    )

    fun getContainerJoined(
        containerId: Long,
        restCallback: RestCallback<Container>
    )

    fun deleteContainer(
        containerId: Long,
        restCallback: RestCallback<MessageReturn>
    )

    /**
     * Both the list and its elements are nullable in the callback type, so a null list and null
     * entries inside a non-null list must each be handled before the ads are used.
     */
    fun getContainerAds(
        containerId: Long,
        restCallback: RestCallback<List<BannerAdInfo?>?>
    )

    /**
     * The three ids are non-null Long values, while contentType and source are nullable strings
     * that may be passed as null.
     */
    fun postBannerAdClick(
        containerId: Long,
        adId: Long,
        thingId: Long,
        contentType: String?,
        source: String?,
        restCallback: RestCallback<MessageReturn?>
    )

    /**
     * Sends a string code for the given container, and the callback receives a UserLogged rather
     * than a plain status message.
     */
    fun postRefCode(
        containerId: Long,
        gripCode: String,
        restCallback: RestCallback<UserLogged>
    )

    /**
     * The caller builds the multipart part itself, including its form field name and request body;
     * this method only receives the finished part.
     */
    fun userPostImage(
        picture: MultipartBody.Part,
        restCallback: RestCallback<ImageUpload>
    )

    fun deleteUser(restCallback: RestCallback<MessageReturn>)

    fun getUser(
        containerId: Long,
        thingId: Long,
        restCallback: RestCallback<User>
    )

    /**
     * Looks the container up by a nullable name string, not by numeric id, and the callback may
     * receive a null ContactSharingResponse.
     */
    fun getContainerConfig(
        containerName: String?,
        restCallback: RestCallback<ContactSharingResponse?>
    )

    fun getConsentInfo(restCallback: RestCallback<GdprConsentInfo>)

    /**
     * Sends the whole PostMe object and hands back a UserLogged in the callback.
     */
    fun patchMe(
        postMe: PostMe,
        restCallback: RestCallback<UserLogged>
    )

    fun getAppConfig(restCallback: RestCallback<ConfigResult>)

    fun getTutorialCards(restCallback: RestCallback<List<TutorialCards>>)

    /**
     * containerId is an Int here and in getAvailableFacets, unlike the Long used by most container
     * calls. The type ids arrive as one nullable String, not a collection, so callers must join
     * them beforehand.
     */
    fun getAvailableFilters(
        containerId: Int,
        commaSeparatedTypeIds: String?,
        restCallback: RestCallback<List<AvailableFilter>?>
    )

    fun getAvailableFacets(
        containerId: Int,
        commaSeparatedTypeIds: String?,
        restCallback: RestCallback<List<AvailableFilterFacet>?>
    )

    fun getHomeFeed(
        containerId: Int,
        restCallback: RestCallback<List<UserfeedItem>?>
    )

    /**
     * myTypeId is a single nullable string, while otherPartyTypeId is a collection whose entries
     * may themselves be null.
     */
    fun getExtendedFeedbackItems(
        containerId: Int,
        myTypeId: String?,
        otherPartyTypeId: Collection<String?>,
        restCallback: RestCallback<List<ExtendedFeedbackItem>>
    )

    /**
     * The callback result is a nullable String, not a parsed model.
     */
    fun setContactSharingInfo(
        containerId: Long,
        contractSharing: ContactSharing,
        restCallback: RestCallback<String?>
    )

    fun getContactSharingInfo(
        containerId: Long,
        restCallback: RestCallback<ContactSharingInfo?>
    )

    fun getEventProgram(
        containerId: Long,
        restCallback: RestCallback<List<EventProgramItem>>
    )

    fun getSessionDetails(
        sessionId: String?,
        restCallback: RestCallback<EventProgramItem>
    )

    /**
     * Both the notification id and the action body are nullable, and the result is untyped (Any?),
     * so callers cannot rely on a particular response model.
     */
    fun postNotificationAction(
        notificationId: Long?,
        info: PostNotificationAction?,
        restCallback: RestCallback<Any?>
    )

    fun putJoinSession(
        sessionId: String?,
        thingId: String?,
        isFromEventProgram: Boolean,
        restCallback: RestCallback<MessageReturn>
    )

    fun deleteRemoveSession(
        sessionId: String?,
        thingId: String?,
        restCallback: RestCallback<MessageReturn>
    )

    fun getSessionSponsor(
        sessionId: String?,
        restCallback: RestCallback<List<GenericModel?>?>
    )

    fun skipRecommendedSession(
        sessionId: String,
        restCallback: RestCallback<MessageReturn?>
    )

    /**
     * containerId and page are required, while type may be null.
     */
    fun getInterestList(
        type: String?,
        containerId: Long,
        page: Int,
        restCallback: RestCallback<List<User>>
    )

    fun getMutualConnections(
        containerId: Long,
        restCallback: RestCallback<List<User>>
    )

    fun getInterestedSearchList(
        type: String?,
        containerId: Long,
        search: String?,
        page: Int,
        restCallback: RestCallback<List<User>>
    )

    /**
     * page is a nullable Int here, whereas getChatSearchList and the other paged calls require a
     * non-null page.
     */
    fun getChatList(
        page: Int?,
        restCallback: RestCallback<List<ChatItem>>
    )

    fun getChatSearchList(
        search: String?,
        page: Int,
        restCallback: RestCallback<List<ChatItem>>
    )

    fun getChatMessagesCall(
        thingId: Long,
        restCallback: RestCallback<List<ChatMessage>>
    )

    /**
     * Needs both a thingId and a userId plus a non-null message text; the result is a
     * MessageReturn.
     */
    fun postChatMessagesCall(
        thingId: Long,
        userId: Long,
        message: String,
        restCallback: RestCallback<MessageReturn>
    )

    fun doGlobalSearch(
        containerId: Long,
        searchText: String?,
        page: Int,
        restCallback: RestCallback<List<User>>
    )

    /**
     * Every parameter between page and restCallback has a default of null. Because restCallback
     * comes after those defaulted parameters, a call that leaves them out must pass the callback
     * by name, e.g. doFiltersAndSearchUrl(5, 0, restCallback = cb). Kotlin does not let overriding
     * functions redeclare defaults, so implementations inherit these null defaults.
     */
    fun doFiltersAndSearchUrl(
        containerId: Int,
        page: Int,
        search: String? = null,
        filters: List<String?>? = null,
        facets: List<String?>? = null,
        sort: String? = null,
        groupSort: String? = null,
        additional: Map<String, String?>? = null,
        restCallback: RestCallback<List<GenericModel>>
    )

    fun getMatches(
        containerId: Long,
        restCallback: RestCallback<List<User>>
    )

    fun getPendingMeetingCount(
        containerId: Long,
        thingId: String?,
        restCallback: RestCallback<MeetingLimitInfo>
    )

    /**
     * Email, password and badgeId are all required non-null strings, and the result is a
     * BodyResponseCreateAccount.
     */
    fun newLoginCreateAccount(
        email: String,
        password: String,
        badgeId: String,
        restCallback: RestCallback<BodyResponseCreateAccount>
    )

    fun getSchedule(
        containerId: String?,
        timezone: String?,
        restCallback: RestCallback<List<ScheduleItem>>
    )

    fun getContactInfo(
        containerId: Long,
        thingId: Long,
        restCallback: RestCallback<ThingContactInfo?>
    )

    fun getVirtualMeetingInfo(
        meetingId: String?,
        restCallback: RestCallback<VirtualMeetingInfo?>
    )

    fun getNotifications(
        containerId: Long,
        restCallback: RestCallback<NotificationsArrayModel>
    )

    /**
     * extendedFeedbackIds is a list whose entries may be null; rating is a plain Int passed
     * alongside it.
     */
    fun sendMeetingRating(
        meetingId: String?,
        thingId: Long,
        rating: Int,
        extendedFeedbackIds: List<Int?>,
        restCallback: RestCallback<MessageReturn?>
    )

    fun sendSessionRating(
        sessionId: String?,
        thingId: Long,
        rating: Int,
        restCallback: RestCallback<MessageReturn?>
    )

    fun updatePhoneNumber(
        phoneNumber: String,
        restCallback: RestCallback<UserLogged?>
    )

    fun getOnboardingMetadata(
        containerId: Long,
        userTypeId: Long,
        restCallback: RestCallback<List<OnboardingMetadata>?>
    )

    /**
     * The get, set, delete and single-value methods that follow all address a value by the pair
     * thingId plus metadataId. The list variants use List<String?>, and setUserMetadataSingleValue
     * takes one non-null String.
     */
    fun getUserMetadataValues(
        thingId: Long,
        metadataId: Long,
        restCallback: RestCallback<List<String?>?>
    )

    fun setUserMetadataValues(
        thingId: Long,
        metadataId: Long,
        metadataValues: List<String?>,
        restCallback: RestCallback<MessageReturn?>
    )

    fun deleteUserMetadataValues(
        thingId: Long,
        metadataId: Long,
        restCallback: RestCallback<MessageReturn?>
    )

    fun getMetadataValues(
        metadataId: Long,
        containerId: Long,
        restCallback: RestCallback<List<OnboardingMetadataValue?>?>
    )

    fun setUserMetadataSingleValue(
        thingId: Long,
        metadataId: Long,
        metadataValue: String,
        restCallback: RestCallback<MessageReturn?>
    )

    fun getConnectionToUser(
        containerId: Long,
        thingId: Long,
        toThingId: Long,
        restCallback: RestCallback<Connection>
    )

    /**
     * toThingId is a nullable Long here, unlike the non-null toThingId in getConnectionToUser.
     */
    fun deleteConnection(
        thingId: Long,
        toThingId: Long?,
        restCallback: RestCallback<MessageReturn>
    )

    fun postResetMatches(
        containerId: Long,
        restCallback: RestCallback<MessageReturn>
    )

    /**
     * postAnswer and postAnswerManual share an identical signature, so the compiler will not catch
     * a call made to the wrong one.
     */
    fun postAnswer(
        containerId: Long,
        answer: String?,
        thingId: Long,
        restCallback: RestCallback<Answer>
    )

    fun postAnswerManual(
        containerId: Long,
        answer: String?,
        thingId: Long,
        restCallback: RestCallback<Answer>
    )

    /**
     * All ids are Strings in this call, so numeric ids must be converted before calling; the
     * result is a list of Scan.
     */
    fun postScanIds(
        containerId: String,
        thingId: String,
        scanId: String,
        restCallback: RestCallback<List<Scan>>
    )

    /**
     * Creating a meeting hands back a MeetingId, and later calls such as patchMeeting and
     * acceptOrDeclineMeeting address the meeting by a String id.
     */
    fun postMeeting(
        p: PostMeeting,
        restCallback: RestCallback<MeetingId>
    )

    fun patchMeeting(
        meetingId: String,
        p: PostMeetingReschedule,
        restCallback: RestCallback<MessageReturn>
    )

    /**
     * thingId is a Long, but meetingIds, timezone and containerId are nullable strings.
     */
    fun getMeetingDates(
        thingId: Long,
        meetingIds: String?,
        timezone: String?,
        containerId: String?,
        restCallback: RestCallback<List<MeetingDate>>
    )

    fun getMeetingAvailability(
        thingId: Long,
        meetingIds: String?,
        restCallback: RestCallback<MeetingAvailable>
    )

    fun getMeetingWithUser(
        thingId: Long,
        restCallback: RestCallback<List<Meeting>>
    )

    /**
     * The meeting status is a free String, so the caller has to supply a value the backend
     * accepts.
     */
    fun acceptOrDeclineMeeting(
        meetingId: String,
        thingId: String,
        meetingStatus: String,
        restCallback: RestCallback<MessageReturn>
    )

    /**
     * An OkHttp ResponseBody holds an open resource that must be closed once read, so whoever
     * receives it in the callback is responsible for closing it.
     */
    fun downloadFile(
        fileUrl: String?,
        restCallback: RestCallback<ResponseBody>
    )

    /**
     * Same request shape as downloadFile, but the callback type lets the body be null, so a null
     * check is needed before reading and closing it.
     */
    fun downloadFileNonStreaming(
        fileUrl: String?,
        restCallback: RestCallback<ResponseBody?>
    )

    fun getHostedBuyerState(
        containerId: Int,
        thingId: Int,
        restCallback: RestCallback<HostedBuyerInfo?>
    )

    /**
     * The two SSO login calls differ only in their body type (PostSSOLogin vs PostSSOLoginNew);
     * both deliver a UserLogged.
     */
    fun getSSOLoginInfo(restCallback: RestCallback<SSOLoginInfo>)

    fun loginWithSSO(
        ssoLogin: PostSSOLogin,
        restCallback: RestCallback<UserLogged>
    )

    fun loginWithSSONew(
        ssoLogin: PostSSOLoginNew,
        restCallback: RestCallback<UserLogged>
    )

    fun verifyEmail(
        email: String,
        restCallback: RestCallback<User>
    )

    fun verifyBadge(
        badgeId: String,
        restCallback: RestCallback<Any>
    )

    /**
     * The getters deliver a MutableList, so the receiver may change the list in place. The put
     * methods send plain string lists and return a MessageReturn.
     */
    fun getUserInterestMatches(restCallback: RestCallback<MutableList<InterestResponse>>)

    fun putUserInterestMatches(matches: List<String>, restCallback: RestCallback<MessageReturn>)

    fun getUserInterestSubject(restCallback: RestCallback<MutableList<InterestResponse>>)

    fun putUserInterestSubjects(subjects: List<String>, restCallback: RestCallback<MessageReturn>)


    /**
     * Sends a single boolean with an untyped (Any?) result.
     */
    fun putConsent(isChecked: Boolean, restCallback: RestCallback<Any?>)

    fun getContainerRecommended(restCallback: RestCallback<List<Container>>)

    fun sendPasswordResetLink(
        email: String,
        restCallback: RestCallback<Any?>
    )

    /**
     * The BodyEmail argument is nullable, unlike resendBadgeId, which takes separate non-null
     * email and containerId strings.
     */
    fun resendEmailWithBadgeId(bodyEmail: BodyEmail?, restCallback: RestCallback<MessageReturn>)

    fun resendBadgeId(
        email: String,
        containerId: String,
        restCallback: RestCallback<MessageReturn>
    )

    /**
     * containerId is a Long here, while the result model comes from the newlogin package.
     */
    fun getQRCodeScanId(containerId: Long, restCallback: RestCallback<BodyResponseQRCodeScanId>)

    /**
     * The asynchronous login takes the password as a plain String and delivers a
     * BodyResponseNewLogin through the callback.
     */
    fun login(
        email: String,
        password: String,
        restCallback: RestCallback<BodyResponseNewLogin>
    )

    @Throws(IOException::class)
    fun loginSync(
        email: String,
        password: String
    ): BodyResponseNewLogin?

    fun removeSwipe(
        containerId: Long,
        myThingId: Long,
        otherThingId: Long,
        restCallback: RestCallback<MessageReturn?>
    )

    /**
     * removeSkippedSwipe has the same signature as removeSwipe, with three Long ids in the order
     * container, own thing, other thing; swapping myThingId and otherThingId still compiles.
     */
    fun removeSkippedSwipe(
        containerId: Long,
        myThingId: Long,
        otherThingId: Long,
        restCallback: RestCallback<MessageReturn?>
    )

    /**
     * Overloaded by parameter list: (containerId, page, callback) picks this version, while
     * (containerId, search, page, callback) picks the next one, even when search is null.
     */
    fun getContainerMembers(
        containerId: Long,
        page: Int,
        restCallback: RestCallback<List<User>>
    )

    fun getContainerMembers(
        containerId: Long,
        search: String?,
        page: Int,
        restCallback: RestCallback<List<User>>
    )
}
