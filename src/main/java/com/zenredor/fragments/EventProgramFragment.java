/*
 * Shows the event agenda as a horizontal strip of event days above a vertical list of that day's
 * sessions. It can also show a search result list or a filtered list instead of the day view. Data
 * comes from the shared App.data store, and changes arrive as EventBus events that the @Subscribe
 * methods handle. Each handler rebuilds or redraws whichever adapter the sessions list currently
 * holds. Tapping a session's calendar icon sends an add or remove request through
 * EventProgramEndpoint, and the matching success or failure event redraws the row. The calendar
 * adapter's selected index decides which day the per-day list shows, and the optional banner ad is
 * an extra last row controlled by a shared flag.
 */
package com.zenredor.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.intros.api.models.AdLocation;
import at.intros.api.models.EventProgramItem;
import at.intros.api.models.SessionSponsor;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.EventProgramLoadedEvent;
import com.zenredor.eventbus.SessionAddedEvent;
import com.zenredor.eventbus.SessionChangedEvent;
import com.zenredor.eventbus.SessionLimitReachedEvent;
import com.zenredor.eventbus.SessionRemovedEvent;
import com.zenredor.eventbus.action.ActionDoEventProgramFilterEvent;
import com.zenredor.eventbus.action.ActionEventProgramSearchEvent;
import com.zenredor.eventbus.search.SearchCompleteNoResultsEvent;
import com.zenredor.eventbus.search.SearchCompleteWithResultsEvent;
import com.zenredor.lists.EventProgramSearchAdapter;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.ui.AdViewHolder;
import com.zenredor.ui.BannerAdView;
import com.zenredor.ui.ListHeaderHolder;
import com.zenredor.ui.SearchAndFilterView;
import com.zenredor.ui.ViewHolderBase;
import com.zenredor.util.DateUtil;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.ads.AdsTimer;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Search, filter and sort buttons come from SearchAndFilterView through the listener interface,
 * and pull-to-refresh comes from the SwipeRefreshLayout.
 */
public class EventProgramFragment extends BaseFragmentNew implements SwipeRefreshLayout.OnRefreshListener, SearchAndFilterView.SearchAndFilterListener {

    private EventProgramCalendarAdapter calendarAdapter;
    private RecyclerView calendarRecycler;
    private RecyclerView sessionsRecycler;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EventProgramSessionsAdapter sessionsAdapter;
    private SearchAndFilterView searchAndFilterViewSwitcher;
    private LinearLayoutManager verticalLayoutManager;
    private LinearLayoutManager horizontalLayoutManager;
    /**
     * Sticky-header decoration for whichever sessions adapter is attached. It is built for one
     * adapter, so it is removed and rebuilt whenever a different adapter is set on the sessions
     * list.
     */
    private StickyRecyclerHeadersDecoration headersDecor;
    private View scheduleSearchOverlay;

    /**
     * Lazily created single instance returned by getInstance, so every caller gets the same
     * fragment object.
     */
    private static EventProgramFragment instance;
    /**
     * True until the user taps a day or opens a session. While true, each per-day refresh jumps to
     * today's or the next upcoming day.
     */
    private boolean shouldShowCurrentDay = true;
    /**
     * Read live by EventProgramSessionsAdapter.getItemCount. When true, one ad row follows the
     * sessions, so changing it changes the row count on the next redraw.
     */
    private boolean shouldShowAds = false;

    /**
     * Creates the fragment on first call only and returns that same object on every later call.
     */
    public static EventProgramFragment getInstance() {
        if (instance == null) {
            instance = new EventProgramFragment();
        }
        return instance;
    }

    @Override
    public void onSortClick() {
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_event_program;
    }

