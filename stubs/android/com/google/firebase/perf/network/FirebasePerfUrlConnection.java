// Stand-in for the performance-monitoring wrapper of URL connections (no registry serves it): hands back the opened connection as it is.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(URLConnection connection) {
        // Firebase's own instrument returns HTTP and HTTPS connections wrapped so that request
        // timings are recorded.
        return connection;
    }
}
