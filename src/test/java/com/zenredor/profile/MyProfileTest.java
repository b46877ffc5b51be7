/*
 * Runs the own-profile screen against the local backend. Saved values are read back from
 * backend.person(101) and, for persistence, from a fresh signed-in launch. openProfile waits for
 * the profile icon and returns the ProfileFragment on top. Text fields are filled by type and sent
 * by the autosave. Reasons, contact sharing and the QR code open fragments above the profile. The
 * questions and photo flows start activities whose intents are taken from Robolectric's started
 * list after drainStartedScreens has emptied it. shownUrl reads which address Glide was last asked
 * to load into the photo view.
 */
package com.zenredor.profile;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yalantis.ucrop.UCropActivity;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.ProfileContactSharingFragment;
import com.zenredor.fragments.ProfileQRCodeFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.profile.reasons.EditReasonsListFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The own profile, opened from the main screen's profile icon: the fields are saved as typed and
 * kept after a restart; the reasons, the contact sharing with the phone number, the answers to the
 * event's questions, the photo and the QR code are reached from it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * Kept so each test can read the saved person record and check what the app sent.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void typedFieldsAreSavedAndKeptAfterARestart() throws InterruptedException {
        ProfileFragment profile = openProfile(TestDriver.launchSignedIn("token-anna"));
        // Typing starts only once the loaded profile is shown in its fields.
        TestDriver.waitUntil("the profile shows Anna", () -> "Anna".equals(text(profile.getView(), R.id.profile_details_first_name_et)));

        type(profile, R.id.profile_details_jobtitle_et, "Chief Robot Officer");
        type(profile, R.id.profile_details_company_et, "Berger Robotics");
        type(profile, R.id.profile_details_location_et, "Graz");
        type(profile, R.id.profile_details_headline_et, "Robots for yards");
        type(profile, R.id.profile_details_summary_et, "Building yard robots.");
        // the autosave goes out once typing has paused for a second and a half
        Thread.sleep(1100);
        // After the real-time sleep, the wait polls until location reaches the backend. Location
        // was typed before the summary, and the other fields are checked once it arrives.
        TestDriver.waitUntil("the typed profile is saved", () -> "Graz".equals(backend.person(101).get("location").getAsString()));

        assertEquals("Chief Robot Officer", backend.person(101).get("job_title").getAsString());
        assertEquals("Berger Robotics", backend.person(101).get("company_name").getAsString());
        assertEquals("Robots for yards", backend.person(101).get("headline").getAsString());
        assertEquals("Building yard robots.", backend.person(101).get("summary").getAsString());

        // The second edit waits until the profile button is enabled again after the first save,
        // and only then is a new save looked for.
        TestDriver.waitUntil("the save has come back", () -> profile.getView().findViewById(R.id.profile_btn).isEnabled());
        type(profile, R.id.profile_details_summary_et, "Mowing robots.");
        Thread.sleep(1100);
        TestDriver.waitUntil("the second typing is saved", () -> "Mowing robots.".equals(backend.person(101).get("summary").getAsString()));

        // A second signed-in launch serves as the restart, so the shown values must come from what
        // was saved.
        ProfileFragment again = openProfile(TestDriver.launchSignedIn("token-anna"));
        TestDriver.waitUntil("the profile shows the saved job title", () -> "Chief Robot Officer".equals(text(again.getView(), R.id.profile_details_jobtitle_et)));
        assertEquals("Berger Robotics", text(again.getView(), R.id.profile_details_company_et));
        // The headline is shown in a text view here, not in the edit field it was typed into.
        assertEquals("Robots for yards", text(again.getView(), R.id.profile_headline_tv));
    }

    @Test
    public void reasonsAreReadAndSaved() {
        ProfileFragment profile = openProfile(TestDriver.launchSignedIn("token-anna"));
        // Both counters must show their loaded values before the reasons are edited.
        TestDriver.waitUntil("the reasons are counted", () -> "1".equals(text(profile.getView(), R.id.profile_ltm_count_tv))
                && "2".equals(text(profile.getView(), R.id.profile_interested_in_count_tv)));

        profile.getView().findViewById(R.id.profile_ltm_fl).performClick();
        EditReasonsListFragment reasons = TestDriver.waitForTop((MainFragmentActivity) profile.getActivity(), EditReasonsListFragment.class);
        ListView words = reasons.getView().findViewById(R.id.edit_reasons_lv);
        // The list's first word is the reason already saved.
        assertEquals("investors", words.getAdapter().getItem(0));
        ((EditText) reasons.getView().findViewById(R.id.edit_reasons_input_et)).setText("suppliers");
        reasons.getView().findViewById(R.id.edit_reasons_add_btn).performClick();
        // The new word is added to the list first and then saved, so the saved array holds the
        // existing word followed by the added one.
        reasons.getView().findViewById(R.id.edit_reasons_save_tv).performClick();

        TestDriver.waitUntil("the profile counts the saved reasons", () -> "2".equals(text(profile.getView(), R.id.profile_ltm_count_tv)));
        // Comparing the array's JSON text checks both its order and its exact form.
        assertEquals("[\"investors\",\"suppliers\"]", backend.person(101).get("interest_match").toString());
    }

    @Test
    public void contactSharingAndPhoneNumberAreSaved() {
        ProfileFragment profile = openProfile(TestDriver.launchSignedIn("token-anna"));
        // The expected label comes from the loaded translations for the connections level.
        TestDriver.waitUntil("the sharing level is shown", () -> App.data.getTranslation().sharingConnections.equals(text(profile.getView(), R.id.contact_sharing_value)));

        profile.getView().findViewById(R.id.contact_sharing__button_container).performClick();
        ProfileContactSharingFragment sharing = TestDriver.waitForTop((MainFragmentActivity) profile.getActivity(), ProfileContactSharingFragment.class);
        sharing.getView().findViewById(R.id.sharing_settings_value_public).performClick();
        ((EditText) sharing.getView().findViewById(R.id.phone_number)).setText("+43 660 2000101");
        sharing.getView().findViewById(R.id.next_button).performClick();

        // After the next button, the profile must be back on top before its label is read.
        TestDriver.waitForTop((MainFragmentActivity) profile.getActivity(), ProfileFragment.class);
        TestDriver.waitUntil("the new level is shown", () -> App.data.getTranslation().sharingPublic.equals(text(profile.getView(), R.id.contact_sharing_value)));
        // The backend stores the level as a plain word, while the screen shows the translated
        // label.
        assertEquals("public", backend.person(101).get("contact_sharing").getAsString());
        assertEquals("+43 660 2000101", backend.person(101).get("phone_number").getAsString());
    }

    /** Taking the only answer back deletes it; the other questions get their first answers. */
    @Test
    public void answersToTheEventsQuestionsAreChangedFromTheProfile() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        ProfileFragment profile = openProfile(main);
        TestDriver.waitUntil("the questions row is shown", () -> profile.getView().findViewById(R.id.profile_metadata_container).getVisibility() == View.VISIBLE);
        // The started list is emptied first, so the next start taken is the one caused by the
        // questions button.
        drainStartedScreens(main);
        profile.getView().findViewById(R.id.profile_metadata_button_container).performClick();
        Activity questions = TestDriver.next(main);

        OnboardingTest.answer(questions, "What are you looking for?", step -> {
            // The given answer must be shown before it is tapped in the selected values container,
            // which takes it back.
            TestDriver.waitUntil("the given answer is shown", () -> ((ViewGroup) step.getView().findViewById(R.id.selected_values_container)).getChildCount() == 1);
            OnboardingTest.tap(step, R.id.selected_values_container, "Partners");
        });
        OnboardingTest.answer(questions, "Company size", step -> OnboardingTest.tap(step, R.id.available_values_container, "51+"));
        OnboardingTest.answer(questions, "Your website", step -> {
            ((EditText) step.getView().findViewById(R.id.freeform_edit)).setText("berger.example");
            // A free-form answer counts only after the add button is pressed.
            step.getView().findViewById(R.id.add_button).performClick();
        });

        // The questions activity finishing marks the end of the flow before the saved answers are
        // read.
        TestDriver.waitUntil("the questions are done", questions::isFinishing);
        JsonObject answers = backend.person(101).getAsJsonObject("metadata_values");
        assertFalse(answers.has("11"));
        // Even a single answer is stored as a JSON array.
        assertEquals("[\"51+\"]", answers.get("12").toString());
        assertEquals("[\"berger.example\"]", answers.get("13").toString());
    }

    @Test
    public void pickedPhotoIsCroppedUploadedAndShown() throws Exception {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        ProfileFragment profile = openProfile(main);
        // A 300 by 200 PNG is written to the app's cache directory for the picker result to point
        // at.
        File picked = new File(main.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        // Earlier starts are dropped, so the next started intent is the document picker.
        drainStartedScreens(main);

        profile.getView().findViewById(R.id.profile_image_fl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the dialog's positive button start the picker.
        TestDriver.settle();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        // The file's URI is handed back as the picker's result, and that result starts the
        // cropper.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(main).getNextStartedActivity();
        // The cropper is built from the crop intent and shown. Its result code and result intent
        // are then passed back to the main screen.
        UCropActivity cropper = TestDriver.show(Robolectric.buildActivity(UCropActivity.class, crop));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        // The upload counts as done once the stored address contains the pictures path.
        TestDriver.waitUntil("the photo is uploaded", () -> backend.person(101).get("picture_url").getAsString().contains("/pictures/"));
        String url = backend.person(101).get("picture_url").getAsString();
        ProfileFragment again = openProfile(TestDriver.launchSignedIn("token-anna"));
        // After a fresh launch, the address Glide was asked to load must equal the one the backend
        // stored.
        TestDriver.waitUntil("the profile shows the uploaded photo", () -> url.equals(shownUrl(again.getView().findViewById(R.id.profile_image_iv))));
    }

    @Test
    public void myQrCodeReadsBackToMyScanId() throws Exception {
        ProfileFragment profile = openProfile(TestDriver.launchSignedIn("token-anna"));
        TestDriver.waitUntil("the QR code button is shown", () -> profile.getView().findViewById(R.id.qr_code_container).getVisibility() == View.VISIBLE);

        profile.getView().findViewById(R.id.qr_code_container).performClick();
        ProfileQRCodeFragment qr = TestDriver.waitForTop((MainFragmentActivity) profile.getActivity(), ProfileQRCodeFragment.class);
        ImageView image = qr.getView().findViewById(R.id.image);
        // The wait holds until the image view's drawable is a BitmapDrawable.
        TestDriver.waitUntil("the QR code is drawn", () -> image.getDrawable() instanceof BitmapDrawable);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The buffer holds one int per pixel; a 200 by 200 bitmap would need 40000.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the pixels' luminance into black and white for QRCodeReader.
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("S-101", new QRCodeReader().decode(code).getText());
    }

    static ProfileFragment openProfile(MainFragmentActivity main) {
        // The icon may not exist right after launch, so the test waits for it before clicking.
        TestDriver.waitUntil("the profile icon is shown", () -> main.findViewById(R.id.profile_icon_container) != null);
        main.findViewById(R.id.profile_icon_container).performClick();
        return TestDriver.waitForTop(main, ProfileFragment.class);
    }

    /** Forgets the screens started so far (Robolectric keeps every start, of any activity, in one list). */
    private static void drainStartedScreens(Activity activity) {
        // Each call to getNextStartedActivity removes one entry, so the empty loop runs until the
        // list is used up.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The address the image view was last asked to show (the model of its image request). */
    private static Object shownUrl(ImageView view) {
        // Glide keeps the request on the view itself, so a new target wrapped around the same view
        // finds it.
        Request request = new DrawableImageViewTarget(view).getRequest();
        // There is no request when nothing has been loaded into the view yet.
        if (request == null) {
            return null;
        }
        try {
            // The field is looked up on the request's runtime class. If that class has no such
            // field, the test fails with an AssertionError.
            Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setText replaces the whole field at once and fires its text watchers, which start the
     * autosave without any per-key input.
     */
    private static void type(ProfileFragment profile, int id, String text) {
        ((EditText) profile.getView().findViewById(id)).setText(text);
    }
}
