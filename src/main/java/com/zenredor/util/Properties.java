/*
 * Holds the app's configuration as one shared object that is serialized with Gson into shared
 * preferences. createProperties builds a fresh object from the config call's setting maps, and
 * readSettingsfromXML fills other fields from string resources. mergeProperties overlays another
 * object's non-null fields onto this one. saveProperties writes only the singleton from
 * getInstance. loadStoredProperties returns a separate object and does not replace the singleton.
 * updateGlobalColor replaces the style color with the current container's color and posts a
 * ColorChangedEvent so listeners can restyle.
 */
package com.zenredor.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import at.intros.api.models.ConfigCallResultApplication;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ColorChangedEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * App configuration built from the config call and stored as JSON in shared preferences.
 */
public class Properties {

    /**
     * Shared-preferences key for the JSON written by saveProperties and read by
     * loadStoredProperties and hasStoredProperties.
     */
    public static final String SHARED_PREF_CONFIG = "SHARED_PREF_CONFIG";

    /**
     * The translation constants below are used by createProperties as lookup keys into the login
     * settings map.
     */
    public static final String SOCIAL_LOGIN_TITLE = "translation_login_social_header";
    public static final String SOCIAL_LOGIN_DESRIPTION = "translation_login_social_description";
    public static final String SOCIAL_LOGIN_DISCLAIMER = "translation_login_social_disclaimer";
    public static final String EMAIL_BADGE_LOGIN_TITLE = "translation_login_badge_header";
    public static final String EMAIL_BADGE_LOGIN_DESRIPTION = "translation_login_badge_description";
    public static final String MAPWIZE_API_KEY = "mapwize_api_key";
    public static final String MAPWIZE_APPLICATION_ID = "mapwize_application_id";

    /**
     * Lookup key into the badge-scan settings map in createProperties.
     */
    public static final String PDF417_API_KEY = "pdf417_license_android";

    /**
     * Static, so Gson leaves it out of the stored JSON and mergeProperties skips it.
     */
    private static Properties instance;

    // SSO
    public Boolean SSO_IS_ENABLED = false;
    private String ssoIdpName;
    public String sso_idp_issuer;
    private String ssoProtocol;

    public String SSO_INITIATOR;

    public String SSO_CALLBACK_URL;
    public String passwordResetUrl;
    public String SSO_IDP_URL;

    public static class SsoMetadataProperties {

        @SerializedName("valid_email_required")
        private boolean validEmailRequired;

        public boolean getValidEmailRequired() {
            return validEmailRequired;
        }
    }
    /**
     * Kept non-null by the initializer and by createProperties, so callers can read
     * getValidEmailRequired directly; the default is false.
     */
    public SsoMetadataProperties SSO_METADATA = new SsoMetadataProperties();

    public Boolean SWIPES_ENABLED = false;
    public String APP_NAME; // from gripsdk xml

    // general
    private String applicationId;
    private String applicationBearerToken;

    // Styles
    private int globalColor;
    private String bannerUrl;
    private String sponsorLogoUrl;

    // Locale
    private String defaultLocale;
    private List<String> supportedLocales;
    private String dateFormat = NewDateUtils.CONFIG_DATE_FORMAT_EURO;
    private String timeFormat = NewDateUtils.CONFIG_TIME_FORMAT_24;

    //events
    public String EVENT_NAME;

    // container
    private String  defaultContainerId;

    // tracking
    private String mixpanelKey;

    // login
    private Boolean isFacebookLoginEnabled;
    private Boolean isLinkedILoginEnabled;
    private Boolean isSocialLoginSkipEnabled;
    private Boolean isEmailILoginEnabled;
    private Boolean isSocialLoginFirst;

    private String linkedInApiKey;
    private boolean isCanSetPassword;

    // login v2
    private int loginVersion;
    private String translationKeyEmailLoginTitle;
    private String translationKeyEmailLoginDescription;

    private String translationKeySocialLoginTitle;
    private String translationKeySocialLoginDescription;
    private String translationKeySocialLoginDisclaimer;

    private String mapwizeApplicationId;
    private String mapwizeApiKey;

    private String scannerPdf417ApiKey;
    private String branchKey;

    // custom white label properties for sdk version
    public Boolean IS_APP_WHITE_LABEL;
    public String APP_ID;

