/*
 * Fetches a virtual meeting's details and reports the result over EventBus instead of returning
 * it. Success posts VirtualMeetingInfoLoadedEvent, and any failure posts ApiCallFailedEvent tagged
 * TAG_GET_VIRTUAL_MEETING_INFO.
 */
package com.zenredor.networking;

import at.intros.api.RestCallback;
import at.intros.api.models.VirtualMeetingInfo;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.VirtualMeetingInfoLoadedEvent;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;

public class MeetingEndpoint {

    public static final String TAG_GET_VIRTUAL_MEETING_INFO = "TAG_GET_VIRTUAL_MEETING_INFO";

    public static void getVirtualMeetingInfo(final String meetingId) {
        // Without a stored user, no request is made and no event is posted, so callers get no
        // reply.
        if (App.data.getUser() == null) {
            return;
        }

        RetrofitApiWrapper.getInstance().getVirtualMeetingInfo(meetingId, new RestCallback<VirtualMeetingInfo>() {
            @Override
            public void onSuccess(VirtualMeetingInfo virtualMeetingInfo) {
                // The requested meetingId is passed back alongside the returned id and URL, so
                // subscribers can match the reply to their request.
                EventBus.getDefault().post(new VirtualMeetingInfoLoadedEvent(meetingId,
                        virtualMeetingInfo.getVirtualMeetingId(),
                        virtualMeetingInfo.getVirtualMeetingUrl()));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_VIRTUAL_MEETING_INFO));
            }

            @Override
            public void onNetworkError(Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_VIRTUAL_MEETING_INFO));
            }
        });
    }
}
