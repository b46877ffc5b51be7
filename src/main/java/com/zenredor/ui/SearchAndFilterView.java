/*
 * A two-face search and filter bar: one face holds the search, filters and sort or clear-filters
 * controls, and the other holds the search field with its cancel and clear buttons. Taps are
 * passed to an optional SearchAndFilterListener, and typed queries are posted to the default
 * EventBus as an event type picked by the current FILTER_TYPE. refreshFilterUI reads the filter
 * counts and sort key from App.data at call time and keeps no copy, so it has to be called again
 * whenever those change. setFilterType rebuilds the search hint for the new type.
 */
package com.zenredor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionEventProgramSearchEvent;
import com.zenredor.eventbus.action.ActionHideKeyboard;
import com.zenredor.eventbus.action.ActionListSearchEvent;
import com.zenredor.eventbus.action.ActionScheduleSearchEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import org.greenrobot.eventbus.EventBus;

public class SearchAndFilterView extends ViewSwitcher implements TextView.OnEditorActionListener {

    /**
     * Member variables.
     */
    private TextView scheduleButtonSearch, scheduleSearchEdit, clearFiltersButton, filterValuesCount, scheduleButtonSearchCancel, scheduleButtonFilters, sortButton;
    private ImageButton clearSearchTextButton;
    private ImageView sortButtonIcon;
    private ProgressBar progressBar;
    /**
     * In topViewSwitcher, child 0 is the button face and child 1 the search face. In
     * viewSwitcherSearchClearFilters, child 1 is shown while any filter is selected and child 0
     * otherwise.
     */
    private ViewSwitcher topViewSwitcher, viewSwitcherSearchClearFilters;
    private SearchAndFilterListener searchAndFilterListener;
    /**
     * Defaults to EVENTS. It decides which App.data count refreshFilterUI reads, which hint text
     * createHintForSearch shows and which event a typed search posts.
     */
    private FILTER_TYPE filterType = FILTER_TYPE.EVENTS;
    private boolean canBeGroupSorted = false;

    public enum FILTER_TYPE {LISTS, EVENTS, SCHEDULE}

    /**
     * Constructors.
     */
    public SearchAndFilterView(Context context) {
        super(context);
        init();
    }

    public SearchAndFilterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public interface SearchAndFilterListener {
        void onSearchClick();

        void onSearchCancel();

        void onFiltersClick();

        void onSortClick();

        void onClearFilters();
    }

    /**
     * Reads the count for the current type. For example, 3 selected event filters show a badge
     * reading 3, tinted with the global color, and switch to child 1. A count of 0 hides the badge
     * and goes back to child 0.
     */
    public void refreshFilterUI() {
        int totalSelectedFiltersCount = 0;

        switch (filterType) {
            case LISTS:
                totalSelectedFiltersCount = App.data.getTotalSelectedListFiltersCount();
                break;
            case EVENTS:
                totalSelectedFiltersCount = App.data.getSelectedFilterValuesCount();
                break;
            case SCHEDULE:
                totalSelectedFiltersCount = App.data.getSelectedScheduleFilterValuesCount();
                break;
        }

        if (totalSelectedFiltersCount == 0) {
            filterValuesCount.setVisibility(View.GONE);
            viewSwitcherSearchClearFilters.setDisplayedChild(0);
        } else {
            filterValuesCount.setText(String.valueOf(totalSelectedFiltersCount));
            filterValuesCount.setVisibility(VISIBLE);
            UIUtils.setBackgroundDrawableGlobalTint(filterValuesCount);
            viewSwitcherSearchClearFilters.setDisplayedChild(1);
        }

        // Events and schedule show the clear-filters switcher instead of the sort button
        if (filterType == FILTER_TYPE.EVENTS || filterType == FILTER_TYPE.SCHEDULE) {
            sortButton.setVisibility(View.GONE);
            sortButtonIcon.setVisibility(View.GONE);

            viewSwitcherSearchClearFilters.setVisibility(VISIBLE);
        } else {
            sortButton.setVisibility(VISIBLE);
            sortButtonIcon.setVisibility(View.VISIBLE);

            viewSwitcherSearchClearFilters.setVisibility(View.GONE);
        }

        // The sort label is set for every type, even while the sort button is hidden. With no
        // selected key it falls back to a fixed Name, giving for example "Sort by: Name" when
        // utilSortBy is "Sort by".
        if (App.data.getSelectedListSortKey() != null) {
            sortButton.setText(App.data.getTranslation().utilSortBy + ": " + App.data.getSelectedListSortKey().getName());
        } else {
            sortButton.setText(App.data.getTranslation().utilSortBy + ": Name");
        }

    }

