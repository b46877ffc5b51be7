/*
 * Displays one user's profile details: meetings, sessions they speak at, relationships, an RTM
 * list, an HTML summary and external link rows. newInstance stores the user id in the arguments.
 * onCreateView reads that id and the current container id, then hides every section. onViewCreated
 * wires the repositories into a ProfileViewModel and observes two streams: the meeting list, and
 * the user result that fills the other sections. Each setter reveals its section and a separator
 * only when its data is present, so empty sections stay hidden. Clicks open meeting, session,
 * profile or web view screens.
 */
package com.zenredor.v2.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.Meeting;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.util.UIUtils;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.zenredor.v2.datasource.MeetingRemoteDataSource;
import com.zenredor.v2.datasource.UserRemoteDataSource;
import com.zenredor.v2.datasource.errors.ErrorHandler;
import com.zenredor.v2.listadapters.MeetingOnProfileAdapter;
import com.zenredor.v2.listadapters.RelationshipOnProfileAdapter;
import com.zenredor.v2.listadapters.RtmOnProfileAdapter;
import com.zenredor.v2.listadapters.SessionOnProfileAdapter;
import com.zenredor.v2.model.ExtraInfoNew;
import com.zenredor.v2.model.UserNew;
import com.zenredor.v2.repository.MeetingRepository;
import com.zenredor.v2.repository.ProfileRepository;
import com.zenredor.v2.repository.parsers.ConnectionModelParser;
import com.zenredor.v2.repository.parsers.ThingContactInfoModelParser;
import com.zenredor.v2.repository.parsers.UserModelParser;
import com.zenredor.v2.viewmodel.ProfileViewModel;

import java.util.List;

public class ProfileDetailsFragment extends GripBaseFragment {

    public static final String TAG = "ProfileDetailsFragment";

    private View rootFragmentView;

    /**
     * Stays 0 when the USER_ID argument is missing; it is passed both to the view model factory
     * and to the meeting adapter.
     */
    private long userId;
    private long containerId;

    /**
     * Holds the user from the latest successful result of the selected-user stream.
     */
    private UserNew user;

    private ProfileViewModel profileViewModel;

    private TextView meetingsLabel;
    private RecyclerView meetingListRecyclerView;

    private TextView sessionsLabel;
    private RecyclerView sessionListRecyclerView;

    private RecyclerView relationshipListRecyclerView;
    private RecyclerView rtmListRecyclerView;

    private TextView cardSummaryHeaderTv;
    private TextView cardFullSummaryTv;

    private TextView extraInfoLayoutTv;
    private LinearLayout extraInfoContainerLayoutLl;

    private ProgressBar detailsProgressBar;

    /**
     * Public no-arg constructor: the framework needs it to recreate fragments. Use newInstance.
     */
    public ProfileDetailsFragment() {
    }

    public static ProfileDetailsFragment newInstance(long user_id) {
        ProfileDetailsFragment fragment = new ProfileDetailsFragment();
        Bundle args = new Bundle();
        // The "USER_ID" key must match the one read in onCreateView. For example, newInstance(42)
        // leaves userId as 42 once the view is created.
        args.putLong("USER_ID", user_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_details_fragment, container, false);
        this.rootFragmentView = rootView;
        // Read again on each view creation, before the view model factory in onViewCreated uses
        // it.
        containerId = App.getCurrentContainerId();

        if (getArguments() != null && getArguments().containsKey("USER_ID"))
            userId = getArguments().getLong("USER_ID");

        // Runs before onViewCreated, so every view field is set before any observer can use it.
        initViews(rootFragmentView);
        return rootView;
    }

