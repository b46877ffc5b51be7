/*
 * Asks the server whether another meeting request may go to a recipient and reports the answer
 * through an OnMeetingLimit callback. When the pending limit is hit, it also shows a single popup.
 * The builder field marks that popup as open, and the popup's dismiss and cancel listeners clear
 * it. The shared instance is whichever object was constructed last.
 */
package com.zenredor.menu.meetings;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import at.intros.api.RestCallback;
import at.intros.api.models.MeetingAvailable;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

/**
 * Util class for meetings related things
 *
 */
public class MeetingUtil {

    private static MeetingUtil instance;
    /**
     * Non-null while a limit popup from an earlier check is still open; set back to null when that
     * popup is dismissed or cancelled.
     */
    AlertDialog.Builder builder;

    public MeetingUtil() {
        // Each construction replaces the shared instance. getInstance returns null until one has
        // been built, and the newest one after that.
        instance = this;
    }

    public static MeetingUtil getInstance() {
        return instance;
    }

    /**
     * Checks whether an additional meeting request may be sent and reports the result to the callback;
     * shows a popup when the pending limit is hit.
     * @param meetingContainerId
     * @param reciepientId
     */
    public void checkMeetingLimit(final Activity activity, long meetingContainerId, String reciepientId, final OnMeetingLimit callback) {
        RetrofitApiWrapper.getInstance().getMeetingAvailability(meetingContainerId, reciepientId, new RestCallback<MeetingAvailable>() {

            @Override
            public void onSuccess(MeetingAvailable result) {
                if (result.getPendingLimitHit()) {
                    // show error
                    if (builder != null) return;

                    // Reached only when no popup is open. A second hit while one is showing
                    // returns above without calling either callback method.
                    builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogPopupStyle));
                    builder.setTitle(App.data.getTranslation().pendingMeetingsLimitReachedPopupTitle);
                    builder.setMessage(App.data.getTranslation().pendingMeetingsLimitReachedPopupText);
                    builder.setPositiveButton(App.data.getTranslation().utilOk, null);

                    // Dismiss and cancel both clear the marker, so the next limit hit can show a
                    // popup again.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            builder = null;
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            builder = null;
                        }
                    });
                    builder.show();
                    // The hit callback runs right after the popup is shown, not when the user
                    // closes it.
                    callback.onMeetingLimitHit();
                } else {
                    callback.onMeetingLimitNotHit();
                    return;
                }
            }

            // Without an answer the request screen still opens; the server checks the limit when
            // the request is sent.
            @Override
            public void onError(int code, String errorMessage) {
                callback.onMeetingLimitNotHit();
            }

            @Override
            public void onNetworkError(Throwable error) {
                callback.onMeetingLimitNotHit();
            }
        });
    }

    public interface OnMeetingLimit {
        void onMeetingLimitHit();
        void onMeetingLimitNotHit();
    }
}
