package com.zenredor.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import at.intros.api.models.OnboardingMetadata;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ContainerChangedEvent;
import com.zenredor.eventbus.onboarding.MetadataLoadedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.eventbus.onboarding.OnboardingCompleteEvent;
import com.zenredor.fragments.GdprConsentFragment;
import com.zenredor.fragments.OnboardingContactSharingFragment;
import com.zenredor.fragments.OnboardingMetadataFragment;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.networking.OnboardingMetadataEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Walks the user through the onboarding steps, one screen each: a step for every active metadata
 * of the event, then the contact sharing, then the data consent, which completes the onboarding and
 * opens the main screen. With ARGS_SHOW_METADATA_ONLY (from the profile) only the metadata steps are
 * shown and the screen closes after the last.
 */
public class OnboardingFlowActivity extends BaseActivityNew {

    public static final String ARGS_SHOW_METADATA_ONLY = "ARGS_SHOW_METADATA_ONLY";
    public static final String ARGS_SHOW_CONTACT_SHARING = "ARGS_SHOW_CONTACT_SHARING";

    private final List<Fragment> steps = new ArrayList<>();
    /**
     * -1 means no step is shown yet; createSteps runs only while it is -1.
     */
    private int currentStep = -1;
    private boolean showMetadataOnly;
    private boolean showContactSharing;
    /**
     * The main data is loaded once the onboarding is complete; only then does a changed container
     * mean the main screen can open.
     */
    private boolean isComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_flow);

        showMetadataOnly = getIntent().getBooleanExtra(ARGS_SHOW_METADATA_ONLY, false);
        // Contact sharing is shown unless the caller turns it off.
        showContactSharing = getIntent().getBooleanExtra(ARGS_SHOW_CONTACT_SHARING, true);

        showProgress();
        // When this returns false the steps are built at once from the cached metadata; otherwise
        // a loaded or failed event builds them.
        if (!OnboardingMetadataEndpoint.getOnboardingMetadata()) {
            createSteps();
        }
    }

    @Override
    protected void bindView() {
    }

    @Subscribe
    public void onMetadataLoaded(MetadataLoadedEvent event) {
        createSteps();
    }

    /**
     * Without the event's metadata the other steps are still shown.
     */
    @Subscribe
    public void onMetadataFailed(ApiCallFailedEvent event) {
        if (OnboardingMetadataEndpoint.TAG_GET_METADATA.equals(event.getTag())) {
            createSteps();
        }
    }

    private void createSteps() {
        // The loaded and failed events can both arrive, but the steps are built once.
        if (currentStep >= 0) {
            return;
        }
        for (OnboardingMetadata metadata : App.data.getCachedOnboardingMetadata()) {
            // Only metadata the user may still change gets a step.
            if (metadata.isActive() && metadata.canEdit()) {
                steps.add(createMetadataStep(metadata));
            }
        }
        if (!showMetadataOnly) {
            if (showContactSharing) {
                steps.add(new OnboardingContactSharingFragment());
            }
            // The consent is always the last step of the full flow.
            steps.add(new GdprConsentFragment());
        }
        hideProgress();
        showNextStep();
    }

    private Fragment createMetadataStep(OnboardingMetadata metadata) {
        Bundle args = new Bundle();
        args.putInt(OnboardingMetadataFragment.ARGS_METADATA_ID, metadata.getMetadataId());
        args.putString(OnboardingMetadataFragment.ARGS_METADATA_NAME, getLocalizedName(metadata.getLocaleToNamesMap()));
        args.putBoolean(OnboardingMetadataFragment.ARGS_METADATA_IS_FREEFORM, metadata.isFreeform() == 1);
        // Single choice unless getCanPickMultiple is exactly 1.
        args.putBoolean(OnboardingMetadataFragment.ARGS_METADATA_IS_SINGLE_CHOICE, metadata.getCanPickMultiple() != 1);
        args.putBoolean(OnboardingMetadataFragment.ARGS_METADATA_IS_FREEFORM_ALLOWED, metadata.getCanAllowFreeform() == 1);
        Fragment fragment = new OnboardingMetadataFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The name in the device's language, else the first one given.
     */
    private static String getLocalizedName(Map<String, String> names) {
        String language = Locale.getDefault().getLanguage();
        for (Map.Entry<String, String> name : names.entrySet()) {
            // The key is lower-cased and prefix-matched: device language "de" matches "de_AT" and
            // "DE". The first match in map order wins.
            if (name.getKey().toLowerCase(Locale.ROOT).startsWith(language)) {
                return name.getValue();
            }
        }
        // An empty map gives an empty name.
        return names.isEmpty() ? "" : names.values().iterator().next();
    }

    @Subscribe
    public void onNextStep(NextStepEvent event) {
        showNextStep();
    }

    private void showNextStep() {
        // Incremented before the check, so the first call moves from -1 to step 0.
        currentStep++;
        if (currentStep < steps.size()) {
            hideKeyboard();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.onboarding_fragment_container, steps.get(currentStep))
                    .commitAllowingStateLoss();
        } else {
            // only the metadata-only flow runs out of steps; the full flow ends on the consent
            finish();
        }
    }

    @Subscribe
    public void onOnboardingComplete(OnboardingCompleteEvent event) {
        // Set before the load so the container event it causes opens the main screen.
        isComplete = true;
        showProgress();
        MainEndpoints.loadMainData();
    }

    @Subscribe
    public void onContainerChanged(ContainerChangedEvent event) {
        if (!isComplete) {
            return;
        }
        EventBus.getDefault().unregister(this);
        Intent intent = new Intent(this, MainFragmentActivity.class).putExtras(getIntent());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
