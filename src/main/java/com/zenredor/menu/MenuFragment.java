/*
 * Runs the app's main tabbed screen: a pager of page fragments, a bottom toolbar of five tab slots
 * (Home, Chats, Meetings, Notifications, More) and a top search bar. initResources wires the tab
 * clicks, chooses the starting page from deeplink values that the two local broadcast receivers
 * store in App.data, builds the pager adapter and then starts the container, event program, ad and
 * push loads. The adapter is regular, home feed or hosted buyer, chosen from the hosted buyer
 * phase and the user feed. Without chat the pager has one page fewer, so setCurrentPage and
 * setNavbarAssets convert between toolbar slots and pager indices in opposite directions. Search
 * text goes out as EventBus events, and subscriptions rebuild the pager when the color or
 * container changes. A location and Bluetooth permission flow gates the start of PelveVik.
 */
package com.zenredor.menu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import at.intros.api.RestCallback;
import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.click2connect.Click2ConnectListener;
import com.zenredor.click2connect.Click2ConnectManager;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ChatSearchEvent;
import com.zenredor.eventbus.ColorChangedEvent;
import com.zenredor.eventbus.CommunitiesLoadedEvent;
import com.zenredor.eventbus.ConnectionChangedReceiver;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.GlobalSearchEvent;
import com.zenredor.eventbus.NoEventProgramEvent;
import com.zenredor.eventbus.action.ActionCloseFirstTimeScheduleOverlayEvent;
import com.zenredor.eventbus.action.ActionRefreshHomeFeedEvent;
import com.zenredor.eventbus.userfeed.FeedLoadStartedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.GlobalSearchFragment;
import com.zenredor.fragments.HostedBuyerInfoFragment;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.menu.chat.list.ChatListFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.networking.BannerAdsEndpoint;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.communities.JoinedCommunityReferralFragment;
import com.zenredor.util.push.PushPayloadActionData;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.zenredor.util.widgets.CustomViewPager;
import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.Configuration;
import net.pelvevik.android.core.ConfigurationBuilder;
import net.pelvevik.android.core.PelveVik;
import net.pelvevik.android.core.StatusCallback;
import net.pelvevik.android.ips.IPSModule;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens to the pager so the toolbar, search bar and read state follow the selected page. It also
 * receives community filter clears and Click2Connect connection callbacks.
 */
public class MenuFragment extends BaseFragmentNew implements ViewPager.OnPageChangeListener, CommunityFilterDialogFragment.CommunityFilterClearListener, Click2ConnectListener {

	/**
	 * Used as the log tag and as the tag passed to addFragment when profile and event screens are
	 * opened from here.
	 */
	public static final String TAG = "MenuFragment";

	/**
	 * Log tag for the PelveVik startup callbacks only.
	 */
	public static final String CROWD_CONNECTED_TAG = "CROWD_CONNECTED_GRIP";
	/**
	 * Shared by every permission request in this class; onRequestPermissionsResult ignores results
	 * carrying any other code.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 768;

	/**
	 * The indicator views are static so the static toggle methods can reach them without an
	 * instance. They hold the views of whichever instance last ran initResources.
	 */
	private static ImageView mUnreadChatsIndicator;
	private static ImageView mUnreadMeetingsIndicator;
	/**
	 * Package-private, unlike the other two indicators, and null-checked by
	 * toggleNotificationsIndicator.
	 */
	static ImageView unreadNotificationsIndicator;

	/**
	 * Static so setCurrentPage can switch pages from anywhere; it stays null until initResources
	 * runs, and setCurrentPage does nothing while it is null.
	 */
	private static CustomViewPager mViewPager;
	/**
	 * Tab labels; setNavbarAssets colors the selected one with the global color and the rest grey.
	 */
	TextView mHomeTv;
	TextView mChatsTv;
	TextView mMeetingsTv;
	TextView mNotificationsText;
	TextView mMoreTv;
	ImageView mHomeBtn;
	ImageView mChatsBtn;
	ImageView mMeetingsBtn;
	ImageView mNotificationsButton;
	ImageView mMoreIv;
	/**
	 * Each FrameLayout is the click target of one toolbar slot; the chats slot is hidden when chat
	 * is disabled.
	 */
	FrameLayout mHomeLl;
	FrameLayout mChatsLl;
	FrameLayout mMeetingsFl;
	FrameLayout mNotificationsContainer;
	FrameLayout mMoreFl;

	/**
	 * Replaced only when createAndSetAdapter finds that the required adapter type or chat flag
	 * differs from this one.
	 */
	private MenuPagerAdapterNew mMenuPagerAdapter;

	private ImageView profileIcon;
	private View profileIconContainer;
	private ImageView eventIcon;
	private View eventIconContainer;
	private EditText globalSearch;
	private ImageButton clearSearchButton;
	private TextView searchCancelButton;
	private ViewGroup searchToolbar;
	private View searchTopContainer;
	/**
	 * Set when the global search fragment is added and cleared by hideGlobalSearch; onBackClicked
	 * uses it to close search before leaving the page.
	 */
	private boolean isShowingSearch;
	/**
	 * Holds the first-time schedule overlay. While it has any child, the back key is consumed and
	 * does nothing else.
	 */
	private ViewGroup overlayContainer;
	/**
	 * Feed-loading indicator, shown and hidden by FeedLoadStartedEvent; refreshToolbar restarts
	 * its pulse animation.
	 */
	private View progress;
	private ImageView progressEdge;
	private ImageView progressDot;

	/**
	 * Opens the profile screen as an added fragment on the main activity.
	 */
	private void onProfileClick(View v) {

		ProfileFragment profileFragment = new ProfileFragment();
		getMainFragmentActivity().addFragment(profileFragment, null, TAG, "Right", "Right");
	}

	/**
	 * Does nothing when no current container is set. Otherwise it passes the container serialized
	 * under the key "container" to the community profile screen.
	 */
	private void onEventClick(View v) {

		if (App.data.getContainer() != null) {
			Bundle b = new Bundle();
			b.putSerializable("container", App.data.getContainer());
			CommunityProfileDialogFragment eventProfileFragment = new CommunityProfileDialogFragment();
			getMainFragmentActivity().addFragment(eventProfileFragment, b, TAG, "Right", "Bottom");
		}
	}

