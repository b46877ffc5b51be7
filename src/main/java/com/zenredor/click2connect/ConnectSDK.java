/*
 * Runs a Bluetooth LE collection loop. It logs in to a cloud API and scans for the account's
 * associated BLE devices that advertise pending connection records. When it finds one, it connects
 * over GATT, downloads those records and uploads them as JSON, and it also batches the signal
 * strength of other nearby devices for periodic upload, optionally writing failed batches to
 * external storage. ConnectSDK is the public entry point and also a BroadcastReceiver: it either
 * runs a smartBadgeConnector in the caller's process, or starts ConnectSDKService in the
 * foreground, binds to it and adopts the service's connector. All settings travel as Intent extras
 * and are copied to SharedPreferences after a successful start, so onReceive can rebuild the
 * intent and restart the service. The connector is a state machine polled every 100 ms by a
 * Handler runnable; HTTP AsyncTasks and BLE callbacks move it between states and set per-state
 * deadlines.
 */
package com.zenredor.click2connect;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zenredor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Primary class for the Connect SDK.
 *
 * Example Use:
 *
 * ConnectSDK _connectSDK = new ConnectSDK(getApplicationContext(), userID, userToken);
 * _connectSDK.start();
 */
public class ConnectSDK extends BroadcastReceiver
{
    /**
     * Endpoint selectors passed through the intent to smartBadgeConnector.setAPIEndpoint, which
     * maps API_ENDPOINT_DEV1 to the dev URL table and any other value, including unknown ones, to
     * the production table.
     */
    public static final int API_ENDPOINT_PRODUCTION = 0;
    public static final int API_ENDPOINT_DEV1 = 1;

    /**
     * Run modes are only ever compared against SDK_RUN_AS_FOREGROUND_SERVICE. start() runs every
     * other value, SDK_RUN_WITH_BACKGROUND_LOCATION included, through the in-process connector
     * path.
     */
    public static final int SDK_RUN_DEFAULT = 0;
    public static final int SDK_RUN_WITH_BACKGROUND_LOCATION = 1;
    public static final int SDK_RUN_AS_FOREGROUND_SERVICE = 2;

    /**
     * The key strings below serve both as SharedPreferences keys and as Intent extra names, so one
     * constant reads a setting from the service intent and from the saved preferences alike.
     */
    private static final String PREFERENCES                 = "com.connectsat.connectsdk";
    private static final String PREFERENCES_KEY_USER_ID     = "com.connectsat.connectsdk.userid";
    private static final String PREFERENCES_KEY_USER_TOKEN  = "com.connectsat.connectsdk.usertoken";
    private static final String PREFERENCES_KEY_RUN_MODE    = "com.connectsat.connectsdk.runmode";
    private static final String PREFERENCES_KEY_ENDPOINT    = "com.connectsat.connectsdk.endpoint";
    private static final String PREFERENCES_KEY_OVERRIDE_MAC= "com.connectsat.connectsdk.overridemac";
    private static final String PREFERENCES_KEY_USE_EVENT_DATES = "com.connectsat.connectsdk.useeventdates";
    private static final String PREFERENCES_KEY_USE_STORAGE = "com.connectsat.connectsdk.usestorage";

    /**
     * These defaults are used when reading preferences, when reading intent extras and in the
     * service, so an unset flag resolves the same way in every path.
     */
    private static final Boolean DEFAULT_USE_EVENT_DATES = true;
    private static final Boolean DEFAULT_USE_STORAGE = false;

    /**
     * Set by the four-argument constructor, or replaced with the receiver's context in onReceive;
     * used for permission checks, starting and binding the service, and preferences.
     */
    private Context _context;
    /**
     * Holds every setting as extras. The public setters write into it and do nothing while it is
     * null, which is the case for an instance made by the no-argument constructor until onReceive
     * runs.
     */
    private Intent  _sdkIntent;
    /**
     * Assigned only in onServiceConnected, so it stays null in in-process mode and until the
     * binding completes in service mode.
     */
    private ConnectSDKService       _connectSDKService = null;
    /**
     * Either created locally by start() in in-process mode or taken from the bound service in
     * onServiceConnected; the MAC and event getters return an empty string while it is null.
     */
    private smartBadgeConnector     _smartBadgeConnector = null;
    private ConnectListener         _listener = null;

    /**
     * Leaves _context and _sdkIntent null; only onReceive fills them, so configuring such an
     * instance through the setters has no effect.
     */
    public ConnectSDK() {
        super();
        System.out.println("ConnectSDK Empty Constructor");
    }

    /***
     * Constructor to create the SDK with modes and intervals.
     * @param runMode                   Instructs the SDK how to run. See the SDK_RUN_* constants for further info.
     *
     * @param context                   Android application context.
     * @param userID                    App developer specified unique user ID.
     * @param userToken                 App developer specified unique token associated with the userID.
     */
    public ConnectSDK(Context context, String userID, String userToken, int runMode)
    {
        super();
        System.out.println("ConnectSDK Constructor");
        _context = context;
        // The intent targets the service class even in in-process mode, because start() reads
        // every setting back from these extras. Endpoint, override MAC and the two flags are
        // absent until a setter adds them, so readers fall back to their defaults.
        _sdkIntent = new Intent(_context, ConnectSDKService.class);
        _sdkIntent.putExtra(PREFERENCES_KEY_USER_ID, userID);
        _sdkIntent.putExtra(PREFERENCES_KEY_USER_TOKEN, userToken);
        _sdkIntent.putExtra(PREFERENCES_KEY_RUN_MODE, runMode);
    }

    /***
     * Default constructor - Runs as Foreground Service by default.
     * @param context                   Android application context.
     * @param userID                    App developer specified unique user ID.
     * @param userToken                 App developer specified unique token associated with the userID.
     */
    public ConnectSDK(Context context, String userID, String userToken)
    {
        // Delegates with SDK_RUN_AS_FOREGROUND_SERVICE, so start() will also demand the
        // foreground-service permission on Android 9+ and will start and bind the service.
        this(context, userID, userToken, SDK_RUN_AS_FOREGROUND_SERVICE);
    }

    /***
     * BroadcastReceiver Implementations to Handle SDK State Events Based on System Changes(Restarts, etc). See PREFERNCES to determine if Foreground Service should be Launched.
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            System.out.println("ConnectSDK BroadcastReceiver");

            // Returns early when a foreground instance exists, so repeated broadcasts do not
            // rebuild the intent. getIsServiceRunning reports a started but non-foreground service
            // as not running, in which case the code goes on and starts it.
            if (getIsServiceRunning(context)) {
                System.out.println("ConnectSDK BroadcastReceiver - Service Already Running");
                return;
            }

            _context = context;

            // Values come from the last saveServicePreferences call. Before any save, each read
            // falls back to its default: foreground mode, empty user ID and token, production
            // endpoint, no override, event dates on and storage off.
            SharedPreferences prefs = _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

            _sdkIntent = new Intent(_context, ConnectSDKService.class);
            _sdkIntent.putExtra(PREFERENCES_KEY_RUN_MODE, prefs.getInt(PREFERENCES_KEY_RUN_MODE, SDK_RUN_AS_FOREGROUND_SERVICE));
            _sdkIntent.putExtra(PREFERENCES_KEY_USER_ID, prefs.getString(PREFERENCES_KEY_USER_ID, ""));
            _sdkIntent.putExtra(PREFERENCES_KEY_USER_TOKEN, prefs.getString(PREFERENCES_KEY_USER_TOKEN, ""));
            _sdkIntent.putExtra(PREFERENCES_KEY_ENDPOINT, prefs.getInt(PREFERENCES_KEY_ENDPOINT, API_ENDPOINT_PRODUCTION));
            _sdkIntent.putExtra(PREFERENCES_KEY_OVERRIDE_MAC, prefs.getString(PREFERENCES_KEY_OVERRIDE_MAC, ""));
            _sdkIntent.putExtra(PREFERENCES_KEY_USE_EVENT_DATES, prefs.getBoolean(PREFERENCES_KEY_USE_EVENT_DATES, DEFAULT_USE_EVENT_DATES));
            _sdkIntent.putExtra(PREFERENCES_KEY_USE_STORAGE, prefs.getBoolean(PREFERENCES_KEY_USE_STORAGE, DEFAULT_USE_STORAGE));

            // Restarts only when the saved mode is foreground and both credentials are non-empty.
            // Before the first save the user ID defaults to "", so broadcasts are ignored; the
            // SDK_RUN_DEFAULT fallback never applies because the extra was just written.
            if ((_sdkIntent.getIntExtra(PREFERENCES_KEY_RUN_MODE, SDK_RUN_DEFAULT) == SDK_RUN_AS_FOREGROUND_SERVICE)
                    && (!TextUtils.isEmpty(_sdkIntent.getStringExtra(PREFERENCES_KEY_USER_ID)))
                    && (!TextUtils.isEmpty(_sdkIntent.getStringExtra(PREFERENCES_KEY_USER_TOKEN))))
            {
                System.out.println("ConnectSDK BroadcastReceiver - Starting As Foreground Service");
                // The service is started but not bound here, so no client is counted. Its event
                // watchdog can therefore stop it once the event window is over.
                startService();
            }
            else
            {
                System.out.println("ConnectSDK BroadcastReceiver - Ignoring");
            }
        }
        catch (Exception ex)
        {
            // Reported only when setListener was called on this same receiver instance; otherwise
            // the error is just printed.
            System.out.println(ex.getMessage());

            if (_listener != null) {
                _listener.onError(ex);
            }
        }
    }

    /***
     * ConnectListener Implementation
     * @param listener
     */
    public void setListener(ConnectListener listener )
    {
        // Also forwards the listener to an existing connector. A connector created later receives
        // _listener from start() or onServiceConnected, so calling this before or after start()
        // both deliver later callbacks.
        _listener = listener;

        if(_smartBadgeConnector != null)
        {
            _smartBadgeConnector.setListener(_listener);
        }
    }

    /***
     * Override the Default API EndPoint -- Defaults to API_ENDPOINT_PRODUCTION
     * @param endPoint
     */
    public void setAPIEndpoint(int endPoint)
    {
        // The setters only change the pending intent. Their values reach the connector on the next
        // start() (through onStartCommand in service mode) and reach preferences only after a
        // successful start.
        if(_sdkIntent != null)
        {
            _sdkIntent.putExtra(PREFERENCES_KEY_ENDPOINT, endPoint);
        }
    }

    /***
     * Instructs the SDK to use Event Dates associated with the click2Connect Account. If Set True, SDK in Foreground Service mode will stop
     * when event window expires. DEFAULTS to TRUE.
     * @param useEventDates
     */
    public void useEventDates( boolean useEventDates )
    {
        if(_sdkIntent != null)
        {
            _sdkIntent.putExtra(PREFERENCES_KEY_USE_EVENT_DATES, useEventDates);
        }
    }

    /***
     * Instructs the SDK to use External Storage for Scan Batches if the Upload Fails. DEFAULTS to FALSE.
     * @param useInternalStorage
     */
    public void useStorage( boolean useInternalStorage )
    {
        if(_sdkIntent != null)
        {
            // Stored under the USE_STORAGE key. The connector reads it once per start, when
            // hasStoragePermissions probes the external storage directory.
            _sdkIntent.putExtra(PREFERENCES_KEY_USE_STORAGE, useInternalStorage);
        }
    }

    /***
     * Overrides the Connect BLE Device MAC Address to Associate with App.
     * @param macAddress
     */
    public boolean overrideConnectMACAddress( String macAddress )
    {
        // No format check happens here. The connector's applyMACOverride validates the value at
        // start, and an empty or malformed value makes start() clear any existing override
        // instead.
        if(_sdkIntent != null)
        {
            _sdkIntent.putExtra(PREFERENCES_KEY_OVERRIDE_MAC, macAddress);
        }

        // The result only says whether the value was stored on the intent, not whether it is a
        // valid MAC.
        return (_sdkIntent != null);
    }

    /***
     * Returns the Associated (e.g. User Provisioned) Default MAC Address for Connect Device.
     * @return
     */
    public String getDefaultMACAddress()
    {
        // Empty until a connector exists; in service mode that is after onServiceConnected. The
        // connector's default is the most recently assigned beacon from login, or the override MAC
        // once one is applied.
        if (_smartBadgeConnector == null) { return ""; }
        return _smartBadgeConnector.getDefaultMACAddress();
    }

    /***
     * Returns the MAC Address of the Connect Device currently used for Connections.
     * @return
     */
    public String getActiveMACAddress()
    {
        // The active address is set by the scan callback when an associated device advertises
        // pending connections, and cleared to "" every time the state machine handles the idle
        // state, so it is mostly non-empty during a download.
        if (_smartBadgeConnector == null) { return ""; }
        return _smartBadgeConnector.getActiveMACAddress();
    }

    /***
     * Returns the currently associated event ID, if any. Returns an empty string if one is not set.
     * @return
     */
    public String getEventID()
    {
        if (_smartBadgeConnector == null) {
            return "";
        }

        return _smartBadgeConnector.getEventID();
    }

