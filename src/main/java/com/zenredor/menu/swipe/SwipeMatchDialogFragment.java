/*
 * Shows a full-screen dialog after the user matches with another user. onCreateView reads the
 * matched user, the community id and an artificial flag from the arguments, fills in the
 * translated texts and asks the server whether a meeting can be requested, which sets the meeting
 * button's visibility. onResume posts a "yes" answer for that user in that community. The cancel
 * and meeting buttons report to an optional MatchDialogListener, while the message button sends
 * the suggested text as a chat message itself. show is overridden to add the dialog with state
 * loss allowed.
 */
package com.zenredor.menu.swipe;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import at.intros.api.RestCallback;
import at.intros.api.models.Answer;
import at.intros.api.models.MeetingAvailable;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

public class SwipeMatchDialogFragment extends DialogFragment {

    /**
     * Every callback receives the matched user from the arguments.
     */
    public interface MatchDialogListener {
        void onMatchDialogCancel(User user);

        void onMatchDialogMessage(User user);

        void onMatchDialogRequestMeeting(User user);
    }

    private MatchDialogListener mMatchDialogListener;
    private long userId = -1;
    /**
     * Stays 0 when the arguments lack "BUNDLE_COMMUNITY", because getLong defaults to 0.
     */
    private long community = 0;
    /**
     * Chooses the answer endpoint in onResume: postAnswerManual when true, postAnswer otherwise.
     */
    private boolean artificial;
    private User user;
    private TextView titleTv, subTitleTv;
    private EditText suggestedTv;
    private Button cancelBtn, messageBtn, mRequestMeetingBtn;
    private View buttonsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_match, container, false);
        // A missing bundle or a failed cast is caught here, leaving user null, which leads to the
        // error toast below.
        try {
            user = (User) getArguments().getSerializable("BUNDLE_USER");
            community = getArguments().getLong("BUNDLE_COMMUNITY");
            artificial = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleTv = view.findViewById(R.id.dialog_fragment_match_text2_tv);
        subTitleTv = view.findViewById(R.id.dialog_fragment_match_text3_tv);
        suggestedTv = view.findViewById(R.id.dialog_match_suggested_tv);
        messageBtn = view.findViewById(R.id.dialog_fragment_match_message_btn);
        cancelBtn = view.findViewById(R.id.dialog_fragment_match_cancel_btn);
        mRequestMeetingBtn = view.findViewById(R.id.dialog_fragment_match_request_meeting_btn);
        buttonsContainer = view.findViewById(R.id.buttons_container);

        UIUtils.setBackgroundDrawableSpecialGlobalTint(buttonsContainer);
        UIUtils.setBackgroundDrawableGlobalTint(messageBtn);
        UIUtils.setBackgroundDrawableGlobalTint(cancelBtn);
        UIUtils.setBackgroundDrawableGlobalTint(mRequestMeetingBtn);

        FontContainer.setFont(App.latoBold, titleTv, messageBtn, cancelBtn, mRequestMeetingBtn);
        FontContainer.setFont(App.latoRegular, subTitleTv, suggestedTv);

        titleTv.setText(App.data.getTranslation().matchCongratulationsText);
        cancelBtn.setText(App.data.getTranslation().matchKeepSwipingButtonTitle);
        messageBtn.setText(App.data.getTranslation().matchSendMessageButtonTitle);
        // The message button is hidden, not just disabled, when chat is off.
        messageBtn.setVisibility(App.data.isChatEnabled() ? View.VISIBLE : View.GONE);
        mRequestMeetingBtn.setText(App.data.getTranslation().meetingsNewMeetingRequestButton);

        if (user != null) {
            // The <NAME> placeholder is filled with the user's name, or with an empty string when
            // the name is null.
            suggestedTv.setText(App.data.getTranslation().matchHandshakeMsgFallback.replace("<NAME>", user.getName() == null ? "" : user.getName()));
        }

        // With no user, the view is returned with no click listeners, so its buttons do nothing,
        // and onResume also returns early.
        if (user == null) {
            Toast.makeText(getActivity(), App.data.getTranslation().errorUnknownError, Toast.LENGTH_SHORT).show();
            return view;
        }

        // As with the handshake text above, a null name is replaced with an empty string.
        String mutualInterestText = App.data.getTranslation().matchMutualInterestText.replace("<NAME>", user.getName() == null ? "" : user.getName());
        subTitleTv.setText(mutualInterestText);
        suggestedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Determine if we want to show the meeting button - by meetingAvailable
        getMeetingAvailability();

        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the trimmed, user-editable suggested text with the matched user's id for
                // both id arguments; every result is ignored, and the dialog is dismissed at once
                // without waiting.
                RetrofitApiWrapper.getInstance().postChatMessagesCall(user.getId().intValue(), user.getId().intValue(), suggestedTv.getText().toString().trim(), new RestCallback<MessageReturn>() {
                    @Override
                    public void onSuccess(MessageReturn messageReturn) {
                    }

                    @Override
                    public void onError(int code, String error) {
                    }

                    @Override
                    public void onNetworkError(Throwable t) {
                    }
                });
                dismiss();
            }
        });


        // The listener is notified first and the dialog is dismissed after, while cancel dismisses
        // first; with no listener set, both buttons only dismiss.
        mRequestMeetingBtn.setOnClickListener(v -> {
            if (mMatchDialogListener != null) {
                mMatchDialogListener.onMatchDialogRequestMeeting(user);
            }
            dismiss();
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (mMatchDialogListener != null) {
                    mMatchDialogListener.onMatchDialogCancel(user);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with the translucent, title-less fullscreen theme draws the dialog over
        // the whole screen without a frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (user == null) {
            return;
        }

        // Runs on every resume, so the "yes" answer is posted again each time the dialog comes
        // back to the foreground.
        if (artificial) {
            RetrofitApiWrapper.getInstance().postAnswerManual(community, "yes", user.getId().intValue(), new RestCallback<Answer>() {
                @Override
                public void onSuccess(Answer answer) {
                }

                @Override
                public void onError(int code, String error) {
                    // Only errors are logged; success and network failures are ignored.
                    Log.e(com.zenredor.util.model.User.TAG, error);
                }

                @Override
                public void onNetworkError(Throwable t) {
                }
            });
        } else {
            RetrofitApiWrapper.getInstance().postAnswer(community, "yes", user.getId().intValue(), new RestCallback<Answer>() {
                @Override
                public void onSuccess(Answer answer) {
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(com.zenredor.util.model.User.TAG, error);
                }

                @Override
                public void onNetworkError(Throwable t) {
                }
            });
        }
    }

    private void getMeetingAvailability() {
        // Determine if we should show the button, check if meetingAvailable = true and if the user can meet
        RetrofitApiWrapper.getInstance().getMeetingAvailability(user.getId().intValue(), null, new RestCallback<MeetingAvailable>() {
            @Override
            public void onSuccess(MeetingAvailable value) {
                // The button is shown only when the server reports a meeting as available and the
                // user's canMeet is exactly 1; on an error or network failure its visibility stays
                // as the layout set it.
                if (value.getMeetingAvailable() && user.getCanMeet() == 1) {
                    mRequestMeetingBtn.setVisibility(View.VISIBLE);
                } else {
                    mRequestMeetingBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String error) {
            }

            @Override
            public void onNetworkError(Throwable t) {

            }
        });
    }


    /**
     * Must be called before the user taps a button to receive callbacks.
     */
    public void setMatchDialogListener(MatchDialogListener mMatchDialogListener) {
        this.mMatchDialogListener = mMatchDialogListener;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // commitAllowingStateLoss lets the dialog be added after the activity saved its state,
        // where commit would throw IllegalStateException; any other exception is caught and
        // printed, so show never throws.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
