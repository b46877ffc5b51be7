/*
 * Shared helpers for Robolectric tests that run the app against the local BackendServer. A test
 * calls backend() first, which resets the server and clears process-wide state that an earlier
 * test left behind. launch or launchSignedIn then build the launcher activity and follow the
 * intent it starts through next. Every controller is recorded in SHOWN, so that close, recreate
 * and closeAll can drive lifecycles later. Waiting is done by waitUntil and settle, which advance
 * the paused main looper in 20 ms steps instead of idling it, and letAnswersArrive drains
 * responses still in flight after a test. call builds raw HTTP requests to the same server for
 * setting up and checking data.
 */
package com.zenredor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.util.Constants;
import com.zenredor.util.ads.AdsTimer;

import localbackend.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would under Robolectric, against the backend replacement: starts it from
 * its launcher, follows the screens it opens and waits for network answers on the main looper.
 */
public final class TestDriver {

    /** The screens this test has shown, so that a covered one can be stopped as the system does. */
    private static final Map<Activity, ActivityController<? extends Activity>> SHOWN = new HashMap<>();
    /**
     * Set by backend(). letAnswersArrive does nothing while it is still null, that is, until some
     * test has called backend().
     */
    private static BackendServer backend;
    /** The screens the app keeps one instance of, in a static field, for the whole process. */
    private static final String[] APP_WIDE_SCREENS = {
            "com.zenredor.fragments.EventFilterFragment",
            "com.zenredor.fragments.EventProgramFragment",
            "com.zenredor.fragments.FullscreenPhotoFragment",
            "com.zenredor.fragments.GdprConsentFragment",
            "com.zenredor.fragments.GlobalSearchFragment",
            "com.zenredor.fragments.ListFilterFragment",
            "com.zenredor.fragments.NotificationsListFragment",
            "com.zenredor.fragments.ProfileQRCodeFragment",
            "com.zenredor.fragments.ScheduleFilterFragment",
            "com.zenredor.fragments.ScheduleFragment",
            "com.zenredor.fragments.UserfeedFragment",
            "com.zenredor.menu.chat.list.ChatListFragment",
            "com.zenredor.menu.meetings.MeetingListFragment",
            "com.zenredor.menu.more.MoreFragment",
            "com.zenredor.menu.profile.ProfileFragment",
            "com.zenredor.menu.swipe.SwipeFragment"
    };

    /**
     * Holds only static helpers, so no instances are made.
     */
    private TestDriver() {
    }

