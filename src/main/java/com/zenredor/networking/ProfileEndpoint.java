/*
 * Sends a phone number update for the logged-in user. On success it replaces the app's user with
 * the returned one before posting ProfilePhoneNumberUpdatedEvent. Failures post ApiCallFailedEvent
 * with TAG_UPDATE_PHONE_NUMBER.
 */
package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.UserLogged;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ProfilePhoneNumberUpdatedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;

public class ProfileEndpoint {

    public static final String TAG_UPDATE_PHONE_NUMBER = "TAG_UPDATE_PHONE_NUMBER";
    public static final String TAG_GET_THING_CONTACT_INFO = "TAG_GET_THING_CONTACT_INFO";

    /**
     * Update phone number
     */
    public static void updatePhoneNumber(String phone) {

        //can't proceed without user and container
        if(App.data.getUser() == null) return;
        // The container is checked even though only the phone number is sent. Without a user and a
        // container the method returns with no request and no event.
        if(App.data.getContainer() == null) return;

        RetrofitApiWrapper.getInstance().updatePhoneNumber(phone, new RestCallback<UserLogged>() {

            @Override
            public void onSuccess(UserLogged response) {
                // The user is replaced before the event is posted, so subscribers reading the user
                // from App see the updated number.
                App.getInstance().setUser(response);
                EventBus.getDefault().post(new ProfilePhoneNumberUpdatedEvent());
            }

            @Override
            public void onError(int returnCode, String text) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_UPDATE_PHONE_NUMBER));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_UPDATE_PHONE_NUMBER));
            }
        });
    }
}
