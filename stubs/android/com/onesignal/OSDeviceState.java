// Local stand-in for the OneSignal push SDK, which no registry serves: this device's registration.
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
