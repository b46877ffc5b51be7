package com.zenredor.signin;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.TestDriver;

/**
 * The screens of one test, started from the launcher and followed as the app opens them (a covered
 * or finished screen is stopped, as the system does), and the fields the sign-in tests fill.
 */
final class Screens {

    /** Starts the app from its launcher and returns the screen it opens. */
    Activity start() {
        return TestDriver.launch();
    }

    /** Waits until the screen opens another, shows that one and stops the first. */
    Activity follow(Activity from) {
        return TestDriver.next(from);
    }

    /** Stops the screen, and ends it when it has finished. */
    void close(Activity activity) {
        TestDriver.close(activity);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static void submit(Activity activity, int field, String text, int button) {
        type(activity, field, text);
        activity.findViewById(button).performClick();
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
