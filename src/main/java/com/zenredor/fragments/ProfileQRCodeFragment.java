/*
 * Shows a QR code encoding the scan ID passed in the arguments, under a title naming the current
 * container or the app. The code is rendered off the main thread by an AsyncTask, which shows a
 * pulsing progress view before it starts and hides it when done. Views are looked up in bindView
 * and then used by initResources and the task callbacks.
 */
package com.zenredor.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

public class ProfileQRCodeFragment extends BaseFragmentNew {
    
    public static final int QR_CODE_IMAGE_SIZE = 800;
    public static final String ARGS_SCAN_ID = "ARGS_SCAN_ID";

    /**
     * Handed out by getInstance, which returns this same object on every call once it is created.
     */
    private static ProfileQRCodeFragment instance;

    private TextView title;
    private ImageView image;
    private View progressContainer;
    private ImageView progressEdge;
    private ImageView progressDot;

    private String scanID;


    public static ProfileQRCodeFragment getInstance() {
        
        if (instance == null) {
            instance = new ProfileQRCodeFragment();
        }
        
        return instance;
    }
    
    @Override
    public int getLayoutResource() {
        return R.layout.fragment_photo_fullscreen;
    }

    @Override
    public void initResources(View rootView) {
        // title, progressEdge and progressDot are assigned in bindView, so that must have run
        // before this method.
        FontContainer.setFont(App.latoBold, title);

        if (getArguments() != null) {
            scanID = getArguments().getString(ARGS_SCAN_ID);
        }

        // Replaces the "[event_name]" placeholder with the container's name, or with the app name
        // when there is no container.
        title.setText(App.data.getTranslation().profileQRCodeText
                .replace("[event_name]", App.data.getContainer() != null ? App.data.getContainer().getName() : Properties.getInstance().APP_NAME));

        generateQR();

        initProgressAnimation();

        UIUtils.setImageGlobalTint(progressDot);
        UIUtils.setImageGlobalTint(progressDot);
    }

    private void generateQR() {
        new QRGeneratingAsyncTask().execute();
    }

    private class QRGeneratingAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on a background thread; a null scanID or a WriterException makes it return
            // null.
            com.google.zxing.Writer writer = new QRCodeWriter();
            try {
                if (scanID != null) {
                    // Encodes straight at the bitmap's size, so matrix and bitmap coordinates
                    // match one to one.
                    BitMatrix bitMatrix = writer.encode(scanID, BarcodeFormat.QR_CODE, QR_CODE_IMAGE_SIZE, QR_CODE_IMAGE_SIZE, null);
                    Bitmap bmp = Bitmap.createBitmap(QR_CODE_IMAGE_SIZE, QR_CODE_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
                    // Copies the matrix pixel by pixel: 800 × 800 = 640,000 setPixel calls into an
                    // ARGB_8888 bitmap of 4 bytes per pixel, about 2.56 MB.
                    for (int x = 0; x < QR_CODE_IMAGE_SIZE; x++) {
                        for (int y = 0; y < QR_CODE_IMAGE_SIZE; y++) {
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    return bmp;
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread; progress is hidden even when there is no bitmap, so a
            // failed encode leaves the image empty.
            hideProgress();

            if (bitmap == null) {
                return;
            }

            // The view may be gone or the fragment detached by the time the task ends, so the
            // bitmap is set only when both checks pass.
            if (image != null && !isDetached()) {
                image.setImageBitmap(bitmap);
            }
        }
    }

    private void onBackClicked(View v) {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    /**
     * Both progress helpers do nothing before bindView has found the container, or once the
     * fragment is detached.
     */
    private void showProgress() {
        if (progressContainer != null) {
            if (isDetached()) return;
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressContainer != null) {
            if (isDetached()) return;
            progressContainer.setVisibility(View.GONE);
        }
    }

    protected void initProgressAnimation() {
        final Animation queueAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        progressEdge.startAnimation(queueAnimation);
    }

    /**
     * No argument handling here; the scan ID is read in initResources.
     */
    @Override
    public void setFragment() {

    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        image = view.findViewById(R.id.image);
        progressContainer = view.findViewById(R.id.progress_container);
        progressEdge = view.findViewById(R.id.progress_edge);
        progressDot = view.findViewById(R.id.progress_dot);

        view.findViewById(R.id.back_button).setOnClickListener(v -> onBackClicked(v));
    }
}
