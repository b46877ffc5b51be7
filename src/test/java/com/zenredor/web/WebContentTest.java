/*
 * Robolectric tests of web content reached from the main screen: page and document tiles in the
 * More tab, a retry dialog shown when offline, camera and microphone requests from a video room
 * opened by a notification, the floor plan's JavaScript bridge, and a profile link opened in the
 * outside-link screen. Each test stores the activity it launched in main, which openMoreTile and
 * the waits use. Results are read from the WebView shadow's last loaded URL, from which views are
 * visible, from the file written to the cache, and from PermissionRequest objects the test builds
 * itself.
 */
package com.zenredor.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.OneSignal;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.more.MoreScreens;
import com.zenredor.refactored.ui.ExpoFPFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.util.WebviewActivity;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Web content opened from the main screen against the backend replacement. Under Robolectric the
 * WebView renders nothing (its shadow keeps the URL it was given) and PDFView's native renderer
 * can't load, so a run ends where the app hands the page to the WebView or the downloaded file to
 * PDFView.
 */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {

    private BackendServer backend;
    /**
     * Set by each test before openMoreTile or TestDriver.waitForTop uses it.
     */
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void aPageTileLoadsInTheWebView() {
        main = TestDriver.launchSignedIn("token-anna");
        openMoreTile("Visitor information");
        TileButtonWebViewFragment page = TestDriver.waitForTop(main, TileButtonWebViewFragment.class);
        WebView web = page.getView().findViewById(R.id.webview);

        TestDriver.waitUntil("the page is handed to the WebView", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The tile's page address is the backend base URL joined to its path.
        assertEquals(backend.baseUrl() + "pages/visitor-info.html", shadowOf(web).getLastLoadedUrl());
        // An HTML page leaves the PDF view hidden.
        assertEquals(View.GONE, page.getView().findViewById(R.id.pdfView).getVisibility());
    }

    @Test
    public void aDocumentTileIsDownloadedAndHandedToThePdfView() throws Exception {
        main = TestDriver.launchSignedIn("token-anna");
        openMoreTile("Event guide");
        TileButtonWebViewFragment page = TestDriver.waitForTop(main, TileButtonWebViewFragment.class);
        View pdf = page.getView().findViewById(R.id.pdfView);
        WebView web = page.getView().findViewById(R.id.webview);

        // For a document the two views swap: the PDF view is shown and the WebView is hidden, and
        // no URL is ever given to the WebView.
        TestDriver.waitUntil("the document is handed to the PDF view", () -> pdf.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web.getVisibility());
        assertNull(shadowOf(web).getLastLoadedUrl());
        // The file written as pdf_temp.pdf in the cache directory must match the fixture byte for
        // byte, which shows the whole download was saved.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/files/event-guide.pdf")),
                Files.readAllBytes(new File(main.getCacheDir(), "pdf_temp.pdf").toPath()));
    }

    @Test
    public void withoutNetworkAPageOffersToRetryAndRetryLoadsIt() {
        main = TestDriver.launchSignedIn("token-anna");
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        goOffline(connectivity);
        openMoreTile("Visitor information");
        TileButtonWebViewFragment page = TestDriver.waitForTop(main, TileButtonWebViewFragment.class);
        WebView web = page.getView().findViewById(R.id.webview);

        // Opening a page without a connection shows the latest dialog with the translated
        // connection error text.
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertEquals(App.data.getTranslation().errorConnectionAlert,
                ((TextView) retry.findViewById(R.id.dialog_alert_message_tv)).getText().toString());
        // The WebView still receives a URL after the connection check, so this waits for that to
        // finish.
        TestDriver.waitUntil("the page check is over", () -> shadowOf(web).getLastLoadedUrl() != null);
        // Setting about:blank marks the WebView, so any URL seen afterwards can only come from the
        // retry.
        web.loadUrl("about:blank");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The right button is retry, and it is pressed after the network is back.
        retry.findViewById(R.id.dialog_alert_right_btn).performClick();

        assertEquals(backend.baseUrl() + "pages/visitor-info.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkCancelLeavesThePageUnloaded() {
        main = TestDriver.launchSignedIn("token-anna");
        goOffline((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE));
        openMoreTile("Visitor information");
        WebView web = TestDriver.waitForTop(main, TileButtonWebViewFragment.class).getView().findViewById(R.id.webview);
        TestDriver.waitUntil("the page check is over", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The same marker as in the retry test.
        web.loadUrl("about:blank");

        // The left button cancels.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_left_btn).performClick();
        TestDriver.settle();
        // The URL is still about:blank, so cancelling did not load the page.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    private static void goOffline(ConnectivityManager connectivity) {
        // Sets a network that exists but reports itself disconnected, of Wi-Fi type with subtype
        // 0, rather than setting no network at all.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** A notification's link to a video room: camera and microphone go to the room's own origin only. */
    @Test
    public void aVideoRoomGetsCameraAndMicrophoneForItsOwnOriginOnly() throws Exception {
        // The room is served from the backend, so the backend base URL is its own origin.
        String room = backend.baseUrl() + "pages/video-room.html?room=502";
        TestDriver.storeToken("token-anna");
        // An opened notification with the view_website action makes the app start an activity for
        // the URL, and the next line launches that activity.
        OneSignal.deliverOpenedNotification(new JSONObject().put("action", "view_website").put("url", room));
        main = (MainFragmentActivity) TestDriver.launch(shadowOf(App.getInstance()).getNextStartedActivity());
        TileButtonWebViewFragment page = TestDriver.waitForTop(main, TileButtonWebViewFragment.class);
        WebView web = page.getView().findViewById(R.id.webview);
        TestDriver.waitUntil("the room is handed to the WebView", () -> room.equals(shadowOf(web).getLastLoadedUrl()));
        String[] media = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

        // This request comes from a different origin and has to be refused.
        MediaRequest other = new MediaRequest("https://elsewhere.example", media);
        // Both requests go through the WebChromeClient that the app set on the WebView.
        shadowOf(web).getWebChromeClient().onPermissionRequest(other);
        MediaRequest own = new MediaRequest(backend.baseUrl(), media);
        shadowOf(web).getWebChromeClient().onPermissionRequest(own);
        // The request from the room's own origin makes the activity ask Android for runtime
        // permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf((Activity) main).getLastRequestedPermission();
        // Camera and record audio are asked for in that order, matching video and then audio.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        shadowOf(App.getInstance()).grantPermissions(asked.requestedPermissions);
        // The permissions are granted in the shadow and then the result is delivered to the
        // activity, which is how the app learns it may grant the page.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestDriver.settle();

        // The foreign request is only denied and never granted.
        assertTrue(other.denied);
        assertNull(other.granted);
        // The room receives exactly the resources it asked for.
        assertArrayEquals(media, own.granted);
    }

    /** The floor plan page loads; the indoor position is not pushed into it, as the config keeps positioning off. */
    @Test
    public void theFloorPlanTileLoadsThePageWhoseErrorsAreOnlyLogged() throws Exception {
        main = TestDriver.launchSignedIn("token-anna");
        openMoreTile("Floor plan");
        ExpoFPFragment plan = TestDriver.waitForTop(main, ExpoFPFragment.class);
        WebView web = plan.getView().findViewById(R.id.webview);

        // Read without a wait: the page has already been handed over by the time the fragment is
        // on top.
        assertEquals(backend.baseUrl() + "pages/floorplan.html", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("AndroidErrorReporter");
        // The bridge's class is not visible from here, so onError is looked up by reflection, and
        // setAccessible is needed to call it.
        Method onError = bridge.getClass().getMethod("onError", String.class);
        onError.setAccessible(true);
        onError.invoke(bridge, "fp is not defined");
        // Reporting an error evaluates no script in the page, and no indoor position is pushed
        // into it.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
    }

    /** An exhibitor's website, from its profile, opens in the screen for outside links. */
    @Test
    public void aProfileLinkOpensInTheOutsideLinkScreen() {
        main = TestDriver.launchSignedIn("token-anna");
        TestDriver.tapFeedCard(main, "Exhibitors");
        RecyclerView list = TestDriver.waitForTop(main, ListExpandedFragment.class).getView().findViewById(R.id.attendee_list_rv);
        TestDriver.waitUntil("the list shows Northwind", () -> {
            // The list binds only rows on screen, so each check scrolls down 100 pixels until the
            // exhibitor's row is laid out.
            list.scrollBy(0, 100);
            return row(list, "Northwind Logistics") != null;
        });
        row(list, "Northwind Logistics").performClick();
        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        ViewGroup links = profile.getView().findViewById(R.id.extra_info_container_layout_ll);
        TestDriver.waitUntil("the profile shows its links", () -> links.getChildCount() > 0);

        // The first entry in the profile's extra info is its website link.
        links.getChildAt(0).performClick();
        // Outside links open a separate WebviewActivity and not a fragment in the main screen.
        WebviewActivity outside = (WebviewActivity) TestDriver.next(main);

        assertEquals(backend.baseUrl() + "pages/exhibitor-201.html",
                shadowOf((WebView) outside.findViewById(R.id.webview)).getLastLoadedUrl());
        // The toolbar shows the link's label, Website.
        assertEquals("Website", ((TextView) outside.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * Needs main to be set first.
     */
    private void openMoreTile(String name) {
        MoreScreens.open(main);
        MoreScreens.tapTile(main, name);
    }

    /** The bound row of the list that shows the text (a row waiting for rebinding has no position). */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // The first matching row in child order is returned, or null if no bound row shows the
            // text.
            if (list.getChildAdapterPosition(item) != RecyclerView.NO_POSITION && shows(item, text)) {
                return item;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // A match needs the whole text of a TextView; a prefix alone does not count.
            return text.contentEquals(((TextView) view).getText());
        }
        // Nested layouts are searched depth first through every child.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** A page's request for media, as the WebView hands it to the app. */
    private static final class MediaRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null until the app calls grant.
         */
        String[] granted;
        /**
         * Set only by deny, so a request that was never answered reads as neither granted nor
         * denied.
         */
        boolean denied;

        MediaRequest(String origin, String[] resources) {
            // Parsed once here; getOrigin returns this Uri to the app.
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
