/*
 * Wraps a list of Beacon objects as a Transferable; the list is stored and returned as given.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Beacons implements Transferable {

    private final List<Beacon> beacons;

    public Beacons(List<Beacon> beacons) {
        this.beacons = beacons;
    }

    public List<Beacon> getBeaconList() {
        return beacons;
    }

}
