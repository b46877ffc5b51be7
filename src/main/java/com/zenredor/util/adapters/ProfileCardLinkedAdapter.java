/*
 * Binds a list of User profiles to the stacked cards of a SwipeFlingAdapterView. Each card is
 * filled from the user and from shared App.data state: headline, summary, links, related things,
 * RTM entries, meetings, speaker sessions, hybrid tags and contact details. getView inflates or
 * reuses a card, stores its holder in the adapter's viewHolder field and offsets the card by its
 * stack position. It then runs initCard, updateMeetingUI and updateContactInfoIfNeeded in that
 * order, and every helper writes through that shared field. Contact info is fetched only when
 * App.data has none cached for the user, and a successful fetch rebinds the whole stack. Taps go
 * to the listener interface, to the fling view's top-card listener, or open fragments through
 * MainFragmentActivity.
 */
package com.zenredor.util.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.models.Attendee;
import at.intros.api.models.Connection;
import at.intros.api.models.ConnectionStatus;
import at.intros.api.models.ContactSharing;
import at.intros.api.models.DefaultMeetingLocation;
import at.intros.api.models.EventProgramItem;
import at.intros.api.models.HostedBuyerInfo;
import at.intros.api.models.Meeting;
import at.intros.api.models.Relation;
import at.intros.api.models.Rtm;
import at.intros.api.models.ThingContactInfo;
import at.intros.api.models.ThingGroup;
import at.intros.api.models.User;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.FullscreenPhotoFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.swipe.SwipeScrollView;
import com.zenredor.networking.SwipesEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.MeetingStartTimeComparatorDesc;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.RepresentativesViewHolder;
import com.zenredor.util.UIUtils;
import com.zenredor.util.model.Translation;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

/**
 * Besides returning card views, getView changes each card's elevation and margins, so a card's
 * look depends on both its position and the fling view's measured size.
 */
public class ProfileCardLinkedAdapter extends BaseAdapter {

    public static final String TAG = "ProfileCardLinkedAdapter";

    /**
     * Application context taken from the activity passed in. It is used for inflation, for
     * resources and for the TextViews that setRepresents and setRtm create in code.
     */
    private final Context context;
    /**
     * The fling view this adapter feeds. Its top-card listener drives the skip and interested
     * buttons, and refreshContactUI resets its adapter to force every card to be rebuilt.
     */
    private final SwipeFlingAdapterView mFlingAdapterView;
    /**
     * Card size and the height/width ratio are filled once by the global layout listener
     * registered in the constructor. They stay 0 until the fling view has been laid out, so cards
     * bound before then get no stack offset.
     */
    private int cardHeight;
    private int cardWidth;
    private float cardRatio;
    /**
     * Fraction of the card height used as the side margin for each step back in the stack; for
     * example, a 1000 px tall card gets (int)(1000 × 0.014) = 14 px per step.
     */
    private final float behindCardRatio = 0.014f;
    /**
     * With 0 the card's SwipeScrollView does not scroll; any other value enables scrolling. The
     * value 1 also makes initCard run setMeetingsUI.
     */
    private int cardType = 0;
    /**
     * Compared case-insensitively with exhibitor_list in initCard. That value shows a translated
     * header above the summary; any other value hides it.
     */
    private String layout = "";
    /**
     * True by default, so tapping the card image opens a fullscreen photo. Only the four-argument
     * constructor can turn this off.
     */
    private boolean showFullscreenImages = true;

    /**
     * The adapter's own copy of the data, replaced as a whole by setItems. Several listeners and
     * updateSwipeActionButtons read index 0 of this list rather than the bound card's user.
     */
    private final ArrayList<User> users = new ArrayList<>();
    private final OnProfileCardLinkedListener onProfileCardLinkedListener;
    /**
     * Holder of the card most recently bound by getView. initCard, all its helpers, the
     * button-state methods and refreshContactUI write through this one field. So they act on
     * whichever card was bound last, including when they run from a network callback or a click.
     */
    private CardViewHolder viewHolder;

    /**
     * Callbacks for taps the adapter does not handle itself. onExtraInfoPressed receives a
     * translated link title and the user's raw link value; onRepresentPressed receives the related
     * thing's id and name.
     */
    public interface OnProfileCardLinkedListener {
        void onExtraInfoPressed(String name, String url);
        void onRepresentPressed(int profileId, String name);
    }

