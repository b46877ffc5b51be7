/*
 * Lists the notifications of the current container and acts on a tapped one. The adapter starts
 * from the cached list. getData then fetches fresh data, stores it in the cache, hands it to the
 * adapter and updates the menu's unread indicator; pull to refresh calls getData again. Taps go
 * through notificationClickedListener, which picks a screen, dialog or link from the
 * notification's action string and its action parameters.
 */
package com.zenredor.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.intros.api.RestCallback;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.ChatItem;
import at.intros.api.models.Notification;
import at.intros.api.models.NotificationsArrayModel;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.menu.notifications.NotificationsListAdapter;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

public class NotificationsListFragment extends BaseFragmentNew implements SwipeRefreshLayout.OnRefreshListener{

    private static final String TAG = NotificationsListFragment.class.getName();

    private static NotificationsListFragment instance;

    /**
     * Lazily creates one shared instance and returns the same one on later calls.
     */
    public static NotificationsListFragment getInstance() {
        if (instance == null) {
            instance = new NotificationsListFragment();
        }
        return instance;
    }

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView toolbarTitle;

    private NotificationsListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public void initResources(View v) {
        // Starts from the cached notifications, so earlier results show while the request runs.
        adapter = new NotificationsListAdapter(App.data.getCachedNotifications(), notificationClickedListener, recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryLight, R.color.theme_yellow);

        toolbarTitle.setText( App.data.getTranslation().toolbarNotifications);

        FontContainer.setFont(App.latoBold, toolbarTitle);

        getData();

    }

    public void getData() {
        // The spinner shows for the whole request, and each of the three callbacks turns it off.
        swipeRefreshLayout.setRefreshing(true);
        RetrofitApiWrapper.getInstance().getNotifications(App.getCurrentContainerId(), new RestCallback<NotificationsArrayModel>() {
            @Override
            public void onSuccess(NotificationsArrayModel notificationsArrayModel) {
                // The cache is written before the indicator is computed, because
                // isUnreadNotificationPresent reads the cache rather than this response.
                App.data.setCachedNotifications(notificationsArrayModel.getNotifications());
                adapter.setNotifications(notificationsArrayModel.getNotifications());
                adapter.notifyDataSetChanged();
                MenuFragment.toggleNotificationsIndicator(isUnreadNotificationPresent());
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(int i, String s) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
                // A missing connection stays silent, while any other network failure is shown and
                // logged. onError only stops the spinner.
                if (!(throwable instanceof NoInternetException)) {
                    showAndLogError(throwable);
                }
            }
        });
    }

    /**
     * Returns true as soon as one cached notification was created after the last read time. A null
     * cache gives false, and an empty cache falls through to false.
     */
    private boolean isUnreadNotificationPresent() {
        if (App.data.getCachedNotifications() == null) {
            return false;
        }
        for (Notification notification : App.data.getCachedNotifications()) {
            // The creation time is scaled by 1000 and compared with the read time as milliseconds;
            // 1000L forces long arithmetic. Example: a creation time of 5 gives 5000, which is
            // greater than a read time of 4000, so that notification counts as unread.
            if (notification.getDateCreated() * 1000L > App.data.getLastNotificationsReadTime()) {
                return true;
            }
        }
        return false;
    }

    private final NotificationClickedListener notificationClickedListener = notification -> {

        Bundle newBundle = new Bundle();

        // Switching on a null action throws NullPointerException, and an action with no case does
        // nothing.
        switch (notification.getAction()) {

            case "view_schedule":

                MenuFragment.setCurrentPage(2);

                break;
            case "view_my_profile":

                getMainFragmentActivity().addFragment(new ProfileFragment(), null, TAG, "Right", "Right");

                break;
            case "view_meeting":

                MeetingFragment meetingFragment = new MeetingFragment();

                Bundle args = new Bundle();
                // The meeting id and thing id come from action parameters, and the URL comes from
                // the notification itself.
                args.putString("ARGS_MEETING_ID", notification.getActionParam("meeting_id"));
                args.putString("ARGS_MEETING_URL", notification.getUrl());
                args.putString("ARGS_MEETING_THING_ID", notification.getActionParam("meeting_thing_id"));


                MainFragmentActivity.getInstance().addFragment(meetingFragment, args, MeetingFragment.class.getName(), "Right", "Right");

                break;
            case "view_chat":

                // thing_id is parsed only when present; otherwise the chat item gets null. A
                // non-numeric value throws NumberFormatException.
                ChatItem chatItem = new ChatItem( null, null, notification.getActionParam("thing_id") != null ? Integer.parseInt(notification.getActionParam("thing_id")): null,
                        notification.getActionParam("thing_name"), notification.getPictureUrl(), "", 0, 0, null, 0, null, null);
                getMainFragmentActivity().showChatDialog(chatItem, false);

                break;
            case "view_website":

                Utils.handleLinkClicks(notification.getUrl(), "Notification", "Notification", false);

                break;
            case "view_session":

                SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();
                // Only the session id is passed. newBundle is shared by this case and the
                // interested list case.
                newBundle.putString("ARGS_SESSION_ID", notification.getActionParam("session_id"));
                MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, newBundle, MeetingFragment.class.getName(), "Right", "Right");
                break;

            case "view_interested_list":

                newBundle.putString("BUNDLE_INTERESTED_TYPE", "interested_in_you");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), newBundle, TAG, "Right", "Right");

                break;
            case "view_profile":
                // thing_id is parsed as a long with no null check, so a missing or non-numeric
                // value throws NumberFormatException.
                MainFragmentActivity.showNewProfileScreenFromBottom(Long.parseLong(notification.getActionParam("thing_id")));
                break;
            default:
                break;
        }

    };

    @Override
    public void onRefresh() {
        // A pull to refresh reruns the same fetch as the first load.
        getData();
    }

    /**
     * Handed to the adapter; notificationClickedListener implements it as a lambda.
     */
    public interface NotificationClickedListener {
        void onNotificationClicked(Notification notification);
    }


    @Override
    protected void bindView(View v) {
        recyclerView = v.findViewById(R.id.recycler);
        swipeRefreshLayout = v.findViewById(R.id.swipe_to_refresh_container);
        toolbarTitle = v.findViewById(R.id.toolbar_title);
    }

    @Override
    public void setFragment() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_notifications_list;
    }
}
