package com.zenredor.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import at.intros.api.exception.NoInternetException;

import com.zenredor.App;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.util.widgets.ErrorUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the sign-in and onboarding screens: binds the views as soon as the layout is set, shows
 * a progress overlay, hides the keyboard, shows errors, and keeps the screen on the event bus while
 * it is started.
 */
public abstract class BaseActivityNew extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    private View progressOverlay;

    /**
     * Finds the views of the layout just set; called from setContentView, so subclasses can use
     * their views right after it.
     */
    protected abstract void bindView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Covers the screen with a spinner that also takes the touches, so nothing is pressed twice
     * while a request runs.
     */
    public void showProgress() {
        if (progressOverlay == null) {
            FrameLayout overlay = new FrameLayout(this);
            overlay.setClickable(true);
            overlay.setBackgroundColor(0x66FFFFFF);
            overlay.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            ((ViewGroup) findViewById(android.R.id.content)).addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            progressOverlay = overlay;
        }
        progressOverlay.bringToFront();
        progressOverlay.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        if (progressOverlay != null) {
            progressOverlay.setVisibility(View.GONE);
        }
    }

    public void hideKeyboard() {
        View focused = getCurrentFocus() != null ? getCurrentFocus() : findViewById(android.R.id.content);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * The general message for a request that failed.
     */
    public void showApiError() {
        showAndLogError(App.data.getTranslation().errorDefault);
    }

    public void showAndLogError(String message) {
        ErrorUtils.showAndLogError(findViewById(android.R.id.content), message, TAG);
    }

    /**
     * Shows the throwable's message, the connection message when there is no network, or the
     * unknown-error text.
     */
    public void showAndLogError(Throwable throwable) {
        String message = throwable instanceof NoInternetException ? App.data.getTranslation().connectionError : throwable.getMessage();
        if (TextUtils.isEmpty(message)) {
            message = App.data.getTranslation().errorUnknownError;
        }
        showAndLogError(message);
    }

    /**
     * No copy, cut or paste in the field: long press and the text selection menus do nothing.
     */
    public void disableClipboard(EditText editText) {
        ActionMode.Callback noActions = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        editText.setCustomSelectionActionModeCallback(noActions);
        editText.setCustomInsertionActionModeCallback(noActions);
    }

    /**
     * A request that failed for want of network, with a text to show, is shown here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectivityEvent(ConnectivityEvent event) {
        if (event.type == ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED && !TextUtils.isEmpty(event.message)) {
            showAndLogError(event.message);
        }
    }
}
