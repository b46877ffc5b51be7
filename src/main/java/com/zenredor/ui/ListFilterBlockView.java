/*
 * Builds one expandable filter section from an IFilter. Its values appear as checkbox rows, and
 * the selection itself lives in App.data rather than in the view. Every change, whether a row tap,
 * a search keystroke or a clear, ends in refreshFilterValues. That method rebuilds all rows from
 * currentFilterValueList, sorts them, and reads App.data again to set the checks and the header
 * summary. The filter is handled as an AvailableFilter or else as an AvailableFilterFacet, which
 * decides which App.data methods are used. Focus, selection changes, cancelled searches and
 * expansion are announced through EventBus.
 */
package com.zenredor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import at.intros.api.models.AvailableFilter;
import at.intros.api.models.AvailableFilterFacet;
import at.intros.api.models.FilterValue;
import at.intros.api.models.IFilter;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionScrollToFilterBlock;
import com.zenredor.eventbus.filters.SearchForFilterValuesCancelledEvent;
import com.zenredor.eventbus.filters.SearchForFilterValuesStartedEvent;
import com.zenredor.eventbus.filters.SelectedListFiltersChangedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The filter block contains a header that shows the filter name and a drop down arrow.
 * A click will expand the list to show all available filter values.
 * If more than 1000 entities are available this item will also show a search field
 * that will filter the values in the list as you type.
 *
 * A filter value can be clicked multiple times.
 * The active filter values can be cleared by clicking the clear button displayed at the bottom.
 */
public class ListFilterBlockView extends ViewSwitcher implements View.OnClickListener {

    /**
     * Caps the rows built per refresh and is also the size above which search is offered. For
     * example, 1500 values give 1000 rows plus search, while 800 values give 800 rows and no
     * search.
     */
    private static final int MAX_FILTER_VALUES_VISIBLE = 1000;

    private TextView      filterName;
    private TextView      selectionText;
    private ViewGroup     itemsContainer;
    private EditText      searchEdit;
    private View          searchOuterContainer;
    private TextView      filtersClearButton;
    private ImageView     arrowIcon;

    /**
     * Null when built by the context-only or attribute constructor; the list is then null too, and
     * refreshFilterValues only empties the container.
     */
    private IFilter availableFilter;
    /**
     * Holds either the filter's full value list or a new list of search matches. It is sorted in
     * place on each refresh.
     */
    private List<FilterValue> currentFilterValueList;

    public ListFilterBlockView(Context context) {
        super(context);
        init();
    }

    /**
     * The only constructor that sets availableFilter. The others leave it null, so the block stays
     * empty.
     */
    public ListFilterBlockView(Context context, IFilter availableFilter) {
        super(context);
        // Assigned before init, because init reads it to set the name, the list and the search
        // visibility.
        this.availableFilter = availableFilter;
        init();
    }

    public ListFilterBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout is attached to this ViewSwitcher. bindView must come next because every later
        // step uses its fields.
        inflate(getContext(), R.layout.layout_list_filter_block, this);
        bindView(this);

        if (this.availableFilter != null) {
            this.filterName.setText(this.availableFilter.getName());
        }
        // This is only the starting text; refreshFilterValues replaces it with a count once values
        // are selected.
        this.selectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        this.filtersClearButton.setText(App.data.getTranslation().filtersClear);

        FontContainer.setFont(App.latoBold, this.filterName, this.selectionText);

        createHintForSearch();

