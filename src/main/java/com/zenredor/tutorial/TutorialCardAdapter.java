/*
 * Feeds tutorial cards to a swipe-fling card stack. The hosting fragment hands over its card list
 * with addUsers, and the adapter keeps that same list object, so cards the fragment removes after
 * a swipe also disappear from getCount and getView. updateCount refreshes the total used for the
 * progress bar, and a one-time layout listener measures the stack so the cards behind the top one
 * can be offset. getView fills each card's texts, image, progress bar and depth styling, and wires
 * the Skip and Interested buttons to swipe the top card left or right.
 */
package com.zenredor.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import at.intros.api.models.TutorialCards;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.RTMListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;

public class TutorialCardAdapter extends BaseAdapter {

    public static final String TAG = "ProfileCardLinkedAdapter";

    private Context context;

    private RTMListAdapter rtmListAdapter;

    private LinkedList linkedList;
    private ArrayList<TutorialCards> translations;
    private SwipeFlingAdapterView mFlingAdapterView;

    /**
     * Each card behind the top one is inset by this fraction of the stack height per depth level;
     * cardRatio, set after layout, turns that horizontal inset into a vertical one.
     */
    private float cardRatio, behindCardRatio = 0.014f;
    /**
     * translationsSize is the divisor for the progress percentage and stays at least 1, so the
     * division in getView never divides by zero; cardHeight and cardWidth stay 0 until the first
     * layout pass.
     */
    private int cardHeight, cardWidth, translationsSize = 1;