    private void initViews(View view) {
        // Uses rootFragmentView, which was assigned just before this call and is the same view as
        // the view parameter.
        detailsProgressBar = rootFragmentView.findViewById(R.id.details_loading_bar);
        meetingsLabel = view.findViewById(R.id.meetings_title);
        sessionsLabel = view.findViewById(R.id.sessions_title);

        cardSummaryHeaderTv = view.findViewById(R.id.card_summary_header_tv);
        cardFullSummaryTv = view.findViewById(R.id.card_full_summary_tv);

        extraInfoContainerLayoutLl = view.findViewById(R.id.extra_info_container_layout_ll);
        extraInfoLayoutTv = view.findViewById(R.id.extra_info_layout_tv);

        //
        // Initialize RecyclerViews
        //
        meetingListRecyclerView = view.findViewById(R.id.meeting_list_recycler_view);
        // Each RecyclerView needs its own LayoutManager; all four get a vertical linear list tied
        // to the host activity.
        meetingListRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        sessionListRecyclerView = view.findViewById(R.id.speaker_session_list_recycler_view);
        sessionListRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        relationshipListRecyclerView = view.findViewById(R.id.relationship_list_recycler_view);
        relationshipListRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        rtmListRecyclerView = view.findViewById(R.id.rtm_list_recycler_view);
        rtmListRecyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // Make all elements invisible for now
        meetingsLabel.setVisibility(View.GONE);
        meetingListRecyclerView.setVisibility(View.GONE);

        sessionsLabel.setVisibility(View.GONE);
        sessionListRecyclerView.setVisibility(View.GONE);

        relationshipListRecyclerView.setVisibility(View.GONE);
        rtmListRecyclerView.setVisibility(View.GONE);

        cardSummaryHeaderTv.setVisibility(View.GONE);
        cardFullSummaryTv.setVisibility(View.GONE);

        extraInfoLayoutTv.setVisibility(View.GONE);
        extraInfoContainerLayoutLl.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // New data sources and repositories are built on every view creation. ViewModelProvider
        // reuses an existing ProfileViewModel for the same owner and ignores the factory then, so
        // the userId and containerId given here only apply when the view model is first created.
        UserRemoteDataSource userDataSource = new UserRemoteDataSource(RetrofitApiWrapper.getInstance(), new ErrorHandler());
        ProfileRepository userRepository = new ProfileRepository(userDataSource, UserModelParser.getInstance(), App.getInstance().executorService, ConnectionModelParser.getInstance(), ThingContactInfoModelParser.getInstance());

        MeetingRepository meetingRepository = new MeetingRepository(new MeetingRemoteDataSource(RetrofitApiWrapper.getInstance(), new ErrorHandler()));
        ProfileViewModel.Factory factory = new ProfileViewModel.Factory(requireActivity().getApplication(), userRepository, meetingRepository, userId, containerId);
        // Scoping to the parent fragment, when there is one, lets any other child fragment of that
        // parent share this ProfileViewModel instance; otherwise it belongs to this fragment.
        Fragment parent = getParentFragment() != null ? getParentFragment() : this;
        profileViewModel = new ViewModelProvider(parent, factory).get(ProfileViewModel.class);

        // Observers are bound to the view lifecycle, so they are removed when the view is
        // destroyed and not duplicated when it is recreated. A null list is ignored and leaves the
        // progress bar showing.
        profileViewModel.getMeetingListForUser().observe(getViewLifecycleOwner(), meetings -> {
            if (meetings == null)
                return;

            Log.d(TAG, "ProfileDetails - user meetings are successfully loaded.");
            setMeetings(meetings);
        });

        profileViewModel.getSelectedUser().observe(getViewLifecycleOwner(), result -> {
            // On success every setter runs and handles its own missing data. On failure only the
            // spinner is hidden, so all user sections stay GONE.
            if (result.succeeded()) {
                Log.d(TAG, "ProfileDetails - user is successfully loaded.");
                user = profileViewModel.getUserFromResult(result);
                setSpeakerSessions(user);
                setRepresents(user);
                setRtm(user);
                setSummary(user);
                setExtraInfo(user);
            } else {
                Log.e(TAG, "ProfileDetails - error getting the user.");
                detailsProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void setMeetings(List<Meeting> meetingsList) {
        // With no meetings the spinner still stops, but the meetings label and list stay hidden.
        if (meetingsList == null || meetingsList.isEmpty()) {
            Log.i(TAG, "ProfileDetails - No meetings to display on profile for the user");
            detailsProgressBar.setVisibility(View.GONE);
            return;
        }
        final MeetingOnProfileAdapter adapter = new MeetingOnProfileAdapter(meetingsList, userId);
        meetingListRecyclerView.setAdapter(adapter);
        adapter.setItemClickListener(meeting -> {
            MeetingFragment meetingFragment = new MeetingFragment();
            // The opened MeetingFragment gets the view model's data change listener for this
            // userId.
            meetingFragment.setDataChangeListener(profileViewModel.getDataChangeListener(userId));

            Bundle arguments = new Bundle();
            arguments.putParcelable("ARGS_MEETING", meeting);
            // The meeting is passed both as a parcelable and as its id in string form.
            arguments.putString("ARGS_MEETING_ID", String.valueOf(meeting.getMeetingId()));
            MainFragmentActivity.getInstance().addFragment(meetingFragment, arguments, MeetingFragment.class.getName(), "Bottom", "Bottom");
        });

        meetingsLabel.setText(App.data.getTranslation().meetings);
        meetingsLabel.setVisibility(View.VISIBLE);
        meetingListRecyclerView.setVisibility(View.VISIBLE);

        // The separator view with id separate_line_session is only shown once meetings exist.
        rootFragmentView.findViewById(R.id.separate_line_session).setVisibility(View.VISIBLE);
        detailsProgressBar.setVisibility(View.GONE);
    }

    private void setSpeakerSessions(UserNew user) {
        // A null at any level of the user → sessions wrapper → list chain, or an empty list,
        // leaves the sessions section hidden.
        if (user == null || user.getSessions() == null || user.getSessions().getSessions() == null || user.getSessions().getSessions().isEmpty())
            return;

        final SessionOnProfileAdapter adapter = new SessionOnProfileAdapter(user.getSessions().getSessions());
        sessionListRecyclerView.setAdapter(adapter);
        adapter.setItemClickListener(session -> {
            SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();
            Bundle arguments = new Bundle();
            // The session is passed both by id and as a parcelable.
            arguments.putString("ARGS_SESSION_ID", session.getId());
            arguments.putParcelable("ARGS_SESSION", session);
            MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, arguments, SessionDetailsFragment.class.getName(), "Right", "Right");
        });

        sessionsLabel.setText(App.data.getTranslation().sessions_speaking_at);
        sessionsLabel.setVisibility(View.VISIBLE);
        sessionListRecyclerView.setVisibility(View.VISIBLE);

        rootFragmentView.findViewById(R.id.separate_line_relationships).setVisibility(View.VISIBLE);
    }

    private void setRepresents(UserNew user) {
        if (user == null || !user.hasRelationships())
            return;

        final RelationshipOnProfileAdapter adapter = new RelationshipOnProfileAdapter(getContext(), user.getRelationships());
        // A relationship click opens the profile of the relation's toThingId, using the activity's
        // slide-in from the right.
        adapter.setRelationItemClickListener(relation -> MainFragmentActivity.showNewProfileScreenFromRight(relation.getToThingId()));
        relationshipListRecyclerView.setAdapter(adapter);

        relationshipListRecyclerView.setVisibility(View.VISIBLE);
        rootFragmentView.findViewById(R.id.separate_line_rtm).setVisibility(View.VISIBLE);
    }

    private void setRtm(UserNew user) {
        if (user == null || !user.hasRtm())
            return;

        // The RTM list gets no click listener; its rows are display only.
        final RtmOnProfileAdapter adapter = new RtmOnProfileAdapter(user.getRtmList());
        rtmListRecyclerView.setAdapter(adapter);

        rtmListRecyclerView.setVisibility(View.VISIBLE);
        rootFragmentView.findViewById(R.id.separate_line_summary).setVisibility(View.VISIBLE);
    }

    private void setSummary(UserNew user) {
        if (user == null || !user.hasSummary())
            return;

        cardSummaryHeaderTv.setText(App.data.getTranslation().exhibitorDescription);
        // The summary text is rendered as HTML through UIUtils.fromHtml.
        cardFullSummaryTv.setText(UIUtils.fromHtml(user.getSummary()));

        cardSummaryHeaderTv.setVisibility(View.VISIBLE);
        cardFullSummaryTv.setVisibility(View.VISIBLE);

        // The separator before the links section is only shown when there is extra info, which
        // setExtraInfo then displays.
        if (user.hasExtraInfo())
            rootFragmentView.findViewById(R.id.separate_line_extra_info).setVisibility(View.VISIBLE);
    }

    private void setExtraInfo(UserNew user) {
        if (user == null || !user.hasExtraInfo())
            return;

        ExtraInfoNew extraInfo = user.getExtraInfo();

        // The header and container become visible whenever hasExtraInfo is true, however many of
        // the four link rows are added.
        extraInfoLayoutTv.setText(App.data.getTranslation().exhibitorLinks);

        // Rows are appended in a fixed order: website, LinkedIn, Twitter, Facebook, each only if
        // present. For example, a user with only a website and a Facebook link gets two rows.
        if (extraInfo.hasWebsite()) {
            Drawable websiteDrawable = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_website);
            View websiteView = createExtraInfoItem(App.data.getTranslation().exhibitorLinksWebsite, extraInfo.getWebsite(), websiteDrawable);
            extraInfoContainerLayoutLl.addView(websiteView);
        }

        if (extraInfo.hasLinkedIn()) {
            Drawable linkedInDrawable = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_linkedin);
            View linkedInView = createExtraInfoItem(App.data.getTranslation().exhibitorLinksLinkedIn, extraInfo.getLinkedin(), linkedInDrawable);
            extraInfoContainerLayoutLl.addView(linkedInView);
        }

        if (extraInfo.hasTwitter()) {
            Drawable twitterDrawable = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_twitter);
            View twitter = createExtraInfoItem(App.data.getTranslation().exhibitorLinksTwitter, extraInfo.getTwitter(), twitterDrawable);
            extraInfoContainerLayoutLl.addView(twitter);
        }

        if (extraInfo.hasFacebook()) {
            Drawable facebookDrawable = AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_facebook);
            View facebook = createExtraInfoItem(App.data.getTranslation().exhibitorLinksFacebook, extraInfo.getFacebook(), facebookDrawable);
            extraInfoContainerLayoutLl.addView(facebook);
        }

        extraInfoLayoutTv.setVisibility(View.VISIBLE);
        extraInfoContainerLayoutLl.setVisibility(View.VISIBLE);
    }

    private View createExtraInfoItem(final String title, final String data, Drawable icon) {
        // Inflated without a parent because the caller adds the row to the container.
        // generateViewId gives each row its own id, so the rows don't clash with one another or
        // with ids from the layout.
        View extraInfoView = getLayoutInflater().inflate(R.layout.profile_details_extra_info_item, null);
        extraInfoView.setId(View.generateViewId());

        ImageView itemImage = extraInfoView.findViewById(R.id.item_image);
        itemImage.setImageDrawable(icon);

        TextView itemNameTv = extraInfoView.findViewById(R.id.item_name_tv);
        itemNameTv.setText(title);

        extraInfoView.setOnClickListener(view -> {
            // The "url" and "title" extras are the keys WebviewActivity receives; the link value
            // is passed unchanged as the url.
            Bundle bundle = new Bundle();
            bundle.putString("url", data);
            bundle.putString("title", title);
            Intent intent = new Intent(getActivity(), WebviewActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        });
        return extraInfoView;
    }
}
