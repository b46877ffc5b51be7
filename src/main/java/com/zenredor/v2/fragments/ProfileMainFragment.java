/*
 * Shows another user's profile inside the current container and lets the viewer answer, undo an
 * answer, message, request a meeting or remove a connection. onViewCreated builds a
 * ProfileViewModel from freshly wired repositories, registers one observer per LiveData stream,
 * and embeds ProfileDetailsFragment in a child container. Each observer only changes visibility
 * and text, so every section starts hidden in initViews and appears once its stream delivers data.
 * The loaded profile is kept in the user field and read by click handlers at click time. Actions
 * such as answering, un-swiping and removing a connection go through the view model, and their
 * outcomes come back through the matching observers.
 */
package com.zenredor.v2.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.zenredor.v2.datasource.MeetingRemoteDataSource;
import com.zenredor.v2.datasource.UserRemoteDataSource;
import com.zenredor.v2.datasource.errors.BaseError;
import com.zenredor.v2.datasource.errors.ErrorHandler;
import com.zenredor.v2.enums.AnswerAction;
import com.zenredor.v2.model.ConnectionNew;
import com.zenredor.v2.model.ContactInfo;
import com.zenredor.v2.model.UserNew;
import com.zenredor.v2.repository.MeetingRepository;
import com.zenredor.v2.repository.ProfileRepository;
import com.zenredor.v2.repository.Result;
import com.zenredor.v2.repository.parsers.ConnectionModelParser;
import com.zenredor.v2.repository.parsers.ThingContactInfoModelParser;
import com.zenredor.v2.repository.parsers.UserModelParser;
import com.zenredor.v2.uicomponents.UiUtils;
import com.zenredor.v2.viewmodel.ProfileViewModel;

public class ProfileMainFragment extends GripBaseFragment {
    public static final String TAG = ProfileMainFragment.class.getSimpleName();

    /**
     * Read from App when the view is created, then passed to the view model factory and to every
     * answer, un-swipe and remove call.
     */
    private long containerId;
    /**
     * Stays 0 if the fragment was created without a "USER_ID" argument, and that 0 is what the
     * view model factory receives.
     */
    private long userId;
    /**
     * Null until getSelectedUser delivers a successful result; handlers that read it before then
     * either check for null or rely on its section still being hidden.
     */
    private UserNew user;
    private View rootFragmentView;
    private ImageView imgProfilePicture, icnFindAtLocation;
    private TextView txtBadgeStatus,
            txtName,
            txtHeadline,
            txtAddress,
            txtThingType,
            txtHybridTags,
            txtEmail,
            txtPhoneNumber,
            txtLocationTitle,
            txtLocation;
    private Button btnSkip, btnInterested, btnConnectionStatus;
    private View buttonsContainer, actionButtonsContainer, fullImageOverlay, btnMessage, hybridTagsContainer, btnRequestMeeting, descriptionContainer, skipInterestedContainer, emailContainer, phoneNumberContainer, locationContainer;
    private ImageButton btnMore;
    private ProgressBar mainDescriptionProgressBar, skipInterestedProgressBar;
    private LinearLayout toolbarBackArrow;
    private ProfileViewModel profileViewModel;

