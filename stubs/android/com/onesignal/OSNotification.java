// Local stand-in for the OneSignal push SDK, which no registry serves: a received notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {

    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    /** The custom payload sent with the notification. */
    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
