/*
 * Wraps the onboarding and contact-sharing REST calls for the current user in static methods. Each
 * method checks local session state, hands the request to the RetrofitApiWrapper singleton and
 * reports the outcome only through the default EventBus. Each method returns early when App.data
 * has no user, and several also need a container; in that case no request is made and no event is
 * posted. Success posts a call-specific event, sometimes after caching the response in App.data.
 * Any server or network failure posts ApiCallFailedEvent carrying one of the TAG constants below,
 * so callers must listen for these events to see results.
 */
package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.ContactSharing;
import at.intros.api.models.ContactSharingInfo;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.OnboardingMetadata;
import at.intros.api.models.OnboardingMetadataValue;
import at.intros.api.models.contactsharing.ContactSharingResponse;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoReceivedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.eventbus.onboarding.MetadataLoadedEvent;
import com.zenredor.eventbus.onboarding.MetadataValuesLoadedEvent;
import com.zenredor.eventbus.onboarding.UserMetadataSavedEvent;
import com.zenredor.eventbus.onboarding.UserMetadataValuesLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OnboardingMetadataEndpoint {

    /**
     * Tags placed in ApiCallFailedEvent to identify which request failed. TAG_GET_CONTACT_SHARING
     * is used by both getContactSharingInfo and getContainerConfig.
     */
    public static final String TAG_GET_METADATA = "TAG_GET_METADATA";
    public static final String TAG_GET_METADATA_VALUES = "TAG_GET_METADATA_VALUES";
    public static final String TAG_PUT_USER_METADATA_VALUES = "TAG_PUT_USER_METADATA_VALUES";
    public static final String TAG_GET_USER_METADATA_VALUES = "TAG_GET_USER_METADATA_VALUES";
    public static final String TAG_DELETE_USER_METADATA_VALUES = "TAG_DELETE_USER_METADATA_VALUES";
    public static final String TAG_GET_CONTACT_SHARING = "TAG_GET_CONTACT_SHARING";
    public static final String TAG_SET_CONTACT_SHARING = "TAG_SET_CONTACT_SHARING";

    /**
     * Get metadata for current container & type
     */
    public static boolean getOnboardingMetadata() {

        //can't proceed without these
        if(App.data.getUser() == null) return false;

        // Container and type both come from the user object, not from App.data.getContainer(), so
        // this call needs only a logged-in user. The true returned below means the request was
        // handed off, not that it succeeded. False means there is no user, and no event will
        // follow.
        RetrofitApiWrapper.getInstance().getOnboardingMetadata(App.data.getUser().getCurrentContainerId(), App.data.getUser().getTypeId(),
                new RestCallback<List<OnboardingMetadata>>() {

            @Override
            public void onSuccess(List<OnboardingMetadata> response) {
                // The list is cached in App.data before the event is posted, so
                // MetadataLoadedEvent subscribers can read it from the cache. The event itself
                // carries no data.
                App.data.setCachedOnboardingMetadata(response);
                EventBus.getDefault().post(new MetadataLoadedEvent());
            }

            @Override
            public void onError(int returnCode, String text) {
                // The server's return code and text are dropped, so a rejected request and a
                // network failure look identical to subscribers.
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA));
            }
        });

        return true;
    }

    /**
     * Get metadata values for selected metadata id
     */
    public static void getMetadataValues(final int metadataId) {

        //can't proceed without these
        if(App.data.getUser() == null) return;
        // Unlike getOnboardingMetadata, this needs a container, because the container's own id is
        // sent with the request rather than the user's current container id.
        if(App.data.getContainer() == null) return;

        RetrofitApiWrapper.getInstance().getMetadataValues(metadataId, App.data.getContainer().getId(),
                new RestCallback<List<OnboardingMetadataValue>>() {

            @Override
            public void onSuccess(List<OnboardingMetadataValue> response) {
                // Values are stored under the metadataId captured from the call, which is why the
                // parameter is final. The posted event does not say which id loaded, so
                // subscribers look up the id they asked for.
                App.data.setMetadataValues(metadataId, response);
                EventBus.getDefault().post(new MetadataValuesLoadedEvent());
            }

            @Override
            public void onError(int returnCode, String text) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA_VALUES));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA_VALUES));
            }
        });
    }

    /**
     * Set user metadata values
     */
    public static void setUserMetadataValues(int metadataId, List<String> values, boolean single) {

        //can't proceed without these
        if(App.data.getUser() == null) return;

        // One callback serves both the single-value and multi-value requests below, so both post
        // the same success event and the same failure tag.
        RestCallback callback = new RestCallback<MessageReturn>() {

            @Override
            public void onSuccess(MessageReturn response) {
                EventBus.getDefault().post(new UserMetadataSavedEvent());
            }

            @Override
            public void onError(int returnCode, String text) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_PUT_USER_METADATA_VALUES));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_PUT_USER_METADATA_VALUES));
            }

        };

        // When single is true only values.get(0) is sent and further entries are ignored; for
        // example, values ["a","b"] with single true sends just "a". An empty list then throws
        // IndexOutOfBoundsException before any request is made.
        if(single) {
            RetrofitApiWrapper.getInstance().setUserMetadataSingleValue(App.getCurrentUserId(), metadataId, values.get(0), callback);
        } else {
            RetrofitApiWrapper.getInstance().setUserMetadataValues(App.getCurrentUserId(), metadataId, values, callback);
        }
    }

    /**
     * Delete user metadata
     */
    public static void deleteUserMetadataValues(int metadataId) {

        //can't proceed without user
        if(App.data.getUser() == null) return;

        RetrofitApiWrapper.getInstance().deleteUserMetadataValues(App.getCurrentUserId(), metadataId,
                new RestCallback<MessageReturn>() {

            @Override
            public void onSuccess(MessageReturn response) {
                // Deletion reuses UserMetadataSavedEvent, so subscribers see the same success
                // event for a save and a delete. Only the failure tag differs.
                EventBus.getDefault().post(new UserMetadataSavedEvent());
            }

            @Override
            public void onError(int returnCode, String text) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_DELETE_USER_METADATA_VALUES));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_DELETE_USER_METADATA_VALUES));
            }
        });
    }

    /**
     * Get user metadata values
     */
    public static void getUserMetadataValues(int metadataId) {

        //can't proceed without user
        if(App.data.getUser() == null) return;

        RetrofitApiWrapper.getInstance().getUserMetadataValues(App.getCurrentUserId(), metadataId,
                new RestCallback<List<String>>() {

            @Override
            public void onSuccess(List<String> response) {
                // The returned values go straight into the event and are not cached in App.data,
                // unlike the metadata definitions.
                EventBus.getDefault().post(new UserMetadataValuesLoadedEvent(response));
            }

            @Override
            public void onError(int returnCode, String text) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_USER_METADATA_VALUES));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_USER_METADATA_VALUES));
            }
        });
    }

    /**
     * Set contact sharing info
     */
    public static void setContactSharingInfo(ContactSharing info) {

        //can't proceed without these
        if(App.data.getUser() == null) return;
        if(App.data.getContainer() == null) return;

        // The container id is read through App.getCurrentContainerId() while the guard checks
        // App.data.getContainer(). The String response is ignored, and only
        // ContactSharingInfoSavedEvent is posted.
        RetrofitApiWrapper.getInstance().setContactSharingInfo(App.getCurrentContainerId(), info,
                new RestCallback<String>() {

                    @Override
                    public void onSuccess(String response) {
                        EventBus.getDefault().post(new ContactSharingInfoSavedEvent());
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SET_CONTACT_SHARING));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SET_CONTACT_SHARING));
                    }
                });
    }

    /**
     * Get contact sharing info
     */
    public static void getContactSharingInfo() {

        //can't proceed without these
        if(App.data.getUser() == null) return;
        if(App.data.getContainer() == null) return;

        RetrofitApiWrapper.getInstance().getContactSharingInfo(App.getCurrentContainerId(),
                new RestCallback<ContactSharingInfo>() {

                    @Override
                    public void onSuccess(ContactSharingInfo response) {
                        // The response travels inside the event and is not cached anywhere.
                        EventBus.getDefault().post(new ContactSharingInfoReceivedEvent(response));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
                    }
                });
    }

    /**
     * Get contact sharing settings
     */
    public static void getContainerConfig() {

        //can't proceed without these
        if(App.data.getUser() == null) return;
        if(App.data.getContainer() == null) return;

        // Spaces are stripped from the container name to form the request argument; for example,
        // "Spring Fair 2" becomes "SpringFair2". Only the space character is removed, not tabs or
        // other whitespace.
        RetrofitApiWrapper.getInstance().getContainerConfig(App.getCurrentContainerName().replace(" ", ""),
                new RestCallback<ContactSharingResponse>() {

                    @Override
                    public void onSuccess(ContactSharingResponse response) {
                        EventBus.getDefault().post(new ContactSharingSettingsReceivedEvent(response));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        // Failures reuse TAG_GET_CONTACT_SHARING, so by tag alone a subscriber
                        // cannot tell a failed config load from a failed getContactSharingInfo.
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
                    }
                });
    }
}
