/*
 * Shows a list of GenericModel rows under sticky headers. Positions run: an optional ad row at 0,
 * then the featured items, then the main list with repeated entries removed. getItem turns a
 * position into an item along that layout. getHeaderId groups main-list rows by first letter, or
 * by the chosen sort field or group value when sorted. onBindHeaderViewHolder writes the matching
 * header text. Ads and featured items only appear after setArrayList, and a tapped row sends its
 * position to the listener.
 */
package com.zenredor.lists;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.AdLocation;
import at.intros.api.models.GenericModel;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.fragments.SortFragment;
import com.zenredor.ui.AdViewHolder;
import com.zenredor.ui.BannerAdView;
import com.zenredor.ui.ListHeaderHolder;
import com.zenredor.ui.ViewHolderBase;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.ads.AdsTimer;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListExpandedAdapter extends RecyclerView.Adapter<ViewHolderBase>
        implements StickyRecyclerHeadersAdapter<ListHeaderHolder> {
    public static final String TAG = "com.zenredor.lists.ListExpandedAdapter";

    /**
     * View types returned by getItemViewType: a profile-style row or the single banner ad row.
     */
    private static final int ITEM_TYPE_THING = 0;
    private static final int ITEM_TYPE_AD = 1;

    private final LayoutInflater mInflater;
    private final OnListExpandedAdapterListener onListExpandedAdapterListener;
    /**
     * Empty until setArrayList. Stored as passed, so unlike arrayList it is not deduplicated.
     */
    private List<GenericModel> featuredArrayList = new ArrayList<>();
    /**
     * The main list after duplicate removal. Headers come only from its rows.
     */
    private List<GenericModel> arrayList;
    /**
     * isSorted switches headers between first-letter grouping and sort-value grouping.
     */
    private boolean isSorted = false;
    /**
     * Only chooses header text in onBindHeaderViewHolder. getHeaderId checks the selected sort key
     * itself.
     */
    private boolean isGroupSorted = false;
    /**
     * Layout name that decides row content: "exhibitor_list" shows the meeting location, and three
     * list layouts show an image.
     */
    private final String layout;
    /**
     * Stays false until setArrayList reads whether LISTS has container ads.
     */
    private boolean shouldShowAds = false;

    public ListExpandedAdapter(Context context, List<GenericModel> arrayList, String layout, OnListExpandedAdapterListener onListExpandedAdapterListener) {
        this.mInflater = LayoutInflater.from(context);
        this.layout = layout;
        this.arrayList = removeDuplicatesAndSort(arrayList);
        this.onListExpandedAdapterListener = onListExpandedAdapterListener;
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_THING) {
            View viewContact = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_profile, parent, false);
            return new ViewHolder(viewContact);

        } else {
            // Each ad holder gets a fresh banner that is registered with AdsTimer under the LISTS
            // location.
            BannerAdView bannerAdView = new BannerAdView(parent.getContext());
            AdViewHolder adViewHolder = new AdViewHolder(bannerAdView, AdLocation.LISTS);
            adViewHolder.setBackgroundResource(R.color.theme_background);
            AdsTimer.setBannerView(AdLocation.LISTS, bannerAdView);
            return adViewHolder;
        }
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {
        // With ads on, position 0 binds the placeholder item built in getItem.
        holder.setData(getItem(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        // The ad can only take position 0, matching getItem and getHeaderId.
        if (position == 0 && shouldShowAds) {
            return ITEM_TYPE_AD;
        }
        return ITEM_TYPE_THING;
    }

    // sticky headers
    @Override
    public long getHeaderId(int index) {

        // do not group ad item
        if (shouldShowAds && index == 0) {
            return -1;
        }

        // Removes the ad row from position arithmetic, the same way getItem does.
        int offset = shouldShowAds ? -1 : 0;
        // Only main-list rows with non-empty top text get a header. Featured rows and rows with
        // empty text return -1. Example with ads on and 2 featured rows: at index 4, 4-1=3 is at
        // least 2, so it reads arrayList at 4-2-1=1.
        if (index + offset >= featuredArrayList.size() && !TextUtils.isEmpty(arrayList.get(index - featuredArrayList.size() + offset).getmTopTextView())) {

            if (isSorted) {
                String value;

                if (SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey())) {
                    value = getGroupValue(getItem(index));
                } else {
                    // Uses an empty key when no sort key is selected.
                    String key = App.data.getSelectedListSortKey() != null ? App.data.getSelectedListSortKey().getSearchFilterKey() : "";
                    value = getItem(index).getFieldValue(key);
                    // \h matches horizontal whitespace at either end, so "  Blue " and "Blue" give
                    // the same header id.
                    value = value.replaceAll("(^\\h*)|(\\h*$)", ""); // Remove white space
                }

                if (TextUtils.isEmpty(value)) {
                    // Every empty value shares id 0. onBindHeaderViewHolder shows the translated
                    // no-value label for that id.
                    return 0;
                } else {
                    // Equal strings give equal ids, so neighbouring rows with the same value share
                    // one header.
                    return Math.abs(value.hashCode());
                }
            } else {
                // Uses the first letter's position in a-z, so "bob" gives 1. A first character
                // outside a-z gives -1, the same id as rows without a header.
                String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toLowerCase();
                return letters.indexOf(getItem(index).getmTopTextView().substring(0, 1).toLowerCase());
            }

        } else {
            return -1;
        }
    }

    private String getGroupValue(GenericModel item) {
        String value = "";
        // Needs a selected sort key, since it is read without a null check.
        List<Long> groupSortIds = App.data.getSelectedListSortKey().getGroupSortIds();
        // Returns the value for the first group id that yields non-empty text. If none does, it
        // returns whatever the last id gave. With no ids it returns "".
        if (groupSortIds != null && !groupSortIds.isEmpty()) {
            for (long groupSortId : groupSortIds) {
                value = item.getGroupValue(groupSortId);
                if (!TextUtils.isEmpty(value)) {
                    break;
                }
            }
        }
        return value;
    }

    @Override
    public ListHeaderHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // Inflated with no parent, so the header width is set explicitly on every bind below.
        final View view = mInflater.inflate(R.layout.item_header_text, null);
        view.setTag("header");
        return new ListHeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ListHeaderHolder viewholder, int index) {
        GenericModel item = getItem(index);
        if (!TextUtils.isEmpty(item.getmTopTextView())) {
            if (isSorted) {
                // Id 0 means the sort value was empty.
                if (getHeaderId(index) == 0) {
                    viewholder.setText(App.data.getTranslation().sortListHeaderNoValue);

                } else {
                    if (isGroupSorted) {
                        viewholder.setText(getGroupValue(item));
                    } else {
                        viewholder.setText(item.getFieldValue(App.data.getSelectedListSortKey().getSearchFilterKey()));
                    }
                }
            } else {
                // Unsorted headers show the first letter upper-cased, matching the letter-based
                // id.
                viewholder.setText(item.getmTopTextView().substring(0, 1).toUpperCase());
            }
        }
        viewholder.setWidth(UIUtils.getScreenWidth());
    }

    @Override
    public int getItemCount() {
        // For example, 5 main items, 2 featured and an ad give 5 + 2 + 1 = 8 positions.
        int adCount = shouldShowAds ? 1 : 0;
        return arrayList.size() + featuredArrayList.size() + adCount;
    }

    public GenericModel getItem(int i) {

        if (i == 0 && shouldShowAds) {
            // Builds a new placeholder on each call, marked by its "<AD_ITEM>" title.
            GenericModel item = new GenericModel();
            item.setTitle("<AD_ITEM>");
            return item;
        }

        // Featured items fill the positions after the ad, then the main list follows. With ads on
        // and 2 featured items, position 3 maps to arrayList index 3-2-1=0.
        int offset = shouldShowAds ? -1 : 0;
        // With an ad shown, position i maps to featured index i - 1.
        return i + offset < featuredArrayList.size() ? featuredArrayList.get(i + offset) : arrayList.get(i - featuredArrayList.size() + offset);
    }

    public void setArrayList(List<GenericModel> arrayList, List<GenericModel> featuredArrayList) {
        // The only place that sets featured items and the ad flag. The caller must notify the
        // RecyclerView afterwards.
        this.arrayList = removeDuplicatesAndSort(arrayList);
        this.featuredArrayList = featuredArrayList;
        this.shouldShowAds = App.data.hasContainerAds(AdLocation.LISTS);
    }

    private List<GenericModel> removeDuplicatesAndSort(List<GenericModel> items) {
        // LinkedHashSet drops repeats as judged by GenericModel equals and hashCode, keeping each
        // first occurrence in input order. items must not be null, since addAll would throw.
        Set<GenericModel> newItems = new LinkedHashSet<>();
        newItems.addAll(items);
        return new ArrayList<>(newItems);
    }

    public boolean isSorted() {
        return isSorted;
    }

    public void setSorted(boolean sorted) {
        isSorted = sorted;
    }

    public void setGroupSorted(boolean groupSorted) {
        isGroupSorted = groupSorted;
    }

    private boolean isPromoted(GenericModel model) {
        // A row counts as promoted when any promotion-location map has a "label" key, whatever its
        // value. A null model or list counts as not promoted.
        if (model != null && model.getPromotionLocation() != null) {
            for (Map<String, String> pl : model.getPromotionLocation()) {
                if (pl.containsKey("label")) {
                    return true;
                }
            }
        }
        return false;
    }

    public class ViewHolder extends ViewHolderBase<GenericModel> {

        FrameLayout itemExpandedListFl;
        TextView itemExpandedListTopTv;
        TextView itemExpandedListMiddleTv;
        TextView itemExpandedListBottomTv;
        ImageView image;
        TextView badgeFeatured;


        public ViewHolder(View v) {
            super(v);
            bindView(v);
        }

        public void setData(GenericModel item, final int currentPosition) {
            // Holders are reused, so visibility is reset before this item's checks hide anything.
            itemExpandedListTopTv.setVisibility(View.VISIBLE);
            itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
            itemExpandedListBottomTv.setVisibility(View.VISIBLE);

            if (isPromoted(item)) {
                showBadge();
            } else {
                hideBadge();
            }

            FontContainer.setFont(App.latoBold, badgeFeatured, itemExpandedListTopTv);
            // Regular font for the middle line. The bottom line is not passed here.
            FontContainer.setFont(App.latoRegular, itemExpandedListMiddleTv, itemExpandedListMiddleTv);

            badgeFeatured.setText(App.data.getTranslation().promotedThingLabel);

            // An empty or null top text hides the line instead of showing a blank row.
            if (item.getmTopTextView() == null || item.getmTopTextView().length() == 0) {
                itemExpandedListTopTv.setVisibility(View.GONE);
            } else {
                itemExpandedListTopTv.setText(item.getmTopTextView());
            }

            if (item.getmBottomTextView() == null || item.getmBottomTextView().length() == 0) {
                itemExpandedListMiddleTv.setVisibility(View.GONE);
            } else {
                itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
                itemExpandedListMiddleTv.setText(item.getmBottomTextView());
            }

            UIUtils.setCompoundDrawablesGlobalTint(badgeFeatured);

            // Runs after the bottom-text check above and sets the middle line's final state: the
            // meeting location for exhibitor_list rows that have one, hidden otherwise.
            if (layout != null && layout.equalsIgnoreCase("exhibitor_list") && item.getmDefaultMeetingLocation() != null) {
                itemExpandedListMiddleTv.setVisibility(View.VISIBLE);
                itemExpandedListMiddleTv.setText(item.getmDefaultMeetingLocation());
            } else {
                itemExpandedListMiddleTv.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.getmBottomTextView())) {
                itemExpandedListBottomTv.setText(item.getmBottomTextView());
            } else {
                itemExpandedListBottomTv.setVisibility(View.GONE);
            }

            // A blank or whitespace-only URL loads the local placeholder untransformed. A real URL
            // loads with rounded corners.
            if (layout != null && (layout.equalsIgnoreCase("attendee_list") || layout.equalsIgnoreCase("product_list") || layout.equalsIgnoreCase("exhibitor_list"))) {
                image.setVisibility(View.VISIBLE);
                if (item.getmImageUrl() == null || TextUtils.isEmpty(item.getmImageUrl().trim())) {
                    GlideUtils.loadImage(image, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                } else {
                    GlideUtils.loadImage(image, item.getmImageUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                }
            } else {
                image.setVisibility(View.GONE);
            }

            // A new listener is set on every bind and captures this bind's position, which counts
            // the ad and featured rows before it.
            itemExpandedListFl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListExpandedAdapterListener.onItemPressed(currentPosition);
                }
            });
        }

        protected void bindView(View view) {
            itemExpandedListTopTv = view.findViewById(R.id.item_expanded_list_top_tv);
            itemExpandedListMiddleTv = view.findViewById(R.id.item_expanded_list_middle_tv);
            itemExpandedListBottomTv = view.findViewById(R.id.item_expanded_list_bottom_tv);
            itemExpandedListFl = view.findViewById(R.id.item_expanded_list_fl);
            image = view.findViewById(R.id.item_expanded_list_iv);
            badgeFeatured = view.findViewById(R.id.badge_featured);
        }

        private void showBadge() {
            badgeFeatured.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemExpandedListTopTv.getLayoutParams();
            // Reserves 150dp at the right of the top text so it does not run under the visible
            // badge. hideBadge uses 60dp instead.
            params.rightMargin = UIUtils.dpToPx(150);
            // Changes the params object in place, then sets it back so the view runs layout again
            // with the new margin.
            itemExpandedListTopTv.setLayoutParams(itemExpandedListTopTv.getLayoutParams());
        }

        private void hideBadge() {
            badgeFeatured.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemExpandedListTopTv.getLayoutParams();
            params.rightMargin = UIUtils.dpToPx(60);
            itemExpandedListTopTv.setLayoutParams(itemExpandedListTopTv.getLayoutParams());
        }
    }

    /**
     * Receives the adapter position, which counts the ad row and featured rows.
     */
    public interface OnListExpandedAdapterListener {
        void onItemPressed(int position);
    }
}
