/*
 * Onboarding step where the user picks who may see their contact details and can edit their phone
 * number. The screen fills its labels, preloads email and phone from the stored user, and requests
 * the container config. When the sharing settings arrive, options not offered are hidden and the
 * current sharing info is requested; if that info says DISABLED, the step is skipped with
 * NextStepEvent. Next saves the choice, and only after the saved event is the phone number sent
 * and the next step posted.
 */
package com.zenredor.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.intros.api.models.ContactSharing;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoReceivedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.networking.ProfileEndpoint;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingContactSharingFragment extends BaseFragmentNew {

    private TextView title;
    private TextView text;
    private TextView bottomText;
    private TextView sharingSettingsLabel;
    private TextView phoneNumberLabel;
    private TextView emailLabel;
    private TextView sharingSettingsPrivate;
    private TextView sharingSettingsConnectionsOnly;
    private TextView sharingSettingsPublic;
    private Button nextButton;
    private ProgressBar progress;
    private View divider1;
    private View divider2;
    private EditText email;
    private EditText phoneNumber;

    /**
     * Stays null until the user taps an option, and while it is null refreshSharing keeps next
     * disabled.
     */
    private ContactSharing selectedSharingValue = null;

    @Override
    public void initResources(View v) {
        title.setText(App.data.getTranslation().contactDetails);
        text.setText(App.data.getTranslation().contactDetailsExplanationOnboardingMobile);
        phoneNumberLabel.setText(App.data.getTranslation().phoneNumber);
        emailLabel.setText(App.data.getTranslation().email);
        sharingSettingsLabel.setText(App.data.getTranslation().visibility);
        sharingSettingsPrivate.setText(App.data.getTranslation().sharingPrivate);
        sharingSettingsPublic.setText(App.data.getTranslation().sharingPublic);
        sharingSettingsConnectionsOnly.setText(App.data.getTranslation().sharingConnections);
        nextButton.setText(App.data.getTranslation().apptourNext);

        divider1.setBackgroundColor(Properties.getInstance().getGlobalColor());
        divider2.setBackgroundColor(Properties.getInstance().getGlobalColor());

        refreshSharing();

        // With no stored user, the email and phone fields stay empty.
        if (App.data.getUser() != null) {
            email.setText(App.data.getUser().getEmail());
            phoneNumber.setText(App.data.getUser().getPhoneNumber());
        }

        // These helpers toggle only the phone field; the email field keeps whatever enabled state
        // the layout gives it.
        enableProfileEditing();

        OnboardingMetadataEndpoint.getContainerConfig();
    }

    private void enableProfileEditing() {
        phoneNumber.setEnabled(true);
    }

    private void disableProfileEditing() {
        phoneNumber.setEnabled(false);
    }

    /**
     * Redraws the sharing choice from selectedSharingValue. Every check mark, the tooltip and the
     * enabled next button are reset first, so only the current choice ends up marked. Example:
     * moving from PRIVATE to PUBLIC clears the private check, shows the public tooltip and keeps
     * next enabled.
     */
    private void refreshSharing() {

        sharingSettingsPrivate.setCompoundDrawables(null, null, null, null);
        sharingSettingsPublic.setCompoundDrawables(null, null, null, null);
        sharingSettingsConnectionsOnly.setCompoundDrawables(null, null, null, null);
        bottomText.setVisibility(View.INVISIBLE);
        nextButton.setEnabled(false);
        nextButton.setBackgroundTintList(null);
        // The grey background is what remains when nothing is selected, because the method returns
        // below before swapping it.
        nextButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);

        if (selectedSharingValue == null) return;

        // One tinted check drawable is made per refresh and placed on the selected row only.
        Drawable check = getResources().getDrawable(R.drawable.ic_check_filled);
        UIUtils.setDrawableGlobalTint(check);

        switch (selectedSharingValue) {

            case PRIVATE:
                // Intrinsic bounds are needed here, because setCompoundDrawables, used above for
                // clearing, draws a freshly loaded drawable at its empty bounds.
                sharingSettingsPrivate.setCompoundDrawablesWithIntrinsicBounds(null, null,  check, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().privateTooltip);
                nextButton.setEnabled(true);
                break;
            case PUBLIC:
                sharingSettingsPublic.setCompoundDrawablesWithIntrinsicBounds(null, null,  check, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().publicTooltip);
                nextButton.setEnabled(true);
                break;
            case CONNECTIONS_ONLY:
                sharingSettingsConnectionsOnly.setCompoundDrawablesWithIntrinsicBounds(null, null,  check, null);
                bottomText.setVisibility(View.VISIBLE);
                bottomText.setText(App.data.getTranslation().connectionsTooltip);
                nextButton.setEnabled(true);
                break;
        }

        // Reached for any non-null value. A value with no case above keeps next disabled but still
        // gets this background.
        nextButton.setBackgroundResource(R.drawable.shape_primary_cornered);
        UIUtils.setBackgroundDrawableGlobalTint(nextButton);
    }

    /**
     * Each option tap stores its value and redraws, so tapping the selected option again changes
     * nothing.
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

    @Subscribe
    public void onContactSharingInfoReceived(ContactSharingInfoReceivedEvent event) {
        // When the received sharing is DISABLED, the step is skipped: NextStepEvent is posted at
        // once, without a save.
        if (ContactSharing.DISABLED == event.getContactSharingInfo().getContactSharing()) {
            EventBus.getDefault().post(new NextStepEvent());
        }
    }

    @Subscribe
    public void onContactSharingSettingsReceived(ContactSharingSettingsReceivedEvent event) {
        // An option shows only if its exact string ("private", "public" or "connection") is in the
        // offered list. An empty list hides all three options, leaving no way to enable next.
        List<String> contactSharingOptions = event.getContactSharingInfo().getData().getContactSharingContainer().getContactSharingOptions().getContactSharingOptions();
        sharingSettingsPrivate.setVisibility(contactSharingOptions.contains("private") ? View.VISIBLE : View.GONE);
        sharingSettingsPublic.setVisibility(contactSharingOptions.contains("public") ? View.VISIBLE : View.GONE);
        sharingSettingsConnectionsOnly.setVisibility(contactSharingOptions.contains("connection") ? View.VISIBLE : View.GONE);

        // The current sharing info is fetched only once the offered options are known.
        OnboardingMetadataEndpoint.getContactSharingInfo();
    }

    @Subscribe
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        // Restores the next button that onNextClicked hid.
        progress.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        // The trimmed phone number is sent only after the sharing choice is saved.
        ProfileEndpoint.updatePhoneNumber(phoneNumber.getText().toString().trim());
        EventBus.getDefault().post(new NextStepEvent());
    }

    @Subscribe
    public void onContactSharingInfoFailed(ApiCallFailedEvent event) {
        // The event carries a tag, and only the one for setting contact sharing resets this
        // screen; failures with other tags are ignored here.
        if("TAG_SET_CONTACT_SHARING".equals(event.getTag())) {
            progress.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            showAndLogError("Error on saving data");
        }
    }

    private void onNextClicked() {
        // The progress bar replaces the button, so it cannot be tapped again while the save runs.
        // One of the saved or failed handlers restores it.
        progress.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
        // Not null here, because next is enabled only after a tap sets PRIVATE, PUBLIC or
        // CONNECTIONS_ONLY.
        OnboardingMetadataEndpoint.setContactSharingInfo(selectedSharingValue);
    }


    @Override
    protected void bindView(View v) {
        title = v.findViewById(R.id.toolbar_title);
        text = v.findViewById(R.id.text);
        bottomText = v.findViewById(R.id.bottom_text);
        sharingSettingsLabel = v.findViewById(R.id.sharing_settings_label);
        phoneNumberLabel = v.findViewById(R.id.phone_number_label);
        emailLabel = v.findViewById(R.id.email_label);
        sharingSettingsPrivate = v.findViewById(R.id.sharing_settings_value_private);
        sharingSettingsConnectionsOnly = v.findViewById(R.id.sharing_settings_value_connections_only);
        sharingSettingsPublic = v.findViewById(R.id.sharing_settings_value_public);
        nextButton = v.findViewById(R.id.next_button);
        progress = v.findViewById(R.id.progress);
        divider1 = v.findViewById(R.id.divider1);
        divider2 = v.findViewById(R.id.divider2);
        email = v.findViewById(R.id.email);
        phoneNumber = v.findViewById(R.id.phone_number);

        sharingSettingsPrivate.setOnClickListener(v1 -> onPrivateClicked());
        sharingSettingsPublic.setOnClickListener(v1 -> onPublicClicked());
        sharingSettingsConnectionsOnly.setOnClickListener(v1 -> onConnectionClicked());
        nextButton.setOnClickListener(v1 -> onNextClicked());

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_onboarding_contact_sharing;
    }

    @Override
    public void setFragment() {

    }

}
