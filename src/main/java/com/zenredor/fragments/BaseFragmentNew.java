/*
 * Gives screens a shared frame: onCreateView inflates a common base layout, places the subclass
 * layout from getLayoutResource inside its fragment container, passes that inner view to bindView,
 * then applies the optional top toolbar and an initial network check. The toolbar flag and title
 * come from saved state or arguments read in onCreate, and onSaveInstanceState writes them back.
 * Between onStart and onStop the fragment is registered with the default EventBus, so connectivity
 * events show or hide the no-connection banner. onResume marks the fragment resumed before calling
 * the subclass's setFragment.
 */
package com.zenredor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import at.intros.api.commons.NetworkUtils;
import at.intros.api.models.postmodels.PostHttpException;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.eventbus.SessionChangedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.widgets.ErrorUtils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.adapter.rxjava.HttpException;

public abstract class BaseFragmentNew extends Fragment {

    public static final String ARGS_SHOULD_SHOW_TOP_TOOLBAR = "ARGS_SHOULD_SHOW_TOP_TOOLBAR";
    public static final String ARGS_TOP_TOOLBAR_TEXT = "ARGS_TOP_TOOLBAR_TEXT";
    public static final String TAG = BaseFragmentNew.class.getName();
    protected View parentView;
    /**
     * Set to true in onResume before setFragment runs and back to false in onPause; it is read
     * through isResumedOnly.
     */
    protected boolean isResumed;
    private View noConnectionContainer;
    private TextView noConnectionText;
    private View topFragmentToolbar;
    private TextView topToolbarTitle;
    /**
     * Changed only by retrieveData and applied once in onCreateView, so changing it after the view
     * exists does not change toolbar visibility.
     */
    private boolean shouldShowTopToolbar = false;
    /**
     * The layout Inflater
     */
    protected LayoutInflater inflater;

    private String topToolbarText;