	/**
	 * Stores the sending chat's id as the conversation deeplink. initResources opens the chats
	 * page when that value is above zero. The intent must carry extras.
	 */
	private final BroadcastReceiver mChatMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			long idFrom = intent.getExtras().getLong("CHAT_ID");
			App.data.setUserIDConversationDeeplink(idFrom);
			Log.i(TAG, "mChatMessageReceiver");
		}
	};

	private final BroadcastReceiver mConnectivityReceiver = new ConnectionChangedReceiver();

	/**
	 * Reads the "request" extra, which must be present. Reschedule and accept store the other
	 * user's id, decline sets the declined flag, and any other request changes nothing.
	 */
	private final BroadcastReceiver mMeetingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Meeting received!");

			Bundle extras = intent.getExtras();

			String request = extras.getString("request");

			if (request.equalsIgnoreCase("reschedule_meeting") || request.equalsIgnoreCase("accept_meeting")) {

				App.data.setUserIDMeetingDeeplink(extras.getLong("userID"));

			} else if (request.equalsIgnoreCase("decline_meeting")) {

				App.data.setDeclinedMeetingDeeplink(true);
			}
		}
	};

	/**
	 * Order matters: views and labels first, then tab listeners and fonts, then the pager, then
	 * toolbar state that needs the adapter, then search listeners, and the network loads last.
	 * searchCancelButton and the other top-bar fields come from bindView and must already be set.
	 */
	@Override
	public void initResources(View rootView) {

		Log.i(TAG, "initResources()");

		// parentView is the inflated root supplied by the base fragment.
		mViewPager = parentView.findViewById(R.id.viewpager);

		Toolbar toolbar = parentView.findViewById(R.id.toolbar);
		mHomeBtn = toolbar.findViewById(R.id.toolbar_home_btn);
		mChatsBtn = toolbar.findViewById(R.id.toolbar_chats_btn);
		mNotificationsButton = toolbar.findViewById(R.id.toolbar_notifications_btn);
		mMeetingsBtn = toolbar.findViewById(R.id.toolbar_meetings_btn);
		mMoreIv = toolbar.findViewById(R.id.toolbar_more_iv);
		mUnreadChatsIndicator = toolbar.findViewById(R.id.toolbar_unread_chats_indicator);
		mUnreadMeetingsIndicator = toolbar.findViewById(R.id.toolbar_unread_meetings_indicator);
		unreadNotificationsIndicator = toolbar.findViewById(R.id.toolbar_unread_notifications_indicator);
		mHomeTv = toolbar.findViewById(R.id.toolbar_home_tv);
		mChatsTv = toolbar.findViewById(R.id.toolbar_chats_tv);
		mNotificationsText = toolbar.findViewById(R.id.toolbar_notifications_tv);
		mMeetingsTv = toolbar.findViewById(R.id.toolbar_meetings_tv);
		mMoreTv = toolbar.findViewById(R.id.toolbar_more_tv);
		mHomeLl = toolbar.findViewById(R.id.toolbar_home_fl);
		mChatsLl = toolbar.findViewById(R.id.toolbar_chats_fl);
		mNotificationsContainer = toolbar.findViewById(R.id.toolbar_notifications_fl);
		mMeetingsFl = toolbar.findViewById(R.id.toolbar_meetings_fl);
		mMoreFl = toolbar.findViewById(R.id.toolbar_more_fl);

		// Labels come from the loaded translation and are upper-cased with the default locale.
		mHomeTv.setText(App.data.getTranslation().toolbarHome.toUpperCase());
		mChatsTv.setText(App.data.getTranslation().toolbarChats.toUpperCase());
		mNotificationsText.setText(App.data.getTranslation().toolbarNotifications.toUpperCase());
		mMeetingsTv.setText(App.data.getTranslation().toolbarMeetings.toUpperCase());
		mMoreTv.setText(App.data.getTranslation().toolbarMore.toUpperCase());
		searchCancelButton.setText(App.data.getTranslation().utilCancel);

		// Each tab passes its toolbar slot (0 to 4), not a pager index; setCurrentPage does the
		// conversion.
		mHomeLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setCurrentPage(0);
			}
		});
		mChatsLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setCurrentPage(1);
			}
		});
		mMeetingsFl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// The meetings tab clears all schedule filters before switching, so the schedule
				// opens unfiltered.
				App.data.clearAllScheduleFilterValues();
				setCurrentPage(2);
			}
		});
		mNotificationsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setCurrentPage(3);
				// The notifications page is marked read at once, which also hides its indicator.
				setNotificationsRead();
			}
		});
		mMoreFl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				setCurrentPage(4);
			}
		});

		setFonts();

		// Example: a chat deeplink id of 42 opens pager index 1, which is the chats page only when
		// chat is enabled. A decline with no meeting user id opens the meetings page. An accepted
		// or rescheduled meeting with a user id falls through to page 0.
		boolean isDeeplinkedChat = App.data.getUserIDConversationDeeplink() > 0;
		boolean isDeeplinkedMeeting = App.data.getUserIDMeetingDeeplink() > 0;
		boolean isDeeplinkedMeetingDecline = App.data.isDeclinedMeetingDeeplink();

		if (isDeeplinkedChat) {
			initViewPager(1);
			setNavbarAssets(1);
		} else {
			// Meetings is pager page 2 with chat enabled, and pager page 1 without it.
			if (!isDeeplinkedMeeting && isDeeplinkedMeetingDecline) {
				int meetingsPage = App.data.isChatEnabled() ? 2 : 1;
				initViewPager(meetingsPage);
				setNavbarAssets(meetingsPage);
			} else {
				initViewPager(0);
				setNavbarAssets(0);
			}
		}

		// refreshToolbar and the visibility updates read the adapter and current item, so they
		// must follow initViewPager.
		initSearchToolbar();
		refreshToolbar();
		updateEventContainerVisibility();
		updateSearchContainerVisibility();

		// Focusing the field switches into search mode: text moves left, the profile and event
		// icons hide and Cancel appears. On the chats page the list is filtered in place;
		// elsewhere the global results fragment is added. Losing focus changes nothing here, and
		// hideGlobalSearch restores the bar.
		globalSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					globalSearch.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					clearSearchButton.setVisibility(globalSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
					profileIconContainer.setVisibility(View.GONE);
					eventIconContainer.setVisibility(View.GONE);
					searchCancelButton.setVisibility(View.VISIBLE);
					if (!isShowingChats()) {
						showGlobalSearch();
					}
				}
			}
		});

		globalSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Searches are posted only from three characters on. Empty text on the chats page
				// is posted so the chat list drops its filter.
				if (s.length() >= 3) {
					if (isShowingChats()) {
						EventBus.getDefault().post(new ChatSearchEvent(s.toString()));
					} else {
						EventBus.getDefault().post(new GlobalSearchEvent(s.toString()));
					}
				} else if (s.length() == 0 && isShowingChats()) {
					EventBus.getDefault().post(new ChatSearchEvent(""));
				}
				clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// The search key only hides the keyboard, because results already follow each keystroke.
		// Returning true for it stops the default IME handling; every other action is left to the
		// system.
		globalSearch.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(globalSearch.getWindowToken(), 0);
				handled = true;
			}
			return handled;
		});

		// The joined-container count, event program, container ads and any stored push action are
		// requested on every initResources call.
		checkForEventCount();
		loadEventProgramIfNeeded();
		BannerAdsEndpoint.getContainerAds();
		processPushActionIfNeeded();
	}

	/**
	 * Acts only on this fragment's request code, with a non-empty result array, and while PelveVik
	 * or Click2Connect still needs starting. A request cancelled with no results is ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_CODE_PERMISSIONS && grantResults.length > 0 && (isPelveVikRequired() || isClick2ConnectRequired())) {
			PermissionState permissionState = checkPermissions(permissions, grantResults);
			// The editor is shared by the switch branches and the dialog lambdas below, which may
			// commit later.
			SharedPreferences settings = App.getInstance().getSharedPrefs();
			SharedPreferences.Editor editor = settings.edit();
			// The default branch sits before ASK_AGAIN, but switch matching does not depend on
			// order, so only DENIED reaches it. Any refusal stores the "already tried" flag, and
			// isPelveVikRequired then returns false until the user picks Next in the
			// rationale dialog.
			switch (permissionState) {
				// Every permission was granted, so each library that is still required is started.
				case GRANTED:
					if (isPelveVikRequired()) {
						initPelveVik();
					}
					if (isClick2ConnectRequired()) {
						initClick2Connect();
					}
					break;
				default:
					editor.putBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v3", true).commit();
					break;
				// Some permission was refused but may be asked again. The rationale dialog is
				// shown only for PelveVik; Cancel keeps the tried flag set.
				case ASK_AGAIN:
					if (isPelveVikRequired()) {
						editor.putBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v3", true).commit();
						new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(App.data.getTranslation().pelveVikPermissionText)
								.setPositiveButton(App.data.getTranslation().alertDialogNext, (dialog, which) -> {
									// The flag is cleared before asking again. Otherwise
									// isPelveVikRequired would be false when the result
									// comes back, and the result handler would ignore it.
									editor.putBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v3", false).commit();
									// From Android 12 the Bluetooth scan and connect permissions
									// are runtime permissions and must be requested with location.
									if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
										requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_CODE_PERMISSIONS);
									} else {
										requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSIONS);
									}
								})
								.setNegativeButton(App.data.getTranslation().alertDialogCancel, (dialog, which) -> editor.putBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v3", true).commit())
								.show();
					}
					break;
			}
		}
	}

	/**
	 * Starts at GRANTED. A refusal whose rationale may be shown sets ASK_AGAIN and the scan
	 * continues; a refusal without rationale sets DENIED and stops at once. Example: results
	 * [granted, refused with rationale, refused without] give ASK_AGAIN and then DENIED.
	 */
	private PermissionState checkPermissions(String[] permissions, int[] grantResults) {
		PermissionState permissionState = PermissionState.GRANTED;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(permissions[i])) {
					permissionState = PermissionState.ASK_AGAIN;
				} else {
					permissionState = PermissionState.DENIED;
					break;
				}
			}
		}
		return permissionState;
	}


	/**
	 * Does nothing without a context. It collects only the permissions not yet held, starts the
	 * required libraries when none are missing, and otherwise requests the missing ones, leaving
	 * the start to onRequestPermissionsResult.
	 */
	private void initializeSupportConnectingLibraries() {
		if (getContext() != null) {
			List<String> permissionsToRequest = new ArrayList<>();
			if (isPelveVikRequired() || isClick2ConnectRequired()) {
				if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}
				// The Bluetooth permissions are checked only from Android 12, where they exist as
				// runtime permissions.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
					}
					if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
					}
				}
			}
			if (permissionsToRequest.isEmpty()) {
				if (isPelveVikRequired()) {
					initPelveVik();
				}
				if (isClick2ConnectRequired()) {
					initClick2Connect();
				}
			}
			if (!permissionsToRequest.isEmpty()) {
				// Each permission is added at most once, so indexOf returns its own position and
				// the array keeps the list order.
				String[] permissions = new String[permissionsToRequest.size()];
				for (String permission : permissionsToRequest) {
					permissions[permissionsToRequest.indexOf(permission)] = permission;
				}
				requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
			}
		}
	}

	/**
	 * Because this returns false, every Click2Connect branch in this class is skipped, including
	 * the start in the permission flow and the stop in onDestroy.
	 */
	private boolean isClick2ConnectRequired() {
		// Click2Connect is currently disabled
		App.data.getUser();
		return false;
	}

	/**
	 * Requires all three: PelveVik enabled in Properties, a current container, and the tried flag
	 * unset. Any refusal sets the flag, so the prompt does not return until the rationale dialog's
	 * Next clears it.
	 */
	private boolean isPelveVikRequired() {
		return Properties.getInstance().isPelveVikEnabled() && App.data.getContainer() != null && !App.getInstance().getSharedPrefs().getBoolean("LOCATION_PERMISSION_ALREADY_TRIED_v3", false);
	}

	/**
	 * Sends the user's click-to-connect id from metadata, or an empty id when the user or metadata
	 * is missing. This fragment is registered as the listener that receives onConnected.
	 */
	private void initClick2Connect() {
		String user_click2connect_id = App.data.getUser() != null && App.data.getUser().getMetadata() != null ? App.data.getUser().getMetadata().getClickToConnectId() : "";
		Click2ConnectManager.getInstance().startClick2Connect(getContext(), App.getCurrentUserIdString(), user_click2connect_id, this);
	}


	private void stopClick2Connect() {
		if (isClick2ConnectRequired()) {
			Click2ConnectManager.getInstance().stopClick2connect();
		}
	}

	/**
	 * Builds a configuration with a status callback, the IPS module and a background-service
	 * notification labelled with the app name, then starts PelveVik on the application context.
	 */
	private void initPelveVik() {
		PelveVik pelveVik = PelveVik.getInstance();
		// A running instance is left alone, so calling this again never restarts or reconfigures
		// PelveVik.
		if (pelveVik == null) {
			Configuration configuration = new ConfigurationBuilder()
					.withAppKey("")
					.withToken("")
					.withSecret("")
					.withStatusCallback(new StatusCallback() {
						@Override
						public void onStartUpFailure(@NonNull String status) {
							Log.i(CROWD_CONNECTED_TAG, "Start up failure: " + status);
						}

						// The instance is read again here because the outer local was null when
						// this configuration was built. Both aliases are set once startup
						// succeeds, and the App flag records that it is running.
						@Override
						public void onStartUpSuccess() {
							String onesignalDeviceStateUserId = "";
							// A failure while reading the OneSignal device state is printed, and
							// the alias is still set with the default value.
							try {
								OSDeviceState deviceState = OneSignal.getDeviceState();
								if (deviceState != null) {
									onesignalDeviceStateUserId = deviceState.getUserId();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							PelveVik pelveVik1 = PelveVik.getInstance();
							if (pelveVik1 != null) {
								pelveVik1.setAlias("onesignal_user_id", onesignalDeviceStateUserId);
								pelveVik1.setAlias("grip_user_id", App.getCurrentUserIdString());
							}
							App.getInstance().setCCRunning(true);
						}
					})
					.addModule(new IPSModule())
					.withServiceNotificationInfo(getString(R.string.app_name) + " is running in the background", R.drawable.outline_room_black_24)
					.build();
			PelveVik.start(App.getInstance(), configuration);
		}
	}

	private void stopPelveVikIfNeeded() {
		PelveVik pelveVik = PelveVik.getInstance();
		if (pelveVik != null) {
			pelveVik.stop();
		}
	}

	/**
	 * Dispatches the stored push payload by its action string. A missing payload, an empty action
	 * or an unknown action does nothing.
	 */
	private void processPushActionIfNeeded() {
		PushPayloadActionData actionData = App.getInstance().getPushPayloadActionData();
		if (actionData != null && !TextUtils.isEmpty(actionData.getAction())) {
			String action = actionData.getAction();
			switch (action) {
				// Profile
				case "view_profile":
					// Chat pushes open the sender's chat, and other profile pushes open the
					// connected profile.
					if ("chat".equals(actionData.getType())) {
						long thingID = actionData.getFromThingId();
						MainFragmentActivity.getInstance().showChatDialog(thingID, true);
					} else {
						MainFragmentActivity.showNewProfileScreenFromBottom(actionData.getConnectedThingId());
					}
					break;
				// Meeting
				case "view_meeting":
					MainFragmentActivity.showMeetingScreen(actionData.getMeetingId(), actionData.getUrl(), actionData.getThingId());
					break;
				// Session
				case "view_session":
					MainFragmentActivity.openSessionDetails(actionData.getSessionId());
					break;
				// Url
				case "view_website":
					MainFragmentActivity.openWebPage(actionData.getUrl(), "Notification", "PUSH_LINK", false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Stores the current time as the last read time of the notifications and hides their
	 * indicator.
	 */
	private void setNotificationsRead() {
		App.data.setLastNotificationsReadTime(System.currentTimeMillis());
		toggleNotificationsIndicator(false);
	}

	/**
	 * Tints the clear button and Cancel label with the global color; onColorChanged calls it again
	 * so they follow a color change.
	 */
	private void initSearchToolbar() {
		clearSearchButton.setColorFilter(Properties.getInstance().getGlobalColor());
		searchCancelButton.setTextColor(Properties.getInstance().getGlobalColor());
	}

	/**
	 * Reads the type of the current pager page, so it is false on every page when chat is
	 * disabled. The adapter must already be set.
	 */
	private boolean isShowingChats() {
		return mMenuPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof ChatListFragment;
	}

	/**
	 * The results fragment is one shared instance, and the isAdded check keeps it from being added
	 * twice. commitAllowingStateLoss lets the add run even after state is saved. isShowingSearch
	 * is set only when the add happens.
	 */
	private void showGlobalSearch() {
		if (!GlobalSearchFragment.getInstance().isAdded() && getFragmentManager() != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.global_search_results_container, GlobalSearchFragment.getInstance());
			transaction.commitAllowingStateLoss();
			isShowingSearch = true;
		}
	}

	/**
	 * The event icon is made INVISIBLE, keeping its layout space, only when hosted buyer info
	 * exists, is in the pre or closed phase and is not closed-scheduled. In every other case it is
	 * visible. Example: pre phase and not closed-scheduled hides it.
	 */
	private void updateEventContainerVisibility() {
		if (App.data.getHostedBuyerInfo() != null) {
			if (App.data.getHostedBuyerInfo().isPrePhase() || App.data.getHostedBuyerInfo().isClosedPhase()) {
				if (!App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
					eventIconContainer.setVisibility(View.INVISIBLE);
				} else {
					eventIconContainer.setVisibility(View.VISIBLE);
				}
			} else {
				eventIconContainer.setVisibility(View.VISIBLE);
			}
		} else {
			eventIconContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the same phase rule as updateEventContainerVisibility to the whole top search bar.
	 */
	private void updateSearchContainerVisibility() {
		if (App.data.getHostedBuyerInfo() != null) {
			if (App.data.getHostedBuyerInfo().isPrePhase() || App.data.getHostedBuyerInfo().isClosedPhase()) {
				if (!App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
					searchTopContainer.setVisibility(View.INVISIBLE);
				} else {
					searchTopContainer.setVisibility(View.VISIBLE);
				}
			} else {
				searchTopContainer.setVisibility(View.VISIBLE);
			}
		} else {
			searchTopContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Undoes the focus listener's changes. The event icon goes back through the phase rule rather
	 * than straight to visible. Clearing the text triggers onTextChanged, which on the chats page
	 * posts an empty chat search and drops the filter. onPageSelected calls this on every page
	 * change.
	 */
	private void hideGlobalSearch() {
		removeSearchFragment();
		globalSearch.setGravity(Gravity.CENTER);
		clearSearchButton.setVisibility(View.GONE);
		profileIconContainer.setVisibility(View.VISIBLE);
		updateEventContainerVisibility();
		searchCancelButton.setVisibility(View.GONE);
		hideKeyboard();
		globalSearch.setText("");
		globalSearch.clearFocus();
		isShowingSearch = false;
	}

	/**
	 * Uses commitAllowingStateLoss, so removal after the state is saved does not throw.
	 */
	private void removeSearchFragment() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.remove(GlobalSearchFragment.getInstance());
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Clears only the text; focus and search mode stay, unlike Cancel, which leaves search mode.
	 */
	private void clearSearchText(View clearSearchButton) {
		globalSearch.setText("");
	}

	private void cancelSearch(View searchCancelButton) {
		hideGlobalSearch();
	}

	/**
	 * Applies only when page 0 is a SwipeFragment, which is the regular adapter. Any exception,
	 * such as a missing adapter, is printed and swallowed.
	 */
	public void removeTutorial() {
		try {
			if (mMenuPagerAdapter.getItem(0) instanceof SwipeFragment) {
				((SwipeFragment) mMenuPagerAdapter.getItem(0)).removeTutorial();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers both receivers on the local broadcast manager (onDestroy unregisters them). It
	 * then opens a pending community referral and sets the meeting and chat indicators from the
	 * logged user's counts.
	 */
	@Override
	public void setFragment() {

		// register the broadcast receivers for the chat and meetings messages
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CHAT_MESSAGE_RECEIVED");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mChatMessageReceiver, intentFilter);

		IntentFilter intentFilter_meetings = new IntentFilter();
		intentFilter_meetings.addAction("MEETING_RECEIVED");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMeetingsReceiver, intentFilter_meetings);

		Log.i(TAG, "setFragment() " + App.getInstance().firstCommunityToOpen);

		// Only a positive id triggers the referral here, although showReferralDialog itself
		// rejects only negative values.
		if (App.getInstance().firstCommunityToOpen > 0) {
			Log.i(TAG, "FirstCommunity: " + App.getInstance().firstCommunityToOpen);
			showReferralDialog();
		}

		toggleMeetingIndicator(App.getInstance().getLoggedUser() != null && App.getInstance().getLoggedUser().getActionNeededMeetings() > 0);
		toggleUnreadIndicator(App.getInstance().getLoggedUser() != null && App.getInstance().getLoggedUser().getUnreadMessagesCount() > 0);

	}

	/**
	 * Fetches the joined container and shows the referral screen if the activity is still there.
	 * Success and network errors reset the id to -1 so the screen shows at most once. An API error
	 * keeps the id, so a later setFragment tries again.
	 */
	public void showReferralDialog() {
		Log.i(TAG, "openCommunity() " + App.getInstance().firstCommunityToOpen);

		if (App.getInstance().firstCommunityToOpen < 0) {
			return;
		}

		RetrofitApiWrapper.getInstance().getContainerJoined(
				App.getInstance().firstCommunityToOpen,
				new RestCallback<Container>() {
					@Override
					public void onSuccess(Container result) {
						if (getMainFragmentActivity() != null) {
							JoinedCommunityReferralFragment joinedCommunityReferralFragment = new JoinedCommunityReferralFragment(getMainFragmentActivity(), result);
							joinedCommunityReferralFragment.show();
						}
						App.getInstance().firstCommunityToOpen = -1;
					}

					@Override
					public void onError(int code, String msg) {
						Log.e(TAG, msg);
					}

					@Override
					public void onNetworkError(Throwable error) {
						App.getInstance().firstCommunityToOpen = -1;
					}
				}
		);
	}

	/**
	 * Paging starts disabled, so only the toolbar changes pages until onPageSelected sets it
	 * again. The page change listener is set again on each call.
	 */
	private void initViewPager(int page) {
		createAndSetAdapter(App.data.isChatEnabled(), page);
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setCurrentItem(page);
		mViewPager.setPagingEnabled(false);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Checked in order: an open overlay consumes back, open search is closed, and a page other
	 * than Home returns to Home. Only on Home with nothing open does the base class handle back.
	 */
	@Override
	public boolean onBackClicked() {
		if (overlayContainer.getChildCount() > 0) {
			return true;
		} else if(isShowingSearch){
			hideGlobalSearch();
			return true;
		}else if(mViewPager.getCurrentItem() != 0){
			mViewPager.setCurrentItem(0);
			return true;
		}
		return super.onBackClicked();
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Swiping is enabled on every page except Home. Pages that are not BasePagerFragment fail the
	 * cast, which is printed and skipped. Search is closed on each change, and reaching Home posts
	 * a feed refresh.
	 */
	@Override
	public void onPageSelected(int position) {
		mViewPager.setPagingEnabled(position != 0);
		setNavbarAssets(position);

		try {
			BasePagerFragment f = (BasePagerFragment) mMenuPagerAdapter.getItem(position);
			f.onPageSelected();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set read notifications
		if (mMenuPagerAdapter.getItem(position) instanceof NotificationsListFragment) {
			setNotificationsRead();
		}

		refreshToolbar();
		hideGlobalSearch();

		if(position == 0){
			EventBus.getDefault().post(new ActionRefreshHomeFeedEvent());
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Static so other screens can switch tabs; it does nothing before initResources has set the
	 * pager.
	 */
	public static void setCurrentPage(int pageIndex) {
		if (mViewPager != null) {
			// This is the reverse of the shift in setNavbarAssets: callers pass toolbar slot
			// numbers (0 to 4). When the pager has no chats page, every slot after Home maps to one
			// pager index lower, so slot 4 (More) becomes page 3.
			if (pageIndex > 0 && !((MenuPagerAdapterNew) mViewPager.getAdapter()).isHasChat()) {
				pageIndex--;
			}
			mViewPager.setCurrentItem(pageIndex);
		}
	}


	/**
	 * Unlike the other toggles it has no null check, so it needs initResources to have set the
	 * indicator first.
	 */
	public static void toggleUnreadIndicator(boolean show) {
		if (show) {
			mUnreadChatsIndicator.setVisibility(View.VISIBLE);
		} else {
			mUnreadChatsIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Takes a pager index, not a toolbar slot. It returns null before the adapter and pager exist.
	 */
	public Fragment getMenuViewPagerItem(int menuFragment) {
		if (mMenuPagerAdapter != null && mViewPager != null) {
			return mMenuPagerAdapter.getItem(menuFragment);
		} else {
			return null;
		}
	}

	/**
	 * Passes the result to the fragment on the current page. Any failure is printed and swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try {
			Fragment fragment = (Fragment) mMenuPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns without effect while the indicator is not yet bound.
	 */
	public static void toggleMeetingIndicator(boolean show) {

		if (mUnreadMeetingsIndicator == null) return;

		if (show) {
			mUnreadMeetingsIndicator.setVisibility(View.VISIBLE);
		} else {
			mUnreadMeetingsIndicator.setVisibility(View.GONE);
		}
	}

	public static void toggleNotificationsIndicator(boolean show) {

		if (unreadNotificationsIndicator == null) return;

		if (show) {
			unreadNotificationsIndicator.setVisibility(View.VISIBLE);
		} else {
			unreadNotificationsIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Tab labels use Lato bold and the Cancel label Lato regular.
	 */
	private void setFonts() {
		FontContainer.setFont(App.latoBold, mHomeTv, mChatsTv, mNotificationsText, mMeetingsTv, mMoreTv);
		FontContainer.setFont(App.latoRegular, searchCancelButton);
	}

	/**
	 * A color change resets the screen to Home and reapplies every tint that uses the global
	 * color.
	 */
	@Subscribe
	public void onColorChanged(ColorChangedEvent event) {
		setNavbarAssets(0);
		initViewPager(0);
		refreshToolbar();
		initSearchToolbar();
	}

	/**
	 * The event's running flag chooses between showing and hiding the progress indicator.
	 */
	@Subscribe
	public void onFeedLoadStarted(FeedLoadStartedEvent feedLoadStartedEvent) {
		if (feedLoadStartedEvent.isRunning()) {
			showProgress();
		} else {
			hideProgress();
		}

	}

	/**
	 * Without a current container, or when it has no sessions, posts NoEventProgramEvent instead
	 * of loading, so subscribers learn there is no program.
	 */
	private void loadEventProgramIfNeeded() {
		if (App.data.getContainer() != null && App.data.getContainer().isHasSessions()) {
			EventProgramEndpoint.getInstance().loadEventProgram();
		} else {
			EventBus.getDefault().post(new NoEventProgramEvent());
		}
	}

	/**
	 * Takes a pager index and converts it to a toolbar slot, the reverse of setCurrentPage. Only
	 * the active icons get the global tint. It returns early without an activity and needs the
	 * adapter to be set.
	 */
	private void setNavbarAssets(int page) {
		if (getActivity() == null) {
			return;
		}
		int primaryColor = Properties.getInstance().getGlobalColor();
		int greyish = getActivity().getResources().getColor(R.color.greyish_purple);

		Drawable drawableHomeActive = getActivity().getResources().getDrawable(R.drawable.active_home);
		UIUtils.setDrawableGlobalTint(drawableHomeActive);

		Drawable drawableChatsActive = getActivity().getResources().getDrawable(R.drawable.active_chats);
		UIUtils.setDrawableGlobalTint(drawableChatsActive);

		Drawable drawableMeetingsActive = getActivity().getResources().getDrawable(R.drawable.active_meetings);
		UIUtils.setDrawableGlobalTint(drawableMeetingsActive);

		Drawable drawableNotificationsActive = getActivity().getResources().getDrawable(R.drawable.notifications_active);
		UIUtils.setDrawableGlobalTint(drawableNotificationsActive);

		Drawable drawableMoreActive = getActivity().getResources().getDrawable(R.drawable.active_more);
		UIUtils.setDrawableGlobalTint(drawableMoreActive);

		Drawable drawableHomeInactive = getActivity().getResources().getDrawable(R.drawable.inactive_home);
		Drawable drawableChatsInactive = getActivity().getResources().getDrawable(R.drawable.inactive_chats);
		Drawable drawableNotificationsInactive = getActivity().getResources().getDrawable(R.drawable.notifcation_inactive);
		Drawable drawableMeetingsInactive = getActivity().getResources().getDrawable(R.drawable.inactive_meetings);
		Drawable drawableMoreInactive = getActivity().getResources().getDrawable(R.drawable.inactive_more);

		// Example: without chat, pager index 1 is Schedule, and shifting it to slot 2 highlights
		// Meetings. Index 0 stays Home.
		if (page > 0 && !mMenuPagerAdapter.isHasChat()) {
			page++;
		}

		// Each case colors exactly one slot with the primary color and grey-tints the rest. A slot
		// outside 0 to 4 leaves the previous state.
		switch (page) {

			case 0:
				mHomeTv.setTextColor(primaryColor);
				mChatsTv.setTextColor(greyish);
				mMeetingsTv.setTextColor(greyish);
				mNotificationsText.setTextColor(greyish);
				mMoreTv.setTextColor(greyish);
				mHomeBtn.setImageDrawable(drawableHomeActive);
				mMeetingsBtn.setImageDrawable(drawableMeetingsInactive);
				mChatsBtn.setImageDrawable(drawableChatsInactive);
				mNotificationsButton.setImageDrawable(drawableNotificationsInactive);
				mMoreIv.setImageDrawable(drawableMoreInactive);
				break;
			case 1:
				mHomeTv.setTextColor(greyish);
				mChatsTv.setTextColor(primaryColor);
				mMeetingsTv.setTextColor(greyish);
				mNotificationsText.setTextColor(greyish);
				mMoreTv.setTextColor(greyish);
				mHomeBtn.setImageDrawable(drawableHomeInactive);
				mChatsBtn.setImageDrawable(drawableChatsActive);
				mMeetingsBtn.setImageDrawable(drawableMeetingsInactive);
				mNotificationsButton.setImageDrawable(drawableNotificationsInactive);
				mMoreIv.setImageDrawable(drawableMoreInactive);
				break;
			case 2:
				mHomeTv.setTextColor(greyish);
				mChatsTv.setTextColor(greyish);
				mMeetingsTv.setTextColor(primaryColor);
				mNotificationsText.setTextColor(greyish);
				mMoreTv.setTextColor(greyish);
				mHomeBtn.setImageDrawable(drawableHomeInactive);
				mMeetingsBtn.setImageDrawable(drawableMeetingsActive);
				mChatsBtn.setImageDrawable(drawableChatsInactive);
				mNotificationsButton.setImageDrawable(drawableNotificationsInactive);
				mMoreIv.setImageDrawable(drawableMoreInactive);
				break;
			case 3:
				mHomeTv.setTextColor(greyish);
				mChatsTv.setTextColor(greyish);
				mMeetingsTv.setTextColor(greyish);
				mNotificationsText.setTextColor(primaryColor);
				mMoreTv.setTextColor(greyish);
				mHomeBtn.setImageDrawable(drawableHomeInactive);
				mChatsBtn.setImageDrawable(drawableChatsInactive);
				mMeetingsBtn.setImageDrawable(drawableMeetingsInactive);
				mNotificationsButton.setImageDrawable(drawableNotificationsActive);
				mMoreIv.setImageDrawable(drawableMoreInactive);
				break;
			case 4:
				mHomeTv.setTextColor(greyish);
				mChatsTv.setTextColor(greyish);
				mMeetingsTv.setTextColor(greyish);
				mNotificationsText.setTextColor(greyish);
				mMoreTv.setTextColor(primaryColor);
				mHomeBtn.setImageDrawable(drawableHomeInactive);
				mChatsBtn.setImageDrawable(drawableChatsInactive);
				mMeetingsBtn.setImageDrawable(drawableMeetingsInactive);
				mNotificationsButton.setImageDrawable(drawableNotificationsInactive);
				mMoreIv.setImageDrawable(drawableMoreActive);
				break;

		}

		// The unread dots take the global color whatever page is selected.
		int color = Properties.getInstance().getGlobalColor();
		mUnreadChatsIndicator.setColorFilter(color);
		mUnreadMeetingsIndicator.setColorFilter(color);
		unreadNotificationsIndicator.setColorFilter(color);
	}

	/**
	 * Runs on setup, on each page change and after each adapter change. It applies the first-time
	 * check, the toolbar visibility of the page, the avatar and event thumbnail, the search hint
	 * and the progress tints.
	 */
	private void refreshToolbar() {

		// The schedule page may add the first-time overlay; doFirstTimeCheck decides from
		// App.data.
		if (mMenuPagerAdapter.getItem(mViewPager.getCurrentItem()) instanceof ScheduleFragment) {
			doFirstTimeCheck();
		}

		searchToolbar.setVisibility(mMenuPagerAdapter.getShouldShowToolbar(mViewPager.getCurrentItem()) ? View.VISIBLE : View.GONE);

		if (App.data.getUser() != null) {
			String roundImage = App.data.getUser().getPictureUrl();
			GlideUtils.loadImage(profileIcon, roundImage, App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, false);
		}

		// The thumbnail URL is kept in the view tag, so the same thumbnail is not loaded again on
		// every refresh.
		if (App.data.getContainer() != null && App.data.getContainer().getThumbnailUrl() != null && !App.data.getContainer().getThumbnailUrl().equals(eventIcon.getTag())) {
			String roundImage = App.data.getContainer().getThumbnailUrl();
			GlideUtils.loadImage(eventIcon, roundImage, App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS_BIG, false);
			eventIcon.setTag(App.data.getContainer().getThumbnailUrl());
		}

		// The hint starts with one space that an ImageSpan replaces with the search icon. Example:
		// on the chats page it reads icon, space, chats label; elsewhere icon, prefix, container
		// name; with no container name only the icon.
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(" ");
		// mutate gives this drawable its own state, so the tint does not change other users of the
		// same resource.
		Drawable searchIcon = App.getInstance().getDrawable(R.drawable.search_icon).mutate();
		searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
		UIUtils.setDrawableTint(searchIcon, UIUtils.lighten(Properties.getInstance().getGlobalColor(), 0.3));

		// The span covers just the space at index 0 to 1, before any label text is appended.
		sb.setSpan(new ImageSpan(searchIcon), sb.length() - " ".length(), sb.length(), 0);
		if (isShowingChats()) {
			sb.append(" ").append(App.data.getTranslation().searchChats);
		} else {
			if (App.data.getContainer() != null && App.data.getContainer().getName() != null) {
				sb.append(" ").append(App.data.getTranslation().searchEventPrefix).append(" ").append(App.data.getContainer().getName());
			}
		}
		globalSearch.setHint(sb);
		globalSearch.setTextColor(Properties.getInstance().getGlobalColor());
		globalSearch.setHintTextColor(Properties.getInstance().getGlobalColor());

		UIUtils.setDrawableLayer1GlobalTint((LayerDrawable) searchTopContainer.getBackground());

		// The pulse animation starts again on each refresh.
		initProgressAnimation();
		UIUtils.setImageGlobalTint(progressDot);
		UIUtils.setImageGlobalTint(progressDot);
	}

	private void showProgress() {
		progress.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	@Override
	public void onCommunityFilterCleared() {
		Log.e(TAG, "t");
	}

	protected void initProgressAnimation() {
		Animation progressAnimation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.pulse);
		progressEdge.startAnimation(progressAnimation);
	}

	/**
	 * Replaces the joined-container list with the result. With more than one container the app is
	 * multi-event and CommunitiesLoadedEvent is posted; with one or none the recommended list
	 * decides. Errors leave the flag and list as they were and post nothing.
	 */
	private void checkForEventCount() {
		RetrofitApiWrapper.getInstance().getContainers(new RestCallback<List<Container>>() {
			@Override
			public void onSuccess(List<Container> result) {
				App.data.getUserJoinedContainers().clear();
				App.data.getUserJoinedContainers().addAll(result);
				if (result.size() > 1) {
					App.data.setSingleEvent(false);
					EventBus.getDefault().post(new CommunitiesLoadedEvent());
				} else {
					checkRecommendedEventCount();
				}
			}

			@Override
			public void onError(int code, String msg) {

			}

			@Override
			public void onNetworkError(Throwable error) {

			}
		});
	}

	/**
	 * Marks a single event when at most one recommended container exists. Example: one joined and
	 * three recommended gives multi-event. An API error forces single event without posting the
	 * event, and a network error changes nothing.
	 */
	private void checkRecommendedEventCount() {
		RetrofitApiWrapper.getInstance().getContainerRecommended(new RestCallback<List<Container>>() {
			@Override
			public void onSuccess(List<Container> result) {
				App.data.getUserDiscoverContainers().clear();
				App.data.getUserDiscoverContainers().addAll(result);
				App.data.setSingleEvent(result.size() <= 1);
				EventBus.getDefault().post(new CommunitiesLoadedEvent());
			}

			@Override
			public void onError(int code, String msg) {
				App.data.setSingleEvent(true);
			}

			@Override
			public void onNetworkError(Throwable error) {

			}
		});
	}

	private void doFirstTimeCheck() {
		if (App.data.isFirstTimeOnMeetings()) {
			showFirstTimeOverlay();
		}
	}

	/**
	 * Needs a context and a non-empty event program. The overlay stays until
	 * ActionCloseFirstTimeScheduleOverlayEvent removes it.
	 */
	private void showFirstTimeOverlay() {
		if (getContext() != null && !App.data.isEventProgramEmpty()) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View overlay = inflater.inflate(R.layout.layout_schedule_first_time_overlay, null);
			OverlayController controller = new OverlayController(overlay);
			overlayContainer.addView(overlay);
		}
	}

	/**
	 * Removes every overlay child, which also lets the back key work normally again.
	 */
	@Subscribe
	public void onCloseFirstTimeOverlay(ActionCloseFirstTimeScheduleOverlayEvent event) {
		overlayContainer.removeAllViews();
	}

	/**
	 * hideProgress is posted to run after the current work and is skipped if the fragment is
	 * leaving or detached. The rest rebuilds the pager, reloads container data and restarts the
	 * permission and library flow for the new container.
	 */
	@Subscribe
	public void onContainerChanged(ContainerChangedEvent event) {

		overlayContainer.post(new Runnable() {
			@Override
			public void run() {
				if (isRemoving() || isDetached() || getActivity() == null) return;
				hideProgress();
			}
		});
		// The current index is kept, but if the adapter type or chat flag changed, that index may
		// now hold a different page.
		initViewPager(mViewPager.getCurrentItem());
		loadEventProgramIfNeeded();
		BannerAdsEndpoint.getContainerAds();
		initializeSupportConnectingLibraries();
		updateEventContainerVisibility();
		updateSearchContainerVisibility();
	}

	/**
	 * Hosted buyer info that is missing, open or closed-scheduled gives the regular adapter when
	 * the user feed is null or empty, and the home feed adapter otherwise. Other phases give the
	 * hosted buyer adapter, whose check ignores the chat flag. The chats slot follows chatEnabled
	 * in every case.
	 */
	private void createAndSetAdapter(boolean chatEnabled, int page) {
		mChatsLl.setVisibility(chatEnabled ? View.VISIBLE : View.GONE);
		if (App.data.getHostedBuyerInfo() == null || App.data.getHostedBuyerInfo().isOpenPhase() || App.data.getHostedBuyerInfo().isClosedScheduledPhase()) {
			if (App.data.getCurrentUserFeed() == null || App.data.getCurrentUserFeed().isEmpty()) {
				if (mMenuPagerAdapter == null || mMenuPagerAdapter.getType() != MenuAdapterType.REGULAR || mMenuPagerAdapter.isHasChat() != chatEnabled) {
					MenuPagerAdapterNew adapter = createRegularAdapter(chatEnabled);
					mMenuPagerAdapter = adapter;
					mViewPager.setAdapter(mMenuPagerAdapter);
				}
			} else {
				if (mMenuPagerAdapter == null || mMenuPagerAdapter.getType() != MenuAdapterType.HOME_FEED || mMenuPagerAdapter.isHasChat() != chatEnabled) {
					MenuPagerAdapterNew adapter = createAdapterForHomefeed(chatEnabled);
					mMenuPagerAdapter = adapter;
					mViewPager.setAdapter(mMenuPagerAdapter);
				}
			}
		} else {
			if (mMenuPagerAdapter == null || mMenuPagerAdapter.getType() != MenuAdapterType.HOSTED_BUYER) {
				MenuPagerAdapterNew adapter = createAdapterForHostedBuyer();
				mMenuPagerAdapter = adapter;
				mViewPager.setAdapter(mMenuPagerAdapter);

			}
		}
		mViewPager.setCurrentItem(page);
		refreshToolbar();
	}

	/**
	 * With chat the five pages line up with slots 0 to 4. Without it there are four pages, which
	 * the slot and index shifts account for.
	 */
	private MenuPagerAdapterNew createRegularAdapter(boolean chatEnabled) {
		MenuPagerAdapterNew adapter = new MenuPagerAdapterNew(getChildFragmentManager(), MenuAdapterType.REGULAR, chatEnabled);
		adapter.addItem(new SwipeFragment(), true);
		if (chatEnabled) adapter.addItem(new ChatListFragment(), true);
		adapter.addItem(new ScheduleFragment(), false);
		adapter.addItem(new NotificationsListFragment(), true);
		adapter.addItem(new MoreFragment(), true);
		return adapter;
	}

	/**
	 * Matches the regular layout except that the user feed is the Home page.
	 */
	private MenuPagerAdapterNew createAdapterForHomefeed(boolean chatEnabled) {
		MenuPagerAdapterNew adapter = new MenuPagerAdapterNew(getChildFragmentManager(), MenuAdapterType.HOME_FEED, chatEnabled);
		adapter.addItem(new UserfeedFragment(), true);
		if (chatEnabled) adapter.addItem(new ChatListFragment(), true);
		adapter.addItem(new ScheduleFragment(), false);
		adapter.addItem(new NotificationsListFragment(), true);
		adapter.addItem(new MoreFragment(), true);
		return adapter;
	}

	/**
	 * Fills every slot before More with a hosted buyer info page, so all four tabs show that same
	 * screen.
	 */
	private MenuPagerAdapterNew createAdapterForHostedBuyer() {
		MenuPagerAdapterNew adapter = new MenuPagerAdapterNew(getChildFragmentManager(), MenuAdapterType.HOSTED_BUYER);
		adapter.addItem(new HostedBuyerInfoFragment(), false);
		adapter.addItem(new HostedBuyerInfoFragment(), false);
		adapter.addItem(new HostedBuyerInfoFragment(), false);
		adapter.addItem(new HostedBuyerInfoFragment(), false);
		adapter.addItem(new MoreFragment(), true);
		return adapter;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.fragment_menu;
	}

	/**
	 * Looks up the top bar, overlay and progress views and sets their click handlers.
	 * initResources reads these fields, so this must have run first.
	 */
	@Override
	protected void bindView(View rootView) {
		profileIcon = rootView.findViewById(R.id.profile_icon);
		profileIconContainer = rootView.findViewById(R.id.profile_icon_container);
		eventIcon = rootView.findViewById(R.id.event_icon);
		eventIconContainer = rootView.findViewById(R.id.event_icon_container);
		globalSearch = rootView.findViewById(R.id.global_search);
		clearSearchButton = rootView.findViewById(R.id.clear_search);
		searchToolbar = rootView.findViewById(R.id.top_toolbar);
		searchCancelButton = rootView.findViewById(R.id.search_cancel_button);
		searchTopContainer = rootView.findViewById(R.id.search_top_container);
		overlayContainer = rootView.findViewById(R.id.overlay_container);
		progress = rootView.findViewById(R.id.menu_progress_container);
		progressEdge = rootView.findViewById(R.id.menu_progress_edge);
		progressDot = rootView.findViewById(R.id.menu_progress_dot);

		clearSearchButton.setOnClickListener(this::clearSearchText);
		searchCancelButton.setOnClickListener(this::cancelSearch);

		profileIconContainer.setOnClickListener(this::onProfileClick);
		eventIconContainer.setOnClickListener(this::onEventClick);
	}

	/**
	 * The receivers are unregistered only while a context is still available.
	 */
	@Override
	public void onDestroy() {
		// Only Click2Connect is stopped here, and only when it is required. PelveVik keeps
		// running after the fragment is destroyed.
		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mChatMessageReceiver);
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMeetingsReceiver);
		}
		super.onDestroy();
		stopClick2Connect();
	}

	/**
	 * Called through the Click2Connect listener registered in initClick2Connect; it shows a fixed
	 * long toast whatever the argument.
	 */
	@Override
	public void onConnected(Boolean isAlreadyPollingNearbyBeacons) {
		Toast.makeText(App.getInstance(), "WARNING...THE DEFAULT CONNECT BEACON HAS BEEN OVERRIDDEN", Toast.LENGTH_LONG).show();
	}

}
