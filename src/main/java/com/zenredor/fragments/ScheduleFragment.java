/*
 * Shows a two-tab schedule screen whose buttons flip a ViewSwitcher between child 0 (my schedule)
 * and child 1 (event program). retrieveData reads the starting tab and the hide flags from the
 * arguments bundle, bindView looks up the views and wires the clicks, and initResources applies
 * texts, fonts, colors, visibility and the starting tab. EventBus subscribers hide or restore the
 * event program tab and can force it open. defaultTabToOpen also serves as the remembered current
 * tab, so the same choice is reapplied when the tab comes back.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.ViewSwitcher;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.EventProgramAvailableEvent;
import com.zenredor.eventbus.NoEventProgramEvent;
import com.zenredor.eventbus.action.ActionOpenEventProgramEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;

public class ScheduleFragment extends BaseFragmentNew {

    public static final String ARGS_HIDE_TABS = "ARGS_HIDE_TABS";
    public static final String ARGS_DEFAULT_TAB_TO_OPEN = "ARGS_DEFAULT_TAB_TO_OPEN";
    public static final String ARGS_HIDE_ENTIRE_TOOLBAR = "ARGS_HIDE_ENTIRE_TOOLBAR";

    private Button myScheduleButton;
    private Button eventProgramButton;
    private View sheduleTabsContainer;
    private Toolbar scheduleToolbar;

    private View timezoneContainer;
    private TextView timezoneValue;
    private TextView timezoneLabel;

    private ViewSwitcher viewSwitcher;
    private boolean shouldHideTabs;
    private boolean shouldHideToolbar;
    /**
     * 0 selects my schedule and 1 the event program; any other value falls through to my schedule.
     * Each click handler overwrites it, so after any tab switch it names the tab last shown.
     */
    private int defaultTabToOpen;
    /**
     * Holds the drawable taken off the my schedule button by hideEventProgram so that
     * showEventProgram can put it back.
     */
    private Drawable myScheduleButtonBackground;

    private static ScheduleFragment instance;

    /**
     * Created lazily on the first call and returned on every later call, so all callers share one
     * fragment and its field state.
     */
    public static ScheduleFragment getInstance() {
        if (instance == null) {
            instance = new ScheduleFragment();
        }
        return instance;
    }

    @Override
    public void initResources(View rootView) {
        myScheduleButton.setText(App.data.getTranslation().scheduleButtonsMySchedule);
        eventProgramButton.setText(App.data.getTranslation().scheduleButtonsEventProgram);
        timezoneLabel.setText(App.data.getTranslation().allEventsTimezoneLabel);

        FontContainer.setFont(App.latoBold, myScheduleButton, eventProgramButton, timezoneValue);

        FontContainer.setFont(App.latoRegular, timezoneLabel);

        UIUtils.setBackgroundDrawableGlobalTint(myScheduleButton);
        UIUtils.setBackgroundDrawableGlobalTint(eventProgramButton);

        myScheduleButton.setTextColor(UIUtils.getTextGlobalColorList());
        eventProgramButton.setTextColor(UIUtils.getTextGlobalColorList());
        myScheduleButton.setTextColor(Color.WHITE);
        eventProgramButton.setTextColor(Properties.getInstance().getGlobalColor());

        // The container is only made visible here and never hidden, so when the option is off it
        // keeps whatever visibility the layout gives it.
        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            timezoneContainer.setVisibility(View.VISIBLE);
            timezoneValue.setText(TimeZone.getDefault().getID());
        }

        // open the requested default tab
        if (defaultTabToOpen == 1) {
            eventProgramClick(null);
        } else {
            myScheduleClick(null);
        }

        // initResources reads shouldHideTabs, shouldHideToolbar and defaultTabToOpen, so they must
        // hold the argument values before it runs.
        if (shouldHideTabs) {
            sheduleTabsContainer.setVisibility(View.GONE);
        } else {
            sheduleTabsContainer.setVisibility(View.VISIBLE);
        }

        if (shouldHideToolbar) {
            scheduleToolbar.setVisibility(View.GONE);
        } else {
            scheduleToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void retrieveData(Bundle args) {
        super.retrieveData(args);

        // With a key absent, the defaults are tabs shown, toolbar shown and the my schedule tab
        // first.
        shouldHideTabs = args.getBoolean(ARGS_HIDE_TABS, false);
        defaultTabToOpen = args.getInt(ARGS_DEFAULT_TAB_TO_OPEN, 0);
        shouldHideToolbar = args.getBoolean(ARGS_HIDE_ENTIRE_TOOLBAR, false);
    }

    /**
     * Both click handlers ignore their View argument, which is why the internal callers pass null.
     */
    private void myScheduleClick(View v) {
        defaultTabToOpen = 0;
        myScheduleButton.setEnabled(false);
        eventProgramButton.setEnabled(true);
        // White text is applied here only while the event program button is visible; with that tab
        // hidden, the button keeps the global color that hideEventProgram set.
        if (eventProgramButton.getVisibility() == View.VISIBLE) {
            myScheduleButton.setTextColor(Color.WHITE);
        }
        eventProgramButton.setTextColor(Properties.getInstance().getGlobalColor());
        // Index 0 is the child that this fragment treats as my schedule; eventProgramClick shows
        // index 1.
        viewSwitcher.setDisplayedChild(0);
        hideKeyboard();
    }

    private void eventProgramClick(View v) {
        defaultTabToOpen = 1;
        myScheduleButton.setEnabled(true);
        eventProgramButton.setEnabled(false);
        eventProgramButton.setTextColor(Color.WHITE);
        myScheduleButton.setTextColor(Properties.getInstance().getGlobalColor());
        viewSwitcher.setDisplayedChild(1);
        hideKeyboard();
    }

    @Subscribe
    public void hideEventProgram(NoEventProgramEvent event) {
        eventProgramButton.setVisibility(View.GONE);

        // Only a non-null background is stored, so a second hide event does not replace the saved
        // drawable with null.
        if (myScheduleButton.getBackground() != null) {
            myScheduleButtonBackground = myScheduleButton.getBackground();
        }
        myScheduleButton.setBackground(null);
        myScheduleButton.setTextColor(Properties.getInstance().getGlobalColor());
        // With the other tab gone, my schedule becomes a plain label: no background, global-color
        // text and no click response.
        myScheduleButton.setClickable(false);

        viewSwitcher.setDisplayedChild(0);
    }

    @Subscribe
    public void showEventProgram(EventProgramAvailableEvent event) {
        eventProgramButton.setVisibility(View.VISIBLE);
        // The background is restored only when it was stripped and one was saved, so a show event
        // with no earlier hide leaves it as it is.
        if (myScheduleButton.getBackground() == null && myScheduleButtonBackground != null) {
            myScheduleButton.setBackground(myScheduleButtonBackground);
        }
        myScheduleButton.setClickable(true);
        // Reapplies the last chosen tab through the click handlers, which also refresh the enabled
        // state, the colors and the switcher.
        if (defaultTabToOpen == 1) {
            eventProgramClick(null);
        } else {
            myScheduleClick(null);
        }
    }

    @Subscribe
    public void onShowEventProgramAction(ActionOpenEventProgramEvent actionOpenEventProgramEvent){
        eventProgramClick(null);
    }

    @Override
    protected void bindView(View rootView) {
        viewSwitcher = rootView.findViewById(R.id.view_switcher);
        myScheduleButton = rootView.findViewById(R.id.my_schedule_button);
        eventProgramButton = rootView.findViewById(R.id.event_program_button);
        sheduleTabsContainer = rootView.findViewById(R.id.shedule_tabs_сontainer);

        timezoneContainer = rootView.findViewById(R.id.timezone_container);
        timezoneValue = rootView.findViewById(R.id.timezone_value);
        timezoneLabel = rootView.findViewById(R.id.timezone_label);
        scheduleToolbar = rootView.findViewById(R.id.schedule_toolbar);

        myScheduleButton.setOnClickListener(v -> myScheduleClick(v));

        eventProgramButton.setOnClickListener(v -> eventProgramClick(v));
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_schedule;
    }

    @Override
    public void setFragment() {

    }
}
