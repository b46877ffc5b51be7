/*
 * Static helpers over an activity's views that the sign-in tests share.
 */
package com.zenredor.signin;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zenredor.TestDriver;

/** The fields the sign-in tests fill and read on their screens. */
final class Screens {

    private Screens() {
    }

    /**
     * Throws ClassCastException if the id is not an EditText, and NullPointerException if the
     * activity has no such view.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static void submit(Activity activity, int field, String text, int button) {
        type(activity, field, text);
        activity.findViewById(button).performClick();
    }

    /**
     * Checks only this view's own visibility flag, so a hidden parent does not make it false.
     */
    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity activity, int id) {
        return TestDriver.text(activity.getWindow().getDecorView(), id);
    }
}
