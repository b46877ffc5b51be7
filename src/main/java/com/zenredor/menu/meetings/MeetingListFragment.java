/*
 * Shows a schedule list in a pager page and reloads it from the server in several cases: when the
 * page becomes visible, on pull-to-refresh, on a local refresh broadcast, on a session added or
 * removed event, and after each accept, decline or reschedule action. A successful load keeps the
 * non-declined, non-blocked items in `meetings` and in App.data. It then fills the adapter from
 * App.data's filtered schedule and scrolls towards the first item that is not yet over. Filter and
 * search events replace the adapter's items and post no-results or with-results events, which the
 * fragment's own handlers use to show or hide the search overlay. Tapping a row opens a dialog, a
 * meeting screen or a session screen, depending on the item's type.
 */
package com.zenredor.menu.meetings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.ScheduleItem;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.dialog.ExternalMeetingDialog;
import com.zenredor.eventbus.SessionAddedEvent;
import com.zenredor.eventbus.SessionRemovedEvent;
import com.zenredor.eventbus.action.ActionDoScheduleFilterEvent;
import com.zenredor.eventbus.action.ActionScheduleSearchEvent;
import com.zenredor.eventbus.search.SearchCompleteNoResultsEvent;
import com.zenredor.eventbus.search.SearchCompleteWithResultsEvent;
import com.zenredor.fragments.EventFilterFragment;
import com.zenredor.fragments.ScheduleFilterFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.ui.SearchAndFilterView;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.adapters.MeetingsListAdapter;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeetingListFragment extends BasePagerFragment implements MeetingsListAdapter.MeetingActionsListener, SwipeRefreshLayout.OnRefreshListener, MeetingsListAdapter.ItemClickListener, SearchAndFilterView.SearchAndFilterListener {

    private static MeetingListFragment instance;
    private Button mEmptyBtn;
    private TextView mEmptyTv;
    private LinearLayout mEmptyLl;
    private RecyclerView mListView;
    private LinearLayoutManager mLayoutManager;
    private StickyRecyclerHeadersDecoration headersDecor;
    private MeetingsListAdapter mAdapter;
    private SwipeRefreshLayout mRefresh;
    private LinearSmoothScroller smoothScroller;
    /**
     * Holds the last filtered load result with declined and blocked items removed, or the offline
     * schedule taken in initResources. It is kept when a load fails, so a no-internet error can
     * show it again and getTodayItemIfExists can search it.
     */
    private List<ScheduleItem> meetings;

    private SearchAndFilterView searchAndFilterViewSwitcher;
    private View scheduleSearchOverlay;

    /**
     * Creates the fragment on the first call and returns that same object on every later call, so
     * all callers share one fragment.
     */
    public static MeetingListFragment getInstance() {
        if (instance == null) {
            instance = new MeetingListFragment();
        }
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while this pager page is the one shown to the user, so pages created
        // off-screen make no request.
        if (!getUserVisibleHint()) {
            return;
        }
        getList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that is already resumed gets no new onResume when it is swiped to, so becoming
        // visible re-runs onResume here to trigger the load.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void setFragment() {

    }

    @Override
    public void initResources(final View view) {
        mListView = view.findViewById(R.id.scheduled_meetings_list_lv);
        mRefresh = view.findViewById(R.id.scheduled_meetings_refresh_rl);
        mEmptyLl = view.findViewById(R.id.scheduled_meetings_empty_ll);
        mEmptyTv = view.findViewById(R.id.scheduled_meetings_empty_tv);
        mEmptyBtn = view.findViewById(R.id.scheduled_meetings_empty_btn);

        mRefresh.setOnRefreshListener(this);
        mRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryLight, R.color.theme_yellow);

        mAdapter = new MeetingsListAdapter(getContext(), this);
        // With no network, the list is filled at once from the cached schedule under the current
        // filters. When online, it stays empty until getList succeeds.
        if (!NetworkUtils.isNetworkAvailable(getContext())){
            meetings = App.data.filterMyScheduleProgram();
            mAdapter.setItems(meetings);
        }
        mAdapter.setMeetingActionsListener(this);

        mEmptyBtn.setBackgroundTintList(ColorStateList.valueOf(Properties.getInstance().getGlobalColor()));
        mEmptyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty-state button switches the menu pager to its first page.
                MenuFragment
                        .setCurrentPage(0);
            }
        });

        // Scroller that snaps its target item to the top edge of the list instead of the nearest
        // edge.
        smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };


        mListView.setAdapter(mAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(mLayoutManager);
        // The sticky header decoration is built on the same adapter, which supplies the section
        // headers for its rows.
        headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        mListView.addItemDecoration(headersDecor);
        mEmptyTv.setText(App.data.getTranslation().meetingsEmptyScheduled);
        mEmptyBtn.setText(App.data.getTranslation().meetingsEmptyButton);
        FontContainer.setFont(App.latoBold, mEmptyBtn);
        FontContainer.setFont(App.latoRegular, mEmptyTv);

        // initResources can run again for a new view, so the receiver from the previous run is
        // unregistered first. Otherwise both receivers would stay registered and each broadcast
        // would trigger two loads.
        if (LOCALBROADCAST_REFRESH_MEETINGS != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
        }
        // A local broadcast with the action LOCALBROADCAST_REFRESH_MEETINGS reloads the list, but
        // only once the list view has been bound.
        LOCALBROADCAST_REFRESH_MEETINGS = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mListView != null) {
                    getList();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_REFRESH_MEETINGS, new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));

        // Needs bindView to have set searchAndFilterViewSwitcher already. The switcher is set to
        // schedule filters, and its UI is updated to show the filter values already chosen.
        searchAndFilterViewSwitcher.setSearchAndFilterListener(this);
        searchAndFilterViewSwitcher.setFilterType(SearchAndFilterView.FILTER_TYPE.SCHEDULE);
        searchAndFilterViewSwitcher.refreshFilterUI();
    }

    private BroadcastReceiver LOCALBROADCAST_REFRESH_MEETINGS;

    public void getList() {
        if (mRefresh != null) {
            // Shows the refresh spinner first; each callback below turns it off again.
            mRefresh.setRefreshing(true);
        }

        // Without a current container there is no id to ask for, so no request is made.
        if(App.data.getContainer() == null) {
            return;
        }

        // The schedule is requested for the current container id, together with the device's
        // default time zone ID string, such as "Europe/Vienna".
        TimeZone tz = TimeZone.getDefault();
        RetrofitApiWrapper.getInstance().getSchedule(String.valueOf(App.data.getContainer().getId()), tz.getID(), new RestCallback<List<ScheduleItem>>() {

            @Override
            public void onSuccess(List<ScheduleItem> result) {
                if (mRefresh != null) {
                    mRefresh.setRefreshing(false);
                }
                // The view may be gone by the time the answer arrives. In that case only the
                // spinner is handled.
                if (mListView == null) return;

                // The empty view is chosen from the raw result size, before declined and blocked
                // items are dropped. An empty result also leaves `meetings` and App.data with
                // their earlier content.
                if (result.size() > 0) {
                    meetings = new ArrayList<>();
                    for (ScheduleItem si: result) {
                        // Skip declined meetings and blocked slots
                        if ("declined".equalsIgnoreCase(si.getStatus())
                                || "team_blocked".equalsIgnoreCase(si.getType())
                                || "blocked".equalsIgnoreCase(si.getType())) {
                            continue;
                        }
                        meetings.add(si);
                    }

                    App.getInstance();
                    // The kept items are stored in App.data, and the adapter then shows App.data's
                    // filtered schedule rather than `meetings` directly, so selected schedule
                    // filters stay applied after a reload.
                    App.data.setMeetings(meetings);
                    if (mAdapter != null) {
                        mAdapter.mMeetingsList.clear();
                        mAdapter.setItems(App.data.filterMyScheduleProgram());
                        mAdapter.notifyDataSetChanged();
                        mListView.setVisibility(View.VISIBLE);
                        mEmptyLl.setVisibility(View.GONE);

                        // Scroll to today
                        mListView.smoothScrollToPosition(getTodayItemIfExists() + 1);
                    }
                } else {
                    mListView.setVisibility(View.GONE);
                    mEmptyLl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int code, String errorMessage) {
                if (mRefresh != null) {
                    mRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onNetworkError(Throwable error) {
                Log.e("TEST", "FAIL!!!", error);
                error.printStackTrace();
                if (mRefresh != null) {
                    mRefresh.setRefreshing(false);
                }
                // Only a missing connection restores the list from `meetings`; other network
                // failures leave the adapter unchanged.
                if(error instanceof NoInternetException) {
                    if (mRefresh != null) {
                        mRefresh.setRefreshing(false);
                    }
                    // Show previously loaded meetings
                    mAdapter.setItems(meetings);
                    mAdapter.notifyDataSetChanged();
                    // Scroll to today
                    if (meetings != null) {
                        mListView.smoothScrollToPosition(getTodayItemIfExists() + 1);
                    }
                }
            }
        });
    }

    @Subscribe
    public void onScheduleProgramFilter(ActionDoScheduleFilterEvent addEvent) {
        // The filter UI is refreshed first so it matches App.data's selection before the list is
        // rebuilt.
        searchAndFilterViewSwitcher.refreshFilterUI();
        // With no filter values selected the full schedule is shown again.
        if(!App.data.isAnyScheduleFilterValuesSelected()){
            hideSearchOverlay();
            mAdapter.setItems(App.data.filterMyScheduleProgram());
            mAdapter.notifyDataSetChanged();
            return;
        }
        mAdapter.setItems(App.data.filterMyScheduleProgram());
        mAdapter.notifyDataSetChanged();

        // The @Subscribe handlers further down react to these events by showing the search overlay
        // for no results or hiding it for some.
        if(mAdapter.getItemCount() == 0){
            // there are no results
            EventBus.getDefault().post(new SearchCompleteNoResultsEvent());
        }else{
            // there are some results
            EventBus.getDefault().post(new SearchCompleteWithResultsEvent());
        }
    }

    @Override
    public void onRefresh() {
        getList();
    }

    /**
     * Adding or removing a session changes the schedule, so the whole list is reloaded from the
     * server.
     */
    @Subscribe
    public void onSessionsAdded(SessionAddedEvent e) {
        getList();
    }

    @Subscribe
    public void onSessionsRemoved(SessionRemovedEvent e) {
        getList();
    }

    @Override
    public void onAcceptedClick(ScheduleItem meeting) {
        // An ended meeting can't be answered. The error is shown locally and no request is sent.
        if(meeting.hasEnded()) {
            MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
            return;
        }
        // Sends the status "accepted" for the current user on this meeting id.
        RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(meeting.getId(), App.getCurrentUserIdString(), "accepted", new RestCallback<MessageReturn>() {

            @Override
            public void onSuccess(MessageReturn mr) {
                // The count returned here decides the menu indicator, which stays on only while
                // the count is above zero. For example, a returned 1 keeps it shown and a returned
                // 0 hides it.
                int count = App.getInstance().getLoggedUser().setActionNeededMeetingsMinusOne();
                MenuFragment.toggleMeetingIndicator(count > 0);
                getList();
            }

            @Override
            public void onError(int code, String errorMessage) {
                // Only HTTP 400 is shown to the user, with the same unavailable-action message.
                // Other codes do nothing, and the list is not reloaded.
                if (code == 400) {
                    MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
                }
            }

            @Override
            public void onNetworkError(Throwable error) {
                Log.e("MeetingListFragment", String.valueOf(error.getMessage()));
                // On a network failure the list is reloaded, which shows the server's state or,
                // with no internet, the kept `meetings`.
                getList();
            }
        });
    }

    @Override
    public void onRescheduleClick(final ScheduleItem meeting) {
        // The screen and its argument bundle are created up front. They are filled and shown only
        // once the other party's user record arrives.
        final CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
        final Bundle args = new Bundle();
        String otherPartyId = meeting.getOtherPartyId();
        // Long.parseLong throws NumberFormatException here, before any request, if the other party
        // id is not a number or is null.
        RetrofitApiWrapper.getInstance().getUser(App.getCurrentContainerId(), Long.parseLong(otherPartyId), new RestCallback<User>() {
            @Override
            public void onSuccess(User result) {
                args.putSerializable("user", result);
                // The "reschedule" flag is true only for meetings that haven't ended yet.
                args.putBoolean("reschedule", !meeting.hasEnded());
                // A meeting id that doesn't parse as an int is left out of the arguments, and the
                // screen still opens without it.
                try {
                    Integer meetingId = Integer.parseInt(meeting.getId());
                    args.putInt("meeting_id", meetingId);
                } catch (NumberFormatException nfe ) {
                    nfe.printStackTrace();
                }
                getMainFragmentActivity().addFragment(createMeetingFragment,
                        args,
                        CreateMeetingFragment.class.getName(),
                        "Right",
                        "Right");
                getList();
            }

            // If the user record can't be fetched, the create screen isn't opened; only the list
            // is reloaded.
            @Override
            public void onError(int code, String errorMessage) {
                getList();
            }

            @Override
            public void onNetworkError(Throwable error) {
                Log.e("MeetingListFragment", String.valueOf(error.getMessage()));
                getList();
            }
        });
    }

    @Override
    public void onCancelClick(ScheduleItem meeting) {
        // Both branches decline the meeting. Only when the current user is not the requestor does
        // the action-needed count drop and the menu indicator update.
        if (meeting.isRequestor()) {
            RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(meeting.getId(), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {

                @Override
                public void onSuccess(MessageReturn mr) {
                    getList();
                }

                @Override
                public void onError(int code, String errorMessage) {
                    getList();
                }

                @Override
                public void onNetworkError(Throwable error) {
                    Log.e("MeetingListFragment", String.valueOf(error.getMessage()));
                    getList();
                }
            });
        } else {
            RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(meeting.getId(), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {

                @Override
                public void onSuccess(MessageReturn mr) {
                    getList();
                    // Uses the same rule as onAcceptedClick: the indicator stays on only while the
                    // returned count is above zero.
                    int count = App.getInstance().getLoggedUser().setActionNeededMeetingsMinusOne();
                    if(count > 0)
                        MenuFragment.toggleMeetingIndicator(true);
                    else
                        MenuFragment.toggleMeetingIndicator(false);
                    getList();
                }

                @Override
                public void onError(int code, String errorMessage) {
                    getList();
                }

                @Override
                public void onNetworkError(Throwable error) {
                    Log.e("MeetingListFragment", String.valueOf(error.getMessage()));
                    getList();
                }
            });
        }

    }

    /**
     * Position of the first meeting that hasn't ended yet, or 0 if there is none.
     */
    private int getTodayItemIfExists() {
        // With nothing loaded yet, the result is position 0.
        if (meetings == null) return 0;

        int i = 0;
        for (ScheduleItem si: meetings) {
            // Items missing a start or end date are skipped but still counted, so the returned
            // index keeps matching positions in `meetings`.
            if (si.getDateStart() != null && si.getDateEnd() != null) {
                // An item is picked while now is at or before its end, so a meeting in progress
                // counts. Example: with an end of 10:00, now at 09:30 picks it, and now at 10:01
                // passes over it.
                if (System.currentTimeMillis() <= si.getDateEnd().getTime()) {
                    return i;
                }
            }
            i++;
        }
        // When every item is over or no item has both dates, 0 is returned, the same as for a
        // match at the first position.
        return 0;
    }

    @Override
    public void onItemPressed(int position) {
        // The position is an adapter position, so the item comes from the adapter's current
        // filtered or searched list.
        ScheduleItem item = mAdapter.getItem(position);

        // team_meeting items open a dialog for that item instead of a screen; this check runs
        // before isMeeting.
        if("team_meeting".equalsIgnoreCase(item.getType())) {
            ExternalMeetingDialog emd = new ExternalMeetingDialog(getContext(), item);
            emd.show();
            return;
        }
        if (item.isMeeting()) {

            MeetingFragment meetingFragment = new MeetingFragment();
            Bundle meetingBundle = new Bundle();
            // The meeting screen gets the item itself plus its id and other party id, and the URL
            // argument is sent empty.
            meetingBundle.putString("ARGS_MEETING_ID", item.getId());
            meetingBundle.putString("ARGS_MEETING_URL", "");
            meetingBundle.putString("ARGS_MEETING_THING_ID", item.getOtherPartyId());
            meetingBundle.putParcelable("ARGS_SCHEDULE_ITEM", item);
            MainFragmentActivity.getInstance().addFragment(meetingFragment,
                    meetingBundle,
                    MeetingFragment.class.getName(),
                    "Right",
                    "Right");
        } else {
            SessionDetailsFragment meetingFragment = new SessionDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARGS_SESSION_ID", item.getId());
            // The session is looked up in App.data by the schedule item's id, so the item id is
            // used as the session id.
            bundle.putParcelable("ARGS_SESSION", App.data.getEventProgramSession(item.getId()));
            MainFragmentActivity.getInstance().addFragment(meetingFragment,
                    bundle,
                    MeetingFragment.class.getName(),
                    "Right",
                    "Right");
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_scheduled_meetings;
    }

    @Override
    protected void bindView(final View view) {
        // initResources uses searchAndFilterViewSwitcher without a null check, so it relies on
        // this having run on the same view first.
        searchAndFilterViewSwitcher = view.findViewById(R.id.search_and_filter_view_switcher);
        scheduleSearchOverlay = view.findViewById(R.id.schedule_search_overlay);
    }

    @Override
    public void onSortClick() {

    }

    @Override
    public void onFiltersClick() {
        // The schedule filter screen slides in from the bottom with an empty argument bundle,
        // registered under EventFilterFragment's class name.
        ScheduleFilterFragment eventFilterFragment = new ScheduleFilterFragment();
        Bundle bundle = new Bundle();
        getMainFragmentActivity().addFragment(eventFilterFragment,
                bundle,
                EventFilterFragment.class.getName(),
                "Bottom",
                "Bottom");
    }

    @Override
    public void onSearchClick() {
        showSearchOverlay();
    }

    @Override
    public void onClearFilters() {
        // All schedule filter values in App.data are cleared before the filter UI and the list are
        // rebuilt from them.
        App.data.clearAllScheduleFilterValues();
        hideSearchOverlay();
        searchAndFilterViewSwitcher.refreshFilterUI();
        refreshList();
    }

    @Override
    public void onSearchCancel() {
        // Cancelling a search restores the cached list under the selected filters rather than
        // reloading from the server.
        hideSearchOverlay();
        hideKeyboard();
        searchAndFilterViewSwitcher.refreshFilterUI();
        refreshList();
    }

    private void showSearchOverlay() {
        scheduleSearchOverlay.setVisibility(View.VISIBLE);
    }

    private void hideSearchOverlay() {
        scheduleSearchOverlay.setVisibility(View.GONE);
    }

    /**
     * Overlay visibility follows the last search or filter outcome: shown with no matches, hidden
     * with some.
     */
    @Subscribe
    public void onEmptySearchResults(SearchCompleteNoResultsEvent e) {
        showSearchOverlay();
    }

    @Subscribe
    public void onSearchWithResults(SearchCompleteWithResultsEvent e) {
        hideSearchOverlay();
    }

    @Subscribe
    public void onSearch(ActionScheduleSearchEvent e) {
        // An empty query restores the cached meeting list under the selected filters.
        if (TextUtils.isEmpty(e.getSearchText())) {
            refreshList();
            return;
        }

        // Search results come from App.data's cached schedule, not from the server.
        mAdapter.setItems(App.data.searchInSchedule(e.getSearchText()));
        mAdapter.notifyDataSetChanged();

        // Posting these events makes onEmptySearchResults or onSearchWithResults show or hide the
        // overlay.
        if (mAdapter.getItemCount() == 0) {
            EventBus.getDefault().post(new SearchCompleteNoResultsEvent());
        } else {
            EventBus.getDefault().post(new SearchCompleteWithResultsEvent());
        }
    }

    /**
     * Shows App.data's meetings with the selected schedule filters applied.
     */
    private void refreshList() {
        mAdapter.setItems(App.data.filterMyScheduleProgram());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPageSelected() {

    }

}
