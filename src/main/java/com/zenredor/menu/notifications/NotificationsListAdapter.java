/*
 * Binds a list of notifications to rows and handles taps on them. ViewHolder.setData picks the row
 * background from the notification's action flag, bolds the meeting name inside the message,
 * chooses an icon from the action and reason, and formats the date as recent or older than a week.
 * It also loads the picture and decides whether an arrow shows. One click listener is shared by
 * every row; it gets the tapped position from the RecyclerView passed to the constructor. It then
 * sets the notification's flag, redraws the list, forwards the notification to the fragment
 * listener when it has an action, and posts the action to the server through RetrofitApiWrapper.
 */
package com.zenredor.menu.notifications;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.models.Notification;
import at.intros.api.models.postmodels.PostNotificationAction;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

public class NotificationsListAdapter extends RecyclerView.Adapter<NotificationsListAdapter.ViewHolder> {

    private List<Notification> notifications;
    NotificationsListFragment.NotificationClickedListener notificationClickedListener;
    private RecyclerView recyclerView;

    public interface OnMoreCommunityAdapterListener {
        void onItemPressed(int index);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView text;
        public TextView notificationDate;
        public ImageView image;
        public ImageView icon;
        public View arrow;

        /**
         * 1000*60*60*24*7 = 604,800,000 ms, which still fits in an int before it is widened to
         * long.
         */
        private static final long WEEK_IN_MILLIS = 1000 * 60 * 60 * 24 * 7;
        private static final String DATE_FORMAT = "EEEE 'at' HH:mm";
        private static final String DATE_FORMAT_WEEK_OLD = "dd MMMM 'at' HH:mm";

        /**
         * Key into the action parameters whose value is bolded within the message text.
         */
        private final static String ACTION_PARAM_THING_NAME = "meeting_thing_name";
        /**
         * Action types are compared ignoring case in setIcon.
         */
        private final static String ACTION_TYPE_VIEW_CHAT = "view_chat";
        private final static String ACTION_TYPE_VIEW_HOME = "view_home";
        private final static String ACTION_TYPE_VIEW_SCHEDULE = "view_schedule";
        private final static String ACTION_TYPE_VIEW_MEETING = "view_meeting";

        public ViewHolder(View v) {
            super(v);
            bindView(v);
            // The font is set once per holder, not on each bind.
            FontContainer.setFont(App.latoRegular, text, notificationDate);
        }

        protected void bindView(View v){

            text = v.findViewById(R.id.notification_text);
            notificationDate = v.findViewById(R.id.notification_date);
            image = v.findViewById(R.id.notification_image);
            icon = v.findViewById(R.id.notification_icon);
            arrow = v.findViewById(R.id.arrow);
        }

        protected void setData(Notification notification){

            // A true flag gives the plain white-to-grey selector and false the unread selector;
            // the click listener sets the flag to true, so a tapped row switches to the plain
            // look.
            if(notification.getActionFlag()) {
                itemView.setBackgroundResource(R.drawable.selector_white_to_grey);
            }
            else {
                itemView.setBackgroundResource(R.drawable.selector_notification_unread);
            }

            setFormattedText(notification);
            setIcon(notification);

            // getDateCreated is multiplied by 1000L as seconds, and the L keeps the product in
            // long. Example: created three days ago gives 259,200,000 ms, which is below
            // 604,800,000, so isRecent is true.
            long fallbackDiff = System.currentTimeMillis() - notification.getDateCreated() * 1000L;
            boolean isRecent = fallbackDiff < WEEK_IN_MILLIS;

            notificationDate.setText(NewDateUtils.getInstance().formatNotificationsDate(notification.getDateCreated(), isRecent));

            // A null, empty or whitespace-only URL is passed on as null.
            String imageUrl = notification.getPictureUrl() != null && !TextUtils.isEmpty(notification.getPictureUrl().trim()) ? notification.getPictureUrl() : null;
            GlideUtils.loadImage(image, imageUrl, App.IMAGE_TRANSFORM_TYPE.NONE, true);

            // The arrow shows when there is an action with at least one parameter. It also shows
            // for a "view_website" action that has a non-empty URL, even without parameters.
            boolean isArrowVisible = false;
            if(!TextUtils.isEmpty(notification.getAction()) && notification.getActionParameters() != null && !notification.getActionParameters().isEmpty())
                isArrowVisible = true;
            else if("view_website".equalsIgnoreCase(notification.getAction()) &&
                    !TextUtils.isEmpty(notification.getUrl())){
                isArrowVisible = true;
            }
            arrow.setVisibility(isArrowVisible ? View.VISIBLE : View.GONE);
        }

