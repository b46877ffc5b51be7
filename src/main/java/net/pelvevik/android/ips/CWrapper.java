package net.pelvevik.android.ips;

final class CWrapper {
    private final Object handle;

    public Object getHandle() {
        return handle;
    }

    public CWrapper(double startingTx) throws NativeInitException {
        System.loadLibrary(BuildConfig.decode(""));
        handle = a(startingTx);
        if (handle == null) {
            throw new NativeInitException();
        }
    }

    // creates the native handle
    public native Object a(double startingTx);

    // adds a beacon observation
    public native int b(Object handle, String encryptedString, int preEncryptedValueLength, long timestampMillis, double rssi);

    // adds a step heading
    public native int c(Object handle, long timestampMillis, double headingDeg);

    // advances the native state to the given time
    public native int d(Object handle, long timeNow);

    // x coordinate
    public native double e(Object handle);

    // y coordinate
    public native double f(Object handle);

    // releases the native handle
    public native int g(Object handle);

    // surface of the current position
    public native String h(Object handle);
}
