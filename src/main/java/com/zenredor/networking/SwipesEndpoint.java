/*
 * Records and undoes yes/no swipe answers on things in the user's current container, posting
 * results to the default EventBus. Every method returns false without making a request when
 * App.data lacks a user or a container. It returns true once the request is handed to
 * RetrofitApiWrapper, which says nothing about whether the request will succeed. Success events
 * carry the thingId captured by the final parameter. Failures post ApiCallFailedEvent with
 * TAG_POST_SWIPE for answers or TAG_REMOVE_SWIPE for undos, using the same tag for both
 * directions.
 */
package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.Answer;
import at.intros.api.models.MessageReturn;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.swipe.SwipeRemovedEvent;
import com.zenredor.eventbus.swipe.SwipeSuccessfulEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;

public class SwipesEndpoint {

    public static final String TAG_POST_SWIPE = "TAG_POST_SWIPE";
    public static final String TAG_REMOVE_SWIPE = "TAG_REMOVE_SWIPE";

    /**
     * Undo an interested swipe
     */
    public static boolean removeInterestedSwipe(final int thingId) {

        //can't proceed without user
        if(App.data.getUser() == null) return false;

        //can't proceed without container
        if(App.data.getContainer() == null) return false;

        // The container id is taken from the user even though the method also requires
        // App.data.getContainer(). The current user id is sent too, unlike postAnswer below.
        RetrofitApiWrapper.getInstance().removeSwipe(App.data.getUser().getCurrentContainerId(), App.getCurrentUserId(), thingId,
                new RestCallback<MessageReturn>() {

                    @Override
                    public void onSuccess(MessageReturn response) {
                        // Both undo methods post the same SwipeRemovedEvent carrying only the
                        // thingId, so subscribers cannot tell an undone interested swipe from an
                        // undone skip.
                        EventBus.getDefault().post(new SwipeRemovedEvent(thingId));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
                    }
                });

        return true;
    }

    /**
     * Undo a not interested (skipped) swipe
     */
    public static boolean removeSkipSwipe(final int thingId) {

        //can't proceed without user
        if(App.data.getUser() == null) return false;

        //can't proceed without container
        if(App.data.getContainer() == null) return false;

        // Calls removeSkippedSwipe instead of removeSwipe. The guards, return values and events
        // match removeInterestedSwipe.
        RetrofitApiWrapper.getInstance().removeSkippedSwipe(App.data.getUser().getCurrentContainerId(), App.getCurrentUserId(), thingId,
                new RestCallback<MessageReturn>() {

                    @Override
                    public void onSuccess(MessageReturn response) {
                        EventBus.getDefault().post(new SwipeRemovedEvent(thingId));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_REMOVE_SWIPE));
                    }
                });

        return true;
    }

    /**
     * Swipe Interested yes
     */
    public static boolean swipeInterested(final int thingId) {

        //can't proceed without user
        if(App.data.getUser() == null) return false;

        //can't proceed without container
        if(App.data.getContainer() == null) return false;

        // The answer is the literal string "yes", and only the container and thing are passed,
        // with no user id. The returned Answer is ignored.
        RetrofitApiWrapper.getInstance().postAnswer(App.data.getUser().getCurrentContainerId(), "yes", thingId,
                new RestCallback<Answer>() {

                    @Override
                    public void onSuccess(Answer answer) {
                        // The true flag marks an interested swipe; swipeSkipped posts the same
                        // event with false.
                        EventBus.getDefault().post(new SwipeSuccessfulEvent(thingId, true));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
                    }
                });

        return true;
    }

    /**
     * Swipe Not Interested
     */
    public static boolean swipeSkipped(final int thingId) {

        //can't proceed without user
        if(App.data.getUser() == null) return false;

        //can't proceed without container
        if(App.data.getContainer() == null) return false;

        // Same request as swipeInterested but with "no", so a skip and an interested swipe differ
        // only in this string and the event flag.
        RetrofitApiWrapper.getInstance().postAnswer(App.data.getUser().getCurrentContainerId(), "no", thingId,
                new RestCallback<Answer>() {

                    @Override
                    public void onSuccess(Answer answer) {
                        EventBus.getDefault().post(new SwipeSuccessfulEvent(thingId, false));
                    }

                    @Override
                    public void onError(int returnCode, String text) {
                        // Failures share TAG_POST_SWIPE with swipeInterested, so the tag does not
                        // say which answer failed.
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_POST_SWIPE));
                    }
                });

        return true;
    }
}
