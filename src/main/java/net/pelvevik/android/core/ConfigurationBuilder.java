package net.pelvevik.android.core;

import java.util.ArrayList;
import java.util.List;

import net.pelvevik.android.core.modules.Module;

/**
 * Builds the Configuration that PelveVik.start takes.
 */
public final class ConfigurationBuilder {

    private String appKey;
    private String token;
    private String secret;
    private StatusCallback statusCallback;
    /**
     * Core starts the modules in the order they are added and stops at the first that fails.
     * Adding the same module twice is not prevented.
     */
    private final List<Module> modules = new ArrayList<>();
    private String notificationText;
    private int notificationIcon;

    /**
     * @param appKey Key of the app, sent with all uploaded data
     */
    public ConfigurationBuilder withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    /**
     * @param token User name the SDK signs in to the server with
     */
    public ConfigurationBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * @param secret Password the SDK signs in to the server with
     */
    public ConfigurationBuilder withSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public ConfigurationBuilder withStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
        return this;
    }

    public ConfigurationBuilder addModule(Module module) {
        modules.add(module);
        return this;
    }

    /**
     * Runs the SDK in a foreground service, with a notification of the given text and icon
     *
     * @param text Text of the notification
     * @param icon Drawable resource of the notification's small icon
     */
    public ConfigurationBuilder withServiceNotificationInfo(String text, int icon) {
        this.notificationText = text;
        this.notificationIcon = icon;
        return this;
    }

    /**
     * Checks nothing: any value not set stays null, or 0 for the icon. The module list is copied,
     * so the builder can be reused.
     */
    public Configuration build() {
        return new Configuration(appKey, token, secret, statusCallback, new ArrayList<>(modules),
                notificationText, notificationIcon);
    }
}
