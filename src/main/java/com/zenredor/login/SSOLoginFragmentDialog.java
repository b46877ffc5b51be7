/*
 * Runs an SSO login inside a full-screen dialog holding a WebView, then turns the resulting token
 * or code into an app login. onViewCreated reads the "saml" argument and calls
 * startSSOLoginProcess, which gets a login URL either from the server or from configuration and
 * hands it to loadSSOLogin. The WebViewClient installed there catches the callback URL or a
 * request to the user/ssologin endpoint and passes the token or code to one of two login methods.
 * Those methods share the loginAllowed flag so only one login request runs at a time. On success
 * the user is stored and main data is loaded, and a later ContainerChangedEvent starts
 * MainFragmentActivity.
 */
package com.zenredor.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import at.intros.api.RestCallback;
import at.intros.api.models.SSOLoginInfo;
import at.intros.api.models.UserLogged;
import at.intros.api.models.postmodels.PostSSOLogin;
import at.intros.api.models.postmodels.PostSSOLoginNew;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.WebUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * a dialog fragment displaying the SSO login page
 */

public class SSOLoginFragmentDialog extends DialogFragment {
	public static final String TAG = "SSOLoginFragmentDialog";

	/**
	 * Name of the query parameter read from the callback URL, for both SAML and proprietary
	 * logins.
	 */
	public static final String SAML_RESPONSE_PARAM = "token";

	private WebView webView;
	private TextView loadingTv;
	private TextView loadingLine1Tv;
	private FrameLayout loadingFl;
	/**
	 * Set from the arguments in onViewCreated; chooses which login method the WebViewClient calls.
	 */
	private boolean isSAML = false;

	/**
	 * Guards against a second login request, since both the intercepted user/ssologin request and
	 * the callback URL can deliver a code. It is reset on error, on network error and on success.
	 */
	private boolean loginAllowed = true;

	public SSOLoginFragmentDialog() {}

	/**
	 * Creates a new instance
	 *
	 * @return a new instance
	 */
	public static SSOLoginFragmentDialog newInstance(boolean isSaml) {
		// The flag goes into the arguments Bundle so that onViewCreated can read it back, also
		// after the fragment is recreated.
		SSOLoginFragmentDialog fragment = new SSOLoginFragmentDialog();
		Bundle args = new Bundle();
		args.putBoolean("saml", isSaml);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.dialog_fragment_sso_saml, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		webView = view.findViewById(R.id.fragment_login_wv);
		loadingFl = view.findViewById(R.id.activity_main_loading_fl);
		loadingTv = view.findViewById(R.id.loading_title_tv);
		loadingLine1Tv = view.findViewById(R.id.loading_title_line1_tv);
		loadingTv.setText(App.data.getTranslation().utilLoading);
		loadingLine1Tv.setText(App.data.getTranslation().loginLoadingText);
		ImageView loadingEdgeIv = view.findViewById(R.id.activity_main_loading_edge_iv);
		final Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
		loadingEdgeIv.startAnimation(pulse);
		FontContainer.setFont(App.latoRegular, loadingTv);
		FontContainer.setFont(App.latoitalic, loadingLine1Tv);

		Bundle args = getArguments();
		// With no arguments no login starts, and the dialog shows only the loading overlay.
		if(args != null) {
			isSAML = args.getBoolean("saml", false);
			startSSOLoginProcess(isSAML);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.main_actions, menu);
	}

	private void startSSOLoginProcess(boolean isSaml) {
		if(isSaml) {
			// SAML path: the server supplies the login URL and any extra request headers, and any
			// failure closes the dialog.
			RetrofitApiWrapper.getInstance().getSSOLoginInfo(new RestCallback<SSOLoginInfo>() {
				@Override
				public void onSuccess(SSOLoginInfo ssoLoginInfo) {
					Map<String, String> request_headers = new HashMap<>();
					// Null headers leave the map empty, so the page loads without extra headers.
					if (ssoLoginInfo.getSsoIdentityQueryHeaders() != null) {
						for (String key : ssoLoginInfo.getSsoIdentityQueryHeaders().keySet()) {
							request_headers.put(key, ssoLoginInfo.getSsoIdentityQueryHeaders().get(key));
						}
					}
					loadSSOLogin(ssoLoginInfo.getSaml2SsoLoginUrl(), request_headers);
				}
				@Override
				public void onError(int errorCode, String errorMessage) {
					dismiss();
				}
				@Override
				public void onNetworkError(Throwable t) {
					dismiss();
				}
			});
		}
		else {
			StringBuilder builder = new StringBuilder(Properties.getInstance().sso_idp_issuer);
			builder.append("?");
			// Appending "?" and then cutting the last character leaves the issuer unchanged, so an
			// issuer "abc" becomes "abc?" and then "abc" again.
			loadSSOLogin(builder.toString().substring(0, builder.toString().length() - 1), new HashMap<>());
		}
	}

