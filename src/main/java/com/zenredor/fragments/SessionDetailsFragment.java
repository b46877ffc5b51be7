/*
 * Shows the details of one event session and keeps them in step with the server and the user's
 * schedule. retrieveData reads the arguments, bindView finds the views and wires the click
 * handlers, and initResources sets fonts and translated labels, draws what is already known and
 * then starts getData. A successful fetch stores the session, redraws and asks for the sponsor,
 * which comes back later through the event bus. Adding or removing the session shows a progress
 * bar until a matching event arrives, and every path ends in refreshUI, which redraws the whole
 * screen from the session, scheduleItem and sponsor fields.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.EventProgramItem;
import at.intros.api.models.EventProgramItemTag;
import at.intros.api.models.GenericModel;
import at.intros.api.models.ScheduleItem;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.RatingSavedEvent;
import com.zenredor.eventbus.SessionAddedEvent;
import com.zenredor.eventbus.SessionLimitReachedEvent;
import com.zenredor.eventbus.SessionRemovedEvent;
import com.zenredor.eventbus.session.SessionSponsorLoadedEvent;
import com.zenredor.menu.meetings.RatingButtonsContainer;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;

public class SessionDetailsFragment extends BaseFragmentNew implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for a full session object; when present, retrieveData stores it as the session
     * field.
     */
    public static final String ARGS_SESSION = "ARGS_SESSION";
    /**
     * Argument key for a schedule item, which refreshUI uses for title and location until the full
     * session is loaded.
     */
    public static final String ARGS_SCHEDULE_ITEM = "ARGS_SCHEDULE_ITEM";
    /**
     * Argument key for the session id that getData and the add and remove requests send to the
     * server.
     */
    public static final String ARGS_SESSION_ID = "ARGS_SESSION_ID";


    private TextView title;
    private TextView toolbarTitle;
    private TextView time;
    private TextView date;
    private TextView location;
    private ProgressBar progress;

    private Button addToScheduleButton;
    private Button removeFromScheduleButton;

    private View descriptionContainer;
    private TextView description;

    private TextView participantsTitle;
    private TextView descriptionShowMore;

    private TextView trackName;
    private ViewGroup trackContainer;
    private ViewGroup tagsContainer;
    private ViewGroup speakersContainer;
    private ViewGroup speakersPanel;

    private View trackIcon;
    private ImageView timeIcon;
    private ImageView locationIcon;
    private ImageView locationIconArrow;
    private ImageView arrowIcon;

    private ScrollView scrollView;

    private View placesLeftContainer;
    private TextView placesLeftIconText;
    private TextView placesLeftText;

    private View websiteContainer;
    private TextView websiteText;
    private ImageView websiteIcon;

    private RatingButtonsContainer ratingButtonsContainer;

    /**
     * The zone of both formats is switched to the session's zone on each refresh that has a
     * non-empty timezone.
     */
    private SimpleDateFormat startDateFormat = new SimpleDateFormat("EEEE MMMM, dd'th'\nHH:mm - ");
    private SimpleDateFormat endDateFormat = new SimpleDateFormat("HH:mm");

    private TextView localDateTimezone;
    private TextView remoteTimezoneDate;

    private View liveVideoButton;
    private TextView liveVideoButtonText;

    private View downloadableContentContainer;
    private TextView downloadableContentText;
    private ImageView downloadableContentIcon;

    private View waveSessionContainer;
    private TextView waveDisclaimerText;

    private View sessionSponsorContainer;
    private TextView sessionSponsorLabel;
    private TextView sessionSponsorName;
    private ImageView sessionSponsorLogo;

    private View titleDivider;

    private View placesLeftDisclaimerContainer;
    private TextView placesLeftDisclaimerText;

    /**
     * Server id of the session; it is null when the arguments lacked ARGS_SESSION_ID.
     */
    private String sessionId;
    /**
     * Latest known session: it comes from the arguments or the last successful fetch, and the add
     * and remove events change it in place.
     */
    private EventProgramItem session;
    /**
     * Fallback data drawn while session is still null.
     */
    private ScheduleItem scheduleItem;
    /**
     * Sponsor from the last SessionSponsorLoadedEvent; null keeps the sponsor block hidden.
     */
    private GenericModel sponsor = null;

    @Override
    public void setFragment() {

    }

    /**
     * Relies on bindView having already filled the view fields, since every line here uses them.
     * refreshUI runs before the fetch, so anything passed in the arguments shows at once.
     */
    @Override
    public void initResources(View view) {
        toolbarTitle.setText(App.data.getTranslation().sessionScreenTitle);
        FontContainer.setFont(App.latoBold, title, participantsTitle, descriptionShowMore);
        FontContainer.setFont(App.latoRegular, location, time, description, trackName, date, localDateTimezone, downloadableContentText);
        FontContainer.setFont(App.latoitalic, remoteTimezoneDate);
        // Must be created before refreshUI, which hands the session to it.
        ratingButtonsContainer = new RatingButtonsContainer(view);
        refreshUI();
        getData();
        removeFromScheduleButton.setText(App.data.getTranslation().sessionScreenRemoveFromSchedule);
        addToScheduleButton.setText(App.data.getTranslation().sessionScreenAddToSchedule);
        participantsTitle.setText(App.data.getTranslation().sessionScreenSpeakers);
        descriptionShowMore.setText(App.data.getTranslation().sessionScreenShowMore);
        placesLeftText.setText(App.data.getTranslation().sessionDetailsPlacesAvailable);
        downloadableContentText.setText(App.data.getTranslation().getSessionContent);
        waveDisclaimerText.setText(App.data.getTranslation().waveSessionWarningUnavailableOnMobile);
        sessionSponsorLabel.setText(App.data.getTranslation().sessionSponsor);
        placesLeftDisclaimerText.setText(App.data.getTranslation().noMorePlacesAvailableSessionWarningMessageOnMobile);
    }

    /**
     * Each key is optional, and a missing key leaves its field unchanged, which is null on a new
     * fragment.
     */
    @Override
    protected void retrieveData(Bundle bundle) {
        if (bundle.containsKey(ARGS_SESSION_ID)) {
            sessionId = bundle.getString(ARGS_SESSION_ID);
        }
        if (bundle.containsKey(ARGS_SESSION)) {
            session = bundle.getParcelable(ARGS_SESSION);
        }
        if (bundle.containsKey(ARGS_SCHEDULE_ITEM)) {
            scheduleItem = bundle.getParcelable(ARGS_SCHEDULE_ITEM);
        }
    }

    /**
     * Fetches the session by sessionId, so pull-to-refresh and a saved rating both redraw with
     * server data. Errors reported through onError change nothing on screen, and network failures
     * are reported only when they are not a NoInternetException.
     */
    public void getData() {
        RetrofitApiWrapper.getInstance().getSessionDetails(sessionId, new RestCallback<EventProgramItem>() {
            @Override
            public void onSuccess(EventProgramItem session) {
                SessionDetailsFragment.this.session = session;
                refreshUI();
                // The sponsor is asked for only after the session arrives; its result comes back
                // through onSponsorLoaded.
                EventProgramEndpoint.getSessionSponsor(sessionId);
            }

            @Override
            public void onError(int status, String message) {

            }

            @Override
            public void onNetworkError(Throwable t) {
                if (!(t instanceof NoInternetException)) {
                    showAndLogError(t);
                }
            }
        });
    }

    /**
     * Keeps any sponsor the event carries and redraws so that updateForSponsor can show or hide
     * the block.
     */
    @Subscribe
    public void onSponsorLoaded(SessionSponsorLoadedEvent event) {
        sponsor = event.getSponsor();
        refreshUI();
    }

    @Override
    public void onRefresh() {
        getData();
    }

    /**
     * Redraws every section from the current fields and can run many times, so each step first
     * resets the state it sets. Without a context or session, only the title and location of
     * scheduleItem are shown, and the method returns early when that is null too. Sections that
     * need the full session (places, website, tags, speakers, video, content) are skipped until it
     * is loaded.
     */
    private void refreshUI() {
        if (isDetached()) {
            return;
        }

        String sessionLocation = "";
        String name ="";
        String sessionDescription = "";
        // Defaults to true, so the fallback view shows the remove button rather than the add
        // button.
        boolean attending = true;
        String sessionTrackName = "";

        if (getContext() == null || session == null) {
            if (scheduleItem == null) {
                return;
            }
            name = scheduleItem.getTitle();
            sessionLocation = scheduleItem.getLocation();
        } else {
            setupNormalColors();
            name = session.getName();
            sessionLocation = session.getSessionLocation();
            sessionDescription = session.getDescription();
            attending = session.attending();
            sessionTrackName = session.getSessionTrackName();

            ratingButtonsContainer.setSession(session);

            try {
                // Server times are in seconds; the 1000L literal makes the product a long count of
                // milliseconds for Date.
                Date start = new Date(session.getDateStart() * 1000L);
                Date end = new Date(session.getDateEnd() * 1000L);
                if (!TextUtils.isEmpty(session.getTimezone())) {
                    endDateFormat.setTimeZone(TimeZone.getTimeZone(session.getTimezone()));
                    startDateFormat.setTimeZone(TimeZone.getTimeZone(session.getTimezone()));
                }
                String localStartDate = NewDateUtils.getInstance().formatTime(session.getDateStart(), TimeZone.getDefault().getID());
                String remoteStartDate = NewDateUtils.getInstance().formatTime(session.getDateStart(), session.getTimezone());
                String localEndDate = NewDateUtils.getInstance().formatTime(session.getDateEnd(), TimeZone.getDefault().getID());
                String remoteEndDate = NewDateUtils.getInstance().formatTime(session.getDateEnd(), session.getTimezone());
                date.setText(getFormattedDate(start));
                // Local times are shown only when the app setting asks for them and the device
                // zone differs from the event zone; the event-zone times then follow in the second
                // line with a translated suffix.
                if (App.shouldShowMeetingTimeInLocalTimezone() && !App.isSameTimezoneAsLocal(session.getTimezone())) {
                    time.setText(localStartDate + " - " + localEndDate);
                    localDateTimezone.setText(TimeZone.getDefault().getID());
                    localDateTimezone.setVisibility(View.VISIBLE);
                    remoteTimezoneDate.setVisibility(View.VISIBLE);
                    remoteTimezoneDate.setText(String.format("%s - %s %s",
                            remoteStartDate,
                            remoteEndDate,
                            App.data.getTranslation().inEventTimezoneSuffix));
                } else {
                    time.setText(remoteStartDate + " - " + remoteEndDate);
                    localDateTimezone.setVisibility(View.GONE);
                    remoteTimezoneDate.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any failure while formatting leaves this placeholder in place of the times, and
                // the rest of the screen is still drawn.
                time.setText("{Error processing date}");

            }
        }

        title.setText(name);
        location.setText(sessionLocation);
        trackName.setText(sessionTrackName);
        // The track container is hidden when there is no track name and shown again otherwise.
        if (TextUtils.isEmpty(sessionTrackName)) {
            trackContainer.setVisibility(View.GONE);
        } else {
            trackContainer.setVisibility(View.VISIBLE);
        }
        // Both buttons are hidden, the progress bar is hidden and both buttons are re-enabled, so
        // a button disabled by an earlier draw does not stay disabled; the attending flag then
        // shows one button.
        addToScheduleButton.setVisibility(View.GONE);
        removeFromScheduleButton.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        addToScheduleButton.setEnabled(true);
        removeFromScheduleButton.setEnabled(true);

        if (attending) {
            removeFromScheduleButton.setVisibility(View.VISIBLE);
        } else {
            addToScheduleButton.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(sessionDescription)) {
            descriptionContainer.setVisibility(View.GONE);
        } else {
            descriptionContainer.setVisibility(View.VISIBLE);
            // This branch runs only with a non-empty description, which the session alone
            // supplies, so session is not null here.
            description.setText(session.getDescription());
        }
        
        // The checks below need getResources and LayoutInflater, which need a context.
        if (getContext() == null) return;

        if (session != null) {
            // A resource flag can turn off the places count for the whole app. With a null maximum
            // both places views are hidden; with a maximum of 0 or less neither view is changed.
            if (getResources().getBoolean(R.bool.show_session_places_count)) {
                if (session.getMaxParticipants() == null) {
                    placesLeftContainer.setVisibility(View.GONE);
                    placesLeftDisclaimerContainer.setVisibility(View.GONE);
                } else if (session.getMaxParticipants() > 0) {
                    // A result of -1 means the participant count is unknown. That hides both
                    // places views, and only a known 0 shows the disclaimer.
                    int placesLeft = getPlacesLeft();
                    if (placesLeft > 0) {
                        placesLeftContainer.setVisibility(View.VISIBLE);
                        // Counts above two digits are capped for the badge, so 150 places left
                        // shows as 99+.
                        placesLeftIconText.setText(placesLeft > 99 ? "99+" : String.valueOf(placesLeft));
                        placesLeftDisclaimerContainer.setVisibility(View.GONE);
                    } else if (placesLeft == 0) {
                        placesLeftDisclaimerContainer.setVisibility(View.VISIBLE);
                        placesLeftContainer.setVisibility(View.GONE);
                        addToScheduleButton.setTextColor(Color.GRAY);
                        // A full session cannot be added, so the add button is grayed and
                        // disabled; the reset above undoes this once places free up.
                        addToScheduleButton.setEnabled(false);
                    } else {
                        placesLeftContainer.setVisibility(View.GONE);
                        placesLeftDisclaimerContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                placesLeftContainer.setVisibility(View.GONE);
                placesLeftDisclaimerContainer.setVisibility(View.GONE);
            }

            // Nothing here hides the website row when the URL is empty, so its visibility then
            // stays as the layout or an earlier draw left it.
            if (!TextUtils.isEmpty(session.getWebsiteUrl())) {
                websiteContainer.setVisibility(View.VISIBLE);
                websiteText.setText(session.getWebsiteUrl());
            }

            setupExternalLocation(session);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Cleared before re-inflating so that repeated refreshes do not stack duplicate tag
            // rows.
            tagsContainer.removeAllViews();
            if (session.getTags() != null) {
                for (EventProgramItemTag tag: session.getTags()) {
                    View tagView = inflater.inflate(R.layout.item_session_tag, null);
                    TextView tagTitle = tagView.findViewById(R.id.tag_title);
                    TextView tagText = tagView.findViewById(R.id.tag_text);
                    tagTitle.setText(tag.getTagKey());
                    tagText.setText(tag.getTag());
                    tagsContainer.addView(tagView);
                    FontContainer.setFont(App.latoBold, tagTitle);
                    FontContainer.setFont(App.latoRegular, tagText);
                }
            }

            updateContentButton();
            updateLiveStreamButton();

            // The speaker rows' arrow tint uses the same track color as the rest of the screen.
            int trackColor = UIUtils.getTrackColor(session);

            // Cleared for the same reason as the tags; the panel is then hidden when no speaker
            // row was added.
            speakersContainer.removeAllViews();
            if (session.getSpeakers() != null) {
                for (User user: session.getSpeakers()) {
                    View speakerView = inflater.inflate(R.layout.item_session_speakers, null);
                    TextView txtName = speakerView.findViewById(R.id.name);
                    TextView txtCompany = speakerView.findViewById(R.id.info);
                    ImageView imageView = speakerView.findViewById(R.id.image);
                    ImageView arrowIcon = speakerView.findViewById(R.id.arrow_icon);
                    UIUtils.setImageTint(arrowIcon, trackColor);
                    txtName.setText(user.getName());
                    txtCompany.setText(user.getHeadline());
                    if (!TextUtils.isEmpty(user.getPictureUrl())) {
                        // Only a non-empty picture URL is loaded with rounded corners; otherwise
                        // the local placeholder is shown without a transform.
                        GlideUtils.loadImage(imageView, user.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                    } else {
                        GlideUtils.loadImage(imageView, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                    }
                    FontContainer.setFont(App.latoRegular, txtName, txtCompany);
                    // Opens the speaker's profile from the user's id; the lambda keeps this loop's
                    // user.
                    speakerView.setOnClickListener(v -> MainFragmentActivity.showNewProfileScreenFromRight(user.getId().intValue()));
                    speakersContainer.addView(speakerView);
                }
            }
            speakersPanel.setVisibility(speakersContainer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        }

        // The line count is known only after the text has been laid out, so the check waits 100
        // ms. With more than three lines the text is cut to three with an ellipsis and the
        // show-more link appears, which onShowMoreClicked later undoes.
        this.description.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int lines = SessionDetailsFragment.this.description.getLineCount();
                if (lines > 3) {
                    descriptionShowMore.setVisibility(View.VISIBLE);
                    SessionDetailsFragment.this.description.setMaxLines(3);
                    SessionDetailsFragment.this.description.setEllipsize(TextUtils.TruncateAt.END);
                    Log.e("SHOWMORE!", "lines=" + lines);
                }
            }
        }, 100);
        // Wave and sponsor blocks run on every redraw, including the fallback one; both handle a
        // null session or sponsor themselves.
        updateForWaveSessionIfNeeded();
        updateForSponsor();
    }

    /**
     * Returns -1 when the maximum or the current count is unknown, or else the free places,
     * clamped at 0. For example, a maximum of 50 with 48 going gives 2, and with 52 going gives 0.
     */
    private int getPlacesLeft() {
        if (session.getMaxParticipants() == null || session.getParticipantsCount() == null) {
            return -1;
        }
        return Math.max(0, session.getMaxParticipants() - session.getParticipantsCount());
    }

    /**
     * Shows the sponsor's title in the track color and its logo, or hides the whole block while no
     * sponsor is loaded.
     */
    private void updateForSponsor() {
        if (sponsor == null) {
            sessionSponsorContainer.setVisibility(View.GONE);
            return;
        }
        sessionSponsorContainer.setVisibility(View.VISIBLE);
        int trackColor = UIUtils.getTrackColor(session);
        sessionSponsorName.setText(sponsor.getTitle());
        sessionSponsorName.setTextColor(trackColor);
        GlideUtils.loadImage(sessionSponsorLogo, sponsor.getImage(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
    }

    /**
     * Opens the sponsor's profile by the user id it carries; a click with no sponsor does nothing.
     */
    private void onSponsorClicked() {
        if (sponsor != null) {
            MainFragmentActivity.showNewProfileScreenFromBottom(sponsor.getmUserId());
        }
    }

    /**
     * Shows the wave-session disclaimer only for sessions flagged as wave sessions; with no
     * session the block keeps its current state.
     */
    private void updateForWaveSessionIfNeeded() {
        if (session == null) {
            return;
        }
        if (session.isWaveSession()) {
            waveSessionContainer.setVisibility(View.VISIBLE);
        } else {
            waveSessionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Tints icons, links and buttons with the session's track color, then sets plain info text to
     * charcoal gray. Because the gray step runs last, the website text ends up gray rather than
     * track-colored.
     */
    private void setupNormalColors() {
        int trackColor = UIUtils.getTrackColor(session);
        int grayColor = getResources().getColor(R.color.charcoal_grey);
        UIUtils.setBackgroundDrawableTint(trackIcon, trackColor);
        UIUtils.setImageTint(timeIcon, trackColor);
        UIUtils.setImageTint(locationIcon, trackColor);
        UIUtils.setImageTint(arrowIcon, trackColor);
        UIUtils.setImageTint(websiteIcon, trackColor);
        UIUtils.setImageTint(locationIconArrow, trackColor);
        UIUtils.setImageTint(downloadableContentIcon, trackColor);
        participantsTitle.setTextColor(trackColor);
        descriptionShowMore.setTextColor(trackColor);
        placesLeftIconText.setTextColor(trackColor);
        websiteText.setTextColor(trackColor);
        addToScheduleButton.setTextColor(trackColor);
        removeFromScheduleButton.setTextColor(trackColor);
        downloadableContentText.setTextColor(trackColor);
        UIUtils.setBackgroundDrawableTint(placesLeftIconText, trackColor);
        UIUtils.setProgressBackgroundGlobalTintAPI21(progress, trackColor);
        UIUtils.setListTint(scrollView, trackColor);

        websiteText.setTextColor(grayColor);
        trackName.setTextColor(grayColor);
        location.setTextColor(grayColor);
        time.setTextColor(grayColor);
        placesLeftText.setTextColor(grayColor);
        date.setTextColor(grayColor);

    }

    /**
     * Draws the same elements in a track color lightened by 0.2 and in gray, and disables both
     * schedule buttons.
     */
    private void setupDisabledColors() {
        int trackColor = UIUtils.getTrackColor(session);
        int disabledTrackColor = UIUtils.lighten(trackColor, 0.2);
        UIUtils.setBackgroundDrawableTint(trackIcon, disabledTrackColor);
        UIUtils.setImageTint(timeIcon, disabledTrackColor);
        UIUtils.setImageTint(locationIcon, disabledTrackColor);
        UIUtils.setImageTint(arrowIcon, disabledTrackColor);
        UIUtils.setImageTint(websiteIcon, disabledTrackColor);
        UIUtils.setImageTint(locationIconArrow, disabledTrackColor);
        UIUtils.setImageTint(downloadableContentIcon, disabledTrackColor);
        descriptionShowMore.setTextColor(disabledTrackColor);
        placesLeftIconText.setTextColor(disabledTrackColor);
        websiteText.setTextColor(disabledTrackColor);
        addToScheduleButton.setTextColor(Color.GRAY);
        addToScheduleButton.setEnabled(false);
        removeFromScheduleButton.setEnabled(false);
        downloadableContentText.setTextColor(disabledTrackColor);
        UIUtils.setBackgroundDrawableTint(placesLeftIconText, disabledTrackColor);
        UIUtils.setProgressBackgroundGlobalTintAPI21(progress, disabledTrackColor);
        UIUtils.setListTint(scrollView, disabledTrackColor);

        participantsTitle.setTextColor(Color.GRAY);
        websiteText.setTextColor(Color.GRAY);
        trackName.setTextColor(Color.GRAY);
        location.setTextColor(Color.GRAY);
        time.setTextColor(Color.GRAY);
        placesLeftText.setTextColor(Color.GRAY);
        date.setTextColor(Color.GRAY);
    }

    /**
     * Shows the content row only when the session has a downloadable content URL.
     */
    private void updateContentButton() {
        if (TextUtils.isEmpty(session.getDownloadableContentUrl())) {
            downloadableContentContainer.setVisibility(View.GONE);
        } else {
            downloadableContentContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks which video the button opens, and the URL is kept in the button's tag for
     * liveVideoClicked. Before the session ends, a livestream URL is preferred and a recording is
     * the fallback; after it ends, only a recording counts. For example, an ended session with
     * only a livestream URL hides the button.
     */
    private void updateLiveStreamButton() {
        if (TextUtils.isEmpty(session.getLivestreamVideoUrl()) && TextUtils.isEmpty(session.getRecordingVideoUrl())) {
            liveVideoButton.setVisibility(View.GONE);
            return;
        } else {
            liveVideoButton.setVisibility(View.VISIBLE);
        }

        if (session.getDateEnd() * 1000L > System.currentTimeMillis()) {
            if (!TextUtils.isEmpty(session.getLivestreamVideoUrl())) {
                setupVideoButtonForLivestream();
            } else {
                setupVideoButtonForRecording();
            }
        } else {
            if (!TextUtils.isEmpty(session.getRecordingVideoUrl())) {
                setupVideoButtonForRecording();
            } else {
                liveVideoButton.setVisibility(View.GONE);
            }
        }

        int trackColor = UIUtils.getTrackColor(session);
        UIUtils.setBackgroundDrawableTint(liveVideoButton, trackColor);

        // A known zero of free places grays out and disables the video button; -1 (unknown) leaves
        // it active.
        if (getPlacesLeft() == 0) {
            liveVideoButton.setEnabled(false);
            UIUtils.setBackgroundDrawableTint(liveVideoButton, Color.GRAY);
        }
    }

    private void setupVideoButtonForLivestream() {
        liveVideoButtonText.setText(App.data.getTranslation().watchLiveStream);
        liveVideoButton.setTag(session.getLivestreamVideoUrl());
    }

    private void setupVideoButtonForRecording() {
        liveVideoButtonText.setText(App.data.getTranslation().watchSessionRecording);
        liveVideoButton.setTag(session.getRecordingVideoUrl());
    }

    /**
     * Hands the content URL and the translated content label to the shared link handler; an empty
     * URL does nothing.
     */
    private void onContentDownloadClick(final View v) {
        if (getActivity() != null && session == null) {
            return;
        }
        if (TextUtils.isEmpty(session.getDownloadableContentUrl())) {
            return;
        }
        Utils.handleLinkClicks(session.getDownloadableContentUrl(), App.data.getTranslation().getSessionContent, "SessionContent", false);
    }

    /**
     * Opens whichever URL updateLiveStreamButton put in the tag, titled with the session title
     * shown on screen.
     */
    private void liveVideoClicked(final View v) {
        if (getActivity() != null && getPlacesLeft() == 0) {
            return;
        }
        Utils.handleLinkClicks((String)v.getTag(), title.getText().toString(), "Livestream", false);
    }

    /**
     * The arrow next to the location appears when the external location id is a web URL, or when
     * floor plans are enabled and both a venue id and a location id exist. Otherwise it is
     * INVISIBLE, which keeps its space in the layout.
     */
    private void setupExternalLocation(EventProgramItem entry) {
        boolean hasExternalVenueId = App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getExternalVenueId());
        boolean hasExternalLocationId = !TextUtils.isEmpty(entry.getExternalLocationID());

        if (entry.getExternalLocationID() != null) {
            if (URLUtil.isNetworkUrl(entry.getExternalLocationID())) {
                locationIconArrow.setVisibility(View.VISIBLE);
            } else if (Properties.getInstance().isFloorPlansEnabled() && hasExternalVenueId && hasExternalLocationId) {
                locationIconArrow.setVisibility(View.VISIBLE);
            } else {
                locationIconArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            locationIconArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only web-URL location ids are opened here; other ids and a missing session make the click do
     * nothing.
     */
    private void onLocationClicked() {

        if (session == null) return;

        if (session.getExternalLocationID() != null) {
            if (URLUtil.isNetworkUrl(session.getExternalLocationID())) {
                Utils.handleLinkClicks(session.getExternalLocationID(), session.getSessionLocation(), TAG, true);
                return;
            }
        }
    }

    /**
     * Builds a day-of-month suffix into the pattern. Days 11 to 18 take th; other days go by the
     * last digit, so 21 gives st, 22 gives nd, 23 gives rd and 19 gives th.
     */
    public String getFormattedDate(Date date) {
        //1st  2nd  3rd  4th  21st  22nd  23rd  24th
        SimpleDateFormat simpleDateFormat;
        // The Calendar uses the same zone as the formatter below, so the suffix follows the day
        // shown.
        Calendar cal = Calendar.getInstance(TextUtils.isEmpty(session.getTimezone()) || App.shouldShowMeetingTimeInLocalTimezone() ? TimeZone.getDefault() : TimeZone.getTimeZone(session.getTimezone()));
        cal.setTime(date);
        int dateNum = cal.get(Calendar.DATE);
        if (dateNum > 10 && dateNum < 19) {
            simpleDateFormat = new SimpleDateFormat("EEEE MMMM, dd'th'");
        } else {
            switch (dateNum % 10) {
                case 1:
                    simpleDateFormat = new SimpleDateFormat("EEEE MMMM, dd'st'");
                    break;
                case 2:
                    simpleDateFormat = new SimpleDateFormat("EEEE MMMM, dd'nd'");
                    break;
                case 3:
                    simpleDateFormat = new SimpleDateFormat("EEEE MMMM, dd'rd'");
                    break;
                default:
                    simpleDateFormat = new SimpleDateFormat("EEEE MMMM, dd'th'");
                    break;
            }
        }
        // With no session timezone the formatter keeps the device zone, matching the Calendar
        // above.
        if (!TextUtils.isEmpty(session.getTimezone())) {
            if (App.shouldShowMeetingTimeInLocalTimezone()) {
                simpleDateFormat.setTimeZone(TimeZone.getDefault());
            } else {
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(session.getTimezone()));
            }
        }
        return simpleDateFormat.format(date);
    }

    /**
     * Lifts the three-line cap set in refreshUI and hides the link, so the full description stays
     * visible until the next redraw caps it again.
     */
    private void onShowMoreClicked(final View v) {
        description.setMaxLines(1000);
        description.setEllipsize(null);
        descriptionShowMore.setVisibility(View.GONE);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_session_details;
    }

    /**
     * Finds every view and wires all click handlers; initResources relies on these fields being
     * set.
     */
    @Override
    protected void bindView(final View view) {
        title = view.findViewById(R.id.title);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        time = view.findViewById(R.id.time);
        date = view.findViewById(R.id.date);
        location = view.findViewById(R.id.location);
        progress = view.findViewById(R.id.progress);

        addToScheduleButton = view.findViewById(R.id.add_to_schedule_button);
        removeFromScheduleButton = view.findViewById(R.id.remove_from_schedule_button);

        descriptionContainer = view.findViewById(R.id.description_container);
        description = view.findViewById(R.id.description);

        participantsTitle = view.findViewById(R.id.participants_title);
        descriptionShowMore = view.findViewById(R.id.description_show_more);

        trackName = view.findViewById(R.id.track_name);
        trackContainer = view.findViewById(R.id.track_container);
        tagsContainer = view.findViewById(R.id.tags_container);
        speakersContainer = view.findViewById(R.id.speakers_container);
        speakersPanel = view.findViewById(R.id.speakers_panel);

        trackIcon = view.findViewById(R.id.track_icon);
        timeIcon = view.findViewById(R.id.time_icon);
        locationIcon = view.findViewById(R.id.location_icon);
        arrowIcon = view.findViewById(R.id.toolbar_back_arrow1);

        scrollView = view.findViewById(R.id.scrollView);

        placesLeftContainer = view.findViewById(R.id.places_left_container);
        placesLeftIconText = view.findViewById(R.id.places_left_icon_text);
        placesLeftText = view.findViewById(R.id.places_left_text);

        websiteContainer = view.findViewById(R.id.website_container);
        websiteIcon = view.findViewById(R.id.website_icon);
        websiteText = view.findViewById(R.id.website_text);
        locationIconArrow = view.findViewById(R.id.location_icon_arrow);

        localDateTimezone = view.findViewById(R.id.local_date_timezone);
        remoteTimezoneDate = view.findViewById(R.id.remote_timezone_date);

        liveVideoButtonText = view.findViewById(R.id.live_video_button_text);
        liveVideoButton = view.findViewById(R.id.live_video_button);

        downloadableContentContainer = view.findViewById(R.id.downloadable_content_container);
        downloadableContentIcon = view.findViewById(R.id.downloadable_content_icon);
        downloadableContentText = view.findViewById(R.id.downloadable_content_text);

        waveSessionContainer = view.findViewById(R.id.wave_session_disclaimer_container);
        waveDisclaimerText = view.findViewById(R.id.wave_session_disclaimer_label);

        sessionSponsorContainer = view.findViewById(R.id.session_sponsor_container);
        sessionSponsorLabel = view.findViewById(R.id.session_sponsor_label);
        sessionSponsorName = view.findViewById(R.id.session_sponsor_name);
        sessionSponsorLogo = view.findViewById(R.id.session_sponsor_logo);

        titleDivider = view.findViewById(R.id.title_divider);
        placesLeftDisclaimerContainer = view.findViewById(R.id.places_available_disclaimer_container);
        placesLeftDisclaimerText = view.findViewById(R.id.places_available_disclaimer_label);

        View locationLayout = view.findViewById(R.id.location_container);
        View backButton = view.findViewById(R.id.back_button);

        sessionSponsorContainer.setOnClickListener(v -> onSponsorClicked());
        downloadableContentContainer.setOnClickListener(v -> onContentDownloadClick(v));
        liveVideoButton.setOnClickListener(v -> liveVideoClicked(v));
        locationLayout.setOnClickListener(v -> onLocationClicked());
        descriptionShowMore.setOnClickListener(v -> onShowMoreClicked(v));
        backButton.setOnClickListener(v -> onBackClicked(v));
        addToScheduleButton.setOnClickListener(v -> onAddToScheduleClick(v));
        removeFromScheduleButton.setOnClickListener(v -> onRemoveFromScheduleClick(v));
        websiteContainer.setOnClickListener(v -> onWebsiteClick());
    }

    private void onBackClicked(final View v) {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    /**
     * Swaps the add button for the progress bar while the request runs; onSessionAdded, onApiError
     * or showMeetingLimitReached then restores the buttons.
     */
    private void onAddToScheduleClick(final View v) {
        progress.setVisibility(View.VISIBLE);
        addToScheduleButton.setVisibility(View.GONE);
        EventProgramEndpoint.addToSchedule(sessionId, true);
    }

    /**
     * Any added event hides the progress bar and redraws. Only an event for this session marks it
     * attending and adds one to the known participant count, so the places figure updates without
     * a new fetch.
     */
    @Subscribe
    public void onSessionAdded(SessionAddedEvent event) {
        progress.setVisibility(View.GONE);
        if (session != null && session.getId().equals(event.getSessionId())) {
            // reflect the change locally
            session.setAttending(1);
            if (session.getParticipantsCount() != null) {
                session.setParticipantsCount(session.getParticipantsCount() + 1);
            }
        }
        refreshUI();
    }

    /**
     * Mirrors onSessionAdded for removal: this session is marked not attending, and a known
     * participant count drops by one but never below 0.
     */
    @Subscribe
    public void onSessionRemoved(SessionRemovedEvent event) {
        progress.setVisibility(View.GONE);
        if (session != null && session.getId().equals(event.getSessionId())) {
            // reflect the change locally
            session.setAttending(0);
            if (session.getParticipantsCount() != null) {
                session.setParticipantsCount(Math.max(0, session.getParticipantsCount() - 1));
            }
        }
        refreshUI();
    }

    /**
     * Swaps the remove button for the progress bar until the removal event or an error event
     * arrives.
     */
    private void onRemoveFromScheduleClick(final View v) {
        progress.setVisibility(View.VISIBLE);
        removeFromScheduleButton.setVisibility(View.GONE);
        EventProgramEndpoint.removeFromSchedule(sessionId);
    }

    /**
     * Reacts only to failed add or remove requests, which show an error message. The redraw puts
     * the buttons back from the unchanged attending flag, and since refreshUI hides the progress
     * bar again (unless the fragment is detached), the bar ends up hidden.
     */
    @Subscribe
    public void onApiError(ApiCallFailedEvent event) {
        if ("TAG_ADD_SESSION_REQUEST".equals(event.getTag())
                || "TAG_REMOVE_SESSION_REQUEST".equals(event.getTag())) {
            progress.setVisibility(View.VISIBLE);
            refreshUI();
            MainFragmentActivity.getInstance().showAndLogError("Something went wrong. Please try again later");
            return;
        }
    }

    /**
     * Hitting the schedule limit undoes the add click's UI change: the progress bar goes away and
     * the add button returns.
     */
    @Subscribe
    public void showMeetingLimitReached(SessionLimitReachedEvent event) {
        progress.setVisibility(View.GONE);
        addToScheduleButton.setVisibility(View.VISIBLE);
    }

    /**
     * A saved rating triggers a new fetch so the screen shows server data.
     */
    @Subscribe
    public void onRatingSent(RatingSavedEvent event) {
        getData();
    }

    /**
     * Opens the session website, passing the session name for both title arguments.
     */
    private void onWebsiteClick() {
        MainFragmentActivity.openWebPage(session.getWebsiteUrl(), session.getName(), session.getName(), false);
    }
}