    /***
     * Helper Function to Determine if the SDK is currently Running as a Foreground Service.
     * @param context
     * @return
     */
    public static boolean getIsServiceRunning( Context context )
    {
        boolean result = false;

        try {

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Looks up the service class among running services and takes the foreground flag of
            // the first match, so a started but non-foreground service yields false. Any
            // exception, such as a null context, also yields false.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (ConnectSDKService.class.getName().equals(service.service.getClassName())) {
                    result = service.foreground;
                    break;
                }
            }
        }
        catch( Exception ignored )
        {
        }

        return result;
    }

    /***
     * Starts the SDK and Connect Scanning Loop if Run Mode Set at Constructor. Returns True if Successful.
     * @return
     */
    public boolean start()
    {
        System.out.println("ConnectSDK start()");

        boolean result = true;

        try
        {
            // The checks run in order and throw on the first missing permission; the message goes
            // to the listener's onError and start() returns false. The Bluetooth connect and scan
            // permissions are checked only on Android 12 and later, the two location permissions
            // on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if ((ContextCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED))
                {
                    throw new Exception("Bluetooth Permissions have not been granted.");
                }
            }

            if ((ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
            {
                throw new Exception("Location Permissions have not been granted.");
            }

            // INTERNET is a normal permission granted at install time, so this passes whenever the
            // app manifest declares it.
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            {
                throw new Exception("Internet Permissions have not been granted.");
            }

            // The extra is always present after either constructor, so the default here does not
            // decide the mode.
            if (_sdkIntent.getIntExtra(PREFERENCES_KEY_RUN_MODE, SDK_RUN_AS_FOREGROUND_SERVICE) == SDK_RUN_AS_FOREGROUND_SERVICE)
            {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    && (ContextCompat.checkSelfPermission(_context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)) {

                    throw new Exception("Foreground Service Permissions have not been granted.");
                }

                // Starting before binding keeps the service alive after the binding ends. The
                // binding delivers the service asynchronously, so _connectSDKService and
                // _smartBadgeConnector stay null until onServiceConnected runs.
                startService();
                _context.bindService(_sdkIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Reuses an existing connector. Its start() restarts only when the user ID or
                // token differ, so a repeated start() with the same credentials keeps the running
                // loop and only re-sends onStarted.
                if (_smartBadgeConnector == null) {
                    _smartBadgeConnector = new smartBadgeConnector();
                }

                String userID = _sdkIntent.getStringExtra(PREFERENCES_KEY_USER_ID);
                String userToken = _sdkIntent.getStringExtra(PREFERENCES_KEY_USER_TOKEN);

                int endPoint = _sdkIntent.getIntExtra(PREFERENCES_KEY_ENDPOINT, API_ENDPOINT_PRODUCTION);
                // Settings are pushed into the connector before its start(), because start()
                // probes storage using the flag set below and the loop picks the URL table from
                // the endpoint.
                _smartBadgeConnector.setAPIEndpoint(endPoint);

                String overrideMAC = _sdkIntent.getStringExtra(PREFERENCES_KEY_OVERRIDE_MAC);
                // When the override is empty or rejected, any override from a previous run is
                // removed. A valid one becomes the default beacon at once and is re-applied after
                // every login.
                if ((TextUtils.isEmpty(overrideMAC)) || (!_smartBadgeConnector.overrideConnectMACAddress(overrideMAC)))
                {
                    _smartBadgeConnector.clearConnectMACAddressOverride();
                }

                _smartBadgeConnector.setUseOfEventDates(_sdkIntent.getBooleanExtra(PREFERENCES_KEY_USE_EVENT_DATES, DEFAULT_USE_EVENT_DATES));
                _smartBadgeConnector.setUseOfStorage(_sdkIntent.getBooleanExtra(PREFERENCES_KEY_USE_STORAGE, DEFAULT_USE_STORAGE));

                _smartBadgeConnector.setListener(_listener);

                // Preferences are saved only when the connector reports it is running. The saved
                // run mode here is not foreground, so onReceive ignores later broadcasts until a
                // foreground start saves again.
                if (_smartBadgeConnector.start(_context, userID, userToken)) {
                    saveServicePreferences();
                }
            }
        }
        catch( Exception ex )
        {
            System.out.println(ex.getMessage());
            if (_listener != null) {
                _listener.onError(ex);
            }

            result = false;
        }

        return result;
    }

    /***
     * Stops the SDK. The Foreground Service is only stopped when no clients remain and the event window is not active.
     */
    public void stop()
    {
        System.out.println("ConnectSDK stop()");

        // In service mode this needs onServiceConnected to have run, because it uses the bound
        // service and its connector. The service is stopped only when no clients remain, event
        // dates are enabled and now is outside the window. Example: before any login the window is
        // start = Long.MAX_VALUE date and end = epoch, so now is before the start and the service
        // stops.
        if (_sdkIntent.getIntExtra(PREFERENCES_KEY_RUN_MODE, SDK_RUN_DEFAULT) == SDK_RUN_AS_FOREGROUND_SERVICE) {
            _context.unbindService(serviceConnection);
            _connectSDKService.clientDisconnected();

            if ((_connectSDKService.getClientCount() <= 0)
                    && (_smartBadgeConnector.getUseOfEventDates())
                    && ((new Date().before(_smartBadgeConnector.getEventStart())) || (new Date().after(_smartBadgeConnector.getEventEnd()))) ) {
                _context.stopService(_sdkIntent);
            }
        } else {

            // Without background location permission the connector is stopped directly
            if (ContextCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                _smartBadgeConnector.stop();
                return;
            }
        }

        // Reached in service mode, and in in-process mode when background location is granted; in
        // that case the connector keeps scanning and only loses its listener. The direct-stop
        // branch above returns early because the connector's own stop() already sends onStopped.
        if (_listener != null) {
            _listener.onStopped();
            _smartBadgeConnector.setListener(null);
        }
    }

    /***
     * PRIVATE start service - pass in the build intent based on run mode and user/token to use for API calls.
     */
    private void startService() throws Exception {
        System.out.println("ConnectSDK startService()");

        // start() makes the same check for the foreground path; repeating it here covers the call
        // from onReceive.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                && (ContextCompat.checkSelfPermission(_context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED))
        {
            throw new Exception("Foreground Service Permissions have not been granted.");
        }

        // On Android 8+ startForegroundService obliges the service to call startForeground shortly
        // afterwards. onStartCommand does so when the service is not yet in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _context.startForegroundService(_sdkIntent);
        } else {
            _context.startService(_sdkIntent);
        }
    }

    /***
     * Save Prefernces to restart in Wakeup Broadcast
     */
    private void saveServicePreferences()
    {
        // Written from the intent so that onReceive can rebuild the same intent later. commit()
        // writes synchronously, so the values are on disk before this returns.
        SharedPreferences.Editor editor = _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();

        editor.putString(PREFERENCES_KEY_USER_ID,       _sdkIntent.getStringExtra(PREFERENCES_KEY_USER_ID));
        editor.putString(PREFERENCES_KEY_USER_TOKEN,    _sdkIntent.getStringExtra(PREFERENCES_KEY_USER_TOKEN));
        editor.putInt(PREFERENCES_KEY_RUN_MODE, _sdkIntent.getIntExtra(PREFERENCES_KEY_RUN_MODE, SDK_RUN_AS_FOREGROUND_SERVICE));
        editor.putInt(PREFERENCES_KEY_ENDPOINT, _sdkIntent.getIntExtra(PREFERENCES_KEY_ENDPOINT, API_ENDPOINT_PRODUCTION));
        // If no override was ever set this passes null, which SharedPreferences treats as removing
        // the key; onReceive then reads back the "" default.
        editor.putString(PREFERENCES_KEY_OVERRIDE_MAC,  _sdkIntent.getStringExtra(PREFERENCES_KEY_OVERRIDE_MAC));
        editor.putBoolean(PREFERENCES_KEY_USE_EVENT_DATES, _sdkIntent.getBooleanExtra(PREFERENCES_KEY_USE_EVENT_DATES, DEFAULT_USE_EVENT_DATES));
        editor.putBoolean(PREFERENCES_KEY_USE_STORAGE, _sdkIntent.getBooleanExtra(PREFERENCES_KEY_USE_STORAGE, DEFAULT_USE_STORAGE));

        editor.commit();
    }

    /***
     * ServiceConnection implementations for ConnectSDKService
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            System.out.println("ConnectSDK serviceConnection onServiceConnected()");
            // The cast holds because onBind returns the service's ConnectBinder and the binding is
            // within the same process.
            ConnectSDKService.ConnectBinder serviceBinder = (ConnectSDKService.ConnectBinder) binder;
            _connectSDKService = serviceBinder.getService();
            // Counts this client; ConnectSDK.stop() and the service's onTaskRemoved decrement the
            // count, and a count of zero lets the service stop outside the event window.
            _connectSDKService.clientConnected();

            // Replaces any locally held connector with the service's instance, so later getters
            // and stop() operate on the connector that is actually running.
            _smartBadgeConnector = _connectSDKService.getConnector();
            _smartBadgeConnector.setListener(_listener);

            // A connector that was already running, for example one restarted by onReceive, sent
            // its onStarted and onConnected before this listener was attached, so they are
            // replayed here.
            if ((_listener != null) && (_smartBadgeConnector.getIsRunning()))
            {
                _listener.onStarted();

                if (_smartBadgeConnector.getIsConnected()) {
                    _listener.onConnected(_smartBadgeConnector.getMACAddressIsOverridden());
                }
            }

            // Saved on every bind, which records the foreground run mode so that later broadcasts
            // in onReceive can restart the service.
            saveServicePreferences();
        }
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            System.out.println("ConnectSDK serviceConnection onServiceDisconnected()");

        }
        @Override
        public void onBindingDied(ComponentName className)
        {
            System.out.println("ConnectSDK serviceConnection onBindingDied()");
        }
    };


    /***
     * Private class for smartBadge Connector for Background and Foreground Use-Cases
     */
    private static class smartBadgeConnector
    {

        /**
         * RF_SCAN_FILTER_ALL logs every non-associated result with negative RSSI.
         * RF_SCAN_FILTER_CONNECTSAT logs only results carrying manufacturer data under BT_MFCR_ID,
         * and startBLEScan already limits the scan to that manufacturer ID.
         */
        public static final int RF_SCAN_FILTER_ALL          = 0;
        public static final int RF_SCAN_FILTER_CONNECTSAT   = 1;

        /**
         * Dwell time of the idle state between state machine steps; setStateMachine adds it to the
         * current time.
         */
        private final long    DEFAULT_SDK_INTERVAL_MS = 1000L;

        private final boolean DEFAULT_RF_SCAN_ENABLED = true;
        /**
         * A new RF batch opens when a scan result arrives after the batch deadline. Queued batches
         * are posted once the 30 s send deadline passes, so about six 5 s batches go out per send.
         */
        private final long    DEFAULT_RF_SCAN_BATCH_INTERVAL_MS = 5000L;
        private final long    DEFAULT_RF_SCAN_SEND_INTERVAL_MS = 30000L;
        private final int     DEFAULT_RF_SCAN_FILTER = RF_SCAN_FILTER_CONNECTSAT;

        /**
         * The API values serve both as HttpURLConnection timeouts and, summed, as state deadlines.
         * Example: login waits 5000 + 10000 = 15000 ms before the runnable gives up and goes idle.
         * A URL may be requested again only more than 30000 ms after its last request began,
         * unless that request succeeded.
         */
        private final int    TIMEOUT_INTERVAL_NETWORK_CHECK = 5000;
        private final int    TIMEOUT_INTERVAL_API_CONNECT = 5000;
        private final int    TIMEOUT_INTERVAL_API_REQUEST = 10000;
        private final int    TIMEOUT_INTERVAL_FAILED_API_RETRY = 30000;
        /**
         * BLE deadlines: a scan window lasts 10 s, service discovery must finish within 2.5 s and
         * the download within 5 s. Clearing allows 0.5 s after the clear command before the GATT
         * is closed.
         */
        private final int    TIMEOUT_INTERVAL_BLE_SCAN = 10000;
        private final int    TIMEOUT_INTERVAL_BLE_CONNECTION = 2500;
        private final int    TIMEOUT_INTERVAL_BLE_DOWNLOAD = 5000;
        private final int    TIMEOUT_INTERVAL_BLE_CLEARING = 500;

        /**
         * Not logged in, the states run IDLE to NETWORK_CHECK to API_LOGIN and back to IDLE.
         * Logged in, they run IDLE, BLE_SCANNING, BLE_DISCOVERED, BLE_CONNECTING, BLE_CONNECTED,
         * BLE_DOWNLOADING, API_CONNECTIONS_UPLOADING, API_CONNECTIONS_UPLOADED, BLE_CLEARING and
         * back to IDLE; any timeout returns to IDLE.
         */
        private final int    STATEMACHINE_NETWORK_CHECK = 0;
        private final int    STATEMACHINE_API_LOGIN = 1;
        private final int    STATEMACHINE_IDLE = 2;
        private final int    STATEMACHINE_BLE_SCANNING = 3;
        private final int    STATEMACHINE_BLE_DISCOVERED = 4;
        private final int    STATEMACHINE_BLE_CONNECTING = 5;
        private final int    STATEMACHINE_BLE_CONNECTED = 6;
        private final int    STATEMACHINE_BLE_DOWNLOADING = 7;
        private final int    STATEMACHINE_API_CONNECTIONS_UPLOADING = 8;
        private final int    STATEMACHINE_API_CONNECTIONS_UPLOADED = 9;
        private final int    STATEMACHINE_BLE_CLEARING = 10;

        /**
         * Values in _associatedBeacons: PRIMARY marks the default beacon chosen at login,
         * SECONDARY any other beacon of the account, and OVERRIDE an override MAC that is not
         * among them. getIsConnected ignores OVERRIDE entries.
         */
        private final int    ASSOCIATED_BEACON_TYPE_PRIMARY = 0;
        private final int    ASSOCIATED_BEACON_TYPE_SECONDARY = 1;
        private final int    ASSOCIATED_BEACON_TYPE_OVERRIDE = 2;


        /**
         * The app writes commands to the RX characteristic of this GATT service and receives
         * responses as notifications on the TX characteristic. Notifications are enabled by
         * writing the CCCD descriptor.
         */
        private final int                   BT_MFCR_ID = 0x063E;
        private final UUID                  BT_GATT_SERVICE_UUID = UUID.fromString("66060001-c4d7-4c29-8f6b-60da20052147");
        private final UUID                  BT_RX_CHARACTERISTIC_UUID = UUID.fromString("66060002-c4d7-4c29-8f6b-60da20052147");
        private final UUID                  BT_TX_CHARACTERISTIC_UUID = UUID.fromString("66060003-c4d7-4c29-8f6b-60da20052147");
        private final UUID                  BT_CCCD_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        /**
         * Layout sizes by protocol: version 2 expects 10-byte advertisements with the connection
         * count at index 2 and 11-byte records starting with a type byte. Any other version
         * expects 9-byte advertisements with the count at index 1 and 10-byte records.
         */
        private final int     CONNECT_DEFAULT_PROTOCOL_VERSION = 2;
        private final int     CONNECT_ADVERTISEMENT_LENGTH = 9;
        private final int     CONNECT_ADVERTISEMENT_v2_LENGTH = 10;
        private final int     CONNECT_ADVERTISEMENT_DEVICE_TYP_POS = 0;
        private final int     CONNECT_ADVERTISEMENT_CONNECTION_COUNT_POS = 1;
        private final int     CONNECT_ADVERTISEMENT_v2_CONNECTION_COUNT_POS = 2;
        private final int     CONNECT_CONNECTION_LENGTH = 10;
        private final int     CONNECT_CONNECTION_v2_LENGTH = 11;
        private final byte    CONNECT_DEVICE_TYPE_QUIETZONE = 0x01;
        private final byte    CONNECT_DEVICE_TYPE_BEACON = 0x02;
        private final byte    CONNECT_DEVICE_TYPE_CONNECT = 0x03;
        private final byte    CONNECT_CONNECTION_TYPE_SINGLECLICK = 0x01;
        private final byte    CONNECT_CONNECTION_TYPE_DOUBLECLICK = 0x02;

        /**
         * Failed batches go to this directory under the external storage root. Writes need a
         * free-space ratio above 0.1, and the batch threshold is 300000 ms divided by the batch
         * interval, 60 batches at the 5000 ms default.
         */
        private final String STORAGE_DIRECTORY = "/connects_at";
        private final float  MINIMUM_AVAILABLE_STORAGE_SPACE = 0.1f;
        private final int    SAMPLES_WRITE_TO_STORAGE_TIMEOUT_MS = 1000 * 60 * 5;  // 5 Minute Intervals


        /**
         * Holds the override in colon form, e.g. "AA:BB:CC:DD:EE:FF", or "" when none is active;
         * getMACAddressIsOverridden tests it for emptiness.
         */
        private ConnectListener                             _listener = null;
        private String                                      _macOverrideAddress = "";
        /**
         * Maps upper-case colon MAC strings to the ASSOCIATED_BEACON_TYPE_* values and is rebuilt
         * on every start and login. The keys are matched against BluetoothDevice.getAddress, which
         * reports addresses in that upper-case colon form.
         */
        private HashMap<String,Integer>                     _associatedBeacons = new HashMap<>();

        /**
         * _defaultBeacon is the host address stamped on RF batches; _activeBeacon is the device
         * currently being downloaded from.
         */
        private String                                      _defaultBeacon = "";
        private String                                      _activeBeacon = "";

        private String                                      _eventID = "";
        /**
         * The initial window, start at the far future and end at the epoch, puts every current
         * time outside it, so the event-date stop checks treat "no event" as expired.
         */
        private Date                                        _eventStart = new Date(Long.MAX_VALUE);
        private Date                                        _eventEnd = new Date(0);
        private boolean                                     _useEventDates = true;

        private Context                                     _context;
        private BluetoothAdapter                            _bluetoothAdapter;
        private BluetoothDevice                             _bluetoothDevice;
        private BluetoothGatt                               _bluetoothGatt;
        private BluetoothGattCharacteristic                 _rxCharacteristic;
        private BluetoothGattCharacteristic                 _txCharacteristic;
        private BluetoothGattDescriptor                     _cccdDescriptor;
        /**
         * The active batch collects samples. Closed non-empty batches wait in the queueing list,
         * and postRFSamples moves them into the transmitting list, which keeps them until an
         * upload succeeds or they are written to storage.
         */
        private rfSampleBatch                               _activeRFScanBatch;
        private rfSampleBatches                             _queueingRFScanBatches = new rfSampleBatches();
        private rfSampleBatches                             _transmittingRFScanBatches = new rfSampleBatches();
        /**
         * Deadlines in epoch ms, both set at login. The scan callback advances the batch deadline
         * and the idle state advances the send deadline.
         */
        private long                                        _rfScanNextBatch;
        private long                                        _rfScanNextSend;

        private boolean                                     _useStorage = false;
        private boolean                                     _hasStoragePermissions = false;

        /**
         * Handler() binds to the looper of the thread that constructed the connector, so the
         * runnable runs there. onPostExecute of the AsyncTasks runs on the main thread.
         */
        private Handler                                     _runHandler = new Handler();
        /**
         * Deadline in epoch ms checked by the runnable; 0 makes the current state act on the next
         * 100 ms tick.
         */
        private long                                        _machineNextInterval;
        private int                                         _machineState = STATEMACHINE_IDLE;
        /**
         * Reassembly buffer for notification chunks. The scan callback also borrows it briefly for
         * the advertisement payload, so downloadConnections and the idle state reset it before a
         * transfer.
         */
        private byte[]                                      _bleReceiveBuffer = null;
        private int                                         _bleReceiveBufferPos = 0;
        private int                                         _bleDownloadCount = 0;

        /**
         * _isRunning gates both the runnable's work and its reposting. _isBLEScanning keeps
         * startBLEScan and stopBLEScan from repeating scanner calls.
         */
        private boolean                                     _isRunning = false;
        private boolean										_isBLEScanning = false;

        private String                                      _userID;
        private String                                      _userToken;

        /**
         * These values are both indices into the URL tables and the serviceID passed to
         * onAPIComplete, which removes _apiURLs[serviceID] from the error map, so they must match
         * the array positions.
         */
        private final int                                   CONNECT_NETWORK_CHECK = 0;
        private final int                                   CONNECT_API_LOGIN = 1;
        private final int                                   CONNECT_API_SPECS = 2;
        private final int                                   CONNECT_API_CONNECT = 3;
        private final int                                   CONNECT_API_RFSAMPLES = 4;

        /**
         * Index 0 is a bare host name for the DNS lookup in __networkCheck; the other entries are
         * full request URLs.
         */
        private final String[]                              API_URLS_PROD = new String[] { "api.prod-host.example",
                "https://api.prod-host.example/beacons",
                "https://api.prod-host.example/beacons/specs",
                "https://api.prod-host.example/beacons/connections",
                "https://telemetry.prod-host.example/telemetry/rfsamples" };

        private final String[]                              API_URLS_DEV1 = new String[] { "api.dev-host.example",
                "https://api.dev-host.example/beacons",
                "https://api.dev-host.example/beacons/specs",
                "https://api.dev-host.example/beacons/connections",
                "https://telemetry.dev-host.example/telemetry/rfsamples"};

        /**
         * Despite its name, the map records the start time of each URL's latest request, and a
         * successful response removes the entry. _isAPIRequestActive allows one tracked request at
         * a time; doInBackground sets it and onAPIComplete clears it.
         */
        private Map<String, Long>                           _lastAPIError = new Hashtable<>();
        private boolean										_isAPIRequestActive = false;

        /**
         * Any value other than 2 selects the shorter version 1 layouts throughout.
         */
        private int                                         _protocolVersion = CONNECT_DEFAULT_PROTOCOL_VERSION;
        private String[]                                    _apiURLs = API_URLS_PROD;
        private long                                        _sdkInterval = DEFAULT_SDK_INTERVAL_MS;
        private boolean                                     _rfScanEnabled = DEFAULT_RF_SCAN_ENABLED;
        private long                                        _rfScanBatchInterval = DEFAULT_RF_SCAN_BATCH_INTERVAL_MS;
        private long                                        _rfScanSendInterval = DEFAULT_RF_SCAN_SEND_INTERVAL_MS;
        private int                                         _rfScanFilter = DEFAULT_RF_SCAN_FILTER;
        /**
         * Example: 300000 / 5000 = 60 batches must be pending before a failed RF upload is written
         * to a file.
         */
        private Long                                        _writeToStorageBatches = (SAMPLES_WRITE_TO_STORAGE_TIMEOUT_MS / DEFAULT_RF_SCAN_BATCH_INTERVAL_MS);

        public smartBadgeConnector()
        {
            super();
        }


        public boolean getIsRunning()
        {
            return _isRunning;
        }

        /**
         * True once the map holds any PRIMARY or SECONDARY entry, which only a login can add.
         * After start() the map is empty, so the loop begins with the network check.
         */
        public boolean getIsConnected()
        {
            boolean result = false;

            for (HashMap.Entry<String, Integer> assocBeacon : _associatedBeacons.entrySet())
            {
                result = (assocBeacon.getValue() != ASSOCIATED_BEACON_TYPE_OVERRIDE);
                if (result == true) { break; }
            }

            return result;
        }

        public void setListener(ConnectListener listener )
        {
            _listener = listener;
        }

        /**
         * Sets the SDK interval in ms between state machine iterations while idle. Default is 1000 ms.
         * @param sdkInterval
         */
        public void setSDKInterval( long sdkInterval )
        {
            // Affects only the idle deadline; the other states use the fixed timeouts.
            _sdkInterval = sdkInterval;
        }

        public long getSDKInterval()
        {
            return _sdkInterval;
        }

        public void setConnectProtocolVersion( int protocolVersion)
        {
            _protocolVersion = protocolVersion;
        }

        public int getConnectProtocolVersion()
        {
            return _protocolVersion;
        }

        public void setAPIEndpoint( int endpoint )
        {
            // getAPIEndpoint later compares the array reference, not its contents, to report the
            // current choice.
            if (endpoint == ConnectSDK.API_ENDPOINT_DEV1) {
                _apiURLs = API_URLS_DEV1;
            } else {
                _apiURLs = API_URLS_PROD;
            }
        }

        public int getAPIEndpoint()
        {
            if (_apiURLs == API_URLS_DEV1) {
                return ConnectSDK.API_ENDPOINT_DEV1;
            } else {
                return ConnectSDK.API_ENDPOINT_PRODUCTION;
            }
        }

        /***
         * Set FALSE to disable RF SAMPLES Logging, Batching and Sending to API.
         * @param isEnabled
         */
        public void setRFScanEnabled( boolean isEnabled )
        {
            _rfScanEnabled = isEnabled;
        }

        public boolean getRFScanEnabled()
        {
            return _rfScanEnabled;
        }

        /***
         * Interval to Batch Scans.
         * @param batchInterval
         */
        public void setRFScanBatchInterval( long batchInterval )
        {
            // Also recomputes the storage threshold, e.g. 30000 ms gives 300000 / 30000 = 10
            // batches. Zero throws ArithmeticException from the long division; the login path
            // never passes a value below 1000.
            _rfScanBatchInterval = batchInterval;
            _writeToStorageBatches = (SAMPLES_WRITE_TO_STORAGE_TIMEOUT_MS / batchInterval);
        }

        public long getRFScanBatchInterval()
        {
            return _rfScanBatchInterval;
        }

        /***
         * Interval to Upload Scans to cloud.
         * @param sendInterval
         */
        public void setRFScanSendInterval( long sendInterval )
        {
            _rfScanSendInterval = sendInterval;
        }

        public long getRFScanSendInterval()
        {
            return _rfScanSendInterval;
        }

        /**
         * Filter which Scans are Logged 0=ALL 1=CONNECT ONLY (MFCR ID)
         * @param scanFilter
         */
        public void setRFScanFilter( int scanFilter )
        {
            _rfScanFilter = scanFilter;
        }

        public int getRFScanFilter()
        {
            return _rfScanFilter;
        }

        /**
         * Sets the Current Event String from Server
         * @param eventID
         */
        public void setEventID( String eventID )
        {
            _eventID = eventID;
        }

        public String getEventID()
        {
            return _eventID;
        }

        /**
         * Sets the Current Event Start Date from Server
         * @param eventStart
         */
        public void setEventStart( Date eventStart)
        {
            _eventStart = eventStart;
        }

        public Date getEventStart()
        {
            return _eventStart;
        }

        /**
         * Sets the Current Event End Date from Server
         * @param eventEnd
         */
        public void setEventEnd( Date eventEnd )
        {
            _eventEnd = eventEnd;
        }

        public Date getEventEnd()
        {
            return _eventEnd;
        }

        /**
         * The connector itself never stops on the event window. Only ConnectSDK.stop() and the
         * service watchdog read this flag.
         */
        public void setUseOfEventDates( boolean useEventDates )
        {
            _useEventDates = useEventDates;
        }

        public boolean getUseOfEventDates()
        {
            return _useEventDates;
        }

        /**
         * Temporarily applies the specified MAC as the Default. Can be used during development or as a one-time override. Returns true if successful. MAC Override must be a complete 12 character MAC (AA:BB:CC:DD:EE:FF or AABBCCDDEEFF).
         * @param newMACAddress
         */
        public boolean overrideConnectMACAddress( String newMACAddress )
        {
            return applyMACOverride(newMACAddress);
        }

        public boolean getMACAddressIsOverridden() {
            // Presence of an override is judged by the stored string alone, not by whether its map
            // entry still exists.
            return !TextUtils.isEmpty(_macOverrideAddress);
        }

        /**
         * Removes the active MAC Address Override.
         */
        public boolean clearConnectMACAddressOverride()
        {
            return resetMACOverride();
        }

        public String getDefaultMACAddress()
        {
            return _defaultBeacon;
        }

        public String getActiveMACAddress()
        {
            return _activeBeacon;
        }

        public void setUseOfStorage( boolean useStorage )
        {
            _useStorage = useStorage;
        }

        public boolean getUseOfStorage()
        {
            return _useStorage;
        }

        public boolean start( final Context context, String userID, String userToken )
        {
            System.out.println("ConnectSDK SmartBadgeConnector start()");

            try
            {
                // A running connector restarts only when the credentials change. On the first call
                // the short circuit on _isRunning keeps the null _userID from being dereferenced.
                if ((_isRunning) && ((!_userID.equals(userID)) || (!_userToken.equals(userToken)))) {
                    System.out.println("ConnectSDK SmartBadgeConnector Stopping for Restart");
                    stop();
                }

                // The context is replaced on every call, even when the loop keeps running, so
                // later GATT connections use the newest one.
                _context = context;

                if (!_isRunning) {

                    System.out.println("ConnectSDK SmartBadgeConnector Starting");

                    _userID = userID;
                    _userToken = userToken;
                    // Clears the login state and event window, so getIsConnected is false and the
                    // next idle step starts with a network check and login.
                    _associatedBeacons = new HashMap<>();
                    _eventID = "";
                    _eventStart = new Date(Long.MAX_VALUE);
                    _eventEnd = new Date(0);

                    _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    // A disabled adapter is only reported; start continues and marks the connector
                    // as running.
                    if (!_bluetoothAdapter.isEnabled()) {
                         if ((_listener != null)&&(_listener != null)) {
                            _listener.onError(new Exception("Bluetooth Adapter is not enabled."));
                        }
                    }

                    // Storage is probed once per start, so a later setUseOfStorage has no effect
                    // until the connector restarts.
                    _hasStoragePermissions = hasStoragePermissions();

                    _isRunning = true;
                    // The first post below runs at once, but the runnable does nothing until the
                    // idle deadline of now + _sdkInterval has passed.
                    setStateMachine(STATEMACHINE_IDLE);

                    _runHandler.post(runnable);
                }

                // Also fires when start() finds the connector already running with the same
                // credentials, so repeated start() calls repeat onStarted.
                if (_isRunning) {
                    if (_listener != null) {
                        _listener.onStarted();
                    }
                }

            }
            catch (Exception ex)
            {
                if (_listener != null) {
                    _listener.onError(ex);
                }
            }

            return _isRunning;
        }

        public void stop()
        {
            System.out.println("ConnectSDK SmartBadgeConnector stop()");

            // Cleared first so the runnable's finally block no longer reposts; an already-posted
            // run returns without work. AsyncTasks already started still finish and call the API
            // listener.
            _isRunning = false;

            if (_isBLEScanning) {
                stopBLEScan();
            }

            // Closes any GATT and resets the state to IDLE, so a later start() begins from a clean
            // state.
            bleDisconnect();

            if (_listener != null) {
                _listener.onStopped();
            }
        }

        /***
         * Sets the state machine state and the time of its next run from the state's timeout.
         */
        private void setStateMachine( int newState )
        {
            _machineState = newState;

            // Each deadline is counted from the moment of the transition. Example: entering
            // BLE_CONNECTING at time t gives t + 2500. States set to 0 act on the next tick.
            switch (newState)
            {
                case STATEMACHINE_NETWORK_CHECK:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_NETWORK_CHECK;
                    break;
                case STATEMACHINE_API_LOGIN:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_API_CONNECT + TIMEOUT_INTERVAL_API_REQUEST;
                    break;
                case STATEMACHINE_IDLE:
                    _machineNextInterval = System.currentTimeMillis() + _sdkInterval;
                    break;
                case STATEMACHINE_BLE_SCANNING:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_SCAN;
                    break;
                case STATEMACHINE_BLE_DISCOVERED:
                case STATEMACHINE_BLE_CONNECTED:
                case STATEMACHINE_API_CONNECTIONS_UPLOADED:
                    _machineNextInterval = 0;
                    break;
                case STATEMACHINE_BLE_CONNECTING:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_CONNECTION;
                    break;
                case STATEMACHINE_BLE_DOWNLOADING:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_DOWNLOAD;
                    break;
                case STATEMACHINE_API_CONNECTIONS_UPLOADING:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_API_CONNECT + TIMEOUT_INTERVAL_API_REQUEST;
                    break;
                case STATEMACHINE_BLE_CLEARING:
                    _machineNextInterval = System.currentTimeMillis() + TIMEOUT_INTERVAL_BLE_CLEARING;
                    break;
            }
        }

        /***
         * Handles posting the RF Samples to the Cloud API Server.
         */
        private boolean postRFSamples()
        {
            boolean bReturn = false;

            // Starts an upload only when no tracked request is in flight and the URL's last
            // request began more than 30 s ago. Returns whether a request was started.
            if (isRequestAvailable(_apiURLs[CONNECT_API_RFSAMPLES]))
            {
                // Queued batches are appended after any batches kept from failed posts, so one
                // request carries everything pending. The list is cleared only by a successful
                // response or a storage write.
                _transmittingRFScanBatches.addRange(_queueingRFScanBatches.Samples);
                _queueingRFScanBatches.clear();

                System.out.println(String.format("ConnectSDK SmartBadgeConnector Upload %d RFSamples --> %s", _transmittingRFScanBatches.getTotalSampleCount(), _apiURLs[CONNECT_API_RFSAMPLES]) );

                bReturn = true;
                __apiRFSamples apiRFSamples = new __apiRFSamples(_apiURLs[CONNECT_API_RFSAMPLES], _userID, _userToken, _transmittingRFScanBatches);
                apiRFSamples.setListener(_apiListener);
                apiRFSamples.execute();
            }

            return bReturn;
        }

        /***
         * State Machine Loop for BLE Connect
         */
        private Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The runnable reposts itself every 100 ms and acts only after the deadline,
                    // so timing has 100 ms granularity. Example: with the 1000 ms idle interval
                    // the next step happens 1000 to 1100 ms after entering idle.
                    if (_isRunning == true
                        && System.currentTimeMillis() >= _machineNextInterval)
                    {
                        switch (_machineState) {
                            // A network check or login that has not answered by its deadline (5 s
                            // or 15 s) returns to idle. A late response is still handled by
                            // _apiListener.
                            case STATEMACHINE_NETWORK_CHECK:
                            case STATEMACHINE_API_LOGIN:
                                setStateMachine(STATEMACHINE_IDLE);
                                break;

                            case STATEMACHINE_IDLE:
                                // Every pass through idle discards partial download data and the
                                // active beacon, so the next transfer starts from an empty buffer.
                                resetReceiveBuffer();
                                _activeBeacon = "";

                                // When logged in and a send is due with anything pending, the step
                                // posts instead of scanning; otherwise it opens a 10 s scan
                                // window. RF samples are gathered only during scan windows.
                                if (getIsConnected()) {
                                    if ((_rfScanEnabled)
                                        && (System.currentTimeMillis() >= _rfScanNextSend)
                                        && ((_queueingRFScanBatches.size() > 0) || (_transmittingRFScanBatches.size() > 0)))
                                    {
                                        postRFSamples();
                                        // The send deadline moves forward even when postRFSamples
                                        // started nothing, so a post blocked by the 30 s rule
                                        // waits a full send interval.
                                        _rfScanNextSend = System.currentTimeMillis() + _rfScanSendInterval;
                                        setStateMachine(STATEMACHINE_IDLE);
                                    }
                                    else
                                    {
                                        startBLEScan();
                                        setStateMachine(STATEMACHINE_BLE_SCANNING);
                                    }
                                } else if (isRequestAvailable(_apiURLs[CONNECT_NETWORK_CHECK])&&(isRequestAvailable(_apiURLs[CONNECT_API_LOGIN]))) {
                                    System.out.println("ConnectSDK SmartBadgeConnector Network Check --> " + _apiURLs[CONNECT_NETWORK_CHECK]);

                                    __networkCheck networkCheckAvailable = new __networkCheck(_apiURLs[CONNECT_NETWORK_CHECK]);
                                    networkCheckAvailable.setListener(_apiListener);
                                    networkCheckAvailable.execute();
                                    setStateMachine(STATEMACHINE_NETWORK_CHECK);
                                } else {
                                    setStateMachine(STATEMACHINE_IDLE);
                                }

                                break;

                            // The scan window ended without a discovery; the scan callback moves
                            // the state to DISCOVERED when it does find one.
                            case STATEMACHINE_BLE_SCANNING:
                                stopBLEScan();
                                setStateMachine(STATEMACHINE_IDLE);
                                break;

                            // DISCOVERED has a zero deadline, so this runs within about 100 ms of
                            // the scan callback. A failed connection start returns to idle through
                            // bleDisconnect.
                            case STATEMACHINE_BLE_DISCOVERED:
                                stopBLEScan();

                                if (bleStartConnection(_activeBeacon))
                                {
                                    setStateMachine(STATEMACHINE_BLE_CONNECTING);
                                } else {
                                    bleDisconnect();
                                }

                                break;

                            // The 2.5 s deadline expired without onServicesDiscovered moving the
                            // state to CONNECTED.
                            case STATEMACHINE_BLE_CONNECTING:
                                bleDisconnect(); // Move to Idle so we start everything fresh
                                break;

                            // CONNECTED has a zero deadline; downloadConnections sends the request
                            // and the 5 s download deadline starts.
                            case STATEMACHINE_BLE_CONNECTED:
                                if (downloadConnections())
                                {
                                    setStateMachine(STATEMACHINE_BLE_DOWNLOADING);
                                }
                                else
                                {
                                    bleDisconnect(); // Move to Idle so we start everything fresh
                                }

                                break;

                            // The 5 s deadline expired before the notifications had filled the
                            // receive buffer.
                            case STATEMACHINE_BLE_DOWNLOADING:

                                bleDisconnect(); // Move to Idle so we start everything fresh
                                break;

                            // The upload did not answer within 15 s; the records stay on the
                            // device because the clear command is sent only after a successful
                            // upload.
                            case STATEMACHINE_API_CONNECTIONS_UPLOADING:

                                bleDisconnect(); // Move to Idle so we start everything fresh
                                break;

                            // Reached only after a successful upload. The clear command is sent,
                            // and CLEARING gives it 500 ms before the GATT is closed.
                            case STATEMACHINE_API_CONNECTIONS_UPLOADED:
                                resetReceiveBuffer();
                                clearConnections();
                                setStateMachine(STATEMACHINE_BLE_CLEARING);
                                break;

                            case STATEMACHINE_BLE_CLEARING:
                                bleDisconnect();
                                break;
                        }
                    }
                }
                catch( Exception ex )
                {
                    // Exceptions are only logged; the finally block still reposts, so one failing
                    // step does not end the loop.
                    System.out.println("STATE_MACHINE.run() Exception: " + ex.toString());
                }
                finally
                {
                    if (_isRunning) {
                        _runHandler.postDelayed(runnable, 100);
                    }
                }
            }
        };

        /***
         * Handles the responses of the Cloud API calls and advances the state machine.
         */
        private APIListener _apiListener = new APIListener()
        {
            @Override
            public void onAPIComplete( int serviceID, boolean success, Object response )
            {
                // Runs on the main thread from onPostExecute, the same thread as the state machine
                // when the connector was built on the main looper.
                String resultText = success ? "Success" : "Failure";

                switch (serviceID)
                {
                    case CONNECT_NETWORK_CHECK:
                        System.out.println("ConnectSDK SmartBadgeConnector Network Check <-- " + resultText);

                        // A successful DNS lookup leads to login only while still unassociated;
                        // otherwise the machine returns to idle.
                        if (success && !getIsConnected()) {
                            System.out.println("ConnectSDK SmartBadgeConnector Login --> " + _apiURLs[CONNECT_API_LOGIN]);

                            __apiLogin apiLogin = new __apiLogin(_apiURLs[CONNECT_API_LOGIN], _userID, _userToken);
                            apiLogin.setListener(_apiListener);
                            apiLogin.execute();
                            setStateMachine(STATEMACHINE_API_LOGIN);
                        } else {
                            setStateMachine(STATEMACHINE_IDLE);
                        }

                        break;

                    case CONNECT_API_LOGIN:
                        System.out.println("ConnectSDK SmartBadgeConnector Login <-- " + resultText);

                        // Success needs a non-empty beacons array, checked in __apiLogin, and an
                        // association after processLoginResponse. Both RF deadlines start here:
                        // login at time t gives the first batch boundary at t + 5000 and the first
                        // send at t + 30000.
                        if (success && processLoginResponse(response)) {
                            if (_activeRFScanBatch == null) {
                                _activeRFScanBatch = new rfSampleBatch(_defaultBeacon, System.currentTimeMillis());
                            } else {
                                _activeRFScanBatch.HostAddress = _defaultBeacon;
                            }

                            _rfScanNextBatch = System.currentTimeMillis() + _rfScanBatchInterval;
                            _rfScanNextSend = System.currentTimeMillis() + _rfScanSendInterval;

                            if (_listener != null) {
                                _listener.onConnected(getMACAddressIsOverridden());
                            }
                        }

                        setStateMachine(STATEMACHINE_IDLE);
                        break;

                    case CONNECT_API_CONNECT:
                        System.out.println("ConnectSDK SmartBadgeConnector Upload Connections <-- " + resultText);

                        // The result is applied only while the state is still UPLOADING. If the
                        // runnable timed out first, a late success is dropped and the device
                        // records are not cleared.
                        if (success && (_machineState == STATEMACHINE_API_CONNECTIONS_UPLOADING)) {
                            if (_listener != null) {
                                _listener.onConnectionsDownloaded(_bleDownloadCount);
                            }

                            setStateMachine(STATEMACHINE_API_CONNECTIONS_UPLOADED);
                        }

                        break;

                    case CONNECT_API_RFSAMPLES:
                        System.out.println("ConnectSDK SmartBadgeConnector Upload RFSamples <-- " + resultText);

                        // On success the sent batches are dropped and one stored file, if any, is
                        // loaded into the transmitting list and removed from storage.
                        if (success) {
                            if (_listener != null) {
                                _listener.onRFSamplesCollected(_transmittingRFScanBatches.getTotalSampleCount());
                            }

                            _transmittingRFScanBatches.clear();

                            if (batchesInStorage() > 0) {
                                rfSampleBatches storedBatches = getBatchFromStorage(true);

                                if (storedBatches.size() > 0) {
                                    _transmittingRFScanBatches.addRange(storedBatches.Samples);
                                    postRFSamples();
                                }
                            }
                        } else if (_hasStoragePermissions
                                && (_transmittingRFScanBatches.size() >= _writeToStorageBatches)
                                && isStorageIsAvailable()) {
                            // Pending batches from failed uploads are written to storage once enough have built up
                            int sampleCount = _transmittingRFScanBatches.getTotalSampleCount();
                            // The file is named after the earliest batch timestamp in ms. With
                            // writeToStorage's overwrite flag false, an existing file of that name
                            // is still opened and rewritten with the new content.
                            OptionalLong firstBatchTimestamp = _transmittingRFScanBatches.getFirstBatchTimestamp();

                            if (firstBatchTimestamp.isPresent()) {
                                File batchFile = new File(getScanBatchesStorageDirectory(), String.valueOf(firstBatchTimestamp.getAsLong()));

                                if (writeToStorage(batchFile, _transmittingRFScanBatches.toJSON(), false)) {
                                    System.out.println(String.format("ConnectSDK SmartBadgeConnector %d RFSamples Written to File %s", sampleCount, firstBatchTimestamp.getAsLong()));
                                    _transmittingRFScanBatches.clear();
                                }
                            }
                        }

                        setStateMachine(STATEMACHINE_IDLE);
                        break;
                }

                // Success lifts the URL's 30 s block. A failure keeps the start-time stamp, so a
                // retry waits until 30 s after that request began. The network check passes a null
                // response, so its failures never reach onError.
                if (success) {
                    _lastAPIError.remove(_apiURLs[serviceID]);
                } else if ((response != null) && (_listener != null)) {
                    _listener.onError(new Exception(response.toString()));
                }

                // Cleared after the handler runs, so any request it attempted above still saw the
                // flag set by the finished task.
                _isAPIRequestActive = false;
            }
        };


        private boolean processLoginResponse( Object response )
        {
            // Rebuilt before parsing so associations from an earlier login do not survive. If
            // parsing throws midway, the map keeps only the entries added so far.
            _associatedBeacons = new HashMap<>();

            try {

                Calendar eventDate = Calendar.getInstance();

                // Times are parsed as UTC with milliseconds. parse(String) stops after the
                // pattern, so a trailing "Z" in the input is ignored.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                JSONObject jsonResponse = new JSONObject(response.toString());

                if (jsonResponse.has("event")) {
                    JSONObject eventObj = jsonResponse.getJSONObject("event");
                    _eventID = eventObj.getString("name");

                    if ((eventObj.has("startDate")) && (eventObj.has("endDate"))) {
                        // The window is widened by one calendar day on each side. Example: an
                        // event from day D 09:00 to day D+2 17:00 UTC gives a window from day D-1
                        // 09:00 to day D+3 17:00.
                        eventDate.setTime(dateFormat.parse(eventObj.getString("startDate")));
                        eventDate.add(Calendar.DATE, -1);
                        _eventStart = eventDate.getTime();
                        eventDate.setTime(dateFormat.parse(eventObj.getString("endDate")));
                        eventDate.add(Calendar.DATE, 1);
                        _eventEnd = eventDate.getTime();
                    }
                }

                // Optional fields: absent or null values leave the current RF settings unchanged.
                if ((jsonResponse.has("rfSamplingEnabled")) && (!jsonResponse.isNull("rfSamplingEnabled"))) {
                    setRFScanEnabled(jsonResponse.getBoolean("rfSamplingEnabled"));
                }

                if ((jsonResponse.has("rfSamplingInterval")) && (!jsonResponse.isNull("rfSamplingInterval"))) {

                    long rfSamplingInterval = jsonResponse.getLong("rfSamplingInterval");
                    // Values under 1000 are taken as seconds when they are 1 to 60, otherwise
                    // replaced by 5000 ms. Example: 30 becomes 30000 ms and 500 becomes 5000 ms.
                    if (rfSamplingInterval < 1000) { rfSamplingInterval = ((rfSamplingInterval > 0) && (rfSamplingInterval <= 60)) ? rfSamplingInterval * 1000 : 5000; }
                    // Goes through the setter so the storage threshold follows. Example: 30
                    // becomes 30000 ms, giving a threshold of 10 batches.
                    setRFScanBatchInterval(rfSamplingInterval);
                }

                // The epoch baseline makes any real assignment time newer than it, so the first
                // valid beacon is always considered for default.
                Date assignedAt = dateFormat.parse("1970-01-01T00:00:00.000Z");
                // A missing beacons array throws JSONException, which is caught below and leaves
                // the map empty.
                JSONArray beaconsArray = jsonResponse.getJSONArray("beacons");

                for (int i = 0; i < beaconsArray.length(); i++) {
                    // MACs are normalized by stripping colons and upper-casing, and only
                    // 12-character results are kept. Example: "aa:bb:cc:dd:ee:ff" becomes
                    // "AABBCCDDEEFF", then "AA:BB:CC:DD:EE:FF" once the pair separators are
                    // restored and the trailing colon is cut by substring(0, 17).
                    String macAddress = beaconsArray.getJSONObject(i).getString("macAddress").replace(":", "").toUpperCase();
                    if (macAddress.length() == 12) {
                        macAddress = macAddress.replaceAll("(.{2})", "$1:").substring(0, 17);
                        _associatedBeacons.put(macAddress, ASSOCIATED_BEACON_TYPE_SECONDARY);

                        // The default becomes the beacon with the strictly latest assignedAt, so
                        // on ties the earlier entry wins. A missing assignedAt throws and ends the
                        // loop.
                        Date curAssignedAt = dateFormat.parse(beaconsArray.getJSONObject(i).getString("assignedAt"));
                        if (curAssignedAt.compareTo(assignedAt) > 0) {
                            _defaultBeacon = macAddress;
                            assignedAt = curAssignedAt;
                        }
                    }
                }

                // Marks the default as PRIMARY, overwriting its SECONDARY entry.
                _associatedBeacons.put(_defaultBeacon, ASSOCIATED_BEACON_TYPE_PRIMARY);
                // Re-applies the override after the rebuild, so its entry and its role as default
                // survive each login. With no override, "" fails the 12-character check and
                // nothing changes.
                applyMACOverride( _macOverrideAddress );

                // Runs without a listener and without the request flag or the 30 s block, so it
                // can overlap other requests; its result is only logged.
                new __apiDeviceSpecs(_apiURLs[CONNECT_API_SPECS], _userID, _userToken).execute();

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Success is judged by the map content, not by whether parsing completed.
            return getIsConnected();
        }

        private boolean applyMACOverride( String macOverrideAddress )
        {
            boolean bReturn = false;

            try
            {
                // A null argument throws here, is caught below, and the method returns false.
                macOverrideAddress = macOverrideAddress.replace(":", "").toUpperCase();

                if (macOverrideAddress.length() == 12)
                {
                    // The previous override's entry is removed only if it was OVERRIDE-typed, so
                    // an override that matched an account beacon does not delete that beacon. The
                    // lookup uses the old value before reassignment.
                    int macType = _associatedBeacons.getOrDefault(_macOverrideAddress.toUpperCase(), ASSOCIATED_BEACON_TYPE_SECONDARY);
                    if (macType == ASSOCIATED_BEACON_TYPE_OVERRIDE) {
                        _associatedBeacons.remove(_macOverrideAddress.toUpperCase());
                    }

                    _macOverrideAddress = macOverrideAddress.replaceAll("(.{2})", "$1:").substring(0, 17);

                    // An address already in the map keeps its PRIMARY or SECONDARY type and is not
                    // downgraded to OVERRIDE.
                    if (!_associatedBeacons.containsKey(_macOverrideAddress.toUpperCase())) {
                        _associatedBeacons.put(_macOverrideAddress.toUpperCase(), ASSOCIATED_BEACON_TYPE_OVERRIDE);
                    }

                    // The override becomes the host address stamped on new RF batches.
                    _defaultBeacon = _macOverrideAddress.toUpperCase();
                    bReturn = true;
                }
            }
            catch( Exception ignored )
            {
            }

            return bReturn;
        }

        private boolean resetMACOverride()
        {
            boolean bReturn = true;

            try
            {
                // Returns true without changes when no override is active.
                if (getMACAddressIsOverridden()) {

                    int macType = _associatedBeacons.getOrDefault(_macOverrideAddress.toUpperCase(), ASSOCIATED_BEACON_TYPE_SECONDARY);
                    if (macType == ASSOCIATED_BEACON_TYPE_OVERRIDE) {
                        _associatedBeacons.remove(_macOverrideAddress.toUpperCase());
                    }

                    // Restores the PRIMARY beacon from the last login as the default.
                    for (HashMap.Entry<String, Integer> entry : _associatedBeacons.entrySet()) {
                        if (entry.getValue() == ASSOCIATED_BEACON_TYPE_PRIMARY) {
                            _defaultBeacon = entry.getKey();
                            break;
                        }
                    }

                    _macOverrideAddress = "";
                }
            }
            catch( Exception ignored )
            {
                bReturn = false;
            }

            return bReturn;
        }

        private boolean isRequestAvailable( String apiURL )
        {
            // A URL with no entry counts as last requested at 0, so it is available. Example: a
            // failure stamped at t is blocked at t + 30000, since the difference must exceed
            // 30000, and is free again at t + 30001.
            return ((_isAPIRequestActive == false) && ((System.currentTimeMillis() - _lastAPIError.getOrDefault(apiURL, 0L )) > TIMEOUT_INTERVAL_FAILED_API_RETRY));
        }


        /***
         * Start BLE Scan for Scan Window
         */
        private boolean startBLEScan() {
            try {

                // Idempotent: a scan already running is left alone, and the method reports true.
                if (!_isBLEScanning) {

                    BluetoothLeScanner scanner = _bluetoothAdapter.getBluetoothLeScanner();

                    ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    // Low-latency mode with no report delay delivers each advertisement to the
                    // callback as it arrives, instead of batching.
                    scanSettingsBuilder.setReportDelay(0);

                    ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
                    // Manufacturer data with an empty byte array matches any payload under
                    // BT_MFCR_ID, so only devices advertising that manufacturer ID are reported.
                    scanFilterBuilder.setManufacturerData(BT_MFCR_ID, new byte[]{});

                    List<ScanFilter> scanFilters = Collections.singletonList(scanFilterBuilder.build());

                    scanner.startScan(scanFilters, scanSettingsBuilder.build(), _bleScanCallback);

                    _isBLEScanning = true;
                }

            } catch (Exception ex) {
                System.out.println("startBLEScan() Exception: " + ex.toString());
            }

            // False when the scanner call threw, for example when getBluetoothLeScanner returned
            // null.
            return _isBLEScanning;
        }

        /***
         * Stop BLE Scan for Scan Window
         */
        private void stopBLEScan() {
            try {

                if (_isBLEScanning) {
                    _bluetoothAdapter.getBluetoothLeScanner().stopScan(_bleScanCallback);
                }

            } catch (Exception ex) {
                System.out.println("stopBLEScan() Exception: " + ex.toString());
            }

            // The flag is cleared even if stopScan threw, so the next startBLEScan tries a fresh
            // scan.
            _isBLEScanning = false;
        }

        /***
         * Starts the GATT connection to the Connect device; service discovery follows in the GATT callback.
         */
        private boolean bleStartConnection(String address)
        {
            boolean bReturn = false;

            try
            {
                // getRemoteDevice rejects a malformed address with an exception, which makes this
                // return false.
                _bluetoothDevice = _bluetoothAdapter.getRemoteDevice(address);
                // autoConnect false asks for a direct connection now. Progress arrives in
                // _gattCallback, not here.
                _bluetoothGatt = _bluetoothDevice.connectGatt(_context, false, _gattCallback);

                bReturn = true;
            }
            catch( Exception ex )
            {
                System.out.println("bleStartConnection() Exception: " + ex.toString());
            }

            return bReturn;
        }

        /***
         * Closes the GATT connection and returns the state machine to idle.
         */
        private void bleDisconnect() {

            if (_bluetoothGatt != null) {
                // close() releases the GATT client. The field keeps the closed object until the
                // next connection replaces it.
                _bluetoothGatt.close();
            }

            _bluetoothDevice = null;
            // Every BLE exit path, success or timeout, goes through here back to idle.
            setStateMachine(STATEMACHINE_IDLE);
        }

        private boolean downloadConnections() {

            boolean bReturn = false;

            try {

                // Does nothing outside CONNECTED, so a stale call cannot send the command in
                // another state.
                if (_machineState == STATEMACHINE_BLE_CONNECTED) {

                    // Resetting the buffer makes the next notification be parsed as a first chunk
                    // carrying the length header.
                    _bleReceiveBuffer = null;
                    _bleReceiveBufferPos = 0;

                    byte[] connectionsRequest = new byte[] {
                            (byte) 0x01,
                            (byte) 0x00,
                            (byte) 0x02 };

                    // Returns true as soon as the write is queued; the write's own result is not
                    // checked.
                    _rxCharacteristic.setValue(connectionsRequest);
                    _bluetoothGatt.writeCharacteristic(_rxCharacteristic);

                    bReturn = true;
                }
            } catch (Exception ex) {
                System.out.println("downloadConnections() Exception: " + ex.toString());
            }

            return bReturn;
        }

        private void clearConnections() {
            // Sent only after a successful upload, so device records are never cleared before they
            // have reached the API.
            if (_machineState == STATEMACHINE_API_CONNECTIONS_UPLOADED) {

                byte[] connectionsRequest = new byte[] {
                        (byte) 0x01,
                        (byte) 0x00,
                        (byte) 0x03 };

                _rxCharacteristic.setValue(connectionsRequest);
                _bluetoothGatt.writeCharacteristic(_rxCharacteristic);
            }
        }

        /**
         * Also zeroes the download count, which the upload success callback reports to the
         * listener.
         */
        private void resetReceiveBuffer() {
            _bleReceiveBuffer = null;
            _bleReceiveBufferPos = 0;
            _bleDownloadCount = 0;
        }

        /***
         * Custom class for interfacing with Click2Connect Cloud API
         */
        private class __apiConnections extends AsyncTask<Void, Void, Integer> {

            private String _url;
            private String _userID;
            private String _userToken;
            private String _connections;
            private APIListener _listener;

            public __apiConnections(String url, String userID, String userToken, String connections )
            {
                _url = url;
                _userID = userID;
                _userToken = userToken;
                _connections = connections;
            }

            public void setListener( APIListener listener )
            {
                _listener = listener;
            }

            @Override
            protected Integer doInBackground(Void... urls) {

                // Stays 0 when any step throws, so onPostExecute reports "response code 0".
                int responseCode = 0;
                String jsonInputString = _connections;

                try {

                    URL apiURL = new URL(_url);
                    // The connection is wrapped for Firebase Performance monitoring, then cast
                    // back to HttpURLConnection.
                    HttpURLConnection httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(apiURL.openConnection());

                    httpConnection.setConnectTimeout(TIMEOUT_INTERVAL_API_CONNECT);
                    httpConnection.setReadTimeout(TIMEOUT_INTERVAL_API_REQUEST);
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpConnection.setRequestProperty("X-Thing-Id", _userID);
                    httpConnection.setRequestProperty("X-Click-To-Connect-Id", _userToken);
                    httpConnection.setRequestMethod("POST");
                    // Marks the request active and stamps its start just before sending. The stamp
                    // blocks this URL for 30 s unless the response succeeds.
                    _isAPIRequestActive = true;
                    _lastAPIError.put(_url, System.currentTimeMillis());

                    try (OutputStream os = httpConnection.getOutputStream()) {
                        byte[] input = jsonInputString.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }

                    responseCode = httpConnection.getResponseCode();

                } catch (Exception ignored) {
                }

                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {

                // Only 200 and 204 count as success; anything else, 0 included, is reported as a
                // failure with the code in the message.
                if ((responseCode != HttpsURLConnection.HTTP_OK)&&(responseCode != HttpsURLConnection.HTTP_NO_CONTENT))
                {
                    if (_listener != null) {
                        _listener.onAPIComplete(CONNECT_API_CONNECT, false, String.format("Upload Connections failed with response code %d", responseCode));
                    }
                }
                else
                {
                    if (_listener != null) {
                        _listener.onAPIComplete(CONNECT_API_CONNECT, true, responseCode);
                    }
                }

            }
        }

        /***
         * Custom class for interfacing with Click2Connect Cloud API
         */
        private class __apiDeviceSpecs extends AsyncTask<Void, Void, Integer> {

            private String _url;
            private String _userID;
            private String _userToken;
            private String _connections;

            public __apiDeviceSpecs(String url, String userID, String userToken )
            {
                _url = url;
                _userID = userID;
                _userToken = userToken;
            }

            @Override
            protected Integer doInBackground(Void... urls) {

                int responseCode = 0;
                // The SDK level is written as a bare JSON number; the manufacturer and model are
                // inserted into quotes as they are.
                String jsonInputString = String.format("{\"os\":\"%s\",\"version\":%s,\"manufacturer\":\"%s\",\"model\":\"%s\"}", "Android", Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);

                try {

                    URL apiURL = new URL(_url);
                    HttpURLConnection httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(apiURL.openConnection());

                    httpConnection.setConnectTimeout(TIMEOUT_INTERVAL_API_CONNECT);
                    httpConnection.setReadTimeout(TIMEOUT_INTERVAL_API_REQUEST);
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpConnection.setRequestProperty("X-Thing-Id", _userID);
                    httpConnection.setRequestProperty("X-Click-To-Connect-Id", _userToken);
                    // This task never touches _isAPIRequestActive or _lastAPIError, so it does not
                    // block or get blocked by other requests.
                    httpConnection.setRequestMethod("PATCH");

                    try (OutputStream os = httpConnection.getOutputStream()) {
                        byte[] input = jsonInputString.getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }

                    responseCode = httpConnection.getResponseCode();

                } catch (Exception ignored) {
                }

                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                System.out.println("ConnectSDK SmartBadgeConnector Post Device Specs " + ((responseCode == HttpsURLConnection.HTTP_OK)||(responseCode == HttpsURLConnection.HTTP_NO_CONTENT) ? "Successful" : "Failed") );
            }
        }


        /***
         * Custom class for interfacing with Click2Connect Cloud API
         */
        private class __apiRFSamples extends AsyncTask<Void, Void, Integer> {

            private String              _url;
            private String              _userID;
            private String              _userToken;
            private APIListener         _listener;
            private rfSampleBatches     _samples;

            public __apiRFSamples(String url, String userID, String userToken, rfSampleBatches samples )
            {
                _url = url;
                _userID = userID;
                _userToken = userToken;
                _samples = samples;
            }

            public void setListener( APIListener listener )
            {
                _listener = listener;
            }

            @Override
            protected Integer doInBackground(Void... urls) {

                int responseCode = 0;

                try {

                    URL apiURL = new URL(_url);
                    HttpURLConnection httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(apiURL.openConnection());

                    httpConnection.setConnectTimeout(TIMEOUT_INTERVAL_API_CONNECT);
                    httpConnection.setReadTimeout(TIMEOUT_INTERVAL_API_REQUEST);
                    httpConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    httpConnection.setRequestProperty("X-Thing-Id", _userID);
                    httpConnection.setRequestProperty("X-Click-To-Connect-Id", _userToken);
                    httpConnection.setRequestMethod("POST");
                    // Same single-flight marking as the connections upload; the flag is cleared in
                    // onAPIComplete.
                    _isAPIRequestActive = true;
                    _lastAPIError.put(_url, System.currentTimeMillis());

                    try (OutputStream os = httpConnection.getOutputStream()) {
                        // Serialized on the background thread from the shared transmitting list
                        // object, the same instance the connector keeps using.
                        byte[] input = _samples.toJSON().getBytes("utf-8");
                        os.write(input, 0, input.length);
                    }

                    responseCode = httpConnection.getResponseCode();

                } catch (Exception ignored) {
                }

                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                if ((responseCode == HttpsURLConnection.HTTP_NO_CONTENT)||(responseCode == HttpsURLConnection.HTTP_OK)) {
                    if (_listener != null) {
                        _listener.onAPIComplete(CONNECT_API_RFSAMPLES, true, responseCode);
                    }
                } else {
                    if (_listener != null) {
                        _listener.onAPIComplete(CONNECT_API_RFSAMPLES, false, String.format("Upload RFSamples failed with response code %d", responseCode));
                    }
                }
            }

        }


        private class __networkCheck extends AsyncTask<Void, Void, Boolean>
        {

            private String _url;
            private APIListener _listener;

            public __networkCheck( String url )
            {
                _url = url;
            }

            public void setListener( APIListener listener )
            {
                _listener = listener;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean bReturn = false;

                try
                {
                    // The tracked host entry is index 0 of the URL table, which is what
                    // onAPIComplete later removes on success.
                    _isAPIRequestActive = true;
                    _lastAPIError.put(_url, System.currentTimeMillis());
                    // A lookup that fails throws UnknownHostException and leaves the result false;
                    // a lookup that returns yields true.
                    bReturn = !InetAddress.getByName(_url).equals("");
                }
                catch(Exception ignored)
                {
                }

                return bReturn;
            }

            @Override
            protected void onPostExecute(Boolean success) {

                if (_listener != null) {
                    // The null response means a failed lookup is never forwarded to the client's
                    // onError.
                    _listener.onAPIComplete(CONNECT_NETWORK_CHECK, success, null);
                }
            }
        }

        /***
         * Custom class for interfacing with Click2Connect Cloud API
         */
        private class __apiLogin extends AsyncTask<Void, Void, JSONObject> {

            private String _url;
            private String _userID;
            private String _userToken;
            private APIListener _listener;

            public __apiLogin(String url, String userID, String userToken )
            {
                _url = url;
                _userID = userID;
                _userToken = userToken;
            }

            public void setListener( APIListener listener )
            {
                _listener = listener;
            }

            @Override
            protected JSONObject doInBackground(Void... urls) {

                JSONObject jsonResponse = null;
                StringBuffer response = new StringBuffer();
                BufferedReader httpReader = null;

                try {

                    URL apiURL = new URL(_url);
                    // No method or body is set, so this is a GET that carries the credentials only
                    // in the two headers.
                    URLConnection httpConnection = (URLConnection) FirebasePerfUrlConnection.instrument(apiURL.openConnection());
                    httpConnection.setConnectTimeout(TIMEOUT_INTERVAL_API_CONNECT);
                    httpConnection.setReadTimeout(TIMEOUT_INTERVAL_API_REQUEST);
                    httpConnection.setRequestProperty("X-Thing-Id", _userID);
                    httpConnection.setRequestProperty("X-Click-To-Connect-Id", _userToken);
                    _isAPIRequestActive = true;
                    _lastAPIError.put(_url, System.currentTimeMillis());

                    // Lines are joined without separators, which is enough for a JSON body. Any
                    // failure, including an error status, leaves the response null.
                    httpReader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    String inputLine;

                    while ((inputLine = httpReader.readLine()) != null) {
                        response.append(inputLine);
                    }

                    jsonResponse = new JSONObject(response.toString());

                } catch (Exception ignored) {

                } finally {
                    if (httpReader != null)
                    {
                        try
                        {
                            httpReader.close();
                        }
                        catch( IOException ignored )
                        {
                        }
                    }
                }

                return jsonResponse;
            }

            @Override
            protected void onPostExecute(JSONObject response) {

                Boolean bReturn = false;

                if (response != null) {
                    try {
                        // Login counts as successful only when the response holds a non-empty
                        // beacons array; a missing array is caught and reported as failure.
                        bReturn = response.getJSONArray("beacons").length() > 0;
                    } catch (JSONException ignored) {
                    }
                }

                if (bReturn)
                {
                    if (_listener != null) {
                        _listener.onAPIComplete(CONNECT_API_LOGIN, true, response);
                    }
                }
                else
                {
                    if (_listener != null) {
                        _listener.onAPIComplete(CONNECT_API_LOGIN, false, String.format("Login failed for account %s", _userID));
                    }
                }
            }
        }

        private ScanCallback _bleScanCallback = new ScanCallback()
        {

            @Override
            public void onScanResult(int callbackType, final ScanResult result)
            {
                try
                {
                    // Associated devices are candidates for downloading connections; every other
                    // result feeds RF sampling.
                    if ( _associatedBeacons.containsKey(result.getDevice().getAddress()) )
                    {
                        // Discovery is skipped while a tracked request is active or the upload URL
                        // is within its 30 s block, so a download starts only when an upload could
                        // follow.
                        if (isRequestAvailable(_apiURLs[CONNECT_API_CONNECT]))
                        {
                            // Borrows the receive buffer for the advertisement payload;
                            // downloadConnections and the idle state reset it before a transfer.
                            _bleReceiveBuffer = result.getScanRecord().getManufacturerSpecificData(BT_MFCR_ID);
                            // The payload length must match the protocol. Example: in version 2 a
                            // 10-byte payload with 0x03 at index 2 gives three pending
                            // connections; the 0xFF mask makes 0x80 read as 128 rather than -128.
                            if ((_bleReceiveBuffer != null) && (_bleReceiveBuffer.length == (_protocolVersion == 2 ? CONNECT_ADVERTISEMENT_v2_LENGTH : CONNECT_ADVERTISEMENT_LENGTH)))
                            {
                                int connectionCount = _bleReceiveBuffer[_protocolVersion == 2 ? CONNECT_ADVERTISEMENT_v2_CONNECTION_COUNT_POS : CONNECT_ADVERTISEMENT_CONNECTION_COUNT_POS] & 0xFF;

                                if (connectionCount > 0)
                                {
                                    // DISCOVERED has a zero deadline, so the runnable stops the
                                    // scan and connects on its next tick.
                                    _activeBeacon = result.getDevice().getAddress();
                                    setStateMachine(STATEMACHINE_BLE_DISCOVERED);
                                }
                            }
                        }
                    }
                    else
                    {
                        if (_rfScanEnabled)
                        {
                            // A batch rolls over only when a non-associated result arrives after
                            // the deadline, so batches can run longer than the interval when
                            // results are sparse. Empty batches are discarded, not queued.
                            if (System.currentTimeMillis() >= _rfScanNextBatch)
                            {
                                if (_activeRFScanBatch.getSampleCount() > 0)
                                {
                                    _queueingRFScanBatches.add(_activeRFScanBatch);
                                }

                                _activeRFScanBatch = new rfSampleBatch( _defaultBeacon, System.currentTimeMillis() );
                                _rfScanNextBatch = System.currentTimeMillis() + _rfScanBatchInterval;
                            }

                            // Only negative RSSI values are logged. addUpdateSample keeps one
                            // sample per device per batch, at its strongest reading.
                            if ((result.getRssi() < 0) && ((_rfScanFilter == RF_SCAN_FILTER_ALL) || (result.getScanRecord().getManufacturerSpecificData(BT_MFCR_ID) != null))) {
                                _activeRFScanBatch.addUpdateSample(result.getDevice().getAddress(), result.getRssi(), System.currentTimeMillis());
                            }
                        }
                    }
                }
                catch(Exception ex)
                {
                    System.out.println("ScanCallback().onScanResult() Exception: " + ex.toString());
                }

            }
        };


        private BluetoothGattCallback _gattCallback = new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                // Services are discovered as soon as the link is up. Disconnects are not handled
                // here; the state deadlines cover them.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    _bluetoothGatt.discoverServices();
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status)
            {
                // Notifications need both the local setCharacteristicNotification call and the
                // CCCD descriptor write to the device.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService connectService = gatt.getService(BT_GATT_SERVICE_UUID);
                    _rxCharacteristic = connectService.getCharacteristic(BT_RX_CHARACTERISTIC_UUID);
                    _txCharacteristic = connectService.getCharacteristic(BT_TX_CHARACTERISTIC_UUID);

                    _bluetoothGatt.setCharacteristicNotification(_txCharacteristic, true);
                    _cccdDescriptor = _txCharacteristic.getDescriptor(BT_CCCD_DESCRIPTOR_UUID);
                    _cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    _bluetoothGatt.writeDescriptor(_cccdDescriptor);

                    // CONNECTED has a zero deadline, so the runnable issues the download request
                    // on its next tick.
                    setStateMachine(STATEMACHINE_BLE_CONNECTED);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                // Each completed command write is followed by a read request on the TX
                // characteristic.
                _bluetoothGatt.readCharacteristic(_txCharacteristic);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                // Runs on a Bluetooth callback thread, not the handler's looper. Responses can
                // span several notifications and are reassembled into _bleReceiveBuffer.
                byte[] this_bytes = characteristic.getValue();

                hexDump("On Data Received", this_bytes);

                // hexDump above tolerates a null array because it catches its own exception.
                if (this_bytes == null)
                {
                    return;
                }

                if (_bleReceiveBuffer == null)
                {
                    // The first chunk starts with a 3 byte header holding the little-endian total length
                    if (this_bytes.length < 3)
                    {
                        return;
                    }

                    // The first two bytes form a little-endian length, read through a big-endian
                    // ByteBuffer by swapping them. Example: 0x17 0x00 gives 23, so the buffer
                    // holds 22 bytes, two 11-byte version 2 records. Values of 0x8000 and above
                    // read as negative and are rejected.
                    short totalBytes = ByteBuffer.wrap(new byte[]{this_bytes[1], this_bytes[0]}).getShort();
                    if (totalBytes < 1)
                    {
                        return;
                    }

                    _bleReceiveBuffer = new byte[totalBytes-1];
                    _bleReceiveBufferPos = 0;

                    // The header's 3 bytes are skipped, and the copy is clamped to the buffer
                    // size.
                    int copyLength = Math.min(this_bytes.length-3, _bleReceiveBuffer.length - _bleReceiveBufferPos);
                    System.arraycopy(this_bytes, 3, _bleReceiveBuffer, _bleReceiveBufferPos, copyLength);
                    _bleReceiveBufferPos += copyLength;
                }
                else
                {
                    // Later chunks are appended whole; bytes beyond the declared length are
                    // dropped.
                    int copyLength = Math.max(0, Math.min(this_bytes.length, _bleReceiveBuffer.length - _bleReceiveBufferPos));
                    System.arraycopy(this_bytes, 0, _bleReceiveBuffer, _bleReceiveBufferPos, copyLength);
                    _bleReceiveBufferPos += copyLength;
                }

                // The response is complete once the declared length is filled; until then each
                // notification only appends.
                if (_bleReceiveBufferPos >= _bleReceiveBuffer.length)
                {
                    long currentTimestamp = System.currentTimeMillis();

                    hexDump("On Response Received", _bleReceiveBuffer);
                    // Trailing bytes that do not fill a record are ignored. Example: 25 bytes at
                    // 11 per record give 2 records.
                    _bleDownloadCount = _bleReceiveBuffer.length / (_protocolVersion == 2 ? CONNECT_CONNECTION_v2_LENGTH : CONNECT_CONNECTION_LENGTH);

                    StringBuilder jsonBeaconLog = new StringBuilder();
                    jsonBeaconLog.append("[");

                    int bufferPos = 0;

                    for (int i=0; i<_bleDownloadCount; i++)
                    {
                        // Version 2 records start with a type byte; version 1 records have none
                        // and are treated as type 0x01.
                        byte connectionType = _protocolVersion == 2 ? _bleReceiveBuffer[bufferPos] : 0x01;
                        String jsonConectionType = Byte.toString(connectionType);

                        int pos = (_protocolVersion == 2 ? 1 : 0);
                        // Four little-endian bytes give an age in seconds, and connectedAt = now -
                        // seconds * 1000. Example: 3C 00 00 00 is 60, so 60000 ms before now. The
                        // multiplication is int arithmetic, so ages above 2147483 seconds overflow
                        // before the subtraction.
                        String jsonConnectionAge = String.valueOf(currentTimestamp - ByteBuffer.wrap(new byte[]{_bleReceiveBuffer[pos+3+bufferPos], _bleReceiveBuffer[pos+2+bufferPos], _bleReceiveBuffer[pos+1+bufferPos], _bleReceiveBuffer[pos+0+bufferPos]}).getInt() * 1000);
                        // The peer MAC is stored in reverse byte order and printed as 12
                        // upper-case hex digits without colons; %02X prints negative bytes as
                        // their unsigned value.
                        String jsonMacAddress = String.format("%02X%02X%02X%02X%02X%02X", _bleReceiveBuffer[pos+9+bufferPos], _bleReceiveBuffer[pos+8+bufferPos], _bleReceiveBuffer[pos+7+bufferPos], _bleReceiveBuffer[pos+6+bufferPos], _bleReceiveBuffer[pos+5+bufferPos], _bleReceiveBuffer[pos+4+bufferPos] );

                        System.out.println(String.format("Downloaded Connection from %s with %s (Type = %s, Age = %s)", _activeBeacon, jsonMacAddress, jsonConectionType, ByteBuffer.wrap(new byte[]{_bleReceiveBuffer[pos+3+bufferPos], _bleReceiveBuffer[pos+2+bufferPos], _bleReceiveBuffer[pos+1+bufferPos], _bleReceiveBuffer[pos+0+bufferPos]}).getInt() ));

                        if (jsonBeaconLog.length() > 1) {
                            jsonBeaconLog.append(",");
                        }

                        // Each record becomes a JSON object from the active beacon, without
                        // colons, to the peer MAC. Only type 0x02 maps to "double-click"; every
                        // other type is sent as "single-click".
                        jsonBeaconLog.append(String.format("{\"fromMacAddress\": \"%s\",\"toMacAddress\": \"%s\",\"action\": \"%s\",\"connectedAt\": %s}", _activeBeacon.replaceAll(":","").toUpperCase(), jsonMacAddress, jsonConectionType.equals(Byte.toString(CONNECT_CONNECTION_TYPE_DOUBLECLICK)) ? "double-click" : "single-click",  jsonConnectionAge));
                        bufferPos += (_protocolVersion == 2 ? CONNECT_CONNECTION_v2_LENGTH : CONNECT_CONNECTION_LENGTH);
                    }

                    jsonBeaconLog.append("]");

                    // The upload starts only while still in DOWNLOADING; if the runnable already
                    // timed out to idle, the parsed records are discarded.
                    if (_machineState == STATEMACHINE_BLE_DOWNLOADING) {
                        setStateMachine(STATEMACHINE_API_CONNECTIONS_UPLOADING);
                        System.out.println(String.format("ConnectSDK SmartBadgeConnector Upload %d Connections --> %s", _bleDownloadCount, _apiURLs[CONNECT_API_CONNECT]));

                        __apiConnections apiConnections = new __apiConnections(_apiURLs[CONNECT_API_CONNECT], _userID, _userToken, jsonBeaconLog.toString() );
                        apiConnections.setListener(_apiListener);
                        apiConnections.execute();
                    }
                }
            }
        };

        private class rfSampleBatches
        {
            /**
             * Public so postRFSamples and the success handler can hand the whole list to addRange.
             */
            public ArrayList<rfSampleBatch>                 Samples;

            public rfSampleBatches() {
                Samples = new ArrayList<>();
            }

            public void add( rfSampleBatch batch )
            {
                Samples.add(batch);
            }

            /**
             * Appends after existing batches, keeping the older ones first.
             */
            public void addRange( ArrayList<rfSampleBatch> batches )
            {
                Samples.addAll(batches);
            }

            public void clear() {
                Samples.clear();
            }

            public int size()
            {
                return Samples.size();
            }

            /**
             * Adds up the distinct devices per batch; a device seen in two batches counts twice.
             */
            public int getTotalSampleCount()
            {
                return Samples.stream().mapToInt(batch -> batch.getSampleCount()).sum();
            }

            /**
             * Empty when there are no batches; the storage writer then skips writing.
             */
            public OptionalLong getFirstBatchTimestamp()
            {
                return Samples.stream().mapToLong(s -> s.BatchTimestamp).min();
            }

            /**
             * Produces a JSON array of batch objects, "[]" for no batches; loadFromJSON reads the
             * same field names back.
             */
            public String toJSON()
            {
                StringBuilder json = new StringBuilder();

                for (rfSampleBatch batch : Samples)
                {
                    if (json.length() > 0) { json.append(","); }
                    json.append(batch.toJSON());
                }

                return String.format("[%s]", json );
            }

            /**
             * A malformed entry stops loading there and keeps the batches already added. Addresses
             * come back without colons because toJSON strips them.
             */
            public void loadFromJSON( String json )
            {
                try {

                    JSONArray jsonArray = new JSONArray(json);

                    for (int i = 0; i < jsonArray.length(); i++) {

                        rfSampleBatch batch = new rfSampleBatch(jsonArray.getJSONObject(i).getString("HostAddress"), jsonArray.getJSONObject(i).getLong("BatchTimestamp"));

                        JSONArray samplesArray = jsonArray.getJSONObject(i).getJSONArray("Samples");

                        for (int j = 0; j < samplesArray.length(); j++) {
                            batch.addUpdateSample(
                                    samplesArray.getJSONObject(j).getString("DeviceAddress"),
                                    samplesArray.getJSONObject(j).getInt("RSS"),
                                    samplesArray.getJSONObject(j).getLong("Timestamp")
                            );
                        }

                        add(batch);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private class rfSampleBatch {

            /**
             * Samples are keyed by device address, one entry per device per batch.
             */
            public String                   HostAddress;
            public Long                     BatchTimestamp;
            public Map<String, rfSample>   Samples;

            public rfSampleBatch( String hostAddress, Long batchTimestamp )
            {
                HostAddress = hostAddress;
                BatchTimestamp = batchTimestamp;
                Samples = new Hashtable<>();
            }

            public int getSampleCount()
            {
                return Samples.size();
            }

            public void addUpdateSample( String deviceAddress, int rss, Long timestamp )
            {
                // Keeps the strongest reading and its time. Example: -60 replaces -70 because -60
                // >= -70, an equal value refreshes the timestamp, and -80 is ignored.
                if (Samples.containsKey(deviceAddress)) {
                    if (rss >= Samples.get(deviceAddress).RSS) {
                        Samples.get(deviceAddress).RSS = rss;
                        Samples.get(deviceAddress).Timestamp = timestamp;
                    }
                } else {
                    Samples.put(deviceAddress, new rfSample(deviceAddress, rss, timestamp));
                }
            }

            public String toJSON()
            {
                final StringBuilder sampleJson = new StringBuilder();

                for (rfSample sample : Samples.values())
                {
                    if (sampleJson.length() > 0) { sampleJson.append(","); }
                    sampleJson.append(sample.toJSON());
                }

                // The host address is written upper-case without colons; the timestamp is raw
                // epoch ms.
                return String.format("{\"HostAddress\":\"%s\",\"BatchTimestamp\":%s,\"Samples\":[%s]}", HostAddress.replaceAll(":", "").toUpperCase(), BatchTimestamp, sampleJson);
            }
        }

        private class rfSample {
            public String DeviceAddress;
            int   RSS;
            public Long Timestamp;

            public rfSample( String deviceAddress, int rss, Long timestamp )
            {
                DeviceAddress = deviceAddress;
                RSS = rss;
                Timestamp = timestamp;
            }

            public String toJSON()
            {
                // The device address is normalized the same way as the host address.
                return String.format("{\"DeviceAddress\":\"%s\",\"RSS\":%s,\"Timestamp\":%s}", DeviceAddress.replaceAll(":", "").toUpperCase(), RSS, Timestamp);
            }
        }

        /**
         * Writes each byte as 0x%02X after the label. A null array throws inside the try and only
         * an exception line is printed.
         */
        private void hexDump(String textToDump, byte[] bArray) {
            try {

                StringBuilder bBuffer = new StringBuilder();
                bBuffer.append(String.format("%s: ", textToDump));

                for (byte b : bArray) {
                    bBuffer.append(String.format("0x%02X ", b));
                }

                System.out.println(bBuffer.toString());

            } catch (Exception ex) {
                System.out.println("hexDump() Exception: " + ex.toString());
            }
        }

        private boolean hasStoragePermissions()
        {
            boolean bReturn = false;

            try
            {
                // Storage is usable only when the flag is on and external storage is mounted; with
                // the flag off the method returns false without touching the disk.
                boolean bFolderCreated = _useStorage && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (bFolderCreated)
                {
                    File directory = new File(getScanBatchesStorageDirectory());

                    if (!directory.isDirectory()) {
                        // Creates the directory when it is missing; a failed mkdirs ends the probe
                        // with false.
                        bFolderCreated = directory.mkdirs();
                    }

                    if (bFolderCreated) {
                        bFolderCreated = isStorageIsAvailable();
                    }

                    if (bFolderCreated) {

                        File testFile = new File(getScanBatchesStorageDirectory(), "storage_test");
                        // A probe file must be writable for storage to count as usable. It is
                        // deleted only after a successful write.
                        bReturn = writeToStorage(testFile, (new Date()).toString(), true);

                        if (bReturn) { testFile.delete(); }
                    }
                }
                else
                {
                    bReturn = bFolderCreated;
                }
            }
            catch(Exception ex)
            {
                System.out.println(ex.getMessage());
            }

            return bReturn;
        }

        private String getScanBatchesStorageDirectory()
        {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            return path + STORAGE_DIRECTORY;
        }

        private boolean isStorageIsAvailable()
        {
            boolean pbReturn = false;

            try
            {
                Float freeSpace = (float) Environment.getExternalStorageDirectory().getFreeSpace();
                Float totalSpace = (float) Environment.getExternalStorageDirectory().getTotalSpace();

                // The free fraction must exceed 0.1. Example: 8 of 64 units free is 0.125 and
                // passes, 6 of 64 is about 0.094 and fails.
                pbReturn = ((freeSpace/totalSpace) > MINIMUM_AVAILABLE_STORAGE_SPACE);
            }
            catch( Exception ignored )
            {
            }

            return pbReturn;
        }

        private int batchesInStorage()
        {
            int pnReturn = 0;

            try
            {
                File storageDirectory = new File(getScanBatchesStorageDirectory());
                // listFiles returns null for a missing directory; the exception is caught and the
                // count is 0.
                pnReturn = storageDirectory.listFiles().length;
            }
            catch( Exception ignored )
            {
            }

            return pnReturn;
        }

        private rfSampleBatches getBatchFromStorage( Boolean deleteAfterLoad )
        {
            File batchFile = null;
            rfSampleBatches pgReturn = new rfSampleBatches();

            try
            {
                File[] batchFiles = new File(getScanBatchesStorageDirectory()).listFiles();
                // Loads the first entry listFiles returns; File.listFiles guarantees no order.
                batchFile = batchFiles[0];
                String filePath = getScanBatchesStorageDirectory() + "/" + batchFile.getName();

                System.out.println(String.format("ConnectSDK SmartBadgeConnector %d RFBatches In Storage...Loading %s", batchesInStorage(), filePath ));

                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(filePath));

                String line;

                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                pgReturn.loadFromJSON(sb.toString());
            }
            catch( Exception ignored )
            {
            }
            finally
            {
                // With deleteAfterLoad set, the chosen file is deleted whether or not reading and
                // parsing succeeded.
                if ((deleteAfterLoad)&&(batchFile != null))
                {
                    batchFile.delete();
                }
            }

            return pgReturn;
        }

        /**
         * Returns false when the file cannot be created or written.
         */
        private boolean writeToStorage(File file, String content, boolean overwriteIfExists ) {

            boolean bReturn = false;

            try {

                // Deletes an existing file first only when overwriting is requested.
                if ((overwriteIfExists)&&(file.exists()))
                {
                    file.delete();
                }

                // An existing file is still opened with FileWriter, which truncates it, so its old
                // content is replaced either way.
                if (file.exists()) {
                    bReturn = true;
                } else {
                    bReturn = file.createNewFile();
                }

                if (bReturn) {
                    FileWriter writer = new FileWriter(file);
                    writer.append(content);
                    writer.flush();
                    writer.close();
                }

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                bReturn = false;
            }

            return bReturn;
        }

    }


    /***
     * Primary Service for SDK used to Retain Scanning in Background Depending on Mode
     */
    public static class ConnectSDKService extends Service
    {
        /**
         * The channel ID is used both to create the notification channel and to build the
         * foreground notification.
         */
        private final String NOTIFICATION_CHANNEL_ID = "com.connectsat.connectsdk";
        /**
         * The watchdog first runs 5 minutes after the service enters the foreground, then every 60
         * s.
         */
        private final int EVENT_WINDOW_WATCHDOG_START_TIMEOUT = 5 * 60000;
        private final int EVENT_WINDOW_WATCHDOG_INTERVAL_MS = 60000;

        private final IBinder _binder = new ConnectBinder();
        /**
         * Timer runs its tasks on its own thread; onDestroy cancels it.
         */
        private Timer _eventWatchdog = new Timer();
        /**
         * Incremented by each onServiceConnected and decremented by ConnectSDK.stop() and
         * onTaskRemoved, never below zero.
         */
        private int _clientCount = 0;
        private smartBadgeConnector _smartBadgeConnector = null;

        public ConnectSDKService()
        {
            super();
        }

        public int getClientCount()
        {
            return _clientCount;
        }

        public int clientConnected()
        {
            _clientCount++;
            return _clientCount;
        }

        public int clientDisconnected()
        {
            if (_clientCount > 0) {
                _clientCount--;
            }

            return _clientCount;
        }


        /***
         * Allow clients to bind to the SDK - for Client SDK Version
         */
        public class ConnectBinder extends Binder
        {
            /**
             * Package-private accessor; ConnectSDK reaches it through the same-process binder.
             */
            ConnectSDKService getService() {
                return ConnectSDKService.this;
            }
        }

        public smartBadgeConnector getConnector()
        {
            return _smartBadgeConnector;
        }

        /**
         * Creates the connector run by the service.
         */
        @Override
        public void onCreate()
        {
            System.out.println("ConnectSDK ForegroundService onCreate()");

            // One connector per service instance, so repeated onStartCommand calls reconfigure the
            // same loop instead of creating another.
            _smartBadgeConnector = new smartBadgeConnector();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            System.out.println("ConnectSDK ForegroundService onStartCommand()");

            // START_REDELIVER_INTENT means a restart after the process was killed delivers the
            // last intent again, so these extras remain available.
            String userID = intent.getStringExtra(PREFERENCES_KEY_USER_ID);
            String userToken = intent.getStringExtra(PREFERENCES_KEY_USER_TOKEN);
            int runMode = intent.getIntExtra(PREFERENCES_KEY_RUN_MODE, SDK_RUN_AS_FOREGROUND_SERVICE);

            int endPoint = intent.getIntExtra(PREFERENCES_KEY_ENDPOINT, API_ENDPOINT_PRODUCTION);
            _smartBadgeConnector.setAPIEndpoint(endPoint);

            String overrideMAC = intent.getStringExtra(PREFERENCES_KEY_OVERRIDE_MAC);

            // Same override rule as the in-process path: an empty or rejected MAC clears any
            // earlier override.
            if ((TextUtils.isEmpty(overrideMAC)) || (!_smartBadgeConnector.overrideConnectMACAddress(overrideMAC)))
            {
                _smartBadgeConnector.clearConnectMACAddressOverride();
            }

            _smartBadgeConnector.setUseOfEventDates(intent.getBooleanExtra(PREFERENCES_KEY_USE_EVENT_DATES, DEFAULT_USE_EVENT_DATES));
            _smartBadgeConnector.setUseOfStorage(intent.getBooleanExtra(PREFERENCES_KEY_USE_STORAGE, DEFAULT_USE_STORAGE));

            // With unchanged credentials a repeated command keeps the running loop; different
            // credentials restart it.
            _smartBadgeConnector.start(this, userID, userToken);

            // Foreground setup happens only while the service is not yet in the foreground, so the
            // notification and the watchdog are set up once per service instance.
            if (!getIsServiceRunning(this)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    // Creating a channel with an existing ID does not create a second channel.
                    NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SmartBadge Connector", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(chan);
                }

                // FLAG_IMMUTABLE meets the Android 12 requirement that every PendingIntent declare
                // its mutability.
                PendingIntent mainActivity = PendingIntent.getActivity(this, 0, new Intent(this, ConnectSDK.class), PendingIntent.FLAG_IMMUTABLE);
                Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID).setSmallIcon(R.drawable.push_icon).setContentIntent(mainActivity).build();

                // Meets the obligation created by startForegroundService in
                // ConnectSDK.startService.
                startForeground(1, notification);

                _eventWatchdog.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        System.out.println(String.format("ConnectSDK ForegroundService EventWatchdog.run() Event Window %s - %s (%s Connected Clients)", _smartBadgeConnector.getEventStart(), _smartBadgeConnector.getEventEnd(), _clientCount ));

                        // Same stop rule as ConnectSDK.stop(). Before any login the window is
                        // Long.MAX_VALUE to epoch, so an unbound service with no login stops
                        // itself at the first check after 5 minutes.
                        if ( (_clientCount <= 0)
                            && (_smartBadgeConnector.getUseOfEventDates())
                            && ((new Date().before(_smartBadgeConnector.getEventStart())) || (new Date().after(_smartBadgeConnector.getEventEnd()))) )
                        {
                            System.out.println("ConnectSDK ForegroundService EventWatchdog stopSelf()");
                            stopSelf();
                        }


                    }
                }, EVENT_WINDOW_WATCHDOG_START_TIMEOUT, EVENT_WINDOW_WATCHDOG_INTERVAL_MS);
            }

            // Asks the system to restart the service after it is killed and to redeliver the last
            // intent.
            return START_REDELIVER_INTENT;
        }

        @Override
        public IBinder onBind(Intent intent)
        {
            System.out.println("ConnectSDK ForegroundService onBind()");
            return _binder;
        }

        @Override
        public void onTaskRemoved(Intent rootIntent) {
            System.out.println("ConnectSDK ForegroundService onTaskRemoved()");

            // Removing the app's task counts as one client leaving, which lets the watchdog stop
            // the service outside the event window.
            clientDisconnected();
            super.onTaskRemoved(rootIntent);
        }

        @Override
        public boolean onUnbind(Intent intent) {
            System.out.println("ConnectSDK ForegroundService onUnbind()");

            return super.onUnbind(intent);
        }

        @Override
        public void onRebind(Intent intent) {
            System.out.println("ConnectSDK ForegroundService onRebind()");

            super.onRebind(intent);
        }

        @Override
        public void onDestroy()
        {
            System.out.println("ConnectSDK ForegroundService onDestroy()");

            // Cancels the watchdog, then stops the connector, which ends its loop and sends
            // onStopped to its listener.
            _eventWatchdog.cancel();

            if (_smartBadgeConnector != null) {
                _smartBadgeConnector.stop();
            }
        }
    }

    /***
     * Client Listener Interface for Callbacks on Scan Events
     */
    public interface ConnectListener {
        /**
         * The connector calls these mostly from the main thread; onConnected carries whether an
         * override MAC is active, and the two count callbacks fire after successful uploads.
         */
        void onStarted();
        void onStopped();
        void onConnected( Boolean isOverride );
        void onConnectionsDownloaded(int count);
        void onRFSamplesCollected( int sampleCount );
        void onError( Exception ex );
    }


    /***
     * Handles the asynchronous responses from the Click2Connect Cloud API calls
     */
    private interface APIListener
    {
        /**
         * serviceID is one of the CONNECT_* indices, used to pick the URL whose block is lifted on
         * success.
         */
        void onAPIComplete( int serviceID, boolean success, Object response );
    }

}
