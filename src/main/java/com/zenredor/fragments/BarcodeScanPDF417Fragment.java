package com.zenredor.fragments;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.models.Scan;

import com.microblink.entities.recognizers.RecognizerBundle;
import com.microblink.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.recognition.RecognitionSuccessType;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerRunnerView;
import com.microblink.view.recognition.ScanResultListener;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.scan.NotificationViewHolder;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that scans badges with the camera, shows one swipeable notification per scanned id and
 * looks the ids up on the server, one request per id.
 */
public class BarcodeScanPDF417Fragment extends BaseFragmentNew {

    /** Part of permission request flow */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 69;
    /** Recognizer runner view which contains camera and controls it */
    private RecognizerRunnerView mRecognizerRunnerView;
    /** Recognizers currently used by the camera */
    private RecognizerBundle mRecognizerBundle;
    private BarcodeRecognizer mRecognizer;
    private ViewGroup cameraViewContainer;
    private TextView toolbarTitle;
    private ViewGroup notificationLl;
    /**
     * Ids already handled in this fragment instance; each id is acted on once, so repeated frames
     * of the same badge add no further notifications or requests.
     */
    private ArrayList<String> scanIdsNotificated = new ArrayList<>();
    private View mToolbarBackArrowContainer;
    private View mQuestionIcon;
    /**
     * Set after the first network failure so later failures add no further error notifications
     * while this fragment lives.
     */
    public boolean isOnError = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the base class has inflated the layout and called bindView, so the toolbar
        // title view is already bound.
        toolbarTitle.setText(App.data.getTranslation().scanActionLabel);
        try {
            // create BarcodeRecognizer
            mRecognizer = new BarcodeRecognizer();

            // Must run before the recognizer is put into the bundle, since the formats are set on
            // the recognizer itself.
            configureScanFormats();
            // bundle recognizers into RecognizerBundle
            mRecognizerBundle = new RecognizerBundle(mRecognizer);

            // create RecognizerView
            mRecognizerRunnerView = new RecognizerRunnerView(getContext());

            // set recognizers used by the recognizer runner view
            mRecognizerRunnerView.setRecognizerBundle(mRecognizerBundle);

            // set listener for processing recognition results
            mRecognizerRunnerView.setScanResultListener(mScanResultListener);
            // associate camera events listener with recognizer runner view
            mRecognizerRunnerView.setCameraEventsListener(mCameraEventsListener);

            // create recognizer runner view
            mRecognizerRunnerView.create();
            // add recognizer view to its container
            cameraViewContainer.addView(mRecognizerRunnerView);


        } catch (Exception ex) {
            // error while creating barcode recognizer
            ex.printStackTrace();
            // return back and show error message to user
            MainFragmentActivity.getInstance().onBackPressed();
            // The back navigation is issued before the error is shown; the message is shown on
            // this fragment's parent view.
            showAndLogError(App.data.getTranslation().scanActionError);
        }
    }

    /**
     * Falls back to Code 128 alone when there is no container, no barcode extension or no format
     * list. An empty list leaves every format off.
     */
    private void configureScanFormats() {
        if (App.data.getContainer() == null || App.data.getContainer().getBarcodeScanExtension() == null) {
            mRecognizer.setScanCode128(true);
            return;
        }
        if (App.data.getContainer().getBarcodeScanExtension().getScanFormats() == null){
            mRecognizer.setScanCode128(true);
            return;
        }

        // Formats are switched on, never off, so a duplicate entry has no extra effect.
        for (String scanFormat : App.data.getContainer().getBarcodeScanExtension().getScanFormats()) {
            setupScanFormat(scanFormat);
        }
    }

    /**
     * Unknown format names fall through the switch and are ignored. A null entry would throw from
     * the switch on a string.
     */
    private void setupScanFormat(String scanFormat) {
        switch (scanFormat) {
            case "scanQRCode":
                mRecognizer.setScanQrCode(true);
                break;
            case "scanEan8":
                mRecognizer.setScanEan8(true);
                break;
            case "scanEan13":
                mRecognizer.setScanEan13(true);
                break;
            case "scanUpca":
                mRecognizer.setScanUpca(true);
                break;
            case "scanUpce":
                mRecognizer.setScanUpce(true);
                break;
            case "scanDataMatrix":
                mRecognizer.setScanDataMatrix(true);
                break;
            case "scanItf":
                mRecognizer.setScanItf(true);
                break;
            case "scanAztecCode":
                mRecognizer.setScanAztecCode(true);
                break;
            case "scanPdf417":
                mRecognizer.setScanPdf417(true);
                break;
            case "scanCode128":
                mRecognizer.setScanCode128(true);
                break;
            case "scanCode39":
                mRecognizer.setScanCode39(true);
                break;
        }
    }

    private void onBackArrowClicked() {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    private void openInfo() {
        MainFragmentActivity.openWebPage("https://help.example/article/7-how-to-scan-a-badge",
                "Scan Help", "Scan Help", false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // start camera on activity start
        if (mRecognizerRunnerView != null) {
            // The runner view is null when its creation failed above, so every lifecycle call is
            // guarded.
            mRecognizerRunnerView.start();
        }
    }

    @Override
    public void onResume() {
        // The base onResume also calls setFragment, which does nothing here.
        super.onResume();
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // On Activity pause, camera has to be paused also so that it's available to other apps
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop camera on activity stop
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy camera on activity destroy
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // changeConfiguration of camera on configuration change.
        if (mRecognizerRunnerView != null) {
            mRecognizerRunnerView.changeConfiguration(newConfig);
        }
    }

    /* Implementation of ScanResultListener. This object will be notified when scanning
     * completes and onScanningDone method should pause or restart scanning.
     */
    private final ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
            // get result of Barcode recognizer
            BarcodeRecognizer.Result result = mRecognizer.getResult();
            // create immutable copy of result which will be used
            // after finishing with listener callback
            final BarcodeRecognizer.Result immutableCopy = result.clone();
            // handle the result on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String scanId = immutableCopy.getStringData();
                    // Ids are remembered before the lookup, so an id whose request fails is not
                    // retried by scanning it again in this fragment.
                    if (scanIdsNotificated.contains(scanId)) {
                        Log.d(TAG, "Already scanned");
                        return;
                    } else {
                        scanIdsNotificated.add(scanId);
                    }
                    // A scan already saved locally is shown straight from the stored name and id,
                    // with no request.
                    final Scan savedScan = App.data.getSuccessfulScan(scanId);
                    if (savedScan == null) {
                        // The id is recorded as pending before the request; its answer, or a
                        // network error, removes it again.
                        App.data.addScannedBadgeId(scanId);
                        notificationCheck(scanId);
                    } else { // already scanned
                        Log.d(TAG, "Scan already exists");
                        if (null != savedScan) {
                            notificationAdd(savedScan.getName(), savedScan.getThingId() + "", 0);
                        }
                    }
                }
            });
            // reset cached results and continue scanning
            mRecognizerRunnerView.resetRecognitionState();
            // The recognition state is reset and scanning paused and resumed at once so the camera
            // keeps reading further badges after each result.
            mRecognizerRunnerView.pauseScanning();
            mRecognizerRunnerView.resumeScanning(true);
        }
    };

    /* An object used for receiving camera events from RecognizerRunnerView. The object
     * will receive events from camera thread, so if any action should be performed because of
     * these events it should be performed on UI thread (via runOnUIThread or Handler)
     */
    private final CameraEventsListener mCameraEventsListener = new CameraEventsListener() {

        @Override
        public void onCameraPreviewStarted() {
            // camera has started
        }

        @Override
        public void onCameraPreviewStopped() {

        }

        @Override
        public void onAutofocusFailed() {

        }

        @Override
        public void onAutofocusStarted(Rect[] areas) {

        }

        @Override
        public void onAutofocusStopped(Rect[] areas) {

        }

        @Override
        public void onError(Throwable exc) {

        }

        // The permission result is not handled here, so the scanner is not restarted by this
        // fragment once access is granted.
        @Override
        public void onCameraPermissionDenied() {
            // request permission for camera
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }
    };

    @Override
    protected void bindView(View view) {
        cameraViewContainer = view.findViewById(R.id.camera_view_container);
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        notificationLl = view.findViewById(R.id.barcode_capture_notification_ll);
        mToolbarBackArrowContainer = view.findViewById(R.id.toolbar_back_arrow_container);
        mQuestionIcon = view.findViewById(R.id.question_icon);
        // Each click only forwards to activity back navigation or the help page.
        mToolbarBackArrowContainer.setOnClickListener((v) -> onBackArrowClicked());
        mQuestionIcon.setOnClickListener((v) -> openInfo());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_barcode_scan_pdf417;
    }

    /**
     * Type 0 means a found profile and its tag must be a numeric profile id; type 1 is a network
     * error, 2 is offline with the scan id shown, 3 is no match.
     */
    private void notificationAdd(final String value, final String tag, int type) {
        // A reply that arrives after the user has left the scan screen adds no row.
        if (getActivity() == null) {
            return;
        }
        final View v = getLayoutInflater().inflate(R.layout.item_notification, null);
        v.setTag(tag);
        new NotificationViewHolder(v, value, type, new NotificationViewHolder.OnGestureListener() {

            @Override
            public void onGesturePressed(int scanType) {
                // type 0 carries the profile id as tag
                if (type == 0) {
                    // Long.parseLong throws unless the tag is a plain number, so only type 0 may
                    // reach here.
                    MainFragmentActivity.showNewProfileScreenFromRight(Long.parseLong(tag));
                }
                // Pressing or swiping always removes the notification view from the list.
                notificationLl.removeView(v);
            }

            @Override
            public void onGestureSwiped(String result) {
                notificationLl.removeView(v);
            }
        }).setGesture();
        notificationLl.addView(v);
    }

    private void notificationCheck(final String scanId) {
        Log.d(TAG, "notificationCheck: " + scanId);
        // Offline, the id stays pending in the app data and only an offline notification is added.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            notificationAdd(scanId, scanId + "", 2);
            return;
        }
        RetrofitApiWrapper.getInstance().postScanIds(App.data.getContainer().getId() + "", App.getCurrentUserId() + "", scanId,
                new RestCallback<List<Scan>>() {
                    @Override
                    public void onSuccess(List<Scan> response) {
                        // An empty reply adds a single "no match" notification; otherwise each
                        // returned scan is stored and shown, so one id can yield several
                        // notifications.
                        App.data.removeScannedBadgeId(scanId);
                        if (response.isEmpty()) {
                            notificationAdd("", "", 3);
                        }
                        for (int i = 0; i < response.size(); i++) {
                            Scan savedScan = new Scan(scanId, response.get(i).getName(), response.get(i).getThingId());

                            App.data.addSuccessfulScan(savedScan);

                            notificationAdd(response.get(i).getName(), response.get(i).getThingId() + "", 0);
                        }
                    }

                    @Override
                    public void onNetworkError(Throwable error) {
                        Log.e(TAG, "onError " + error.getMessage());
                        App.data.removeScannedBadgeId(scanId);
                        // Only the first network error gets a notification; the flag is never
                        // cleared here.
                        if (!isOnError) {
                            notificationAdd("", "00", 1);
                            isOnError = true;
                        }
                    }

                    @Override
                    public void onError(int responseCode, String errorBody) {
                        // An error answer is handled as a network error: the id is no longer
                        // pending and the error notification is shown.
                        onNetworkError(new Exception(errorBody));
                    }
                });
    }

    @Override
    public void setFragment() {
        // don't do anything
    }
}