    /**
     * Stores the id under "USER_ID", the same key onCreateView reads back.
     */
    public static ProfileMainFragment newInstance(long userId) {
        ProfileMainFragment fragment = new ProfileMainFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("USER_ID", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.profile_main_fragment, container, false);
        // Bound and hidden before any data arrives, so a section stays hidden if its observer
        // never fires or reports an error.
        initViews(fragmentView);
        rootFragmentView = fragmentView;
        containerId = App.getCurrentContainerId();
        if (getArguments() != null && getArguments().containsKey("USER_ID")) {
            this.userId = getArguments().getLong("USER_ID");
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateNetworkConnectionUI();
        // A new repository pair is built on each onViewCreated, but ViewModelProvider returns the
        // existing ProfileViewModel when one is already scoped to this fragment, so the factory
        // and these repositories only take effect the first time.
        ProfileRepository profileRepository = new ProfileRepository(new UserRemoteDataSource(RetrofitApiWrapper.getInstance(), new ErrorHandler()), UserModelParser.getInstance(), App.getInstance().executorService, ConnectionModelParser.getInstance(), ThingContactInfoModelParser.getInstance());
        MeetingRepository meetingRepository = new MeetingRepository(new MeetingRemoteDataSource(RetrofitApiWrapper.getInstance(), new ErrorHandler()));
        ProfileViewModel.Factory factory = new ProfileViewModel.Factory(requireActivity().getApplication(), profileRepository, meetingRepository, userId, containerId);
        profileViewModel = new ViewModelProvider(this, factory).get(ProfileViewModel.class);

        // Observing with the view lifecycle owner detaches this observer when the view is
        // destroyed, so the view fields are not touched after that.
        profileViewModel.getSelectedUser().observe(getViewLifecycleOwner(), usersResult -> {
            if (usersResult.succeeded()) {
                UserNew user = profileViewModel.getUserFromResult(usersResult);
                Log.d(TAG, "ProfileMain - user is successfully loaded.");
                // Saved before populateViews so that click handlers set up earlier see the loaded
                // profile.
                this.user = user;
                populateViews(user);
            } else {
                // Any result that has not succeeded is cast to Result.Error, so another Result
                // subtype would throw ClassCastException here.
                BaseError error = ((Result.Error) usersResult).error;
                Log.e(TAG, "ProfileMain - error getting the user. Error: " + error.getErrorType());
                // Hides every data-driven section so no half-filled profile is left on screen
                // after a failed load.
                descriptionContainer.setVisibility(View.GONE);
                buttonsContainer.setVisibility(View.GONE);
                hybridTagsContainer.setVisibility(View.GONE);
                locationContainer.setVisibility(View.GONE);
                actionButtonsContainer.setVisibility(View.GONE);
                showCustomToast(rootFragmentView.getContext(), "Error loading user, please try again later.", Toast.LENGTH_SHORT, true);
            }
            // The loading bar is hidden in both branches, success and failure.
            mainDescriptionProgressBar.setVisibility(View.GONE);
        });
        // The remaining streams are observed independently, so contact info, connection state and
        // hybrid tags can arrive in any order relative to the user.
        subscribeToHybridStatus();
        subscribeToUserContactInfo();
        subscribeToConnectionWithUser();
        subscribeToAnswerSkipInterestedResult();
        subscribeToRemoveSkipInterested();
        subscribeToHandshake();
        subscribeToRemoveConnection();
        // Runs on each onViewCreated, replacing whatever is in the child container and adding a
        // "details" entry to the child back stack.
        showProfileDetailsFragment();
    }

    private void subscribeToUserContactInfo() {
        profileViewModel.getUserContactInfo().observe(getViewLifecycleOwner(), contactInfoResult -> {
            if (contactInfoResult.succeeded()) {
                ContactInfo contactInfo = ((Result.Success<ContactInfo>) contactInfoResult).data;
                setEmail(contactInfo);
                setPhoneNumber(contactInfo);
            } else {
                BaseError error = ((Result.Error) contactInfoResult).error;
                // A failed contact-info load hides both fields. They are hidden already by
                // default, so this also covers a later failure after an earlier success.
                emailContainer.setVisibility(View.GONE);
                phoneNumberContainer.setVisibility(View.GONE);
            }
        });
    }

    private void subscribeToConnectionWithUser() {
        profileViewModel.getConnectionWithUser().observe(getViewLifecycleOwner(), connectionResult -> {
            if (connectionResult.succeeded()) {
                ConnectionNew connection = ((Result.Success<ConnectionNew>) connectionResult).data;
                // The status sets the message button, the more button and the skip/interested
                // controls. The first two setters only ever hide their buttons, so once hidden
                // they stay hidden for the life of this view.
                ConnectionNew.Status connectionStatus = connection.getStatus();
                setBtnMessage(connectionStatus);
                setBtnMore(connectionStatus);
                setActionButtons(connectionStatus);
                // Revealed only after the buttons are configured, so the container never shows
                // with stale labels.
                actionButtonsContainer.setVisibility(View.VISIBLE);
            } else {
                BaseError error = ((Result.Error) connectionResult).error;
                actionButtonsContainer.setVisibility(View.GONE);
            }
        });
    }

    private void subscribeToHybridStatus() {
        profileViewModel.getHybridStatus().observe(getViewLifecycleOwner(), hybridResult -> {
            // A null pair means no hybrid information yet; the container keeps its current
            // visibility.
            if (hybridResult == null) {
                return;
            }

            // first is unboxed in the if below, so the pair must carry a non-null Boolean.
            Boolean isHybrid = hybridResult.first;
            if (isHybrid) {
                CharSequence hybridTags = hybridResult.second;
                txtHybridTags.setText(hybridTags);
                hybridTagsContainer.setVisibility(View.VISIBLE);
            } else {
                hybridTagsContainer.setVisibility(View.GONE);
            }
        });
    }

    private void subscribeToHandshake() {
        profileViewModel.getIsHandshake().observe(getViewLifecycleOwner(), isHandshake -> {
            // The Boolean is unboxed, so a false value does nothing and the profile stays open.
            if (isHandshake) {
                Log.d(TAG, "Handshake made.");
                // The match screen is given the view model's older User model, not the UserNew
                // shown here.
                showMatchDialogAndFinish(profileViewModel.getOldUserModel(), containerId);
            }
        });
    }

    private void subscribeToRemoveConnection() {
        profileViewModel.getConnectionDeleted().observe(getViewLifecycleOwner(), connectionDeleteResult -> {
            if (connectionDeleteResult.succeeded()) {
                showCustomToast(rootFragmentView.getContext(), "Connection removed successfully!", Toast.LENGTH_SHORT, false);
            } else {
                showCustomToast(rootFragmentView.getContext(), "Error removing connection, please try again later.", Toast.LENGTH_SHORT, true);
            }
        });
    }

    /**
     * Puts the swiped user and container id into the bundle SwipeMatchDialogFragment reads, then
     * swaps screens through the activity.
     */
    private void showMatchDialogAndFinish(User swipedUser, long containerId) {
        SwipeMatchDialogFragment fragment = new SwipeMatchDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_USER", swipedUser);
        bundle.putLong("BUNDLE_COMMUNITY", containerId);
        MainFragmentActivity activity = MainFragmentActivity.getInstance();
        // With no activity instance, nothing is shown and the handshake goes unnoticed on screen.
        if (activity == null) {
            return;
        }

        // Pops the activity's back stack before adding the match fragment, so the two steps run in
        // this order.
        activity.popBackStack();
        MainFragmentActivity.getInstance().addFragment(
                fragment,
                bundle,
                SwipeMatchDialogFragment.class.getName(),
                "Right",
                "Right");
    }

    /**
     * Binds view fields with their respective XML ids.
     *
     * @param fragmentView Fragment Layout.
     */
    private void initViews(View fragmentView) {
        imgProfilePicture = fragmentView.findViewById(R.id.imgProfilePicture);
        txtBadgeStatus = fragmentView.findViewById(R.id.txtBadgeStatus);
        txtName = fragmentView.findViewById(R.id.txtName);
        txtHeadline = fragmentView.findViewById(R.id.txtHeadline);
        txtAddress = fragmentView.findViewById(R.id.txtAddress);
        txtThingType = fragmentView.findViewById(R.id.txtThingType);
        hybridTagsContainer = fragmentView.findViewById(R.id.hybridTagsContainer);
        emailContainer = fragmentView.findViewById(R.id.emailContainer);
        phoneNumberContainer = fragmentView.findViewById(R.id.phoneNumberContainer);
        locationContainer = fragmentView.findViewById(R.id.locationContainer);
        txtHybridTags = fragmentView.findViewById(R.id.txtHybridTags);
        txtEmail = fragmentView.findViewById(R.id.txtEmail);
        txtPhoneNumber = fragmentView.findViewById(R.id.txtPhoneNumber);
        txtLocationTitle = fragmentView.findViewById(R.id.txtLocationTitle);
        txtLocation = fragmentView.findViewById(R.id.txtLocation);
        icnFindAtLocation = fragmentView.findViewById(R.id.icnFindAtLocation);
        buttonsContainer = fragmentView.findViewById(R.id.buttonsContainer);
        btnMessage = fragmentView.findViewById(R.id.btnMessage);
        btnRequestMeeting = fragmentView.findViewById(R.id.btnRequestMeeting);
        btnMore = fragmentView.findViewById(R.id.btnMore);
        fullImageOverlay = fragmentView.findViewById(R.id.fullImageOverlay);
        toolbarBackArrow = fragmentView.findViewById(R.id.toolbar_back_arrow_container);
        mainDescriptionProgressBar = fragmentView.findViewById(R.id.main_description_loading_bar);
        descriptionContainer = fragmentView.findViewById(R.id.descriptionContainer);
        actionButtonsContainer = fragmentView.findViewById(R.id.actionButtonsContainer);
        skipInterestedContainer = fragmentView.findViewById(R.id.skipInterestedContainer);
        btnSkip = fragmentView.findViewById(R.id.btnSkip);
        btnInterested = fragmentView.findViewById(R.id.btnInterested);
        btnConnectionStatus = fragmentView.findViewById(R.id.btnConnectionStatus);
        skipInterestedProgressBar = fragmentView.findViewById(R.id.skipInterestedProgress);

        // Hidden by default.
        descriptionContainer.setVisibility(View.GONE);
        buttonsContainer.setVisibility(View.GONE);
        hybridTagsContainer.setVisibility(View.GONE);
        emailContainer.setVisibility(View.GONE);
        phoneNumberContainer.setVisibility(View.GONE);
        locationContainer.setVisibility(View.GONE);
        actionButtonsContainer.setVisibility(View.GONE);
        // Listeners are attached once here. The lambdas read user and profileViewModel when
        // clicked, not when attached.
        setListeners();
    }

    private void setListeners() {
        // Any tap on the overlay closes the full-screen image again.
        fullImageOverlay.setOnClickListener(v -> fullImageOverlay.setVisibility(View.GONE));
        btnMessage.setOnClickListener(v -> MainFragmentActivity.getInstance().showChatDialog(user.getUserId(), false));
        btnRequestMeeting.setOnClickListener(v -> {
            CreateMeetingFragment fragment = new CreateMeetingFragment();
            // The meeting screen reports changes through a listener the view model creates for
            // this userId.
            fragment.setDataChangeListener(profileViewModel.getDataChangeListener(userId));

            User oldUserModel = profileViewModel.getOldUserModel();
            Bundle bundle = new Bundle();
            // The same bundle is set as the fragment's arguments and also handed to addFragment.
            // reschedule false marks a new request.
            bundle.putSerializable("user", oldUserModel);
            bundle.putBoolean("reschedule", false);
            fragment.setArguments(bundle);
            MainFragmentActivity.getInstance().addFragment(fragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
        });
        btnMore.setOnClickListener(v -> showMoreDropDownMenu());
        // Copies whatever the TextView currently shows, so it must run after setPhoneNumber or
        // setEmail has filled it in.
        phoneNumberContainer.setOnClickListener(v -> copyToClipboard(txtPhoneNumber, App.data.getTranslation().phoneNumber));
        emailContainer.setOnClickListener(v -> copyToClipboard(txtEmail, App.data.getTranslation().email));
        locationContainer.setOnClickListener(v -> {
            String location = user.getDefaultMeetingLocation();
            // Opens a link only when the external id is an http or https URL; the same test
            // controls the icon at setDefaultLocationDetails.
            if (location != null && URLUtil.isNetworkUrl(user.getDefaultMeetingLocationExternalId())) {
                Utils.handleLinkClicks(user.getDefaultMeetingLocationExternalId(), location, "TAG", true);
            }
        });
        toolbarBackArrow.setOnClickListener(v -> {
            // back fragment
            MainFragmentActivity.getInstance().popBackStackImmediate();
        });
    }

    /**
     * Each setter hides its own view when the profile lacks that field. The two outer containers
     * are shown last, once all of them have run.
     */
    private void populateViews(UserNew user) {
        setProfileImage(user);
        setBadgeStatus(user);
        setName(user);
        setHeadline(user);
        setAddress(user);
        setTypeKeyTranslation(user);
        setBtnRequestMeeting(user);
        setDefaultLocationDetails(user);
        descriptionContainer.setVisibility(View.VISIBLE);
        buttonsContainer.setVisibility(View.VISIBLE);
    }

    private void setProfileImage(UserNew user) {
        // A profile with an image loads its URL through Glide as a circle; otherwise the model's
        // own bitmap is shown.
        if (user.hasProfileImage()) {
            GlideUtils.loadImage(imgProfilePicture, user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        } else {
            imgProfilePicture.setImageBitmap(user.getProfileImage());
        }
        // Rebound on each populate, so the full-screen view always matches the latest loaded
        // profile.
        imgProfilePicture.setOnClickListener(v -> {
            fullImageOverlay.setVisibility(View.VISIBLE);
            // Looked up at click time because the full-screen image is not one of the fields bound
            // in initViews.
            ImageView imageFullscreen = rootFragmentView.findViewById(R.id.imageFullscreen);
            if (user.hasProfileImage()) {
                GlideUtils.loadImage(imageFullscreen, user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            } else {
                imageFullscreen.setImageBitmap(user.getFullScreenProfileImage());
            }
        });
    }

    private void setBadgeStatus(UserNew user) {
        // Only promoted profiles keep the badge. Others hide it, and it is not made visible again
        // here.
        if (user.isPromoted()) {
            txtBadgeStatus.setText(App.data.getTranslation().promotedThingLabel);
        } else {
            txtBadgeStatus.setVisibility(View.GONE);
        }
    }

    private void setName(UserNew user) {
        if (user.hasName()) {
            txtName.setText(user.getName());
        } else {
            txtName.setVisibility(View.GONE);
        }
    }

    private void setHeadline(UserNew user) {
        if (user.hasHeadline()) {
            txtHeadline.setText(user.getHeadline());
        } else {
            txtHeadline.setVisibility(View.GONE);
        }
    }

    private void setAddress(UserNew user) {
        if (user.hasLocation()) {
            txtAddress.setText(user.getLocation());
        } else {
            txtAddress.setVisibility(View.GONE);
        }
    }

    private void setTypeKeyTranslation(UserNew user) {
        if (user.hasTypeKeyTranslation()) {
            txtThingType.setText(user.getTypeKeyTranslation());
        } else {
            txtThingType.setVisibility(View.GONE);
        }
    }

    // Set Request Meeting button.
    private void setBtnRequestMeeting(UserNew user) {
        // Two gates: a closed scheduling phase hides the button for everyone, and otherwise the
        // profile must be a user who can meet.
        if (App.data.getHostedBuyerInfo() != null && App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
            // User CANNOT create a meeting with another user.
            btnRequestMeeting.setVisibility(View.GONE);
        } else {
            if (!user.isUser() || !user.isCanMeet()) {
                // User CANNOT create a meeting with another user.
                btnRequestMeeting.setVisibility(View.GONE);
            } else {
                // Normal case. Enable button to request a meeting.
                TextView txtRequest = btnRequestMeeting.findViewById(R.id.btnRequestMeetingText);
                txtRequest.setText(App.data.getTranslation().meetingsNewMeetingRequestButton);
                btnRequestMeeting.setVisibility(View.VISIBLE);
            }
        }
    }

    // Set Messages button.
    private void setBtnMessage(ConnectionNew.Status connectionStatus) {
        // Chat needs both the app-wide chat flag and a CONNECTED status. For example, chat enabled
        // with status INTERESTED still hides the button.
        if (App.data.isChatEnabled() && connectionStatus.equals(ConnectionNew.Status.CONNECTED)) {
            TextView txtMessage = btnMessage.findViewById(R.id.btnMessageText);
            txtMessage.setText(App.data.getTranslation().utilChat);
        } else {
            btnMessage.setVisibility(View.GONE);
        }
    }

    // Set Options (More) button.
    private void setBtnMore(ConnectionNew.Status connectionStatus) {
        // The more menu offers only connection removal, so it is kept just for CONNECTED.
        if (!connectionStatus.equals(ConnectionNew.Status.CONNECTED)) {
            btnMore.setVisibility(View.GONE);
        }
    }

    private void removeConnection() {
        // The outcome arrives through the getConnectionDeleted observer, which shows the success
        // or error toast.
        profileViewModel.removeConnectionToUser(containerId, userId);
    }

    private void setEmail(ContactInfo contactInfo) {
        // Both conditions must hold: an email exists and the contact details are public. Either
        // one failing hides the row.
        if (!contactInfo.hasEmail() || !contactInfo.areContactDetailsPublic()) {
            emailContainer.setVisibility(View.GONE);
            return;
        }

        txtEmail.setText(contactInfo.getEmail());
        emailContainer.setVisibility(View.VISIBLE);
    }

    private void setPhoneNumber(ContactInfo contactInfo) {
        // Same rule as setEmail: a number that exists but is not public stays hidden.
        if (!contactInfo.hasPhoneNumber() || !contactInfo.areContactDetailsPublic()) {
            phoneNumberContainer.setVisibility(View.GONE);
            return;
        }

        txtPhoneNumber.setText(contactInfo.getPhoneNumber());
        phoneNumberContainer.setVisibility(View.VISIBLE);
    }

    private void setDefaultLocationDetails(UserNew user) {
        if (!user.hasDefaultMeetingLocation()) {
            locationContainer.setVisibility(View.GONE);
        } else {
            String title = App.data.getTranslation().findMeAt;
            txtLocationTitle.setText(title);
            txtLocation.setText(user.getDefaultMeetingLocation());
            // The "find me at" icon appears only when the external id is a network URL, which
            // matches when the row's click handler opens a link.
            icnFindAtLocation.setVisibility(URLUtil.isNetworkUrl(user.getDefaultMeetingLocationExternalId()) ? View.VISIBLE : View.GONE);
            locationContainer.setVisibility(View.VISIBLE);
        }
    }

    private void copyToClipboard(View view, String copiedTextTitle) {
        ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Callers pass TextViews; the cast would fail for any other view.
        ClipData clip = ClipData.newPlainText("text",  ((TextView) view).getText());
        clipboard.setPrimaryClip(clip);
        // Formatting with "%s" returns the translation text unchanged, or the string "null" if the
        // translation is missing.
        String copiedToClipboard = String.format("%s", App.data.getTranslation().copiedToClipboard);
        showCustomToast(rootFragmentView.getContext(), copiedToClipboard, Toast.LENGTH_SHORT, false);
    }

    private void showProfileDetailsFragment() {
        ProfileDetailsFragment profileDetailsFragment = ProfileDetailsFragment.newInstance(userId);
        // commit is asynchronous, so the details fragment appears after this method returns.
        getChildFragmentManager().beginTransaction().addToBackStack("details").replace(R.id.profileFragmentContainer, profileDetailsFragment).commit();
    }

    private void showMoreDropDownMenu() {
        // Inflated with no parent, so the popup is sized only by the WRAP_CONTENT values given to
        // PopupWindow.
        View popupWindowView = getLayoutInflater().inflate(R.layout.profile_more_dropdown, null, false);
        PopupWindow popupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setTouchable(true);
        // Focusable together with outside-touchable lets a tap outside the popup dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        TextView txtRemoveConnection = popupWindowView.findViewById(R.id.txtRemoveConnection);
        txtRemoveConnection.setText(App.data.getTranslation().removeConnection);

        // Measured with UNSPECIFIED specs before showing so its natural width is known and can be
        // used for right alignment against btnMore.
        popupWindowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = popupWindowView.getMeasuredWidth();
        Pair<Integer, Integer> location  = UiUtils.calculatePopupPositionRightAlign(btnMore, popupWidth);
        popupWindow.showAtLocation(btnMore, Gravity.NO_GRAVITY, location.first, location.second);
        // The whole popup is the click target. A tap anywhere in it dismisses it and removes the
        // connection at once, with no confirmation.
        popupWindowView.setOnClickListener(view -> {
            popupWindow.dismiss();
            removeConnection();
        });
    }

    private void subscribeToAnswerSkipInterestedResult() {
        profileViewModel.getAnswerSkipInterestedResult().observe(getViewLifecycleOwner(), answerSkipInterestedResult -> {
            // The spinner is hidden first whatever the outcome, undoing the show from postAnswer.
            showProgressForSkipInterested(false);
            if (!answerSkipInterestedResult.succeeded()) {
                BaseError error = ((Result.Error) answerSkipInterestedResult).error;
                // The toast shows the error's own message, not a fixed text.
                showCustomToast(rootFragmentView.getContext(), error.getMessage(), Toast.LENGTH_SHORT, true);
            }
        });
    }

    private void subscribeToRemoveSkipInterested() {
        profileViewModel.getIsSkipInterestedRemoved().observe(getViewLifecycleOwner(), isSkipInterestedRemovedResult -> {
            // Undoes the spinner started in doUnSwipe, whether or not the call succeeded.
            showProgressForSkipInterested(false);
            if (!isSkipInterestedRemovedResult.succeeded()) {
                showCustomToast(rootFragmentView.getContext(), "Action failed, please try again later.", Toast.LENGTH_SHORT, true);
            }
        });
    }

    private void setActionButtons(ConnectionNew.Status connectionStatus) {
        // NONE labels the skip and interested pair; each other listed status labels the single
        // status button instead.
        switch (connectionStatus) {
            case NONE:
                btnSkip.setText(App.data.getTranslation().swipeScreenCardSkip);
                btnInterested.setText(App.data.getTranslation().swipeScreenCardInterested);
                break;
            case CONNECTED:
                btnConnectionStatus.setText(App.data.getTranslation().utilConnected);
                break;
            case INTERESTED:
                btnConnectionStatus.setText(App.data.getTranslation().interestShownLabelMobile);
                break;
            case SKIPPED:
                btnConnectionStatus.setText(App.data.getTranslation().connectionStatusSkipped);
                break;
        }
        // Visibility is set before listeners; both depend only on the status passed in.
        setActionButtonsVisibility(connectionStatus);
        setActionButtonsListeners(connectionStatus);
    }

    private void setActionButtonsVisibility(ConnectionNew.Status connectionStatus) {
        // NONE shows the skip/interested pair; every other status shows only the status button.
        if (connectionStatus.equals(ConnectionNew.Status.NONE)) {
            btnConnectionStatus.setVisibility(View.GONE);
            skipInterestedContainer.setVisibility(View.VISIBLE);
        } else {
            skipInterestedContainer.setVisibility(View.GONE);
            btnConnectionStatus.setVisibility(View.VISIBLE);
        }
    }

    private void setActionButtonsListeners(ConnectionNew.Status connectionStatus) {
        // Rebound on each connection update. Taps are ignored until the user has loaded, because
        // postAnswer checks for null.
        btnInterested.setOnClickListener(view -> postAnswer(AnswerAction.INTERESTED));
        btnSkip.setOnClickListener(view -> postAnswer(AnswerAction.SKIP));
        // The listener captures this update's status. CONNECTED does nothing; SKIPPED undoes a
        // skip; any other status undoes an interested answer.
        btnConnectionStatus.setOnClickListener(view -> {
            AnswerAction answerType;
            String title;
            if (connectionStatus.equals(ConnectionNew.Status.CONNECTED)) {
                return;
            }
            String message;

            if (connectionStatus.equals(ConnectionNew.Status.SKIPPED)) {
                answerType = AnswerAction.SKIP;
                message = App.data.getTranslation().unswipeSkipDialogText;
            } else {
                answerType = AnswerAction.INTERESTED;
                message = App.data.getTranslation().unswipeDialogText;
            }

            // Does nothing until the user has loaded, because the dialog needs the user's name.
            if (user == null) {
                return;
            }
            title = App.data.getTranslation().unswipeDialogHeader;
            // The "{thing_name}" placeholder becomes the profile's name, e.g. "Undo {thing_name}?"
            // turns into "Undo Anna?".
            message = message.replace("{thing_name}", user.getName());
            // A null negative listener just dismisses the dialog; only the positive button starts
            // the un-swipe.
            new AlertDialog.Builder(MainFragmentActivity.getInstance()).setTitle(title).setMessage(message).setNegativeButton(App.data.getTranslation().utilNo, null).setPositiveButton(App.data.getTranslation().utilOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // undo the skip or interested swipe
                    doUnSwipe(user, answerType);
                }
            }).show();
        });
    }

    private void postAnswer(AnswerAction action) {
        // Without a loaded user there is no id to send, so the tap is dropped and no spinner is
        // shown.
        if (user != null) {
            showProgressForSkipInterested(true);
            profileViewModel.answerSkipInterested(containerId, user.getUserId(), action);
        }
    }

    private void doUnSwipe(UserNew user, AnswerAction actionToUnSwipe) {
        if (user != null) {
            showProgressForSkipInterested(true);
            // The result arrives through the getIsSkipInterestedRemoved observer, which hides the
            // spinner again.
            profileViewModel.removeSkipInterestSwipe(containerId, user.getUserId(), actionToUnSwipe);
        }
    }

    private void showProgressForSkipInterested(boolean show)
    {
        // Shared by answering and un-swiping; the matching observers are the only places that hide
        // it.
        skipInterestedProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
