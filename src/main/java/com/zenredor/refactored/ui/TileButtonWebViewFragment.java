/*
 * Shows the URL passed as a fragment argument either as a native PDF or in a WebView. initWebView
 * configures the view and then fetches the URL once with OkHttp. If the response's Content-Type is
 * application/pdf, the body is saved to the cache folder and shown in the PDFView; otherwise
 * loadPage loads the page in the WebView. Camera and microphone requests from the page are
 * accepted only from the configured page's scheme and host. Such a request is kept in
 * permissionRequest and granted once the matching Android runtime permissions are held, either
 * immediately or in onRequestPermissionsResult.
 */
package com.zenredor.refactored.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import at.intros.api.commons.NetworkUtils;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TileButtonWebViewFragment extends BaseFragmentNew {

    /**
     * Links the requestPermissions call to the matching case in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WEB_VIEW_PERMISSIONS = 1168;

    /**
     * Static main-thread handler shared by all instances; network callbacks post their results
     * through it so views are touched on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final String WHEREBY_ROOM_PARAMETERS = "?skipMediaPermissionPrompt";
    /**
     * Matched as a case-sensitive substring anywhere in the URL.
     */
    private final String WHEREBY = "whereby";

    private String mUrl;
    private String mTitle;
    private WebView webView;
    private PDFView pdfView;
    private ProgressBar mProgressBar;
    /**
     * Holds the latest pending page request between onPermissionRequest and
     * onRequestPermissionsResult; a newer request replaces it.
     */
    private PermissionRequest permissionRequest;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_tilebutton_webview;
    }

    @Override
    public void setFragment() {
    }

    @Override
    protected void bindView(View layout) {
    }

    @Override
    public void initResources(View layout) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("url") != null) {
                this.mUrl = bundle.getString("url");
            }
            if (bundle.getString("title") != null) {
                this.mTitle = bundle.getString("title");
            }
        }


        // Bound before initWebView because the WebChromeClient and the PDF callback both use
        // mProgressBar.
        initProgressBar(layout);

        initCloseButton(layout);
        initBackArrow(layout);
        initTitle(layout);
        initWebView(layout);

        // The fetch started in initWebView has already been queued here; if it fails, its callback
        // falls back to loadPage.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            getMainFragmentActivity().showNoConnectionScreen();
        }
    }

    private String fixPDFUrls(String url) {
        // The target URL is encoded before it is appended, so its own query string stays part of
        // the document URL.
        return "https://docs.google.com/viewerng/viewer?url=".concat(Uri.encode(url));
    }

    private void initProgressBar(View layout) {
        mProgressBar = layout.findViewById(R.id.webview_progress_bar);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View layout) {
        // Views are looked up here, since bindView does nothing.
        webView = layout.findViewById(R.id.webview);
        pdfView = layout.findViewById(R.id.pdfView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Allows media to start without a tap, as video-call pages need.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setVerticalScrollBarEnabled(true);

        webView.setWebChromeClient(

                new WebChromeClient() {

                    public void onProgressChanged(WebView view, int progress) {
                        // Shows the bar again when a new load starts after it was hidden;
                        // setProgress then tracks the value until 100 hides it.
                        if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
                            mProgressBar.setVisibility(ProgressBar.VISIBLE);
                        }
                        mProgressBar.setProgress(progress);
                        if (progress == 100) {
                            mProgressBar.setVisibility(ProgressBar.GONE);
                        }
                    }

                    @Override
                    public void onPermissionRequest(PermissionRequest request) {
                        if (!isOriginOfConfiguredPage(request.getOrigin())) {
                            request.deny();
                            return;
                        }
                        permissionRequest = request;
                        Activity activity = getActivity();
                        // Without an activity the request is stored but neither granted nor
                        // denied.
                        if (activity == null) return;
                        List<String> permissionsToRequest = new ArrayList<>();
                        // Only audio and video capture map to Android permissions; other resources
                        // add nothing to the list.
                        for (String webViewPermission : request.getResources()) {
                            switch (webViewPermission) {
                                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
                                    }
                                    break;
                                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        permissionsToRequest.add(Manifest.permission.CAMERA);
                                    }
                                    break;
                            }
                        }
                        if (!permissionsToRequest.isEmpty()) {
                            String[] permissionsArray = new String[permissionsToRequest.size()];
                            for (String permission : permissionsToRequest) {
                                permissionsArray[permissionsToRequest.indexOf(permission)] = permission;
                            }
                            // Requested through the fragment, so the result comes back to this
                            // fragment's onRequestPermissionsResult.
                            requestPermissions(permissionsArray, REQUEST_CODE_WEB_VIEW_PERMISSIONS);

                        } else {
                            // Every needed permission is already held, so all requested resources
                            // are granted on the UI thread.
                            activity.runOnUiThread(() -> permissionRequest.grant(permissionRequest.getResources()));
                        }
                    }

                    @Override
                    public Bitmap getDefaultVideoPoster() {
                        // Poster image shown in place of a video before it plays.
                        return BitmapFactory.decodeResource(App.getInstance().getResources(), R.drawable.interested_button);
                    }
                }
        );

        webView.setWebViewClient(

                new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // startsWith("http") also matches https; schemes such as mailto: or tel:
                        // are handed to Utils.openUrlExternally.
                        if (!url.startsWith("http") && !url.startsWith("https")) {
                            Utils.openUrlExternally(view.getContext(), url);
                            return true;
                        }

                        try {
                            // The URL is loaded here and false is returned; an exception from
                            // loadUrl shows a toast.
                            view.loadUrl(url);
                        } catch (Exception e){
                            Toast.makeText(view.getContext(), "Error loading web page. Please contact your administrator", Toast.LENGTH_LONG).show();
                        }

                        return false;
                    }
                }
        );

        // The whereby parameter is added to the probe request too.
        String url = mUrl;
        if (mUrl.contains(WHEREBY))
            url = mUrl.concat(WHEREBY_ROOM_PARAMETERS);

        // The callback runs on the main thread via the handler; the null-context check skips it
        // once the fragment is detached.
        getPdfFileIfPossible(getContext().getCacheDir(), url, (headers, file) -> {
            if (getContext() == null) return;
            if (file != null) {
                // The PDF is shown natively, the WebView is hidden and the progress bar is
                // removed.
                pdfView.fromFile(file).load();
                webView.setVisibility(View.GONE);
                pdfView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
            } else {
                // Reached for a non-PDF response, a failed save or a failed request.
                loadPage();;
            }
        });

    }

    private boolean isOriginOfConfiguredPage(Uri origin) {
        // A missing origin or URL denies the request.
        if (origin == null || mUrl == null) return false;
        Uri page = Uri.parse(mUrl);
        return page.getHost() != null && page.getHost().equalsIgnoreCase(origin.getHost())
                && page.getScheme() != null && page.getScheme().equalsIgnoreCase(origin.getScheme());
    }

    private void loadPage() {
        // The whereby variant is built again here; a URL that Utils.checkIsPdfUrl flags is
        // replaced by the viewer URL built from mUrl.
        String page = mUrl.contains(WHEREBY) ? mUrl.concat(WHEREBY_ROOM_PARAMETERS) : mUrl;

        if (Utils.checkIsPdfUrl(mUrl)) {
            page = fixPDFUrls(mUrl);
        }

        webView.loadUrl(page);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_WEB_VIEW_PERMISSIONS:
                // Any denied result returns and leaves the request pending; an empty result array
                // skips the loop and reaches the grant below.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                }
                // The stored request is granted with all the resources it asked for.
                if (getActivity() == null || permissionRequest == null) return;
                getActivity().runOnUiThread(() -> permissionRequest.grant(permissionRequest.getResources()));
                break;
        }
    }

    private void initTitle(View layout) {
        TextView toolbarTitle = layout.findViewById(R.id.toolbar_title);
        FontContainer.setFont(App.latoBold, toolbarTitle);
        toolbarTitle.setText(mTitle);
    }

    private void initCloseButton(View layout) {
        LinearLayout toolbarCloseButton = layout.findViewById(R.id.toolbar_close_button_ll);
        // Close always leaves the fragment, whatever the WebView history holds.
        toolbarCloseButton.setOnClickListener(v -> getMainFragmentActivity().popBackStack());
    }

    private void initBackArrow(View layout) {
        LinearLayout toolbarCloseButton = layout.findViewById(R.id.toolbar_back_arrow_container);
        // Back walks the WebView history first and leaves the fragment only when there is no page
        // to return to.
        toolbarCloseButton.setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                getMainFragmentActivity().popBackStack();
            }
        });
    }

    @Override
    protected void onNetworkRetry() {
        // Retry loads the page as the first load did, with the PDF viewer rewrite and the whereby
        // parameter.
        loadPage();
    }

    @Override
    public void onDestroyView() {
        // Frees the WebView when the view is torn down.
        webView.destroy();
        super.onDestroyView();
    }

    /**
     * Builds a new client for each call; FirebasePerfOkHttpClient.enqueue runs the request
     * asynchronously, and both outcomes post to the main handler.
     */
    private static void getPdfFileIfPossible(File cacheFolder, String url, HeaderCallback headersCallback) {
        OkHttpClient client = new OkHttpClient().newBuilder().build();
        Request request = new Request.Builder().url(url).method("GET", null).build();
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                File pdfFile = null;
                // headers() returns each Content-Type value; only an exact "application/pdf"
                // matches, so "application/pdf; charset=binary" falls through to the WebView.
                boolean isPdfFile = response.headers("Content-Type").contains("application/pdf");
                if (isPdfFile && body != null) {
                    // A fixed file name means each PDF replaces the previous one, which is deleted
                    // first.
                    pdfFile = new File(cacheFolder, "pdf_temp.pdf");
                    if (pdfFile.exists()) pdfFile.delete();
                    try {
                        saveToFile(pdfFile, body.byteStream());
                    } catch (IOException e) {
                        // A failed save clears the file so the callback falls back to loadPage.
                        pdfFile = null;
                    }
                }
                // Closed after the body has been copied; the headers used below are kept on the
                // response object.
                response.close();

                File finalPdfFile = pdfFile;
                handler.post(() -> {
                    // initWebView's callback ignores the header map and checks only the file.
                    headersCallback.onHeadersFetched(response.headers().toMultimap(), finalPdfFile);
                });

            }

            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> {
                    // A failed request reports empty headers and no file.
                    headersCallback.onHeadersFetched(new HashMap<>(), null);
                });
            }
        });
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the output is closed even when
     * a write throws, while closing the input is left to the caller.
     */
    public static void saveToFile(File file, InputStream data) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = data.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Receives the response headers and the saved PDF, or null when there is none.
     */
    private interface HeaderCallback {
        void onHeadersFetched(Map<String, List<String>> headers, File file);
    }
}
