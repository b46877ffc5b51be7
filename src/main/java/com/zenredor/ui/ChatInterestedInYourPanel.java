/*
 * Shows a prompt asking whether to connect with a user, with skip and handshake buttons. Each
 * button sends a swipe through SwipesEndpoint and leaves the panel loading until showSkipped,
 * showConnected or showCallFailed is called. The first two show a status text and then slide the
 * panel up after 1500 ms. A global layout listener keeps measuredHeight current so that the slide
 * moves the panel by exactly its own height.
 */
package com.zenredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.networking.SwipesEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;

public class ChatInterestedInYourPanel extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private TextView     title;
    private TextView     description;
    private TextView     buttonSkip;
    private TextView     buttonHandshake;
    private TextView     statusText;
    private ProgressBar  progress;
    private ViewGroup    buttonsContainer;

    private User user;
    /**
     * Set by onGlobalLayout on every layout pass and read by hideAnimated.
     */
    private int  measuredHeight;

    public ChatInterestedInYourPanel(Context context) {
        super(context);
        init(context);
    }

    public ChatInterestedInYourPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated without a parent and then added as this FrameLayout's only direct
        // child.
        addView(inflate(context, R.layout.layout_chat_interested_in_you, null));

        // bindView must run before the font, text and color calls below, because they use the
        // fields it sets.
        bindView(this);

        FontContainer.setFont(App.latoBold, this.buttonSkip, this.buttonHandshake, this.statusText);
        FontContainer.setFont(App.latoRegular, this.title, this.description);

        this.buttonSkip.setText(App.data.getTranslation().chatInterestedSkip);
        this.buttonHandshake.setText(App.data.getTranslation().chatInterestedHandshake);

        this.statusText.setBackgroundColor(Properties.getInstance().getGlobalColor());

        // The listener stays registered, so measuredHeight follows later size changes too.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setUser(User user) {
        this.user = user;

        // String.replace swaps every "<user_name>" in the template for the first name. setUser
        // must be called before the buttons do anything.
        this.title.setText(App.data.getTranslation().chatInterestedTitle.replace("<user_name>", user.getFirstName()));
        this.description.setText(App.data.getTranslation().chatInterestedDescription.replace("<user_name>", user.getFirstName()));
    }

    private void onSkipClick() {
        // Without a user the click is ignored. Otherwise progress replaces the buttons, which
        // stops a second tap while the call runs.
        if (this.user == null) return;
        this.progress.setVisibility(VISIBLE);
        this.buttonsContainer.setVisibility(GONE);
        SwipesEndpoint.swipeSkipped(user.getId());
    }

    private void onHandshakeClick() {
        if (this.user == null) return;
        this.progress.setVisibility(VISIBLE);
        this.buttonsContainer.setVisibility(GONE);
        SwipesEndpoint.swipeInterested(user.getId());
    }

    public void showSkipped() {
        this.progress.setVisibility(GONE);
        this.buttonsContainer.setVisibility(GONE);
        this.statusText.setVisibility(VISIBLE);
        this.statusText.setText(App.data.getTranslation().connectionStatusSkipped);

        // Waits 1500 ms so the status can be read, then slides the panel out.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAnimated();
            }
        }, 1500);
    }

    public void showConnected() {
        this.progress.setVisibility(GONE);
        // Unlike showSkipped, this leaves the buttons visible under the status.
        this.buttonsContainer.setVisibility(VISIBLE);
        this.statusText.setVisibility(VISIBLE);
        this.statusText.setText(App.data.getTranslation().utilConnected);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAnimated();
            }
        }, 1500);
    }

    public void showCallFailed() {
        // Brings the buttons back so the user can try again.
        this.progress.setVisibility(GONE);
        this.buttonsContainer.setVisibility(VISIBLE);
    }

    @Override
    public void onGlobalLayout() {
        this.measuredHeight = getMeasuredHeight();
    }

    public void hideAnimated() {
        // For example, a height of 240 px moves the panel to translationY -240 over 500 ms. If no
        // layout has happened yet, the height is 0 and nothing visibly moves.
        animate().translationY(-this.measuredHeight).setDuration(500).start();
    }

    private void bindView(View view) {
        this.title = view.findViewById(R.id.connect_title);
        this.description = view.findViewById(R.id.description);
        this.buttonSkip = view.findViewById(R.id.button_skip);
        this.buttonHandshake = view.findViewById(R.id.button_handshake);
        this.statusText = view.findViewById(R.id.status_text);
        this.progress = view.findViewById(R.id.progress);
        this.buttonsContainer = view.findViewById(R.id.buttons_container);

        this.buttonSkip.setOnClickListener(view1 -> onSkipClick());
        this.buttonHandshake.setOnClickListener(view1 -> onHandshakeClick());
    }
}