    /**
     * Registers a one-shot global layout listener on the fling view to capture its measured size.
     * The listener removes itself on its first call, so later layouts of the fling view never
     * change cardHeight, cardWidth or cardRatio.
     */
    public ProfileCardLinkedAdapter(Activity activity, SwipeFlingAdapterView swipeFlingAdapterView, OnProfileCardLinkedListener onProfileCardLinkedListener) {
        super();
        context = activity.getApplicationContext();
        mFlingAdapterView = swipeFlingAdapterView;
        swipeFlingAdapterView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        swipeFlingAdapterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        cardHeight = swipeFlingAdapterView.getHeight();
                        cardWidth = swipeFlingAdapterView.getWidth();
                        // Height over width; for example, a 1000 × 500 px fling view gives 2.0.
                        // getView scales the side margin by this ratio to get the top margin.
                        cardRatio = (float) cardHeight / (float) cardWidth;

                        // Asks for another layout pass now that the card size and ratio are known.
                        swipeFlingAdapterView.requestLayout();
                    }
                }
        );

        this.onProfileCardLinkedListener = onProfileCardLinkedListener;
    }

    /**
     * Same as the three-argument constructor, but also chooses whether the card image opens the
     * fullscreen photo.
     */
    public ProfileCardLinkedAdapter(Activity activity, SwipeFlingAdapterView swipeFlingAdapterView, OnProfileCardLinkedListener onProfileCardLinkedListener, boolean showFullscreenImages) {
        this(activity, swipeFlingAdapterView, onProfileCardLinkedListener);
        this.showFullscreenImages = showFullscreenImages;
    }

    /**
     * Copies the given users into the adapter's own list, so later changes to the caller's list do
     * not show here. Null or an empty list leaves the adapter empty, and notifyDataSetChanged then
     * makes the fling view rebind.
     */
    public void setItems(List<User> newItems) {
        users.clear();
        if (newItems != null)
            users.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        // Only the upper bound is checked. A position past the end returns null, which initCard
        // logs and skips.
        if(position >= users.size()) {
            return null;
        }
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // -1 marks a position past the end of the list.
        if(position >= users.size()) {
            return -1;
        }
        return users.get(position).getId();
    }

    /**
     * Read by initCard on the next bind; only exhibitor_list has an effect.
     */
    public void setLayoutType(String layout) {
        this.layout = layout;
    }

    /**
     * Takes effect on the next bind for the meetings branch in initCard. The scroll mode derived
     * from it is applied only when a card view is first inflated, so reused views keep the earlier
     * setting.
     */
    public void setCardType(int type) {
        cardType = type;
    }

    /**
     * Builds or reuses one card and binds it to the user at position, leaving its holder in the
     * viewHolder field for the helpers that follow. Position 0 is the front card in the stack, and
     * higher positions are drawn lower and further inset.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cleared first, so the field never keeps pointing at an earlier card while this one is
        // set up.
        viewHolder = null;
        // Translated labels, fonts, tints and scroll mode do not depend on the user, so they are
        // set only when the view is inflated. A reused view keeps them from its first bind, and
        // the holder is recovered from the view's tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.layout_card_thing, parent, false);
            viewHolder = new CardViewHolder(convertView);

            viewHolder.swipeScrollView.setScroll(cardType != 0);
            viewHolder.cardView.setCardBackgroundColor(Color.WHITE);

            viewHolder.hybridTagInPerson.setText(App.data.getTranslation().inPerson);
            viewHolder.hybridTagVirtual.setText(App.data.getTranslation().virtual);
            viewHolder.badgeFeatured.setText(App.data.getTranslation().promotedThingLabel);
            viewHolder.cardInterestedButton.setText(App.data.getTranslation().swipeScreenCardInterested);
            viewHolder.cardInterestedButton.setAllCaps(false);

            viewHolder.cardSkipButton.setText(App.data.getTranslation().swipeScreenCardSkip);
            viewHolder.cardSkipButton.setAllCaps(false);

            viewHolder.extraInfoLayoutTv.setText(App.data.getTranslation().exhibitorLinks);
            viewHolder.extraInfoWebsiteTv.setText(App.data.getTranslation().editCommunityWebsite);

            viewHolder.layoutCardSkillsOverlaySkipTv.setText(App.data.getTranslation().communitiesSwipeLeftOverlay);
            viewHolder.layoutCardSkillsOverlayInterestedTv.setText(App.data.getTranslation().communitiesSwipeRightOverlay);

            FontContainer.setFont(App.latoBold, viewHolder.cardSkipButton, viewHolder.cardInterestedButton, viewHolder.cardNameTv, viewHolder.badgeFeatured);
            FontContainer.setFont(App.latoRegular, viewHolder.cardLocation, viewHolder.cardBooth, viewHolder.cardHeadlineTv, viewHolder.cardFullSummaryTv, viewHolder.layoutCardSkillsOverlaySkipTv, viewHolder.layoutCardSkillsOverlayInterestedTv);

            UIUtils.setDrawableGlobalTint(viewHolder.badgeFeatured);
            UIUtils.setBackgroundDrawableGlobalTint(viewHolder.layoutCardSkillsOverlayInterestedTv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CardViewHolder) convertView.getTag();
        }

        // All three contact rows start hidden on every bind, so a reused card never shows the
        // previous user's phone or email. refreshContactUI reveals them once contact info for the
        // new user is cached.
        viewHolder.phoneNumber.setVisibility(View.GONE);
        viewHolder.email.setVisibility(View.GONE);
        viewHolder.contactsPrivate.setVisibility(View.GONE);

        viewHolder.position = position;
        // Stack step used for the offsets: positions 0 and 1 both get step 0, position 2 gets step
        // 1, and position 3 gets step 2.
        int swipeCardHandlePosition = (position > 0) ? position-1 : position;

        // The elevation below is 2 + 2 × (maxVisibleCards − position) dp, so the front card sits
        // highest. For example, with 3 visible cards, positions 0, 1 and 2 get 8, 6 and 4 dp.
        int maxVisibleCards = Math.min(getCount(), context.getResources().getInteger(R.integer.max_visible_cards));

        // Cards further back in the stack get a lower elevation and larger margins
        viewHolder.cardView.setElevation(UIUtils.dpToPx(2 + 2 * (maxVisibleCards - position)));
        int cardMargin = UIUtils.dpToPx(2.0F);
        // Worked example: a 1000 × 500 px fling view gives a ratio of 2. At position 2 the side
        // margin is (int)(1000 × 0.014) × 1 = 14 px and the top margin is 14 × 2 = 28, doubled to
        // 56 px when applied. The bottom margin is always 2 dp.
        int behindCardMargin = (int)(cardHeight * behindCardRatio) * swipeCardHandlePosition;
        int behindCardTopMargin = (int)(behindCardMargin * cardRatio);
        ((FrameLayout.LayoutParams)viewHolder.cardView.getLayoutParams()).setMargins(behindCardMargin, behindCardTopMargin * 2, behindCardMargin, cardMargin);
        // The margins were changed on the existing LayoutParams object, so a layout request is
        // needed for them to apply.
        viewHolder.cardView.requestLayout();

        // initCard must run first because it stores the user in the holder and resets the card's
        // sections. updateMeetingUI then rebuilds the meeting rows, and only after that may a
        // contact fetch be started.
        initCard(getItem(position));

        updateMeetingUI(getItem(position));

        updateContactInfoIfNeeded(getItem(position));

        return convertView;
    }

    /**
     * Starts a contact-info request only when App.data has nothing cached for this user. On
     * success the result is cached and refreshContactUI rebuilds the stack; the rebound card then
     * finds the cache and skips the request. Errors are ignored, so nothing is cached and the next
     * bind of that user tries again.
     */
    private void updateContactInfoIfNeeded(User user) {
        ThingContactInfo storedInfo = App.data.getThingContactInfo(user.getId());
        if (storedInfo != null) {
            return;
        }

        RetrofitApiWrapper.getInstance().getContactInfo(App.getCurrentContainerId(), user.getId(), new RestCallback<ThingContactInfo>() {
            @Override
            public void onSuccess(ThingContactInfo model) {
                App.data.setThingContactInfo(model);
                // Passing true makes refreshContactUI reset the fling view's adapter. Without
                // that, the new details would only reach the holder in the viewHolder field at the
                // time the response arrives.
                refreshContactUI(user, true);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }

            @Override
            public void onNetworkError(Throwable e) {
            }
        });
    }

    /**
     * Shows the contact rows according to the cached sharing mode. DISABLED hides all three rows,
     * PRIVATE shows only the private notice, and any other mode shows phone and email each only
     * when non-empty. With nothing cached the method returns without touching the views.
     */
    private void refreshContactUI(User user, boolean notifyDataSetChanged) {
        ThingContactInfo contactInfo = App.data.getThingContactInfo(user.getId());
        if (contactInfo == null) {
            return;
        }
        if (contactInfo.getContactSharing() == ContactSharing.DISABLED) {
            viewHolder.phoneNumber.setVisibility(View.GONE);
            viewHolder.email.setVisibility(View.GONE);
            viewHolder.contactsPrivate.setVisibility(View.GONE);
            // This early return also skips the rebuild below, so a DISABLED result from a fetch
            // leaves the stack as it is.
            return;
        } else if (contactInfo.getContactSharing() == ContactSharing.PRIVATE) {
            viewHolder.phoneNumber.setVisibility(View.GONE);
            viewHolder.email.setVisibility(View.GONE);
            viewHolder.contactsPrivate.setVisibility(View.VISIBLE);
        } else {
            viewHolder.phoneNumber.setVisibility(TextUtils.isEmpty(contactInfo.getPhoneNumber()) ? View.GONE : View.VISIBLE);
            viewHolder.email.setVisibility(TextUtils.isEmpty(contactInfo.getEmail()) ? View.GONE : View.VISIBLE);
            viewHolder.contactsPrivate.setVisibility(View.GONE);

            // The texts are set even when a row is hidden for an empty value; they are only seen
            // when that row is visible.
            viewHolder.phoneNumber.setText(contactInfo.getPhoneNumber());
            viewHolder.email.setText(contactInfo.getEmail());
        }

        // Used only after an asynchronous fetch. Detaching all card views and setting this adapter
        // again makes the fling view create and bind each card anew, and initCard then fills in
        // the cached info.
        if (notifyDataSetChanged) {
            mFlingAdapterView.removeAllViewsInLayout();
            mFlingAdapterView.setAdapter(ProfileCardLinkedAdapter.this);
            notifyDataSetChanged();
        }
    }

    /**
     * Fills every user-dependent part of the card held in viewHolder and wires its buttons. A null
     * user, from a position past the end of the list, returns early and leaves the card's content
     * from its previous bind.
     */
    private void initCard(final User currentUser) {
        Log.i(TAG, "initCard");
        if(currentUser == null) {
            Log.d(TAG, "User is null");
            return;
        }

        viewHolder.currentUser = currentUser;

        // With cardType 1 the meeting area is set up by setMeetingsUI. Any other value hides the
        // meeting layout, when the inflated layout has one.
        if (cardType == 1) {
            setMeetingsUI(currentUser);
        } else {
            if (viewHolder.mMeetingFl != null) {
                viewHolder.mMeetingFl.setVisibility(View.GONE);
            }
        }

        if (currentUser.isPromoted()) {
            viewHolder.badgeFeatured.setVisibility(View.VISIBLE);
        } else {
            viewHolder.badgeFeatured.setVisibility(View.GONE);
        }

        // A headline that is null, empty or exactly a single newline hides the headline row.
        if (currentUser.getHeadline() != null && currentUser.getHeadline().length() != 0 && !currentUser.getHeadline().equalsIgnoreCase("\n")) {
            viewHolder.cardHeadlineTv.setText(currentUser.getHeadline());
            viewHolder.cardHeadlineTv.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cardHeadlineTv.setVisibility(View.GONE);
        }

        if (currentUser.getName() != null) {
            viewHolder.cardNameTv.setText(currentUser.getName());
        } else {
            viewHolder.cardNameTv.setVisibility(View.GONE);
        }

        // The summary is rendered from HTML. Its separator follows the summary's visibility, and
        // the header above it appears only for the exhibitor_list layout.
        if (!TextUtils.isEmpty(currentUser.getSummary())) {
            viewHolder.cardFullSummaryTv.setText(UIUtils.fromHtml(currentUser.getSummary()));
            viewHolder.cardFullSummaryTv.setVisibility(View.VISIBLE);
            viewHolder.summarySeperatorView.setVisibility(View.VISIBLE);
            if (layout != null && layout.equalsIgnoreCase("exhibitor_list")) {
                viewHolder.cardSummaryHeaderTv.setVisibility(View.VISIBLE);
                viewHolder.cardSummaryHeaderTv.setText(App.data.getTranslation().exhibitorDescription);
                FontContainer.setFont(App.latoBold, viewHolder.cardSummaryHeaderTv);
            } else {
                viewHolder.cardSummaryHeaderTv.setVisibility(View.GONE);
            }
        } else {
            viewHolder.cardFullSummaryTv.setVisibility(View.GONE);
            viewHolder.summarySeperatorView.setVisibility(View.GONE);
        }

        // Both buttons act like a swipe: skip flings the top card left and interested flings it
        // right. When the fling view has no top card, the tap does nothing.
        viewHolder.cardSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlingAdapterView.getTopCardListener() != null) {
                    mFlingAdapterView.getTopCardListener().selectLeft();
                }
            }
        });

        viewHolder.cardInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlingAdapterView.getTopCardListener() != null) {
                    mFlingAdapterView.getTopCardListener().selectRight();
                }
            }
        });

        // Fills the contact rows from the cache without rebuilding the stack. Passing false here
        // avoids a loop, because every rebuild reaches this line again through getView.
        refreshContactUI(currentUser, false);

        if (!TextUtils.isEmpty(currentUser.getLocation())) {
            viewHolder.cardLocation.setVisibility(View.VISIBLE);
            viewHolder.cardLocation.setText(currentUser.getLocation());
        } else {
            viewHolder.cardLocation.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(currentUser.getDefaultMeetingLocation())) {
            viewHolder.cardBooth.setVisibility(View.VISIBLE);
            viewHolder.cardBooth.setText(currentUser.getDefaultMeetingLocation());
        } else {
            viewHolder.cardBooth.setVisibility(View.GONE);
        }

        // The divider between location and booth is shown only when both texts are present.
        if (!TextUtils.isEmpty(currentUser.getDefaultMeetingLocation()) && !TextUtils.isEmpty(currentUser.getLocation())) {
            viewHolder.cardBoothDivider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.cardBoothDivider.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(currentUser.getTypeKeyTranslation())) {
            viewHolder.thingType.setVisibility(View.VISIBLE);
            viewHolder.thingType.setText(currentUser.getTypeKeyTranslation());
        } else {
            viewHolder.thingType.setVisibility(View.GONE);
        }

        // Each of these either fills one section from the user or hides it; the last three are
        // holder methods working on the holder's own views.
        setLinks(currentUser);
        setRepresents(currentUser);
        setRtm(currentUser);
        viewHolder.setHybridTags(currentUser);
        viewHolder.setViewOnMap(currentUser);
        viewHolder.setSpeakerSessions(currentUser);

        // While the hosted-buyer info reports a closed scheduled phase, the new-meeting button is
        // hidden. With no hosted-buyer info the button is shown.
        if (App.data.getHostedBuyerInfo() != null && App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
            viewHolder.requestMeetingButtonNew.setVisibility(View.GONE);
        } else {
            viewHolder.requestMeetingButtonNew.setVisibility(View.VISIBLE);
        }

        // Users whose type key is exactly product get the big square image size; all others get
        // the small one.
        if ("product".equals(currentUser.getTypeKey())) {
            makeImageBig(viewHolder);
        } else {
            makeImageSmall(viewHolder);
        }

        // A null or empty picture URL loads the placeholder drawable instead. This replaces any
        // image left from an earlier bind of a reused view.
        if(currentUser.getPictureUrl() != null && currentUser.getPictureUrl().length() != 0 ) {
            GlideUtils.loadImage(viewHolder.cardImage, currentUser.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
        } else {
            GlideUtils.loadImage(viewHolder.cardImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
        }

        // The listener is set only when fullscreen images are enabled. The caption joins first and
        // last name: Ana with an empty last name gives Ana, and an empty first name with Lee gives
        // " Lee" with a leading space. When both are empty, the plain name is used.
        if (showFullscreenImages) {
            viewHolder.cardImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FullscreenPhotoFragment dialogFragment = new FullscreenPhotoFragment();
                    Bundle args = new Bundle();
                    args.putString("ARGS_IMAGE_URL", currentUser.getPictureUrl());
                    if (TextUtils.isEmpty(currentUser.getFirstName()) && TextUtils.isEmpty(currentUser.getLastName())) {
                        args.putString("ARGS_NAME", currentUser.getName());
                    } else {
                        String firstname = TextUtils.isEmpty(currentUser.getFirstName()) ? "" : currentUser.getFirstName();
                        String lastname = TextUtils.isEmpty(currentUser.getLastName()) ? "" : " "+currentUser.getLastName();
                        String fullName = firstname + lastname;
                        args.putString("ARGS_NAME", fullName);
                    }
                    MainFragmentActivity.getInstance().addFragment(dialogFragment, args, ThingPopupFragment.class.getName(), "Bottom", "Bottom");
                }
            });
        }

        viewHolder.connectionStatusButton.setBackgroundColor(Properties.getInstance().getGlobalColor());
        FontContainer.setFont(App.latoBold, viewHolder.connectionStatusButton);
        // Default label for the status button; showStatusButton replaces it for skipped
        // connections.
        viewHolder.connectionStatusButton.setText(App.data.getTranslation().getString(Translation.INTEREST_SHOWN));
        // The connection state runs before the hosted-buyer check, so a closed scheduled phase
        // hides the buttons whatever the connection state is.
        updateSwipeActionButtons();

        updateForHostedBuyer();

    }

    /**
     * Hides all swipe buttons and progress during a closed scheduled phase. Without hosted-buyer
     * info, or outside that phase, the state chosen by updateSwipeActionButtons stays.
     */
    private void updateForHostedBuyer() {
        HostedBuyerInfo hostedBuyerInfo = App.data.getHostedBuyerInfo();
        if (hostedBuyerInfo==null) {
            return;
        }
        if (hostedBuyerInfo.isClosedScheduledPhase()) {
            hideAllButtons();
        }
    }

    /**
     * Chooses between the action buttons, the status button and nothing, based on the first user
     * in the list, not the user at the bound position. canSwipe false hides everything. No
     * connection, no status or NONE shows skip and interested. INTERESTED or SKIPPED shows the
     * status button, and CONNECTED hides everything.
     */
    private void updateSwipeActionButtons() {
        if (!users.get(0).isCanSwipe()) {
            hideAllButtons();
            return;
        }
        Connection connection = users.get(0).getConnectionWithUser();
        if (connection == null || connection.getStatus() == null) {
            showActionButtons();
            return;
        }
        switch (connection.getStatus()) {
            case NONE:
                showActionButtons();
                break;
            case INTERESTED:
            case SKIPPED:
                showStatusButton(connection);
                break;
            case CONNECTED:
                hideAllButtons();
                break;
        }
    }

    /**
     * Each of the four methods below leaves at most one of the action buttons, the status button
     * and the progress view visible; this one leaves none.
     */
    private void hideAllButtons() {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.GONE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.GONE);
    }

    private void showStatusButton(Connection connection) {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.GONE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.VISIBLE);
        // Any status other than INTERESTED reaching this method gets the skipped label;
        // updateSwipeActionButtons only calls it for INTERESTED or SKIPPED.
        if (connection.getStatus() == ConnectionStatus.INTERESTED) {
            viewHolder.connectionStatusButton.setText(App.data.getTranslation().getString(Translation.INTEREST_SHOWN));
        } else {
            viewHolder.connectionStatusButton.setText(App.data.getTranslation().connectionStatusSkipped);
        }
        viewHolder.progress.setVisibility(View.GONE);
    }

    private void showActionButtons() {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.VISIBLE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.GONE);
    }

    /**
     * Used while an unswipe request runs; doUnswipe calls it right after sending the request.
     */
    private void showProgress() {
        viewHolder.swipeActionButtonsContainer.setVisibility(View.GONE);
        viewHolder.swipeActionStatusContainer.setVisibility(View.GONE);
        viewHolder.progress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the image to a square of the card_image_big dimension. makeImageSmall does the same
     * with card_image_small, so a reused view switches size correctly.
     */
    private void makeImageBig(CardViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.cardImage.getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.card_image_big);
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.card_image_big);
        holder.cardImage.setLayoutParams(layoutParams);
    }

    private void makeImageSmall(CardViewHolder holder) {
        ViewGroup.LayoutParams layoutParams = holder.cardImage.getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.card_image_small);
        layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.card_image_small);
        holder.cardImage.setLayoutParams(layoutParams);
    }

    /**
     * Builds the links section from the user's extraInfo. Website, LinkedIn, Twitter and Facebook
     * each get their row only when the value is non-empty. The whole section is hidden when
     * extraInfo is null or when none of the four qualifies.
     */
    public void setLinks(final User currentUser) {
        boolean linkFound = false;

        if (currentUser.getExtraInfo() != null) {
            viewHolder.extraInfoContainerLayoutLl.setVisibility(View.VISIBLE);
            viewHolder.extraInfoLayoutTv.setText(App.data.getTranslation().exhibitorLinks);

            if (currentUser.getExtraInfo().getWebsite() != null && currentUser.getExtraInfo().getWebsite().length() != 0) {
                linkFound = true;
                viewHolder.extraInfoWebsiteFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoWebsiteTv.setText(App.data.getTranslation().exhibitorLinksWebsite);

                viewHolder.extraInfoWebsiteFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = App.data.getTranslation().exhibitorLinksWebsite;
                        // The link is read from the user when tapped, not when bound, and is
                        // passed on unchanged together with the translated row title.
                        onProfileCardLinkedListener.onExtraInfoPressed(title, currentUser.getExtraInfo().getWebsite());
                    }
                });
            } else {
                viewHolder.extraInfoWebsiteFl.setVisibility(View.GONE);
            }

            if (currentUser.getExtraInfo().getLinkedin() != null && currentUser.getExtraInfo().getLinkedin().length() != 0) {
                linkFound = true;
                viewHolder.extraInfoLinkedinFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoLinkedinTv.setText(App.data.getTranslation().exhibitorLinksLinkedIn);

                viewHolder.extraInfoLinkedinFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = App.data.getTranslation().exhibitorLinksLinkedIn;
                        onProfileCardLinkedListener.onExtraInfoPressed(title, currentUser.getExtraInfo().getLinkedin());
                    }
                });
            } else {
                viewHolder.extraInfoLinkedinFl.setVisibility(View.GONE);
            }

            if (currentUser.getExtraInfo().getTwitter() != null && currentUser.getExtraInfo().getTwitter().length() != 0) {
                linkFound = true;
                viewHolder.extraInfoTwitterFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoTwitterTv.setText(App.data.getTranslation().exhibitorLinksTwitter);

                viewHolder.extraInfoTwitterFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = App.data.getTranslation().exhibitorLinksTwitter;
                        onProfileCardLinkedListener.onExtraInfoPressed(title, currentUser.getExtraInfo().getTwitter());
                    }
                });
            } else {
                viewHolder.extraInfoTwitterFl.setVisibility(View.GONE);
            }

            if (currentUser.getExtraInfo().getFacebook() != null && currentUser.getExtraInfo().getFacebook().length() != 0) {
                linkFound = true;
                viewHolder.extraInfoFacebookFl.setVisibility(View.VISIBLE);
                viewHolder.extraInfoFacebookTv.setText(App.data.getTranslation().exhibitorLinksFacebook);

                viewHolder.extraInfoFacebookFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = App.data.getTranslation().exhibitorLinksFacebook;
                        onProfileCardLinkedListener.onExtraInfoPressed(title, currentUser.getExtraInfo().getFacebook());
                    }
                });
            } else {
                viewHolder.extraInfoFacebookFl.setVisibility(View.GONE);
            }


            // The container was made visible above, so it is hidden again here when not one of the
            // four links was found.
            if (!linkFound) {
                viewHolder.extraInfoContainerLayoutLl.setVisibility(View.GONE);
            }

            FontContainer.setFont(App.latoBold, viewHolder.extraInfoLayoutTv);
            FontContainer.setFont(App.latoRegular, viewHolder.extraInfoWebsiteTv, viewHolder.extraInfoFacebookTv, viewHolder.extraInfoLinkedinTv, viewHolder.extraInfoTwitterTv);


        } else {
            viewHolder.extraInfoContainerLayoutLl.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the related-things section. For each relationship group, after sorting, it adds a
     * colored one-line heading followed by one inflated row per relation. All earlier views are
     * removed first, so a reused card keeps nothing from the previous user.
     */
    public void setRepresents(final User currentUser) {
        if (currentUser.getRelationships() == null || currentUser.getRelationships().size() == 0) {
            viewHolder.representsContainerLayoutLl.removeAllViews();
            viewHolder.representsContainerLayoutLl.setVisibility(View.GONE);
            viewHolder.representsSeperatorView.setVisibility(View.GONE);
            return;
        }

        viewHolder.representsContainerLayoutLl.setVisibility(View.VISIBLE);
        viewHolder.representsContainerLayoutLl.removeAllViews();
        viewHolder.representsSeperatorView.setVisibility(View.VISIBLE);

        // The sort reorders the user's own relationship list in place, so the new order also holds
        // for anything else that reads that list.
        sortToShowRepresentativeFirst(currentUser);

        for (int i = 0; i < currentUser.getRelationships().size(); i++) {
            TextView headline = new TextView(context);
            headline.setText(currentUser.getRelationships().get(i).getName());
            headline.setTextColor(Properties.getInstance().getGlobalColor());
            headline.setTextSize(10);
            headline.setGravity(Gravity.LEFT);
            headline.setMaxLines(1);
            // These are plain numbers: setPadding takes pixels and setTextSize(float) takes scaled
            // pixels, so the spacing does not scale with screen density the way the text does.
            headline.setPadding(45, 28, 35, 28);
            headline.setEllipsize(TextUtils.TruncateAt.END);
            headline.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            headline.measure(0,0);

            FontContainer.setFont(App.latoBold, headline);

            viewHolder.representsContainerLayoutLl.addView(headline);

            final List<Relation> relations = currentUser.getRelationships().get(i).getRelations();

            for (int j = 0; j < relations.size(); j++) {
                // A final copy of the loop index lets the click listener look up its relation when
                // tapped.
                final int relationIndex = j;

                View inflatedView = View.inflate(context, R.layout.item_represent, null);

                RepresentativesViewHolder holder = new RepresentativesViewHolder(inflatedView);

                holder.itemRepresentFl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the related thing's id and name to the listener instead of
                        // navigating here.
                        onProfileCardLinkedListener.onRepresentPressed(relations.get(relationIndex).getToThingId(), relations.get(relationIndex).getName());
                    }
                });

                // The picture is loaded only when the relation has a non-empty URL; otherwise the
                // row keeps the image from its freshly inflated layout.
                if (relations.get(j) != null && relations.get(j).getPictureUrl() != null && relations.get(j).getPictureUrl().length() != 0) {
                    GlideUtils.loadImage(holder.itemRepresentIv, relations.get(j).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, true);
                }

                holder.itemRepresentTopTv.setText(relations.get(j).getName());
                if (relations.get(j).getHeadline() != null && relations.get(j).getHeadline().length() != 0) {
                    holder.itemRepresentBotTv.setVisibility(View.VISIBLE);
                    // Headlines longer than 60 characters are cut to the first 60 and followed by
                    // two dots; for example, a 75-character headline shows 60 characters then
                    // "..".
                    if (relations.get(j).getHeadline().length() > 60) {
                        holder.itemRepresentBotTv.setText(relations.get(j).getHeadline().substring(0, 60) + "");
                        holder.itemRepresentBotTv.append("..");
                    } else {
                        holder.itemRepresentBotTv.setText(relations.get(j).getHeadline());
                    }
                } else {
                    holder.itemRepresentBotTv.setVisibility(View.GONE);
                }

                viewHolder.representsContainerLayoutLl.addView(inflatedView);
            }
        }
    }

    /**
     * Orders groups so that names containing representative, in any case, come first; within each
     * part, names are sorted alphabetically ignoring case. Example: Sponsors, Sales
     * Representative, Board becomes Sales Representative, Board, Sponsors.
     */
    private void sortToShowRepresentativeFirst(final User currentUser) {
        Collections.sort(currentUser.getRelationships(), (relation1, relation2) -> {

            if (relation1.getName().toLowerCase().contains("representative") && !relation2.getName().toLowerCase().contains("representative")) {
                return -1;
            }
            if (!relation1.getName().toLowerCase().contains("representative") && relation2.getName().toLowerCase().contains("representative")) {
                return 1;
            }

            return relation1.getName().compareToIgnoreCase(relation2.getName());
        });
    }

    /**
     * Lists each RTM entry as a bold label above its value. A website value becomes one tappable
     * span in the global color. Other values are grey text whose links are made clickable and
     * routed to Utils.handleLinkClicks, with the label used as the title.
     */
    public void setRtm(final User currentUser) {
        if (currentUser.getRtms() != null && currentUser.getRtms().size() > 0) {
            viewHolder.rtmSeperatorView.setVisibility(View.VISIBLE);
            viewHolder.rtmContainerLayoutLl.setVisibility(View.VISIBLE);
            // Earlier entries are removed first, so rebinding a reused card does not append a
            // second copy.
            viewHolder.rtmContainerLayoutLl.removeAllViews();

            for (final Rtm rtm : currentUser.getRtms()) {
                TextView label = new TextView(context);
                label.setText(rtm.getLabel());
                label.setTextColor(Properties.getInstance().getGlobalColor());
                label.setTextSize(10);
                label.setGravity(Gravity.LEFT);
                label.setMaxLines(1);
                label.setPadding(0, 28, 0, 0);
                label.setEllipsize(TextUtils.TruncateAt.END);
                // The same LayoutParams object is later given to the value view too, so label and
                // value always share width and height rules.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                label.setLayoutParams(params);
                label.measure(0,0);

                TextView value = new TextView(context);
                if (rtm.isWebsite() && !TextUtils.isEmpty(rtm.getValue())) {
                    Spannable spannable = new SpannableStringBuilder(rtm.getValue());
                    ForegroundColorSpan span = new ForegroundColorSpan(Properties.getInstance().getGlobalColor());
                    // The color span covers the whole value, from index 0 to its length.
                    spannable.setSpan(span, 0, rtm.getValue().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // A protocol is added to the value when it lacks one, before
                                // opening it. Any exception from opening is printed and swallowed,
                                // so a bad value cannot crash the tap.
                                MainFragmentActivity.openWebPage(NetworkUtils.addProtocolToUrlIfNeeded(rtm.getValue()), "Website", "RTM_Website", false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The empty override drops ClickableSpan's default link color and
                        // underline, so the ForegroundColorSpan's global color is what shows.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                        }
                    };
                    spannable.setSpan(clickableSpan, 0, rtm.getValue().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    value.setText(spannable);
                    // Without a movement method, the ClickableSpan would not receive taps.
                    value.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    value.setText(rtm.getValue());
                    value.setTextColor(context.getResources().getColor(R.color.greyish_purple));
                    // Linkify marks web URLs first. BetterLinkMovementMethod.linkify then runs
                    // with Linkify.ALL and installs itself as the movement method, so phone
                    // numbers and emails in the value can be tapped too.
                    Linkify.addLinks(value, Linkify.WEB_URLS);

                    value.setLinksClickable(true);
                    value.setLinkTextColor(Properties.getInstance().getGlobalColor());
                    // Returning true tells the movement method that the click is handled, so it
                    // does not open the link itself.
                    BetterLinkMovementMethod.linkify(Linkify.ALL, value).setOnLinkClickListener((textView, url) -> {
                        Utils.handleLinkClicks(url, rtm.getLabel(), rtm.getLabel(), false);

                        return true;
                    });

                }
                value.setTextSize(15);
                value.setGravity(Gravity.LEFT);
                // Values are limited to two lines and end with an ellipsis when longer.
                value.setMaxLines(2);
                value.setPadding(0, 8, 0, 0);
                value.setEllipsize(TextUtils.TruncateAt.END);
                value.setLayoutParams(params);
                value.measure(0, 0);

                FontContainer.setFont(App.latoBold, label);
                FontContainer.setFont(App.latoRegular, value);

                viewHolder.rtmContainerLayoutLl.measure(0, 0);
                viewHolder.cardHeadlineTv.measure(0,0);

                viewHolder.rtmContainerLayoutLl.addView(label);
                viewHolder.rtmContainerLayoutLl.addView(value);
            }

        } else {
            // The section is hidden without removing its earlier child views; the next non-empty
            // bind clears them before adding new ones.
            viewHolder.rtmSeperatorView.setVisibility(View.GONE);
            viewHolder.rtmContainerLayoutLl.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps only the meetings worth listing and hands them to the holder. Declined meetings are
     * dropped, meetings that have not ended are kept, and ended ones are kept only if scheduled.
     * For example, an unscheduled meeting that ended an hour ago is dropped, while a scheduled one
     * is listed.
     */
    private void updateMeetingUI(User currentUser) {
        List<Meeting> filteredMeetings = new ArrayList<>();

        // With a null list the meeting rows from an earlier bind are cleared.
        if (currentUser.getMeetingsWithThisUser() == null) {
            viewHolder.meetingsContainer.removeAllViews();
            return;
        }

        for (Meeting meeting : currentUser.getMeetingsWithThisUser()) {
            if (meeting.isDeclined()) {
                continue;
            }
            // The end time is compared with the device clock in milliseconds, so a meeting ending
            // one millisecond from now still counts as upcoming.
            if (meeting.getDateEndMillis() > System.currentTimeMillis()) {
                filteredMeetings.add(meeting);
            } else if (meeting.isScheduled()) {
                filteredMeetings.add(meeting);
            }
        }

        viewHolder.setMeetings(filteredMeetings, currentUser.getId());
    }

    /**
     * Runs only when a holder with a meeting layout exists and the list is non-empty. The older
     * meeting layout is always hidden here; the top meeting container is shown only for users who
     * can meet.
     */
    public void setMeetingsUI(final User currentUser) {
        if(viewHolder == null || viewHolder.mMeetingFl == null || users == null || users.size() == 0) return;

        viewHolder.mMeetingFl.setVisibility(View.GONE);

        if (currentUser.isCanMeet()) {
            viewHolder.meetingsTopContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.meetingsTopContainer.setVisibility(View.GONE);
        }

        // Fonts are set on the older meeting layout's views even though that layout stays hidden.
        FontContainer.setFont(App.latoRegular, viewHolder.mMeetingDateTv, viewHolder.mMeetingTimeTv, viewHolder.mMeetingLocationTv);
        FontContainer.setFont(App.latoBold, viewHolder.mMeetingHeaderTv, viewHolder.mMeetingNegativeButton, viewHolder.mMeetingPositiveButton);
    }

    /**
     * One meeting row created and filled by CardViewHolder.setMeetings. It extends
     * RecyclerView.ViewHolder but is built directly there, and its status labels are translated
     * once in the constructor.
     */
    static class MeetingViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView labelAccepted;
        TextView labelDeclined;
        TextView labelPending;
        TextView labelPast;
        ImageView arrowIcon;
        TextView time;
        TextView location;

        public MeetingViewHolder(View v) {
            super(v);
            bindView(v);

            labelAccepted.setText(App.data.getTranslation().getString("accepted"));
            labelPast.setText(App.data.getTranslation().meetingPast);
            labelPending.setText(App.data.getTranslation().getString("meetingsPending"));
            labelDeclined.setText(App.data.getTranslation().getString("meetingsDeclined"));
            UIUtils.setImageGlobalTint(arrowIcon);

        }

        protected void bindView(View v) {
            title = v.findViewById(R.id.title);
            labelAccepted = v.findViewById(R.id.meeting_status_label_confirmed);
            labelDeclined = v.findViewById(R.id.meeting_status_label_awaiting_response);
            labelPending = v.findViewById(R.id.meeting_status_label_pending);
            labelPast = v.findViewById(R.id.meeting_status_label_past);
            arrowIcon = v.findViewById(R.id.meeting_arrow_icon);
            time = v.findViewById(R.id.time);
            location = v.findViewById(R.id.location);
        }

        /**
         * Formats time and date in the meeting's own zone, or in the device's default zone when
         * the app is set to show local times. The millisecond timestamps are divided by 1000, so
         * the formatters receive whole seconds.
         */
        public void setData(Meeting meeting, int userId) {
            String tz = meeting.getTimezone();
            if (App.shouldShowMeetingTimeInLocalTimezone()) {
                tz = TimeZone.getDefault().getID();
            }
            String startTimeStr = NewDateUtils.getInstance().formatTime(meeting.getDateStartMillis() / 1000, tz);
            String endTimeStr = NewDateUtils.getInstance().formatTime(meeting.getDateEndMillis() / 1000, tz);

            String titleStr = NewDateUtils.getInstance().formatHomefeedMeetingListDate(meeting.getDateStartMillis() / 1000, tz);

            // Shown as start - end, for example 09:00 - 09:30 when formatTime produces 24-hour
            // times.
            time.setText(String.format("%s - %s", startTimeStr, endTimeStr));
            title.setText(titleStr);

            location.setText(meeting.getLocation());

            // All four labels are hidden first, so at most one ends up visible on a row.
            labelPast.setVisibility(View.GONE);
            labelPending.setVisibility(View.GONE);
            labelDeclined.setVisibility(View.GONE);
            labelAccepted.setVisibility(View.GONE);

            // For a meeting that has not ended, the label comes from the attendee whose thing id
            // equals userId as a string. With no such attendee, no label shows. An ended meeting
            // shows only the past label.
            if (meeting.getDateEndMillis() >= System.currentTimeMillis()) {
                for (Attendee attendee : meeting.getAttendees()) {
                    if (TextUtils.equals(attendee.getThingId(), String.valueOf(userId))) {
                        setStatusVisibility(attendee);
                        break;
                    }
                }
            } else {
                labelPast.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Status strings other than pending, declined and accepted fall back to the pending label.
         */
        private void setStatusVisibility(Attendee attendee) {
            switch (attendee.getStatus()) {
                case "pending":
                    labelPending.setVisibility(View.VISIBLE);
                    break;
                case "declined":
                    labelDeclined.setVisibility(View.VISIBLE);
                    break;
                case "accepted":
                    labelAccepted.setVisibility(View.VISIBLE);
                    break;
                default:
                    labelPending.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Views of one card plus the user it currently shows. Listeners are attached once in bindView
     * and read currentUser or the adapter's list only when tapped, so they follow later rebinds of
     * the same view.
     */
    class CardViewHolder {
        public ImageView cardImage;
        public TextView cardNameTv;
        public TextView cardLocation;
        public TextView thingType;
        public TextView cardBooth;
        public View cardBoothDivider;

        public TextView cardHeadlineTv;
        public LinearLayout representsContainerLayoutLl;
        public View rtmSeperatorView;
        public View representsSeperatorView;

        public TextView cardFullSummaryTv;
        public TextView cardSummaryHeaderTv;
        public View summarySeperatorView;

        public LinearLayout rtmContainerLayoutLl;
        public TextView extraInfoLayoutTv;
        public TextView extraInfoWebsiteTv;
        public FrameLayout extraInfoWebsiteFl;
        public TextView extraInfoTwitterTv;
        public FrameLayout extraInfoTwitterFl;
        public TextView extraInfoFacebookTv;
        public FrameLayout extraInfoFacebookFl;
        public TextView extraInfoLinkedinTv;
        public FrameLayout extraInfoLinkedinFl;
        public LinearLayout extraInfoContainerLayoutLl;

        public Button cardSkipButton;
        public Button cardInterestedButton;
        public TextView requestMeetingButtonNew;
        public ViewGroup swipeActionButtonsContainer;
        public ViewGroup swipeActionStatusContainer;
        public TextView connectionStatusButton;
        public TextView meetingsLabel;

        public TextView layoutCardSkillsOverlaySkipTv;
        public TextView layoutCardSkillsOverlayInterestedTv;

        public CardView cardView;

        public FrameLayout mMeetingFl;
        public TextView mMeetingHeaderTv;
        public TextView mMeetingDateTv;
        public TextView mMeetingTimeTv;
        public TextView mMeetingLocationTv;
        public Button mMeetingPositiveButton;
        public Button mMeetingNegativeButton;
        public TextView badgeFeatured;
        public SwipeScrollView swipeScrollView;
        public View progress;
        public ViewGroup meetingsContainer;
        public ViewGroup meetingsTopContainer;

        public ViewGroup speakerSessionsContainer;
        public TextView speakerSessionsTitle;
        public View speakerSessionsTopContainer;
        public TextView linksTitle;
        public View linksTopContainer;
        public TextView viewOnMapText;
        public ViewGroup hybridTagsContainer;
        public TextView hybridTagInPerson;
        public TextView hybridTagVirtual;
        public TextView phoneNumber;
        public TextView email;
        public TextView contactsPrivate;

        /**
         * Set by initCard on every bind; the request-meeting button reads it when tapped.
         */
        public User currentUser;
        public int position;

        /**
         * Resolves all views first, because the labels set below use fields that bindView assigns.
         */
        CardViewHolder(View view) {
            bindView(view);

            meetingsLabel.setText(App.data.getTranslation().meetings);
            contactsPrivate.setText(App.data.getTranslation().contactDetailsPrivate);
            requestMeetingButtonNew.setText(App.data.getTranslation().meetingsNewMeetingRequestButton);
            UIUtils.setCompoundDrawablesGlobalTint(requestMeetingButtonNew);
        }

        /**
         * Looks up every view by id and wires the taps that do not depend on a particular user.
         * When a layout lacks an id, its field is null. initCard checks for a null meeting layout
         * before using it.
         */
        protected void bindView(View view) {
            cardImage = view.findViewById(R.id.card_image_iv);
            cardNameTv = view.findViewById(R.id.card_name_tv);
            cardLocation = view.findViewById(R.id.card_location_tv);
            thingType = view.findViewById(R.id.card_thing_type);
            cardBooth = view.findViewById(R.id.card_booth);
            cardBoothDivider = view.findViewById(R.id.booth_divider);
            cardHeadlineTv = view.findViewById(R.id.card_headline_tv);
            representsContainerLayoutLl = view.findViewById(R.id.represents_container_layout_ll);
            cardFullSummaryTv = view.findViewById(R.id.card_full_summary_tv);
            cardSummaryHeaderTv = view.findViewById(R.id.card_summary_header_tv);

            rtmContainerLayoutLl = view.findViewById(R.id.rtm_container_layout_ll);
            extraInfoLayoutTv = view.findViewById(R.id.extra_info_layout_tv);
            extraInfoWebsiteTv = view.findViewById(R.id.extra_info_website_tv);
            extraInfoWebsiteFl = view.findViewById(R.id.extra_info_website_fl);
            extraInfoTwitterTv = view.findViewById(R.id.extra_info_twitter_tv);
            extraInfoTwitterFl = view.findViewById(R.id.extra_info_twitter_fl);
            extraInfoFacebookTv = view.findViewById(R.id.extra_info_facebook_tv);
            extraInfoFacebookFl = view.findViewById(R.id.extra_info_facebook_fl);
            extraInfoLinkedinTv = view.findViewById(R.id.extra_info_linkedin_tv);
            extraInfoLinkedinFl = view.findViewById(R.id.extra_info_linkedin_fl);
            extraInfoContainerLayoutLl = view.findViewById(R.id.extra_info_container_layout_ll);

            cardSkipButton = view.findViewById(R.id.card_skip_button);
            cardInterestedButton = view.findViewById(R.id.card_interested_button);

            swipeActionButtonsContainer = view.findViewById(R.id.card_buttons_main_ll);
            swipeActionStatusContainer = view.findViewById(R.id.interested_status_container);
            connectionStatusButton = view.findViewById(R.id.interested_status_button);

            layoutCardSkillsOverlaySkipTv = view.findViewById(R.id.layout_card_skills_overlay_skip_tv);
            layoutCardSkillsOverlayInterestedTv = view.findViewById(R.id.layout_card_skills_overlay_interested_tv);

            cardView = view.findViewById(R.id.card_view);
            rtmSeperatorView = view.findViewById(R.id.rtm_container_seperator_v);
            representsSeperatorView = view.findViewById(R.id.represents_container_seperator_v);
            summarySeperatorView = view.findViewById(R.id.card_summary_view);

            mMeetingFl = view.findViewById(R.id.profile_meeting_layout_fl);
            mMeetingHeaderTv = view.findViewById(R.id.profile_meeting_header_tv);
            representsSeperatorView = view.findViewById(R.id.represents_container_seperator_v);
            mMeetingDateTv = view.findViewById(R.id.profile_meeting_date_tv);
            mMeetingTimeTv = view.findViewById(R.id.profile_meeting_time_tv);
            mMeetingLocationTv = view.findViewById(R.id.profile_meeting_location_tv);
            mMeetingPositiveButton = view.findViewById(R.id.profile_meeting_right_btn);
            mMeetingNegativeButton = view.findViewById(R.id.profile_meeting_left_btn);
            badgeFeatured = view.findViewById(R.id.badge_featured);
            swipeScrollView = view.findViewById(R.id.card_swipe_scrollview);

            speakerSessionsTopContainer = view.findViewById(R.id.speaker_sessions_top_container);
            speakerSessionsContainer = view.findViewById(R.id.speaker_sessions_container);
            speakerSessionsTitle = view.findViewById(R.id.speaker_sessions_title);

            linksTitle = view.findViewById(R.id.view_on_map_title);
            linksTopContainer = view.findViewById(R.id.view_on_map_top_container);
            viewOnMapText = view.findViewById(R.id.view_on_map_text);
            progress = view.findViewById(R.id.progress_container);

            meetingsContainer = view.findViewById(R.id.profile_meetings_container);
            meetingsTopContainer = view.findViewById(R.id.meeting_container_new);
            requestMeetingButtonNew = view.findViewById(R.id.new_request_meeting_button);
            meetingsLabel = view.findViewById(R.id.meetings_title);

            hybridTagsContainer = view.findViewById(R.id.hybrid_tags_container);
            hybridTagInPerson = view.findViewById(R.id.hybrid_tag_in_person);
            hybridTagVirtual = view.findViewById(R.id.hybrid_tag_virtual);

            phoneNumber = view.findViewById(R.id.phone_number);
            email = view.findViewById(R.id.email);
            contactsPrivate = view.findViewById(R.id.contacts_private);

            // Tapping a hybrid tag shows a balloon with the translated explanation of virtual or
            // in-person meeting.
            hybridTagVirtual.setOnClickListener(v -> UIUtils.showBalloonPopup(App.data.getTranslation().canMeetVirtually, hybridTagVirtual, context));
            hybridTagInPerson.setOnClickListener(v -> UIUtils.showBalloonPopup(App.data.getTranslation().canMeetInPerson, hybridTagInPerson, context));

            // Reads the first user in the adapter's list, not currentUser. The dialog text depends
            // on whether that user's connection is SKIPPED, with {thing_name} replaced by the
            // user's name. Confirming calls doUnswipe with that kind; No closes the dialog without
            // a request.
            connectionStatusButton.setOnClickListener(view1 -> {
                boolean isSkipped = users.get(0).getConnectionWithUser().getStatus() == ConnectionStatus.SKIPPED;

                Translation transl = App.data.getTranslation();
                String text = isSkipped ? transl.unswipeSkipDialogText : transl.unswipeDialogText;
                User user = users.get(0);

                if (isFirstTimeUnswipe()) {
                    new AlertDialog.Builder(MainFragmentActivity.getInstance())
                            .setTitle(App.data.getTranslation().unswipeDialogHeader)
                            .setMessage(text.replace("{thing_name}", user.getName()))
                            .setNegativeButton(App.data.getTranslation().utilNo, null)
                            .setPositiveButton(App.data.getTranslation().utilOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    doUnswipe(user, isSkipped);
                                }
                            })
                            .show();
                } else {
                    doUnswipe(user, isSkipped);
                }
            });

            // Tapping the phone or email row copies the displayed text to the clipboard as plain
            // text and shows a translated toast.
            phoneNumber.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) cardView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", ((TextView) v).getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(cardView.getContext(), App.data.getTranslation().copiedToClipboard, Toast.LENGTH_SHORT).show();
            });

            email.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) cardView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", ((TextView) v).getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(cardView.getContext(), App.data.getTranslation().copiedToClipboard, Toast.LENGTH_SHORT).show();
            });

            // Opens CreateMeetingFragment for this holder's current user as a new request, with
            // reschedule set to false. The same bundle is set on the fragment and passed to
            // addFragment.
            requestMeetingButtonNew.setOnClickListener(view1 -> {
                CreateMeetingFragment meetingsFragment = new CreateMeetingFragment();

                Bundle args = new Bundle();
                args.putSerializable("user", currentUser);
                args.putBoolean("reschedule", false);

                meetingsFragment.setArguments(args);
                MainFragmentActivity.getInstance().addFragment(meetingsFragment, args, CreateMeetingFragment.class.getName(), "Right", "Right");
            });

            // Opens the first default meeting location of the list's first user, but only when its
            // external ID is a network URL; with any other ID the tap does nothing.
            View.OnClickListener onClickListener = view1 -> {
                List<DefaultMeetingLocation> defaultMeetingLocations = users.get(0).getDefaultMeetingLocations();
                if (!defaultMeetingLocations.isEmpty() && URLUtil.isNetworkUrl(defaultMeetingLocations.get(0).getExternalLocationID())) {
                    Utils.handleLinkClicks(defaultMeetingLocations.get(0).getExternalLocationID(), defaultMeetingLocations.get(0).getName(), TAG, true);
                }
            };

            view.findViewById(R.id.view_on_map_item_container).setOnClickListener(onClickListener);
        }

        /**
         * Sorts the given list in place with MeetingStartTimeComparatorDesc, clears the old rows,
         * then inflates and fills one row per meeting. Each row's tag holds its Meeting, so the
         * single shared listener can open the right one.
         */
        private void setMeetings(List<Meeting> filteredMeetings, int userId) {
            Collections.sort(filteredMeetings, new MeetingStartTimeComparatorDesc());

            meetingsContainer.removeAllViews();

            for (Meeting meeting : filteredMeetings) {
                View meetingItemView = LayoutInflater.from(App.getInstance()).inflate(R.layout.item_thing_profile_meeting, meetingsContainer, false);
                MeetingViewHolder meetingViewHolder = new MeetingViewHolder(meetingItemView);
                meetingViewHolder.setData(meeting, userId);
                meetingItemView.setTag(meeting);
                meetingItemView.setOnClickListener(meetingClickListener);

                meetingsContainer.addView(meetingItemView);
            }
        }

        /**
         * Shared by all meeting rows. It recovers the Meeting from the tapped row's tag and passes
         * both the object and its id as a string to MeetingFragment.
         */
        private final View.OnClickListener meetingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meeting meetingItem = (Meeting) v.getTag();
                MeetingFragment meetingFragment = new MeetingFragment();

                Bundle args = new Bundle();
                args.putParcelable("ARGS_MEETING", meetingItem);
                args.putString("ARGS_MEETING_ID", String.valueOf(meetingItem.getMeetingId()));

                MainFragmentActivity.getInstance().addFragment(meetingFragment, args, MeetingFragment.class.getName(), "Bottom", "Bottom");

            }
        };

        /**
         * Lists the sessions the user speaks at, or hides the section when there are none. Old
         * rows are removed before new ones are inflated. Each row is tinted with its track color
         * and opens SessionDetailsFragment when tapped.
         */
        private void setSpeakerSessions(User user) {
            if (user.getSessions() == null || user.getSessions().getSessions()==null || user.getSessions().getSessions().isEmpty()) {
                speakerSessionsTopContainer.setVisibility(View.GONE);
                return;
            }
            speakerSessionsTopContainer.setVisibility(View.VISIBLE);
            speakerSessionsContainer.removeAllViews();
            speakerSessionsTitle.setText(App.data.getTranslation().sessions_speaking_at);
            FontContainer.setFont(App.latoBold, speakerSessionsTitle);

            for (EventProgramItem sessionItem : user.getSessions().getSessions()) {
                View itemView = LayoutInflater.from(App.getInstance()).inflate(R.layout.item_speaker_profile_session, null);

                TextView sessionTitle = itemView.findViewById(R.id.title);
                View color = itemView.findViewById(R.id.color_divider);
                ImageView arrow = itemView.findViewById(R.id.arrow_icon);
                TextView location = itemView.findViewById(R.id.location);
                TextView track = itemView.findViewById(R.id.track_name);
                TextView time = itemView.findViewById(R.id.session_time);
                View trackDivider = itemView.findViewById(R.id.track_name_divider);

                // One color per session drives the divider, the arrow tint and the track name, so
                // a session's row reads as one unit.
                int sessionColor = UIUtils.getTrackColor(sessionItem);
                color.setBackgroundColor(sessionColor);
                sessionTitle.setText(sessionItem.getSessionName());
                UIUtils.setImageTint(arrow, sessionColor);
                location.setText(sessionItem.getSessionLocation());

                // An empty track name hides both the track text and its divider.
                if (TextUtils.isEmpty(sessionItem.getSessionTrackName())) {
                    track.setVisibility(View.GONE);
                    trackDivider.setVisibility(View.GONE);
                } else {
                    track.setVisibility(View.VISIBLE);
                    track.setText(sessionItem.getSessionTrackName());
                    track.setTextColor(sessionColor);
                    trackDivider.setVisibility(View.VISIBLE);
                    UIUtils.setBackgroundDrawableTint(trackDivider, sessionColor);
                }

                // The time row is filled only when both start and end are positive. Otherwise the
                // freshly inflated row keeps its default text.
                if (sessionItem.getDateStart() > 0 & sessionItem.getDateEnd() > 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    if (!TextUtils.isEmpty(sessionItem.getTimezone())) {
                        sdf.setTimeZone(TimeZone.getTimeZone(sessionItem.getTimezone()));
                    }
                    time.setText(String.format("%s - %s", NewDateUtils.getInstance().formatTime(sessionItem.getDateStart(), sessionItem.getTimezone()), NewDateUtils.getInstance().formatTime(sessionItem.getDateEnd(), sessionItem.getTimezone())));
                }

                FontContainer.setFont(App.latoBold, sessionTitle);
                FontContainer.setFont(App.latoRegular, time, location, track);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();
                        Bundle args = new Bundle();
                        // The session is passed both as its id and as the parcelable object.
                        args.putString("ARGS_SESSION_ID", sessionItem.getId());
                        args.putParcelable("ARGS_SESSION", sessionItem);
                        MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, args, SessionDetailsFragment.class.getName(), "Right", "Right");
                    }
                });

                speakerSessionsContainer.addView(itemView);
            }
        }

        /**
         * Sets the link titles, then decides whether the view-on-map link shows. It is hidden when
         * any of the user's location fields or the first location's external ID is missing. It is
         * shown when that ID is a network URL, or when the user has an external location ID and
         * the container has an external venue ID.
         */
        private void setViewOnMap(User user) {
            FontContainer.setFont(App.latoBold, linksTitle);
            linksTitle.setText(App.data.getTranslation().cardLinks);
            viewOnMapText.setText(App.data.getTranslation().cardViewOnMap);
            if (user.getDefaultMeetingLocationExternalLocationId() == null || user.getDefaultMeetingLocation() == null || user.getDefaultMeetingLocations().isEmpty() || user.getDefaultMeetingLocations().get(0).getExternalLocationID() == null) {
                linksTopContainer.setVisibility(View.GONE);
                return;
            }
            DefaultMeetingLocation defaultMeetingLocation = user.getDefaultMeetingLocations().get(0);
            boolean isVenueIdProvided = App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getExternalVenueId());
            // The tap handler wired in bindView only acts on the network-URL case, so in the
            // venue-ID case the row is shown but a tap does nothing.
            if (URLUtil.isNetworkUrl(defaultMeetingLocation.getExternalLocationID())) {
                linksTopContainer.setVisibility(View.VISIBLE);
            } else if (!TextUtils.isEmpty(user.getDefaultMeetingLocationExternalLocationId()) && isVenueIdProvided) {
                linksTopContainer.setVisibility(View.VISIBLE);
            } else {
                linksTopContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Sends the removal matching the swipe kind, then switches the adapter's current holder to
         * the progress state. Buttons are chosen again only when a card is next bound.
         */
        private void doUnswipe(User user, boolean isSkipped) {
            if (isSkipped) {
                SwipesEndpoint.removeSkipSwipe(user.getId());
            } else {
                SwipesEndpoint.removeInterestedSwipe(user.getId());
            }

            ProfileCardLinkedAdapter.this.showProgress();
        }

        /**
         * Shows the in-person and virtual tags only for users in a container whose format is
         * hybrid. No groups or a main group without access shows only virtual. in_person, virtual
         * and hybrid select one or both tags. An unrecognised access value leaves both tags as
         * they were.
         */
        public void setHybridTags(User user) {
            if (!user.isUser() || App.data.getContainer() == null || !"hybrid".equalsIgnoreCase(App.data.getContainer().getFormat())) {
                hybridTagsContainer.setVisibility(View.GONE);
                return;
            }
            hybridTagsContainer.setVisibility(View.VISIBLE);
            if (user.getGroups() == null || user.getGroups().isEmpty()) {
                hybridTagVirtual.setVisibility(View.VISIBLE);
                hybridTagInPerson.setVisibility(View.GONE);
                return;
            }
            ThingGroup mainGroup = getMainGroup(user);
            if (mainGroup.getAccess() == null) {
                hybridTagVirtual.setVisibility(View.VISIBLE);
                hybridTagInPerson.setVisibility(View.GONE);
                return;
            }

            switch (mainGroup.getAccess()) {
                case "in_person":
                    hybridTagVirtual.setVisibility(View.GONE);
                    hybridTagInPerson.setVisibility(View.VISIBLE);
                    return;
                case "virtual":
                    hybridTagVirtual.setVisibility(View.VISIBLE);
                    hybridTagInPerson.setVisibility(View.GONE);
                    return;
                case "hybrid":
                    hybridTagVirtual.setVisibility(View.VISIBLE);
                    hybridTagInPerson.setVisibility(View.VISIBLE);
                    return;
            }
        }

        /**
         * Picks the group that decides the tags: the first group with access hybrid, else the last
         * virtual group, else the first group. Example: in_person, virtual, in_person returns the
         * virtual group. Callers must ensure the list is non-empty.
         */
        private ThingGroup getMainGroup(User user) {
            ThingGroup group = null;
            for (ThingGroup item : user.getGroups()) {
                if (TextUtils.equals(item.getAccess(), "hybrid")) {
                    return item;
                }
                if (TextUtils.equals(item.getAccess(), "virtual")) {
                    group = item;
                }
            }

            if (group != null) {
                return group;
            }

            return user.getGroups().get(0);
        }

        private boolean isFirstTimeUnswipe() {
            return true;
        }
    }
}