    public TutorialCardAdapter(Context context, final SwipeFlingAdapterView flingAdapterView) {
        this.context = context;
        this.mFlingAdapterView = flingAdapterView;
        // The stack has no size until it is laid out, so this listener waits for the first global
        // layout and removes itself so it runs only once. It then stores the size and ratio and
        // requests a new layout so the cards are placed with the measured margins.
        flingAdapterView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                flingAdapterView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cardHeight = flingAdapterView.getHeight();
                cardWidth = flingAdapterView.getWidth();
                cardRatio = (float) cardHeight / (float) cardWidth;
                flingAdapterView.requestLayout();
            }
        });
        rtmListAdapter = new RTMListAdapter(context, "Card");
    }

    /**
     * Stores the list itself rather than a copy, so the fragment's later additions and removals
     * show up here; an empty list still gives a progress divisor of 1.
     */
    public void addUsers(ArrayList<TutorialCards> translations) {
        this.translations = translations;
        if (translations.size() != 0) {
            translationsSize = this.translations.size();
        } else {
            translationsSize = 1;
        }
    }

    /**
     * Only the progress divisor changes here; the card data still comes from the list given to
     * addUsers.
     */
    public void updateCount(ArrayList<TutorialCards> translations) {
        if (translations.size() != 0) {
            translationsSize = translations.size();
        } else {
            translationsSize = 1;
        }
    }

    /**
     * addUsers must have run before this is called, since translations starts out unset.
     */
    @Override
    public int getCount() {
        return translations.size();
    }

    @Override
    public TutorialCards getItem(int position) {
        return translations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The card id is narrowed to int and then widened to the long that BaseAdapter expects.
        return translations.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are recycled: a new one is inflated and its holder stored in the tag only when
        // none is passed in; otherwise the stored holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_tutorial_card, parent, false);
            holder = new ViewHolder(convertView);
            holder.cardView = convertView.findViewById(R.id.card_view);
            holder.cardView.setCardBackgroundColor(Color.WHITE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.position = position;
        final TutorialCards card = translations.get(position);

        // All texts are taken from the first translation of the card.
        holder.cardNameTv.setText(card.getTranslations().get(0).getName());
        holder.cardHeadlineTv.setText(card.getTranslations().get(0).getHeadline());
        holder.cardLocationTv.setText(card.getTranslations().get(0).getSubheader());
        holder.cardSummaryTv.setText(card.getTranslations().get(0).getSummary());

        // The integer division happens first: with 3 cards, 100 / 3 = 33, so the card with order 2
        // shows 66%.
        final int gripPercentage = (100 / translationsSize) * card.getCardOrder();
        holder.cardProgressbar.setProgress(gripPercentage);

        final ViewHolder viewHolder = holder;
        // Once the bar has a size, the percentage label is moved to the end of the filled part. On
        // a 400 px wide bar at 66% it sits at x = 400 * 0.66 - 55 = 209, and 9 px below the bar's
        // top.
        holder.cardProgressbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                TextView percentage = viewHolder.cardProgressbarFl.findViewById(R.id.card_progress_tv);
                FontContainer.setFont(App.latoBold, percentage);
                percentage.setText(String.valueOf(gripPercentage) + "%");
                percentage.setX(view.getWidth() * (gripPercentage / 100F) - 55);
                percentage.setY(top + 9);
            }
        });

        GlideUtils.loadImage(holder.cardImageIv, card.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);

        // Positions 0 and 1 both get depth 0, so only the third card onward is inset.
        int stackDepth = position > 0 ? position - 1 : position;
        // The elevation range is capped at the smaller of the card count and the max_visible_cards
        // resource.
        int max_visible_cards = Math.min(getCount(), context.getResources().getInteger(R.integer.max_visible_cards));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lower positions are raised higher: with a cap of 4, position 0 gets 10 dp and
            // position 3 gets 4 dp. Before Lollipop the CardView's own card elevation is set
            // instead.
            float elevation = UIUtils.dpToPx((max_visible_cards - position) * 2 + 2);
            holder.cardView.setElevation(elevation);
        } else {
            holder.cardView.setCardElevation(UIUtils.dpToPx((max_visible_cards - position) * 2 + 2));
        }

        int maxYMargin = UIUtils.dpToPx(3);
        // With a 1000 px stack, each depth level adds (int)(1000 * 0.014) = 14 px on both sides.
        // With a ratio of 1.5 the top margin becomes 21 px, while the bottom margin stays fixed at
        // 3 dp.
        int xMargin = (int) (cardHeight * behindCardRatio) * stackDepth;
        int yMargin = (int) (xMargin * cardRatio);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.cardView.getLayoutParams();
        layoutParams.setMargins(xMargin, yMargin, xMargin, maxYMargin);
        holder.cardView.requestLayout();

        FontContainer.setFont(App.latoBold, holder.cardSkipButton, holder.cardInterestedButton, holder.cardNameTv);
        FontContainer.setFont(App.latoRegular, holder.cardLocationTv, holder.cardHeadlineTv, holder.cardNameTv, holder.cardProgressTv);

        holder.cardSkipButton.setText(App.data.getTranslation().swipeScreenCardSkip);

        holder.cardInterestedButton.setText(App.data.getTranslation().swipeScreenCardInterested);

        // Both buttons act on whatever card is on top of the stack, not on this view's position,
        // and do nothing until the stack has a top card listener; they make a tap act like a left
        // or right swipe.
        holder.cardSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFlingAdapterView.getTopCardListener() != null) {
                    mFlingAdapterView.getTopCardListener().selectLeft();
                }
            }
        });
        holder.cardInterestedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFlingAdapterView.getTopCardListener() != null) {
                    mFlingAdapterView.getTopCardListener().selectRight();
                }
            }
        });

        return convertView;
    }

    /**
     * Drops the first card if there is one; the list is the one shared with the fragment.
     */
    public void popUser() {
        if (translations.size() > 0) {
            translations.remove(0);
        }
    }

    /**
     * Caches the child views of one card layout so that recycled views skip the lookups.
     */
    static class ViewHolder {
        ImageView cardImageIv;
        TextView cardNameTv;
        TextView cardLocationTv;
        TextView cardHeadlineTv;
        TextView cardSummaryTv;
        TextView cardProgressTv;
        ProgressBar cardProgressbar;
        FrameLayout cardProgressbarFl;
        Button cardSkipButton;
        Button cardInterestedButton;
        LinearLayout cardButtonsMainLl;
        CardView cardView;
        int position;

        ViewHolder(View view) {
            bindView(view);
        }

        protected void bindView(View view) {
            cardImageIv = view.findViewById(R.id.card_image_iv);
            cardNameTv = view.findViewById(R.id.card_name_tv);
            cardLocationTv = view.findViewById(R.id.card_location_tv);
            cardHeadlineTv = view.findViewById(R.id.card_headline_tv);
            cardProgressbar = view.findViewById(R.id.card_progressbar);
            cardProgressTv = view.findViewById(R.id.card_progress_tv);
            cardSummaryTv = view.findViewById(R.id.card_summary_tv);
            cardProgressbarFl = view.findViewById(R.id.card_progressbar_fl);
            cardSkipButton = view.findViewById(R.id.card_skip_button);
            cardInterestedButton = view.findViewById(R.id.card_interested_button);
            cardButtonsMainLl = view.findViewById(R.id.card_buttons_main_ll);
            cardView = view.findViewById(R.id.card_view);
        }
    }
}
