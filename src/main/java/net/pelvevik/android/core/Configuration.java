package net.pelvevik.android.core;

import java.util.List;

import net.pelvevik.android.core.modules.Module;

/**
 * What PelveVik.start needs: credentials, the modules to run, the status callback and the text and
 * icon of the notification shown while the SDK runs in the background. Built by
 * ConfigurationBuilder.
 */
public final class Configuration {

    /**
     * Set once, in the constructor that ConfigurationBuilder.build calls; the getters are
     * package-private, so only the SDK reads these.
     */
    private final String appKey;
    private final String token;
    private final String secret;
    private final StatusCallback statusCallback;
    /**
     * build passes in its own copy, so later addModule calls on the builder do not change it.
     */
    private final List<Module> modules;
    private final String notificationText;
    /**
     * 0 when no notification was set; a null notificationText means Core starts no service.
     */
    private final int notificationIcon;

    Configuration(String appKey, String token, String secret, StatusCallback statusCallback,
                  List<Module> modules, String notificationText, int notificationIcon) {
        this.appKey = appKey;
        this.token = token;
        this.secret = secret;
        this.statusCallback = statusCallback;
        this.modules = modules;
        this.notificationText = notificationText;
        this.notificationIcon = notificationIcon;
    }

    String getAppKey() {
        return appKey;
    }

    String getToken() {
        return token;
    }

    String getSecret() {
        return secret;
    }

    StatusCallback getStatusCallback() {
        return statusCallback;
    }

    List<Module> getModules() {
        return modules;
    }

    String getNotificationText() {
        return notificationText;
    }

    int getNotificationIcon() {
        return notificationIcon;
    }
}
