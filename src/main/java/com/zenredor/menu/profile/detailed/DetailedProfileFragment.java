/*
 * Shows a full profile card for another user and offers swipe answers, messaging or meeting
 * actions depending on how the two users are connected. initResources binds the views and renders
 * any user passed in the arguments. It then starts three requests: meeting availability toggles
 * the request-meeting button, and the connection status picks the bottom button group before
 * re-rendering. updateViews is the single render path: it stores the user, fills texts, builds the
 * meeting panel from meetingToDisplay and hides the loading overlay. getUser and getMeeting feed
 * it. Accept and decline post an answer, broadcast a deletion to the recommendation list, pop the
 * screen and notify the answer listener 200 ms later.
 */
package com.zenredor.menu.profile.detailed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.models.Answer;
import at.intros.api.models.Connection;
import at.intros.api.models.ConnectionStatus;
import at.intros.api.models.Meeting;
import at.intros.api.models.MeetingAvailable;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.ScrollDisabledListView;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.RTMListAdapter;
import com.zenredor.util.controllers.ProfileViewController;
import com.zenredor.util.model.Community;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the match dialog it opens in onAccept, and is handed to
 * ProfileViewController as the delete-match callback; the views it uses live in the layout
 * returned by getLayoutResource.
 */
public class DetailedProfileFragment extends BaseFragmentNew implements SwipeMatchDialogFragment.MatchDialogListener, ProfileViewController.DeleteMatchInterface {

	private static final String TAG = DetailedProfileFragment.class.getSimpleName();
	/**
	 * Read from the "BUNDLE_COMMUNITY" argument; accept and decline need it for the community id
	 * and only hide the swipe buttons when it is null.
	 */
	private Community community;
	/**
	 * Starts as the "BUNDLE_USER" argument and is overwritten on every updateViews call, including
	 * with null, so click handlers check it before use.
	 */
	private User user;
	/**
	 * Read from "USER_ID"; it stays 0 when the key is absent, and every request in this class
	 * (availability, connection, user, meetings) is keyed by it.
	 */
	private long userId;
	private RTMListAdapter rtmListAdapter;
	/**
	 * First meeting returned by getMeeting; null hides the meeting panel in updateViews.
	 */
	private Meeting meetingToDisplay;
	private MeetingAvailable availability;
	/**
	 * Loading overlay, shown only when no user argument was passed and hidden at the end of a
	 * render with a non-null user.
	 */
	private FrameLayout loadingFl;

	private FrameLayout profileView;

	ProgressBar strengthPb;
	TextView strengthTv;
	TextView strengthExplainTv;
	private TextView connectionsNumberTv;
	private TextView skillsNumberTv;
	private TextView locationTv;
	private TextView connectionsHeaderTv;
	private TextView skillsHeaderTv;
	private TextView nameTv;
	private Button connectOnLinkedInBtn;
	private Button mSendMessageBtn;

	private FrameLayout mGripFl;
	private LinearLayout mGripLl;
	private ProgressBar mGripProgressBar;

	/* Toolbar stuff */
	private Toolbar toolbar;
	private TextView mReasonToMeetTv;
	private TextView mRTMCountTv;
	private ImageView closeBtn;

	private View mBelowDivier;

	private FrameLayout swipeButtonsFl;
	private FrameLayout mAlreadySwipedButtonFl;
	private FrameLayout mSendMessageFl;
	private LinearLayout mRtmLl;
	private ScrollView scrollView;
	private Button mRequestMeetingButton;
	private Button acceptBtn;
	private Button declineBtn;
	private Button mAlreadySwipedButton;

	private LinearLayout connectOnLinkedParentFl;
	private LinearLayout mProfileIndustryLl;
	private LinearLayout mProfileCategoryLl;
	private ProgressBar connectPb;
	private ScrollDisabledListView mRTMLv;

	private ImageView profileImgIv;
	private TextView mSummaryTitleTv;
	private TextView mSummaryDescriptionTv;
	private TextView mIndustryTitleTv;
	private TextView mIndustryValueTv;
	private TextView mProfileCategoryTitleTv;
	private TextView mProfileCategoryValueTv;
	private TextView mHeadlineTitleTv;
	private TextView mHeadlineDescriptionTv;
	private TextView mGripTitleTv;
	private TextView jobsHeaderTv;

	/**
	 * Starts true, so initResources hides the toolbar unless the "BUNDLE_SHOW_TOOLBAR" argument
	 * turns it back on.
	 */
	private boolean shouldShowToolbar = true;

	/* Meeting */
	private FrameLayout mMeetingFl;
	private TextView mMeetingHeaderTv;
	private TextView mMeetingDateTv;
	private TextView mMeetingTimeTv;
	private TextView mMeetingLocationTv;
	private TextView mMeetingCommentTv;
	private Button mMeetingNegativeButton;
	private Button mMeetingPositiveButton;

	private boolean showSwipeButtons = false;
	private boolean mShowAlreadySwipedButton = false;
	/**
	 * Connection status from getConnectionToUser; it is null until that request succeeds, so
	 * earlier renders hand null to initRemoveHandshakeButton.
	 */
	private ConnectionStatus mBottomButtonsType;

	/**
	 * Called from onDetach, so the owner learns when this fragment leaves its activity whichever
	 * way it was closed.
	 */
	public interface DetailedProfileInterface {
		void onDetailedProfileFragmentDismissed();
	}

