/*
 * Builds a scrolling home feed from the shared App.data state: a container image, a parallax event
 * banner, and one card per user feed item, each with an optional nested list of thing, session or
 * meeting rows. bindView caches the views, then initResources draws the feed through refreshUI and
 * attaches the scroll handler that moves and fades the banner. Every clickable view carries its
 * model object as its tag. The click handlers read that tag back to pick a screen, either through
 * executeAction for cards or through extendedItemClickListener for nested rows. A container change
 * event redraws the whole feed from the current data.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import at.intros.api.models.userfeed.UserfeedItem;
import at.intros.api.models.userfeed.UserfeedListItem;

import com.bumptech.glide.Glide;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.Subscribe;

public class UserfeedFragment extends BaseFragmentNew implements View.OnClickListener {
    /**
     * Shared instance created lazily by getInstance; it is not reset anywhere here, so later calls
     * return the same fragment object.
     */
    private static UserfeedFragment instance;
    /**
     * Divisor for the banner's parallax, so the banner moves up at two thirds of the scroll
     * distance.
     */
    private static final float BANNER_SCROLL_RATIO = 1.5f;

    private ImageView containerImage;
    private ImageView eventBannerImage;
    private ViewGroup feeditemsContainer;
    private ScrollView scrollView;

    public static UserfeedFragment getInstance() {
        if (instance == null) {
            instance = new UserfeedFragment();
        }
        return instance;
    }

    public void setFragment() { }

    @Override
    public void initResources(View view) {
        // Runs after bindView has filled scrollView and the other fields; refreshUI and the
        // listener below would fail on null views otherwise.
        UIUtils.setListGlobalTint(scrollView);
        refreshUI();
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override public void onScrollChanged() {
                // getScrollY is an int but the divisor is a float, so the offset keeps fractions.
                // For example, a scroll of 300 puts the banner at -200.
                eventBannerImage.setY(-scrollView.getScrollY() / BANNER_SCROLL_RATIO);
                // Fades the banner linearly over the first 400 pixels of scroll. For example, a
                // scroll of 100 gives an alpha of 0.75 and a scroll of 300 gives 0.25.
                eventBannerImage.setAlpha(1 - scrollView.getScrollY() / 400F);
            }
        });
    }

    private void refreshUI() {
        // Clears earlier cards first, because onContainerChanged calls this again and would
        // otherwise append a second copy of the feed.
        feeditemsContainer.removeAllViews();
        // Without a container, neither image is loaded and the banner layout listener is never
        // added, so the feed keeps its current top margin.
        if (App.data.getContainer() != null) {
            GlideUtils.loadImage(containerImage, App.data.getContainer().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
            loadEventBannerImage();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (App.data.getCurrentUserFeed() != null) {
            for (final UserfeedItem userfeedItem : App.data.getCurrentUserFeed()) {
                // Inflated with no parent, so the root's layout params from the XML are not
                // applied; the margins are therefore set by hand below.
                View view = layoutInflater.inflate(R.layout.item_userfeed, null);
                TextView title = view.findViewById(R.id.userfeed_item_text);
                ImageView icon = view.findViewById(R.id.userfeed_item_icon);
                ImageView arrowIcon = view.findViewById(R.id.userfeed_item_arrow);
                ViewGroup extendContainer = view.findViewById(R.id.userfeed_item_extended_container);
                ViewGroup buttonContainer = view.findViewById(R.id.homefeed_item_button_container);

                title.setText(userfeedItem.getTitle());

                Glide.with(icon.getContext())
                        .load(userfeedItem.getThumbnailUrl())
                        .into(icon);
                // One track colour, taken from the item, tints both the arrow and the icon
                // background so a card's decorations match.
                int trackColor = UIUtils.getTrackColor(userfeedItem);
                UIUtils.setImageTint(arrowIcon, trackColor);
                UIUtils.setBackgroundDrawableTint(icon, trackColor);

                FontContainer.setFont(App.latoBold, title);

                // The card model is stored as the tag so onClick can recover it without an index
                // lookup.
                buttonContainer.setTag(userfeedItem);
                buttonContainer.setOnClickListener(this);

                populateExtendedItems(userfeedItem, extendContainer, layoutInflater);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = UIUtils.dpToPx(10);
                params.rightMargin = UIUtils.dpToPx(18);
                params.leftMargin = UIUtils.dpToPx(18);
                view.setLayoutParams(params);

                feeditemsContainer.addView(view);
            }
        }
    }

    private void loadEventBannerImage() {
        GlideUtils.loadImage(eventBannerImage, App.data.getContainer().getHomeFeedBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        // The banner size is only known after layout, so the offset is computed in a one-shot
        // layout callback.
        eventBannerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the offset is computed once per banner load rather than on
                // every later layout pass.
                eventBannerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setContentTopOffsetByBannerHeight();
            }
        });
    }

    private void setContentTopOffsetByBannerHeight() {
        // If no drawable has been set by the first layout pass, the method returns and the feed's
        // margin is left as it was.
        if (eventBannerImage.getDrawable() == null) return;
        int originalWidth = eventBannerImage.getMeasuredWidth();
        int originalHeight = eventBannerImage.getMeasuredHeight();
        int drawableWidth = eventBannerImage.getDrawable().getIntrinsicWidth();
        int drawableHeight = eventBannerImage.getDrawable().getIntrinsicHeight();
        // Gives the height the image actually fills when it is scaled to fit the view's width.
        // Example: for a 1000x600 view and a 2000x500 drawable, 600*2000 > 1000*500, so the height
        // is 1000*500/2000 = 250. For a 1000x300 view and a 1000x500 drawable the test fails, so
        // the measured 300 is used.
        int bannerHeight = originalHeight * drawableWidth > originalWidth * drawableHeight ? originalWidth * drawableHeight / drawableWidth : originalHeight;
        LinearLayout.LayoutParams  params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Adds ten percent below the banner. In the first example above, 250 becomes a top margin
        // of 275.
        params.topMargin = (int)(bannerHeight * 1.1f);
        // This replaces the container's layout params entirely, so any other margins on it are not
        // kept.
        feeditemsContainer.setLayoutParams(params);
    }

    private void populateExtendedItems(UserfeedItem userfeedItem, ViewGroup extendContainer, LayoutInflater layoutInflater) {
        // A null or empty list hides the extended area, so the card shows only its header row.
        if (userfeedItem.getItems() != null && !userfeedItem.getItems().isEmpty()) {
            for (UserfeedListItem userfeedListItem : userfeedItem.getItems()) {
                View view = null;
                // Thing rows are chosen by content type first; any row that is neither a thing nor
                // a session is drawn as a meeting.
                if (isThingItem(userfeedListItem)) {
                    view = createAndPopulateThingItem(userfeedListItem, layoutInflater);
                } else if (userfeedListItem.isSession()) {
                    view = createAndPopulateSessionItem(userfeedListItem, layoutInflater);
                } else {
                    // The pending flag comes from the parent card, not from the row, so every
                    // meeting row in one card shares it.
                    view = createAndPopulateMeetingItem(userfeedListItem, layoutInflater, userfeedItem.isPendingMeeting());
                }
                extendContainer.addView(view);
                // Adds a divider after each row except the last. indexOf compares with equals and
                // returns the first matching position. The divider layout follows the kind of the
                // row just added.
                if (userfeedItem.getItems().indexOf(userfeedListItem) != userfeedItem.getItems().size() - 1) {
                    View divider = isThingItem(userfeedListItem) ? layoutInflater.inflate(R.layout.item_homefeed_extended_divider, null) :
                            layoutInflater.inflate(R.layout.item_homefeed_extended_meeting_divider, null);
                    extendContainer.addView(divider);
                }
            }
            extendContainer.setVisibility(View.VISIBLE);
        } else {
            extendContainer.setVisibility(View.GONE);
        }
    }

    private boolean isThingItem(UserfeedListItem userfeedListItem) {
        // The comparison ignores case and is made against the literal strings, so a null content
        // type yields false and the row is treated as a session or a meeting.
        return "thing_native".equalsIgnoreCase(userfeedListItem.getContentType()) || "thing_network".equalsIgnoreCase(userfeedListItem.getContentType());
    }

    private View createAndPopulateThingItem(final UserfeedListItem userfeedListItem, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.item_homefeed_extended_thing, null);
        TextView title = view.findViewById(R.id.item_title);
        TextView subtitle = view.findViewById(R.id.item_subtitle);
        ImageView photo = view.findViewById(R.id.item_photo);

        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, subtitle);

        title.setText(userfeedListItem.getName());
        subtitle.setText(userfeedListItem.getHeadline());
        // Loaded with rounded corners; the meaning of the final true flag lies inside GlideUtils.
        GlideUtils.loadImage(photo, userfeedListItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);

        // The tag lets the shared extendedItemClickListener tell which row was tapped.
        view.setTag(userfeedListItem);
        view.setOnClickListener(extendedItemClickListener);

        return view;
    }

    private View createAndPopulateMeetingItem(final UserfeedListItem userfeedListItem, LayoutInflater layoutInflater, boolean isMeetingPending) {
        View view = layoutInflater.inflate(R.layout.item_homefeed_extended_meeting, null);
        TextView title = view.findViewById(R.id.item_title);
        TextView subtitle = view.findViewById(R.id.item_subtitle);
        ImageView photo = view.findViewById(R.id.item_photo);
        TextView meetingStatus = view.findViewById(R.id.item_meeting_status);

        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, subtitle, meetingStatus);

        // The status line only appears for pending cards. It reads the awaiting-response text when
        // the row is awaiting a response, and the generic pending text otherwise, wrapped in
        // parentheses.
        if (isMeetingPending) {
            meetingStatus.setVisibility(View.VISIBLE);
            if (userfeedListItem.isMeetingAwaitingResponse()) {
                meetingStatus.setText("(" + App.data.getTranslation().awaitingResponseText + ")");
            } else {
                meetingStatus.setText("(" + App.data.getTranslation().meetingsPending + ")");
            }
        } else {
            meetingStatus.setVisibility(View.GONE);
        }

        title.setText(userfeedListItem.getTitle());
        GlideUtils.loadImage(photo, userfeedListItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);

        view.setTag(userfeedListItem);
        view.setOnClickListener(extendedItemClickListener);

        // The subtitle reads as start time, end time and start date in the row's timezone, in the
        // pattern "start - end (date)".
        subtitle.setText(String.format("%s - %s (%s)",
                NewDateUtils.getInstance().formatTime(userfeedListItem.getDateStart(), userfeedListItem.getTimezone()),
                NewDateUtils.getInstance().formatTime(userfeedListItem.getDateEnd(), userfeedListItem.getTimezone()),
                NewDateUtils.getInstance().formatHomefeedMeetingListDate(userfeedListItem.getDateStart(), userfeedListItem.getTimezone())));

        return view;
    }

    private View createAndPopulateSessionItem(final UserfeedListItem userfeedListItem, LayoutInflater layoutInflater) {
        View view = layoutInflater.inflate(R.layout.item_homefeed_extended_session, null);
        TextView title = view.findViewById(R.id.item_title);
        TextView subtitle = view.findViewById(R.id.item_subtitle);
        View colorDivider = view.findViewById(R.id.color_divider);

        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, subtitle);

        // Falls back to the title when the name is null or empty.
        title.setText(TextUtils.isEmpty(userfeedListItem.getName()) ? userfeedListItem.getTitle() : userfeedListItem.getName());
        int colorId = Properties.getInstance().getGlobalColor();
        try {
            Color.parseColor(userfeedListItem.getColor());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The divider takes colorId, which holds the global colour from Properties.
        colorDivider.setBackgroundColor(colorId);


        view.setTag(userfeedListItem);
        view.setOnClickListener(extendedItemClickListener);

        subtitle.setText(String.format("%s - %s (%s)",
                NewDateUtils.getInstance().formatTime(userfeedListItem.getDateStart(), userfeedListItem.getTimezone()),
                NewDateUtils.getInstance().formatTime(userfeedListItem.getDateEnd(), userfeedListItem.getTimezone()),
                NewDateUtils.getInstance().formatHomefeedMeetingListDate(userfeedListItem.getDateStart(), userfeedListItem.getTimezone())));

        return view;
    }

    private void executeAction(UserfeedItem userfeedItem) {
        // A switch on a String throws NullPointerException when the action is null. An action that
        // matches no case does nothing.
        switch (userfeedItem.getPrimaryAction()) {
            case "show_match":
                MainFragmentActivity.getInstance().showSwipeScreen(userfeedItem.getTitle());
                break;
            case "show_list":
                MainFragmentActivity.getInstance().showThingListScreen(userfeedItem.getTitle(), userfeedItem.getNativeListUrl());
                break;
            case "show_interested_list":
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_INTERESTED_TYPE", "interested");
                // The three list actions differ only in the BUNDLE_INTERESTED_TYPE value passed to
                // ListProfileFragment.
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundle, ListProfileFragment.class.getName(), "Right", "Right");
                break;
            case "show_chat_list":
                MainFragmentActivity.getInstance().showChatListScreen(userfeedItem.getTitle());
                break;
            case "show_scan_id":
                getMainFragmentActivity().showQRCodeScreen(userfeedItem.getScanId());
                break;
            case "show_interested_in_you_list":
                Bundle bundleMatches = new Bundle();
                bundleMatches.putString("BUNDLE_INTERESTED_TYPE", "interested_in_you");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleMatches, ListProfileFragment.class.getName(), "Right", "Right");
                break;
            case "show_skipped_list":
                Bundle bundleSkipped = new Bundle();
                bundleSkipped.putString("BUNDLE_INTERESTED_TYPE", "skipped");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleSkipped, ListProfileFragment.class.getName(), "Right", "Right");
                break;
            case "show_event_agenda":
                MainFragmentActivity.getInstance().showEventProgramScreen(userfeedItem.getTitle());
                break;
            case "show_scanner":
                getMainFragmentActivity().showBarcodeScanner();
                break;
            case "show_scanned_list":
                Bundle bundleScanned = new Bundle();
                bundleScanned.putString("BUNDLE_INTERESTED_TYPE", "scanned");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleScanned, TAG, "Right", "Right");
                break;
            case "show_scanned_by_list":
                Bundle bundleScannedBy = new Bundle();
                bundleScannedBy.putString("BUNDLE_INTERESTED_TYPE", "scanned_you");
                getMainFragmentActivity().addFragment(new ListProfileFragment(), bundleScannedBy, TAG, "Right", "Right");
                break;
            case "show_schedule":
                MainFragmentActivity.getInstance().showMyScheduleScreen(userfeedItem);
                break;
            case "show_url":
                // The final flag is false here and true for the floorplan case below; how it is
                // used lies in openWebPage.
                MainFragmentActivity.openWebPage(userfeedItem.getUrl(), userfeedItem.getTitle(), userfeedItem.getTitle(), false);
                break;
            case "show_floorplan":
                // A floorplan is only opened when the content context equals "expo_fp".
                // TextUtils.equals tolerates null, so other contexts do nothing.
                if (TextUtils.equals(userfeedItem.getContentContext(), "expo_fp")) {
                    MainFragmentActivity.openWebPage(userfeedItem.getUrl(), userfeedItem.getTitle(), userfeedItem.getTitle(), true);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only card button containers register this listener, and each has a UserfeedItem tag set
        // in refreshUI, so the cast holds for them.
        executeAction((UserfeedItem)v.getTag());
    }

    /**
     * Handles taps on nested rows, sending things to a profile, sessions to session details and
     * everything else to a meeting screen.
     */
    private View.OnClickListener extendedItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserfeedListItem userfeedListItem = (UserfeedListItem)v.getTag();
            // A thing id of 0 means it is unset, so the string id is parsed instead; this is done
            // only for thing rows, since session and meeting rows never use thingId.
            long thingId = !isThingItem(userfeedListItem) ? 0 : userfeedListItem.getThingId() == 0 ? Long.parseLong(userfeedListItem.getId()) : userfeedListItem.getThingId();
            String id = userfeedListItem.getId();
            if (isThingItem(userfeedListItem)) {
                MainFragmentActivity.showNewProfileScreenFromRight(thingId);
            } else if (userfeedListItem.isSession()) {
                SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARGS_SESSION_ID", id);
                MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, bundle, SessionDetailsFragment.class.getName(), "Right", "Right");
            } else {
                MeetingFragment meetingFragment = new MeetingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARGS_MEETING_ID", String.valueOf(userfeedListItem.getId()));
                // The meeting is opened by id with an empty URL argument.
                bundle.putString("ARGS_MEETING_URL", "");
                // Passes the other party of the meeting: the recipient when the current user made
                // the request, otherwise the requestor.
                String thingIdForArgs =  App.getCurrentUserIdString().equals(userfeedListItem.getRequestorId()) ? userfeedListItem.getRecipientId() : userfeedListItem.getRequestorId();
                bundle.putString("ARGS_MEETING_THING_ID", String.valueOf(thingIdForArgs));
                MainFragmentActivity.getInstance().addFragment(meetingFragment, bundle, MeetingFragment.class.getName(), "Right", "Right");
            }
        }
    };

    @Subscribe
    public void onRecommendationsChanged(RecommendationRemovedEvent event) {
        // Does not redraw anything itself; it only asks MainEndpoints to reload the main data.
        MainEndpoints.loadMainData();
    }

    @Subscribe
    public void onContainerChanged(ContainerChangedEvent event) {
        // Rebuilds the whole feed, including the container image and banner, from the current
        // App.data.
        refreshUI();
    }

    @Override
    protected void bindView(View view) {
        // Caches the views that refreshUI, the banner helpers and the scroll listener all use.
        containerImage = view.findViewById(R.id.container_image);
        eventBannerImage = view.findViewById(R.id.event_banner_image);
        feeditemsContainer = view.findViewById(R.id.feeditems_container);
        scrollView = view.findViewById(R.id.scroll_view);
    }

    @Override
    public int getLayoutResource() {
        // Layout that supplies the four views looked up in bindView.
        return R.layout.fragment_userfeed;
    }
}
