/*
 * Shows the schedule filter screen: two collapsible groups of check boxes, meeting status and
 * date, built from the values App.data offers. The selection itself lives in App.data, keyed by
 * "status" or "date"; clicks change it there, and refreshSelectedFilters then redraws every check
 * box and summary label from that state. Leaving by the back button or the results button posts
 * ActionDoScheduleFilterEvent so that listeners can apply the selection.
 */
package com.zenredor.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionDoScheduleFilterEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.model.Translation;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class ScheduleFilterFragment extends BaseFragmentNew {

    public static final String ARGS_NAME = "ARGS_NAME";
    public static final String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";

    /**
     * Returned by getInstance; created on the first call and reused afterwards.
     */
    private static ScheduleFilterFragment instance;

    private TextView title;
    private TextView filterStatusName;
    private TextView filterStatusSelectionText;
    private ViewGroup filterStatusValuesContainer;
    private TextView filterDateName;
    private TextView filterDateSelectionText;
    private TextView clearFiltersButton;
    private ViewGroup filterDateValuesContainer;
    private Button showResultsButton;
    private ImageView arrowIconStatus;
    private ImageView arrowIconDate;

    public static ScheduleFilterFragment getInstance() {
        if (instance == null) {
            instance = new ScheduleFilterFragment();
        }
        return instance;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_schedule_filter;
    }

    @Override
    public void setFragment() {
    }

    @Override
    public void initResources(View rootView) {
        // Fields are assigned in bindView, which must have run before this method.
        FontContainer.setFont(App.latoBold, title, filterStatusName, filterStatusSelectionText, filterDateName, filterDateSelectionText, clearFiltersButton);

        title.setText(App.data.getTranslation().scheduleFilterScreenTitle);
        filterStatusName.setText(App.data.getTranslation().getString(Translation.MEETING_STATUS));
        filterStatusSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        filterDateName.setText(App.data.getTranslation().scheduleFilterScreenDate);
        filterDateSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        clearFiltersButton.setText(App.data.getTranslation().scheduleFilterScreenClear);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);

        UIUtils.setCompoundDrawablesGlobalTint(clearFiltersButton);
        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);

        // Rows must exist before refreshSelectedFilters runs, since it walks the containers'
        // children to set their check boxes.
        populateFilterValues();
        refreshSelectedFilters();
        refreshClearButton();
        // Each call toggles, so calling them once flips both groups from their layout visibility
        // and sets the matching arrow.
        onStatusClick();
        onDateClick();
    }

    private void populateFilterValues() {
        // Both "status" and "date" keys are expected, because the loops below iterate these sets
        // without a null check.
        Map<String, Set<String>> filterValues = App.data.getScheduleFilterValues();
        Set<String> filterStatusValues = filterValues.get("status");
        Set<String> filterDateValues = filterValues.get("date");
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View v;

        for (String value : filterStatusValues) {
            v = inflater.inflate(R.layout.item_schedule_filter_value, null);
            // The row tag holds the group key and the checkbox tag holds the raw value;
            // filterClickListener reads both to know which set to change.
            v.setTag("status");
            v.setOnClickListener(filterClickListener);

            CheckBox checkBox = v.findViewById(R.id.filter_value_checkbox);
            // Status labels are translated through resolveStatusName, and the box is tinted with
            // the colour App.data gives for that status value.
            checkBox.setText(resolveStatusName(value));
            checkBox.setTag(value);
            FontContainer.setFont(App.latoRegular, checkBox);
            UIUtils.setCheckboxTint(checkBox, App.data.getTrackColor(value));

            filterStatusValuesContainer.addView(v);
        }

        for (String value : filterDateValues) {
            v = inflater.inflate(R.layout.item_schedule_filter_value, null);
            v.setTag("date");
            v.setOnClickListener(filterClickListener);

            CheckBox checkBox = v.findViewById(R.id.filter_value_checkbox);
            // Date rows show the raw value as their text, which refreshSelectedFilters relies on
            // when matching them.
            checkBox.setText(value);
            checkBox.setTag(value);
            FontContainer.setFont(App.latoRegular, checkBox);
            UIUtils.setCheckboxGlobalTint(checkBox);

            filterDateValuesContainer.addView(v);
        }
    }

    /**
     * Handles a click on any row. It never sets the checkbox directly; it toggles the value in
     * App.data and then redraws from there. Example: tapping an unchecked "accepted" row adds
     * ("status", "accepted"), after which that box is checked, the status summary reads 1 followed
     * by the selected text, and the clear button appears.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String groupKey = (String) v.getTag();
            String value = (String) v.findViewById(R.id.filter_value_checkbox).getTag();
            if (App.data.hasScheduleFilterValueSelected(groupKey, value)) {
                App.data.removeScheduleFilterValue(groupKey, value);
            } else {
                App.data.addSelectedScheuleFilterValue(groupKey, value);
            }

            refreshSelectedFilters();
            refreshClearButton();
        }
    };

    /**
     * Maps the raw codes "pending", "awaiting response" and "accepted" to translated labels; any
     * other code gets the awaiting-response label, e.g. "declined" would show that text.
     */
    private String resolveStatusName(String statusName) {
        String resolvedName;
        switch (statusName) {
            case "pending":
                resolvedName = App.data.getTranslation().meetingsPending;
                break;

            case "awaiting response":
                resolvedName = App.data.getTranslation().awaitingResponseText;
                break;

            case "accepted":
                resolvedName = App.data.getTranslation().meetingsScheduled;
                break;

            default:
                resolvedName = App.data.getTranslation().awaitingResponseText;
                break;
        }
        return resolvedName;
    }

    private void onBackClicked(View v) {
        // Posts the filter event and then goes back; the results button uses this same handler, so
        // both ways out post the event.
        EventBus.getDefault().post(new ActionDoScheduleFilterEvent());
        MainFragmentActivity.getInstance().onBackPressed();
    }

    /**
     * Derives every check box and summary label from App.data's selection. A missing set for a
     * group unchecks all its boxes and shows the "any" text; an empty set also shows "any".
     * Otherwise the summary is the set size plus the selected text, e.g. "2 " followed by that
     * text for two chosen dates.
     */
    private void refreshSelectedFilters() {
        Map<String, Set<String>> selectedValues = App.data.getSelectedScheduleFilterValues();
        Set<String> statusSelectedValues = selectedValues.get("status");
        CheckBox checkBox;
        String value;
        for (int i = 0; i < filterStatusValuesContainer.getChildCount(); i++) {
            checkBox = filterStatusValuesContainer.getChildAt(i).findViewById(R.id.filter_value_checkbox);
            // Status boxes are matched by tag, since their visible text is a translation and not
            // the stored value.
            value = (String) checkBox.getTag();
            if (statusSelectedValues == null) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(statusSelectedValues.contains(value));
            }
        }

        if (statusSelectedValues == null || statusSelectedValues.isEmpty()) {
            filterStatusSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        } else {
            filterStatusSelectionText.setText(statusSelectedValues.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }

        Set<String> dateSelectedValues = selectedValues.get("date");

        for (int i = 0; i < filterDateValuesContainer.getChildCount(); i++) {
            checkBox = filterDateValuesContainer.getChildAt(i).findViewById(R.id.filter_value_checkbox);
            // Date boxes are matched by text, which populateFilterValues set to the raw value.
            value = checkBox.getText().toString();
            if (dateSelectedValues == null) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(dateSelectedValues.contains(value));
            }
        }


        if (dateSelectedValues == null || dateSelectedValues.isEmpty()) {
            filterDateSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        } else {
            filterDateSelectionText.setText(dateSelectedValues.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }
    }

    /**
     * Empties every group in App.data, then redraws, which unchecks all boxes, resets both
     * summaries to "any" and hides the clear button.
     */
    private void onClearFiltersClick() {
        App.data.clearAllScheduleFilterValues();
        refreshSelectedFilters();
        refreshClearButton();
    }

    /**
     * Collapses the status group if it is shown and expands it otherwise, swapping the arrow to
     * match; onDateClick does the same for dates.
     */
    private void onStatusClick() {
        if (filterStatusValuesContainer.getVisibility() == View.VISIBLE) {
            filterStatusValuesContainer.setVisibility(View.GONE);
            arrowIconStatus.setImageResource(R.drawable.arrow);
        } else {
            filterStatusValuesContainer.setVisibility(View.VISIBLE);
            arrowIconStatus.setImageResource(R.drawable.arrow_down_icon);
        }
    }

    private void onDateClick() {
        if (filterDateValuesContainer.getVisibility() == View.VISIBLE) {
            filterDateValuesContainer.setVisibility(View.GONE);
            arrowIconDate.setImageResource(R.drawable.arrow);
        } else {
            filterDateValuesContainer.setVisibility(View.VISIBLE);
            arrowIconDate.setImageResource(R.drawable.arrow_down_icon);
        }
    }

    private void refreshClearButton() {
        // Shown only while at least one value is selected in any group.
        clearFiltersButton.setVisibility(App.data.isAnyScheduleFilterValuesSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * Assigns every field that initResources uses and wires the two headers, the clear button and
     * both exit buttons.
     */
    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        filterStatusName = view.findViewById(R.id.filter_item_name_status);
        filterStatusSelectionText = view.findViewById(R.id.filter_item_status_selection_text);
        filterStatusValuesContainer = view.findViewById(R.id.filter_values_status_container);
        filterDateName = view.findViewById(R.id.filter_item_name_date);
        filterDateSelectionText = view.findViewById(R.id.filter_item_date_selection_text);
        clearFiltersButton = view.findViewById(R.id.clear_filters_button);
        filterDateValuesContainer = view.findViewById(R.id.filter_values_date_container);
        showResultsButton = view.findViewById(R.id.show_results_button);
        arrowIconStatus = view.findViewById(R.id.filter_status_arrow_icon);
        arrowIconDate = view.findViewById(R.id.filter_date_arrow_icon);

        final View backButton = view.findViewById(R.id.toolbar_back_button);
        final View filterHeaderStatus = view.findViewById(R.id.filter_status_header);
        final View filterHeaderDate = view.findViewById(R.id.filter_date_header);

        backButton.setOnClickListener(v -> onBackClicked(v));
        showResultsButton.setOnClickListener(v -> onBackClicked(v));
        clearFiltersButton.setOnClickListener(v -> onClearFiltersClick());
        filterHeaderStatus.setOnClickListener(v -> onStatusClick());
        filterHeaderDate.setOnClickListener(v -> onDateClick());
    }
}