    /**
     * The backend replacement, back at its seed. Screens of an earlier test that are still
     * registered on the process-wide event bus or local broadcasts are let go, and the app-wide
     * screens are made anew (a new process on a device), so they can't react to this test's events
     * or stay attached to an earlier test's main screen. The process-wide ad timer lets go of the
     * banners of an earlier test's screens.
     */
    public static BackendServer backend() {
        // shared() hands out one server per process, so reset is what separates tests. The
        // controllers of the earlier test are dropped from SHOWN here without being ended.
        backend = BackendServer.shared();
        backend.reset();
        SHOWN.clear();
        try {
            // EventBus keeps its subscribers in a private map. The key set is copied first because
            // unregister removes entries from that same map, and iterating it directly while
            // removing would fail.
            Field field = EventBus.class.getDeclaredField("typesBySubscriber");
            field.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
                EventBus.getDefault().unregister(subscriber);
            }
            // Nulling the singleton field makes the next getInstance build a fresh manager with no
            // receivers. Receivers that earlier screens registered are forgotten rather than
            // unregistered one by one.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // Each listed class must declare a static field named instance. A missing class or
            // field throws, and the setup then fails as an AssertionError.
            for (String screen : APP_WIDE_SCREENS) {
                Field instance = Class.forName(screen).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // The ad timer may not exist yet in this process. Only an existing one has its banner
            // map emptied, so no timer is created here.
            Field ads = AdsTimer.class.getDeclaredField("instance");
            ads.setAccessible(true);
            if (ads.get(null) != null) {
                Field banners = AdsTimer.class.getDeclaredField("bannerViewsMap");
                banners.setAccessible(true);
                ((Map<?, ?>) banners.get(ads.get(null))).clear();
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure means a field or class could not be reached, and the test fails
            // instead of running with leftover state.
            throw new AssertionError(e);
        }
        return backend;
    }

    /**
     * Runs the main looper 20 ms of clock at a time (endless animations never let a plain idle end)
     * until the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // With the choreographer paused, frames follow the looper clock that this method advances.
        ShadowChoreographer.setPaused(true);
        // The limit is measured in real time, not looper time, because the condition may depend on
        // work outside the main looper; the sleep below gives that work real time to run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns at once without advancing the looper.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            // Each round advances the looper clock by 20 ms and then sleeps 10 ms of real time. A
            // condition that needs n ms of looper time takes about n/20 rounds; for example, 1 s
            // of animation takes about 50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets what is due on the main looper run, without waiting for anything. */
    public static void settle() {
        // Ten 20 ms steps advance the looper clock by 200 ms in all. Anything scheduled later than
        // that stays pending.
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Lets answers still on their way arrive while this test's app is there to take them, until the
     * backend has been idle a while: the main looper outlives the test, so an answer left in flight
     * would reach the next test's screens and fresh app. TestApp calls it after every test.
     */
    public static void letAnswersArrive() {
        // If no test has called backend(), there is nothing to drain.
        if (backend == null) {
            return;
        }
        // The loop stops after three idle rounds in a row or after 100 rounds in all, and a busy
        // round resets calm to 0. Each round sleeps 50 ms, so the drain gives up after about 5 s
        // of sleeping even if the backend never goes idle.
        for (int calm = 0, rounds = 0; calm < 3 && rounds < 100; rounds++) {
            settle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // backend.idle() is asked only after the looper has run and time has passed, so
            // answers that have just arrived get handled before the next check.
            calm = backend.idle() ? calm + 1 : 0;
        }
    }

    /** Starts the app from its launcher and returns the first screen it opens after it. */
    public static Activity launch() {
        // A plain ACTION_MAIN intent, as a launcher sends; buildActivity supplies the component.
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Starts the launcher with the given intent (e.g. a notification's) and returns the screen it opens. */
    public static Activity launch(Intent intent) {
        // The launcher screen is resumed and kept in SHOWN, then next waits for the screen it
        // starts and stops the launcher.
        return next(show(Robolectric.buildActivity(DeeplinkingHandlerActivity.class, intent)));
    }

    /** Stores the access token, as an earlier sign-in does. */
    public static void storeToken(String token) {
        // commit writes synchronously, unlike apply, so the token is in the preferences before
        // this method returns.
        App.getInstance().getSharedPrefs().edit().putString(Constants.ACCESS_TOKEN, token).commit();
    }

    /** Starts the app with an access token stored, as after an earlier sign-in, and waits for the main screen. */
    public static MainFragmentActivity launchSignedIn(String token) {
        storeToken(token);
        Activity main = launch();
        // Any other first screen fails the test and names the screen that opened instead.
        if (!(main instanceof MainFragmentActivity)) {
            fail("the app opened " + main.getClass().getSimpleName() + " instead of the main screen");
        }
        return (MainFragmentActivity) main;
    }

    /**
     * Waits until the activity starts another screen, then creates, starts and resumes that one and
     * stops the one it covers.
     */
    public static Activity next(Activity from) {
        // peek only looks at the queue, so the intent stays there for getNextStartedActivity,
        // which takes it off. Calling next twice on the same activity therefore follows two
        // separate starts.
        waitUntil(from.getClass().getSimpleName() + " opens a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The intent must name its component explicitly; the class is resolved by reflection
            // from that name and must be an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The new screen is resumed before the old one is stopped, the order the system uses
            // when one activity covers another.
            Activity opened = show(Robolectric.buildActivity(type, intent));
            // close destroys from only if it is finishing; otherwise it stays stopped, as a
            // covered screen on the back stack does.
            close(from);
            settle();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates, starts and resumes the screen, and keeps it among this test's screens. */
    public static <T extends Activity> T show(ActivityController<T> controller) {
        // setup runs create, start, postCreate, resume and visible. The resumed activity is the
        // map key, so close and recreate must later be given that same instance.
        SHOWN.put(controller.setup().get(), controller);
        return controller.get();
    }

    /** Ends the screen and makes it anew from its saved state, as the system does after a rotation. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        // The bundle filled by saveInstanceState is passed to the new instance's setup, so it
        // restores from it. The old controller leaves SHOWN, so only the returned instance should
        // be passed on from now on.
        Bundle state = new Bundle();
        SHOWN.remove(activity).pause().saveInstanceState(state).stop().destroy();
        // The same intent is reused, so the new instance reads the extras the old one started
        // with.
        ActivityController<? extends Activity> fresh = Robolectric.buildActivity(activity.getClass(), activity.getIntent());
        SHOWN.put(fresh.setup(state).get(), fresh);
        // Work that the restored screen posts has run by the time this returns.
        settle();
        return (T) fresh.get();
    }

    /** Ends every screen this test has left open, as the system does when the app's process ends. */
    public static void closeAll() {
        // Screens already destroyed are skipped, so each screen is destroyed at most once.
        for (Map.Entry<Activity, ActivityController<? extends Activity>> shown : SHOWN.entrySet()) {
            if (!shown.getKey().isDestroyed()) {
                shown.getValue().pause().stop().destroy();
            }
        }
        SHOWN.clear();
    }

    /** Stops a screen this test has shown (so it leaves the event bus), and ends it when it has finished. */
    public static void close(Activity activity) {
        // Removing the screen first makes close repeatable: a screen this driver did not show, or
        // one already closed, is ignored.
        ActivityController<? extends Activity> controller = SHOWN.remove(activity);
        if (controller != null) {
            controller.pause().stop();
            // A screen that has not finished stays stopped but not destroyed, as the system leaves
            // a covered screen on the back stack; it is no longer tracked in SHOWN.
            if (activity.isFinishing()) {
                controller.destroy();
            }
        }
    }

    /** The fragment shown on top of the activity's back stack (the last one added that is visible). */
    public static Fragment topFragment(FragmentActivity activity) {
        // The list is walked from its end, so the last visible fragment wins. Hidden fragments and
        // fragments without an attached view are not visible and are passed over.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) {
                return fragments.get(i);
            }
        }
        // Returns null when no fragment is visible, for example before the first transaction has
        // run.
        return null;
    }

    /** Waits until a fragment of the given class is on top of the activity, and returns it. */
    public static <T extends Fragment> T waitForTop(FragmentActivity activity, Class<T> type) {
        // The fragment is looked up again after the wait, because the condition only yields a
        // boolean.
        waitUntil(type.getSimpleName() + " is shown", () -> type.isInstance(topFragment(activity)));
        return type.cast(topFragment(activity));
    }

    /** Waits until the home feed shows the card with this title, and taps the card's button. */
    public static void tapFeedCard(Activity main, String title) {
        // A one-element array lets the lambda keep the card it found, since a lambda may capture
        // only effectively final locals.
        View[] card = new View[1];
        waitUntil("the feed shows the " + title + " card", () -> (card[0] = feedCard(main, title)) != null);
        // The click goes to the button container inside the card that was found.
        card[0].findViewById(R.id.homefeed_item_button_container).performClick();
    }

    private static View feedCard(Activity main, String title) {
        // Only direct children of the container are searched. Each child must hold a
        // userfeed_item_text TextView, and the first child whose text equals the title is
        // returned.
        ViewGroup feed = main.findViewById(R.id.feeditems_container);
        // The container is absent until the feed page's layout exists, and that is treated as no
        // card yet, so the wait keeps polling.
        if (feed != null) {
            for (int i = 0; i < feed.getChildCount(); i++) {
                View card = feed.getChildAt(i);
                // contentEquals compares the CharSequence character by character, so styled text
                // matches its plain characters.
                if (title.contentEquals(((TextView) card.findViewById(R.id.userfeed_item_text)).getText())) {
                    return card;
                }
            }
        }
        return null;
    }

    /** A finger down and up on the view, as a tap (for views that read taps from touches). */
    public static void touch(View view) {
        // Both events share the same down time, and the up comes 50 ms later at (5, 5) in the
        // view's coordinates. The view sees a short press inside its bounds.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Handlers that the view posts in reaction to the touch run before this returns.
        settle();
    }

    /**
     * The id must belong to a TextView under parent; its current text is returned as a String.
     */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A call to the backend as the app makes it: the app's key and, given one, the access token. The
     * caller may add to the request, then sends it and reads the answer.
     */
    public static HttpURLConnection call(String method, String path, String token) throws IOException {
        // The path is appended to the base URL as given, with no separator added, so callers pass
        // it relative, as in container/2/thing/user_id.
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.shared().baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "local-app-key");
        // A null token leaves out the X-Authorization header, so only the app key is sent.
        if (token != null) {
            connection.setRequestProperty("X-Authorization", token);
        }
        // Nothing is sent yet; HttpURLConnection connects when the caller reads the response code
        // or opens a stream.
        return connection;
    }
}
