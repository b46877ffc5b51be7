/*
 * Runs the tutorial's swipe deck, either inside the main swipe screen or inside TutorialActivity.
 * When hosted by MainFragmentActivity, cards come from the swipe page's preloaded tutorial list.
 * They come from the API when that list is empty or when the host is TutorialActivity. The card
 * list is handed to TutorialCardAdapter by reference, so each exit callback only removes the head
 * card and notifies the adapter. When the last card leaves, the fragment asks its parent
 * SwipeFragment or TutorialActivity to close the tutorial.
 */
package com.zenredor.tutorial;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import at.intros.api.RestCallback;
import at.intros.api.models.TutorialCards;
import at.intros.api.models.User;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial Fragment for Tutorial Mode.
 */

public class TutorialFragment extends Fragment implements SwipeMatchDialogFragment.MatchDialogListener, SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener {

    public static final String TAG = TutorialActivity.class.getName();

    private ImageView activityTutorialLoadingIv;
    private SwipeFlingAdapterView activityTutorialSfav;

    /**
     * Becomes the adapter's own data after addUsers; each swipe removes index 0 from it.
     */
    private ArrayList<TutorialCards> tutorialTranslations = new ArrayList<>();

    private TutorialCardAdapter adapter;

    private Animation pulse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        bindView(view);

        // The adapter is built as soon as the deck view is bound, but it only receives its list in
        // onViewCreated.
        adapter = new TutorialCardAdapter(getActivity(), activityTutorialSfav);

        if (getActivity() instanceof MainFragmentActivity) {
            // Page 0 of the main menu pager must be a SwipeFragment for its preloaded tutorial
            // cards to be reused; otherwise the list stays empty and is fetched in onViewCreated.
            if (((MainFragmentActivity) getActivity()).getMenuFragment().getMenuViewPagerItem(0) instanceof SwipeFragment) {
                List<TutorialCards> tutorialTranslations = ((SwipeFragment) ((MainFragmentActivity) getActivity()).getMenuFragment().getMenuViewPagerItem(0)).tutorial;
                if (tutorialTranslations != null) {
                    this.tutorialTranslations.addAll(tutorialTranslations);
                    adapter.updateCount(this.tutorialTranslations);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stack draws at most four cards, and this fragment receives its fling and click
        // callbacks.
        activityTutorialSfav.setMaxVisible(4);
        activityTutorialSfav.setMinStackInAdapter(4);
        activityTutorialSfav.setFlingListener(this);
        activityTutorialSfav.setOnItemClickListener(this);
        // Records the deck's measured size in App once, after the first layout, then unregisters.
        activityTutorialSfav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                App.FLING_VIEW_HEIGHT = activityTutorialSfav.getHeight();
                App.FLING_VIEW_WIDTH = activityTutorialSfav.getWidth();
                activityTutorialSfav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        activityTutorialSfav.removeAllViewsInLayout();
        activityTutorialSfav.setAdapter(adapter);
        // The adapter keeps this list object, so later additions from getData and removals on
        // swipe need only notifyDataSetChanged.
        adapter.addUsers(tutorialTranslations);
        adapter.notifyDataSetChanged();

        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        activityTutorialLoadingIv.setVisibility(View.VISIBLE);
        activityTutorialLoadingIv.startAnimation(pulse);

        // In the main screen the API is called only when no preloaded cards were found; in
        // TutorialActivity the cards are always loaded.
        if (tutorialTranslations.size() == 0 && getActivity() instanceof MainFragmentActivity) {
            getData();
        } else if (getActivity() instanceof TutorialActivity) {
            getData();
        }
    }

    private void getData() {
        RetrofitApiWrapper.getInstance().getTutorialCards(new RestCallback<List<TutorialCards>>() {
            @Override
            public void onSuccess(List<TutorialCards> tutorialTranslations) {
                // Appends to the shared list and refreshes the progress divisor, so percentages
                // are computed against the new total.
                TutorialFragment.this.tutorialTranslations.addAll(tutorialTranslations);
                adapter.updateCount(TutorialFragment.this.tutorialTranslations);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "onError: " + message);
            }

            @Override
            public void onNetworkError(Throwable throwable) {
                // Network failures are only logged, through the same path as API errors.
                onError(100, throwable.getMessage());
            }
        });
    }

    @Override
    public void removeFirstObjectInAdapter() {

    }

    /**
     * Drops the head card, redraws, and closes the tutorial when none remain. updateCount is not
     * called, so progress keeps using the total from the last load.
     */
    @Override
    public void onLeftCardExit(Object dataObject) {

        if (tutorialTranslations.size() > 0) {
            tutorialTranslations.remove(0);
        }

        adapter.notifyDataSetChanged();

        if (tutorialTranslations.size() == 0) {
            // Inside the main screen the parent fragment must be a SwipeFragment for this cast to
            // hold.
            if (getActivity() instanceof MainFragmentActivity) {
                ((SwipeFragment) getParentFragment()).removeTutorial();
            } else if (getActivity() instanceof TutorialActivity) {
                ((TutorialActivity) getActivity()).removeTutorial();
            }
        }
    }

    /**
     * Same steps as a left exit; in the tutorial the swipe direction makes no difference.
     */
    @Override
    public void onRightCardExit(Object dataObject) {

        if (tutorialTranslations.size() > 0) {
            tutorialTranslations.remove(0);
        }

        adapter.notifyDataSetChanged();

        if (tutorialTranslations.size() == 0) {
            if (getActivity() instanceof MainFragmentActivity) {
                ((SwipeFragment) getParentFragment()).removeTutorial();
            } else if (getActivity() instanceof TutorialActivity) {
                ((TutorialActivity) getActivity()).removeTutorial();
            }
        }
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {

    }

    @Override
    public void onScroll(float scrollProgressPercent) {

    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {

    }

    @Override
    public void onMatchDialogCancel(User user) {

    }

    @Override
    public void onMatchDialogMessage(User user) {

    }

    @Override
    public void onMatchDialogRequestMeeting(User user) {

    }

    /**
     * Both views must be bound before the adapter is created, since the adapter measures the deck.
     */
    private void bindView(View view) {
        activityTutorialLoadingIv = view.findViewById(R.id.activity_tutorial_loading_iv);
        activityTutorialSfav = view.findViewById(R.id.activity_tutorial_sfav);
    }
}
