/*
 * Shows one web page under a toolbar. onCreate reads the "url" and "title" extras, binds the
 * views, wires the toolbar buttons and loads the URL with JavaScript enabled. Links followed
 * inside the page load in the same WebView. A progress bar tracks loading and hides once the page
 * reports 100 percent.
 */
package com.zenredor.util;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenredor.App;
import com.zenredor.R;

public class WebviewActivity extends AppCompatActivity {

    public static final String TAG = WebviewActivity.class.getName();

    // Toolbar
    private Toolbar toolbar;
    private ImageView toolbarBackArrow;
    private LinearLayout toolbarBackArrowLl;
    private TextView toolbarTitle;
    private ImageView toolbarCloseButton;
    private LinearLayout toolbarCloseButtonLl;

    private WebView webView;
    private String mUrl;
    private String mTitle;

    private ProgressBar webviewProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindView, or every findViewById call would return null.
        setContentView(R.layout.fragment_tilebutton_webview);

        bindView();

        Bundle extras = getIntent().getExtras();

        // mUrl and mTitle stay null when their extra is absent.
        if (extras.getString("url") != null) {
            mUrl = extras.getString("url");
        }
        Log.d(TAG, "mUrl: " + mUrl);

        if (extras.getString("title") != null) {
            mTitle = extras.getString("title");
        }

        FontContainer.setFont(App.latoBold, toolbarTitle);

        toolbarCloseButtonLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button ends the screen at once, whatever the web history holds.
                finish();
            }
        });

        // The back arrow walks back through the web history, or closes the screen when there is none
        toolbarBackArrowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        toolbarTitle.setText(mTitle);

        // JavaScript is enabled before loadUrl so the first page can already run scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(mUrl);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                //Show the bar while loading and hide it once the page is loaded
                if (progress < 100 && webviewProgressBar.getVisibility() == ProgressBar.GONE) {
                    webviewProgressBar.setVisibility(ProgressBar.VISIBLE);
                }
                //Normal increment of the Progress bar
                webviewProgressBar.setProgress(progress);
                // Hiding at exactly 100 lets the next navigation show the bar again through the
                // GONE check above.
                if (progress == 100) {
                    webviewProgressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Loads the requested link in this same view instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
    }

    /**
     * Looks up the toolbar parts, progress bar and WebView in the layout set in onCreate. The
     * listeners and clients wired there rely on these fields being filled first.
     */
    private void bindView() {
        // Toolbar
        toolbarBackArrow = findViewById(R.id.toolbar_back_arrow);
        toolbarBackArrowLl = findViewById(R.id.toolbar_back_arrow_container);
        toolbarTitle = this.findViewById(R.id.toolbar_title);
        toolbarCloseButton = this.findViewById(R.id.toolbar_close_button);
        toolbarCloseButtonLl = this.findViewById(R.id.toolbar_close_button_ll);
        toolbar = this.findViewById(R.id.toolbar);

        webviewProgressBar = findViewById(R.id.webview_progress_bar);
        webView = findViewById(R.id.webview);
    }

}
