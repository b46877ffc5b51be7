package net.pelvevik.android.ips;

final class NativeInitException extends Exception {
    /**
     * Marker subclass to indicate failure to initialise native code.
     */
}