    /**
     * Relies on bindView having already set the view fields. Both lists start out empty and are
     * filled once data is loaded or a filter is applied.
     */
    @Override
    public void initResources(View view) {
        // Ads start on only if the agenda location has container ads configured.
        shouldShowAds = App.data.hasContainerAds(AdLocation.EVENT_AGENDA);

        horizontalLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        calendarRecycler.setLayoutManager(horizontalLayoutManager);

        calendarAdapter = new EventProgramCalendarAdapter();
        calendarAdapter.setDates(Collections.<Date>emptyList());
        calendarRecycler.setAdapter(calendarAdapter);

        verticalLayoutManager = new LinearLayoutManager(getActivity());
        sessionsRecycler.setLayoutManager(verticalLayoutManager);

        sessionsAdapter = new EventProgramSessionsAdapter(getContext());
        headersDecor = new StickyRecyclerHeadersDecoration(sessionsAdapter);
        sessionsRecycler.addItemDecoration(headersDecor);
        // Posted so the decorations and sticky headers are recomputed after the list has had a
        // layout pass with its adapter attached.
        sessionsRecycler.post(new Runnable() {
            @Override
            public void run() {
                sessionsRecycler.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });

        sessionsAdapter.setEventProgramItems(Collections.<EventProgramItem>emptyList());
        sessionsRecycler.setAdapter(sessionsAdapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent,
                R.color.colorPrimaryLight,
                R.color.theme_yellow);

        // A null event builds the first list from data already in App.data without switching ads
        // off. The listener is set afterwards, so this call does not depend on it.
        onEventProgramFilter(null);
        searchAndFilterViewSwitcher.setSearchAndFilterListener(this);
    }

    @Override
    protected void bindView(View view) {
        calendarRecycler = view.findViewById(R.id.calendar_recycler);
        sessionsRecycler = view.findViewById(R.id.sessions_recycler);
        swipeRefreshLayout = view.findViewById(R.id.swipe_to_refresh_container);
        searchAndFilterViewSwitcher = view.findViewById(R.id.search_and_filter_view_switcher);
        scheduleSearchOverlay = view.findViewById(R.id.schedule_search_overlay);
    }

    @Override
    public void setFragment() {
    }

    /**
     * Stops the refresh spinner for both outcomes. Only a successful load rebuilds the per-day
     * view.
     */
    @Subscribe
    public void onEventProgramLoaded(EventProgramLoadedEvent event) {
        swipeRefreshLayout.setRefreshing(false);
        if (!event.isSuccess()) {
            return;
        }
        refreshList();
    }

    /**
     * Restores the per-day view: it shows the day strip, reloads the dates and puts back the
     * sessions adapter for the selected day.
     */
    private void refreshList() {
        calendarRecycler.setVisibility(View.VISIBLE);
        calendarAdapter.setDates(App.data.getEventProgramDates());
        calendarAdapter.notifyDataSetChanged();
        // When a search or filter adapter is attached, a new decoration is built for the sessions
        // adapter before it is attached again, because the old decoration was built for the other
        // adapter.
        if (sessionsRecycler.getAdapter() != sessionsAdapter) {
            sessionsRecycler.removeItemDecoration(headersDecor);
            headersDecor = new StickyRecyclerHeadersDecoration(sessionsAdapter);
            sessionsRecycler.addItemDecoration(headersDecor);
            sessionsRecycler.setAdapter(sessionsAdapter);
        }
        // If no day exists yet, getCurrentDate is null. setEventProgramItems turns a null list
        // into an empty one.
        sessionsAdapter.setEventProgramItems(App.data.getEventProgram(calendarAdapter.getCurrentDate()));
        sessionsAdapter.notifyDataSetChanged();

        // For example, with days D1, D2 and D3 where D2 is today, index 1 is selected and its list
        // scrolls to the first running or upcoming session.
        if (shouldShowCurrentDay) {
            int pos = getTodayOrUpcomingDateIfExists();
            setNewCalendarItem(pos);
        }
    }

    /**
     * Shows search results in a fresh sessions adapter, which also has sticky headers and an
     * optional ad row. Empty text goes back to the filter or per-day view instead.
     */
    private void refreshList(String searchText) {
        if (TextUtils.isEmpty(searchText)) {
            onEventProgramFilter(null);
            return;
        }

        // The day strip is hidden because search results are not limited to one day.
        calendarRecycler.setVisibility(View.GONE);
        EventProgramSessionsAdapter adapter = new EventProgramSessionsAdapter(getContext());
        adapter.setEventProgramItems(App.data.searchInEventProgram(searchText));
        sessionsRecycler.removeItemDecoration(headersDecor);
        headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        sessionsRecycler.addItemDecoration(headersDecor);
        sessionsRecycler.setAdapter(adapter);
        // These events reach this fragment's own subscribers, which show the search overlay for no
        // results and hide it otherwise.
        if (adapter.getItemCount() == 0) {
            EventBus.getDefault().post(new SearchCompleteNoResultsEvent());
        } else {
            EventBus.getDefault().post(new SearchCompleteWithResultsEvent());
        }
    }

    /**
     * A null event is an internal call that leaves the ad flag alone, while an event from the bus
     * switches ads off. With no filter value selected, this falls through to the per-day view.
     */
    @Subscribe
    public void onEventProgramFilter(ActionDoEventProgramFilterEvent event) {
        if (event != null) {
            shouldShowAds = false;
        }
        searchAndFilterViewSwitcher.refreshFilterUI();
        if (!App.data.isAnyFilterValuesSelected()) {
            refreshList();
            return;
        }
        calendarRecycler.setVisibility(View.GONE);

        // Filter results use EventProgramSearchAdapter. The header decoration is removed and not
        // replaced, so this view has no sticky headers.
        EventProgramSearchAdapter adapter = new EventProgramSearchAdapter();
        adapter.setEventProgramItems(App.data.filterEventProgram());
        sessionsRecycler.removeItemDecoration(headersDecor);
        sessionsRecycler.setAdapter(adapter);

        if (adapter.getItemCount() == 0) {
            EventBus.getDefault().post(new SearchCompleteNoResultsEvent());
        } else {
            EventBus.getDefault().post(new SearchCompleteWithResultsEvent());
        }
    }

    @Subscribe
    public void onEventProgramSearch(ActionEventProgramSearchEvent event) {
        // An empty search text keeps ads as they are, since refreshList then falls back to the
        // filtered or the per-day list.
        if (event != null && !TextUtils.isEmpty(event.getSearchText())) {
            shouldShowAds = false;
        }
        refreshList(event.getSearchText());
    }

    /**
     * Calendar.set(year, month, day) keeps the current time of day, so myCal is roughly now. The
     * loop returns the index of the first date that is today or later than this moment. If no date
     * qualifies, or the list is empty, it returns 0.
     */
    private int getTodayOrUpcomingDateIfExists() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
        Calendar myCal = Calendar.getInstance();
        myCal.set(year, month, dayOfMonth);
        int currentDatePosition = 0;
        for (Date date : App.data.getEventProgramDates()) {
            if (DateUtils.isToday(date.getTime())) {
                return currentDatePosition;
            } else if (date.getTime() > myCal.getTimeInMillis()) {
                return currentDatePosition;
            }
            currentDatePosition++;
        }
        // all dates are in the past: fall back to the first one
        return 0;
    }

