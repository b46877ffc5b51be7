package com.zenredor.match;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;

import org.robolectric.shadows.ShadowDialog;

import at.intros.api.models.User;
import at.intros.api.models.userfeed.UserfeedItem;

/**
 * Steps through the matching and event screens as a user does: opening the recommendations from
 * the home feed, the cards on top of the stack, the app's confirmation dialogs.
 */
final class MatchScreens {

    private MatchScreens() {
    }

    /** Anna signed in, on the main screen; her first swipes still ask for confirmation. */
    static MainFragmentActivity anna() {
        // Both flags set to true make the first swipe of each kind ask for confirmation, which the
        // tests confirm. commit() writes them before the launch reads them.
        App.getInstance().getSharedPrefs().edit().putBoolean("FIRST_SWIPE_LEFT", true).putBoolean("FIRST_SWIPE_RIGHT", true).commit();
        return TestDriver.launchSignedIn("token-anna");
    }

    /** Taps the home feed's recommendations card and waits for the stack to show. */
    static SwipeFragment openRecommendations(MainFragmentActivity main) {
        // One-element array, because the lambda cannot assign a local variable.
        View[] button = new View[1];
        TestDriver.waitUntil("the feed offers the recommendations", () -> (button[0] = feedButton(main.getWindow().getDecorView(), "show_match")) != null);
        button[0].performClick();
        SwipeFragment swipe = TestDriver.waitForTop(main, SwipeFragment.class);
        TestDriver.waitUntil("the stack shows cards", () -> fling(swipe).getChildCount() > 0 && fling(swipe).isShown());
        return swipe;
    }

    /**
     * Depth-first search of the view tree for the feed button whose item has the given primary
     * action. Returns the first match, or null if there is none.
     */
    private static View feedButton(View v, String action) {
        if (v.getId() == R.id.homefeed_item_button_container && v.getTag() instanceof UserfeedItem
                && action.equals(((UserfeedItem) v.getTag()).getPrimaryAction())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = feedButton(((ViewGroup) v).getChildAt(i), action);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Null once the fragment has no view.
     */
    static SwipeFlingAdapterView fling(SwipeFragment swipe) {
        return swipe.getView().findViewById(R.id.fragment_menu_swipe_fling_sf);
    }

    /** The person on the card on top of the stack. */
    static User topCard(SwipeFragment swipe) {
        // The adapter's first item is the card on top.
        return (User) fling(swipe).getAdapter().getItem(0);
    }

    /** Taps a button of the card on top of the stack (card_skip_button, card_interested_button). */
    static void tapOnTopCard(SwipeFragment swipe, int button) {
        TestDriver.waitUntil("the top card shows its button", () -> fling(swipe).getSelectedView() != null
                && fling(swipe).getSelectedView().findViewById(button).isShown());
        fling(swipe).getSelectedView().findViewById(button).performClick();
        // Lets the swipe's requests and any dialog it opens arrive before the caller goes on.
        TestDriver.settle();
    }

    /** Waits for the app's two-button dialog, taps its right button and returns its message. */
    static String confirmLatestDialog() {
        TestDriver.waitUntil("a dialog is shown", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.dialog_alert_message_tv)).getText().toString();
        dialog.findViewById(R.id.dialog_alert_right_btn).performClick();
        TestDriver.settle();
        return message;
    }

    /**
     * The swipe screen's "Switch" opens the overlay of events; it waits for Anna's events to load
     * (the overlay's reload of her events replaces the list, so it must not land after a join).
     */
    static CommunityFilterDialogFragment openOverlay(MainFragmentActivity main) {
        SwipeFragment swipe = openRecommendations(main);
        swipe.getView().findViewById(R.id.swipe_filter_btn).performClick();
        CommunityFilterDialogFragment overlay = TestDriver.waitForTop(main, CommunityFilterDialogFragment.class);
        row(overlay.getView().findViewById(R.id.community_overlay_joined_lv), "Local Expo");
        // Any reload still on its way is let in here, so it cannot land after a join the caller
        // makes.
        TestDriver.letAnswersArrive();
        return overlay;
    }

    /** Waits until the list shows a row with the event's name, and returns it. */
    static View row(ListView list, String name) {
        View[] found = new View[1];
        TestDriver.waitUntil("the list shows " + name, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(TestDriver.text(list.getChildAt(i), R.id.list_item_event_name_tv))) {
                    found[0] = list.getChildAt(i);
                    // A row found while the list is hidden does not count; the wait goes on and
                    // found[0] is set again on the next pass.
                    return list.isShown();
                }
            }
            return false;
        });
        return found[0];
    }

    static View waitForProfile(MainFragmentActivity main, String name) {
        CommunityProfileDialogFragment profile = TestDriver.waitForTop(main, CommunityProfileDialogFragment.class);
        // The profile fragment shows before its data, so the title is waited for.
        TestDriver.waitUntil("the profile of " + name, () -> name.equals(TestDriver.text(profile.getView(), R.id.community_title_tv)));
        return profile.getView();
    }
}
