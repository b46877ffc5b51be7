package com.zenredor.util.widgets;

import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows an error message to the user as a Snackbar on the given view's screen.
 */
public class ErrorUtils {

    private static final String TAG = "ErrorUtils";

    public static void showError(View view, String message) {
        // A null view only logs the message.
        if (view == null) {
            // Nothing on screen to show it on, e.g. the fragment's view is already gone.
            Log.w(TAG, "No view to show the error on: " + message);
            return;
        }
        // Snackbar.make looks for a parent to show in, starting at this view.
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the message like showError and also writes it to the log under the caller's tag.
     */
    public static void showAndLogError(View view, String message, String tag) {
        // Logged first, so the message is recorded even when there is no view to show it on.
        Log.e(tag, message);
        showError(view, message);
    }
}
