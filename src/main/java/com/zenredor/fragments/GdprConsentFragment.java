/*
 * Shows a data consent screen: translated HTML texts whose links open in an in-app web view, a
 * toggle for the user's choice and a button that sends that choice to the server. The button's
 * look follows the toggle. Tapping it hides the button behind a progress bar until the request
 * returns. Success posts OnboardingCompleteEvent, while failure brings the button back and reports
 * the error. The back key is swallowed while the root view holds focus.
 */
package com.zenredor.fragments;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.intros.api.RestCallback;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.onboarding.OnboardingCompleteEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import org.greenrobot.eventbus.EventBus;

public class GdprConsentFragment extends BaseFragmentNew {

    /**
     * Template for a per-container translation key; the placeholder is replaced with the current
     * container id, so id 42 gives "cid42GDPRConsentOverwrite".
     */
    private final static String CLIENT_GDPR_TEXT_KEY = "cid<container_id>GDPRConsentOverwrite";

    private static GdprConsentFragment instance;

    private TextView title;
    private TextView text;
    private TextView textConsent;
    private TextView textFooter;
    private Button startNetworkingButton;
    private ToggleButton toggle;
    private ProgressBar progress;


    /**
     * Created once and then kept, since nothing in this class resets instance.
     */
    public static GdprConsentFragment getInstance() {
        if (instance == null) {
            instance = new GdprConsentFragment();
        }
        return instance;
    }


    @Override
    public void initResources(View view) {
        FontContainer.setFont(App.latoBold,
                title,
                startNetworkingButton);
        FontContainer.setFont(App.latoRegular,
                text,
                textConsent,
                textFooter);

        title.setText(App.data.getTranslation().dataConsentFormTitle);
        startNetworkingButton.setText(App.data.getTranslation().gdprConsentConfirmationButton);
        textConsent.setText(App.data.getTranslation().dataConsentFormButtonDescription);
        setConsentText();
        // The footer goes through the same HTML and link handling as the main text, so its links
        // also open in the web view.
        processAndSetText(App.data.getTranslation().dataConsentFormAgreeDescription, textFooter);

        // consume the back key so the consent screen cannot be left
        parentView.setFocusableInTouchMode(true);
        // The key listener only receives key events while this view is focusable and holds focus.
        parentView.requestFocus();
        parentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the down event of the back key is consumed; its up event and all other keys
                // return false and pass on.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                }
                return false;
            }
        });
    }


    /**
     * Uses the default consent description unless a positive container id has its own override
     * translation. The lookup counts a returned value equal to the key itself as no translation
     * and keeps the default. With an id of 0 or below no lookup is made.
     */
    private void setConsentText() {
        String translationKey = App.data.getTranslation().dataConsentFormDescription;
        if (App.getCurrentContainerId() > 0) {
            String overrideKey = CLIENT_GDPR_TEXT_KEY.replace("<container_id>", String.valueOf(App.getCurrentContainerId()));
            String value = App.data.getTranslation().getString(overrideKey);
            translationKey = TextUtils.equals(value, overrideKey) ? translationKey : value;
        }
        processAndSetText(translationKey, text);
    }


    /**
     * Order matters: removeUrlSpansAndAddClicks reads the spans from the text set just before, and
     * LinkMovementMethod is what delivers taps to the ClickableSpans it adds.
     */
    private void processAndSetText(String copy, TextView textView) {
        Spanned s = UIUtils.fromHtml(copy);
        textView.setText(s);
        textView.setLinkTextColor(Properties.getInstance().getGlobalColor());
        removeUrlSpansAndAddClicks(textView);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }


    /**
     * Opens WebviewActivity with the link target under "url" and the link's visible text under
     * "title".
     */
    private void openUrl(String url, String title) {
        Bundle b = new Bundle();
        b.putString("url", url);
        Intent intentWeb = new Intent(getActivity(), WebviewActivity.class);
        b.putString("title", title);
        intentWeb.putExtras(b);
        startActivity(intentWeb);
    }


    /**
     * The button stays hidden while the request runs, so it cannot be tapped again until a
     * callback restores it. The toggle's checked state is the consent value sent.
     */
    private void startNetworking() {
        progress.setVisibility(View.VISIBLE);
        startNetworkingButton.setVisibility(View.GONE);
        RetrofitApiWrapper.getInstance().putConsent(toggle.isChecked(), new RestCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                progress.setVisibility(View.GONE);
                startNetworkingButton.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new OnboardingCompleteEvent());
            }

            @Override
            public void onError(int i, String errorMessage) {
                progress.setVisibility(View.GONE);
                startNetworkingButton.setVisibility(View.VISIBLE);
                showAndLogError(errorMessage);
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                // Network failures reuse the error path with code 100 and the exception's message,
                // so the button comes back and the message is shown.
                onError(100, throwable.getMessage());
            }
        });
    }


    /**
     * Replaces every URLSpan from the parsed HTML with a color span in the global color plus a
     * ClickableSpan over the same range, so taps open the in-app web view. Start and end are read
     * before removeSpan because a removed span no longer has a position.
     */
    private void removeUrlSpansAndAddClicks(final TextView view) {
        Spannable spannableString = new SpannableString(view.getText());
        URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);

        for (final URLSpan span : spans) {
            final int start = spannableString.getSpanStart(span);
            final int end = spannableString.getSpanEnd(span);
            spannableString.removeSpan(span);
            spannableString.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUrl(span.getURL(), spannableString.subSequence(start, end).toString());
                }

                // Left empty, which skips ClickableSpan's default underline and link color and
                // leaves the ForegroundColorSpan to color the link.
                @Override
                public void updateDrawState(TextPaint ds) {
                }
            };
            spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.setText(spannableString);
    }


    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        text = view.findViewById(R.id.text);
        textConsent = view.findViewById(R.id.text_consent);
        textFooter = view.findViewById(R.id.text_footer);
        startNetworkingButton = view.findViewById(R.id.start_networking_button);
        toggle = view.findViewById(R.id.toggle);
        progress = view.findViewById(R.id.progress);

        // When checked, the button gets the primary shape tinted with the global color and the
        // toggle's current state drawable is tinted; the cast requires the toggle background to be
        // a StateListDrawable. When unchecked, the tint list is cleared before the grey shape is
        // set, so the earlier tint does not carry over.
        toggle.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                startNetworkingButton.setBackgroundResource(R.drawable.shape_primary_cornered);
                UIUtils.setBackgroundDrawableGlobalTint(startNetworkingButton);
                UIUtils.setDrawableGlobalTint(((StateListDrawable) toggle.getBackground()).getCurrent());
            } else {
                startNetworkingButton.setBackgroundTintList(null);
                startNetworkingButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);
            }
        });
        // The button is clickable whatever the toggle shows; the toggle only changes its look and
        // the value sent.
        startNetworkingButton.setOnClickListener(clickedView -> startNetworking());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_gdpr_consent;
    }

    @Override
    public void setFragment(){

    }

}
