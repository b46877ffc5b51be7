package com.zenredor.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.DeeplinkingHandlerActivity;
import com.zenredor.TestDriver;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * The screens of one test, started from the launcher and followed as the app opens them; a screen
 * that is covered or finished is stopped, as the system does, so it leaves the event bus.
 */
final class Screens {

    private final Map<Activity, ActivityController<?>> shown = new HashMap<>();

    /** Starts the app from its launcher and returns the screen it opens. */
    Activity start() {
        ActivityController<DeeplinkingHandlerActivity> launcher = Robolectric.buildActivity(DeeplinkingHandlerActivity.class).setup();
        shown.put(launcher.get(), launcher);
        return follow(launcher.get());
    }

    /** Waits until the screen opens another, shows that one and stops the first. */
    Activity follow(Activity from) {
        TestDriver.waitUntil(from.getClass().getSimpleName() + " opens a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> next;
        try {
            next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shown.put(next.get(), next);
        close(from);
        TestDriver.settle();
        return next.get();
    }

    /** Stops the screen, and ends it when it has finished. */
    void close(Activity activity) {
        ActivityController<?> controller = shown.get(activity);
        controller.pause().stop();
        if (activity.isFinishing()) {
            controller.destroy();
        }
    }

    /**
     * Lets the answers still on the way come back and be handled for half a second, so none of
     * them reaches the next test's app.
     */
    void finish() {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            TestDriver.settle();
        }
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
