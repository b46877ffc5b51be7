/*
 * Tests badge scanning end to end. setUp grants the camera permission and signs in. Each test then
 * opens the PDF417 scanner, either from More or from the feed card, holds a code up to the
 * recognizer view in the camera container, and reads result rows from the scanner's notification
 * list. Results are checked on both sides: App.data's stored successful scans and offline badge
 * list, and the backend's scans records counted by scansBy. The offline test swaps the shadow
 * ConnectivityManager's active network and broadcasts CONNECTIVITY_ACTION so that the kept codes
 * are sent.
 */
package com.zenredor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.microblink.view.recognition.RecognizerRunnerView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Badge scanning from the main screen: the event's badge-scan setting opens the PDF417 scanner, whose
 * camera is the recognizer stand-in (a test holds a badge in front of it with presentCode); each read
 * code is looked up once, and codes read offline are kept and sent when the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeScanTest {

    private BackendServer backend;
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        // The camera permission is granted before the activity launches, because every test goes
        // on to open the scanner.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        main = TestDriver.launchSignedIn("token-anna");
    }

    @Test
    public void scanningABadgeFromMoreShowsItsOwnerWhoIsThenConnected() {
        main.findViewById(R.id.toolbar_more_fl).performClick();
        TestDriver.waitUntil("More shows its scan button", () -> main.findViewById(R.id.fragment_more_scan_scan_fl).isShown());
        main.findViewById(R.id.fragment_more_scan_scan_fl).performClick();
        BarcodeScanPDF417Fragment scanner = TestDriver.waitForTop(main, BarcodeScanPDF417Fragment.class);

        // presentCode reports whether the view took the code; the lookup's answer then appears as
        // the first row of the list.
        assertTrue(camera(scanner).presentCode("B-1002"));
        View row = waitForRow(scanner, 0);

        assertEquals("You scanned Ben Carter", text(row));
        // Exactly one scans record by user 101 for 102 shows that the lookup reached the backend
        // once.
        assertEquals(1, scansBy(101, 102));
        TestDriver.touch(row.findViewById(R.id.item_notification_fl));
        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        TestDriver.waitUntil("Ben's profile shows the connection", () ->
                "Connected".equals(TestDriver.text(profile.getView(), R.id.btnConnectionStatus)));
    }

    /** A code read again, in the same scanner or a later one, shows the owner kept from the first lookup. */
    @Test
    public void theSameCodeIsPostedOnce() {
        BarcodeScanPDF417Fragment scanner = openScannerFromFeed();
        camera(scanner).presentCode("B-1002");
        waitForRow(scanner, 0);
        // Clears the backend's records, so the final scansBy count of 0 shows that neither of the
        // later reads posted again.
        backend.reset();

        camera(scanner).presentCode("B-1002");
        TestDriver.settle();
        // The repeated read in the same scanner adds no second row.
        assertEquals(1, rows(scanner).getChildCount());
        // Leaving and opening a fresh scanner checks that the kept owner outlives the fragment
        // that did the first lookup.
        main.onBackPressed();
        TestDriver.settle();
        BarcodeScanPDF417Fragment again = openScannerFromFeed();
        camera(again).presentCode("B-1002");

        assertEquals("You scanned Ben Carter", text(waitForRow(again, 0)));
        assertEquals(0, scansBy(101, 102));
    }

    /** The lookup's answer is kept when it arrives after the app was left from the scanner. */
    @Test
    public void aLookupAnsweredAfterTheScannerIsLeftIsKept() {
        BarcodeScanPDF417Fragment scanner = openScannerFromFeed();
        camera(scanner).presentCode("B-1002");
        // Finishing and closing the activity straight after the read leaves the lookup running
        // with no activity attached; the stored scan must still appear.
        main.finish();
        TestDriver.close(main);

        assertNull(scanner.getActivity());
        TestDriver.waitUntil("the scan is stored", () -> App.data.getSuccessfulScan("B-1002") != null);
    }

    @Test
    public void anUnknownCodeShowsNotRecognised() {
        BarcodeScanPDF417Fragment scanner = openScannerFromFeed();

        camera(scanner).presentCode("B-9999");

        assertEquals("Badge Not Recognized", text(waitForRow(scanner, 0)));
        // An unrecognised code is neither stored as a successful scan nor queued for sending
        // later.
        assertNull(App.data.getSuccessfulScan("B-9999"));
        assertTrue(App.data.getScannedOfflineBadgeIds().isEmpty());
    }

    @Test
    public void aBadgeScannedOfflineIsKeptAndSentWhenTheNetworkIsBack() {
        BarcodeScanPDF417Fragment scanner = openScannerFromFeed();
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network so it can be restored after the offline read.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Makes the active network a disconnected Wi-Fi connection, so the read below happens
        // while offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        camera(scanner).presentCode("B-1002");

        assertEquals("Badge id scanned successful", text(waitForRow(scanner, 0)));
        assertTrue(App.data.getScannedOfflineBadgeIds().contains("B-1002"));
        // settle lets pending work run, so the count of 0 that follows shows nothing was posted
        // while offline.
        TestDriver.settle();
        assertEquals(0, scansBy(101, 102));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restores the saved network and announces the change; after this, the kept code must be
        // posted once and removed from the offline list.
        App.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        TestDriver.waitUntil("the kept scan is stored", () -> App.data.getSuccessfulScan("B-1002") != null);
        assertEquals(1, scansBy(101, 102));
        assertFalse(App.data.getScannedOfflineBadgeIds().contains("B-1002"));
    }

    /** The home feed's "Scan a badge" card. */
    private BarcodeScanPDF417Fragment openScannerFromFeed() {
        TestDriver.tapFeedCard(main, "Scan a badge");
        return TestDriver.waitForTop(main, BarcodeScanPDF417Fragment.class);
    }

    /** The recognizer's camera view, as the scanner put it into its camera container. */
    private static RecognizerRunnerView camera(BarcodeScanPDF417Fragment scanner) {
        // Takes the container's first child; the cast fails if that child is not the recognizer
        // view.
        return (RecognizerRunnerView) ((ViewGroup) scanner.getView().findViewById(R.id.camera_view_container)).getChildAt(0);
    }

    private static ViewGroup rows(BarcodeScanPDF417Fragment scanner) {
        return scanner.getView().findViewById(R.id.barcode_capture_notification_ll);
    }

    private static View waitForRow(BarcodeScanPDF417Fragment scanner, int index) {
        // Waits until the list holds more than index rows; for example, index 0 needs at least one
        // row.
        TestDriver.waitUntil("the scanner shows a result", () -> rows(scanner).getChildCount() > index);
        return rows(scanner).getChildAt(index);
    }

    private static String text(View row) {
        return TestDriver.text(row, R.id.item_notification_tv);
    }

    /**
     * Counts the backend's scans records whose by field equals by and whose thing_id field equals
     * whom.
     */
    private int scansBy(int by, int whom) {
        int n = 0;
        for (JsonObject scan : backend.records("scans")) {
            if (scan.get("by").getAsInt() == by && scan.get("thing_id").getAsInt() == whom) n++;
        }
        return n;
    }
}