    /**
     * Walks the day's sessions in list order and returns the index of the first one running now or
     * still to come. If the day has no list, or every session is over, it returns 0.
     */
    private int getHappeningOrUpcomingSession(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);

        Calendar myCal = Calendar.getInstance();
        myCal.set(year, month, dayOfMonth);
        int currentEventPosition = 0;
        if (App.data.getEventProgram(date) == null) {
            return currentEventPosition;
        }
        for (EventProgramItem programItem : App.data.getEventProgram(date)) {
            if (DateUtil.isHappeningNow(programItem)) {
                return currentEventPosition;
            } else if (DateUtil.isInFuture(programItem)) {
                return currentEventPosition;
            }
            currentEventPosition++;
        }
        // all sessions are in the past: fall back to the first one
        return 0;
    }

    /**
     * A reload is only offered in the per-day view. In the search or filter views the spinner is
     * stopped at once, because a reload would not refresh those lists.
     */
    @Override
    public void onRefresh() {
        if (sessionsRecycler.getAdapter() == sessionsAdapter) {
            getData();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Starts the spinner and requests the agenda. onEventProgramLoaded stops the spinner and
     * redraws once the load event arrives.
     */
    public void getData() {
        swipeRefreshLayout.setRefreshing(true);
        EventProgramEndpoint.getInstance().loadEventProgram();
    }

    /**
     * Day strip adapter. selectedIndex is also written directly by setNewCalendarItem, which then
     * notifies the adapter so the highlight moves.
     */
    private class EventProgramCalendarAdapter extends RecyclerView.Adapter<CalendarDateViewHolder> {

        private List<Date> dates = new ArrayList<>();
        private int selectedIndex = 0;

        @Override
        public CalendarDateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_program_calendar, parent, false);
            return new CalendarDateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CalendarDateViewHolder holder, int position) {
            holder.setData(dates.get(position), position == selectedIndex);
        }

        @Override
        public int getItemCount() {
            return dates.size();
        }

        /**
         * Keeps the selection when it is still in range. For example, index 4 with a new list of 3
         * dates resets to 0.
         */
        public void setDates(List<Date> dates) {
            this.dates = dates;
            if (selectedIndex >= dates.size()) {
                selectedIndex = 0;
            }
        }

        /**
         * Returns null for an empty list, so callers get no day rather than an exception.
         */
        public Date getCurrentDate() {
            if (selectedIndex < dates.size() && selectedIndex >= 0) {
                return dates.get(selectedIndex);
            } else {
                return null;
            }
        }
    }

    class CalendarDateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView text;
        /**
         * Formats the day of the month on one line and the short weekday name below it, in the
         * default locale.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("d\nEEE");

        public CalendarDateViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            FontContainer.setFont(App.latoRegular, text);
        }

        protected void bindView(View view) {
            text = view.findViewById(R.id.text);
        }

        /**
         * The selected day is drawn in the global theme color and the others in grey-purple. The
         * click listener is set again on each bind.
         */
        private void setData(Date date, boolean selected) {
            text.setText(dateFormat.format(date));
            if (selected) {
                text.setTextColor(Properties.getInstance().getGlobalColor());
            } else {
                text.setTextColor(getContext().getResources().getColor(R.color.greyish_purple));
            }
            itemView.setOnClickListener(this);
        }

        /**
         * getAdapterPosition can be -1 while the list is changing. setNewCalendarItem clamps that
         * to 0. Clearing the flag keeps the chosen day across later refreshes.
         */
        @Override
        public void onClick(View view) {
            setNewCalendarItem(getAdapterPosition());
            shouldShowCurrentDay = false;
        }
    }

    /**
     * Selects a day and shows its sessions. It also puts the per-day adapter back on the list,
     * even if search or filter results were showing, and scrolls to the running or next session of
     * that day.
     */
    public void setNewCalendarItem(int position) {
        calendarAdapter.selectedIndex = Math.max(0, position);
        calendarAdapter.notifyDataSetChanged();
        calendarRecycler.scrollToPosition(calendarAdapter.selectedIndex);
        sessionsAdapter.setEventProgramItems(App.data.getEventProgram(calendarAdapter.getCurrentDate()));
        sessionsAdapter.notifyDataSetChanged();
        sessionsRecycler.setAdapter(sessionsAdapter);
        int scrollPos = Math.max(0, getHappeningOrUpcomingSession(calendarAdapter.getCurrentDate()));
        sessionsRecycler.scrollToPosition(scrollPos);
    }

    /**
     * Binds one session row: time, speakers, track, location, sponsor and schedule state. The add
     * or remove requests start here and end when the fragment redraws the list.
     */
    class EventProgramSessionsViewHolder extends ViewHolderBase<EventProgramItem> implements View.OnClickListener {

        TextView trackName;
        TextView title;
        TextView description;
        TextView timeText;
        ImageView calendarIcon;
        TextView location;
        ProgressBar progress;
        View locationIcon;
        View colorDivider;
        View trackNameDivider;
        TextView recommendedBadge;
        View waveDisclaimerContainer;
        TextView waveDisclaimerText;
        View noPlacesDisclaimerContainer;
        TextView noPlacesDisclaimerText;
        TextView sessionSponsorLabel;
        TextView sessionSponsorName;
        View sessionSponsorContainer;
        ImageView sessionSponsorLogo;

        /**
         * previousItem is the row above, used to hide a time that repeats the one above it.
         */
        EventProgramItem item, previousItem;

        public EventProgramSessionsViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            itemView.setOnClickListener(this);
        }

        protected void bindView(View view) {
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            colorDivider = view.findViewById(R.id.color_divider);
            timeText = view.findViewById(R.id.time_text);
            location = view.findViewById(R.id.location);
            calendarIcon = view.findViewById(R.id.calendar_icon);
            progress = view.findViewById(R.id.progress);
            locationIcon = view.findViewById(R.id.location_icon);
            trackNameDivider = view.findViewById(R.id.track_name_divider);
            trackName = view.findViewById(R.id.track_name);
            recommendedBadge = view.findViewById(R.id.recommended_badge);
            waveDisclaimerContainer = view.findViewById(R.id.wave_session_disclaimer_container);
            waveDisclaimerText = view.findViewById(R.id.wave_session_disclaimer_label);
            noPlacesDisclaimerContainer = view.findViewById(R.id.no_places_disclaimer_container);
            noPlacesDisclaimerText = view.findViewById(R.id.no_places_disclaimer_label);
            sessionSponsorContainer = view.findViewById(R.id.session_sponsor_container);
            sessionSponsorLabel = view.findViewById(R.id.session_sponsor_label);
            sessionSponsorName = view.findViewById(R.id.session_sponsor_name);
            sessionSponsorLogo = view.findViewById(R.id.session_sponsor_logo);

            View calendarIconContainer = view.findViewById(R.id.calendar_icon_container);
            // Opens the profile of the first sponsor only. The first sponsor is also the one whose
            // name and logo processSessionSponsors shows.
            sessionSponsorContainer.setOnClickListener(v -> {
                if (item.getSessionSponsors() != null && !item.getSessionSponsors().isEmpty()) {
                    MainFragmentActivity.showNewProfileScreenFromBottom(item.getSessionSponsors().get(0).getThingId());
                }
            });
            // Taps on a full session the user is not attending are ignored. For example, max 30
            // and count 30 gives 0 spots and returns early. Otherwise the tap toggles attendance.
            calendarIconContainer.setOnClickListener(v -> {
                if (!item.attending()) {
                    if (item.getMaxParticipants() != null && item.getParticipantsCount() != null) {
                        int availableSpots = item.getMaxParticipants() - item.getParticipantsCount();
                        if (availableSpots == 0) {
                            return;
                        }
                    }
                }

                if (item.attending()) {
                    removeFromSchedule();
                } else {
                    addToSchedule();
                }
            });
        }

        @Override
        public void setData(EventProgramItem item, int position) {

        }

        /**
         * Called by the sessions adapter with the row above, or null for the first row. Each bind
         * resets the spinner to hidden and the icon to shown, so any redraw ends a pending add or
         * remove display.
         */
        private void setData(EventProgramItem item, EventProgramItem previousItem) {
            this.item = item;
            this.previousItem = previousItem;
            progress.setVisibility(View.GONE);
            calendarIcon.setVisibility(View.VISIBLE);

            title.setText(item.getName());
            location.setText(item.getSessionLocation());

            recommendedBadge.setVisibility(View.GONE);
            recommendedBadge.setText(App.data.getTranslation().homeRecommendations);
            waveDisclaimerText.setText(App.data.getTranslation().waveSessionWarningUnavailableOnMobile);
            sessionSponsorLabel.setText(App.data.getTranslation().sessionSponsor);
            noPlacesDisclaimerText.setText(App.data.getTranslation().noMorePlacesAvailableSessionWarningMessageOnMobile);

            // Times use the session's own time zone unless the app is set to show local time. Any
            // failure while formatting leaves a placeholder text and still decides the badge.
            try {
                String timezoneId = this.item.getTimezone();

                if (App.shouldShowMeetingTimeInLocalTimezone()) {
                    timezoneId = TimeZone.getDefault().getID();
                }

                String timeText = NewDateUtils.getInstance().formatEventListTime(this.item.getDateStart(), timezoneId) + "\n"
                        + NewDateUtils.getInstance().formatEventListTime(this.item.getDateEnd(), timezoneId);
                this.timeText.setText(timeText);
                // INVISIBLE rather than GONE keeps the time column's width, so rows with repeated
                // times stay aligned.
                this.timeText.setVisibility(isSameTimeStringAsPrevious(timeText, previousItem) ? View.INVISIBLE : View.VISIBLE);
                // dateEnd is in seconds, so it is scaled to milliseconds for comparison. The
                // recommended badge is shown only until the session has ended; with no end time it
                // depends on the recommended flag alone.
                if (this.item.getDateEnd() > 0) {
                    boolean isPast = System.currentTimeMillis() > this.item.getDateEnd() * 1000L;
                    recommendedBadge.setVisibility(isPast == false && this.item.recommended() ? View.VISIBLE : View.GONE);
                } else {
                    recommendedBadge.setVisibility(this.item.recommended() ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                this.timeText.setText("{Time\nerror}");
                recommendedBadge.setVisibility(this.item.recommended() ? View.VISIBLE : View.GONE);
            }

            // Builds a speaker line such as "A (Co), B and C", where the separators and the
            // company part are grey-purple. A speaker with a null name adds only its separator.
            SpannableStringBuilder builder = new SpannableStringBuilder("");
            int color = itemView.getResources().getColor(R.color.greyish_purple);
            if (this.item.getSpeakers() != null) {
                for (int i = 0; i < this.item.getSpeakers().size(); i++) {
                    User speaker = this.item.getSpeakers().get(i);
                    if (i > 0) {
                        int start = builder.length();
                        // The last speaker is joined with " and ", and every other later speaker
                        // with ", ".
                        if (i == this.item.getSpeakers().size() - 1) {
                            builder.append(" and ");
                        } else {
                            builder.append(", ");
                        }
                        int end = builder.length();
                        builder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    if (speaker.getName() != null) {
                        builder.append(speaker.getName());
                        if (!TextUtils.isEmpty(speaker.getCompanyName())) {
                            int start = builder.length();
                            builder.append(" (").append(speaker.getCompanyName()).append(")");
                            int end = builder.length();
                            builder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }

            description.setText(builder);

            if (item.attending()) {
                calendarIcon.setImageResource(R.drawable.add_active_meeting);
            } else {
                calendarIcon.setImageResource(R.drawable.add_active);
            }

            if (!DateUtil.isInPast(this.item)) {
                calendarIcon.setEnabled(true);
            } else {
                calendarIcon.setEnabled(false);
            }

            if (TextUtils.isEmpty(this.item.getSessionTrackName())) {
                trackName.setVisibility(View.GONE);
                trackNameDivider.setVisibility(View.GONE);
            } else {
                trackName.setVisibility(View.VISIBLE);
                trackName.setText(this.item.getSessionTrackName());
                trackNameDivider.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(this.item.getSessionLocation())) {
                location.setVisibility(View.GONE);
                locationIcon.setVisibility(View.GONE);
            } else {
                location.setVisibility(View.VISIBLE);
                location.setText(this.item.getSessionLocation());
                locationIcon.setVisibility(View.VISIBLE);
            }

            FontContainer.setFont(App.latoRegular, location, description, timeText, trackName);
            FontContainer.setFont(App.latoBold, title, recommendedBadge);

            // Order matters: processAvailablePlaces runs last, so a full session ends up disabled
            // and grey whatever the earlier steps set for the icon.
            setNormalSessionColors();
            processWaveSessionIfNeeded();
            processSessionSponsors();
            processAvailablePlaces();
        }

        /**
         * A full session the user is not attending gets the no-places notice and a grey, disabled
         * icon. In every other case the icon is enabled and tinted with the track color.
         */
        private void processAvailablePlaces() {
            noPlacesDisclaimerContainer.setVisibility(View.GONE);

            calendarIcon.setEnabled(true);
            final int trackColor = UIUtils.getTrackColor(item);
            calendarIcon.setColorFilter(trackColor);

            if (item.getMaxParticipants() != null && item.getParticipantsCount() != null) {
                if ((item.getMaxParticipants() - item.getParticipantsCount()) == 0 && !item.attending()) {
                    noPlacesDisclaimerContainer.setVisibility(View.VISIBLE);
                    calendarIcon.setEnabled(false);
                    calendarIcon.setColorFilter(Color.GRAY);
                    return;
                }
            }
        }

        private void processSessionSponsors() {
            if (item.getSessionSponsors() != null && !item.getSessionSponsors().isEmpty()) {
                sessionSponsorContainer.setVisibility(View.VISIBLE);
                final int trackColor = UIUtils.getTrackColor(item);
                final SessionSponsor firstSponsor = item.getSessionSponsors().get(0);
                sessionSponsorName.setText(firstSponsor.getName());
                sessionSponsorName.setTextColor(trackColor);
                GlideUtils.loadImage(sessionSponsorLogo, firstSponsor.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            } else {
                sessionSponsorContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Past sessions get a grey icon and divider. Future and running sessions use the track
         * color. Title and time always use charcoal grey.
         */
        private void setNormalSessionColors() {
            final int trackColor = UIUtils.getTrackColor(item);

            if (!DateUtil.isInPast(item)) {
                calendarIcon.setColorFilter(trackColor);
            } else {
                calendarIcon.setColorFilter(Color.GRAY);
            }

            UIUtils.setBackgroundDrawableTint(recommendedBadge, trackColor);

            if (!DateUtil.isInPast(item)) {
                colorDivider.setBackgroundColor(trackColor);
            } else {
                colorDivider.setBackgroundColor(Color.GRAY);
            }

            trackName.setTextColor(trackColor);
            UIUtils.setBackgroundDrawableTint(trackNameDivider, trackColor);

            title.setTextColor(getResources().getColor(R.color.charcoal_grey));
            timeText.setTextColor(getResources().getColor(R.color.charcoal_grey));
        }

        /**
         * Muted styling: grey icon, title and time, with the lightened track color on the badge,
         * track name and track divider. The color divider is also grey for past sessions.
         */
        private void setDisabledSessionColors() {
            final int trackColor = UIUtils.getTrackColor(item);
            int lightenedTrackColor = UIUtils.lighten(trackColor, 0.2);

            calendarIcon.setColorFilter(Color.GRAY);

            UIUtils.setBackgroundDrawableTint(recommendedBadge, lightenedTrackColor);

            if (!DateUtil.isInPast(item)) {
                colorDivider.setBackgroundColor(lightenedTrackColor);
            } else {
                colorDivider.setBackgroundColor(Color.GRAY);
            }

            trackName.setTextColor(lightenedTrackColor);
            UIUtils.setBackgroundDrawableTint(trackNameDivider, lightenedTrackColor);

            title.setTextColor(Color.GRAY);
            timeText.setTextColor(Color.GRAY);
        }

        private void processWaveSessionIfNeeded() {
            if (item.isWaveSession()) {
                waveDisclaimerContainer.setVisibility(View.VISIBLE);
            } else {
                waveDisclaimerContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Formats the previous item's start and end the same way, in its time zone or the local
         * one, and compares the two strings. The first row, with no previous item, always shows
         * its time.
         */
        private boolean isSameTimeStringAsPrevious(String timeText, EventProgramItem previousItem) {
            if (previousItem == null) {
                return false;
            }
            String timezoneId = previousItem.getTimezone();

            if (App.shouldShowMeetingTimeInLocalTimezone()) {
                timezoneId = TimeZone.getDefault().getID();
            }

            final String previousTimeText = NewDateUtils.getInstance().formatTime(previousItem.getDateStart(), timezoneId) + "\n"
                    + NewDateUtils.getInstance().formatTime(previousItem.getDateEnd(), timezoneId);

            return timeText.equals(previousTimeText);
        }

        /**
         * Swaps the icon for a spinner until a SessionAddedEvent, limit event or API error redraws
         * the list, which rebinds the row and restores the icon.
         */
        private void addToSchedule() {
            progress.setVisibility(View.VISIBLE);
            calendarIcon.setVisibility(View.GONE);
            EventProgramEndpoint.addToSchedule(item.getId(), true);
        }

        private void removeFromSchedule() {
            progress.setVisibility(View.VISIBLE);
            calendarIcon.setVisibility(View.GONE);
            EventProgramEndpoint.removeFromSchedule(item.getId());
        }

        /**
         * Opens session details with both the id and the parcelled item. It also clears the
         * auto-jump flag so the chosen day is kept after returning.
         */
        @Override
        public void onClick(View view) {

            SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();
            Bundle arguments = new Bundle();
            arguments.putString("ARGS_SESSION_ID", item.getId());
            arguments.putParcelable("ARGS_SESSION", item);
            MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, arguments, MeetingFragment.class.getName(), "Right", "Right");
            shouldShowCurrentDay = false;
            hideKeyboard();
        }
    }

    /**
     * Only changes made in the details screen trigger a full reload.
     */
    @Subscribe
    public void onSessionsChanged(SessionChangedEvent e) {
        if (e.getType() == SessionChangedEvent.TYPE.IN_DETAILS) {
            getData();
        }
    }

    @Subscribe
    public void onSessionAdded(SessionAddedEvent event) {
        // Sessions of the selected day and of a shown session list are searched; if the session is
        // not there the list is still redrawn.
        EventProgramItem item = getEventProgramItem(event.getSessionId());
        if (item != null) {
            item.setAttending(1);
        }
        setAttendingInShownList(event.getSessionId(), 1);
    }

    /**
     * Marks the session in the list shown, which may be search results, and redraws that list.
     */
    private void setAttendingInShownList(String sessionId, int attending) {
        // The filter adapter is a different type, so in the filter view the list is only redrawn
        // and no shown item is marked.
        if (sessionsRecycler.getAdapter() instanceof EventProgramSessionsAdapter) {
            for (EventProgramItem shown : ((EventProgramSessionsAdapter) sessionsRecycler.getAdapter()).eventProgramItems) {
                if (shown.getId().equals(sessionId)) {
                    shown.setAttending(attending);
                }
            }
        }
        // The redraw rebinds rows, which also replaces any pending spinner with the updated icon.
        sessionsRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Redraws so the row that started the request drops its spinner.
     */
    @Subscribe
    public void showMeetingLimitReached(SessionLimitReachedEvent limitReachedEvent) {
        sessionsRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Only failed add or remove requests are handled. The redraw restores the icon, and a generic
     * message is shown.
     */
    @Subscribe
    public void onApiError(ApiCallFailedEvent errorEvent) {
        if ("TAG_ADD_SESSION_REQUEST".equals(errorEvent.getTag()) ||
                "TAG_REMOVE_SESSION_REQUEST".equals(errorEvent.getTag())) {
            sessionsRecycler.getAdapter().notifyDataSetChanged();
            MainFragmentActivity.getInstance().showAndLogError("Something went wrong. Please try again later");
        }
    }

    @Subscribe
    public void onSessionRemoved(SessionRemovedEvent event) {
        EventProgramItem item = getEventProgramItem(event.getSessionId());
        if (item != null) {
            item.setAttending(0);
        }
        setAttendingInShownList(event.getSessionId(), 0);
    }

    /**
     * Looks only in the selected day's list from App.data. A session on another day or shown only
     * in search results returns null.
     */
    private EventProgramItem getEventProgramItem(String id) {
        Date currentDate = calendarAdapter.getCurrentDate();
        List<EventProgramItem> items = App.data.getEventProgram(currentDate);
        if (items == null) {
            return null;
        }
        for (EventProgramItem item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Opens the filter screen from the bottom with no arguments.
     */
    @Override
    public void onFiltersClick() {
        final EventFilterFragment filterFragment = new EventFilterFragment();
        final Bundle filterFragmentArguments = new Bundle();
        getMainFragmentActivity().addFragment(filterFragment,
                filterFragmentArguments,
                EventFilterFragment.class.getName(),
                "Bottom",
                "Bottom");
    }

    @Override
    public void onSearchClick() {
        showSearchOverlay();
    }

    /**
     * Restores the ad setting from configuration, clears every filter value and returns to the
     * per-day view.
     */
    @Override
    public void onClearFilters() {
        shouldShowAds = App.data.hasContainerAds(AdLocation.EVENT_AGENDA);
        App.data.clearAllFilterValues();
        hideSearchOverlay();
        searchAndFilterViewSwitcher.refreshFilterUI();
        refreshList();
    }

    /**
     * Restores ads from configuration and closes the search overlay and keyboard. It then
     * re-applies the current filters, so a filtered list stays if filters are still selected.
     */
    @Override
    public void onSearchCancel() {
        shouldShowAds = App.data.hasContainerAds(AdLocation.EVENT_AGENDA);
        hideSearchOverlay();
        hideKeyboard();
        searchAndFilterViewSwitcher.refreshFilterUI();
        onEventProgramFilter(null);
    }

    private void showSearchOverlay() {
        scheduleSearchOverlay.setVisibility(View.VISIBLE);
    }

    private void hideSearchOverlay() {
        scheduleSearchOverlay.setVisibility(View.GONE);
    }

    @Subscribe
    public void onEmptySearchResults(SearchCompleteNoResultsEvent event) {
        showSearchOverlay();
    }

    @Subscribe
    public void onSearchWithResults(SearchCompleteWithResultsEvent event) {
        hideSearchOverlay();
    }

    /**
     * Sessions list adapter used both for a single day and for search results. Rows 0 to size-1
     * are sessions, and when shouldShowAds is true one ad row follows at index size.
     */
    private class EventProgramSessionsAdapter extends RecyclerView.Adapter<ViewHolderBase>
            implements StickyRecyclerHeadersAdapter<ListHeaderHolder> {

        private LayoutInflater inflater;

        private static final int HEADER_ID_HAPPENING_NOW = 1;
        private static final int HEADER_ID_UPCOMING = 2;

        private List<EventProgramItem> eventProgramItems = new ArrayList<>();

        private static final int VIEW_TYPE_SESSION = 0;
        private static final int VIEW_TYPE_AD = 1;
        private int selectedIndex = 0;

        public EventProgramSessionsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_SESSION) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_program, parent, false);
                return new EventProgramSessionsViewHolder(view);
            } else {
                BannerAdView bannerAdView = new BannerAdView(parent.getContext());
                AdViewHolder adViewHolder = new AdViewHolder(bannerAdView, AdLocation.EVENT_AGENDA);
                adViewHolder.setBackgroundResource(R.color.theme_background);
                AdsTimer.setBannerView(AdLocation.EVENT_AGENDA, bannerAdView);
                return adViewHolder;
            }
        }

        @Override
        public void onBindViewHolder(ViewHolderBase holder, int position) {
            if (holder instanceof EventProgramSessionsViewHolder) {
                // The first row has no previous item, so its time is always visible.
                EventProgramItem previousItem = null;
                if (position != 0) {
                    previousItem = eventProgramItems.get(position - 1);
                }
                ((EventProgramSessionsViewHolder) holder).setData(eventProgramItems.get(position), previousItem);
            }
        }

        /**
         * For example, with 5 sessions and ads on there are 6 rows, and position 5 is the ad.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == eventProgramItems.size()) {
                return VIEW_TYPE_AD;
            } else {
                return VIEW_TYPE_SESSION;
            }
        }

        @Override
        public int getItemCount() {
            return eventProgramItems.size() + (shouldShowAds ? 1 : 0);
        }

        /**
         * Groups rows as running now or upcoming. Past sessions and the ad row get -1, for which
         * onBindHeaderViewHolder sets no text.
         */
        @Override
        public long getHeaderId(int position) {
            if (position >= eventProgramItems.size()) {
                return -1;
            }

            EventProgramItem item = eventProgramItems.get(position);

            if (DateUtil.isInPast(item)) {
                return -1;
            }

            if (DateUtil.isInFuture(item)) {
                return HEADER_ID_UPCOMING;
            }

            return HEADER_ID_HAPPENING_NOW;
        }

        @Override
        public ListHeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // Inflated without a parent, so the header width is set explicitly to the screen width
            // on each bind.
            View headerText = inflater.inflate(R.layout.item_header_text, null);
            headerText.setTag("header");
            return new ListHeaderHolder(headerText);
        }

        @Override
        public void onBindHeaderViewHolder(ListHeaderHolder headerViewHolder, int position) {
            long headerId = getHeaderId(position);
            if (headerId == HEADER_ID_HAPPENING_NOW) {
                headerViewHolder.setText(App.data.getTranslation().scheduleHeaderHappeningNow);
            } else if (headerId == HEADER_ID_UPCOMING) {
                headerViewHolder.setText(App.data.getTranslation().scheduleComingUpNext);
            }
            headerViewHolder.setWidth(UIUtils.getScreenWidth());
        }

        /**
         * A null list is replaced by an empty one, so row counts and lookups never see null.
         */
        public void setEventProgramItems(List<EventProgramItem> eventProgramItems) {
            this.eventProgramItems = (eventProgramItems == null ? Collections.<EventProgramItem>emptyList() : eventProgramItems);
        }
    }
}
