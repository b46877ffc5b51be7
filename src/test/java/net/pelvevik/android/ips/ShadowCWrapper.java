/*
 * Robolectric shadow that stands in for CWrapper in tests: the constructor, b and d do nothing, b
 * and d return 0, and e, f and h return the static x, y and surfaceId that a test sets beforehand.
 */
package net.pelvevik.android.ips;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test double of the native positioning library behind CWrapper: every calculation ends at the
 * position and surface set here.
 */
@Implements(className = "net.pelvevik.android.ips.CWrapper", isInAndroidSdk = false)
public class ShadowCWrapper {

    /**
     * These are static, so every shadowed instance shares them and they keep their values across
     * tests until a test reassigns them. Unset, x and y are 0 and surfaceId is null.
     */
    static double x;
    static double y;
    static String surfaceId;

    @Implementation
    protected void __constructor__(double startingTx) {
    }

    @Implementation
    protected int b(Object handle, String encryptedString, int preEncryptedValueLength,
                    long timestampMillis, double rssi) {
        return 0;
    }

    @Implementation
    protected int d(Object handle, long timeNow) {
        return 0;
    }

    @Implementation
    protected double e(Object handle) {
        return x;
    }

    @Implementation
    protected double f(Object handle) {
        return y;
    }

    @Implementation
    protected String h(Object handle) {
        return surfaceId;
    }
}
