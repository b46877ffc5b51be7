// Local stand-in for the OneSignal push SDK, which no registry serves: no push service behind it; a test (or the host) delivers an opened notification through deliverOpenedNotification.
package com.onesignal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    /** Told when the user opens a notification. */
    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static Context appContext;
    private static OSDeviceState deviceState;
    private static OSNotificationOpenedHandler openedHandler;

    /** Registers this device; from then on getDeviceState() carries its push user id. */
    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        if (deviceState == null) {
            // OneSignal assigns the user id after registering with its servers, so getUserId() can
            // be null at first; here the id exists at once.
            deviceState = new OSDeviceState(UUID.randomUUID().toString());
        }
    }

    /** Null until initWithContext has run. */
    public static OSDeviceState getDeviceState() {
        return deviceState;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /**
     * The platform's part: the user tapped a notification whose additional data is the given
     * payload. The handler, if set, gets it and the app's launcher is started.
     */
    public static void deliverOpenedNotification(JSONObject additionalData) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(additionalData)));
        }
        if (appContext != null) {
            Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(launch);
            }
        }
    }
}
