/*
 * Shows the schedule filter screen, where the user ticks values in three collapsible sections
 * (track, location, date), and keeps the selection in App.data rather than in the fragment.
 * bindView looks up the views and wires the click handlers. initResources, which needs those
 * views, applies fonts and translations, builds one checkbox row per available value, syncs the
 * rows with the stored selection and sets each section's collapsed state. Every row tap changes
 * App.data first and then redraws all checkboxes, the selection labels and the clear button from
 * it, so the stored selection decides what is shown. Leaving through back or show results posts a
 * filter event before navigating back.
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
import com.zenredor.eventbus.action.ActionDoEventProgramFilterEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class EventFilterFragment extends BaseFragmentNew {

    public final static String ARGS_NAME = "ARGS_NAME";
    public final static String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";

    /**
     * Single shared instance handed out by getInstance; onDestroy clears it so the next call
     * builds a fresh fragment.
     */
    private static EventFilterFragment instance;

    private TextView title;
    private TextView filterTrackName, filterTrackSelectionText;
    private ViewGroup filterTrackValuesContainer;

    private TextView filterLocationName, filterLocationSelectionText;
    private ViewGroup filterLocationValuesContainer;

    private TextView filterDateName, filterDateSelectionText;
    private ViewGroup filterDateValuesContainer;

    private TextView clearFiltersButton;
    private Button showResultsButton;

    private ImageView arrowIconTrack, arrowIconLocation, arrowIconDate;


    /**
     * Creates the shared instance on the first call and returns the same object afterwards, until
     * onDestroy releases it.
     */
    public static EventFilterFragment getInstance() {
        if (instance == null) {
            instance = new EventFilterFragment();
        }
        return instance;
    }


    @Override
    public void initResources(View view) {
        // Every view used here is assigned only in bindView, so that must have run first or these
        // calls fail on null fields.
        FontContainer.setFont(App.latoBold,
                title,
                filterTrackName,
                filterTrackSelectionText,
                filterDateName,
                filterDateSelectionText,
                filterLocationName,
                filterLocationSelectionText,
                clearFiltersButton);

        title.setText(App.data.getTranslation().scheduleFilterScreenTitle);
        filterTrackName.setText(App.data.getTranslation().scheduleFilterScreenTrack);
        filterTrackSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);

        filterLocationName.setText(App.data.getTranslation().scheduleFilterScreenLocation);
        filterLocationSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);

        filterDateName.setText(App.data.getTranslation().scheduleFilterScreenDate);
        filterDateSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);

        clearFiltersButton.setText(App.data.getTranslation().scheduleFilterScreenClear);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);

        UIUtils.setCompoundDrawablesGlobalTint(clearFiltersButton);
        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);

        // The rows must exist before refreshSelectedFilters runs, because it reads the checkboxes
        // back from the containers. It then overwrites the "any" labels set above with counts for
        // any category that already has a selection.
        populateFilterValues();
        refreshSelectedFilters();
        refreshClearButton();

        //toggle each section once to set its initial state
        onTrackClick();
        // Like the track toggle before it, each call inverts the visibility the layout declares,
        // so the layout decides whether a section starts open or closed, and the arrow icon
        // follows.
        onLocationClick();
        onDateClick();
    }


    /**
     * Builds one checkbox row per value from App.data for each category. It expects the map to
     * hold a set under each of "track", "location" and "date". Rows are added in each set's
     * iteration order, and the containers are appended to, not cleared, so this runs once per
     * view.
     */
    private void populateFilterValues() {
        Map<String, Set<String>> filterValues = App.data.getEventProgramFilterValues();

        Set<String> tracks = filterValues.get("track");
        Set<String> locations = filterValues.get("location");
        Set<String> dates = filterValues.get("date");

        LayoutInflater inf = LayoutInflater.from(getContext());

        for (String track : tracks) {
            View v = inf.inflate(R.layout.item_schedule_filter_value, null);
            // The tag carries the category key that filterClickListener reads, and the checkbox
            // text doubles as the value, so the shown label must equal the stored value for
            // App.data lookups to match.
            v.setTag("track");
            v.setOnClickListener(filterClickListener);
            CheckBox cb = v.findViewById(R.id.filter_value_checkbox);
            cb.setText(track);
            FontContainer.setFont(App.latoRegular, cb);
            // Track boxes take a per-track color from App.data; the location and date rows below
            // use the global tint instead.
            UIUtils.setCheckboxTint(cb, App.data.getTrackColor(track));
            filterTrackValuesContainer.addView(v);
        }

        for (String location : locations) {
            View v = inf.inflate(R.layout.item_schedule_filter_value, null);
            v.setTag("location");
            v.setOnClickListener(filterClickListener);
            CheckBox cb = v.findViewById(R.id.filter_value_checkbox);
            cb.setText(location);
            FontContainer.setFont(App.latoRegular, cb);
            UIUtils.setCheckboxGlobalTint(cb);
            filterLocationValuesContainer.addView(v);
        }

        for (String date : dates) {
            View v = inf.inflate(R.layout.item_schedule_filter_value, null);
            v.setTag("date");
            v.setOnClickListener(filterClickListener);
            CheckBox cb = v.findViewById(R.id.filter_value_checkbox);
            cb.setText(date);
            FontContainer.setFont(App.latoRegular, cb);
            UIUtils.setCheckboxGlobalTint(cb);
            filterDateValuesContainer.addView(v);
        }
    }


    /**
     * The filter event is posted before the back navigation; both the toolbar back button and show
     * results route here.
     */
    private void onBackClicked(View view) {
        EventBus.getDefault().post(new ActionDoEventProgramFilterEvent());
        MainFragmentActivity.getInstance().onBackPressed();
    }


    /**
     * Resets every checkbox and the three summary labels from App.data's selection map. A missing
     * (null) set unchecks every row of that category, and membership is matched on the checkbox
     * text. For example, with selected tracks {"Design", "Dev"} those two rows are checked and the
     * label reads "2 " followed by the translated selected word. With a null or empty set the
     * label falls back to the "any" translation.
     */
    private void refreshSelectedFilters() {
        Map<String, Set<String>> selectedFilters = App.data.getSelectedEventFilterValues();

        //tracks
        Set<String> tracks = selectedFilters.get("track");
        for (int i = 0; i < filterTrackValuesContainer.getChildCount(); i++) {
            View child = filterTrackValuesContainer.getChildAt(i);
            CheckBox cb = child.findViewById(R.id.filter_value_checkbox);
            String filterValue = cb.getText().toString();

            if (tracks == null) {
                cb.setChecked(false);
            }
            else {
                cb.setChecked(tracks.contains(filterValue));
            }
        }

        if (tracks != null && !tracks.isEmpty()) {
            filterTrackSelectionText.setText(tracks.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }
        else {
            filterTrackSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        }

        //locations
        Set<String> locations = selectedFilters.get("location");
        // Same pass as for tracks, over the location rows and the "location" set.
        for (int i = 0; i < filterLocationValuesContainer.getChildCount(); i++) {
            View child = filterLocationValuesContainer.getChildAt(i);
            CheckBox cb = child.findViewById(R.id.filter_value_checkbox);
            String filterValue = cb.getText().toString();

            if (locations == null) {
                cb.setChecked(false);
            }
            else {
                cb.setChecked(locations.contains(filterValue));
            }
        }

        if (locations != null && !locations.isEmpty()) {
            filterLocationSelectionText.setText(locations.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }
        else {
            filterLocationSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        }

        //dates
        Set<String> dates = selectedFilters.get("date");
        // Same pass again for the date rows and the "date" set.
        for (int i = 0; i < filterDateValuesContainer.getChildCount(); i++) {
            View child = filterDateValuesContainer.getChildAt(i);
            CheckBox cb = child.findViewById(R.id.filter_value_checkbox);
            String filterValue = cb.getText().toString();

            if (dates == null) {
                cb.setChecked(false);
            }
            else {
                cb.setChecked(dates.contains(filterValue));
            }
        }

        if (dates != null && !dates.isEmpty()) {
            filterDateSelectionText.setText(dates.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }
        else {
            filterDateSelectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        }

    }


    /**
     * Shared by every value row. The category comes from the row's tag and the value from its
     * checkbox text. The value is added to App.data when absent and removed when present, so a
     * second tap on the same row undoes the first. The checkbox is not set here:
     * refreshSelectedFilters derives its checked state from App.data, and the clear button is
     * updated after it.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String filterName = (String) v.getTag();
            CheckBox cb = v.findViewById(R.id.filter_value_checkbox);
            String filterValue = cb.getText().toString();

            if (App.data.hasFilterValueSelected(filterName, filterValue)) {
                App.data.removeFilterValue(filterName, filterValue);
            }
            else {
                App.data.addSelectedFilterValue(filterName, filterValue);
            }

            refreshSelectedFilters();
            refreshClearButton();
        }
    };


    /**
     * Empties the whole selection in App.data, then redraws so every box unchecks, each label
     * shows "any" and the clear button hides.
     */
    private void onClearFiltersClick() {
        App.data.clearAllFilterValues();
        refreshSelectedFilters();
        refreshClearButton();
    }


    /**
     * Opens or closes the track list on each header tap; the down icon shows while it is open and
     * the plain arrow while it is hidden. GONE means the closed list takes no layout space.
     */
    private void onTrackClick() {
        if(filterTrackValuesContainer.getVisibility() == View.VISIBLE) {
            filterTrackValuesContainer.setVisibility(View.GONE);
            arrowIconTrack.setImageResource(R.drawable.arrow);
        }
        else {
            filterTrackValuesContainer.setVisibility(View.VISIBLE);
            arrowIconTrack.setImageResource(R.drawable.arrow_down_icon);
        }
    }


    /**
     * Same toggle as onTrackClick, for the location section.
     */
    private void onLocationClick() {
        if(filterLocationValuesContainer.getVisibility() == View.VISIBLE) {
            filterLocationValuesContainer.setVisibility(View.GONE);
            arrowIconLocation.setImageResource(R.drawable.arrow);
        }
        else {
            filterLocationValuesContainer.setVisibility(View.VISIBLE);
            arrowIconLocation.setImageResource(R.drawable.arrow_down_icon);
        }
    }


    /**
     * Same toggle as onTrackClick, for the date section.
     */
    private void onDateClick() {
        if(filterDateValuesContainer.getVisibility() == View.VISIBLE) {
            filterDateValuesContainer.setVisibility(View.GONE);
            arrowIconDate.setImageResource(R.drawable.arrow);
        }
        else {
            filterDateValuesContainer.setVisibility(View.VISIBLE);
            arrowIconDate.setImageResource(R.drawable.arrow_down_icon);
        }
    }


    /**
     * Shown only while App.data reports a selected value in some category; GONE removes it from
     * the layout otherwise.
     */
    private void refreshClearButton() {
        clearFiltersButton.setVisibility(App.data.isAnyFilterValuesSelected() ? View.VISIBLE : View.GONE);
    }


    /**
     * Looks up the views in the inflated layout and binds the handlers. Show results and the
     * toolbar back button share onBackClicked, and each section header toggles its own list.
     */
    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        filterTrackName = view.findViewById(R.id.filter_item_name_track);
        filterTrackSelectionText = view.findViewById(R.id.filter_item_track_selection_text);
        filterTrackValuesContainer = view.findViewById(R.id.filter_values_track_container);

        filterLocationName = view.findViewById(R.id.filter_item_name_location);
        filterLocationSelectionText = view.findViewById(R.id.filter_item_location_selection_text);
        filterLocationValuesContainer = view.findViewById(R.id.filter_values_location_container);

        filterDateName = view.findViewById(R.id.filter_item_name_date);
        filterDateSelectionText = view.findViewById(R.id.filter_item_date_selection_text);
        clearFiltersButton = view.findViewById(R.id.clear_filters_button);
        filterDateValuesContainer = view.findViewById(R.id.filter_values_date_container);

        showResultsButton = view.findViewById(R.id.show_results_button);

        arrowIconTrack = view.findViewById(R.id.filter_track_arrow_icon);
        arrowIconLocation = view.findViewById(R.id.filter_location_arrow_icon);
        arrowIconDate = view.findViewById(R.id.filter_date_arrow_icon);

        View toolbarBackButton = view.findViewById(R.id.toolbar_back_button);
        View filterTrackHeader = view.findViewById(R.id.filter_track_header);
        View filterLocationHeader = view.findViewById(R.id.filter_location_header);
        View filterDateHeader = view.findViewById(R.id.filter_date_header);

        toolbarBackButton.setOnClickListener(v -> onBackClicked(v));
        showResultsButton.setOnClickListener(v -> onBackClicked(v));
        clearFiltersButton.setOnClickListener(v -> onClearFiltersClick());
        filterTrackHeader.setOnClickListener(v -> onTrackClick());
        filterLocationHeader.setOnClickListener(v -> onLocationClick());
        filterDateHeader.setOnClickListener(v -> onDateClick());
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_event_filter;
    }

    @Override
    public void setFragment(){

    }

    /**
     * Clears the static reference only when it still points at this object, so the teardown of an
     * older fragment cannot drop a newer instance created by getInstance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

}