    /**
     * Both constructors run this to inflate the layout into this view, bind the children, then
     * apply labels, fonts and tints from App.data and Properties. Those must be ready before the
     * view is created.
     */
    private void init() {
        inflate(getContext(), R.layout.layout_search_and_filter_view, this);
        bindView(this);

        scheduleButtonFilters.setText(App.data.getTranslation().scheduleButtonFilters);
        scheduleButtonSearch.setText(App.data.getTranslation().scheduleButtonSearch);
        scheduleButtonSearchCancel.setText(App.data.getTranslation().utilCancel);
        clearFiltersButton.setText(App.data.getTranslation().scheduleClearFilters);
        // This bare label is replaced by the "label: key" form on the first refreshFilterUI call.
        sortButton.setText(App.data.getTranslation().utilSortBy);

        FontContainer.setFont(App.latoBold, scheduleButtonFilters, scheduleButtonSearch, clearFiltersButton);

        UIUtils.setCompoundDrawablesGlobalTint(sortButton);
        UIUtils.setCompoundDrawablesGlobalTint(scheduleButtonFilters);
        UIUtils.setCompoundDrawablesGlobalTint(scheduleButtonSearch);
        UIUtils.setImageTint(sortButtonIcon, Properties.getInstance().getGlobalColor());

        // Built here for the default EVENTS type; setFilterType rebuilds it for any other type.
        createHintForSearch();

        scheduleSearchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus sets left alignment, and only onSearchCancel sets it back to center, so
                // the field stays left-aligned after a text clear.
                if (hasFocus) {
                    scheduleSearchEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                }
            }
        });

        scheduleSearchEdit.addTextChangedListener(new SearchTextWatcher());
        // The keyboard search action goes to onEditorAction, which posts a list search at once
        // whatever the filter type.
        scheduleSearchEdit.setOnEditorActionListener(this);
    }

    private void bindView(View view) {
        scheduleButtonSearch = view.findViewById(R.id.schedule_button_search);
        scheduleButtonSearchCancel = view.findViewById(R.id.schedule_search_cancel_button);
        scheduleButtonFilters = view.findViewById(R.id.schedule_button_filters);
        scheduleSearchEdit = view.findViewById(R.id.schedule_search_edit);
        topViewSwitcher = view.findViewById(R.id.top_view_switcher);
        clearSearchTextButton = view.findViewById(R.id.schedule_clear_search);
        filterValuesCount = view.findViewById(R.id.filter_value_count);
        viewSwitcherSearchClearFilters = view.findViewById(R.id.view_switcher_search_clear_filters);
        clearFiltersButton = view.findViewById(R.id.schedule_button_clear_filters);
        sortButton = view.findViewById(R.id.sort_button);
        sortButtonIcon = view.findViewById(R.id.sort_button_icon);
        progressBar = view.findViewById(R.id.progress);

        View searchContainer = view.findViewById(R.id.schedule_button_search_container);
        View filtersContainer = view.findViewById(R.id.schedule_button_filters_container);
        View sortContainer = view.findViewById(R.id.sort_button_container);
        // Clicks are set on the container views rather than on the inner labels.
        searchContainer.setOnClickListener(v -> onSearchClick(v));
        clearSearchTextButton.setOnClickListener(v -> onSearchTextClear(v));
        scheduleButtonSearchCancel.setOnClickListener(v -> onSearchCancel(v));
        filtersContainer.setOnClickListener(v -> onFiltersClick(v));
        sortContainer.setOnClickListener(v -> onSortClick(v));
        clearFiltersButton.setOnClickListener(v -> onClearFilters());
    }

    /**
     * The hint is one space carrying an ImageSpan of the search icon, a second space, then the
     * hint text for the current type, so the icon sits before the words.
     */
    private void createHintForSearch() {
        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append(" ");

        // mutate() gives this drawable its own state, so the tint below does not change other
        // drawables loaded from the same resource.
        Drawable d = getContext().getDrawable(R.drawable.event_search_icon).mutate();
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        UIUtils.setDrawableTint(d, UIUtils.lighten(getResources().getColor(R.color.greyish_purple), 0.30d));
        // The span covers only the first space, which is the last character at this point, so that
        // space is drawn as the icon.
        sp.setSpan(new ImageSpan(d), sp.length() - 1, sp.length(), 0);
        sp.append(" ");

        switch (filterType) {
            case LISTS:
                sp.append(App.data.getTranslation().listFiltersSearchHintGeneric);
                break;
            case EVENTS:
                sp.append(App.data.getTranslation().scheduleSearchHint);
                break;
            case SCHEDULE:
                sp.append(App.data.getTranslation().scheduleMyScheduleSearchHint);
                break;
        }

        scheduleSearchEdit.setHint(sp);
    }

    /**
     * Shows the search face, focuses the field and asks for the soft keyboard. SHOW_IMPLICIT marks
     * the request as not made explicitly by the user.
     */
    private void onSearchClick(View view) {
        topViewSwitcher.setDisplayedChild(1);
        scheduleSearchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(scheduleSearchEdit, InputMethodManager.SHOW_IMPLICIT);

        if (searchAndFilterListener != null) {
            searchAndFilterListener.onSearchClick();
        }
    }

    /**
     * Unlike onSearchCancel, this keeps the search face open. It still posts a null search and
     * reports onSearchCancel to the listener.
     */
    private void onSearchTextClear(View view) {
        // Empty text fires the watcher, which removes any pending list search and hides this clear
        // button.
        scheduleSearchEdit.setText("");
        // The null query is posted as ActionEventProgramSearchEvent whatever the filter type is.
        EventBus.getDefault().post(new ActionEventProgramSearchEvent(null));

        if (searchAndFilterListener != null) {
            searchAndFilterListener.onSearchCancel();
        }
    }

    /**
     * Goes back to the button face and centers the field for the next time search opens.
     */
    private void onSearchCancel(View view) {
        scheduleSearchEdit.setGravity(Gravity.CENTER);
        topViewSwitcher.setDisplayedChild(0);
        EventBus.getDefault().post(new ActionEventProgramSearchEvent(null));

        // clear search
        scheduleSearchEdit.setText("");

        if (searchAndFilterListener != null) {
            searchAndFilterListener.onSearchCancel();
        }
    }

    private void onFiltersClick(View view) {
        if (searchAndFilterListener != null) {
            searchAndFilterListener.onFiltersClick();
        }
    }

    private void onSortClick(View view) {
        if (searchAndFilterListener != null) {
            searchAndFilterListener.onSortClick();
        }
    }

    /**
     * The listener runs first, so any selections it resets in App.data are seen when
     * refreshFilterUI recounts them; in the other order the badge would keep the old count.
     */
    private void onClearFilters() {
        if (searchAndFilterListener != null) {
            searchAndFilterListener.onClearFilters();
        }

        refreshFilterUI();
        EventBus.getDefault().post(new ActionEventProgramSearchEvent(null));
    }


    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void setSearchAndFilterListener(SearchAndFilterListener filterListener) {
        this.searchAndFilterListener = filterListener;
    }

    /**
     * Only the hint is rebuilt here. The badge and the sort or clear-filters visibility keep the
     * old type until refreshFilterUI is called.
     */
    public void setFilterType(FILTER_TYPE type) {
        this.filterType = type;
        createHintForSearch();
    }

    public String getSearchText() {
        return scheduleSearchEdit.getText().toString();
    }

    /**
     * True for any non-empty text, even one or two characters that never started a search.
     */
    public boolean hasSearchText() {
        return !TextUtils.isEmpty(scheduleSearchEdit.getText().toString());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; returning false for any other action leaves it to
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            EventBus.getDefault().post(new ActionHideKeyboard());
            EventBus.getDefault().post(new ActionListSearchEvent((v.getText().toString())));
            return true;
        }

        return false;
    }

    public boolean isCanBeGroupSorted() {
        return canBeGroupSorted;
    }

    public void setCanBeGroupSorted(boolean canBeGroupSorted) {
        this.canBeGroupSorted = canBeGroupSorted;
    }

    /**
     * Keeps the one pending list search, so each change can remove the one queued before it.
     */
    private class SearchTextWatcher implements TextWatcher {

        private Runnable listSearch;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Searches fire only from three characters up, so "ab" posts nothing and the last
            // results stay shown until the text is cleared. A list search waits 1000 ms after the
            // last change.
            removeCallbacks(listSearch);
            if (s.length() >= 3) {
                doSearch(s.toString());
            }

            // The clear button follows any non-empty text, including lengths below the search
            // threshold.
            clearSearchTextButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Only LISTS is delayed. For example, typing "abcd" quickly queues a search for "abc"; the
         * next change removes it and queues "abcd", which posts 1000 ms later. EVENTS and SCHEDULE
         * post on each change of three or more characters.
         */
        private void doSearch(String text) {
            switch (filterType) {
                case LISTS:
                    listSearch = () -> EventBus.getDefault().post(new ActionListSearchEvent(text));
                    postDelayed(listSearch, 1000);
                    break;
                case EVENTS:
                    EventBus.getDefault().post(new ActionEventProgramSearchEvent(text));
                    break;
                case SCHEDULE:
                    EventBus.getDefault().post(new ActionScheduleSearchEvent(text));
                    break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    }

}
