/*
 * Builds the "more" tab of a pager. It fills its rows with translated labels and shows a tile list
 * built from the current container's extensions. Each tile opens a member list, list view,
 * expanded list, web view or mail client, depending on the tile's type, layout, URL and category.
 * Tiles start from the container cached in App.data, and getData later rebuilds them from
 * getContainerJoined. That rebuild strips "badge_scan" setting extensions, which set the
 * isShowScan flag. isShowScan and a cached or fetched scan id together decide how the scan and QR
 * code rows look. initResources and every click handler use the view fields assigned in bindView,
 * so binding has to happen first.
 */
package com.zenredor.menu.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.models.AdLocation;
import at.intros.api.models.Container;
import at.intros.api.models.Extension;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.TutorialCards;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BarcodeScanPDF417Activity;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.EventProgramLoadedEvent;
import com.zenredor.eventbus.ProfileUpdatedEvent;
import com.zenredor.eventbus.QRCodeScanIdReturnedEvent;
import com.zenredor.eventbus.action.ActionOpenEventProgramEvent;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.profile.AboutFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.networking.QRCodeEndpoint;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.tutorial.TutorialActivity;
import com.zenredor.ui.BannerAdView;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.ads.AdsTimer;
import com.zenredor.util.communities.TileButtonListViewFragment;
import com.zenredor.util.communities.TileButtonMemberListFragment;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Tab fragment whose fields are mostly views bound in bindView. The remaining fields are the tile
 * list, the container being shown, and the scan flag.
 */
public class MoreFragment extends BasePagerFragment {

    /**
     * Passed as the back-stack tag in most addFragment calls, so screens opened from here share
     * this tag.
     */
    public static final String TAG = MoreFragment.class.getName();
    /**
     * Shared object handed out by getInstance.
     */
    private static MoreFragment instance;
    /**
     * Backing list for moreCommunityAdapter. Every change to it in this class is followed by
     * notifyDataSetChanged, except in clearData.
     */
    private ArrayList<Extension> tileButtons = new ArrayList<>();
    private CommunityFilterDialogFragment mSwipeMatchDialogFragment;
    private Extension profileExtension;

    private RecyclerView fragmentMoreCommunityRv;
    private ImageView fragmentMoreCommunityIv;
    private TextView fagmentMoreCommunityLabelTv;
    private TextView fagmentMoreCommunityNameTv;
    private FrameLayout itemMoreCommunityFl;
    private TextView fragmentMoreSwitchTv;
    private View switchEventContainer;
    private ImageView switchEventIcon;

    private MoreCommunityAdapter moreCommunityAdapter;

    private Container container;

    /**
     * Set to true only inside getData's success callback, when the response carries a "badge_scan"
     * setting. getData resets it to false before each request.
     */
    private boolean isShowScan = false;
    private TextView switchEventTitle;
    private TextView eventProgramText;
    private View eventProgramContainer;
    private TextView yourProfileName;

    private View qrCodeButtonContainer;
    private TextView qrCodeButtonText;
    private ImageView yourProfileImage;
    private ImageView logoImage;
    private TextView toolbarTitle;
    private LinearLayout scanSectionContainer;
    private View containerSpecificItemsContainer;
    private View interestedItemsContainer;
    private TextView privacyPolicyText;
    private TextView usagePolicyText;
    private BannerAdView bannerAd;

    private FrameLayout scanABadgeButtonContainer;
    private FrameLayout yourScanListButtonContainer;
    private FrameLayout yourScannedListButtonContainer;

    public MoreFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static MoreFragment getInstance() {
        if (instance == null) {
            instance = new MoreFragment();
        }
        return instance;
    }

    private TextView fragmentMoreShareappTv;
    private FrameLayout fragmentMoreShareappFl;
    private TextView fragmentMoreAboutUsTv;
    private FrameLayout fragmentMoreAboutUsFl;
    private TextView fragmentMoreTutorialTv;
    private FrameLayout fragmentMoreTutorialFl;
    private TextView fragmentMoreUserFeedbackTv;
    private FrameLayout fragmentMoreUserFeedbackFl;
    private TextView fragmentMoreSignOutTv;
    private FrameLayout fragmentMoreSignOutFl;
    private TextView fragmentMoreGeneralTv;
    private TextView fragmentMoreCommunityHeaderTv;
    private TextView fragmentMoreRecommendationsTv;
    private TextView fragmentMoreRecInterstedinyouTv;
    private FrameLayout fragmentMoreRecInterstedinyouFl;
    private TextView fragmentMoreRecInterestedTv;
    private FrameLayout fragmentMoreRecInterestedFl;
    private TextView fragmentMoreRecSkippedTv;
    private FrameLayout fragmentMoreRecSkippedFl;
    private ProgressBar fragmentMoreLoadingPb;
    private TextView fragmentMoreVersionNumberTv;
    private Button fragmentMoreDeleteButton;
    private TextView fragmentMoreScanTv;
    private TextView fragmentMoreScanScanTv;
    private TextView fragmentMoreScanListTv;
    private TextView fragmentMoreScanScannedlistTv;
    private static final int RC_BARCODE_CAPTURE = 9001;



