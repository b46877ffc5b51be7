package com.zenredor.run;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.TestDriver;

import localbackend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: a run of the app. Starts the backend replacement, then the app from its launcher
 * under Robolectric, and prints what the first screen shows: its texts, fields and buttons. Its
 * name keeps it out of the test run; start it with
 * {@code mvn -B -q test -Dtest=ShowFirstScreen [-Dbackend.signin=new_login|sso_saml|sso_oauth|sso_password]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowFirstScreen {

    @Test
    public void show() {
        BackendServer backend = TestDriver.backend();
        // Without -Dbackend.signin the run uses new_login, so a plain mvn call still shows a
        // sign-in screen.
        String signIn = System.getProperty("backend.signin", "new_login");
        // Set before the launch, so the app meets this sign-in mode from its first request.
        backend.signIn(signIn);

        Activity screen = TestDriver.launch();

        StringBuilder out = new StringBuilder("\n=== The app's first screen (sign-in: " + signIn + ", backend " + backend.baseUrl() + "): "
                + screen.getClass().getSimpleName() + "\n");
        describe(screen.getWindow().getDecorView(), out);
        System.out.println(out.append("===\n"));
    }

    private static void describe(View view, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden container
        // drops its whole subtree from the listing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            // The hint is always printed; " = text" only when the field holds text.
            out.append("  field:  ").append(field.getHint()).append(field.length() > 0 ? " = " + field.getText() : "").append('\n');
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            // A text with a click listener is listed as a button even when it is not a Button.
            boolean button = view instanceof Button || view.hasOnClickListeners();
            // Extra lines of a text are indented by 10 spaces, the width of "  button: ", so they
            // line up under the first.
            out.append(button ? "  button: " : "  text:   ").append(text.getText().toString().replace("\n", "\n          "))
                    .append(button && !view.isEnabled() ? " (disabled)" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
