package com.zenredor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import at.intros.api.models.UserLogged;

import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.util.Constants;
import com.zenredor.util.TutorialManager;
import com.zenredor.util.model.Data;
import com.zenredor.util.push.PushPayloadActionData;

import io.branch.referral.Branch;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the app-wide data, fonts, preferences and backend addresses, and gives the
 * current user and event. Everything here is set up in onCreate, before the first activity.
 */
public class App extends Application {

    /**
     * How GlideUtils shapes a loaded image.
     */
    public enum IMAGE_TRANSFORM_TYPE {
        NONE,
        CIRCLE,
        ROUND_CORNERS,
        ROUND_CORNERS_BIG
    }

    /**
     * Camera distance for the card flip, multiplied by the screen density where used.
     */
    public static final float CARD_CAMERA_DISTANCE = 8000f;
    /**
     * Blur radius of the profile card background; ScriptIntrinsicBlur takes at most 25.
     */
    public static final float PROFILE_CARD_BACKGROUND_BLUR_RADIUS = 20f;

    public static Data data;

    public static Typeface latoRegular;
    public static Typeface latoBold;
    public static Typeface latoitalic;

    /**
     * Base address of the backend, ending with "/"; read from the api_base_url setting.
     */
    public static String API_BASEURL;

    /**
     * Size of the swipe card stack as last laid out.
     */
    public static int FLING_VIEW_HEIGHT;
    public static int FLING_VIEW_WIDTH;

    private static App instance;

    /**
     * Translation file addresses with a "<locale>" placeholder.
     */
    public String WEBSERVICE_TRANSLATION_URL;
    public String WEBSERVICE_CLIENT_APP_TRANSLATION_URL;

    /**
     * Community to open from a referral link; -1 when there is none.
     */
    public int firstCommunityToOpen = -1;

    public MeetingUtil meetingUtil;
    public ExecutorService executorService;

    private SharedPreferences sharedPrefs;
    private boolean isCCRunning;
    private PushPayloadActionData pushPayloadActionData;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        API_BASEURL = getString(R.string.api_base_url);
        WEBSERVICE_TRANSLATION_URL = getString(R.string.translation_url);
        WEBSERVICE_CLIENT_APP_TRANSLATION_URL = getString(R.string.client_app_translation_url);

        sharedPrefs = getSharedPreferences(Constants.USER_SHARED_PREFS, Context.MODE_PRIVATE);
        executorService = Executors.newCachedThreadPool();
        meetingUtil = new MeetingUtil();

        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        latoBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        latoitalic = Typeface.createFromAsset(getAssets(), "fonts/Lato-Italic.ttf");

        data = new Data();
        data.init();
        TutorialManager.load(this);

        // An opened push is kept until the main screen asks for it (MenuFragment).
        OneSignal.initWithContext(this);
        OneSignal.setNotificationOpenedHandler(result -> {
            if (result.getNotification().getAdditionalData() != null) {
                pushPayloadActionData = new Gson().fromJson(result.getNotification().getAdditionalData().toString(), PushPayloadActionData.class);
            }
        });

        // Shared event links arrive through Branch; the launcher starts its session.
        Branch.getAutoInstance(this);
    }

    public SharedPreferences getSharedPrefs() {
        return sharedPrefs;
    }

    // Current user and event: all read from App.data, which holds the logged user. (No getUser():
    // Context has a getUser() of its own.)

    public UserLogged getLoggedUser() {
        return data.getUser();
    }

    public boolean hasUser() {
        return data.getUser() != null;
    }

    /**
     * The SSO logins hand the access token over only inside the user, so it is stored for the
     * requests that follow and the next start.
     */
    public void setUser(UserLogged user) {
        data.setUser(user);
        if (user != null && !TextUtils.isEmpty(user.getAccessToken())) {
            sharedPrefs.edit().putString(Constants.ACCESS_TOKEN, user.getAccessToken()).commit();
        }
    }

    /**
     * 0 while no user is logged in.
     */
    public static int getCurrentUserId() {
        UserLogged user = data.getUser();
        return user != null && user.getId() != null ? user.getId() : 0;
    }

    public static String getCurrentUserIdString() {
        return String.valueOf(getCurrentUserId());
    }

    /**
     * 0 while no user (or no event of the user) is known.
     */
    public static int getCurrentContainerId() {
        UserLogged user = data.getUser();
        return user != null && user.getCurrentContainerId() != null ? user.getCurrentContainerId() : 0;
    }

    public static String getCurrentContainerName() {
        return data.getContainer() != null ? data.getContainer().getName() : "";
    }

    /**
     * Hybrid events have attendees in several places, so their times are shown in the device's
     * zone.
     */
    public static boolean shouldShowMeetingTimeInLocalTimezone() {
        return data.getContainer() != null && Constants.CONTAINER_EVENT_FORMAT_HYBRID.equals(data.getContainer().getFormat());
    }

    /**
     * True when the given zone keeps the same time as the device's; a missing zone counts as the
     * same.
     */
    public static boolean isSameTimezoneAsLocal(String timezone) {
        if (TextUtils.isEmpty(timezone)) {
            return true;
        }
        return TimeZone.getDefault().hasSameRules(TimeZone.getTimeZone(timezone));
    }

    /**
     * The last position the device knows, or null without location permission.
     */
    public Location getCurrentLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    }

    /**
     * Whether the indoor positioning service has started.
     */
    public boolean isCCRunning() {
        return isCCRunning;
    }

    public void setCCRunning(boolean isCCRunning) {
        this.isCCRunning = isCCRunning;
    }

    /**
     * The action of the last opened push, handed out once: later calls return null until another
     * push is opened.
     */
    public PushPayloadActionData getPushPayloadActionData() {
        PushPayloadActionData actionData = pushPayloadActionData;
        pushPayloadActionData = null;
        return actionData;
    }
}
