/*
 * Lets the user pick or type values for one onboarding metadata field, then saves them and
 * advances to the next onboarding step. The arguments read in initResources choose between
 * free-form and choice input, and between single and multiple values. loadData starts a chain: the
 * available-values event triggers the user-values request, and the user-values event fills the
 * selection. Every click on an option, on the add button or on a selected chip edits
 * selectedMetadataValues and calls refreshUI, which rebuilds both value rows and the button states
 * from the two lists. Next sends the selection, and the saved event posts NextStepEvent.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.intros.api.models.OnboardingMetadataValue;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.MetadataValuesLoadedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.eventbus.onboarding.UserMetadataSavedEvent;
import com.zenredor.eventbus.onboarding.UserMetadataValuesLoadedEvent;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingMetadataFragment extends BaseFragmentNew {

    public static final String ARGS_METADATA_ID = "ARGS_METADATA_ID";
    public static final String ARGS_METADATA_NAME = "ARGS_METADATA_NAME";
    public static final String ARGS_METADATA_IS_FREEFORM = "ARGS_METADATA_IS_FREEFORM";
    public static final String ARGS_METADATA_IS_SINGLE_CHOICE = "ARGS_METADATA_IS_SINGLE_CHOICE";
    public static final String ARGS_METADATA_IS_FREEFORM_ALLOWED = "ARGS_METADATA_IS_FREEFORM_ALLOWED";

    private TextView title;
    private TextView optionsTitle;
    private ViewGroup nextButtonContainer;
    private Button nextButton;
    private EditText freeformEdit;
    private TextView addButton;
    private TextView emptyText;
    private ViewGroup selectedValuesContainer;
    private ViewGroup availableValuesContainer;
    private ViewGroup freeformContainer;
    private ProgressBar progressBar;

    /**
     * Options offered for this field. The whole list is replaced from App.data when the values
     * event arrives, and it can grow when a removed selection is returned to it.
     */
    private List<OnboardingMetadataValue> availableMetadataValues = new ArrayList<>();
    /**
     * Current selection in the order chosen. This list, not the views, is what onNextClicked
     * sends.
     */
    private List<OnboardingMetadataValue> selectedMetadataValues = new ArrayList<>();
    private int metadataId;
    private String metadataName;
    private boolean isFreeForm = true;
    /**
     * Set by any add or remove, so Next stays enabled even after the user clears every value. This
     * lets an empty selection be saved as a delete.
     */
    private boolean isUserChanged = false;
    private boolean isSingleChoice = false;
    private LayoutInflater layoutInflater;
    private boolean isFreeFormAllowed;

    public void setFragment(){}

    public int getLayoutResource(){
        return R.layout.fragment_onboarding_metadata;
    }

    @Override
    public void initResources(View view) {
        FontContainer.setFont(App.latoBold, this.title, optionsTitle, addButton, nextButton);
        FontContainer.setFont(App.latoRegular, emptyText);

        metadataId = getArguments().getInt(ARGS_METADATA_ID);
        metadataName = getArguments().getString(ARGS_METADATA_NAME);
        // Bundle.getBoolean returns false when the key is absent, so a missing argument overrides
        // the field's true initializer and selects choice mode.
        isFreeForm = getArguments().getBoolean(ARGS_METADATA_IS_FREEFORM);

        // default value false --> multichoice
        isSingleChoice = getArguments().getBoolean(ARGS_METADATA_IS_SINGLE_CHOICE,false);
        isFreeFormAllowed = getArguments().getBoolean(ARGS_METADATA_IS_FREEFORM_ALLOWED,false);

        layoutInflater = LayoutInflater.from(getContext());

        optionsTitle.setText(App.data.getTranslation().onboardingMetadataOptionsText);
        addButton.setText(App.data.getTranslation().utilAdd);
        nextButton.setText(App.data.getTranslation().apptourNext);

        emptyText.setText(App.data.getTranslation().onboardingMetadataPlaceholder);

        // updateTitle depends only on the arguments read above, not on the loaded data.
        loadData();

        updateTitle();
    }

    private void updateTitle() {

        // logic to display different titles for the different meta data types
        if(isFreeForm && isSingleChoice){
            title.setText(metadataName+ " " + App.data.getTranslation().Singlevaluefreeform);

        }else if (isFreeForm && ! isSingleChoice){
            title.setText(metadataName+" " + App.data.getTranslation().Multivaluefreeform);

        }else if (!isFreeForm && ! isSingleChoice){
            title.setText(metadataName+" " + App.data.getTranslation().Multichoice);

        }else if (!isFreeForm && isSingleChoice){
            title.setText(metadataName + " "+ App.data.getTranslation().Singlechoice);

        }

    }

    private void loadData() {
        ((BaseActivityNew)getActivity()).showProgress();
        OnboardingMetadataEndpoint.getMetadataValues(metadataId);
    }

    @Subscribe
    public void onMetadataLoaded(MetadataValuesLoadedEvent event) {
        // The event carries no data; the list is read from App.data by field id.
        this.availableMetadataValues = App.data.getMetadataValues(metadataId);

        // A pure choice field with no options has nothing to select, so the step is skipped.
        // Posting does not end this method, which still requests user values and refreshes.
        if(availableMetadataValues.isEmpty() && !isFreeForm && !isFreeFormAllowed) {
            EventBus.getDefault().post(new NextStepEvent());
        }

        // The user's saved values are requested only after the options exist, so refreshUI can
        // filter the saved ones out of the option row.
        OnboardingMetadataEndpoint.getUserMetadataValues(metadataId);

        refreshUI();
    }

    @Subscribe
    public void onUserMetadataValuesLoaded(UserMetadataValuesLoadedEvent event) {
        ((BaseActivityNew)getActivity()).hideProgress();

        // A null list leaves the previous selection and UI untouched, with progress already
        // hidden.
        if(event.getMetadataValues() == null) return;

        this.selectedMetadataValues.clear();
        for(String value : event.getMetadataValues()) {
            // Saved values arrive as plain strings and are wrapped with -1 and 1, the same as
            // typed values. Whether they match an option in contains depends on the value type's
            // equals.
            this.selectedMetadataValues.add(new OnboardingMetadataValue(-1, 1, value));
        }
        refreshUI();
    }

    private void refreshUI() {
        // The text field is shown whenever free-form input is the field's type or is allowed
        // alongside the choices.
        if(!isFreeForm && !isFreeFormAllowed ) {
            freeformContainer.setVisibility(View.GONE);
        } else{
            freeformContainer.setVisibility(View.VISIBLE);
        }


        if(availableMetadataValues.isEmpty()) {
            optionsTitle.setVisibility(View.GONE);
            availableValuesContainer.setVisibility(View.GONE);
        } else {
            optionsTitle.setVisibility(View.VISIBLE);
            availableValuesContainer.setVisibility(View.VISIBLE);
        }


        // The placeholder appears only for pure choice fields with nothing selected.
        this.emptyText.setVisibility((selectedMetadataValues.isEmpty() && !isFreeFormAllowed && !isFreeForm) ? View.VISIBLE : View.GONE);

        // Both rows are rebuilt from scratch on every refresh, so the two lists are the only state
        // that carries over.
        availableValuesContainer.removeAllViews();
        selectedValuesContainer.removeAllViews();

        // Options already selected are left out. For example, options A, B and C with B selected
        // show A and C in the option row and B in the selected row.
        for(OnboardingMetadataValue metadataValue : availableMetadataValues) {
            if(!selectedMetadataValues.contains(metadataValue)) addValueToUI(metadataValue);
        }

        for(OnboardingMetadataValue metadataValue : selectedMetadataValues) {
            // we now want to add all selected ones to ui
            addSelectedValueToUI(metadataValue);
        }

        updateNextButton();
        updateAddButton();
        updateTextInput();
    }

    private void updateTextInput(){


        // In single choice, the field accepts typing only while nothing is selected. In multi
        // choice, its enabled state is never changed here.
        if(isSingleChoice){
            freeformEdit.setEnabled(selectedMetadataValues.isEmpty());
        }


    }

    private void updateAddButton(){
            // Like the text field, the add button is toggled only in single-choice mode, which
            // keeps typed input to one value.
            if(isSingleChoice){
                if(selectedMetadataValues.isEmpty()){
                        enableAddButton();
                    }else{
                        disableAddButton();
                    }
                }
        }


    // method to update next button
    private void updateNextButton() {

        // Next is disabled only when there are no saved values and no edits yet.
        if(selectedMetadataValues.isEmpty() && !isUserChanged) {
            disableNextButton();
        } else {
            enableNextButton();
        }
    }

    private void enableAddButton(){

        addButton.setEnabled(true);
        addButton.setTextColor(Properties.getInstance().getGlobalColor());

    }

    private void disableAddButton(){

        addButton.setEnabled(false);
        addButton.setTextColor(Color.GRAY);
    }

    private void addValueToUI(OnboardingMetadataValue metadataValue) {
        // Options with null or blank text are not shown, so they cannot be picked.
        if(metadataValue.getValue() == null || TextUtils.isEmpty(metadataValue.getValue().trim())) return;

        View view = layoutInflater.inflate(R.layout.layout_metadata_value, null);
        TextView textView = view.findViewById(android.R.id.text1);
        FontContainer.setFont(App.latoBold, textView);
        textView.setText(metadataValue.getValue());
        // The tag carries the value object to the click listener, which reads it back from the
        // view.
        view.setTag(metadataValue);
        view.setOnClickListener(metadataAddClickListener);
        availableValuesContainer.addView(view);
    }

    View.OnClickListener metadataAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OnboardingMetadataValue metadataValue = (OnboardingMetadataValue) view.getTag();

            if(metadataValue == null) return;

            // empty the list of potentially selected if single choice
            if(isSingleChoice){
                // Clearing first makes a tap replace the current choice rather than add to it.
                selectedMetadataValues.clear();
            }

            selectedMetadataValues.add(metadataValue);
            isUserChanged = true;
            refreshUI();
        }
    };

    private void addSelectedValueToUI(OnboardingMetadataValue metadataValue) {
        View view = layoutInflater.inflate(R.layout.layout_metadata_selected_item, null);
        TextView textView = view.findViewById(android.R.id.text1);
        FontContainer.setFont(App.latoBold, textView);
        textView.setText(metadataValue.getValue());
        view.setTag(metadataValue);
        UIUtils.setBackgroundDrawableGlobalTint(view);
        view.setOnClickListener(metadataRemoveClickListener);
        selectedValuesContainer.addView(view);
    }

    View.OnClickListener metadataRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OnboardingMetadataValue metadataValue = (OnboardingMetadataValue) view.getTag();

            if(metadataValue == null) return;
            // List.remove uses equals, so it drops the first element equal to the tagged value.
            selectedMetadataValues.remove(metadataValue);
            // A removed value goes back into the options only when options exist, free-form input
            // is possible, and the value is not already there. A typed value can then be picked
            // again from the option row.
            if(!availableMetadataValues.isEmpty() && (isFreeForm || isFreeFormAllowed) && !availableMetadataValues.contains(metadataValue)) {
                availableMetadataValues.add(metadataValue);
            }
            isUserChanged = true;
            refreshUI();
        }
    };

    private void enableNextButton() {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.shape_primary_cornered);
        UIUtils.setBackgroundDrawableGlobalTint(nextButton);

        nextButtonContainer.setVisibility(View.VISIBLE);
        // Hides the spinner that showProgressOnNextButton shows, so a call after an error restores
        // the button.
        progressBar.setVisibility(View.GONE);

        UIUtils.setBackgroundDrawableGlobalTint(nextButton);
    }

    private void showProgressOnNextButton() {
        nextButton.setVisibility(View.GONE);
        nextButtonContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void disableNextButton() {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);

        nextButtonContainer.setVisibility(View.VISIBLE);
        // The tint list is cleared so the global tint applied in enableNextButton does not colour
        // the grey shape.
        nextButton.setBackgroundTintList(null);
        nextButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);
    }

    private void onAddClicked() {
        // The text is trimmed only after this check. The stored value gets the same -1 and 1
        // wrapping as loaded user values.
        if(TextUtils.isEmpty(freeformEdit.getText().toString())) return;
        OnboardingMetadataValue metadataValue = new OnboardingMetadataValue(-1, 1, freeformEdit.getText().toString().trim());
        selectedMetadataValues.add(metadataValue);

        freeformEdit.setText("");
        ((BaseActivityNew)getActivity()).hideKeyboard();
        isUserChanged = true;
        refreshUI();
    }

    private void onNextClicked() {
        // The spinner replaces Next until onUserMetadataSaved moves on, or until onAPIError
        // restores the button through updateNextButton.
        showProgressOnNextButton();

        List<String> metadataValues = new ArrayList<>();

        for(OnboardingMetadataValue metadataValue : selectedMetadataValues) {
            metadataValues.add(metadataValue.getValue());
        }

        // An empty selection, possible once the user has removed everything, deletes the stored
        // values instead of saving an empty list. A non-empty selection is sent together with
        // isSingleChoice.
        if (metadataValues.isEmpty())
            OnboardingMetadataEndpoint.deleteUserMetadataValues(metadataId);
        else
            OnboardingMetadataEndpoint.setUserMetadataValues(metadataId, metadataValues, isSingleChoice);
    }

    @Subscribe
    public void onUserMetadataSaved(UserMetadataSavedEvent event) {
        // Advancing waits for the save confirmation event rather than happening on the Next click.
        EventBus.getDefault().post(new NextStepEvent());
    }

    @Subscribe
    public void onAPIError(ApiCallFailedEvent event) {
        ((BaseActivityNew)getActivity()).hideProgress();
        updateNextButton();
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.metadata_title);
        optionsTitle = view.findViewById(R.id.metadata_options_title);
        addButton  = view.findViewById(R.id.add_button);
        emptyText = view.findViewById(R.id.empty_text);
        freeformEdit = view.findViewById(R.id.freeform_edit);
        selectedValuesContainer = view.findViewById(R.id.selected_values_container);
        availableValuesContainer = view.findViewById(R.id.available_values_container);
        freeformContainer = view.findViewById(R.id.freeform_container);
        nextButtonContainer = view.findViewById(R.id.next_button_container);
        nextButton = view.findViewById(R.id.next_button);
        progressBar = view.findViewById(R.id.progress);

        addButton.setOnClickListener(v -> onAddClicked());
        nextButton.setOnClickListener(v -> onNextClicked());
    }
}