    /**
     * Drives the end of the online banner: when the fade-out started in showOnlineConnectionView
     * finishes, the banner is set to GONE.
     */
    private Animation.AnimationListener goingOnlineAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // don't do anything
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hideNoConnectionView();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // don't do anything
        }
    };

    /**
     * Important interface to inflate the layout in the Content Layout
     *
     * @return - int : the resource id of the Layout for the view
     */
    public abstract int getLayoutResource();

    /**
     * Receives only the subclass layout, not the base frame, so frame views such as the top
     * toolbar or banner are not found through this view.
     */
    protected abstract void bindView(View mainView);

    /**
     * Called each time the fragment is resumed
     */
    public abstract void setFragment();

    protected String getToolbarTitle() {
        return "";
    }

    /**
     * Override back clicked action
     *
     * @return boolean
     */
    public boolean onBackClicked() {
        return false;
    }

    /**
     * Shows the no connection view when the network is unavailable
     */
    public void initResources(View view) {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showNoConnectionView();
        }
    }

    /**
     * Mark the fragment as resumed and call setFragment
     */
    @Override
    public void onResume() {
        // The flag is set before setFragment so subclass code run there already sees the fragment
        // as resumed.
        isResumed = true;
        super.onResume();
        setFragment();
    }

    /**
     * Get the Instantiated parent view
     *
     * @return View
     */
    public View getParentView() {
        return parentView;
    }

    /**
     * Get the arguments of this fragment
     *
     * @return Bundle
     */
    public Bundle getCurrentArguments() {
        return getArguments();
    }

    @Override
    public void setArguments(Bundle args) {
        // Fragment rejects new arguments once its state is saved; the fallback copies the new
        // values into the existing bundle, and drops them when there is no bundle yet.
        try {
            super.setArguments(args);
        } catch (Exception ignored) {
            if (getArguments() != null) {
                getArguments().clear();
                getArguments().putAll(args);
            }
        }
    }

    /**
     * We inflate the root layout here and inflate the layout for the fragment and the child
     * subclasses over if layout resource is provided
     *
     * @param inflater           - LayoutInflater
     * @param container          - ViewGroup
     * @param savedInstanceState - Bundle
     * @return - View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // The base layout holds the fragment container, the no-connection banner and the top
        // toolbar that are looked up below.
        parentView = inflater.inflate(R.layout.fragment_base_new, null);
        ViewGroup fragmentContainer = parentView.findViewById(R.id.fragment_container);
        View layoutResourceView = inflater.inflate(getLayoutResource(), null);
        fragmentContainer.addView(layoutResourceView);
        noConnectionContainer = parentView.findViewById(R.id.no_connection_container);
        noConnectionText = parentView.findViewById(R.id.no_connection_text);
        topFragmentToolbar = parentView.findViewById(R.id.top_fragment_toolbar);
        topToolbarTitle = parentView.findViewById(R.id.top_toolbar_title);
        parentView.findViewById(R.id.toolbar_back_arrow_ll).setOnClickListener((v) -> onBackArrowClick());
        // The subclass binds its views after the frame is assembled but before toolbar state and
        // the connection check are applied.
        bindView(layoutResourceView);
        topFragmentToolbar.setVisibility(shouldShowTopToolbar ? View.VISIBLE : View.GONE);
        topToolbarTitle.setText(topToolbarText);
        FontContainer.setFont(App.latoBold, topToolbarTitle);
        // Shows the banner at creation time if the device is offline; a subclass overriding
        // initResources replaces this check.
        initResources(parentView);
        return parentView;
    }

    /**
     * After the Fragment view is created we update the screenwidth of the device
     *
     * @param view               - View
     * @param savedInstanceState - Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation so the stored screen width follows the current activity.
        UIUtils.updateScreenWidth(getActivity());
    }

    /**
     * Mark the fragment as no longer resumed
     */
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    public boolean isResumedOnly() {
        return isResumed;
    }

    /**
     * Only use this with care!
     *
     * @return true, if this fragment is currently active
     */
    @Deprecated
    public boolean isFragmentActive() {
        return isResumedOnly();
    }

    /**
     * @return -boolean : true if the fragment is attached to an activity
     */
    public boolean isActivityInitilized() {
        return getActivity() != null;
    }

    /**
     * Hide the Keyboard using the InputMethodManager if present
     */
    public void hideKeyboard() {
        // Needs both the view, for its window token, and a context, for the input method service.
        if (parentView != null && getContext() != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
        }
    }

    /**
     * Show only the normal targetted keyboard
     */
    public void showKeyboard() {
        // Unlike hideKeyboard, only the view is checked, so a detached fragment with no context
        // fails here.
        if (parentView != null) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(parentView, 0);
        }
    }

    public void showAndLogError(String localizedErrorMessage) {
        ErrorUtils.showAndLogError(parentView, localizedErrorMessage, TAG);
    }

    /**
     * A message is taken from the server only for an HTTP exception with an error body: the body
     * is read as a string and parsed as JSON into PostHttpException. A read or parse failure, a
     * null parse result, or any other throwable type leaves the message null, so the generic text
     * is shown.
     */
    public void showAndLogError(Throwable throwable) {
        String message = null;
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            if (exception.response() != null && exception.response().errorBody() != null) {
                try {
                    message = exception.response().errorBody().string();
                    if (message != null) {
                        Gson gson = new Gson();
                        PostHttpException parsed = gson.fromJson(message, PostHttpException.class);
                        message = parsed != null ? parsed.getMessage() : null;
                    }
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                    message = null;
                }
            }
        }
        if (message == null) {
            // TODO: we should have a localized string here
            message = "Unknown Error";
        }
        ErrorUtils.showAndLogError(parentView, message, TAG);
        throwable.printStackTrace();
    }

    /**
     * Get the parent Main fragment activity
     *
     * @return MainFragmentActivity
     */
    protected MainFragmentActivity getMainFragmentActivity() {
        return (MainFragmentActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // network retry requested
        if (requestCode == MainFragmentActivity.REQUEST_NETWORK_RETRY && resultCode == MainFragmentActivity.RESULT_NETWORK_RETRY) {
            onNetworkRetry();
        }
    }

    /**
     * Default retry only shows a toast; subclasses that support retrying override this.
     */
    protected void onNetworkRetry() {
        Toast.makeText(getContext(), "No Retry option available. F", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments; it also contains the arguments copied in
        // onSaveInstanceState, so the toolbar values survive recreation.
        if (savedInstanceState != null) {
            retrieveData(savedInstanceState);
        } else if (getArguments() != null) {
            retrieveData(getArguments());
        }
    }

    protected void retrieveData(Bundle args) {
        shouldShowTopToolbar = args.getBoolean(ARGS_SHOULD_SHOW_TOP_TOOLBAR, false);
        topToolbarText = args.getString(ARGS_TOP_TOOLBAR_TEXT, "");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            // Arguments are copied first and the two toolbar keys written after, so the current
            // field values replace whatever the arguments held.
            outState.putAll(getArguments());
        }
        outState.putBoolean(ARGS_SHOULD_SHOW_TOP_TOOLBAR, shouldShowTopToolbar);
        outState.putString(ARGS_TOP_TOOLBAR_TEXT, topToolbarText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events are delivered only while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    protected void popActivityBackStack() {
        try {
            // The activity instance may be absent; any exception from popping is printed and
            // swallowed.
            if (MainFragmentActivity.getInstance() != null) {
                MainFragmentActivity.getInstance().popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void testMethod(SessionChangedEvent event) {

    }

    /**
     * MAIN thread mode delivers on the UI thread, so the banner views can be changed directly
     * here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectivityEvent event) {
        // A restored connection shows the green banner with its delayed fade; any other event type
        // re-checks the network and shows or hides the offline banner to match.
        if (event.type == ConnectivityEvent.ConnectivityEventType.CONNECTION_RESTORED) {
            showOnlineConnectionView();
        } else {
            updateNetworkConnectionUI();
        }
    }

    private void updateNetworkConnectionUI() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            hideNoConnectionView();
        } else {
            showNoConnectionView();
        }
    }

    public void showNoConnectionView() {
        if (noConnectionContainer != null && noConnectionText != null) {
            // The offline color transition starts only when the banner is not already visible, so
            // repeated offline events do not restart it.
            if (noConnectionContainer.getVisibility() != View.VISIBLE) {

                FontContainer.setFont(App.latoBold, noConnectionText);
                noConnectionText.setText(App.data.getTranslation().connectionError);
                // The cast below requires this drawable resource to inflate as a
                // TransitionDrawable.
                noConnectionContainer.setBackgroundResource(R.drawable.transition_going_offline_color);
                noConnectionContainer.setVisibility(View.VISIBLE);
                ((TransitionDrawable) noConnectionContainer.getBackground()).startTransition(300);
            }
        }
    }

    public void hideNoConnectionView() {
        // Called from the animation listener and the connectivity path, which can run before the
        // view is created.
        if (noConnectionContainer == null) {
            return;
        }
        noConnectionContainer.setVisibility(View.GONE);
    }

    protected void onBackArrowClick() {
        // The keyboard is hidden after the back action whether or not an activity is attached.
        if (getActivity() != null){
            getActivity().onBackPressed();
        }
        hideKeyboard();
    }

    public void showOnlineConnectionView() {
        // Unlike the offline case there is no visibility check, so each restore event restarts the
        // transition and the fade.
        if (noConnectionContainer != null && noConnectionText != null) {
            FontContainer.setFont(App.latoBold, noConnectionText);
            noConnectionText.setText(App.data.getTranslation().connectionBack);
            noConnectionContainer.setBackgroundResource(R.drawable.transition_going_online_color);
            ((TransitionDrawable) noConnectionContainer.getBackground()).startTransition(300);
            Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            anim.setDuration(800);
            // The fade waits 1500 ms and lasts 800 ms, so the banner is hidden by the listener
            // about 2300 ms after the event.
            anim.setStartOffset(1500);
            anim.setAnimationListener(goingOnlineAnimationListener);
            noConnectionContainer.startAnimation(anim);
        }
    }
}