        private void setFormattedText(Notification notification) {
            // Only the first occurrence of the name is bolded. Example: message "Meeting at Cafe",
            // name "Cafe" gives a bold span from 11 to 15.
            if (notification.getActionParameters() != null && !TextUtils.isEmpty(notification.getActionParameters().get(ACTION_PARAM_THING_NAME))) {
                String thingName = notification.getActionParameters().get(ACTION_PARAM_THING_NAME);
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(notification.getMessage());

                // If the name is absent from the message, the text stays as is, with no span.
                if (notification.getMessage().indexOf(thingName) >= 0)
                    strBuilder.setSpan(new StyleSpan(Typeface.BOLD), notification.getMessage().indexOf(thingName), (notification.getMessage().indexOf(thingName) + thingName.length()),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                text.setText(strBuilder);
            } else {
                text.setText(notification.getMessage());
            }
        }

        private void setIcon(Notification notification) {
            // Checks run in order: empty action and "view_home" share the notification icon,
            // "view_chat" gets the network icon, and then the reason decides between the two
            // meeting icons.
            if ((TextUtils.isEmpty(notification.getAction()))) {
                icon.setImageResource(R.drawable.add_active_notification);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            }
            else if (ACTION_TYPE_VIEW_HOME.equalsIgnoreCase(notification.getAction())) {
                icon.setImageResource(R.drawable.add_active_notification);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            }
            else if (ACTION_TYPE_VIEW_CHAT.equalsIgnoreCase(notification.getAction())) {
                icon.setImageResource(R.drawable.add_active_network);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            }
            else if(notification.getReason() != null &&("meeting_cancelled".equalsIgnoreCase(notification.getReason()) || "meeting_declined".equalsIgnoreCase(notification.getReason()))) {
                // Only this branch sets no tint list.
                icon.setImageResource(R.drawable.add_active_meeting_black);
            }
            else {
                icon.setImageResource(R.drawable.add_active_meeting_purple);
                icon.setImageTintList(UIUtils.getGlobalColorTintList());
            }
        }

    }

    /**
     * The RecyclerView must be the one showing this adapter, because the click listener maps a
     * tapped view back to its position through it.
     */
    public NotificationsListAdapter(List<Notification> notifications, NotificationsListFragment.NotificationClickedListener notificationClickedListener, RecyclerView recyclerView) {
        this.notifications = notifications;
        this.notificationClickedListener = notificationClickedListener;
        this.recyclerView = recyclerView;
    }

    /**
     * One instance serves every row; the position comes from the tapped view, not from a bind-time
     * value.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int itemPosition = recyclerView.getChildLayoutPosition(v);

            // The flag is set before the redraw so the row's background switches at once.
            notifications.get(itemPosition).setActionFlag(true);
            notifyDataSetChanged();

            // Notifications without an action are not forwarded, but their action is still posted
            // below.
            if(!TextUtils.isEmpty(notifications.get(itemPosition).getAction())) {
                notificationClickedListener.onNotificationClicked(notifications.get(itemPosition));
            }

            // The request body stays null unless the notification has a broadcast id; the call is
            // keyed by the creation date.
            PostNotificationAction postActionModel = null;
            if(!TextUtils.isEmpty(notifications.get(itemPosition).getBroadcastId()))
                postActionModel = new PostNotificationAction(notifications.get(itemPosition).getBroadcastId(), notifications.get(itemPosition).getContainerId());

            RetrofitApiWrapper.getInstance().postNotificationAction(notifications.get(itemPosition).getDateCreated(), postActionModel, new RestCallback<Object>() {
                // The three callbacks are empty, so the result is ignored and the flag set above
                // is kept even if the request fails.
                @Override
                public void onSuccess(Object result) {
                }

                @Override
                public void onError(int code, String message) {
                }

                @Override
                public void onNetworkError(Throwable e) {
                }
            });
        }
    };

    @Override
    public NotificationsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification_list, parent, false);

        return new NotificationsListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Notification notificationModel = notifications.get(position);
        holder.setData(notificationModel);

        // The same listener object is set on each bound row.
        holder.itemView.setOnClickListener(clickListener);

    }

    /**
     * Only replaces the reference; the caller must notify the adapter for the list to redraw.
     */
    public void setNotifications(List<Notification> items) {
        notifications = items;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

}