    /**
     * Needs the App instance to exist already. Gson also runs this constructor when loading stored
     * JSON, so globalColor and loginVersion keep these defaults when the JSON lacks them.
     */
    public Properties() {
        globalColor = App.getInstance().getResources().getColor(R.color.colorPrimary);
        loginVersion = 1;
    }

    /**
     * Lazily creates a default object on first call; later calls return the same one.
     */
    public static Properties getInstance() {
        if (instance == null) {
            instance = new Properties();
        }

        return instance;
    }

    /**
     * Serializes every non-static field of the singleton and writes it synchronously with commit.
     * It does nothing if getInstance has never been called.
     */
    public static void saveProperties() {
        if (instance == null) return;
        // save
        Gson gson = new Gson();
        String sharedPreferencesContent = gson.toJson(instance);

        App.getInstance().getSharedPrefs()
                .edit()
                .putString(SHARED_PREF_CONFIG, sharedPreferencesContent)
                .commit();
    }

    /**
     * Overlays each instance field of the argument onto this object when the argument's value is
     * non-null. Object fields left null by the argument keep this object's values.
     */
    public void mergeProperties(Properties adminOverridedProperties) throws IllegalAccessException {
        Field[] overridedFields = Properties.class.getDeclaredFields();

        for(Field field : overridedFields) {
            // the constants and the singleton are no settings (a static final field can't be set)
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);

            // field.get boxes primitives, so int and boolean fields such as globalColor,
            // loginVersion and isCanSetPassword are never null here and always take the argument's
            // value, e.g. this loginVersion 2, argument 1 gives 1.
            Object appValue = field.get(this);
            Object adminAppValue = field.get(adminOverridedProperties);

            if(adminAppValue != null) {
                appValue = adminAppValue;
            }

            field.set(this, appValue);
        }
    }

    /**
     * Returns null when nothing is stored, because the fallback is an empty string, for which
     * Gson's fromJson returns null.
     */
    public static Properties loadStoredProperties () {
        Gson gson = new Gson();
        String propertiesText = App.getInstance().getSharedPrefs().getString(SHARED_PREF_CONFIG, "");
        return gson.fromJson(propertiesText, Properties.class);
    }

    /**
     * True whenever the key exists, even if its stored value is empty.
     */
    public static boolean hasStoredProperties () {
        return App.getInstance().getSharedPrefs().contains(SHARED_PREF_CONFIG);
    }

    /**
     * The sso, tracker, login, style, general and locale maps are read without null checks, so
     * they must be present. The floorplan and badge-scan maps may be null.
     */
    public static Properties createProperties (ConfigCallResultApplication application) {
        Properties properties = new Properties();
        Gson gson = new Gson();

        // SSO
        Map<String, String> ssoSettings = application.getSsoSettings();

        // Only the exact string "1" enables a flag; a missing key, "true" or "0" all give false.
        // The same rule applies to the login flags below.
        properties.SSO_IS_ENABLED = "1".equals(ssoSettings.get("sso"));
        properties.ssoIdpName = ssoSettings.get("sso_idp_name");
        properties.SSO_IDP_URL = ssoSettings.get("sso_idp_url");
        properties.sso_idp_issuer = ssoSettings.get("sso_idp_issuer");
        properties.ssoProtocol = ssoSettings.get("sso_protocol");
        properties.SSO_INITIATOR = ssoSettings.get("sso_initiator");
        properties.SSO_CALLBACK_URL = ssoSettings.get("sso_callback_url");
        properties.passwordResetUrl = ssoSettings.get("password_remind_url");

        if(ssoSettings.get("sso_metadata") != null) {
            try {
                // For example, {"valid_email_required":true} gives getValidEmailRequired() true.
                // Malformed JSON is caught and logged, and the default metadata is kept.
                properties.SSO_METADATA = gson.fromJson(
                        ssoSettings.get("sso_metadata") == null ? "{}" : ssoSettings.get("sso_metadata"), SsoMetadataProperties.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Gson returns null for JSON such as "null", so this keeps SSO_METADATA non-null.
        if(properties.SSO_METADATA == null) {
            properties.SSO_METADATA = new SsoMetadataProperties();
        }

        // tracking
        properties.mixpanelKey = application.getTrackerSettings().get("mixpanel_key");

        // login
        Map<String, String> loginSettings = application.getLoginSettings();
        properties.isFacebookLoginEnabled = "1".equals(loginSettings.get("login_facebook"));
        properties.isLinkedILoginEnabled = "1".equals(loginSettings.get("login_linkedin"));
        properties.isSocialLoginSkipEnabled = "1".equals(loginSettings.get("skip_social"));
        properties.isEmailILoginEnabled = "1".equals(loginSettings.get("email_in_login"));
        properties.isSocialLoginFirst = "1".equals(loginSettings.get("is_social_first"));
        properties.linkedInApiKey = loginSettings.get("linkedin_client_id");
        properties.isCanSetPassword = "1".equals(loginSettings.get("can_set_password"));

        properties.defaultContainerId = loginSettings.get("default_container_id");

        // A missing key passes null to parseInt, which throws NumberFormatException, so
        // loginVersion stays at the constructor's 1.
        try {
            properties.loginVersion = Integer.parseInt(loginSettings.get("login_version")) ;
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        properties.translationKeyEmailLoginTitle = loginSettings.get(EMAIL_BADGE_LOGIN_TITLE);
        properties.translationKeyEmailLoginDescription = loginSettings.get(EMAIL_BADGE_LOGIN_DESRIPTION);

        properties.translationKeySocialLoginTitle = loginSettings.get(SOCIAL_LOGIN_TITLE);
        properties.translationKeySocialLoginDescription = loginSettings.get(SOCIAL_LOGIN_DESRIPTION);
        properties.translationKeySocialLoginDisclaimer = loginSettings.get(SOCIAL_LOGIN_DISCLAIMER);

        // style
        Map<String, String> styleSettings = application.getStyleSettings();
        properties.bannerUrl = styleSettings.get("banner");
        properties.sponsorLogoUrl = styleSettings.get("sponsor_logo");

        // For example, "#FF0000" parses to opaque red. A missing or malformed value throws, is
        // caught, and leaves colorPrimary from the constructor.
        try {
            properties.globalColor = Color.parseColor(styleSettings.get("color"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // general settings
        Map<String, String> generalSettings = application.getGeneralSettings();
        properties.applicationId = generalSettings.get("application_id");
        properties.applicationBearerToken = generalSettings.get("token");
        properties.APP_NAME = generalSettings.get("application_name");

        // Locale
        Map<String, String> localeSettings = application.getLocaleSettings();

        // Lower-cased so "EN" and "en" compare equal.
        if (localeSettings.get("default_locale") != null) {
            properties.defaultLocale = localeSettings.get("default_locale").toLowerCase();
        }

        // locales - value looks like [en,... ]

        String supportedLocalesString = localeSettings.get("supported_locales") != null
                ? localeSettings.get("supported_locales").replace("[", "").replace("]", "").toLowerCase()
                :"";

        // "[EN,de]" becomes ["en","de"]. Spaces are not trimmed, so "[en, de]" gives "en" and "
        // de". A missing value gives a one-element list holding an empty string. Arrays.asList
        // returns a fixed-size list, so it can't be added to.
        properties.supportedLocales = Arrays.asList(supportedLocalesString.split(","));

        // date & time
        if (localeSettings.get("date_format") != null) {
            // When the key is absent, the NewDateUtils defaults from the field initializers
            // remain.
            properties.dateFormat = localeSettings.get("date_format");
        }

        if (localeSettings.get("time_format") != null) {
            properties.timeFormat = localeSettings.get("time_format");
        }
        //floorplan
        Map<String, String> floorplansSettings = application.getFloorplansSettings();
        // Both Mapwize values stay null without this map, which makes isFloorPlansEnabled false.
        if (floorplansSettings != null) {
            properties.mapwizeApplicationId = floorplansSettings.get("mapwize_application_id");
            properties.mapwizeApiKey = floorplansSettings.get("mapwize_api_key");
        }

        //Scanner
        Map<String, String> badgeScanSettings = application.getBadgeScanSettings();
        if(badgeScanSettings != null) {
            properties.scannerPdf417ApiKey = badgeScanSettings.get(PDF417_API_KEY);
        }

        return properties;
    }

    /**
     * Null counts as false, as in the other Boolean login getters, since a stored JSON or merged
     * object may leave these fields unset.
     */
    public Boolean getIsSSOEnabled() {
        return SSO_IS_ENABLED != null && SSO_IS_ENABLED;
    }

    public String getSsoProtocol() {
        return ssoProtocol;
    }

    public String getSsoIdpName() {
        return ssoIdpName;
    }

    public String getMixpanelKey() {
        return mixpanelKey;
    }

    public Boolean getFacebookLoginEnabled() {
        return isFacebookLoginEnabled != null && isFacebookLoginEnabled;
    }

    public Boolean getLinkedILoginEnabled() {
        return isLinkedILoginEnabled != null && isLinkedILoginEnabled;
    }

    public Boolean getSocialLoginSkipEnabled() {
        return isSocialLoginSkipEnabled != null && isSocialLoginSkipEnabled;
    }

    public Boolean getEmailILoginEnabled() {
        return isEmailILoginEnabled != null && isEmailILoginEnabled;
    }

    public Boolean getSocialLoginFirst() {
        return isSocialLoginFirst != null && isSocialLoginFirst;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getSponsorLogoUrl() {
        return sponsorLogoUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setSponsorLogoUrl(String sponsorLogoUrl) {
        this.sponsorLogoUrl = sponsorLogoUrl;
    }

    public String getTranslationKeyEmailLoginTitle() {
        return translationKeyEmailLoginTitle;
    }

    public String getTranslationKeyEmailLoginDescription() {
        return translationKeyEmailLoginDescription;
    }

    public String getTranslationKeySocialLoginTitle() {
        return translationKeySocialLoginTitle;
    }

    public String getTranslationKeySocialLoginDescription() {
        return translationKeySocialLoginDescription;
    }

    public String getTranslationKeySocialLoginDisclaimer() {
        return translationKeySocialLoginDisclaimer;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public List<String> getSupportedLocales() {
        return supportedLocales;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationBearerToken() {
        return applicationBearerToken;
    }

    public String getLinkedInApiKey() { return linkedInApiKey; }

    public boolean isCanSetPassword() {
        return isCanSetPassword;
    }

    public int getLoginVersion() {
        return loginVersion;
    }

    /**
     * Overwrites linkedInApiKey and APP_NAME even when createProperties already set them, so call
     * order decides which value wins. A flag is on only when its string equals "true", ignoring
     * case.
     */
    public void readSettingsfromXML(Context context) {
        linkedInApiKey = context.getString(R.string.linkedin_client_id);
        IS_APP_WHITE_LABEL = context.getString(R.string.grip_is_app_white_label).equalsIgnoreCase("true");
        APP_ID = context.getString(R.string.grip_app_id);
        SWIPES_ENABLED = context.getString(R.string.grip_swipes_enabled).equalsIgnoreCase("true");
        APP_NAME = context.getString(R.string.grip_app_name);
        EVENT_NAME = context.getString(R.string.grip_event_name);
    }

    public int getGlobalColor() {
        return globalColor;
    }

    public String getScannerPdf417ApiKey() {
        return scannerPdf417ApiKey;
    }

    /**
     * Does nothing when there is no current container. An unparsable container color is caught and
     * logged, and globalColor is left unchanged.
     */
    public void updateGlobalColor(boolean postEventColorChangedEvent) {
        if(App.data.getContainer() == null) return;

        try {
            int colorContainer = Color.parseColor(App.data.getContainer().getColor());
            // Posts only when the color actually changes, unless the caller forces it. For
            // example, the same color with false posts nothing, while true re-posts it.
            if(colorContainer != globalColor || postEventColorChangedEvent) {
                this.globalColor = colorContainer;
                EventBus.getDefault().post(new ColorChangedEvent());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    public String getMapwizeApplicationId() {
        return mapwizeApplicationId;
    }

    public String getMapwizeApiKey() {
        return mapwizeApiKey;
    }

    /**
     * Both Mapwize credentials must be non-null and non-empty.
     */
    public boolean isFloorPlansEnabled() {
        return !TextUtils.isEmpty(mapwizeApiKey)
                && !TextUtils.isEmpty(mapwizeApplicationId);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public boolean isPelveVikEnabled() {
        // no credentials are configured, so this is always false
        return  !"".isEmpty()  && !"".isEmpty() && !"".isEmpty();
    }
    public String getDefaultContainerId() {
        return defaultContainerId;
    }
}
