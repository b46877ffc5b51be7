/*
 * Base for fragments that show a connection banner: while the fragment is started it listens on
 * the default EventBus for connectivity events and shows or hides the banner views in the subclass
 * layout. A restored-connection event plays a short "back online" colour change and fade. Any
 * other event type makes the fragment check the network itself and then show or hide the offline
 * banner. Layouts without the banner ids make these calls do nothing. Two helpers, an OK-button
 * error dialog and a styled toast, are also shared with subclasses.
 */
package com.zenredor.v2.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.intros.api.commons.NetworkUtils;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ConnectivityEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class GripBaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so connectivity events only arrive
        // between start and stop. EventBus rejects registering the same subscriber twice, so
        // moving one call without the other can throw. This class declares a @Subscribe method, so
        // subclasses are accepted by register even if they declare none.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    protected void showErrorDialog(final String header, final String body, final DialogInterface.OnClickListener listener) {
        // The dialog is built on the activity singleton rather than this fragment's own context.
        // The button text comes from the translation data, and the given listener runs when the
        // button is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainFragmentActivity.getInstance());
        builder.setTitle(header)
                .setMessage(body)
                .setPositiveButton(App.data.getTranslation().utilOk, listener)
                .show();
    }

    protected void showCustomToast(final Context context, final String message, final int duration, boolean error) {
        // Inflated with no parent, so the root layout params of toast_style are not applied.
        // Without the error flag the toast keeps the layout's own colours. With it, the toast gets
        // the error background and white text.
        View toastLayout = getLayoutInflater().inflate(R.layout.toast_style, null);
        TextView toastMessage = toastLayout.findViewById(R.id.toastMessage);
        if (error) {
            toastLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.error_color));
            toastMessage.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        toastMessage.setText(message);
        Toast customToast = new Toast(context);
        customToast.setView(toastLayout);
        // duration goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        customToast.setDuration(duration);
        customToast.show();
    }

    /**
     * MAIN delivery keeps the view changes below on the UI thread. Only CONNECTION_RESTORED is
     * trusted as is; every other event type leads to a fresh availability check in
     * updateNetworkConnectionUI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(final ConnectivityEvent event) {
        if (event.type == ConnectivityEvent.ConnectivityEventType.CONNECTION_RESTORED) {
            showOnlineConnectionView();
        } else {
            updateNetworkConnectionUI();
        }
    }

    protected void updateNetworkConnectionUI() {
        // The current network state decides the result, so a lost-connection event that arrives
        // after the network has come back hides the banner instead of showing it.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            hideNoConnectionView();
        } else {
            showNoConnectionView();
        }
    }

    protected void showNoConnectionView() {
        // Events can arrive when the fragment has no view, and the banner may be absent from the
        // layout; both cases return without change.
        if (getView() == null) {
            return;
        }
        View noConnectionLayout = getView().findViewById(R.id.no_connection_container);
        TextView noConnectionTextView = getView().findViewById(R.id.no_connection_text);
        if (noConnectionLayout != null && noConnectionTextView != null) {
            // Text, background and the transition are only applied when the banner is not already
            // visible, so repeated offline events don't restart the animation. The cast requires
            // transition_going_offline_color to be a transition drawable; startTransition(300)
            // cross-fades its layers over 300 ms.
            if (noConnectionLayout.getVisibility() != View.VISIBLE) {
                noConnectionTextView.setText(App.data.getTranslation().connectionError);
                noConnectionLayout.setBackgroundResource(R.drawable.transition_going_offline_color);
                noConnectionLayout.setVisibility(View.VISIBLE);
                final TransitionDrawable drawable = (TransitionDrawable) noConnectionLayout.getBackground();
                drawable.startTransition(300);
            }
        }
    }

    protected void hideNoConnectionView() {
        if (getView() == null) {
            return;
        }
        View container = getView().findViewById(R.id.no_connection_container);
        if (container == null) {
            return;
        }
        // Hides the banner at once, with no fade and no text change.
        container.setVisibility(View.GONE);
    }

    /**
     * Runs whether or not the banner is currently shown. Visibility is set to GONE when the fade
     * ends, so the banner stays hidden until showNoConnectionView runs.
     */
    protected void showOnlineConnectionView() {
        if (getView() == null) {
            return;
        }
        final View noConnectionLayout = getView().findViewById(R.id.no_connection_container);
        TextView noConnectionTextView = getView().findViewById(R.id.no_connection_text);
        // Timeline: the 300 ms background transition starts at once, then the fade-out starts 1500
        // ms later and runs for 800 ms. The banner is therefore gone about 2300 ms after the
        // event.
        if (noConnectionLayout != null && noConnectionTextView != null) {
            noConnectionTextView.setText(App.data.getTranslation().connectionBack);
            noConnectionLayout.setBackgroundResource(R.drawable.transition_going_online_color);
            final TransitionDrawable drawable = (TransitionDrawable) noConnectionLayout.getBackground();
            drawable.startTransition(300);
            Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeAnimation.setDuration(800);
            fadeAnimation.setStartOffset(1500);
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A view animation does not change the view's real visibility, so without this
                    // the banner would reappear at full opacity when the fade ends.
                    noConnectionLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            noConnectionLayout.startAnimation(fadeAnimation);
        }
    }
}
