package net.pelvevik.android.core.modules;

/**
 * Configuration that Core hands on to its modules (beacons, settings, surfaces).
 */
public interface Transferable {
}
