/*
 * Lets the user pick how their contact details are shared (private, connections only or public)
 * and save that choice together with an edited phone number. The offered options and the current
 * choice arrive as Serializable arguments. Every selection change goes through refreshSharing,
 * which redraws the check mark, tooltip and save button from the single field
 * selectedSharingValue. Saving is a chain over the event bus: onNextClicked sends the sharing
 * value, the saved event triggers the phone number update, and the phone-updated event closes the
 * screen, while a failure tagged for the sharing call restores the save button.
 */
package com.zenredor.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.intros.api.models.ContactSharing;
import at.intros.api.models.ContactSharingInfo;
import at.intros.api.models.contactsharing.ContactSharingOptions;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ProfilePhoneNumberUpdatedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.networking.ProfileEndpoint;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ProfileContactSharingFragment extends BaseFragmentNew {

    /**
     * Argument key for a ContactSharingOptions object whose string list decides which of the three
     * option rows are shown.
     */
    public static final String ARGS_CONTACT_SHARING_SETTINGS = "ARGS_CONTACT_SHARING_SETTINGS";
    /**
     * Argument key for a ContactSharingInfo object holding the sharing value already chosen, used
     * as the initial selection.
     */
    public static final String ARGS_CONTACT_SHARING_INFO = "ARGS_CONTACT_SHARING_INFO";

    // UI Elements
    private TextView title;
    private TextView bottomText;
    private ImageView questionButton;
    private TextView sharingSettingsLabel;
    private TextView contactDetailsLabel;
    private TextView phoneNumberLabel;
    private TextView emailLabel;
    private TextView sharingSettingsPrivate;
    private TextView sharingSettingsConnectionsOnly;
    private TextView sharingSettingsPublic;
    private Button nextButton;
    private EditText email;
    private EditText phoneNumber;
    private View divider1;
    private View divider2;
    private ProgressBar progress;

    /**
     * Null means nothing is chosen yet, which keeps the save button disabled and grey.
     */
    private ContactSharing selectedSharingValue = null;
    /**
     * refreshSharing looks in this list for "private", "public" and "connection", so an empty list
     * hides all three rows.
     */
    private List<String> contactSharingOptions = new ArrayList<>();

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_profile_contact_sharing;
    }

    @Override
    public void setFragment() {
        ContactSharingOptions options = (ContactSharingOptions) getArguments().getSerializable(ARGS_CONTACT_SHARING_SETTINGS);
        ContactSharingInfo info = (ContactSharingInfo) getArguments().getSerializable(ARGS_CONTACT_SHARING_INFO);
        // Either argument may be absent; then the empty option list and the null selection stay in
        // place.
        if (options != null) contactSharingOptions = options.getContactSharingOptions();
        if (info != null) {
            selectedSharingValue = info.getContactSharing();
            // Redraws with the loaded selection; initResources also calls refreshSharing once its
            // views are found.
            refreshSharing();
        }
    }

    @Override
    public void initResources(View rootView) {
        title = rootView.findViewById(R.id.toolbar_title);
        title.setText(App.data.getTranslation().toolbarProfile);

        bottomText = rootView.findViewById(R.id.bottom_text);

        sharingSettingsLabel = rootView.findViewById(R.id.sharing_settings_label);
        sharingSettingsLabel.setText(App.data.getTranslation().visibility);

        contactDetailsLabel = rootView.findViewById(R.id.contact_details_label);
        contactDetailsLabel.setText(App.data.getTranslation().contactDetails);

        phoneNumberLabel = rootView.findViewById(R.id.phone_number_label);
        phoneNumberLabel.setText(App.data.getTranslation().phoneNumber);

        emailLabel = rootView.findViewById(R.id.email_label);
        emailLabel.setText(App.data.getTranslation().email);

        sharingSettingsPrivate = rootView.findViewById(R.id.sharing_settings_value_private);
        sharingSettingsPrivate.setText(App.data.getTranslation().sharingPrivate);

        sharingSettingsConnectionsOnly = rootView.findViewById(R.id.sharing_settings_value_connections_only);
        sharingSettingsConnectionsOnly.setText(App.data.getTranslation().sharingConnections);

        sharingSettingsPublic = rootView.findViewById(R.id.sharing_settings_value_public);
        sharingSettingsPublic.setText(App.data.getTranslation().sharingPublic);

        nextButton = rootView.findViewById(R.id.next_button);
        nextButton.setText(App.data.getTranslation().utilSave);

        progress = rootView.findViewById(R.id.progress);

        divider1 = rootView.findViewById(R.id.divider1);
        divider1.setBackgroundColor(Properties.getInstance().getGlobalColor());

        divider2 = rootView.findViewById(R.id.divider2);
        divider2.setBackgroundColor(Properties.getInstance().getGlobalColor());

        questionButton = rootView.findViewById(R.id.question_button);

        // Runs before email and phoneNumber are looked up, which works because refreshSharing
        // touches only the option rows, bottom text and save button.
        refreshSharing();

        email = rootView.findViewById(R.id.email);
        // Both fields start from the stored user, but only the phone number is read back on
        // saving, trimmed, in onContactSharingInfoSaved.
        email.setText(App.data.getUser().getEmail());

        phoneNumber = rootView.findViewById(R.id.phone_number);
        phoneNumber.setText(App.data.getUser().getPhoneNumber());


        enableProfileEditing();
    }

    /**
     * Makes the phone field editable and shows the help icon that opens the email tooltip balloon.
     */
    private void enableProfileEditing() {
        phoneNumber.setEnabled(true);
        questionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of enableProfileEditing: locks the phone field and removes the help icon from the
     * layout.
     */
    private void disableProfileEditing() {
        phoneNumber.setEnabled(false);
        questionButton.setVisibility(View.GONE);
    }

    /**
     * Everything is first reset to the unselected look, with no check mark on any row, a hidden
     * tooltip and a disabled grey button, and only then is the chosen row marked, so switching
     * options never leaves two rows checked. Example: with options ["private", "public"] and
     * PUBLIC selected, the connections row is gone, the public row gets the tinted check, the
     * public tooltip shows and the button becomes enabled with the primary background.
     */
    private void refreshSharing() {

        // visibility
        sharingSettingsPrivate.setVisibility(contactSharingOptions.contains("private") ? View.VISIBLE : View.GONE);
        sharingSettingsPublic.setVisibility(contactSharingOptions.contains("public") ? View.VISIBLE : View.GONE);
        sharingSettingsConnectionsOnly.setVisibility(contactSharingOptions.contains("connection") ? View.VISIBLE : View.GONE);

        // private
        sharingSettingsPrivate.setCompoundDrawables(null, null, null, null);

        // public
        sharingSettingsPublic.setCompoundDrawables(null, null, null, null);

        // connections
        sharingSettingsConnectionsOnly.setCompoundDrawables(null, null, null, null);

        // INVISIBLE rather than GONE keeps the tooltip's space reserved while nothing is selected.
        bottomText.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(false);
        // Clears any background tint list before the grey shape is set, so a tint from an earlier
        // selected state does not colour it.
        nextButton.setBackgroundTintList(null);
        nextButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);

        // No selection: stop with the reset look, so saving stays impossible.
        if (selectedSharingValue == null) return;

        // A fresh check drawable is loaded on each refresh and tinted with the global colour
        // before being attached to the selected row.
        Drawable checkDrawable = getResources().getDrawable(R.drawable.ic_check_filled);
        UIUtils.setDrawableGlobalTint(checkDrawable);

        switch (selectedSharingValue) {
            case PRIVATE:
                // The WithIntrinsicBounds variant sizes the drawable from its own dimensions; the
                // plain setCompoundDrawables needs bounds set beforehand, so it is used above only
                // to clear.
                sharingSettingsPrivate.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().privateTooltip);
                nextButton.setEnabled(true);
                break;

            case PUBLIC:
                sharingSettingsPublic.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().publicTooltip);
                nextButton.setEnabled(true);
                break;

            case CONNECTIONS_ONLY:
                sharingSettingsConnectionsOnly.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().connectionsTooltip);
                nextButton.setEnabled(true);
                break;
        }

        // Reached for any non-null selection; swaps the grey shape for the primary one and tints
        // it with the global colour.
        nextButton.setBackgroundResource(R.drawable.shape_primary_cornered);
        UIUtils.setBackgroundDrawableGlobalTint(nextButton);
    }

    /**
     * Each row handler stores its value and redraws; rows hidden as GONE by the options list
     * receive no clicks.
     */
    private void onPrivateClicked() {
        selectedSharingValue = ContactSharing.PRIVATE;
        refreshSharing();
    }

    private void onPublicClicked() {
        selectedSharingValue = ContactSharing.PUBLIC;
        refreshSharing();
    }

    private void onConnectionClicked() {
        selectedSharingValue = ContactSharing.CONNECTIONS_ONLY;
        refreshSharing();
    }

    /**
     * Second step of saving: once the sharing value is stored, sends the trimmed phone number to
     * the profile endpoint.
     */
    @Subscribe
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        ProfileEndpoint.updatePhoneNumber(phoneNumber.getText().toString().trim());
    }

    /**
     * Last step: shows the button again, hides the spinner and leaves the screen through the
     * inherited back handler.
     */
    @Subscribe
    public void onPhoneNumberUpdated(ProfilePhoneNumberUpdatedEvent event) {
        progress.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        onBackArrowClick();
    }

    @Subscribe
    public void onContactSharingInfoFailed(ApiCallFailedEvent event) {
        // Only failures tagged for the sharing call are handled; events with any other tag are
        // ignored by this screen.
        if ("TAG_SET_CONTACT_SHARING".equals(event.getTag())) {
            progress.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            showAndLogError("Error on saving data");
        }
    }

    private void onQuestionButtonClicked() {
        // Shows the email tooltip text in a balloon anchored to the help icon.
        UIUtils.showBalloonPopup(App.data.getTranslation().emailTooltipMobile, questionButton, getContext(), 0.6f);
    }

    /**
     * First step of saving: the button is replaced by the spinner while the request runs, and the
     * result comes back as ContactSharingInfoSavedEvent or ApiCallFailedEvent.
     */
    private void onNextClicked() {
        progress.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        OnboardingMetadataEndpoint.setContactSharingInfo(selectedSharingValue);
    }

    private void backArrowClick(View view) {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    @Override
    protected void bindView(View view) {
        // These locals shadow the fields of the same names and serve only to attach click
        // listeners; the fields themselves are filled in initResources.
        final TextView sharingSettingsPrivate = view.findViewById(R.id.sharing_settings_value_private);
        final TextView sharingSettingsPublic = view.findViewById(R.id.sharing_settings_value_public);
        final TextView sharingSettingsConnections = view.findViewById(R.id.sharing_settings_value_connections_only);
        final ImageView questionButton = view.findViewById(R.id.question_button);
        final View nextButton = view.findViewById(R.id.next_button);
        final View backButton = view.findViewById(R.id.toolbar_back);

        sharingSettingsPrivate.setOnClickListener(v -> onPrivateClicked());
        sharingSettingsPublic.setOnClickListener(v -> onPublicClicked());
        sharingSettingsConnections.setOnClickListener(v -> onConnectionClicked());
        questionButton.setOnClickListener(v -> onQuestionButtonClicked());
        nextButton.setOnClickListener(v -> onNextClicked());
        // Leaves without saving, through the activity's back handling.
        backButton.setOnClickListener(v -> backArrowClick(v));
    }
}
