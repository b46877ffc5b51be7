/*
 * A badge-scanning screen. Once camera permission is granted, it builds a CameraSource that feeds
 * a BarcodeDetector, and a MultiProcessor asks BarcodeTrackerFactory for a tracker per barcode.
 * Each reported value is handled on the UI thread and deduplicated. It is then answered from
 * App.data's cached successful scans or posted to the server via RestApi. Every outcome becomes a
 * notification view appended to notificationLl, which the user can swipe away or tap to open a
 * profile. setFragment creates the source or requests permission, onResume starts the preview,
 * onPause stops it and onDestroy releases it.
 */
package com.zenredor.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import at.intros.api.RestApi;
import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.models.Scan;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.snackbar.Snackbar;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.scan.ui.camera.CameraSource;
import com.zenredor.scan.ui.camera.CameraSourcePreview;
import com.zenredor.scan.ui.camera.GraphicOverlay;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BarcodeFragment extends BaseFragmentNew {

    private static final String TAG = "Barcode-reader";
    /**
     * Request code sent with the camera permission request and checked in
     * onRequestPermissionsResult.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Request code passed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
    /**
     * These strings equal the literal argument keys read in onRequestPermissionsResult.
     */
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private LinearLayout notificationLl;

    private ArrayList<String> scanIds = new ArrayList<String>();
    /**
     * Every display value handled by this fragment instance is added here and nothing in this
     * class removes them, so a given badge is processed at most once per fragment.
     */
    private ArrayList<String> scanIdsNotificated = new ArrayList<String>();

    /**
     * Set after the first failed request so later failures add no further error notifications;
     * nothing in this class clears it.
     */
    public boolean isOnError = false;

    /**
     * Offline, the raw scan id is shown as a type 2 notification and no request is made, so the id
     * added by the barcode callback stays in App.data's scanned set. Online, container id, user id
     * and scan id are posted as strings, and each callback removes the pending id.
     */
    private void notificationCheck(final String scanId) {
        Log.d(TAG, "notificationCheck: " + scanId);
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            notificationAdd(scanId, "" + scanId, 2);
        } else {
            RestApi restApi = RetrofitApiWrapper.getInstance();
            restApi.postScanIds("" + App.data.getContainer().getId(), "" + App.getCurrentUserId(), scanId, new RestCallback<List<Scan>>() {
                @Override
                public void onSuccess(List<Scan> scans) {
                    App.data.removeScannedBadgeId(scanId);
                    // An empty result means the server matched nothing, shown as a type 3
                    // notification.
                    if (scans.isEmpty()) {
                        notificationAdd("", "", 3);
                    }

                    for (int i = 0; i < scans.size(); i++) {
                        // Stores the server's name and thingId under the scanned value, so a later
                        // sighting is answered by getSuccessfulScan without a request. The thingId
                        // becomes the notification tag that a tap later parses.
                        Scan scan = new Scan(scanId, scans.get(i).getName(), scans.get(i).getThingId());
                        App.data.addSuccessfulScan(scan);
                        notificationAdd(scans.get(i).getName(), "" + scans.get(i).getThingId(), 0);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onError " + s);
                    App.data.removeScannedBadgeId(scanId);
                    // Only the first failure shows the type 1 notification, tagged "00".
                    if (!isOnError) {
                        notificationAdd("", "00", 1);
                        isOnError = true;
                    }
                }

                @Override
                public void onNetworkError(Throwable throwable) {
                    // Network failures go through onError with code 100, so they share its
                    // pending-id removal and its one-time notification.
                    onError(100, throwable.getMessage());
                }
            });
        }
    }

    /**
     * Does nothing once the fragment is detached. Callers use type 0 for a match, 1 for a request
     * error, 2 for offline and 3 for no match. Each new view is appended to the end of
     * notificationLl.
     */
    private void notificationAdd(String name, String tag, int type) {
        if (getActivity() == null) {
            return;
        }
        final View v = getActivity().getLayoutInflater().inflate(R.layout.item_notification, null);
        v.setTag(tag);
        new NotificationViewHolder(v, name, type, new NotificationViewHolder.OnGestureListener() {
            public void onGestureSwiped(String string) {
                notificationLl.removeView(v);
            }

            @Override
            public void onGesturePressed(int position) {
                // Only type 0 views carry a numeric thingId tag, so only they are parsed with
                // Long.parseLong; other types just close on tap.
                if (type == 0) {
                    MainFragmentActivity.showNewProfileScreenFromRight(Long.parseLong(tag));
                }
                notificationLl.removeView(v);
            }
        }).setGesture();
        notificationLl.addView(v);
    }

    private void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");
        String[] strings = new String[] {"android.permission.CAMERA"};
        // Without a rationale the system dialog is requested at once. Otherwise the same request
        // is attached to taps on topLayout and to the OK action of an indefinite snackbar. The
        // answer arrives with RC_HANDLE_CAMERA_PERM.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.CAMERA")) {
            ActivityCompat.requestPermissions(getActivity(), strings, RC_HANDLE_CAMERA_PERM);
        } else {
            final Activity thisActivity = getActivity();
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(thisActivity, strings, RC_HANDLE_CAMERA_PERM);
                }
            };
            getView().findViewById(R.id.topLayout).setOnClickListener(listener);
            Snackbar.make(mGraphicOverlay, "Access to the camera is needed for detection",
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", listener)
                    .show();
        }
    }

    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        final Context context = getActivity().getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        BarcodeTrackerFactory factory = new BarcodeTrackerFactory(mGraphicOverlay, new BarcodeTrackerFactory.OnBarcodeListener() {
            @Override
            public void onBarcodeFound(final Barcode barcode) {
                Log.d("BarcodeFragment", "Barcode: " + barcode.displayValue);
                // Switches to the main thread so that the dedupe list, App.data and the
                // notification views are all changed on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String displayValue = barcode.displayValue;
                        if (scanIdsNotificated.contains(displayValue)) {
                            Log.d(TAG, "Already scanned");
                        } else {
                            BarcodeFragment.this.scanIdsNotificated.add(displayValue);
                            // A cached successful scan is shown right away as a match. Otherwise
                            // the value is recorded as a pending badge id before the server check,
                            // and the callbacks remove it again.
                            Scan scan = App.data.getSuccessfulScan(displayValue);
                            if (scan == null) {
                                App.data.addScannedBadgeId(displayValue);
                                BarcodeFragment.this.notificationCheck(displayValue);
                            } else {
                                Log.d(TAG, "Scan already exists");
                                if (scan != null) {
                                    BarcodeFragment.this.notificationAdd(scan.getName(), "" + scan.getThingId(), 0);
                                }
                            }
                        }
                    }
                });
            }
        });
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(factory).build());
        // When the detector's dependencies are not yet available, a non-null sticky low-storage
        // broadcast is logged as the likely cause. The camera source is still built either way.
        if (!barcodeDetector.isOperational()) {
            Log.w(TAG, "Detector dependencies are not yet available.");
            if (getActivity().registerReceiver(null, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW")) != null) {
                Log.w(TAG, "No storage");
            }
        }
        // Requests a 1600x1024 preview at 15 fps. Focus mode is "continuous-picture" only when
        // autoFocus is set, and flash is "torch" only when useFlash is set; null is passed
        // otherwise.
        CameraSource.Builder builder = new CameraSource.Builder(getActivity().getApplicationContext(), barcodeDetector).setFacing(0).setRequestedPreviewSize(1600, 1024).setRequestedFps(15.0f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(autoFocus ? "continuous-picture" : null);
        }
        mCameraSource = builder.setFlashMode(useFlash ? "torch" : null).build();
    }

    @Override
    public void setFragment() {
        // If the notification list is absent, setup stops here, before the toolbar, camera and
        // gesture detectors are wired.
        mPreview = getView().findViewById(R.id.preview);
        mGraphicOverlay = getView().findViewById(R.id.graphicOverlay);
        notificationLl = getView().findViewById(R.id.barcode_capture_notification_ll);
        if (notificationLl == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.toolbar_title)).setText(App.data.getTranslation().scanActionLabel);
        getView().findViewById(R.id.toolbar_back_arrow_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainFragmentActivity().popBackStack();
            }
        });
        int permissionResult = ActivityCompat.checkSelfPermission(getActivity(), "android.permission.CAMERA");
        // 0 is PackageManager.PERMISSION_GRANTED. The direct path always uses autofocus on and
        // flash off, while the grant callback reads those options from the arguments.
        if (permissionResult == 0) {
            createCameraSource(true, false);
        } else {
            requestCameraPermission();
        }
        gestureDetector = new GestureDetector(getActivity(), new CaptureGestureListener());
        scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());
    }

    private void openInfo() {
        MainFragmentActivity.openWebPage("https://docs.example/article/7-how-to-scan-a-badge", "Scan Help", "Scan Help", false);
    }

    private void onBackArrowClicked() {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the preview on every resume. This pairs with stop in onPause, and release
        // happens only in onDestroy.
        startCameraSource();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length != 0 && grantResults[0] == 0) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // Missing arguments fall back to the same defaults as setFragment: autofocus on, flash
            // off. The new source is not started here; the next startCameraSource call starts it.
            createCameraSource(getArguments().getBoolean("AutoFocus", true), getArguments().getBoolean("UseFlash", false));
        } else {
            Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                    " Result code = " + ((grantResults.length > 0) ? (Object) grantResults[0] : "(empty)"));
            // On denial the dialog's OK pops this fragment off the back stack.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getMainFragmentActivity().popBackStack();
                }
            };
            (new AlertDialog.Builder(getActivity())).setTitle("Multitracker sample")
                    .setMessage("This application cannot run because it does not have the camera permission.  The application will now exit.")
                    .setPositiveButton("OK", listener)
                    .show();
        }
    }

    private void startCameraSource() throws SecurityException {
        int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity().getApplicationContext());
        // Any non-zero result means Play services is unusable. The error dialog is shown, but the
        // method still goes on to start the camera.
        if (playServicesAvailable != 0) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), playServicesAvailable, RC_HANDLE_GMS).show();
        }
        // With no source yet, for example while permission is pending, nothing starts. If starting
        // fails, the source is released and nulled so later resumes skip it.
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    private boolean onTap(float tapX, float tapY) {
        int[] location = new int[2];
        mGraphicOverlay.getLocationOnScreen(location);
        // Converts raw screen coordinates into overlay coordinates by subtracting the overlay's
        // screen offset and dividing by its scale. A tap at (500, 900) on an overlay at (0, 100)
        // with scale 2 becomes (250, 400).
        tapX = (tapX - location[0]) / mGraphicOverlay.getWidthScaleFactor();
        tapY = (tapY - location[1]) / mGraphicOverlay.getHeightScaleFactor();
        BarcodeGraphic bestGraphic = null;
        float bestScore = Float.MAX_VALUE;

        for (BarcodeGraphic graphic : mGraphicOverlay.getGraphics()) {
            Barcode barcode = graphic.getBarcode();
            if (barcode.getBoundingBox().contains((int) tapX, (int) tapY)) {
                // We found an exact match to the tap, so end the loop
                bestGraphic = graphic;
                break;
            }
            // Otherwise, select the element closest to the tap:
            float dX = tapX - barcode.getBoundingBox().centerX();
            float dY = tapY - barcode.getBoundingBox().centerY();
            // Squared distance to the box center, so no square root is needed. From (250, 400), a
            // center at (250, 410) scores 100 and beats one at (300, 400) scoring 2500.
            float score = (dX * dX) + (dY * dY);
            if (score < bestScore) {
                bestScore = score;
                bestGraphic = graphic;
            }
        }

        // Any tracked graphic, not only an exact hit, closes the screen; with no graphics on the
        // overlay the tap is not consumed.
        if (bestGraphic != null) {
            getMainFragmentActivity().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    protected void bindView(View view) {
        mQuestionIcon = view.findViewById(R.id.question_icon);
        mToolbarBackArrowContainer = view.findViewById(R.id.toolbar_back_arrow_container);

        // The question icon opens the help page, and the back container routes through the
        // activity's back handling.
        mQuestionIcon.setOnClickListener(v -> openInfo());
        mToolbarBackArrowContainer.setOnClickListener(v -> onBackArrowClicked());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.barcode_capture;
    }

    private View mQuestionIcon;
    private View mToolbarBackArrowContainer;

    @Override
    public void initResources(View view) {

    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mCameraSource.doZoom(detector.getScaleFactor());
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector measuring against the span at gesture start, so
            // onScaleEnd applies the whole pinch as a single zoom step.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Falls back to the default result when onTap finds no graphic.
            return BarcodeFragment.this.onTap(event.getRawX(), event.getRawY()) || super.onSingleTapConfirmed(event);
        }
    }
}