	private void loadSSOLogin(String url, Map<String, String> requestHeaders) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Matches only the exact user/ssologin URL that carries a Referer. The "code"
				// parameter is then read from the Referer's query string, not from the request
				// URL.
				if (request.getUrl().toString().equals(App.API_BASEURL + "user/ssologin")
						&& request.getRequestHeaders().get("Referer") != null) {
					String referer = request.getRequestHeaders().get("Referer");
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(referer);
					String code = sanitizer.getValue("code");
					if (!isSAML) {
						// WebView calls shouldInterceptRequest off the main thread, so stopping
						// the load and hiding the view are posted to the view's handler.
						view.getHandler().post(() -> {
							view.stopLoading();
							view.setVisibility(View.GONE);
							loginIntoGripSystemProprietary(code);
						});
					}
				}
				// Always returns the default response, so the intercepted request still goes
				// through.
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				// Without a configured callback URL no token can be recognised, so the dialog
				// closes.
				if(TextUtils.isEmpty(Properties.getInstance().SSO_CALLBACK_URL)) {
					SSOLoginFragmentDialog.this.dismiss();
					return false;
				}
				// The prefix match ignores case, so the callback is caught whatever casing the
				// server uses.
				if (url.toLowerCase().startsWith(Properties.getInstance().SSO_CALLBACK_URL.toLowerCase())) {
					Uri uri = Uri.parse(url);
					if(uri != null && uri.getQueryParameter("error") != null && uri.getQueryParameter("error").equalsIgnoreCase("access_denied")) {
						dismiss();    // In case the user hits the 'CANCEL' button
						return false;
					}
					String token = uri != null ? uri.getQueryParameter(SAML_RESPONSE_PARAM) : null;
					// Returning true without a token blocks the navigation and leaves the dialog
					// open.
					if (token == null) {
						return true;
					}
					if(isSAML) {
						loginIntoGripSystemSaml(token);
					}
					else {
						loginIntoGripSystemProprietary(token);
					}
					// Returning true keeps the WebView from loading the callback URL itself.
					return true;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Only at full progress is the loading overlay hidden and the WebView stretched to
				// fill its parent.
				if (newProgress == 100) {
					// finish progressbar
					loadingFl.setVisibility(View.GONE);
					view.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				}
			}
		});
		// Clears cache, history and form data first, so a previous session cannot be reused.
		clearWebViewData();
		webView.requestFocus(View.FOCUS_DOWN);
		// Scale 1 together with overview mode and a wide viewport shows the page zoomed out to fit
		// the screen width.
		webView.setInitialScale(1);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.loadUrl(url, requestHeaders);
	}

	/**
	 * The null check matters because this also runs after login, when the view may already be
	 * gone.
	 */
	private void clearWebViewData() {
		if(webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			webView.clearFormData();
			webView.clearSslPreferences();
			webView.clearMatches();
		}
	}
	private void loginIntoGripSystemSaml(String authCode) {
		// Double-checked lock. The outer test skips locking once a login is under way, and the
		// inner test makes sure only one caller flips the flag. The lock is on the class, so every
		// instance shares it.
		if(loginAllowed) {
			synchronized(SSOLoginFragmentDialog.class) {
				if(loginAllowed) {
					loginAllowed = false;
					PostSSOLoginNew postSsoLoginNew = new PostSSOLoginNew(authCode);
					RetrofitApiWrapper.getInstance().loginWithSSONew(postSsoLoginNew, getCallback());
				}
			}
		}
	}
	private void loginIntoGripSystemProprietary(String authCode) {
		if(loginAllowed) {
			synchronized(SSOLoginFragmentDialog.class) {
				if(loginAllowed) {
					loginAllowed = false;
					// The code is sent together with the default container id, the SSO protocol
					// and the IdP name from Properties.
					Map<String, String> ssoProperties = new HashMap<>();
					ssoProperties.put("authorization_code", authCode);
					ssoProperties.put("container_id",  Properties.getInstance().getDefaultContainerId());
					PostSSOLogin ssoLogin = new PostSSOLogin(
							Properties.getInstance().getSsoProtocol(),
							Properties.getInstance().getSsoIdpName(),
							ssoProperties);
					RetrofitApiWrapper.getInstance().loginWithSSO(ssoLogin, getCallback());
				}
			}
		}
	}

	/**
	 * One callback serves both login paths.
	 */
	public RestCallback<UserLogged> getCallback() {
		return new RestCallback<UserLogged>() {
			@Override
			public void onSuccess(UserLogged response) {
				App.getInstance().setUser(response);
				goToMainFragmentActivity();
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				// Allows a retry. Only API_NOT_FOUND shows an alert, and other errors are silent.
				loginAllowed = true;
				if (getActivity() != null && errorCode == WebUtils.API_NOT_FOUND) {
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(App.data.getTranslation().gripIdNotValidMessage)
							.setPositiveButton(App.data.getTranslation().utilOk, null)
							.show();
				}
			}

			@Override
			public void onNetworkError(Throwable t) {
				// A network error only re-allows login and prints the stack trace.
				loginAllowed = true;
				t.printStackTrace();
			}
		};
	}

	/**
	 * the goToMainActivity function loads the main data; the MainFragmentActivity is opened once the container changed
	 */
	public void goToMainFragmentActivity() {
		// Starting the activity is left to onContainerChanged, which runs once the loaded data
		// changes the container.
		loginAllowed = true;
		clearWebViewData();
        MainEndpoints.loadMainData();
	}

	@Subscribe
	public void onContainerChanged(ContainerChangedEvent event) {
	    // If the fragment is detached, the event is ignored and the subscription stays in place.
	    if(getActivity() != null) {
			// Unregisters first, so a later event cannot launch the activity again.
			EventBus.getDefault().unregister(this);
			Intent mainIntent = new Intent(getActivity(), MainFragmentActivity.class);
			// NEW_TASK with CLEAR_TASK removes the current task, so Back cannot return to the
			// login screen. The hosting activity is then finished.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(mainIntent);
			getActivity().finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// webView is null if the view was never created.
		if(webView != null) {
			webView.destroy();
		}
	}
}
