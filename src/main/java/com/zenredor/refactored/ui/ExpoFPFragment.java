/*
 * Shows the page named by the "url" argument in a WebView and forwards each indoor position fix
 * into that page as a JavaScript call. initResources reads the arguments and sets up the toolbar
 * and the WebView. setFragment starts callback registration, which waits on a single-thread
 * scheduler and always hops back to the main thread through the handler. Position updates are also
 * posted to the main thread before the script is built and evaluated. onDestroyView tears down in
 * the order callback, scheduler, queued messages, WebView, so no retry or update reaches a
 * destroyed view.
 */
package com.zenredor.refactored.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import at.intros.api.commons.NetworkUtils;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.pelvevik.android.core.PelveVik;

/**
 * Hosts a web page in a WebView and pushes the indoor position from PelveVik into it by
 * calling fp.selectCurrentPosition with pixel coordinates.
 */
public class ExpoFPFragment extends BaseFragmentNew {

    /**
     * Main-thread handler through which every WebView call and retry runs, because WebView must be
     * used on the UI thread; onDestroyView clears it so queued work never runs after teardown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Used only as a delay timer: its tasks just post back to the handler, and once it is shut
     * down registerPelveVikCallback returns early.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    private String url;
    private WebView webView;
    private String title;
    private ProgressBar progressBar;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_tilebutton_webview;
    }

    @Override
    public void initResources(View layout) {
        // Each key is copied only when present, so a missing argument leaves the field null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("url") != null) {
                this.url = bundle.getString("url");
            }
            if (bundle.getString("title") != null) {
                this.title = bundle.getString("title");
            }
        }

        // initWebView relies on webView and progressBar having been set by bindView, and initTitle
        // needs title read above.
        initCloseButton(layout);
        initBackArrow(layout);
        initTitle(layout);
        initWebView(layout);
    }

    @Override
    public void setFragment() {
        // Registration is retried every two seconds until PelveVik reports running; the
        // retry stops once the executor is shut down in onDestroyView.
        registerPelveVikCallback();
    }

    @Override
    protected void onNetworkRetry() {
        // Reloads the same URL with the cache mode chosen when the view was set up.
        webView.loadUrl(url);
    }

    @Override
    protected void bindView(View layout) {
        progressBar = layout.findViewById(R.id.webview_progress_bar);
        webView = layout.findViewById(R.id.webview);
    }

    private void initTitle(View layout) {
        TextView toolbarTitle = layout.findViewById(R.id.toolbar_title);
        FontContainer.setFont(App.latoBold, toolbarTitle);
        toolbarTitle.setText(title);
    }

    private void initCloseButton(View layout) {
        LinearLayout toolbarCloseButton = layout.findViewById(R.id.toolbar_close_button_ll);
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

    private void registerPelveVikCallback() {
        // When PelveVik is not running yet, the else branch reschedules this same method
        // rather than polling in a loop.
        if (executorService.isShutdown()) {
            return;
        }
        // When App.getInstance().isCCRunning() is true a position callback is registered once;
        // null fixes are dropped.
        if (App.getInstance().isCCRunning()) {
            PelveVik.getInstance().registerPositionCallback(location -> {
                if (location != null) {
                    // Posted to the main thread because evaluateJavascript is a WebView call.
                    handler.post(() -> {
                        // Example: x 120.5 and y 300 give
                        // "javascript:try{fp.selectCurrentPosition({ x: 120.5, y: 300.0
                        // })}catch(...)"; the coordinate is not a String, so it is inserted
                        // unquoted.
                        callJavaScript("fp.selectCurrentPosition", convertCoordinatesToPixels(location.getXPixels(), location.getYPixels()));
                    });

                }
            });
        } else {
            // Retry until PelveVik is running
            executorService.schedule(() -> handler.post(this::registerPelveVikCallback), 2, TimeUnit.SECONDS);
        }
    }



    private void deregisterPelveVikCallback() {
        PelveVik pelveVik = PelveVik.getInstance();
        // Deregisters only when an instance exists.
        if (pelveVik != null) pelveVik.deregisterPositionCallback();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View layout) {

        // Settings
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT );

        // Checked once at setup: offline, cached content is preferred over the network; online,
        // the default policy set above stays.
        if (!NetworkUtils.isNetworkAvailable(layout.getContext())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // callbacks
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only visibility is switched; the bar is shown below 100 and hidden at 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });


        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts itself, so the view
                // stays on the configured URL and nothing is opened elsewhere.
                return true;
            }
        });

        // Lets page scripts call AndroidErrorReporter.onError(message).
        webView.addJavascriptInterface(new WebViewInterface(), "AndroidErrorReporter");

        webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        // Deregistering first stops new position posts, shutdownNow stops pending retries, and
        // removeCallbacksAndMessages drops work already queued before the WebView is destroyed.
        deregisterPelveVikCallback();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
        }
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        super.onDestroyView();
    }

    // region Helpers
    private void callJavaScript(String methodName, Object... parameters) {
        // The call is wrapped in try/catch so a missing fp object or failing method logs to the
        // page console instead of throwing.
        StringBuilder script = new StringBuilder();
        script.append("javascript:try{");
        script.append(methodName);
        script.append("(");
        String separator = "";
        for (Object parameter : parameters) {
            script.append(separator);
            // Strings are quoted and others use toString; single quotes are escaped in both, so
            // "it's" becomes 'it\'s'.
            boolean isString = parameter instanceof String;
            if (isString)
                script.append("'");
            script.append(parameter.toString().replace("'","\\'"));
            if (isString)
                script.append("'");
            separator = ",";
        }
        script.append(")}catch(error){console.error(error.message);}");

        // The evaluation result arrives as a string and is only logged.
        webView.evaluateJavascript(script.toString(), new ValueCallback<String>() {

                    @Override
                    public void onReceiveValue(String s) {
                        Log.i("evaluateJavascriptValue", s);
                    }
                }
        );
    }

    /**
     * Values pass through unchanged; no scaling is applied.
     */
    private PixelCoordinate convertCoordinatesToPixels(double xPixels, double yPixels) {
        return new PixelCoordinate(xPixels, yPixels);
    }

    private static class PixelCoordinate {
        private final double x;
        private final double y;

        public PixelCoordinate(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @NonNull
        @Override
        public String toString() {
            // Produces JavaScript object literal text; x 1 and y 2.5 give "{ x: 1.0, y: 2.5 }",
            // since double concatenation always has a decimal point.
            return "{ x: " + x + ", y: " + y + " }";
        }
    }

    private static class WebViewInterface {

        @JavascriptInterface
        public void onError(String message) {
            // Called on a WebView binder thread, where a throw would end the app; the page's
            // error is logged.
            Log.e("ExpoFPFragment", message);
        }

    }


}