	private DetailedProfileAnswerListener mDetailedProfileAnswerListener;

	/**
	 * Receives true after an accept and false after a decline, once the 200 ms delay in dismiss
	 * has passed.
	 */
	public interface DetailedProfileAnswerListener {
		void onAnswer(boolean didAccept);
	}

	@Override
	protected void bindView(View view) {

	}

	@Override
	public int getLayoutResource() {
		return R.layout.detailed_layout_card;
	}

	/**
	 * Binds views and listeners, renders the argument user and starts the remote requests;
	 * getArguments() must be non-null because it is read without a check.
	 */
	@Override
	public void initResources(View v) {
		setHasOptionsMenu(false);
		toolbar = v.findViewById(R.id.toolbar);
		// The two leading spaces pad the title away from the close button's edge of the toolbar.
		toolbar.setTitle("  " + App.data.getTranslation().profileTitle);
		// Takes the toolbar's second child as the title; getChildAt returns null when there is no
		// such child, which the check covers, but the cast assumes that child is a TextView.
		TextView title = (TextView) toolbar.getChildAt(1);
		if (title != null)
			FontContainer.setFont(App.latoBold, title);
		closeBtn = toolbar.findViewById(R.id.toolbar_close_ibtn);
		loadingFl = v.findViewById(R.id.loading_animation_fl);
		// The overlay stays up only when the profile must still be fetched; with a user argument
		// the card renders at once below.
		if (getArguments().getSerializable("BUNDLE_USER") == null) loadingFl.setVisibility(View.VISIBLE);

		// buttons
		swipeButtonsFl = v.findViewById(R.id.swipe_buttons_fl);
		mAlreadySwipedButtonFl = v.findViewById(R.id.already_swiped_fl);
		mSendMessageFl = v.findViewById(R.id.send_message_fl);
		acceptBtn = v.findViewById(R.id.swipe_accept_ibtn);
		declineBtn = v.findViewById(R.id.swipe_decline_ibtn);
		mSendMessageBtn = v.findViewById(R.id.send_message_button);
		mAlreadySwipedButton = v.findViewById(R.id.already_swiped_button);
		mRequestMeetingButton =
			(Button) v.findViewById(R.id.layout_card_request_meeting_btn);
		scrollView = v.findViewById(R.id.layout_card_sv);

		// All three bottom groups start hidden; applyBottomButtons shows one of them once the
		// connection status arrives.
		swipeButtonsFl.setVisibility(View.GONE);
		mAlreadySwipedButtonFl.setVisibility(View.GONE);
		mSendMessageFl.setVisibility(View.GONE);

		// display meeting if available
		mMeetingFl = v.findViewById(R.id.profile_meeting_layout_fl);
		mMeetingHeaderTv = v.findViewById(R.id.profile_meeting_header_tv);
		mMeetingDateTv = v.findViewById(R.id.profile_meeting_date_tv);
		mMeetingTimeTv = v.findViewById(R.id.profile_meeting_time_tv);
		mMeetingLocationTv = v.findViewById(R.id.profile_meeting_location_tv);
		mMeetingCommentTv = v.findViewById(R.id.profile_meeting_comment_tv);
		mMeetingPositiveButton = v.findViewById(R.id.profile_meeting_right_btn);
		mMeetingNegativeButton = v.findViewById(R.id.profile_meeting_left_btn);

		// buttons
		acceptBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccept();
			}
		});
		declineBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDecline();
			}
		});
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainFragmentActivity().popBackStack();
			}
		});

		if (getArguments().containsKey("USER_ID")) {
			userId = getArguments().getLong("USER_ID");
		}
		UIUtils.setListGlobalTint(scrollView);
		UIUtils.setBackgroundDrawableGlobalTint(acceptBtn);
		acceptBtn.setTextColor(Properties.getInstance().getGlobalColor());


		// Uses the userId read just above, so the argument must be read first or the request would
		// go out for id 0; errors leave the button as the layout had it.
		RetrofitApiWrapper.getInstance().getMeetingAvailability(userId, null, new RestCallback<MeetingAvailable>() {
			@Override
			public void onSuccess(MeetingAvailable meetingAvailable) {
				if (meetingAvailable.getMeetingAvailable())
					mRequestMeetingButton.setVisibility(View.VISIBLE);
				else mRequestMeetingButton.setVisibility(View.GONE);
			}

			@Override
			public void onError(int code, String message) {

			}

			@Override
			public void onNetworkError(Throwable throwable) {

			}
		});

		if (getArguments().containsKey("BUNDLE_COMMUNITY")) {
			this.community = (Community) getArguments().getSerializable("BUNDLE_COMMUNITY");
		}
		if (getArguments().containsKey("BUNDLE_USER")) {
			this.user = (User) getArguments().getSerializable("BUNDLE_USER");
		}
		// On success it stores the status, switches the bottom buttons and re-renders with the
		// current user field; if that field is null, updateViews returns early.
		RetrofitApiWrapper.getInstance().getConnectionToUser(App.getCurrentContainerId(), App.getCurrentUserId(), userId, new RestCallback<Connection>() {

			@Override
			public void onSuccess(Connection connection) {
				mBottomButtonsType = connection.getStatus();
				applyBottomButtons();
				updateViews(user);
			}

			@Override
			public void onError(int i, String s) {
				Log.d(TAG, s);
			}

			@Override
			public void onNetworkError(Throwable throwable) {

			}
		});

		profileImgIv = v.findViewById(R.id.include_profile_view_profile_img_iv);

		mBelowDivier = v.findViewById(R.id.below_buttons_divider_v);

		nameTv = v.findViewById(R.id.include_profile_view_fullname_tv);
		locationTv = v.findViewById(R.id.include_profile_view_location_tv);

		//rtm grip
		mGripProgressBar = v.findViewById(R.id.full_profile_progressbar);
		mGripFl = v.findViewById(R.id.full_profile_progressbar_fl);
		mGripLl = v.findViewById(R.id.profile_grip_layout_ll);

		connectOnLinkedParentFl = v.findViewById(R.id.layout_card_linkedin_fl);

		connectOnLinkedInBtn = v.findViewById(R.id.layout_card_connect_btn);
		connectOnLinkedInBtn.setText(App.data.getTranslation().conversationConnectOnLinkedIn);
		connectOnLinkedInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Opens meeting creation only after the meeting-limit check passes; a null meeting id
		// marks a new meeting, and a hit limit does nothing here.
		mRequestMeetingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user == null) return;
				MeetingUtil meetingUtil = App.getInstance().meetingUtil;
				MeetingUtil.getInstance().checkMeetingLimit(getActivity(), user.getId().intValue(), null, new MeetingUtil.OnMeetingLimit() {
					@Override
					public void onMeetingLimitNotHit() {
						CreateMeetingFragment cmf = new CreateMeetingFragment();
						Bundle args = new Bundle();
						args.putSerializable("user", user);
						args.putBoolean("reschedule", false);
						cmf.setArguments(args);
						// Refetching on dismissal lets a newly created meeting replace the request
						// button with the meeting panel.
						cmf.setListener(new CreateMeetingFragment.CreateMeetingDismissListener() {
							@Override
							public void didDismissMeetingCreation() {
								getMeeting();
							}
						});
						getMainFragmentActivity().addFragment(cmf, args, CreateMeetingFragment.class.getName(), "Right", "Right");
					}

					@Override
					public void onMeetingLimitHit() {

					}
				});

			}
		});

		// Does nothing until a user is loaded; otherwise it opens the chat for that user's id
		// narrowed to int.
		mSendMessageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user == null) return;
				MainFragmentActivity.getInstance().showChatDialog(user.getId().intValue(), false);

			}
		});

		profileView = v.findViewById(R.id.layout_card_swipecard_fl);
		// Scaling the camera distance by screen density keeps 3D rotations of the card at the same
		// perspective on every density.
		final float scale = getActivity().getResources().getDisplayMetrics().density;
		profileView.setCameraDistance(App.CARD_CAMERA_DISTANCE * (scale));


		//wef community
		LinearLayout wefLl = v.findViewById(R.id.layout_card_wef_ll);
		TextView wefTitleTv = v.findViewById(R.id.layout_card_wef_title_tv);
		TextView wefNationalityLblTv = v.findViewById(R.id.layout_card_wef_nationality_lbl_tv);
		TextView wefNationalityTv = v.findViewById(R.id.layout_card_wef_nationality_tv);
		TextView wefCouncilLblTv = v.findViewById(R.id.layout_card_wef_council_lbl_tv);
		TextView wefCouncilTv = v.findViewById(R.id.layout_card_wef_council_tv);
		TextView wefIndustryLblTv = v.findViewById(R.id.layout_card_wef_industry_lbl_tv);
		TextView wefIndustryTv = v.findViewById(R.id.layout_card_wef_industry_tv);
		// The block and its label views only get fonts below; nothing in this class makes it
		// visible again.
		wefLl.setVisibility(View.GONE);

		mHeadlineTitleTv = v.findViewById(R.id.profile_headline_title_tv);
		mHeadlineDescriptionTv = v.findViewById(R.id.profile_headline_description_tv);
		mGripTitleTv = v.findViewById(R.id.profile_grip_title_tv);

		mSummaryTitleTv = v.findViewById(R.id.profile_summary_title_tv);
		mSummaryDescriptionTv = v.findViewById(R.id.profile_summary_description_tv);

		connectionsHeaderTv = v.findViewById(R.id.layout_card_connections_label_tv);
		connectionsHeaderTv.setText(App.data.getTranslation().profileSectionHeaderCommonHandshakes);
		connectionsNumberTv = v.findViewById(R.id.layout_card_connections_number_tv);
		skillsHeaderTv = v.findViewById(R.id.layout_card_skills_label_tv);
		skillsHeaderTv.setText(App.data.getTranslation().profileSectionHeaderCommonCommunities);
		skillsNumberTv = v.findViewById(R.id.layout_card_skills_number_tv);

		mIndustryTitleTv = v.findViewById(R.id.profile_industry_title_tv);
		mIndustryValueTv = v.findViewById(R.id.profile_industry_value_tv);
		mProfileIndustryLl = v.findViewById(R.id.profile_industry_layout_ll);

		mProfileCategoryTitleTv = v.findViewById(R.id.profile_category_title_tv);
		mProfileCategoryValueTv = v.findViewById(R.id.profile_category_value_tv);
		mProfileCategoryLl = v.findViewById(R.id.profile_category_layout_ll);

		// Rtms
		mReasonToMeetTv = v.findViewById(R.id.profile_rtm_title_tv);
		mRTMCountTv = v.findViewById(R.id.profile_rtm_count_tv);
		mRtmLl = v.findViewById(R.id.profile_rtm_layout_ll);
		jobsHeaderTv = v.findViewById(R.id.layout_card_job_titles_header_tv);
		//rtm list
		mRTMLv = v.findViewById(R.id.profile_rtm_list_lv);
		rtmListAdapter = new RTMListAdapter(getContext(), "FullProfile");
		mRTMLv.setAdapter(rtmListAdapter);

		// Empties the name, location and jobs header before data arrives, then sets the fixed
		// section titles from the translation data.
		clearTexts();
		setTranslations();

		// font
		FontContainer.setFont(App.latoRegular, wefTitleTv, wefNationalityTv, wefCouncilTv, wefIndustryTv, strengthExplainTv,
			locationTv, skillsNumberTv, mHeadlineDescriptionTv, mSummaryDescriptionTv, mIndustryValueTv, mMeetingDateTv, mMeetingTimeTv
				, mMeetingLocationTv, mProfileCategoryValueTv
		);
		FontContainer.setFont(App.latoBold, wefNationalityLblTv, wefCouncilLblTv,
			wefIndustryLblTv, strengthTv, connectionsNumberTv, nameTv, skillsHeaderTv, jobsHeaderTv,
			connectOnLinkedInBtn, mHeadlineTitleTv, mGripTitleTv, mSummaryTitleTv, acceptBtn, declineBtn, mSendMessageBtn,
			mAlreadySwipedButton, mIndustryTitleTv, mReasonToMeetTv, mRTMCountTv, mMeetingHeaderTv, mMeetingNegativeButton
				, mMeetingPositiveButton, mRequestMeetingButton, mProfileCategoryTitleTv
		);

		// The reason list is filled only from the argument user here; later renders through
		// updateViews do not refill it.
		if (user != null && user.getRtms() != null && user.getRtms().size() > 0) {
			rtmListAdapter.addElements(user.getRtms());
			mRTMLv.setVisibility(View.VISIBLE);
			mRtmLl.setVisibility(View.VISIBLE);
			// The list does not scroll on its own, so its height is set to a fixed pixel height
			// per row times the row count, e.g. density 3 with 3 reasons gives 200 × 3 = 600 px.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mRTMLv.getLayoutParams();
			//set height accordingly
			final float density = getContext().getResources().getDisplayMetrics().density;
			int dpAsPixels = 0;
			// Exact float comparisons, so densities such as 1.5 or 2.625 fall through to 95 px per
			// row.
			if (density == 3.5) {
				dpAsPixels = 175;
			} else if (density == 3) {
				dpAsPixels = 200;
			} else if (density == 2) {
				dpAsPixels = 110;
			} else {
				dpAsPixels = 95;
			}
			// different height for different amount in rtm list
			int numberInList = 0;
			// Above four rows each row loses 5 px, e.g. density 2 with 6 reasons gives (110 − 5) ×
			// 6 = 630 px.
			if (user.getRtms().size() <= 4) {
				numberInList = user.getRtms().size();
			} else {
				numberInList = user.getRtms().size();
				dpAsPixels = dpAsPixels - 5;
			}
			params.height = dpAsPixels * numberInList;
			mRTMLv.setLayoutParams(params);
			mRTMCountTv.setText(String.valueOf(user.getRtms().size()));
			rtmListAdapter.notifyDataSetChanged();
		} else {
			mRTMLv.setVisibility(View.GONE);
			mRtmLl.setVisibility(View.GONE);
		}

		//grip stuff
		if (user != null && user.getRtmScore() > 0) {
			mGripLl.setVisibility(View.VISIBLE);
			// Parsing the string form yields a float whatever boxed numeric type the score has.
			final float gripPercentage = Float.parseFloat(user.getRtmScore().toString());
			final int gripStrength = (int) (gripPercentage * 100);
			mGripProgressBar.setProgress(gripStrength);
			// The label's position depends on measured widths, so it is recomputed on every layout
			// pass of the bar rather than once.
			mGripProgressBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					final int TEXT_WIDTH, START_POINT, NEW_START_POINT;
					final TextView t = mGripFl.findViewById(R.id.full_profile_progress_tv);
					// set text property (color, font, size)
					t.setTextColor(getActivity().getResources().getColor(R.color.white));
					FontContainer.setFont(App.latoBold, t);
					t.setTextSize(13);
					//location
					TEXT_WIDTH = right - left - t.getWidth();
					START_POINT = left;
					t.setText(String.valueOf(gripStrength) + "%");

					final float MULTIPLIER = gripPercentage;
					NEW_START_POINT = TEXT_WIDTH;
					t.setX(START_POINT + NEW_START_POINT * MULTIPLIER - 84);
					t.setY(top + 9);
				}
			});
		} else mGripLl.setVisibility(View.GONE);

		// Hides the toolbar by default; the argument check below takes precedence when set.
		if (shouldShowToolbar) {
			toolbar.setVisibility(View.GONE);
		}
		if (getArguments().getBoolean("BUNDLE_SHOW_TOOLBAR")) {
			toolbar.setVisibility(View.VISIBLE);
		}
		// Renders the argument user at once; with no user argument this returns early and the
		// overlay stays until getUser succeeds.
		updateViews(user);
	}

	/**
	 * Setting the flag makes a later initResources hide the toolbar too; the null check lets this
	 * run before the views exist.
	 */
	public void removeToolbar() {
		shouldShowToolbar = true;
		if (toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Meetings are fetched only while the fragment is marked visible to the user, so each resume
	 * of a visible profile refreshes the meeting panel.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!getUserVisibleHint()) {
			return;
		}
		getMeeting();
	}

	/**
	 * Re-runs onResume when the fragment becomes visible while already resumed, so the meeting
	 * fetch also happens on that change of visibility.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && isResumed()) {
			onResume();
		}
	}

	/**
	 * Sends a "no" answer; without a community or user it only hides the swipe buttons and leaves
	 * the screen open.
	 */
	private void onDecline() {
		if (community == null || user == null) {
			swipeButtonsFl.setVisibility(View.GONE);
			return;
		}
		boolean isArtificialMatch = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");
		// Tells the recommendation list to drop this profile before the answer request completes.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE"));
		// Both branches reach the same four-argument postAnswer; the three-argument form passes
		// false for the flag.
		if (isArtificialMatch) {
			postAnswer(user.getId().intValue(), community.getId(), 0, isArtificialMatch);
		} else postAnswer(user.getId().intValue(), community.getId(), 0);
		dismiss(false);
	}

	/**
	 * Sends a "yes" answer, unless the other user already answered yes, in which case the match
	 * dialog opens and no answer is posted from here; the screen is dismissed in every path past
	 * the null check.
	 */
	private void onAccept() {
		if (community == null || user == null) {
			swipeButtonsFl.setVisibility(View.GONE);
			return;
		}
		boolean didAnswerYes = false;
		// A value of 1 marks that the other user said yes; any other value takes the normal
		// posting path.
		if (user != null && user.getDidAnswerYes() == 1) {
			didAnswerYes = true;
		}
		final boolean isArtifialMatch = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE"));
		if (didAnswerYes) {
			showMatchDialog(user, community.getId(), isArtifialMatch);
		} else if (isArtifialMatch) {
			postAnswer(user.getId().intValue(), community.getId(), 1, isArtifialMatch);
		} else postAnswer(user.getId().intValue(), community.getId(), 1);
		dismiss(true);
	}

	/**
	 * The dialog reports back through the MatchDialogListener methods below. It gets the community
	 * id as a long under "BUNDLE_COMMUNITY", unlike the Community object this fragment reads under
	 * the same key.
	 */
	private void showMatchDialog(User user, long communityId, boolean isArtificialMatch) {
		SwipeMatchDialogFragment swipeMatchDialogFragment = new SwipeMatchDialogFragment();
		swipeMatchDialogFragment.setMatchDialogListener(this);
		Bundle args = new Bundle();
		args.putSerializable("BUNDLE_USER", user);
		args.putLong("BUNDLE_COMMUNITY", communityId);
		args.putBoolean("BUNDLE_ARTIFICIAL_MATCH", isArtificialMatch);
		swipeMatchDialogFragment.setArguments(args);
		swipeMatchDialogFragment.show(getActivity().getSupportFragmentManager(), SwipeMatchDialogFragment.class.getName());
	}

	/**
	 * Pops the screen only when isResumedOnly allows it, then notifies the answer listener 200 ms
	 * later on a handler for the current thread, so the listener runs after the pop.
	 */
	private void dismiss(boolean didAccept) {
		final boolean accept = didAccept;
		getContext();
		if (isResumedOnly()) {
			getMainFragmentActivity().popBackStack();
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mDetailedProfileAnswerListener != null) {
					mDetailedProfileAnswerListener.onAnswer(accept);
				}
			}
		}, 200L);
	}

	/**
	 * Defaults the artificial-match flag to false.
	 */
	private void postAnswer(long targetUserId, long communityId, int answer) {
		postAnswer(targetUserId, communityId, answer, false);
	}

	/**
	 * Hides the swipe buttons at once so an answer cannot be sent twice; 1 maps to "yes" and any
	 * other value to "no".
	 */
	private void postAnswer(final long targetUserId, long communityId, int answer, final boolean isArtificialMatch) {
		swipeButtonsFl.setVisibility(View.GONE);
		String myAnswer = answer == 1 ? "yes" : "no";
		RetrofitApiWrapper.getInstance().postAnswer(communityId, myAnswer, targetUserId, new RestCallback<Answer>() {
			@Override
			public void onSuccess(Answer answer) {

			}

			@Override
			public void onError(int i, String s) {
				// The screen may already be popped when the error arrives, so the buttons and
				// toast are restored only while the view still exists.
				if (getView() != null) {
					swipeButtonsFl.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
				}
				Log.e(TAG, s);
			}

			@Override
			public void onNetworkError(Throwable throwable) {
				if (getView() != null) {
					swipeButtonsFl.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), App.data.getTranslation().errorConnectionAlertText, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Inflates the empty menu and then clears it, so this screen adds no menu items.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.empty, menu);
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shows the progress indicator and empties the button, then puts both back to their enabled,
	 * labelled state within the same call.
	 */
	private void sendLinkedInInvite() {
		if (connectPb != null) {
			connectPb.setVisibility(View.VISIBLE);
		}
		connectOnLinkedInBtn.setEnabled(false);
		connectOnLinkedInBtn.setText("");
		if (connectPb != null) {
			connectPb.setVisibility(View.GONE);
		}
		connectOnLinkedInBtn.setEnabled(true);
		connectOnLinkedInBtn.setText(App.data.getTranslation().conversationConnectOnLinkedIn);
	}

	private void clearTexts() {
		nameTv.setText("");
		locationTv.setText("");
		jobsHeaderTv.setText("");
	}

	/**
	 * Fetches the full user by userId and renders it through updateViews.
	 */
	@Override
	public void setFragment() {
		getUser();
	}

	/**
	 * Storing the argument before the null check means a null call also clears the user field.
	 * Sections whose data is missing are hidden rather than left blank.
	 */
	private void updateViews(final User detailedUser) {
		this.user = detailedUser;
		if (detailedUser == null) {
			return;
		}

		GlideUtils.loadImage(profileImgIv, detailedUser.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);

		// Both null and empty headlines hide the description.
		if (detailedUser.getHeadline() != null && !detailedUser.getHeadline().equals("")) {
			mHeadlineDescriptionTv.setText(detailedUser.getHeadline());
			mHeadlineDescriptionTv.setVisibility(View.VISIBLE);
		} else {
			mHeadlineDescriptionTv.setVisibility(View.GONE);
		}

		if (detailedUser.getName() != null) {
			nameTv.setText(detailedUser.getName());
			nameTv.setVisibility(View.VISIBLE);
		} else nameTv.setVisibility(View.GONE);
		// Only the null case is handled; an empty location is shown as empty text.
		if (detailedUser.getLocation() != null) {
			locationTv.setText(detailedUser.getLocation());
		} else locationTv.setVisibility(View.GONE);


		// industry
		if (detailedUser.getJobIndustry() != null && detailedUser.getJobIndustry() != null) {
			mIndustryValueTv.setText(detailedUser.getJobIndustry());
			mProfileIndustryLl.setVisibility(View.VISIBLE);
		} else mProfileIndustryLl.setVisibility(View.GONE);

		// category
		mProfileCategoryLl.setVisibility(View.GONE);
		//hide summary stuff if null
		if (detailedUser.getSummary() == null || detailedUser.getSummary().length() <= 0) {
			mSummaryTitleTv.setVisibility(View.GONE);
			mSummaryDescriptionTv.setVisibility(View.GONE);
		} else {
			mSummaryDescriptionTv.setText(detailedUser.getSummary());
		}

		if (meetingToDisplay == null) {
			mMeetingFl.setVisibility(View.GONE);
		} else {
			mMeetingFl.setVisibility(View.VISIBLE);
			// Only "accepted" and "pending" set the header and button handlers; any other status
			// leaves them as they were, while date, time and location are still filled in below.
			switch (meetingToDisplay.getStatus()) {
				case "accepted":
					// The header text is the same in both branches; when the viewed user made the
					// request the negative button reads Cancel, otherwise Decline, and both send
					// "declined".
					if (detailedUser.getId().equals(meetingToDisplay.getRequestorId())) {
						mMeetingHeaderTv.setText(App.data.getTranslation().meetingsScheduledMeetingHeader.replace("[user_name]", meetingToDisplay.getRequestor()));
						mMeetingNegativeButton.setText(App.data.getTranslation().utilCancel);
						mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The meeting id goes out as a string with the current user's id;
								// success refetches the meeting, which re-renders the panel or
								// hides it.
								RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {
									@Override
									public void onSuccess(MessageReturn mr) {
										getMeeting();
									}

									@Override
									public void onError(int code, String message) {
										Log.e(TAG, message);
									}

									@Override
									public void onNetworkError(Throwable t) {

									}
								});
							}
						});
					} else {
						mMeetingHeaderTv.setText(App.data.getTranslation().meetingsScheduledMeetingHeader.replace("[user_name]", meetingToDisplay.getRequestor()));
						mMeetingNegativeButton.setText(App.data.getTranslation().meetingsDeclineButton);
						mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {
									@Override
									public void onSuccess(MessageReturn mr) {
										getMeeting();
									}

									@Override
									public void onError(int code, String message) {
										Log.e(TAG, message);
									}

									@Override
									public void onNetworkError(Throwable t) {

									}
								});
							}
						});
					}
					// Reschedule passes the existing meeting id to the limit check; the new screen
					// gets reschedule = true only while the meeting has not ended, so an ended
					// meeting is sent as reschedule = false.
					mMeetingPositiveButton.setText(App.data.getTranslation().meetingsRescheduleButton);
					mMeetingPositiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MeetingUtil meetingUtil = App.getInstance().meetingUtil;
							MeetingUtil.getInstance().checkMeetingLimit(getActivity(), detailedUser.getId().intValue(), meetingToDisplay != null ? String.valueOf(meetingToDisplay.getMeetingId()) : null, new MeetingUtil.OnMeetingLimit() {
								@Override
								public void onMeetingLimitNotHit() {
									CreateMeetingFragment cmf = new CreateMeetingFragment();
									Bundle args = new Bundle();
									args.putSerializable("user", detailedUser);
									args.putBoolean("reschedule", !meetingToDisplay.hasEnded());
									args.putInt("meeting_id", meetingToDisplay.getMeetingId());
									cmf.setArguments(args);
									cmf.setListener(new CreateMeetingFragment.CreateMeetingDismissListener() {
										@Override
										public void didDismissMeetingCreation() {
											getMeeting();
										}
									});
									getMainFragmentActivity().addFragment(cmf, args, CreateMeetingFragment.class.getName(), "Right", "Right");
								}

								@Override
								public void onMeetingLimitHit() {

								}
							});

						}
					});
					break;
				case "pending":
					// This branch applies when the viewed user is not the requestor, or when a
					// reschedule is needed; it offers cancel and reschedule, and the else branch
					// offers decline and accept.
					if (!detailedUser.getId().equals(meetingToDisplay.getRequestorId()) || meetingToDisplay.getNeedReschedule()) {
						mMeetingHeaderTv.setText(App.data.getTranslation().meetingsPendingMeetingFromYou.replace("[user_name]", detailedUser.getName()));
						mMeetingNegativeButton.setText(App.data.getTranslation().utilCancel);
						mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {
									@Override
									public void onSuccess(MessageReturn mr) {
										getMeeting();
									}

									@Override
									public void onError(int code, String message) {
										Log.e(TAG, message);
									}

									@Override
									public void onNetworkError(Throwable t) {

									}
								});
							}
						});
						mMeetingPositiveButton.setText(App.data.getTranslation().meetingsRescheduleButton);
						mMeetingPositiveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Unlike the accepted case, this reschedule opens meeting creation
								// without the meeting-limit check.
								CreateMeetingFragment cmf = new CreateMeetingFragment();
								Bundle args = new Bundle();
								args.putSerializable("user", detailedUser);
								args.putBoolean("reschedule", !meetingToDisplay.hasEnded());
								args.putInt("meeting_id", meetingToDisplay.getMeetingId());
								cmf.setArguments(args);
								cmf.setListener(new CreateMeetingFragment.CreateMeetingDismissListener() {
									@Override
									public void didDismissMeetingCreation() {
										getMeeting();
									}
								});
								getMainFragmentActivity().addFragment(cmf, args, CreateMeetingFragment.class.getName(), "Right", "Right");
							}
						});
					} else {
						mMeetingHeaderTv.setText(App.data.getTranslation().meetingsPendingMeetingForYou.replace("[user_name]", meetingToDisplay.getRequestor()));
						mMeetingNegativeButton.setText(App.data.getTranslation().meetingsDeclineButton);
						mMeetingNegativeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {
									@Override
									public void onSuccess(MessageReturn mr) {
										getMeeting();
									}

									@Override
									public void onError(int code, String message) {
										Log.e(TAG, message);
									}

									@Override
									public void onNetworkError(Throwable t) {

									}
								});
							}
						});
						mMeetingPositiveButton.setText(App.data.getTranslation().meetingsAcceptButton);
						mMeetingPositiveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Sends "accepted"; the refetch then shows the meeting under the
								// accepted layout.
								RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meetingToDisplay.getMeetingId()), App.getCurrentUserIdString(), "accepted", new RestCallback<MessageReturn>() {
									@Override
									public void onSuccess(MessageReturn mr) {
										getMeeting();
									}

									@Override
									public void onError(int code, String message) {
										Log.e(TAG, message);
									}

									@Override
									public void onNetworkError(Throwable t) {

									}
								});
							}
						});
					}
					break;
			}
			// Meeting times are held in milliseconds and the formatters take seconds in the
			// meeting's timezone, e.g. 90000 ms becomes 90 s.
			String dateTime = NewDateUtils.getInstance().formatDetailedProfileMeetingDate(meetingToDisplay.getDateStartMillis() / 1000, meetingToDisplay.getTimezone());
			String startTime = NewDateUtils.getInstance().formatTime(meetingToDisplay.getDateStartMillis() / 1000, meetingToDisplay.getTimezone());
			String endTime = NewDateUtils.getInstance().formatTime(meetingToDisplay.getDateEndMillis() / 1000, meetingToDisplay.getTimezone());
			mMeetingDateTv.setText(dateTime);
			mMeetingTimeTv.setText(String.format("%s - %s", startTime, endTime));
			mMeetingLocationTv.setText(meetingToDisplay.getLocation());
			// A null or empty message hides the comment line.
			if (meetingToDisplay.getMessage() != null && meetingToDisplay.getMessage().length() > 0) {
				mMeetingCommentTv.setVisibility(View.VISIBLE);
				mMeetingCommentTv.setText(meetingToDisplay.getMessage());
			} else mMeetingCommentTv.setVisibility(View.GONE);
		}

		// These helpers fill the handshake removal, connections, skills and job title sections of
		// the base class's parentView from the same user field.
		ProfileViewController.initRemoveHandshakeButton(user, mBottomButtonsType, parentView, this);

		ProfileViewController.initConnections(getActivity(), user, parentView);

		ProfileViewController.initSkills(getActivity(), user, parentView);

		ProfileViewController.initJobTitles(getActivity(), user, parentView);

		// Reached only with a non-null user, so the overlay hides only once real data has been
		// drawn.
		loadingFl.setVisibility(View.GONE);
	}

	/**
	 * Shows the score progress bar, then loads the user in the current container; failures are
	 * only logged and leave the overlay in place.
	 */
	private void getUser() {
		if (mGripProgressBar != null) {
			mGripProgressBar.setVisibility(View.VISIBLE);
		}
		RetrofitApiWrapper.getInstance().getUser(App.data.getUser().getCurrentContainerId().intValue(), userId, new RestCallback<User>() {
			@Override
			public void onSuccess(User user) {
				updateViews(user);
			}

			@Override
			public void onError(int i, String s) {
				Log.e(TAG, s);
			}

			@Override
			public void onNetworkError(Throwable throwable) {

			}
		});
	}

	/**
	 * Notifies the owner before detaching, in every way the fragment can be removed.
	 */
	@Override
	public void onDetach() {
		if (mDetailedProfileInterface != null) {
			mDetailedProfileInterface.onDetailedProfileFragmentDismissed();
		}
		super.onDetach();
	}


	private DetailedProfileInterface mDetailedProfileInterface;

	public void setDetailedProfileInterface(DetailedProfileInterface detailedProfileInterface) {
		this.mDetailedProfileInterface = detailedProfileInterface;
	}


	@Override
	public void onMatchDialogRequestMeeting(User user) {

	}

	/**
	 * Leaves for the swipe view only while resumed, so a deletion reported in the background does
	 * not navigate.
	 */
	@Override
	public void onMatchDeleted() {
		if (isResumedOnly()) {
			getMainFragmentActivity().popToSwipeView();
		}
	}

	/**
	 * Opens the chat with the matched user's id narrowed to int.
	 */
	@Override
	public void onMatchDialogMessage(User user) {
		getMainFragmentActivity().showChatDialog(user.getId().intValue(), false);
	}

	/**
	 * Closes this screen as an accepted answer and notifies the answer listener with true.
	 */
	@Override
	public void onMatchDialogCancel(User user) {
		dismiss(true);
	}

	public void setDetailedProfileAnswerListener(DetailedProfileAnswerListener detailedProfileAnswerListener) {
		this.mDetailedProfileAnswerListener = detailedProfileAnswerListener;
	}

	/**
	 * Section titles and button labels come from the app's translation data rather than string
	 * resources.
	 */
	private void setTranslations() {
		mHeadlineTitleTv.setText(App.data.getTranslation().profileHeadlineTitle);
		mGripTitleTv.setText(App.data.getTranslation().profileGripTitle);
		mSummaryTitleTv.setText(App.data.getTranslation().profileSectionHeaderBiography);
		mIndustryTitleTv.setText(App.data.getTranslation().profileIndustryTitle);
		mProfileCategoryTitleTv.setText(App.data.getTranslation().editProfileCategoryTitle);
		acceptBtn.setText(App.data.getTranslation().swipeScreenCardInterested);
		declineBtn.setText(App.data.getTranslation().swipeScreenCardSkip);
		mAlreadySwipedButton.setText(App.data.getTranslation().profileAlreadySwiped);
		mSendMessageBtn.setText(App.data.getTranslation().matchSendMessageButtonTitle);
		mReasonToMeetTv.setText(App.data.getTranslation().profileReasonsToMeetTitle);
	}

	/**
	 * A null link is ignored; otherwise ACTION_VIEW lets the system choose an app for the link.
	 */
	private void openProfilePage(String link) {
		if (link != null) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(webIntent);
		}
	}


	/**
	 * A NameNotFoundException means the package is absent, so it returns false instead of
	 * throwing.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Takes the first meeting returned; a non-empty result hides the request button and shows the
	 * panel, an empty one clears meetingToDisplay, and both paths re-render with the current user.
	 */
	private void getMeeting() {
		RetrofitApiWrapper.getInstance().getMeetingWithUser(userId, new RestCallback<List<Meeting>>() {
			@Override
			public void onSuccess(List<Meeting> list) {
				ArrayList<Meeting> currentMeetings = new ArrayList<>();
				currentMeetings.addAll(list);
				if (currentMeetings.size() > 0) {
					meetingToDisplay = currentMeetings.get(0);
					mRequestMeetingButton.setVisibility(View.GONE);
					mMeetingFl.setVisibility(View.VISIBLE);
				} else {
					meetingToDisplay = null;
				}
				updateViews(user);
			}

			@Override
			public void onError(int code, String message) {
				Log.e(TAG, message);
			}

			@Override
			public void onNetworkError(Throwable throwable) {

			}
		});
	}

	/**
	 * Each of the four listed statuses makes exactly one bottom group visible; any other status
	 * leaves the visibility as it was.
	 */
	private void applyBottomButtons() {
		switch (mBottomButtonsType) {
			case NONE:
				mSendMessageFl.setVisibility(View.GONE);
				mAlreadySwipedButtonFl.setVisibility(View.GONE);
				swipeButtonsFl.setVisibility(View.VISIBLE);
				break;
			// Interested and skipped both mean the current user has answered, so the swipe buttons
			// give way to the already-answered button.
			case INTERESTED:
			case SKIPPED:
				swipeButtonsFl.setVisibility(View.GONE);
				mSendMessageFl.setVisibility(View.GONE);
				mAlreadySwipedButtonFl.setVisibility(View.VISIBLE);
				break;
			case CONNECTED:
				swipeButtonsFl.setVisibility(View.GONE);
				mAlreadySwipedButtonFl.setVisibility(View.GONE);
				mSendMessageFl.setVisibility(View.VISIBLE);
				break;
		}
	}

}
