/*
 * Lists sort options as checkboxes and stores the chosen one as the app-wide list sort key in
 * App.data. refreshSortValues rebuilds the whole list from the available filters, adding a Name
 * entry with a null key and, when the arguments request it, a Group entry at the top. Tapping a
 * row updates the key, redraws the list and posts a filters-changed event. The back and show
 * results buttons both post a sort action and then navigate back.
 */
package com.zenredor.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import at.intros.api.models.AvailableFilter;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionDoListSortEvent;
import com.zenredor.eventbus.filters.SelectedListFiltersChangedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SortFragment extends BaseFragmentNew implements View.OnClickListener {

    public static final String ARGS_IS_GROUP_SORTED = "ARGS_IS_GROUP_SORTED";
    public static final String SORTING_FICTIVE_KEY_FOR_GROUP = "key_temp_group";
    /**
     * Entry placed first in the list when group sorting is requested; selecting it stores it as
     * the sort key, since its key is not null.
     */
    public static AvailableFilter GROUP_FILTER = new AvailableFilter("id_temp_group", SORTING_FICTIVE_KEY_FOR_GROUP, "Group");

    private TextView title;
    private ViewGroup itemsContainer;
    private Button showResultsButton;

    /**
     * Set from ARGS_IS_GROUP_SORTED in initResources; false leaves the Group entry out.
     */
    private boolean isGroupSorted = false;

    @Override
    public void initResources(View rootView) {
        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, showResultsButton);

        // Must be read before refreshSortValues below, which uses it to decide whether to add the
        // Group entry.
        isGroupSorted = getArguments().getBoolean(ARGS_IS_GROUP_SORTED, false);
        title.setText(App.data.getTranslation().manageSort);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);

        refreshSortValues();
        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);
    }

    private void onBackClicked(View v) {
        // Both the toolbar back button and show results lead here, so leaving by either one posts
        // the sort action.
        EventBus.getDefault().post(new ActionDoListSortEvent());
        MainFragmentActivity.getInstance().onBackPressed();
    }

    public void refreshSortValues() {
        // Old rows are cleared because every call rebuilds the list from scratch, including after
        // each tap.
        itemsContainer.removeAllViews();
        List<AvailableFilter> sortValues = new ArrayList<>();
        sortValues.addAll(App.data.getAvailableFilters());
        // Inserting at index 0 twice gives the order Group, Name, then the available filters; with
        // filters A and B and group sorting on, the rows are Group, Name, A, B.
        sortValues.add(0, new AvailableFilter("id_temp_name", null, "Name"));
        if (isGroupSorted) {
            sortValues.add(0, GROUP_FILTER);
        }
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        for (AvailableFilter availableFilter : sortValues) {
            View view = layoutInflater.inflate(R.layout.item_schedule_filter_value, null);
            // The filter is kept on the row's tag so that onClick can tell which option was
            // tapped.
            view.setTag(availableFilter);
            view.setOnClickListener(this);
            CheckBox checkBox = view.findViewById(R.id.filter_value_checkbox);
            checkBox.setText(availableFilter.getSearchFilter());
            // A row is checked when it equals the selected key; with no key selected, every row
            // with a null key, such as Name, is checked instead, which makes Name the default.
            if (App.data.getSelectedListSortKey() != null && availableFilter.equals(App.data.getSelectedListSortKey())) {
                checkBox.setChecked(true);
            } else if (App.data.getSelectedListSortKey() == null && availableFilter.getSearchFilterKey() == null) {
                checkBox.setChecked(true);
            }
            FontContainer.setFont(App.latoRegular, checkBox);
            UIUtils.setCheckboxGlobalTint(checkBox);
            itemsContainer.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        AvailableFilter availableFilter = (AvailableFilter) v.getTag();
        CheckBox checkBox = v.findViewById(R.id.filter_value_checkbox);
        // A null-key row clears the selection rather than storing the filter, so a null sort key
        // stands for the Name option.
        if (availableFilter.getSearchFilterKey() == null) {
            App.data.setSelectedListSortKey(null);
        } else {
            App.data.setSelectedListSortKey(availableFilter);
        }
        // The list is redrawn first so the checkmarks match the new key before subscribers react
        // to the change event.
        refreshSortValues();
        EventBus.getDefault().post(new SelectedListFiltersChangedEvent());
    }

    @Override
    protected void bindView(View rootView) {
        title = rootView.findViewById(R.id.toolbar_title);
        itemsContainer = rootView.findViewById(R.id.sort_items_container);
        showResultsButton = rootView.findViewById(R.id.show_results_button);

        rootView.findViewById(R.id.toolbar_back_button).setOnClickListener(view -> onBackClicked(view));
        showResultsButton.setOnClickListener(view -> onBackClicked(view));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_sort_list;
    }

    @Override
    public void setFragment() {

    }
}
