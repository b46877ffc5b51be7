/*
 * Acts as the client for a remote HTTP API. It fetches surfaces, places, settings, beacons, device
 * status and a single string value as parsed objects, and uploads device records as JSON arrays.
 * Every request goes through executeGet or executePost, which first obtain an identity token
 * through getIdToken, then send it as a header, time the call and pass the response's time header
 * and the latency to TimeHandler. getIdToken signs in with a Cognito user pool on first use and
 * then polls sessionReady, which this class never sets itself. fetchSettings rewrites three flags
 * that later decide whether the upload methods send anything, so uploads run until settings turn
 * them off.
 */
package net.pelvevik.android.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Regions;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Beacon;
import net.pelvevik.android.core.modules.BeaconBatteryLevel;
import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.BeaconType;
import net.pelvevik.android.core.modules.BluetoothObservation;
import net.pelvevik.android.core.modules.LogLine;
import net.pelvevik.android.core.modules.Settings;
import net.pelvevik.android.core.modules.Step;
import net.pelvevik.android.core.modules.Surface;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerApi {
    private final Context context;

    private final String appKey;
    private final String userName;
    /**
     * Given to AuthenticationDetails together with userName in authenticate; it is
     * package-visible, unlike the other credentials.
     */
    final String password;
    private final TimeHandler timeHandler;
    private final PrefsStore idProvider;

    /**
     * These three flags start true and are changed only by a successful fetchSettings, so uploads
     * are sent before settings arrive or when they can't be fetched.
     */
    private boolean sendRawData = true;
    private boolean sendPositionData = true;
    private boolean sendBeaconBatteryLevel = true;
    /**
     * getIdToken polls this flag every 500 ms; nothing in this class sets it, so it changes only
     * through code holding this instance, such as the handler built below.
     */
    boolean sessionReady = false;
    /**
     * Returned by getIdToken and sent as a request header; this class never assigns it after
     * construction, so it stays null until set from elsewhere, and a null token makes every
     * request return null.
     */
    String idToken = null;

    /**
     * Content type attached to every POST body built in executePost.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get(BeaconLastSeen.decode(""));

    /**
     * Static, so every ServerApi instance shares one OkHttp client and its connection pool.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    private CognitoUser cognitoUser;
    /**
     * Built with this instance and passed both to initiateUserAuthentication and to getSession, so
     * both sign-in paths report to the same handler.
     */
    private final AuthenticationHandler authHandler = new AuthCallback(this);

    /**
     * Only stores its collaborators; no network or sign-in happens until the first request reaches
     * getIdToken.
     */
    ServerApi(Context context, String appKey, String userName, String password,
              TimeHandler timeHandler, PrefsStore idProvider) {
        this.context = context;
        this.appKey = appKey;
        this.userName = userName;
        this.password = password;
        this.timeHandler = timeHandler;
        this.idProvider = idProvider;
    }

    /**
     * Returns null when there is no token, when the response isn't HTTP 200 or has no body, or
     * when any entry fails to parse, so one bad entry discards the whole list; a 200 with an empty
     * array gives an empty list.
     */
    public List<Surface> fetchSurfaces() {
        try {
            Response response = executeGet(BeaconLastSeen.decode(""));

            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_OK &&
                    response.body() != null) {
                // The body is read completely into a string before the response is closed, because
                // a closed response body can no longer be read.
                String responseJsonString = response.body().string();

                JSONArray jsonArray = new JSONArray(responseJsonString);
                response.close();

                List<Surface> surfaceList = new ArrayList<>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    // This nested object and its two strings are required; getJSONObject and
                    // getString throw when they are missing, and the outer catch then turns the
                    // whole call into null.
                    JSONObject jsonSurface = jsonObject.getJSONObject(BeaconLastSeen.decode(""));
                    String surfaceId = jsonSurface.getString(BeaconLastSeen.decode(""));
                    String surfaceName = jsonSurface.getString(BeaconLastSeen.decode(""));

                    // Optional values arrive as strings inside nested objects and are converted
                    // with parseDouble or parseInt; a missing key gives the default after the
                    // colon, here 0, while a malformed number throws and ends in the catch.
                    double surfaceOriginLat = jsonObject.has(BeaconLastSeen.decode("")) ? Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : 0;
                    double surfaceOriginLng = jsonObject.has(BeaconLastSeen.decode("")) ? Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : 0;
                    String appKey = this.appKey;
                    Integer surfaceLevel = jsonObject.has(BeaconLastSeen.decode("")) ? Integer.parseInt(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    // Uses && so a missing key yields false without reading the nested object.
                    boolean isExit = jsonObject.has(BeaconLastSeen.decode("")) && jsonObject.getJSONObject(BeaconLastSeen.decode("")).getBoolean(BeaconLastSeen.decode(""));
                    // Pixel sizes default to 1 rather than 0 when absent, which keeps them usable
                    // as scale factors.
                    Double pixelLatSize = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : 1;
                    Double pixelLngSize = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : 1;
                    String url = jsonObject.has(BeaconLastSeen.decode("")) ?
                            jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode("")) : BeaconLastSeen.decode("");
                    // Height, width and the two corner points default to null when absent, so
                    // Surface has to accept missing geometry.
                    Integer height = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Integer.parseInt(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    Integer width = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Integer.parseInt(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    Double lat1 = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    Double lng1 = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    Double lat2 = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    Double lng2 = jsonObject.has(BeaconLastSeen.decode("")) ?
                            Double.parseDouble(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))) : null;
                    Surface surface = new Surface(surfaceId, surfaceName, surfaceOriginLat, surfaceOriginLng,
                            appKey, surfaceLevel, isExit, pixelLatSize, pixelLngSize, url,
                            height, width, lat1, lng1, lat2, lng2);

                    surfaceList.add(surface);
                }

                return surfaceList;
            } else {
                // A missing token also lands here, because executeGet returns null in that case
                // instead of throwing.
                Log.e(BeaconLastSeen.decode(""),
                        BeaconLastSeen.decode(""));
                if (response != null) {
                    response.close();
                }
                return null;
            }
        } catch (Exception ex) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""), ex);
            return null;
        }
    }

    /**
     * Unlike surfaces, the list is wrapped in an object under one key, and values are read with
     * getDouble and getInt, which throw when a key is missing; any such failure returns null for
     * the whole list.
     */
    public List<Waypoint> fetchPlaces() {
        try {
            Response response = executeGet(BeaconLastSeen.decode(""));

            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_OK &&
                    response.body() != null) {
                String responseJsonString = response.body().string();

                JSONObject responseObject = new JSONObject(responseJsonString);
                JSONArray jsonArray = responseObject.getJSONArray(BeaconLastSeen.decode(""));
                response.close();

                List<Waypoint> waypoints = new ArrayList<>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);

                    String waypointId = jsonObject.getString(BeaconLastSeen.decode(""));
                    String waypointName = jsonObject.getString(BeaconLastSeen.decode(""));
                    double lat = jsonObject.getDouble(BeaconLastSeen.decode(""));
                    double lng = jsonObject.getDouble(BeaconLastSeen.decode(""));
                    // The surface reference is read as an int here, while fetchSurfaces reads
                    // surface ids as strings.
                    int surfaceId = jsonObject.getInt(BeaconLastSeen.decode(""));

                    Waypoint waypoint = new Waypoint(waypointId, waypointName, lat, lng, surfaceId);
                    waypoints.add(waypoint);
                }

                return waypoints;
            } else {
                Log.e(BeaconLastSeen.decode(""),
                        BeaconLastSeen.decode(""));
                if (response != null) {
                    response.close();
                }
                return null;
            }
        } catch (Exception ex) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""), ex);
            return null;
        }
    }

    /**
     * Besides returning Settings, a successful call updates the three upload flags on this
     * instance; a failed call returns null and keeps the previous flag values.
     */
    public Settings fetchSettings() {
        try {
            Response response = executeGet(BeaconLastSeen.decode(""));

            if (response != null && response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                String responseJsonString = response.body().string();
                JSONObject responseObject = new JSONObject(responseJsonString);
                response.close();

                // The algorithm-mode object is optional; when it is absent, both string lists
                // below come out empty and its number fields are passed as null.
                final JSONObject algorithmModes;

                if (responseObject.has(BeaconLastSeen.decode(""))) {
                    algorithmModes = responseObject.getJSONObject(BeaconLastSeen.decode(""));
                } else {
                    algorithmModes = null;
                }

                JSONArray wifiArray;
                if (algorithmModes != null && algorithmModes.has(BeaconLastSeen.decode(""))) {
                    wifiArray = algorithmModes.getJSONArray(BeaconLastSeen.decode(""));
                } else {
                    wifiArray = null;
                }

                List<String> wifis = new ArrayList<>();
                if (wifiArray != null) {
                    for (int index = 0; index < wifiArray.length(); index++) {
                        String wifi = wifiArray.getString(index);
                        wifis.add(wifi);
                    }
                }

                JSONArray estimatedZoneArray;
                if (algorithmModes != null && algorithmModes.has(BeaconLastSeen.decode(""))) {
                    estimatedZoneArray = algorithmModes.getJSONArray(BeaconLastSeen.decode(""));
                } else {
                    estimatedZoneArray = null;
                }

                List<String> estimatedZones = new ArrayList<>();
                if (estimatedZoneArray != null) {
                    for (int index = 0; index < estimatedZoneArray.length(); index++) {
                        String estimatedZone = estimatedZoneArray.getString(index);
                        estimatedZones.add(estimatedZone);
                    }
                }

                // The attraction-mode object and its boolean are required, so a response without
                // them makes the call return null through the catch.
                JSONObject attractionMode = responseObject.getJSONObject(BeaconLastSeen.decode(""));
                boolean isAttractionModeSet = attractionMode.getBoolean(BeaconLastSeen.decode(""));

                // When the attraction-mode boolean is false, the eight values from its nested
                // object are never read and are passed as null. When it is true, all eight must be
                // present.
                Settings settings = new Settings(this.appKey,
                        wifis,
                        estimatedZones,
                        algorithmModes == null ? null : algorithmModes.getLong(BeaconLastSeen.decode("")),
                        algorithmModes == null ? null : algorithmModes.getLong(BeaconLastSeen.decode("")),
                        responseObject.has(BeaconLastSeen.decode("")) ? responseObject.getBoolean(BeaconLastSeen.decode("")) : null,
                        responseObject.has(BeaconLastSeen.decode("")) ? responseObject.getBoolean(BeaconLastSeen.decode("")) : null,
                        responseObject.has(BeaconLastSeen.decode("")) ? responseObject.getBoolean(BeaconLastSeen.decode("")) : null,
                        algorithmModes != null && algorithmModes.has(BeaconLastSeen.decode("")) ? algorithmModes.getDouble(BeaconLastSeen.decode("")) : null,
                        responseObject.getBoolean(BeaconLastSeen.decode("")),
                        isAttractionModeSet,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getDouble(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getDouble(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getInt(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getInt(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getDouble(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getDouble(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getInt(BeaconLastSeen.decode("")) : null,
                        isAttractionModeSet ? attractionMode.getJSONObject(BeaconLastSeen.decode("")).getInt(BeaconLastSeen.decode("")) : null);

                // Only an explicit false turns an upload off; for example, a response without the
                // key gives null, and null || ... makes the flag true.
                sendRawData = settings.getSendRawData() == null || settings.getSendRawData();
                sendPositionData = settings.getSendPositionData() == null || settings.getSendPositionData();
                sendBeaconBatteryLevel = settings.getSendBeaconBatteryLevel() == null || settings.getSendBeaconBatteryLevel();

                return settings;

            } else {
                Log.e(BeaconLastSeen.decode(""),
                        BeaconLastSeen.decode(""));
                if (response != null) {
                    response.close();
                }
                return null;
            }
        } catch (Exception ex) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""), ex);
            return null;
        }
    }

    /**
     * Sends one fixed field plus the three arguments in a POST and returns one string field from
     * the reply, or null on any failure.
     */
    public String fetchStringValue(String algorithmMode, String estimatedZone, String flatFileHash) {
        try {
            JSONObject payload = new JSONObject();
            payload.put(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""));
            payload.put(BeaconLastSeen.decode(""), algorithmMode);
            payload.put(BeaconLastSeen.decode(""), estimatedZone);
            payload.put(BeaconLastSeen.decode(""), flatFileHash);

            Response response = executePost(BeaconLastSeen.decode(""), payload);
            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_OK &&
                    response.body() != null) {
                String responseJsonString = response.body().string();

                JSONObject responseObject = new JSONObject(responseJsonString);
                String resultString = responseObject.getString(BeaconLastSeen.decode(""));
                response.close();

                return resultString;
            } else {
                Log.e(BeaconLastSeen.decode(""), "");
                if (response != null) {
                    response.close();
                }
                return null;
            }
        } catch (Exception ex) {
            Log.e(BeaconLastSeen.decode(""), "", ex);
            return null;
        }
    }

    /**
     * Gated by sendBeaconBatteryLevel, the same flag as uploadBeaconBatteryLevels, and it returns
     * nothing, so the caller can't tell whether anything was sent.
     */
    public void uploadBeaconLastSeen(List<BeaconLastSeen> beaconLastSeenList) {
        if (!sendBeaconBatteryLevel) return;

        String deviceId = idProvider.getDeviceId(context);

        JSONArray array = new JSONArray();
        // Items are sent in batches of 500; for example, 1200 items go out as 500, 500 and then
        // 200 in the call after the loop.
        int sentBlockSize = 500;

        int itemsSent = 0;
        for (BeaconLastSeen beaconLastSeen : beaconLastSeenList) {
            // Each entry is one string: the device id, a separator, the record's toString, another
            // separator and the app key.
            String item = new StringBuilder().insert(0, deviceId)
                    .append(BeaconLastSeen.decode(""))
                    .append(beaconLastSeen)
                    .append(BeaconLastSeen.decode(""))
                    .append(this.appKey).toString();
            array.put(item);
            itemsSent++;

            if (itemsSent == sentBlockSize) {
                // The result of uploadArray is ignored, so a failed batch is not retried here and
                // the loop goes on with a fresh array.
                uploadArray(BeaconLastSeen.decode(""), array);
                itemsSent = 0;
                array = new JSONArray();
            }
        }

        // Posts whatever is left. With an empty list, or an exact multiple of 500, this sends an
        // empty array.
        uploadArray(BeaconLastSeen.decode(""), array);
    }

    /**
     * Same batching and entry format as uploadBeaconLastSeen, under its own endpoint.
     */
    public void uploadBeaconBatteryLevels(List<BeaconBatteryLevel> beaconBatteryLevelList) {
        if (!sendBeaconBatteryLevel) return;

        String deviceId = idProvider.getDeviceId(context);

        JSONArray array = new JSONArray();
        int sentBlockSize = 500;

        int itemsSent = 0;
        for (BeaconBatteryLevel beaconBatteryLevel : beaconBatteryLevelList) {
            String item = new StringBuilder().insert(0, deviceId)
                    .append(BeaconLastSeen.decode(""))
                    .append(beaconBatteryLevel)
                    .append(BeaconLastSeen.decode(""))
                    .append(this.appKey).toString();
            array.put(item);
            itemsSent++;

            if (itemsSent == sentBlockSize) {
                uploadArray(BeaconLastSeen.decode(""), array);
                itemsSent = 0;
                array = new JSONArray();
            }
        }

        uploadArray(BeaconLastSeen.decode(""), array);
    }

    /**
     * Returns the sequence numbers the server accepted; an empty list means either that raw-data
     * upload is turned off or that the upload failed, and callers get the same result in both
     * cases.
     */
    public List<Integer> uploadSteps(List<Step> steps) {
        if (sendRawData) {
            return uploadSequenced(steps, BeaconLastSeen.decode(""));
        } else {
            return new ArrayList<>();
        }
    }

    public List<Integer> uploadBluetoothObservations(List<BluetoothObservation> observations) {
        if (sendRawData) {
            return uploadSequenced(observations, BeaconLastSeen.decode(""));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Gated by sendPositionData rather than sendRawData, so positions can still be sent when raw
     * data is turned off.
     */
    public List<Integer> uploadPositions(List<Position> positions) {
        if (sendPositionData) {
            return uploadSequenced(positions, BeaconLastSeen.decode(""));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Log lines share the sendRawData flag with steps and Bluetooth observations.
     */
    public List<Integer> sendLogLines(List<LogLine> logLines) {
        if (sendRawData) {
            return uploadSequenced(logLines, BeaconLastSeen.decode(""));
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns null on any failed request or parse error, including a missing required field or a
     * non-numeric value where an int is expected.
     */
    public List<Beacon> fetchBeacons() {
        try {

            Response response = executeGet(BeaconLastSeen.decode(""));

            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_OK &&
                    response.body() != null) {
                String responseJsonString = response.body().string();
                JSONArray responseArray = new JSONArray(responseJsonString);
                response.close();

                List<Beacon> beacons = new ArrayList<>();

                for (int index = 0; index < responseArray.length(); index++) {
                    JSONObject jsonObject = responseArray.getJSONObject(index);

                    // A missing type object gives null, which the next step maps to IBEACON.
                    String type = jsonObject.has(BeaconLastSeen.decode("")) ? jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode("")) : null;

                    BeaconType beaconType = null;
                    try {
                        // valueOf throws on a name that isn't a BeaconType constant; that case is
                        // logged, beaconType stays null, and the constructor call below falls back
                        // to IBEACON, so the beacon is kept rather than skipped.
                        beaconType = (type == null) ? BeaconType.IBEACON : BeaconType.valueOf(type);
                    } catch (IllegalArgumentException iae) {
                        Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""));
                    }

                    Beacon beacon = new Beacon(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode("")),
                            jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode("")),
                            jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode("")),
                            Integer.parseInt(jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode(""))),
                            jsonObject.getJSONObject(BeaconLastSeen.decode("")).getString(BeaconLastSeen.decode("")),
                            beaconType == null ? BeaconType.IBEACON : beaconType);

                    beacons.add(beacon);
                }

                return beacons;
            } else {
                Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""));
                if (response != null) {
                    response.close();
                }
                return null;
            }
        } catch (Exception ex) {
            Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""), ex);
            return null;
        }
    }

    /**
     * Posts the device id and, when available, the connected Wi-Fi BSSID, then returns a
     * StoredStatus stamped with TimeHandler's current time. Only IOException and JSONException are
     * caught here, so other runtime exceptions reach the caller.
     */
    public StoredStatus fetchStatus() {
        try {
            JSONObject payload = new JSONObject();
            String deviceId = idProvider.getDeviceId(context);
            payload.put(BeaconLastSeen.decode(""), deviceId);
            String bssid = currentBssid();
            // The BSSID field is left out rather than sent as null when there is no Wi-Fi
            // information.
            if (bssid != null) {
                payload.put(BeaconLastSeen.decode(""), bssid);
            }

            Response response = executePost(BeaconLastSeen.decode(""), payload);
            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_OK &&
                    response.body() != null) {
                String responseJsonString = response.body().string();
                JSONObject responseObject = new JSONObject(responseJsonString);
                boolean isDeviceLive = responseObject.getBoolean(BeaconLastSeen.decode(""));
                boolean areBeaconsPresent = responseObject.getBoolean(BeaconLastSeen.decode(""));
                int welcomeFrequency = responseObject.getInt(BeaconLastSeen.decode(""));
                return new StoredStatus(welcomeFrequency, isDeviceLive, areBeaconsPresent,
                        timeHandler.getCurrentTime());
            } else {
                Log.e(BeaconLastSeen.decode(""),
                        BeaconLastSeen.decode(""));
                if (response != null) {
                    response.close();
                }
                return null;
            }
        } catch (IOException | JSONException ex) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""), ex);
            return null;
        }
    }

    /**
     * Makes two POSTs: one with the key and value as separate fields, then one with a single
     * joined history string. It returns true only when both return HTTP 200, and a missing or
     * empty device id returns false before any request is made.
     */
    public boolean registerDevice(String key, String value) {
        String deviceId = idProvider.getDeviceId(context);
        if (deviceId == null || deviceId.equalsIgnoreCase("")) {
            Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""));
            return false;
        }

        boolean dataUploadOk = false;
        try {
            JSONObject payload = new JSONObject();
            payload.put(BeaconLastSeen.decode(""), appKey);
            payload.put(BeaconLastSeen.decode(""), deviceId);
            payload.put(BeaconLastSeen.decode(""), key);
            payload.put(BeaconLastSeen.decode(""), value);

            Response response = executePost(BeaconLastSeen.decode(""), payload);

            // Success here needs only status 200; the body isn't checked or read.
            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                dataUploadOk = true;
            } else {
                Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode("") + response);
            }
            if (response != null) {
                response.close();
            }

        } catch (JSONException e) {
            Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""), e);
            return false;
        } catch (IOException e) {
            Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""), e);
            return false;
        }

        boolean historyUploadOk = false;
        try {
            JSONObject payload = new JSONObject();
            // The history string joins device id, key, value and app key with separators, the same
            // layout the upload methods use for their entries.
            payload.put(BeaconLastSeen.decode(""), new StringBuilder().insert(0, deviceId).append(BeaconLastSeen.decode(""))
                    .append(key).append(BeaconLastSeen.decode("")).append(value)
                    .append(BeaconLastSeen.decode("")).append(appKey)
                    .toString());

            Response response = executePost(BeaconLastSeen.decode(""), payload);
            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                historyUploadOk = true;
            } else {
                Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode("") + response);
            }
            if (response != null) {
                response.close();
            }

        } catch (JSONException e) {
            Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""), e);
        } catch (IOException e) {
            Log.e(BeaconLastSeen.decode(""), BeaconLastSeen.decode(""), e);
        }

        if (dataUploadOk && historyUploadOk) {
            return true;
        }

        return false;
    }

    /**
     * Wraps the array under one key and posts it. It returns true only for HTTP 200 with a body,
     * and false for a missing token, any other status or any exception.
     */
    private boolean uploadArray(String endpoint, JSONArray array) {
        Response response = null;

        try {
            JSONObject payload = new JSONObject();
            payload.put(BeaconLastSeen.decode(""), array);

            response = executePost(endpoint, payload);

            if (response != null &&
                    response.code() == HttpURLConnection.HTTP_OK &&
                    response.body() != null) {
                return true;
            } else {
                Log.e(BeaconLastSeen.decode(""),
                        new StringBuilder().insert(0, BeaconLastSeen.decode("")).append(endpoint).toString());
                return false;
            }
        } catch (Exception e) {
            Log.e(BeaconLastSeen.decode(""),
                    new StringBuilder().insert(0, BeaconLastSeen.decode("")).append(endpoint).toString(),
                    e);
            return false;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * All-or-nothing: it collects each item's sequence number in order and clears the list if the
     * single POST fails. For example, items numbered 7, 8 and 9 give [7, 8, 9] on success and []
     * on failure.
     */
    private List<Integer> uploadSequenced(List<? extends Sequenced> items, String endpoint) {
        String deviceId = idProvider.getDeviceId(context);
        List<Integer> validSequenceNos = new ArrayList<>();
        // More than 500 items are refused outright with an empty result, and nothing is sent;
        // unlike the beacon uploads, this path doesn't split the list into batches.
        if (items.size() > 500) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""));
            return validSequenceNos;
        }

        JSONArray array = new JSONArray();

        for (Sequenced item : items) {
            // Each entry uses the item's toString between the device id and the app key, so the
            // server's parsing depends on what that toString produces.
            array.put(new StringBuilder().insert(0, deviceId).append(BeaconLastSeen.decode(""))
                    .append(item)
                    .append(BeaconLastSeen.decode("")).append(appKey)
                    .toString());
            validSequenceNos.add(item.getSequenceNumber());
        }

        if (!uploadArray(endpoint, array)) {
            validSequenceNos.clear();
        }

        return validSequenceNos;
    }

    /**
     * Converts the given payload to a json string and sends it with a POST request
     * to the given endpoint of the API.
     * <p>
     * Returns null if no idToken could be obtained.
     */
    private Response executePost(String endpoint, JSONObject payload) throws IOException {
        // A null token returns null before any network call, and every caller treats null as a
        // failed request. Network errors from execute propagate as IOException.
        String idToken = getIdToken();
        if (idToken == null) {
            return null;
        }

        Request request = new Request.Builder()
                .url(new StringBuilder().insert(0, BeaconLastSeen.decode("")).append(endpoint)
                        .toString())
                .header(BeaconLastSeen.decode(""), idToken)
                .post(RequestBody.create(payload.toString(), JSON_MEDIA_TYPE))
                .build();

        // elapsedRealtime is a monotonic clock, so the measured latency isn't thrown off by
        // wall-clock changes during the call.
        long startTime = SystemClock.elapsedRealtime();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        long latency = SystemClock.elapsedRealtime() - startTime;

        // Called for every completed response, whatever its status; OkHttp's header returns null
        // when the header is absent, so processAPITime can receive null.
        timeHandler.processAPITime(response.header(BeaconLastSeen.decode("")), latency);

        return response;
    }

    /**
     * Performs a GET request to the given endpoint of the API.
     * Returns null if no idToken could be obtained.
     */
    private Response executeGet(String endpoint) throws IOException {
        // Same token check, URL building and timing as executePost, but with no body.
        String idToken = getIdToken();
        if (idToken == null) {
            return null;
        }

        Request request = new Request.Builder()
                .url(new StringBuilder().insert(0, BeaconLastSeen.decode("")).append(endpoint)
                        .toString())
                .header(BeaconLastSeen.decode(""), idToken)
                .build();

        long startTime = SystemClock.elapsedRealtime();
        Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request));
        long latency = SystemClock.elapsedRealtime() - startTime;

        timeHandler.processAPITime(response.header(BeaconLastSeen.decode("")), latency);

        return response;
    }

    /**
     * Any exception, for example a null WifiManager or a denied permission, is logged and gives
     * null; getBSSID can itself return null, and fetchStatus then leaves the field out.
     */
    private String currentBssid() {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(
                    BeaconLastSeen.decode(""));
            WifiInfo info = wifiManager.getConnectionInfo();
            return info.getBSSID();
        } catch (Exception ex) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""), ex);
        }
        return null;
    }

    /**
     * Gets an idToken, by blocking until retrieved asynchronously or failing.
     */
    private String getIdToken() {
        // Only the first call signs in; later calls reuse cognitoUser and go straight to waiting
        // on sessionReady.
        if (cognitoUser == null) {
            authenticate();
        }

        int waited = 0;
        // Sleeps 500 ms up to 20 times, so this blocks the calling thread for up to about 10
        // seconds and must not run on the UI thread. An interrupt is printed and counted as a
        // normal wait step.
        while (!sessionReady && waited < 20) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
            waited++;
        }

        // A timeout is only logged; the method carries on and may return a null token, which makes
        // the request methods return null.
        if (!sessionReady) {
            Log.e(BeaconLastSeen.decode(""),
                    BeaconLastSeen.decode(""));
        }

        // Asks for the session again through the same handler before returning whatever idToken
        // currently holds.
        cognitoUser.getSession(authHandler);
        return idToken;
    }

    private void authenticate() {
        // Builds the pool from three configured strings and the US_EAST_1 region each time sign-in
        // is needed.
        CognitoUserPool userPool = new CognitoUserPool(context,
                BeaconLastSeen.decode(""),
                BeaconLastSeen.decode(""),
                BeaconLastSeen.decode(""),
                Regions.US_EAST_1);

        AuthenticationDetails authenticationDetails = new AuthenticationDetails(userName, password, null);
        cognitoUser = userPool.getUser();
        // The third argument asks the SDK to run sign-in in the background; run() starts it, and
        // the result goes to authHandler rather than back here, which is why getIdToken polls
        // sessionReady afterwards.
        cognitoUser.initiateUserAuthentication(authenticationDetails, authHandler, true).run();
    }
}
