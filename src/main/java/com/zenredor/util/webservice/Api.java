/*
 * Holds one shared header map and one OkHttpClient for web service calls; request() returns a
 * builder preloaded with every header in the map. The headers are filled once when the class
 * loads: Accept, version and app id, an auth token, and the current location. addHeader and
 * updateAuthToken change the shared map, which affects every later request() call.
 */
package com.zenredor.util.webservice;

import com.zenredor.App;
import com.zenredor.util.Properties;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Api {

    public static HashMap<String, String> headers = new HashMap<>();
    public static OkHttpClient okHttpClient = new OkHttpClient();
    //** CREATE HEADERS
    static {
        headers.put("Accept", "application/json");
        headers.put("Version", "2.5");
        headers.put("X-AppId", Properties.getInstance().APP_ID);

        // A logged-in user's token wins over the stored "ACCESS_TOKEN"; with neither, no auth
        // header is set.
        if (App.getInstance().hasUser())
            headers.put("X-Authorization", App.getInstance().getLoggedUser().getAccessToken());
        else if (App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))
            headers.put("X-Authorization", App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));

        // The location is read only here, so Lat and Lng keep their class-load values. Without a
        // location both are "0.0".
        if (App.getInstance().getCurrentLocation() != null) {
            headers.put("Lat", String.valueOf(App.getInstance().getCurrentLocation().getLatitude()));
            headers.put("Lng", String.valueOf(App.getInstance().getCurrentLocation().getLongitude()));
        } else {
            headers.put("Lat", "0.0");
            headers.put("Lng", "0.0");
        }
    }

    /**
     * Neither branch removes the header, so with no user and no stored token the earlier token
     * stays.
     */
    public static void updateAuthToken() {
        if (App.getInstance().hasUser())
            headers.put("X-Authorization", App.getInstance().getLoggedUser().getAccessToken());
        else if (App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))
            headers.put("X-Authorization", App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }

    public static void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public static Request.Builder request() {
        Request.Builder builder = new Request.Builder();

        for (Map.Entry<String, String> entry : headers.entrySet())
            builder.addHeader(entry.getKey(), entry.getValue());

        return builder;
    }
}