    /**
     * One-time setup run with bound views. It copies the cached container's extensions into
     * tileButtons, builds the adapter and its click routing, sets every label and font, then
     * refreshes the data-dependent sections.
     */
    @Override
    public void initResources(View view) {

        // The container is read once here and kept in the field. The broadcast receiver re-reads
        // it later; getData does not.
        container = App.data.getContainer();

        if (container != null) {
            // A container with null extensions leaves the list empty. initData can still fill it
            // later.
            if(null != container.getExtensions()) tileButtons.addAll(container.getExtensions());
        }

        // When SSO is enabled, the button is made INVISIBLE rather than GONE, so it keeps its
        // space in the layout.
        if (Properties.getInstance().getIsSSOEnabled())
            fragmentMoreDeleteButton.setVisibility(View.INVISIBLE);
        else
            fragmentMoreDeleteButton.setVisibility(View.VISIBLE);

        refreshProfileUI();

        loadLogo();
        loadScanId();
        // The switch-event row is hidden when App.data reports a single event.
        switchEventContainer.setVisibility(App.data.isSingleEvent() ? View.GONE : View.VISIBLE);

        // The listener receives only an adapter position. It looks up the Extension at that index
        // in tileButtons, so the list and the adapter must stay in step.
        moreCommunityAdapter = new MoreCommunityAdapter(tileButtons,new MoreCommunityAdapter.OnMoreCommunityAdapterListener() {

            @Override
            public void onItemPressed(int pos) {
                Extension extension = tileButtons.get(pos);

                // The match on type is exact and case-sensitive. Any type other than "native" or
                // "web" does nothing. The layout and URL checks below ignore case.
                switch(extension.getType()) {
                    case "native": {
                        // A "list" layout with the URL "load_from_community" opens the member list
                        // for the user's last swiped community id. Any other URL is handed to the
                        // list view fragment as "url".
                        if(extension.getLayout().equalsIgnoreCase("list")) {
                            if(extension.getUrl().equalsIgnoreCase("load_from_community")) {
                                Bundle b = new Bundle();
                                b.putInt("community_id", App.getInstance().getLoggedUser().getLastCommunitySwipedId());

                                TileButtonMemberListFragment fragment = new TileButtonMemberListFragment();

                                getMainFragmentActivity().addFragment(fragment, b, TAG, "Right", "Right");

                            }
                            else {
                                Bundle b = new Bundle();
                                b.putString("url", extension.getUrl());

                                TileButtonListViewFragment fragment = new TileButtonListViewFragment();

                                getMainFragmentActivity().addFragment(fragment, b, TAG, "Right", "Right");
                            }

                        } else {
                            // Every non-list native layout goes to ListExpandedFragment. It
                            // receives the layout, URL, name and last swiped community id.
                            Bundle b = new Bundle();
                            b.putString("layout", extension.getLayout());
                            b.putString("url", extension.getUrl());
                            b.putString("name", extension.getName());
                            b.putInt("community_id", App.getInstance().getLoggedUser().getLastCommunitySwipedId());

                            ListExpandedFragment fragment = new ListExpandedFragment();
                            getMainFragmentActivity().addFragment(fragment, b, TAG, "Right", "Right");
                        }
                        break;
                    }

                    // Checks run in this order: a "floorplan" category first, then a mail link,
                    // then a "webview" layout. A web tile matching none of them does nothing.
                    // TextUtils.equals tolerates a null category.
                    case "web": {
                        if(TextUtils.equals(extension.getCategory(),"floorplan")) {
                            Utils.handleLinkClicks(extension.getUrl(), extension.getName(), TAG, true);
                        }

                        else if(UIUtils.isEmailLink(extension.getUrl())) {
                            openEmailClient(extension.getUrl());
                        }

                        else if(extension.getLayout().equalsIgnoreCase("webview")) {
                            Utils.handleLinkClicks(extension.getUrl(), extension.getName(), TAG, false);
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        });

        // Nested scrolling is turned off so the RecyclerView does not take part in nested scrolls
        // with its parent; the tiles scroll with the rest of the page.
        fragmentMoreCommunityRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        fragmentMoreCommunityRv.setAdapter(moreCommunityAdapter);
        fragmentMoreCommunityRv.setNestedScrollingEnabled(false);

        // All labels come from the translation object in App.data, so text changes belong in the
        // translation data, not here.
        fagmentMoreCommunityLabelTv.setText(App.data.getTranslation().swipeScreenNavbarLeftHeader);
        fragmentMoreAboutUsTv.setText(App.data.getTranslation().settingsAboutUs);
        fragmentMoreUserFeedbackTv.setText(App.data.getTranslation().settingsUserFeedback);
        fragmentMoreShareappTv.setText(App.data.getTranslation().myProfileShareTitle);
        fragmentMoreSignOutTv.setText(App.data.getTranslation().settingsLogout);
        fragmentMoreGeneralTv.setText(App.data.getTranslation().settingsGeneral);
        fragmentMoreCommunityHeaderTv.setText(App.data.getTranslation().settingsCommunity);

        fragmentMoreRecommendationsTv.setText(App.data.getTranslation().homeRecommendationsHeader);
        fragmentMoreRecInterstedinyouTv.setText(App.data.getTranslation().homeInterestedInYou);
        fragmentMoreRecInterestedTv.setText(App.data.getTranslation().homeInterested);
        fragmentMoreRecSkippedTv.setText(App.data.getTranslation().homeSkipped);


        fragmentMoreTutorialTv.setText(App.data.getTranslation().myProfileTutorialTitle);
        fragmentMoreDeleteButton.setText(App.data.getTranslation().editProfileDeleteAccount);
        fragmentMoreSwitchTv.setText(App.data.getTranslation().swipeScreenSwitchButton);

        fragmentMoreScanTv.setText(App.data.getTranslation().scanHeader);
        fragmentMoreScanListTv.setText(App.data.getTranslation().scannedListLabel);
        fragmentMoreScanScannedlistTv.setText(App.data.getTranslation().scannedByListLabel);
        fragmentMoreScanScanTv.setText(App.data.getTranslation().scanActionLabel);

        switchEventTitle.setText(App.data.getTranslation().communitiyNoCardsSwitch);

        privacyPolicyText.setText(App.data.getTranslation().moreTitlePrivacyPolicy);
        usagePolicyText.setText(App.data.getTranslation().moreTitleAcceptableUsePolicy);

        // The version label gets a " Dev" suffix when SWIPES_ENABLED is false.
        if (Properties.getInstance().SWIPES_ENABLED)
            fragmentMoreVersionNumberTv.setText("v" + "10.0.16");
        else
            fragmentMoreVersionNumberTv.setText("v" + "10.0.16" + " Dev");

        toolbarTitle.setText(App.data.getTranslation().toolbarMore);
        eventProgramText.setText(App.data.getTranslation().scheduleButtonsEventProgram);

        // Body rows use the regular font. Headers, the toolbar title, the delete button and the
        // profile name use the bold one below.
        FontContainer.setFont(App.latoRegular, fragmentMoreScanScanTv, fragmentMoreScanScannedlistTv, fragmentMoreScanListTv, fragmentMoreAboutUsTv,
                fragmentMoreUserFeedbackTv, fragmentMoreShareappTv, fragmentMoreSignOutTv, fragmentMoreTutorialTv, fragmentMoreVersionNumberTv,
                fragmentMoreRecInterstedinyouTv, fragmentMoreRecInterestedTv, fragmentMoreRecSkippedTv, switchEventTitle, privacyPolicyText,
                usagePolicyText, eventProgramText);

        FontContainer.setFont(App.latoBold, toolbarTitle, fragmentMoreScanTv, fragmentMoreGeneralTv, fragmentMoreCommunityHeaderTv, fragmentMoreDeleteButton, fragmentMoreRecommendationsTv,
                yourProfileName);

        UIUtils.setImageGlobalTint(switchEventIcon);

        // initData has to run after moreCommunityAdapter is created, because it can call
        // notifyDataSetChanged on it. The receiver registered next can also reach initData.
        initData();
        initBroadcasters();

        refreshProfileUI();
        setupBannerAds();
        refreshContainerSpecificItems();

    }

    /**
     * If App.data has an ad queued for MORE_TAB, the logo is hidden and the banner shows that ad.
     * The banner is then handed to AdsTimer for that location. Otherwise the logo shows and the
     * banner is hidden.
     */
    private void setupBannerAds() {
        bannerAd.setLocation(AdLocation.MORE_TAB);
        if (App.data.getNextContainerAd(AdLocation.MORE_TAB) != null) {
            logoImage.setVisibility(View.GONE);
            bannerAd.showNextAd();
            AdsTimer.setBannerView(AdLocation.MORE_TAB, bannerAd);
        } else {
            logoImage.setVisibility(View.VISIBLE);
            bannerAd.hide();
        }
    }

    /**
     * Chooses which of two row groups to show from the hosted buyer phase. With no hosted buyer
     * info, both groups show.
     */
    private void refreshContainerSpecificItems() {
        if (App.data.getHostedBuyerInfo() != null) {
            // Closed scheduled phase: only the container-specific rows show.
            if (App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
                containerSpecificItemsContainer.setVisibility(View.VISIBLE);
                interestedItemsContainer.setVisibility(View.GONE);
            } else if (App.data.getHostedBuyerInfo().isClosedPhase() && !App.data.getHostedBuyerInfo().isClosedScheduledPhase() || App.data.getHostedBuyerInfo().isPrePhase()) {
                containerSpecificItemsContainer.setVisibility(View.GONE);
                interestedItemsContainer.setVisibility(View.VISIBLE);
            } else {
                containerSpecificItemsContainer.setVisibility(View.VISIBLE);
                interestedItemsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            containerSpecificItemsContainer.setVisibility(View.VISIBLE);
            interestedItemsContainer.setVisibility(View.VISIBLE);
        }
    }

    private void openEmailClient(String mailtoLink) {
        String recipient = "";
        String subject = "";
        String extracted = mailtoLink;

        try {
            // The question mark is escaped because split takes a regular expression.
            String[] parts = extracted.split("\\?subject=");

            if (parts.length > 0)
                recipient = parts[0];
            if (parts.length > 1)
                subject = parts[1];

            recipient = recipient.replace("mailto:", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The ACTION_SENDTO selector with a bare "mailto:" URI narrows the chooser to mail apps.
        // The ACTION_SEND intent still carries the recipient and subject extras.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setSelector(selectorIntent);

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Returns early when there is no user or the views are not yet bound. The picture is loaded
     * only when its URL is non-empty, so otherwise the image view keeps what it had.
     */
    @SuppressWarnings("ConstantConditions")
    private void refreshProfileUI() {
        if (App.data.getUser() == null ||  null == yourProfileName) return;
            yourProfileName.setText(App.data.getUser().getName());

        if (!TextUtils.isEmpty(App.data.getUser().getPictureUrl())) {
            GlideUtils.loadImage(yourProfileImage, App.data.getUser().getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }

    /**
     * The logo source falls back in three steps: the container thumbnail, then the banner URL from
     * Properties, then the bundled horizontal_logo drawable.
     */
    private void loadLogo() {
        String url = App.data.getContainer() == null ? null : App.data.getContainer().getThumbnailUrl();
        if (TextUtils.isEmpty(url)) {
            url = Properties.getInstance().getBannerUrl();
        }
        if (!TextUtils.isEmpty(url)) {
            GlideUtils.loadImage(logoImage, url, App.IMAGE_TRANSFORM_TYPE.NONE, false);
        } else {
            GlideUtils.loadImage(logoImage, R.drawable.horizontal_logo, App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }
    /**
     * Held in a field so the same receiver object registered in initBroadcasters stays reachable.
     */
    BroadcastReceiver LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST;

    /**
     * Registers a local receiver for the "LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST" action. When
     * it fires, the receiver re-reads the container from App.data and then repeats the full
     * refresh that setFragment does.
     */
    private void initBroadcasters() {

        LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The container field is refreshed first because initData and setData read the
                // field, not App.data.
                container = App.data.getContainer();
                getTutorialCards();

                initData();
                getData();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST, new IntentFilter("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));

    }

    /**
     * Full refresh: tutorial cards, cached data, then a server reload through getData.
     */
    @Override
    public void setFragment() {
        getTutorialCards();
        initData();
        getData();
    }

    /**
     * Reuses cached data only and makes no network call.
     */
    @Override
    public void onPageSelected() {
        initData();
    }

    /**
     * Stores the fetched cards in App.data and hides the tutorial row when the list is empty. On
     * error nothing changes, so the row keeps its previous visibility.
     */
    public void getTutorialCards() {
        RetrofitApiWrapper.getInstance().getTutorialCards(new RestCallback<List<TutorialCards>>() {
            @Override
            public void onSuccess(List<TutorialCards> tutorialCardsList) {
                App.data.setTutorialCards(tutorialCardsList);
                if (tutorialCardsList.size() == 0) {
                    fragmentMoreTutorialFl.setVisibility(View.GONE);
                } else {
                    fragmentMoreTutorialFl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
            @Override
            public void onNetworkError(Throwable t) {
                // Network failures are routed to onError with a fixed code, which here ignores
                // them.
                onError(100, t.getMessage());
            }
        });
    }

    /**
     * Fills the tile list from the container field only when tileButtons is empty, so repeated
     * calls do not duplicate entries. A null fragmentMoreCommunityIv is taken to mean the views
     * are not bound yet. The event program row is refreshed in every case.
     */
    public void initData() {

        if (container != null && fragmentMoreCommunityIv != null) {

            if(null != container.getExtensions() && container.getExtensions().size() != 0 && tileButtons.size() == 0) {

                tileButtons.addAll(container.getExtensions());

                moreCommunityAdapter.notifyDataSetChanged();
                fragmentMoreLoadingPb.setVisibility(View.GONE);

            }

            // Icon and name come from the container field. When the container is missing but the
            // views are bound, the community row is hidden instead.
            UIUtils.loadCommunityIcon(fragmentMoreCommunityIv, container);

            fagmentMoreCommunityNameTv.setText(container.getName());
            itemMoreCommunityFl.setVisibility(View.VISIBLE);

        } else if (itemMoreCommunityFl != null) {
            itemMoreCommunityFl.setVisibility(View.GONE);
        }

        refreshEventProgramContainerButton();
    }

    /**
     * Hides the event program row when App.data has no program. The null check allows calls from
     * the EventBus handler before binding.
     */
    private void refreshEventProgramContainerButton() {
        if (eventProgramContainer != null) {
            eventProgramContainer.setVisibility(App.data.isEventProgramEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Redraws the community row from the container field: the picture as a circle, then the name,
     * then an adapter refresh. It returns silently if there is no view, no container or no bound
     * icon.
     */
    @SuppressWarnings("ConstantConditions")
    public void setData() {
        if(getView() == null) return;

        if(container == null) return;
        if(fragmentMoreCommunityIv == null ) return;

        if(container != null && fragmentMoreCommunityIv != null) {

            GlideUtils.loadImage(fragmentMoreCommunityIv, container.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            fagmentMoreCommunityNameTv.setText(container.getName());
            itemMoreCommunityFl.setVisibility(View.VISIBLE);
            moreCommunityAdapter.notifyDataSetChanged();

        }
    }

    private void onProfileClick(View view) {
        ProfileFragment fragment = new ProfileFragment();
        getMainFragmentActivity().addFragment(fragment, null, TAG, "Right", "Right");
    }

    /**
     * Moves MenuFragment to page index 2 first, then posts ActionOpenEventProgramEvent on the
     * default EventBus.
     */
    private void onEventProgramClick(View view) {
        MenuFragment.setCurrentPage(2);
        EventBus.getDefault().post(new ActionOpenEventProgramEvent());
    }

    /**
     * Empties tileButtons without notifying the adapter. Because the list is then empty, the next
     * initData refills it from the container.
     */
    public void clearData() {
        if (tileButtons != null) {
            tileButtons.clear();
        }
    }

    /**
     * Shows the spinner, then redraws from the cached scan id and container before asking the
     * server for the joined container. The early return when no user is logged in happens after
     * the spinner is shown.
     */
    public void getData() {
        Log.d(TAG, "Getdata");
        if(getView() != null) this.fragmentMoreLoadingPb.setVisibility(View.VISIBLE);

        if (App.getInstance().getLoggedUser() == null) return;

        // The reset plus toggleSettingsView means the scan section reflects only the cached scan
        // id until the response says otherwise.
        isShowScan = false;
        toggleSettingsView();

        this.setData();

        // The request uses the logged user's current container id, which can differ from the
        // container held in the field.
        RetrofitApiWrapper.getInstance().getContainerJoined(App.getInstance().getLoggedUser().getCurrentContainerId(), new RestCallback<Container>() {

            // The response parameter shadows the container field. The tile list below is rebuilt
            // from the response, while setData and initData still read the field.
            @Override
            public void onSuccess(Container container) {

                if(getView() != null)
                {
                    setData();
                    fragmentMoreLoadingPb.setVisibility(View.GONE);
                }

                // Tiles are rebuilt only once the adapter exists, that is, after initResources.
                if(null != moreCommunityAdapter) {

                    tileButtons.clear();

                    // A "badge_scan" setting enables the scan section and is not shown as a tile
                    for( int i = null == container.getExtensions() ? -1 : container.getExtensions().size() - 1; i >= 0; --i) {
                        if (container.getExtensions().get(i).getType().equalsIgnoreCase("setting") && container.getExtensions().get(i).getLayout().equalsIgnoreCase("badge_scan")) {
                            isShowScan = true;
                            container.getExtensions().remove(i);

                        }
                    }

                    // Runs again now that isShowScan may have turned true.
                    toggleSettingsView();

                    if(null != container.getExtensions()) tileButtons.addAll(container.getExtensions());
                    moreCommunityAdapter.notifyDataSetChanged();

                }

                // If the response left tileButtons empty, this call refills it from the container
                // field's extensions.
                initData();
            }

            // Shows whatever the cached container holds and stops the spinner. The tile list is
            // left untouched.
            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, String.valueOf(errorMessage));
                if(getView() != null)
                {
                    setData();
                    fragmentMoreLoadingPb.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                onError(100, t.getMessage());
            }
        });
    }

    /**
     * Looks up the cached scan id by the user's current container id and passes it on, null
     * included. It needs a view and a user.
     */
    private void toggleSettingsView() {
        if (getView() == null) return;

        if (App.data.getUser() == null) return;

        String scanId = App.data.getScanId(App.data.getUser().getCurrentContainerId());
        showScanSection(scanId);
    }

    /**
     * Shows the scan actions and the QR code button.
     */
    private void showEntireScanSection() {
        scanSectionContainer.setVisibility(View.VISIBLE);
        scanABadgeButtonContainer.setVisibility(View.VISIBLE);
        yourScanListButtonContainer.setVisibility(View.VISIBLE);
        yourScannedListButtonContainer.setVisibility(View.VISIBLE);
        qrCodeButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the scan actions and hides the QR code button. showScanSection may show the button
     * again once an id is known.
     */
    private void showScanSectionNoQRCode() {
        scanSectionContainer.setVisibility(View.VISIBLE);
        scanABadgeButtonContainer.setVisibility(View.VISIBLE);
        yourScanListButtonContainer.setVisibility(View.VISIBLE);
        yourScannedListButtonContainer.setVisibility(View.VISIBLE);
        qrCodeButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Shows only the QR code button and hides the scan actions.
     */
    private void showQRCodeSectionOnly() {
        scanSectionContainer.setVisibility(View.VISIBLE);
        qrCodeButtonContainer.setVisibility(View.VISIBLE);
        scanABadgeButtonContainer.setVisibility(View.GONE);
        yourScanListButtonContainer.setVisibility(View.GONE);
        yourScannedListButtonContainer.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Opens the community filter dialog as a pushed fragment. Its clear and changed callbacks are
     * set to no-ops.
     */
    private void onSwitchClicked(View view) {
        mSwipeMatchDialogFragment = new CommunityFilterDialogFragment();
        mSwipeMatchDialogFragment.setCommunityFilterClearListener(() -> {
        });
        mSwipeMatchDialogFragment.setCommunityFilterChanged(() -> {
        });
        getMainFragmentActivity().addFragment(mSwipeMatchDialogFragment, null, TAG, "Right", "Right");
    }

    /**
     * Opens the privacy policy in the in-app web view, with its translated title.
     */
    private void onPrivacyPolicyClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://events-vendor.example/privacy-policy/");
        bundle.putString("title", App.data.getTranslation().moreTitlePrivacyPolicy);
        TileButtonWebViewFragment tileButtonWebViewFragment =  new TileButtonWebViewFragment();
        getMainFragmentActivity().addFragment(tileButtonWebViewFragment,bundle, "Privacy Policy", "Right", "Right");
    }

    /**
     * Same as the privacy handler, but with the acceptable-use URL and title. The back-stack tag
     * is the same "Privacy Policy" string.
     */
    private void onUsagePolicyClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://events-vendor.example/acceptable-use-policy/");
        bundle.putString("title", App.data.getTranslation().moreTitleAcceptableUsePolicy);
        TileButtonWebViewFragment tileButtonWebViewFragment =  new TileButtonWebViewFragment();
        getMainFragmentActivity().addFragment(tileButtonWebViewFragment,bundle, "Privacy Policy", "Right", "Right");
    }

    /**
     * One handler for several rows, dispatched by view id. Each id listed here must also be wired
     * to this method in bindView, or its case is never reached.
     */
    private void onViewClicked(View view) {
        OldAlertDialogOptions options;
        OldAlertDialog oldAlertDialog;

        switch (view.getId()) {
            case R.id.fragment_more_shareapp_fl: {

                // Builds a plain-text share of the site link. It then looks for an installed
                // activity whose package starts with the checked prefix and pins the intent to
                // that package. If none is found, the intent is replaced with an ACTION_VIEW of
                // the web sharer URL carrying the same link.
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(android.content.Intent.EXTRA_TEXT, "https://events-vendor.example");

                boolean facebookAppFound = false;
                List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(share, 0);
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                        share.setPackage(info.activityInfo.packageName);
                        facebookAppFound = true;
                        break;
                    }
                }
                if (!facebookAppFound) {
                    String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + "https://events-vendor.example";
                    share = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));

                }
                startActivity(share);

                break;
            }

            // The About screen is pushed with "Bottom" animations and its own class name as tag,
            // unlike the "Right" screens elsewhere.
            case R.id.fragment_more_about_us_fl: {
                AboutFragment fragment = new AboutFragment();
                getMainFragmentActivity().addFragment(fragment, null, AboutFragment.class.getName(), "Bottom", "Bottom");
                break;
            }


            case R.id.fragment_more_tutorial_fl: {
                startActivity(new Intent(getActivity(), TutorialActivity.class));
                break;
            }


            case R.id.fragment_more_user_feedback_fl: {
                openFeedback();
                break;
            }


            case R.id.fragment_more_sign_out_fl: {
                showLogoutDialog();
                break;
            }


            // Two-button confirm dialog that cannot be dismissed by touching outside it. The right
            // button deletes the account; the left does nothing.
            case R.id.fragment_more_delete_button: {

                options = new OldAlertDialogOptions();

                options.setCancelOnTouchOutside(false);
                options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
                options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
                options.setStrings(
                        App.data.getTranslation().editProfileDeleteAccount,
                        App.data.getTranslation().editProfileConfirmDeleteAccount,
                        App.data.getTranslation().utilCancel,
                        App.data.getTranslation().utilDelete

                );

                oldAlertDialog = new OldAlertDialog(getActivity(), options, new OldAlertDialog.AlertListener() {
                    @Override
                    public void onRightClicked() {
                        inactivateUser();
                    }
                    @Override
                    public void onLeftClicked() {
                    }
                });


                oldAlertDialog.applyOldAlertDialogOptions();
                oldAlertDialog.show();

                break;
            }


            // Passes the container field as a Serializable "container" argument to the community
            // profile screen.
            case R.id.item_more_community_fl: {

                Bundle args = new Bundle();
                args.putSerializable("container", container);

                CommunityProfileDialogFragment swipeCommunityProfileDialogFragment = new CommunityProfileDialogFragment();
                getMainFragmentActivity().addFragment(swipeCommunityProfileDialogFragment, args, TAG, "Right", "Right");

                break;
            }
        }
    }

    /**
     * Opens the feedback form in the in-app web view, titled with the feedback subject
     * translation.
     */
    private void openFeedback() {
        Bundle args = new Bundle();
        args.putString("url", "https://feedback-forms.example/to/FEEDBACK_FORM_ID");
        args.putString("title", App.data.getTranslation().feedbackEmailSubject);

        TileButtonWebViewFragment webViewFragment = new TileButtonWebViewFragment();

        getMainFragmentActivity().addFragment(webViewFragment, args, "Web Feedback", "Right", "Right");
    }

    /**
     * Logout confirmation with no title. Only the right button acts, by calling the activity's
     * oLogout.
     */
    private void showLogoutDialog() {
        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCancelOnTouchOutside(false);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setStrings(
                null,
                App.data.getTranslation().myProfileLogoutAlert,
                App.data.getTranslation().utilCancel,
                App.data.getTranslation().myProfileLogout
        );

        OldAlertDialog oldAlertDialog = new OldAlertDialog(getActivity(), options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                getMainFragmentActivity().oLogout();
            }

            @Override
            public void onLeftClicked() {

            }
        });

        oldAlertDialog.applyOldAlertDialogOptions();
        oldAlertDialog.show();
    }

    /**
     * Asks the server to delete the user. On success it shows the completion toast and logs out.
     * Both the success path and the network-error path return first if the fragment no longer has
     * an activity. A server error is only logged.
     */
    private void inactivateUser() {

        RetrofitApiWrapper.getInstance().deleteUser(new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn mr) {

                if(getActivity() == null) return;

                Toast.makeText(getActivity(), App.data.getTranslation().editProfileDeleteCompleted, Toast.LENGTH_LONG).show();
                getMainFragmentActivity().oLogout();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, errorMessage);
            }

            @Override
            public void onNetworkError(Throwable t) {
                if(getActivity() == null) return;
                showAndLogError(t);

            }
        });

    }


    /**
     * A single ListProfileFragment is created, and the clicked row's id picks the
     * "BUNDLE_INTERESTED_TYPE" value. An id not listed here pushes nothing.
     */
    private void onListClicked(View view) {
        ListProfileFragment fragment = new ListProfileFragment();

        Bundle args = new Bundle();

        switch (view.getId()) {
            case R.id.fragment_more_rec_interstedinyou_fl: {
                args.putString("BUNDLE_INTERESTED_TYPE", "interested_in_you");
                getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Right");
                break;
            }

            case R.id.fragment_more_rec_interested_fl: {
                args.putString("BUNDLE_INTERESTED_TYPE", "interested");
                getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Right");
                break;
            }


            case R.id.fragment_more_rec_skipped_fl: {
                args.putString("BUNDLE_INTERESTED_TYPE", "skipped");
                getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Right");
                break;
            }
        }
    }




    /**
     * The scanner itself is opened by the main activity.
     */
    private void onScanViewPressed(View view) {

        getMainFragmentActivity().showBarcodeScanner();
    }


    private void startPDF417Scan() {

        Bundle bundle = new Bundle();

        Intent intent = new Intent(getContext(), BarcodeScanPDF417Activity.class).putExtras(bundle);
        startActivity(intent);

    }


    /**
     * Opens the profile list with type "scanned".
     */
    private void onScanListClicked() {
        ListProfileFragment fragment = new ListProfileFragment();
        Bundle args = new Bundle();
        args.putString("BUNDLE_INTERESTED_TYPE", "scanned");
        getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Right");
    }

    /**
     * Opens the profile list with type "scanned_you".
     */
    private void onScannedByListClicked() {
        ListProfileFragment fragment = new ListProfileFragment();

        Bundle args = new Bundle();

        args.putString("BUNDLE_INTERESTED_TYPE", "scanned_you");
        getMainFragmentActivity().addFragment(fragment, args, TAG, "Right", "Right");
    }

    /**
     * EventBus handler that redraws the profile name and picture.
     */
    @Subscribe
    public void onProfileUpdated(ProfileUpdatedEvent event) {
        refreshProfileUI();
    }

    /**
     * EventBus handler that re-evaluates whether the event program row should show.
     */
    @Subscribe
    public void onEventProgramLoaded(EventProgramLoadedEvent event) {
        refreshEventProgramContainerButton();
    }

    /**
     * Uses the cached scan id for the container when there is one. Otherwise it asks
     * QRCodeEndpoint for it and leaves the section as it is. onQRCodeReturned is this class's
     * handler for a scan id arriving for a container.
     */
    private void loadScanId() {
        if (App.data.getContainer() != null) {
            String scanId = App.data.getScanId(App.data.getContainer().getId());
            if (scanId != null) {
                showScanSection(scanId);
            } else {
                QRCodeEndpoint.getInstance().getQRCodeScanId(App.data.getContainer().getId());
            }
        }
    }

    /**
     * isShowScan true: scan actions show and the QR button is hidden, then shown again if an id
     * exists. isShowScan false with an id: QR button only. isShowScan false with no id: the whole
     * section is hidden.
     */
    private void showScanSection(String scanId) {
        if (isShowScan) {
            showScanSectionNoQRCode();
            if (scanId != null) {
                showQRCodeButton(scanId);
            }
        } else if (scanId != null) {
            showQRCodeSectionOnly();
            showQRCodeButton(scanId);
        } else {
            scanSectionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the id as the button's tag, which showQRCode reads back. The label's "[event_name]"
     * placeholder is replaced with the container's name, so App.data must hold a container here.
     */
    private void showQRCodeButton(String scanId) {
        qrCodeButtonContainer.setTag(scanId);
        qrCodeButtonText.setText(App.data.getTranslation().profileQRCodeText.replace("[event_name]", App.data.getContainer().getName()));
        qrCodeButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the tagged scan id to the main activity's QR code screen. The tag is set only by
     * showQRCodeButton.
     */
    private void showQRCode() {
        MainFragmentActivity.getInstance().showQRCodeScreen((String) qrCodeButtonContainer.getTag());
    }

    /**
     * Accepts the id only for the container currently in App.data. It saves the id so the next
     * loadScanId finds it cached and makes no request.
     */
    @Subscribe
    public void onQRCodeReturned(QRCodeScanIdReturnedEvent event) {
        if (App.data.getContainer() != null && App.data.getContainer().getId() == event.getContainerId()) {
            App.data.saveScanId(event.getScanId(), App.data.getContainer().getId());
            showScanSection(event.getScanId());
        }
    }

    /**
     * Assigns every view field and wires the click handlers. The visibilities set here are
     * defaults that initResources and the refresh methods may later override.
     */
    @Override
    protected void bindView(View view) {

        fragmentMoreShareappTv = view.findViewById(R.id.fragment_more_shareapp_tv);
        fragmentMoreShareappFl = view.findViewById(R.id.fragment_more_shareapp_fl);
        fragmentMoreAboutUsTv = view.findViewById(R.id.fragment_more_about_us_tv);
        fragmentMoreAboutUsFl = view.findViewById(R.id.fragment_more_about_us_fl);
        fragmentMoreTutorialTv = view.findViewById(R.id.fragment_more_tutorial_tv);
        fragmentMoreTutorialFl = view.findViewById(R.id.fragment_more_tutorial_fl);
        fragmentMoreUserFeedbackTv = view.findViewById(R.id.fragment_more_user_feedback_tv);
        fragmentMoreUserFeedbackFl = view.findViewById(R.id.fragment_more_user_feedback_fl);
        fragmentMoreSignOutTv = view.findViewById(R.id.fragment_more_sign_out_tv);
        fragmentMoreSignOutFl = view.findViewById(R.id.fragment_more_sign_out_fl);
        fragmentMoreDeleteButton = view.findViewById(R.id.fragment_more_delete_button);
        fragmentMoreGeneralTv = view.findViewById(R.id.fragment_more_general_tv);
        fragmentMoreCommunityIv = view.findViewById(R.id.fragment_more_community_iv);
        fagmentMoreCommunityLabelTv = view.findViewById(R.id.fagment_more_community_label_tv);
        fagmentMoreCommunityNameTv = view.findViewById(R.id.fagment_more_community_name_tv);
        fragmentMoreCommunityRv = view.findViewById(R.id.fragment_more_community_rv);
        fragmentMoreLoadingPb = view.findViewById(R.id.fragment_more_loading_pb);
        fragmentMoreVersionNumberTv = view.findViewById(R.id.fragment_more_version_number);
        fragmentMoreCommunityHeaderTv = view.findViewById(R.id.fragment_more_community_header_tv);
        itemMoreCommunityFl  = view.findViewById(R.id.item_more_community_fl);
        fragmentMoreSwitchTv  = view.findViewById(R.id.fragment_more_community_header_switch_tv);

        fragmentMoreRecommendationsTv = view.findViewById(R.id.fragment_more_recommendations_tv);
        fragmentMoreRecInterstedinyouTv = view.findViewById(R.id.fragment_more_rec_interstedinyou_tv);
        fragmentMoreRecInterstedinyouFl = view.findViewById(R.id.fragment_more_rec_interstedinyou_fl);
        fragmentMoreRecInterestedTv = view.findViewById(R.id.fragment_more_rec_interested_tv);
        fragmentMoreRecInterestedFl = view.findViewById(R.id.fragment_more_rec_interested_fl);
        fragmentMoreRecSkippedTv = view.findViewById(R.id.fragment_more_rec_skipped_tv);
        fragmentMoreRecSkippedFl = view.findViewById(R.id.fragment_more_rec_skipped_fl);

        fragmentMoreScanTv = view.findViewById(R.id.fragment_more_scan_tv);
        fragmentMoreScanScanTv = view.findViewById(R.id.fragment_more_scan_scan_tv);
        scanABadgeButtonContainer = view.findViewById(R.id.fragment_more_scan_scan_fl);
        fragmentMoreScanListTv = view.findViewById(R.id.fragment_more_scan_list_tv);
        yourScanListButtonContainer = view.findViewById(R.id.fragment_more_scan_list_fl);
        fragmentMoreScanScannedlistTv = view.findViewById(R.id.fragment_more_scan_scannedlist_tv);
        yourScannedListButtonContainer = view.findViewById(R.id.fragment_more_scan_scannedlist_fl);
        scanSectionContainer = view.findViewById(R.id.fragment_more_scan_ll);
        yourProfileName = view.findViewById(R.id.your_profile_name);
        yourProfileImage = view.findViewById(R.id.your_profile_image);
        logoImage = view.findViewById(R.id.logo_image);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        switchEventTitle = view.findViewById(R.id.switch_event_title);
        switchEventIcon = view.findViewById(R.id.switch_event_image);
        switchEventContainer = view.findViewById(R.id.switch_event_container);
        privacyPolicyText = view.findViewById(R.id.privacy_policy_text);
        usagePolicyText = view.findViewById(R.id.usage_policy_text);
        eventProgramText = view.findViewById(R.id.event_program_text);
        eventProgramContainer = view.findViewById(R.id.item_more_event_program_container);
        qrCodeButtonText = view.findViewById(R.id.qr_code_button_text);
        qrCodeButtonContainer = view.findViewById(R.id.qr_code_button_container);
        containerSpecificItemsContainer = view.findViewById(R.id.container_specific_items_container);
        interestedItemsContainer = view.findViewById(R.id.interester_items_container);
        bannerAd = view.findViewById(R.id.banner_ad);

        View yourProfileContainer = view.findViewById(R.id.your_profile_container);
        View privacyPolicyContainer = view.findViewById(R.id.privacy_policy_container);
        View usagePolicyContainer = view.findViewById(R.id.usage_policy_container);

        // The interested rows start visible. refreshContainerSpecificItems can hide them for
        // certain hosted buyer phases.
        privacyPolicyContainer.setVisibility(View.VISIBLE);
        interestedItemsContainer.setVisibility(View.VISIBLE);
        fragmentMoreUserFeedbackFl.setVisibility(View.VISIBLE);

        // Standalone rows get their own handlers. The grouped rows below share onViewClicked or
        // onListClicked, which dispatch by view id.
        yourProfileContainer.setOnClickListener(this::onProfileClick);
        eventProgramContainer.setOnClickListener(this::onEventProgramClick);
        switchEventContainer.setOnClickListener(this::onSwitchClicked);
        privacyPolicyContainer.setOnClickListener(this::onPrivacyPolicyClick);
        usagePolicyContainer.setOnClickListener(this::onUsagePolicyClick);

        itemMoreCommunityFl.setOnClickListener(this::onViewClicked);
        fragmentMoreShareappFl.setOnClickListener(this::onViewClicked);
        fragmentMoreAboutUsFl.setOnClickListener(this::onViewClicked);
        fragmentMoreTutorialFl.setOnClickListener(this::onViewClicked);
        fragmentMoreUserFeedbackFl.setOnClickListener(this::onViewClicked);
        fragmentMoreSignOutFl.setOnClickListener(this::onViewClicked);
        fragmentMoreDeleteButton.setOnClickListener(this::onViewClicked);

        fragmentMoreRecInterstedinyouFl.setOnClickListener(this::onListClicked);
        fragmentMoreRecInterestedFl.setOnClickListener(this::onListClicked);
        fragmentMoreRecSkippedFl.setOnClickListener(this::onListClicked);

        scanABadgeButtonContainer.setOnClickListener(this::onScanViewPressed);

        yourScanListButtonContainer.setOnClickListener(v -> onScanListClicked());
        yourScannedListButtonContainer.setOnClickListener(v -> onScannedByListClicked());
        qrCodeButtonContainer.setOnClickListener(v -> showQRCode());

    }

    /**
     * Layout inflated for this fragment.
     */
    @Override
    public int getLayoutResource() {
        return R.layout.fragment_more;
    }

}