        this.searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The event fires only when focus is gained, and it carries this block so
                // listeners know which one is searching.
                if (b) {
                    EventBus.getDefault().post(new SearchForFilterValuesStartedEvent(ListFilterBlockView.this));
                }
            }
        });

        this.searchEdit.addTextChangedListener(new SearchTextWatcher());

        this.currentFilterValueList = this.availableFilter == null ? null : this.availableFilter.getValues();

        // Rows are built here while the block starts collapsed, so expand only has to show them.
        refreshFilterValues();

        refreshSearchVisibility();

        // collapse hides the search container whatever refreshSearchVisibility chose; expand works
        // it out again.
        collapse();

    }

    private void createHintForSearch() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // This space is a placeholder character that the ImageSpan draws as the icon. The second
        // space separates the icon from the hint text.
        ssb.append(" ");

        // Insert the icon
        Drawable      search = getContext().getDrawable(R.drawable.event_search_icon).mutate();
        // mutate gives this drawable its own state, so the tint does not change other uses of the
        // resource. The bounds are needed because ImageSpan sizes the icon from them.
        search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
        UIUtils.setDrawableTint(search, UIUtils.lighten(getResources().getColor(R.color.greyish_purple), 0.3d));
        ImageSpan is = new ImageSpan(search);

        // The span covers the last character so far, which is the placeholder space.
        ssb.setSpan(is, ssb.length()-1, ssb.length(), 0);
        ssb.append(" ");
        ssb.append(App.data.getTranslation().listFiltersSearchHint);
        this.searchEdit.setHint(ssb);
    }

    /**
     * Collections.sort is stable, so after the alphabetical pass the selected values move to the
     * front and both groups stay alphabetical. For example, Apple, Berry and Cherry with Cherry
     * selected become Cherry, Apple, Berry.
     */
    private void orderBasedOnSelectedValues(List<FilterValue> values) {
        Collection<FilterValue> selectedValues = null;
        if (this.availableFilter instanceof AvailableFilter) {
            selectedValues = App.data.getSelectedListFilterValues((AvailableFilter) this.availableFilter);
        } else {
            selectedValues = App.data.getSelectedListFacetValues((AvailableFilterFacet) this.availableFilter);
        }

        Collections.sort(values, new SelectedOnTopValueComparator(selectedValues));
    }

    private void orderAlphabetically(List<FilterValue> values) {
        // The comparison ignores case, so "apple" sorts before "Berry".
        values.sort((filterValue, t1) -> filterValue.getValue().compareToIgnoreCase(t1.getValue()));
    }

    public void refreshFilterValues() {
        // Views are removed first, so the early return for a null list leaves the container empty.
        itemsContainer.removeAllViews();

        if (this.currentFilterValueList == null) {
            return;
        }

        Collection<FilterValue> selectedValues = null;
        if (this.availableFilter instanceof AvailableFilter) {
            selectedValues = App.data.getSelectedListFilterValues((AvailableFilter) this.availableFilter);
        } else {
            selectedValues = App.data.getSelectedListFacetValues((AvailableFilterFacet) this.availableFilter);
        }

        orderAlphabetically(this.currentFilterValueList);
        orderBasedOnSelectedValues(this.currentFilterValueList);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        // For example, 1200 values build only the first 1000 sorted rows, which means selected
        // values are always among those shown.
        int filterValueCount = Math.min(MAX_FILTER_VALUES_VISIBLE, this.currentFilterValueList.size());

        for (int i = 0; i < filterValueCount; i++) {
            View itemView = inflater.inflate(R.layout.item_schedule_filter_value, null);
            final FilterValue filterValue = this.currentFilterValueList.get(i);
            // The tag ties the row to its FilterValue for onClick and for the check pass below.
            itemView.setTag(filterValue);
            itemView.setOnClickListener(this);

            CheckBox checkBox = itemView.findViewById(R.id.filter_value_checkbox);
            checkBox.setText(filterValue.getValue());
            FontContainer.setFont(App.latoRegular, checkBox);
            UIUtils.setCheckboxGlobalTint(checkBox);

            itemsContainer.addView(itemView);
        }

        // Iterate the view items and set the correct 'checked' state.
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View    itemView = itemsContainer.getChildAt(i);
            CheckBox checkBox = ((CheckBox)itemView.findViewById(R.id.filter_value_checkbox));
            FilterValue filterValue = (FilterValue) itemView.getTag();
            // With no selection collection, every box is unchecked.
            if (selectedValues == null) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(selectedValues.contains(filterValue));
            }
        }

        // For example, three selected values give "3 " followed by the translated "selected" text.
        // The count includes values hidden by search or by the cap.
        if ((selectedValues == null) || selectedValues.isEmpty()) {
            this.selectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        } else {
            this.selectionText.setText(selectedValues.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }

    }

    private String capitalizeFirstLetter(String text) {
        String temp = text.substring(0, 1).toUpperCase();
        temp += text.substring(1);
        return temp;
    }

    private void refreshSearchVisibility() {
        // This uses the full value list, not the search results, so the field stays visible while
        // typing narrows the rows.
        this.searchOuterContainer.setVisibility(this.availableFilter != null && this.availableFilter.getValues().size() > MAX_FILTER_VALUES_VISIBLE ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View view) {
        FilterValue filterValue = (FilterValue) view.getTag();
        CheckBox checkBox = view.findViewById(R.id.filter_value_checkbox);
        filterValue.getValue();

        // Tapping toggles the value in App.data. Any filter that is not an AvailableFilter is cast
        // to AvailableFilterFacet.
        if (this.availableFilter instanceof AvailableFilter) {
            if (App.data.hasListFilterValueSelected((AvailableFilter) this.availableFilter, filterValue)) {
                App.data.removeListFilterValue((AvailableFilter) this.availableFilter, filterValue);
            } else {
                App.data.addSelectedListFilterValue((AvailableFilter) this.availableFilter, filterValue);
            }
        } else {
            if (App.data.hasListFacetValueSelected((AvailableFilterFacet) this.availableFilter, filterValue)) {
                App.data.removeListFacetValue((AvailableFilterFacet) this.availableFilter, filterValue);
            } else {
                App.data.addSelectedListFilterFacets((AvailableFilterFacet) this.availableFilter, filterValue);
            }
        }

        // The refresh sorts again, so a newly selected value jumps to the top. The event is posted
        // only after the rows show the change.
        refreshFilterValues();

        EventBus.getDefault().post(new SelectedListFiltersChangedEvent());
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any non-empty text filters the list, and clearing the text restores the full list.
            if (charSequence.length() >= 1) {
                currentFilterValueList = doSearch(charSequence.toString());
            } else {
                currentFilterValueList = availableFilter.getValues();
            }
            refreshFilterValues();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        /**
         * Matches substrings ignoring case against the full value list, so "ber" matches both
         * "Berlin" and "Amber". Matches stay in source order until the refresh sorts them.
         */
        private List<FilterValue> doSearch(String searchText) {
            List<FilterValue> result = new ArrayList<>();

            for (FilterValue filterValue : availableFilter.getValues()) {
                if (filterValue.getValue().toLowerCase().contains(searchText.toLowerCase())) {
                    result.add(filterValue);
                }
            }

            return result;
        }
    }

    private void onHeaderClick() {
        // The container's visibility is the open state; no separate flag is kept.
        if (this.itemsContainer.getVisibility() == VISIBLE) {
            collapse();
        } else {
            // The scroll request is posted before the block opens.
            EventBus.getDefault().post(new ActionScrollToFilterBlock(this));
            expand();
        }
    }

    public void expand() {
        this.itemsContainer.setVisibility(VISIBLE);
        // Needed because collapse hid the search container unconditionally.
        refreshSearchVisibility();
        this.arrowIcon.setImageResource(R.drawable.arrow_down_icon);
    }

    public void collapse() {
        this.itemsContainer.setVisibility(GONE);
        this.searchOuterContainer.setVisibility(GONE);
        this.arrowIcon.setImageResource(R.drawable.arrow);
    }

    /**
     * Puts selected values before unselected ones and treats two values in the same group as
     * equal, so a stable sort keeps their earlier order.
     */
    private class SelectedOnTopValueComparator implements Comparator<FilterValue> {

        private Collection<FilterValue> selectedValues;

        public SelectedOnTopValueComparator(Collection<FilterValue> selectedValues) {
            this.selectedValues = selectedValues;
        }

        @Override
        public int compare(FilterValue filterValue, FilterValue t1) {
            // Both selected or Both non-selected -> same
            if ((selectedValues.contains(filterValue) && selectedValues.contains(t1))
                    || (!selectedValues.contains(filterValue) && (!selectedValues.contains(t1)))) {
                return 0;
            }
            if (selectedValues.contains(filterValue)) {
                return -1;
            }

            return 1;
        }
    }

    private void onFiltersClear(View view) {
        // setText("") fires SearchTextWatcher, which already restores the full list and refreshes.
        // The steps below repeat that after the selection is cleared so that the boxes uncheck.
        this.searchEdit.setText("");
        this.currentFilterValueList = availableFilter.getValues();
        App.data.clearSelectedListFilterValues(this.availableFilter);
        refreshFilterValues();
        EventBus.getDefault().post(new SearchForFilterValuesCancelledEvent());
    }

    private void onSearchClear(View view) {
        // Unlike onFiltersClear, this keeps the selected values and only drops the search.
        this.searchEdit.setText("");
        this.currentFilterValueList = availableFilter.getValues();
        refreshFilterValues();
        EventBus.getDefault().post(new SearchForFilterValuesCancelledEvent());
    }

    // -------------------------
    // Layout setup
    // -------------------------

    private void bindView(View view) {
        this.filterName = view.findViewById(R.id.filter_item_name);
        this.selectionText = view.findViewById(R.id.filter_item_selection_text);
        this.itemsContainer = view.findViewById(R.id.filter_items_container);
        this.searchEdit = view.findViewById(R.id.search_edit);
        this.searchOuterContainer = view.findViewById(R.id.search_outer_container);
        this.filtersClearButton = view.findViewById(R.id.filter_clear_button);
        this.arrowIcon = view.findViewById(R.id.filter_arrow_icon);

        View filterHeader = view.findViewById(R.id.filter_header);
        View clearSearchButton = view.findViewById(R.id.clear_search_button);

        // The header and the two clear buttons are wired here because only these lambdas use them.
        filterHeader.setOnClickListener(view1 -> onHeaderClick());
        this.filtersClearButton.setOnClickListener(view1 -> onFiltersClear(view1));
        clearSearchButton.setOnClickListener(view1 -> onSearchClear(view1));
    }
}
