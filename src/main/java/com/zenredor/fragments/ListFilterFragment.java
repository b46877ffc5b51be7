/*
 * Builds the list filter screen: one ListFilterBlockView per filter or facet that has values, a
 * clear button, and a button that applies the filters and closes the screen. The selections live
 * in App.data; this fragment only reads and clears them, and keeps the clear button's visibility
 * in step with them. Event bus handlers scroll to a block when a value search starts or a scroll
 * is requested, and hide the keyboard when a search is cancelled. Leaving by either the back
 * button or the show results button posts ActionDoListFilterEvent before going back.
 */
package com.zenredor.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import at.intros.api.models.IFilter;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionDoListFilterEvent;
import com.zenredor.eventbus.action.ActionScrollToFilterBlock;
import com.zenredor.eventbus.filters.SearchForFilterValuesCancelledEvent;
import com.zenredor.eventbus.filters.SearchForFilterValuesStartedEvent;
import com.zenredor.eventbus.filters.SelectedListFiltersChangedEvent;
import com.zenredor.ui.ListFilterBlockView;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ListFilterFragment extends BaseFragmentNew {

    public static final String ARGS_NAME = "ARGS_NAME";
    public static final String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";

    /**
     * One shared instance is created on the first call to getInstance and reused after that.
     */
    private static ListFilterFragment instance;

    public static ListFilterFragment getInstance() {
        if (instance == null) {
            instance = new ListFilterFragment();
        }
        return instance;
    }

    private TextView title;
    private TextView clearFiltersButton;
    private Button showResultsButton;
    private ViewGroup filtersContainer;
    private ScrollView scrollView;

    public void initResources(View v) {
        FontContainer.setFont(App.latoBold, title, clearFiltersButton);

        title.setText(App.data.getTranslation().scheduleFilterScreenTitle);
        clearFiltersButton.setText(App.data.getTranslation().scheduleFilterScreenClear);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);

        UIUtils.setCompoundDrawablesGlobalTint(clearFiltersButton);
        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);

        populateFilterValues();
        refreshClearButton();
        UIUtils.setListGlobalTint(scrollView);

    }

    /**
     * A selection change in any block decides again whether the clear button shows.
     */
    @Subscribe
    public void onSelectedFiltersChanged(SelectedListFiltersChangedEvent event) {
        refreshClearButton();
    }

    @Subscribe
    public void onSearchForFilterValuesCancelled(SearchForFilterValuesCancelledEvent event) {
        hideKeyboard();
    }

    @Subscribe
    public void onSearchForFilterValuesStarted(SearchForFilterValuesStartedEvent event) {
        // Scrolls vertically so the top edge of the block whose search started comes into view,
        // keeping x at 0. getTop is measured from that view's parent.
        scrollView.smoothScrollTo(0, event.getView().getTop());
    }

    @Subscribe
    public void onActionScrollToFilterBlock(ActionScrollToFilterBlock block) {
        scrollView.smoothScrollTo(0, block.getView().getTop());
    }

    private void populateFilterValues() {
        // Filters come first, then facets, each in the order App.data returns them. A facet whose
        // values are null or empty gets no block, so it cannot be chosen on this screen.
        List<IFilter> allFacets = new ArrayList<>();
        allFacets.addAll(App.data.getAvailableFilters());
        allFacets.addAll(App.data.getAvailableFacets());
        for (IFilter availableFacet : allFacets) {
            if (availableFacet.getValues() != null && !availableFacet.getValues().isEmpty()) {
                ListFilterBlockView filterBlockView = new ListFilterBlockView(getContext(), availableFacet);
                filtersContainer.addView(filterBlockView);
            }
        }
    }

    @Override
    protected void bindView(View v) {
        title = v.findViewById(R.id.toolbar_title);
        clearFiltersButton = v.findViewById(R.id.clear_filters_button);
        showResultsButton = v.findViewById(R.id.show_results_button);
        filtersContainer = v.findViewById(R.id.filters_container);
        scrollView = v.findViewById(R.id.scroll_view);


        // The toolbar back button and the show results button share one handler, so both apply the
        // filters before leaving.
        v.findViewById(R.id.toolbar_back_button).setOnClickListener(this::onBackClicked);
        showResultsButton.setOnClickListener(this::onBackClicked);
        clearFiltersButton.setOnClickListener(v1 -> onClearFiltersClick());
    }

    private void onBackClicked(View v1) {
        // The apply request is posted first, and then this screen is popped through the activity's
        // back handling.
        EventBus.getDefault().post(new ActionDoListFilterEvent());
        MainFragmentActivity.getInstance().onBackPressed();
    }

    private void onClearFiltersClick() {
        // The stored selection is cleared first, and each block then redraws from that cleared
        // state. Every child of the container is cast to ListFilterBlockView, so the container
        // must hold nothing else.
        App.data.clearSelectedListFilters();

        for (int i = 0; i < filtersContainer.getChildCount(); i++) {
            ((ListFilterBlockView)filtersContainer.getChildAt(i)).refreshFilterValues();
        }

        refreshClearButton();
    }

    private void refreshClearButton() {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        clearFiltersButton.setVisibility(App.data.isAnyListFilterValuesSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles one filter value. The clicked row's tag holds the facet name and its checkbox text
     * holds the value. For example, tag "Topic" with text "Design" adds that pair when it is not
     * selected and removes it when it is, then updates the clear button.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String facetName = (String)v.getTag();
            CheckBox checkBox = v.findViewById(R.id.filter_value_checkbox);
            String facetValue = checkBox.getText().toString();
            if(App.data.hasFilterValueSelected(facetName, facetValue)) {
                App.data.removeFilterValue(facetName, facetValue);
            } else {
                App.data.addSelectedFilterValue(facetName, facetValue);
            }
            refreshClearButton();
        }
    };

    @Override
    public void setFragment() {}

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list_filter;
    }

}
