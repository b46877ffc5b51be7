/*
 * Sends like, dislike and meeting-didn't-happen ratings for either a meeting request or a session,
 * and loads extended feedback items, reporting results through the default EventBus. The three
 * convenience methods only pick a numeric rating and route to sendMeetingRating or
 * sendSessionRating according to the isMeetingRequestId flag. Meeting ratings sent through them
 * always get an empty extended-ratings list. Both send methods need a logged-in user and echo the
 * sent rating back in RatingSavedEvent.
 */
package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.ExtendedFeedbackItem;
import at.intros.api.models.MessageReturn;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.RatingFailedEvent;
import com.zenredor.eventbus.RatingSavedEvent;
import com.zenredor.eventbus.feedback.ExtendedFeedbackItemsLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RatingsEndpoint {

    /**
     * Numeric values sent to the server: dislike is 1, like is 2, and meeting didn't happen is 0.
     */
    public static final int RATING_VALUE_DISLIKE = 1;
    public static final int RATING_VALUE_LIKE = 2;
    public static final int RATING_VALUE_MEETING_DIDNT_HAPPEN = 0;

    public static final String TAG_SAVE_RATING = "TAG_SAVE_RATING";
    public static final String TAG_GET_EXTENDED_FEEDBACK_ITEMS = "TAG_GET_EXTENDED_FEEDBACK_ITEMS";

    /**
     * Save liked rating
     */
    public static void sendRatingLiked(String appointmentOrSessionId, boolean isMeetingRequestId) {
        // For example, sendRatingLiked("42", true) calls sendMeetingRating("42", 2, empty list),
        // while sendRatingLiked("42", false) calls sendSessionRating("42", 2).
        if(isMeetingRequestId) sendMeetingRating(appointmentOrSessionId, RATING_VALUE_LIKE, Collections.<Integer>emptyList());
        else sendSessionRating(appointmentOrSessionId, RATING_VALUE_LIKE);
    }

    /**
     * Save disliked rating
     */
    public static void sendRatingDisliked(String appointmentOrSessionId,boolean isMeetingRequestId) {
        if(isMeetingRequestId) sendMeetingRating(appointmentOrSessionId, RATING_VALUE_DISLIKE, Collections.<Integer>emptyList());
        else sendSessionRating(appointmentOrSessionId, RATING_VALUE_DISLIKE);
    }

    /**
     * Save Meeting didn't happen rating
     */
    public static void sendRatingMeetingDidntHappen(String appointmentOrSessionId,boolean isMeetingRequestId) {
        if(isMeetingRequestId) sendMeetingRating(appointmentOrSessionId, RATING_VALUE_MEETING_DIDNT_HAPPEN, Collections.<Integer>emptyList());
        else sendSessionRating(appointmentOrSessionId, RATING_VALUE_MEETING_DIDNT_HAPPEN);
    }

    /**
     * Send meeting rating
     */
    public static void sendMeetingRating(final String appointmentId, final int rating, List<Integer> extendedRatings) {

        //can't proceed without user
        if(App.data.getUser() == null) return;

        // The rating parameter is final so the callback can return it in RatingSavedEvent, telling
        // subscribers which value was stored. extendedRatings is passed through unchanged.
        RetrofitApiWrapper.getInstance().sendMeetingRating(appointmentId, App.getCurrentUserId(), rating, extendedRatings,
                new RestCallback<MessageReturn>() {

            @Override
            public void onSuccess(MessageReturn response) {
                EventBus.getDefault().post(new RatingSavedEvent(rating));
            }

            @Override
            public void onError(int returnCode, String text) {
                // A server error posts RatingFailedEvent with no tag, while a network error posts
                // ApiCallFailedEvent with TAG_SAVE_RATING. Subscribers must handle both event
                // types to catch every failure.
                EventBus.getDefault().post(new RatingFailedEvent());
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SAVE_RATING));
            }
        });
    }

    /**
     * Send session rating
     */
    public static void sendSessionRating(final String sessionId, final int rating) {

        //can't proceed without user
        if(App.data.getUser() == null) return;

        // Session ratings carry no extended ratings. Otherwise the events posted mirror those of
        // sendMeetingRating exactly.
        RetrofitApiWrapper.getInstance().sendSessionRating(sessionId, App.getCurrentUserId(), rating,
                new RestCallback<MessageReturn>() {

                    @Override
                    public void onSuccess(MessageReturn response) {
                        EventBus.getDefault().post(new RatingSavedEvent(rating));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new RatingFailedEvent());
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SAVE_RATING));
                    }
                });
    }

    /**
     * Get extended feedback items
     */
    public static void getExtendedFeedbackItems(Collection<String> tags) {

        //can't proceed without user
        if(App.data.getUser() == null) return;

        // The user's type id is sent here as a String, while getOnboardingMetadata passes it
        // unconverted. The container id comes from the user, and only the user is checked
        // beforehand.
        RetrofitApiWrapper.getInstance().getExtendedFeedbackItems(App.data.getUser().getCurrentContainerId(),
                String.valueOf(App.data.getUser().getTypeId()), tags,
                new RestCallback<List<ExtendedFeedbackItem>>() {

                    @Override
                    public void onSuccess(List<ExtendedFeedbackItem> response) {
                        // The items go straight into the event without being cached, and the tags
                        // passed in are not echoed back.
                        EventBus.getDefault().post(new ExtendedFeedbackItemsLoadedEvent(response));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_EXTENDED_FEEDBACK_ITEMS));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_EXTENDED_FEEDBACK_ITEMS));
                    }

                });
    }
}
