/*
 * Runs the profile screen where the signed-in user edits their details, picture, interest lists,
 * QR code, onboarding metadata and contact sharing. bindView looks up the views and wires the
 * clicks, and setFragment fills labels and fields from the logged user cached in App and starts
 * the network loads. Edits save through postProfile, either from the save button, back navigation
 * or a typing pause caught by the shared TextWatcher; it PATCHes the text fields and, when
 * imageFile and imageUri are both set, uploads the picture at the same time. A new picture goes
 * from a camera or gallery chooser through onActivityResult into a square UCrop and back before it
 * is saved. QR code, metadata and contact-sharing data arrive as EventBus events after endpoint
 * requests, and the subscribers update the matching views.
 */
package com.zenredor.menu.profile;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.models.ContactSharing;
import at.intros.api.models.ContactSharingInfo;
import at.intros.api.models.ImageUpload;
import at.intros.api.models.InterestResponse;
import at.intros.api.models.OnboardingMetadata;
import at.intros.api.models.Position;
import at.intros.api.models.UserLogged;
import at.intros.api.models.contactsharing.ContactSharingOptions;
import at.intros.api.models.postmodels.PostMe;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.BackPressedEvent;
import com.zenredor.eventbus.ProfileUpdatedEvent;
import com.zenredor.eventbus.QRCodeScanIdReturnedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoReceivedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.eventbus.onboarding.MetadataLoadedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.ProfileContactSharingFragment;
import com.zenredor.fragments.ProfileQRCodeFragment;
import com.zenredor.menu.profile.reasons.EditReasonsListFragment;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.networking.QRCodeEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.ImageUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;
import lolodev.permissionswrapper.wrapper.PermissionWrapper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * One shared instance is handed out by getInstance, so fields such as the pending image and the
 * reason lists persist while that object lives. Methods that touch views guard on a null
 * first-name field or a null getView, because callbacks and events can arrive before binding or
 * after the view is gone.
 */
public class ProfileFragment extends BaseFragmentNew {

    private ScrollView fragmentMenuProfileSv;

    private TextView profileProfileHeaderTv, profileDetailsFirstNameTv, profileDetailsLastNameTv,
            profileDetailsJobtitleTv, profileDetailsCompanyTv,
            profileDetailsSummaryTv, profileDetailsHeadlineTv, profileDetailsLocationTv;

    private EditText profileDetailsFirstNameEt, profileDetailsLastNameEt, profileDetailsJobtitleEt,
            profileDetailsCompanyEt, profileDetailsSummaryEt, profileDetailsHeadlineEt,
            profileDetailsLocationEt;

    private TextView toolbarTitle, qrCodeText;

    private View qrCodeContainer;

    private Button profileBtn;

    private ProgressBar profilePb;

    private TextView profileHeadlineTv;

    private TextView profileNameTv;
    private ImageView profileImageIv;
    private LinearLayout profileHeaderLl;
    private TextView profileRecommendationsHeaderTv;

    private TextView profileLtmTv;

    private TextView profileLtmCountTv;

    private FrameLayout profileLtmFl;

    private TextView profileInterestedInTv;

    private TextView profileInterestedInCountTv;
    private FrameLayout profileInterestedInFl, profileImageFl;

    /**
     * Filled by getMyReasons from the interest-subject request and handed to
     * EditReasonsListFragment for the "interested_in" list.
     */
    private final ArrayList<InterestResponse> mSubjectReasons = new ArrayList<>();
    /**
     * Filled by getMyReasons from the interest-matches request and handed to
     * EditReasonsListFragment for the "looking_to_meet" list.
     */
    private final ArrayList<InterestResponse> mMatchReasons = new ArrayList<>();

    /**
     * Request code passed with the camera intent and matched in onActivityResult to start cropping
     * the taken photo.
     */
    public static int REQUEST_IMAGE_CAPTURE = 412;
    /**
     * Set by getImageFile to the new file's absolute path with a "file:" prefix.
     */
    private String currentPhotoPath = "";

    /**
     * Together with imageUri this marks a picture waiting for upload: when both are non-null
     * postProfile sends it, the save button stays disabled until the upload answers, and
     * setProfileInView stops loading the server picture over it.
     */
    private File imageFile;
    /**
     * Set to the MediaStore output location when the camera is opened, then to the PNG copy when a
     * gallery image is picked, and finally to the saved JPEG after cropping.
     */
    private Uri imageUri;
    /**
     * Last bitmap decoded from a gallery pick; processImageFromGallery copies it to a PNG before
     * cropping.
     */
    private Bitmap bitmap;
    /**
     * Request code for the ACTION_OPEN_DOCUMENT picker used from KitKat on; onActivityResult sends
     * it to processImageFromGallery.
     */
    public static int GALLERY_KITKAT_INTENT_CALLED = 231; //random number
    /**
     * Request code for the ACTION_GET_CONTENT chooser used below KitKat.
     */
    public static int GALLERY_INTENT_CALLED = 152; //random number


    private static final String TAG = "ProfileFragment";

    /**
     * Backing field for getInstance; created on first use and then reused.
     */
    private static ProfileFragment instance;

    /**
     * Held so that the next setFragment can unregister it before registering a new one.
     */
    private BroadcastReceiver recommendationDeleteReceiver;

    /**
     * Creates a new instance of the Profile fragment. The purpose of this fragment is to allow the
     * user to manipulate their profile. This includes editing their profile and changing their profile picture
     *
     * @return instance of the fragment
     */
    public static ProfileFragment getInstance() {
        // A new fragment is built only the first time; each later call returns that same object.
        if (instance == null) {
            instance = new ProfileFragment();
        }
        return instance;
    }

    private View metadataContainer;

    private TextView profileMetadataText;

    private View contactSharingContainer;

    private TextView contactSharingHeader, contactSharingText, contactSharingValue;

    /**
     * Set from ContactSharingInfoReceivedEvent; null until that event arrives, which keeps the
     * contact-sharing section hidden.
     */
    private ContactSharingInfo contactSharingInfo;

    /**
     * Options taken from ContactSharingSettingsReceivedEvent; passed to
     * ProfileContactSharingFragment as they are, null included.
     */
    private ContactSharingOptions contactSharingSettings;

    private ImageView questionButton;

    private ImageView profileImageEditIcon;

    /**
     * Tapping it opens the metadata-only onboarding flow; it is made unclickable while editing is
     * disabled.
     */
    private ViewGroup metadataButtonContainer;

    /**
     * Shown only while editing is disabled, holding up to three message lines filled by
     * setupEditingDisabledMessage.
     */
    private ViewGroup profileEditDisabledMessageContainer;

    private TextView profileEditDisabledMessageText1, profileEditDisabledMessageText2, profileEditDisabledMessageText3;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_menu_profile;
    }

    @Override
    public void initResources(View view) {
        profileBtn.setText(App.data.getTranslation().editProfileSaveButton);

        setFonts();

        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsFirstNameEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsLastNameEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsCompanyEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsHeadlineEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsJobtitleEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsLocationEt);
        UIUtils.setBackgroundDrawableGlobalTint(profileDetailsSummaryEt);
        UIUtils.setBackgroundDrawableGlobalTint(qrCodeContainer);
    }

    /**
     * Attaches the one shared debounce watcher to all seven text fields. TextView keeps its
     * watchers in a list, so each call should follow a removeAutoSaveTextListeners call to avoid
     * holding the same watcher twice; the null check skips the work when views are not bound yet.
     */
    private void addAutoSaveTextListeners() {
        if (profileDetailsFirstNameEt == null) {
            return;
        }
        profileDetailsFirstNameEt.addTextChangedListener(editFinishedListener);
        profileDetailsLastNameEt.addTextChangedListener(editFinishedListener);
        profileDetailsJobtitleEt.addTextChangedListener(editFinishedListener);
        profileDetailsLocationEt.addTextChangedListener(editFinishedListener);
        profileDetailsCompanyEt.addTextChangedListener(editFinishedListener);
        profileDetailsSummaryEt.addTextChangedListener(editFinishedListener);
        profileDetailsHeadlineEt.addTextChangedListener(editFinishedListener);
    }

    /**
     * Detaches the shared watcher from all seven fields so that text set by code does not start a
     * save; it returns early when views are not bound.
     */
    private void removeAutoSaveTextListeners() {
        if (profileDetailsFirstNameEt == null) {
            return;
        }
        profileDetailsFirstNameEt.removeTextChangedListener(editFinishedListener);
        profileDetailsLastNameEt.removeTextChangedListener(editFinishedListener);
        profileDetailsJobtitleEt.removeTextChangedListener(editFinishedListener);
        profileDetailsLocationEt.removeTextChangedListener(editFinishedListener);
        profileDetailsCompanyEt.removeTextChangedListener(editFinishedListener);
        profileDetailsSummaryEt.removeTextChangedListener(editFinishedListener);
        profileDetailsHeadlineEt.removeTextChangedListener(editFinishedListener);
    }

    @Override
    public void setFragment() {
        profileDetailsFirstNameTv.setText(App.data.getTranslation().editProfileFirstNameLabel);
        profileDetailsLastNameTv.setText(App.data.getTranslation().editProfileLastNameLabel);
        profileDetailsCompanyTv.setText(App.data.getTranslation().editProfileCompany);
        profileDetailsSummaryTv.setText(App.data.getTranslation().editProfileJobCompany);
        profileDetailsLocationTv.setText(App.data.getTranslation().editProfileLocation);
        profileDetailsJobtitleTv.setText(App.data.getTranslation().editProfileJobTitle);
        profileDetailsHeadlineTv.setText(App.data.getTranslation().profileHeadlineTitle);
        profileRecommendationsHeaderTv.setText(App.data.getTranslation().editProfileRecommendationsHeader);
        profileProfileHeaderTv.setText(App.data.getTranslation().editProfileBasicInfo);
        profileLtmTv.setText(App.data.getTranslation().editProfileLookingToMeet);
        profileInterestedInTv.setText(App.data.getTranslation().editProfileInterestedIn);
        toolbarTitle.setText(App.data.getTranslation().toolbarProfile);
        contactSharingHeader.setText(App.data.getTranslation().contactDetailsAndVisibilityHeaderMobile);
        contactSharingText.setText(App.data.getTranslation().contactDetails);

        // setProfileInView fills the fields without starting a save; getMyReasons only starts
        // requests, whose callbacks update the counts later.
        setProfileInView();
        getMyReasons();

        // The previous receiver is unregistered before a new one is registered, so a single
        // registration re-runs setFragment on that broadcast while the view exists.
        if (recommendationDeleteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(recommendationDeleteReceiver);
        }
        recommendationDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // The broadcast can come after the view is destroyed, and setFragment writes
                // straight to views, so it runs only while a view exists.
                if (getView() != null) {
                    setFragment();
                }
            }
        };
        // The receiver only fires for this exact action string, so a sender must use the same
        // spelling.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(recommendationDeleteReceiver,
                new IntentFilter("BROADCAST_RECOMMENDATION_LIST_DELTE"));


        Log.i(TAG, "Set fragment");

        // Shows the counts already cached in App.data until the two reason requests finish and
        // refresh them.
        setReasonsCount();
    }

    private void setFonts() {
        // Headers, labels, name, headline, toolbar and QR text use the bold face; counts, category
        // labels and the metadata text use the regular face.
        FontContainer.setFont(App.latoBold, profileProfileHeaderTv, profileRecommendationsHeaderTv,
                profileDetailsCompanyTv, profileDetailsHeadlineTv, profileDetailsJobtitleTv,
                profileDetailsLocationTv, profileDetailsFirstNameTv, profileDetailsLastNameTv, profileDetailsSummaryTv,
                profileHeadlineTv, profileNameTv, toolbarTitle, qrCodeText);

        FontContainer.setFont(App.latoRegular, profileInterestedInCountTv, profileLtmCountTv, profileLtmTv,
                profileInterestedInTv, profileMetadataText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation is left entirely to the base class; the view it returns is passed on
        // unchanged.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Sends the edited fields with PATCH and, when a cropped image is pending, uploads it in a
     * separate request. The watchers are detached first so that text set while refreshing from the
     * response cannot trigger another save. They are re-attached on success or a network error
     * here, or later when setProfileInView runs.
     */
    public void postProfile() {
        // Built before the guard, and the guard drops it when the views are not bound.
        PostMe postMe = new PostMe();
        if (profileDetailsFirstNameEt == null) {
            return;
        }
        // Detached before reading the fields so that the refresh which follows a successful save
        // cannot schedule another save.
        removeAutoSaveTextListeners();
        // Every value is trimmed, so text made only of spaces counts as blank below.
        String firstName = profileDetailsFirstNameEt.getText().toString().trim();
        String lastName = profileDetailsLastNameEt.getText().toString().trim();
        String headline = profileDetailsHeadlineEt.getText().toString().trim();
        String jobTitle = profileDetailsJobtitleEt.getText().toString().trim();
        String companyName = profileDetailsCompanyEt.getText().toString().trim();
        String location = profileDetailsLocationEt.getText().toString().trim();
        String summary = profileDetailsSummaryEt.getText().toString().trim();

        // blank values are sent as a non-breaking space
        postMe.setFirstName(StringUtils.isBlank(firstName) ? "\u00A0" : firstName);
        postMe.setLastName(StringUtils.isBlank(lastName) ? "\u00A0" : lastName);
        // The full name joins the two parts with a plain space, so first "Ann" and a blank last
        // name give "Ann" followed by a space and a non-breaking space.
        postMe.setName((StringUtils.isBlank(firstName) ? "\u00A0" : firstName) + " " + (StringUtils.isBlank(lastName) ? "\u00A0" : lastName));
        postMe.setHeadline(StringUtils.isBlank(headline) ? "\u00A0" : headline);
        postMe.setJobTitle(StringUtils.isBlank(jobTitle) ? "\u00A0" : jobTitle);
        postMe.setCompanyName(StringUtils.isBlank(companyName) ? "\u00A0" : companyName);
        postMe.setLocation(StringUtils.isBlank(location) ? "\u00A0" : location);
        postMe.setSummary(StringUtils.isBlank(summary) ? "\u00A0" : summary);
        // The caption is cleared and the button disabled to block a second save while a request is
        // in flight; the callbacks below restore both.
        profileBtn.setEnabled(false);
        profileBtn.setText("");

        RetrofitApiWrapper.getInstance().patchMe(postMe, new RestCallback<UserLogged>() {
            @Override
            public void onSuccess(UserLogged restResponse) {
                // When a picture upload is also running, the button is left disabled here and the
                // upload callback restores it; with no pending picture the PATCH callback restores
                // it itself.
                if (getView() != null && (imageFile == null || imageUri == null)) {
                    profileBtn.setEnabled(true);
                    profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                    profilePb.setVisibility(View.GONE);
                }
                Log.i(TAG, "onSuccess");

                // keep the current container id across the user update
                int currentContainerId = -1;

                if (App.data.getUser() != null) {
                    currentContainerId = App.data.getUser().getCurrentContainerId();
                }

                // setUser replaces the whole cached user with the server response, which is why
                // the container id was read beforehand.
                App.getInstance().setUser(restResponse);

                // Only a positive id is written back, so with the -1 start value and no previous
                // user the new user keeps its own container id.
                if (currentContainerId > 0) {
                    App.data.getUser().setCurrentContainerId(currentContainerId);
                }

                // Lets other subscribers know the cached user has changed.
                EventBus.getDefault().post(new ProfileUpdatedEvent());
                // Auto-save resumes only after the new user is cached, so the refreshed fields are
                // not sent again at once.
                addAutoSaveTextListeners();
            }

            @Override
            public void onError(int code, String message) {
                // With the view gone the buttons cannot be reset, so nothing else happens; the
                // watchers stay detached until setProfileInView reattaches them.
                if (getView() == null) {
                    return;
                }
                if (imageFile == null || imageUri == null) {
                    profileBtn.setEnabled(true);
                    profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                    profilePb.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                // getActivity can be null once the fragment is detached, so building the toast is
                // wrapped and a failure is only logged.
                try {
                    Toast.makeText(getActivity(), App.data.getTranslation().myProfileUpdateFailed, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (getView() != null && (imageFile == null || imageUri == null)) {
                    profileBtn.setEnabled(true);
                    profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                    profilePb.setVisibility(View.GONE);
                }
                // Reattached even without a view; addAutoSaveTextListeners does its own binding
                // check.
                addAutoSaveTextListeners();
            }
        });

        // The upload starts right after the PATCH is queued and does not wait for it, so both
        // callbacks may reset the button in either order.
        if (imageFile != null && imageUri != null) {
            // The MIME type is asked from the content resolver; when it reports none, "image/png"
            // is used.
            String contentType = getActivity().getContentResolver().getType(imageUri);
            RequestBody requestFile = RequestBody.create(MediaType.parse(contentType == null ? "image/png" : contentType), imageFile);
            // The file goes in a multipart part named "picture" and carries the file's own name.
            MultipartBody.Part body = MultipartBody.Part.createFormData("picture", imageFile.getName(), requestFile);
            RetrofitApiWrapper.getInstance().userPostImage(body, new RestCallback<ImageUpload>() {
                @Override
                public void onSuccess(ImageUpload restResponse) {
                    // Upload success resets the button and progress bar regardless of how the
                    // PATCH ended.
                    if (getView() == null) {
                        return;
                    }
                    profileBtn.setEnabled(true);
                    profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                    profilePb.setVisibility(View.GONE);
                }


                @Override
                public void onError(int code, String message) {
                    // The failure toast is built before the view check, so it shows even when the
                    // view is gone, provided the activity still exists.
                    Log.e(TAG, "onError: " + message);
                    try {
                        Toast.makeText(getActivity(), App.data.getTranslation().myProfileImageUploadFailed, Toast.LENGTH_LONG).show();
                        if (getView() == null) {
                            return;
                        }
                        profileBtn.setEnabled(true);
                        profileBtn.setText(App.data.getTranslation().editProfileSaveButton);
                        profilePb.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNetworkError(Throwable e) {
                    // A network failure reuses the error path with the code 100, so the user sees
                    // the same toast and the button is reset.
                    onError(100, e.getMessage());
                }
            });
        }
    }

    /**
     * Blocks every text field, the picture tap and the metadata tap, greys the edit icon and shows
     * the explanation filled in by setupEditingDisabledMessage.
     */
    private void disableProfileEditing() {
        profileMetadataText.setEnabled(false);
        profileDetailsFirstNameEt.setEnabled(false);
        profileDetailsLastNameEt.setEnabled(false);
        profileDetailsCompanyEt.setEnabled(false);
        profileDetailsHeadlineEt.setEnabled(false);
        profileDetailsJobtitleEt.setEnabled(false);
        profileDetailsLocationEt.setEnabled(false);
        profileDetailsSummaryEt.setEnabled(false);
        profileDetailsSummaryEt.setEnabled(false);
        profileImageFl.setClickable(false);
        metadataButtonContainer.setClickable(false);
        UIUtils.setImageTint(profileImageEditIcon, getResources().getColor(R.color.text_grey));

        profileEditDisabledMessageContainer.setVisibility(View.VISIBLE);
        setupEditingDisabledMessage();
    }

    /**
     * Reverses disableProfileEditing: fields and taps are active again, the icon gets the global
     * tint back and the explanation is hidden.
     */
    private void enableProfileEditing() {
        profileMetadataText.setEnabled(true);
        profileDetailsFirstNameEt.setEnabled(true);
        profileDetailsLastNameEt.setEnabled(true);
        profileDetailsCompanyEt.setEnabled(true);
        profileDetailsHeadlineEt.setEnabled(true);
        profileDetailsJobtitleEt.setEnabled(true);
        profileDetailsLocationEt.setEnabled(true);
        profileDetailsSummaryEt.setEnabled(true);
        profileDetailsSummaryEt.setEnabled(true);
        profileImageFl.setClickable(true);
        metadataButtonContainer.setClickable(true);
        UIUtils.setImageGlobalTint(profileImageEditIcon);

        profileEditDisabledMessageContainer.setVisibility(View.GONE);
    }

    private void onBackClicked(View view) {
        // Navigation happens first and the save follows; postProfile reads the field values still
        // held in this object's views.
        MainFragmentActivity.getInstance().onBackPressed();
        postProfile();
    }

    /**
     * Called through EventBus for each BackPressedEvent, while this object is registered, so the
     * back key saves the edits too.
     */
    @Subscribe
    public void onBackPressed(BackPressedEvent backPressedEvent) {
        postProfile();
    }

    /**
     * Gets the image file so that the URI can be returned and a picture taken and saved appropriately
     *
     * @return image file
     * @throws IOException
     */
    private File getImageFile() throws IOException {
        // Create an image file name
        String timeStamp = String.valueOf(System.currentTimeMillis());
        // createTempFile adds a random part and the ".jpg" suffix after this prefix, so a
        // timestamp of 12345 gives a name like "JPEG_12345_<random>.jpg".
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The file goes in DCIM/Camera of public external storage; createTempFile throws
        // IOException if that directory is missing or cannot be written.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        currentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        try {
            // 262556 and 262375 are the camera and gallery request codes as forwarded by the activity
            if (requestCode == 262556 || requestCode == REQUEST_IMAGE_CAPTURE) {
                processImageFromCamera(intent);
            } else if (requestCode == 262375 || requestCode == GALLERY_KITKAT_INTENT_CALLED) {
                processImageFromGallery(intent);
            } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                processImageFromUCrop(intent);

                // The cropped picture is shown in the circle right away, before the upload
                // finishes.
                GlideUtils.loadImage(profileImageIv, imageUri, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);

                // With both image fields now set, this save also uploads the picture.
                postProfile();
            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(intent);
                Log.e("Cropping", "Error on cropping", cropError);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the crop result, writes it again as a JPEG at quality 97 into the app's files
     * directory as "test.jpg", and points imageFile and imageUri at that copy.
     */
    private void processImageFromUCrop(Intent intent) throws IOException {
        imageUri = UCrop.getOutput(intent);
        // This first value is replaced below once the copy is written.
        imageFile = new File(imageUri.getPath());
        Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
        // save img
        File imageFileTemp = new File(getContext().getFilesDir() + File.separator + "test.jpg");
        if (imageFileTemp.exists()) {
            // A copy left by an earlier pick is deleted so that the new stream starts from an
            // empty file.
            imageFileTemp.delete();
        }
        FileOutputStream fostream = new FileOutputStream(imageFileTemp);
        imageFile = imageFileTemp;
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 97, fostream);
        fostream.flush();
        // The URI now matches the saved copy, so postProfile uploads that file.
        imageUri = Uri.fromFile(imageFile);
    }

    /**
     * Decodes the picked image, first through MediaStore and then by decoding the stream, writes
     * it to "image.png", and opens a 1:1 crop capped at 1000 by 1000 pixels; with no data in the
     * intent nothing happens.
     */
    private void processImageFromGallery(Intent intent) throws IOException {
        if (intent != null && intent.getData() != null) {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), intent.getData());
            if (bitmap == null) {
                Uri imageUri = intent.getData();
                bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));
            }
            if (bitmap == null) {
                Log.e("ProfileFragment", "NO BITMAP");
                return;
            }

            // The crop result is written to "temp_photo.jpg" in the app's external files directory
            // and read back in processImageFromUCrop.
            File file = new File(App.getInstance().getExternalFilesDir(null) + File.separator + "temp_photo.jpg");
            Uri destination = Uri.fromFile(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // The width and height are kept, so this makes a copy at the same size rather than a
            // resized one.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), false);
            // imageFile and imageUri point at the PNG copy, which is the crop source.
            imageFile = ImageUtils.writeBitmapToPngFile(getActivity(), scaledBitmap, "image.png");
            imageUri = Uri.fromFile(new File(imageFile.getAbsolutePath()));

            UCrop.Options cropOptions = new UCrop.Options();
            cropOptions.setToolbarWidgetColor(Properties.getInstance().getGlobalColor());
            cropOptions.setActiveControlsWidgetColor(Properties.getInstance().getGlobalColor());
            // UCrop is started from the activity, so its result arrives in onActivityResult under
            // UCrop.REQUEST_CROP.
            UCrop.of(imageUri, destination).withAspectRatio(1, 1).withMaxResultSize(1000, 1000).withOptions(cropOptions)
                    .start(getActivity());
        }
    }

    private void processImageFromCamera(Intent intent) throws IOException {
        // imageUri comes from the MediaStore row inserted in doOpenCamera; without it there is no
        // photo to crop.
        if (imageUri == null) {
            return;
        }
        File file = new File(App.getInstance().getExternalFilesDir(null) + File.separator + "temp_photo.jpg");
        // A leftover crop output from an earlier pick is removed before it is used as the
        // destination again.
        if (file.exists()) {
            file.delete();
        }
        Uri destination = Uri.fromFile(file);
        UCrop.Options cropOptions = new UCrop.Options();
        cropOptions.setToolbarWidgetColor(Properties.getInstance().getGlobalColor());
        cropOptions.setActiveControlsWidgetColor(Properties.getInstance().getGlobalColor());
        // Same square crop and 1000-pixel cap as for gallery images, reading the photo straight
        // from the MediaStore location.
        UCrop.of(imageUri, destination).withAspectRatio(1, 1).withMaxResultSize(1000, 1000).withOptions(cropOptions)
                .start(getActivity());
    }

    public void setProfileInView() {
        // Needs bound views and a logged user; without either the screen is left unchanged.
        if (profileDetailsFirstNameEt == null || App.getInstance().getLoggedUser() == null) {
            return;
        }
        // Detached for the whole refresh so that the setText calls below cannot schedule a save;
        // they are reattached at the end.
        removeAutoSaveTextListeners();
        // The header name adds a space only after a non-empty first name, so "Ann" and "Lee" give
        // "Ann Lee", and an empty first name with "Lee" gives "Lee".
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(App.getInstance().getLoggedUser().getFirstName())) {
            name.append(App.getInstance().getLoggedUser().getFirstName());
            name.append(" ");
        }
        if (!TextUtils.isEmpty(App.getInstance().getLoggedUser().getLastName())) {
            name.append(App.getInstance().getLoggedUser().getLastName());
        }
        profileNameTv.setText(name.toString());
        profileHeadlineTv.setText(App.getInstance().getLoggedUser().getHeadline());

        // A locally picked picture takes precedence, so the server picture or the placeholder is
        // loaded only when none is pending.
        if (imageFile == null) {
            if (!TextUtils.isEmpty(App.getInstance().getLoggedUser().getPictureUrl())) {
                GlideUtils.loadImage(profileImageIv, App.getInstance().getLoggedUser().getPictureUrl(),
                        App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            } else {
                GlideUtils.loadImage(profileImageIv, R.drawable.image_placeholder,
                        App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            }
        }
        // Each field is set only when its text differs from the stored value, which leaves the
        // cursor alone while the user is typing; a null stored value never equals the text, so the
        // field is set to null and shows empty.
        if (!profileDetailsFirstNameEt.getText().toString().equals(App.getInstance().getLoggedUser().getFirstName())) {
            profileDetailsFirstNameEt.setText(App.getInstance().getLoggedUser().getFirstName());
        }
        if (!profileDetailsLastNameEt.getText().toString().equals(App.getInstance().getLoggedUser().getLastName())) {
            profileDetailsLastNameEt.setText(App.getInstance().getLoggedUser().getLastName());
        }
        if (!profileDetailsJobtitleEt.getText().toString().equals(App.getInstance().getLoggedUser().getJobTitle())) {
            profileDetailsJobtitleEt.setText(App.getInstance().getLoggedUser().getJobTitle());
        }
        if (!profileDetailsLocationEt.getText().toString().equals(App.getInstance().getLoggedUser().getLocation())) {
            profileDetailsLocationEt.setText(App.getInstance().getLoggedUser().getLocation());
        }
        if (!profileDetailsCompanyEt.getText().toString().equals(App.getInstance().getLoggedUser().getCompanyName())) {
            profileDetailsCompanyEt.setText(App.getInstance().getLoggedUser().getCompanyName());
        }
        if (!profileDetailsSummaryEt.getText().toString().equals(App.getInstance().getLoggedUser().getSummary())) {
            // The summary is shown as rendered HTML while the comparison uses the raw string, so a
            // summary with markup is set again on every refresh.
            profileDetailsSummaryEt.setText(UIUtils.fromHtml(App.getInstance().getLoggedUser().getSummary()));
        }
        if (!profileDetailsHeadlineEt.getText().toString().equals(App.getInstance().getLoggedUser().getHeadline())) {
            profileDetailsHeadlineEt.setText(App.getInstance().getLoggedUser().getHeadline());
        }

        // The headline field gets no placeholder here, while the other six text fields share the
        // "write here" hint.
        profileDetailsFirstNameEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsLastNameEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsJobtitleEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsCompanyEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsLocationEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        profileDetailsSummaryEt.setHint(App.data.getTranslation().utilPlaceholderWriteHere);

        profileMetadataText.setText(App.data.getTranslation().profileMetadataText);

        // Every position with a non-blank summary overwrites the summary field, so the last one
        // wins: positions with "x", a blank and "z" leave "z".
        for (Position position : App.getInstance().getLoggedUser().getPositions()) {
            if (StringUtils.isNotBlank(position.getSummary())) {
                profileDetailsSummaryEt.setText(UIUtils.fromHtml(position.getSummary()));
            }
        }

        // loadScanId and checkIfMetadataExists may finish later through events; the watchers come
        // back only after all the text above has been set.
        loadScanId();
        checkIfMetadataExists();
        addAutoSaveTextListeners();

        // The container config request runs on every refresh, and editing is switched on at the
        // end whatever state it was in.
        OnboardingMetadataEndpoint.getContainerConfig();
        enableProfileEditing();
    }

    /**
     * The first line is a fixed notice and the second is chosen by container. The third is an
     * underlined link shown only when its label is non-empty, and tapping it opens the URL only
     * when that is non-empty too.
     */
    private void setupEditingDisabledMessage() {
        profileEditDisabledMessageText1.setText(App.data.getTranslation().profileEditingDisabled);
        profileEditDisabledMessageText2.setText(getProfileDisabledTextMessage());
        if (!TextUtils.isEmpty(getProfileDisabledTextLinkLabel())) {
            profileEditDisabledMessageText3.setText(getProfileDisabledTextLinkLabel());
            profileEditDisabledMessageText3.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            profileEditDisabledMessageText3.setOnClickListener(view -> {
                String url = getProfileDisabledTextLinkUrl();
                if (!TextUtils.isEmpty(url)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        } else {
            profileEditDisabledMessageText3.setVisibility(View.GONE);
        }
    }

    /**
     * Three specific container ids each map to their own translation key and any other id gets the
     * last key; getProfileDisabledTextLinkLabel and getProfileDisabledTextLinkUrl use the same
     * three ids and must be kept in step.
     */
    private String getProfileDisabledTextMessage() {
        if (App.getCurrentContainerId() == 3671) {
            return App.data.getTranslation().getString("profileEditingDisabledMessageMoney2020Europe");
        } else if (App.getCurrentContainerId() == 3744) {
            return App.data.getTranslation().getString("profileEditingDisabledMessageMoney2020Usa");
        } else if (App.getCurrentContainerId() == 3914) {
            return App.data.getTranslation().getString("profileEditingDisabledMessageBloomberg");
        } else {
            return App.data.getTranslation().getString("profileEditingDisabledMessageDSEI");
        }
    }


    /**
     * Same container mapping as getProfileDisabledTextMessage, giving the label of the link line;
     * an empty result hides that line.
     */
    private String getProfileDisabledTextLinkLabel() {
        if (App.getCurrentContainerId() == 3671) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelMoney2020Europe");
        } else if (App.getCurrentContainerId() == 3744) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelMoney2020Usa");
        } else if (App.getCurrentContainerId() == 3914) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelBloomberg");
        } else {
            return App.data.getTranslation().getString("profileEditingDisabledLinkLabelDSEI");
        }
    }

    /**
     * Same container mapping again, giving the address opened with ACTION_VIEW when the link line
     * is tapped.
     */
    private String getProfileDisabledTextLinkUrl() {
        if (App.getCurrentContainerId() == 3671) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkMoney2020Europe");
        } else if (App.getCurrentContainerId() == 3744) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkMoney2020Usa");
        } else if (App.getCurrentContainerId() == 3914) {
            return App.data.getTranslation().getString("profileEditingDisabledLinkBloomberg");
        } else {
            return App.data.getTranslation().getString("profileEditingDisabledLinkDSEI");
        }
    }

    /**
     * Starts two separate requests that may finish in either order; each one stores its list in
     * App.data and in the matching local list, then refreshes the counts. Errors leave the earlier
     * lists and counts in place.
     */
    private void getMyReasons() {
        RetrofitApiWrapper.getInstance().getUserInterestSubject(new RestCallback<List<InterestResponse>>() {
            @Override
            public void onSuccess(List<InterestResponse> restResponse) {
                // The counts read App.data, so they must be updated before setReasonsCount runs.
                App.data.setInterests(restResponse);
                // Cleared before the refill so that repeated loads do not stack duplicate entries.
                mSubjectReasons.clear();
                mSubjectReasons.addAll(restResponse);

                setReasonsCount();
            }

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
            }
        });

        RetrofitApiWrapper.getInstance().getUserInterestMatches(new RestCallback<List<InterestResponse>>() {
            @Override
            public void onSuccess(List<InterestResponse> restResponse) {
                App.data.setMatches(restResponse);
                mMatchReasons.clear();
                mMatchReasons.addAll(restResponse);
                setReasonsCount();
            }

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
            }
        });

    }

    /**
     * Shows the sizes of the lists cached in App.data; it returns early when there is no view, as
     * it can be called from request callbacks.
     */
    private void setReasonsCount() {
        if (getView() == null) {
            return;
        }
        profileInterestedInCountTv.setText(String.valueOf(App.data.getInterests().size()));
        profileLtmCountTv.setText(String.valueOf(App.data.getMatches().size()));
    }

    @Override
    protected MainFragmentActivity getMainFragmentActivity() {
        return (MainFragmentActivity) getActivity();
    }

    @Override
    protected void bindView(View view) {
        profileImageIv = view.findViewById(R.id.profile_image_iv);
        profileNameTv = view.findViewById(R.id.profile_name_tv);
        profileHeaderLl = view.findViewById(R.id.profile_header_ll);
        profileRecommendationsHeaderTv = view.findViewById(R.id.profile_recommendations_header_tv);
        profileLtmTv = view.findViewById(R.id.profile_ltm_tv);
        profileLtmCountTv = view.findViewById(R.id.profile_ltm_count_tv);
        profileLtmFl = view.findViewById(R.id.profile_ltm_fl);
        profileInterestedInTv = view.findViewById(R.id.profile_interested_in_tv);
        profileInterestedInCountTv = view.findViewById(R.id.profile_interested_in_count_tv);
        profileInterestedInFl = view.findViewById(R.id.profile_interested_in_fl);
        profileProfileHeaderTv = view.findViewById(R.id.profile_profile_header_tv);
        profileDetailsFirstNameTv = view.findViewById(R.id.profile_details_first_name_tv);
        profileDetailsFirstNameEt = view.findViewById(R.id.profile_details_first_name_et);
        profileDetailsLastNameTv = view.findViewById(R.id.profile_details_last_name_tv);
        profileDetailsLastNameEt = view.findViewById(R.id.profile_details_last_name_et);
        profileDetailsJobtitleTv = view.findViewById(R.id.profile_details_jobtitle_tv);
        profileDetailsJobtitleEt = view.findViewById(R.id.profile_details_jobtitle_et);
        profileDetailsCompanyTv = view.findViewById(R.id.profile_details_company_tv);
        profileDetailsCompanyEt = view.findViewById(R.id.profile_details_company_et);
        profileDetailsSummaryTv = view.findViewById(R.id.profile_details_summary_tv);
        profileDetailsSummaryEt = view.findViewById(R.id.profile_details_summary_et);
        fragmentMenuProfileSv = view.findViewById(R.id.fragment_menu_profile_sv);
        profileBtn = view.findViewById(R.id.profile_btn);
        profileDetailsHeadlineTv = view.findViewById(R.id.profile_details_headline_tv);
        profileDetailsHeadlineEt = view.findViewById(R.id.profile_details_headline_et);
        profileDetailsLocationTv = view.findViewById(R.id.profile_details_location_tv);
        profileDetailsLocationEt = view.findViewById(R.id.profile_details_location_et);
        profileHeadlineTv = view.findViewById(R.id.profile_headline_tv);
        profilePb = view.findViewById(R.id.profile_pb);
        profileImageFl = view.findViewById(R.id.profile_image_fl);

        toolbarTitle = view.findViewById(R.id.toolbar_title);
        qrCodeText = view.findViewById(R.id.qr_code_text);
        qrCodeContainer = view.findViewById(R.id.qr_code_container);
        metadataContainer = view.findViewById(R.id.profile_metadata_container);
        profileMetadataText = view.findViewById(R.id.profile_metadata_text);
        contactSharingContainer = view.findViewById(R.id.contact_sharing_container);
        contactSharingHeader = view.findViewById(R.id.contact_sharing_header);
        contactSharingText = view.findViewById(R.id.contact_sharing_text);
        contactSharingValue = view.findViewById(R.id.contact_sharing_value);

        questionButton = view.findViewById(R.id.question_button);
        profileImageEditIcon = view.findViewById(R.id.profile_image_edit_icon);
        metadataButtonContainer = view.findViewById(R.id.profile_metadata_button_container);
        profileEditDisabledMessageContainer = view.findViewById(R.id.profile_edit_disabled_message_container);
        profileEditDisabledMessageText1 = view.findViewById(R.id.profile_edit_disabled_message_text1);
        profileEditDisabledMessageText2 = view.findViewById(R.id.profile_edit_disabled_message_text2);
        profileEditDisabledMessageText3 = view.findViewById(R.id.profile_edit_disabled_message_text3);

        // These two views are used only to attach click handlers, so they are not kept in fields.
        View backButton = view.findViewById(R.id.back_button);
        View contactSharingButtonContainer = view.findViewById(R.id.contact_sharing__button_container);

        backButton.setOnClickListener(v -> onBackClicked(v));
        profileBtn.setOnClickListener(view1 -> onViewClicked(view1));
        profileLtmFl.setOnClickListener(view1 -> onCatClicked(view1));
        // Both category frames share one handler that tells them apart by view id.
        profileInterestedInFl.setOnClickListener(view1 -> onCatClicked(view1));
        profileImageFl.setOnClickListener(v -> onImageClicked());
        qrCodeContainer.setOnClickListener(v -> showQRCode());
        metadataButtonContainer.setOnClickListener(v -> onChangeMetadataClick());
        contactSharingButtonContainer.setOnClickListener(v -> onContactSharingClick());
        questionButton.setOnClickListener(v -> onQuestionButtonClicked());
    }

    private void onViewClicked(View view) {
        // The keyboard is hidden before saving so the progress state is not covered.
        hideKeyboard();
        postProfile();
    }

    /**
     * Opens the reason editor for the tapped category with its title, a type key and the current
     * local list; saving in the editor calls getMyReasons so both lists and counts are reloaded. A
     * view id not listed here does nothing.
     */
    private void onCatClicked(View view) {
        EditReasonsListFragment fragment = new EditReasonsListFragment();
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.profile_ltm_fl:
                bundle.putString("title", App.data.getTranslation().editProfileLookingToMeet);
                bundle.putString("type", "looking_to_meet");
                bundle.putSerializable("reasons", mMatchReasons);
                fragment.setOnSaveClickListener(new EditReasonsListFragment.SaveClickListener() {
                    @Override
                    public void didClickSave() {
                        getMyReasons();
                    }
                });
                getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                break;
            case R.id.profile_interested_in_fl:
                bundle.putString("title", App.data.getTranslation().editProfileInterestedIn);
                bundle.putString("type", "interested_in");
                bundle.putSerializable("reasons", mSubjectReasons);
                fragment.setOnSaveClickListener(new EditReasonsListFragment.SaveClickListener() {
                    @Override
                    public void didClickSave() {
                        getMyReasons();
                    }
                });
                getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
                break;
        }
    }

    private void onImageClicked() {
        // The positive button opens the gallery and the negative one the camera; both labels are
        // fixed English text.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doOpenGallery();
            }
        });
        builder.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doOpenCamera();
            }
        });
        builder.show();
    }

    private void doOpenCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app can handle the capture intent.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionWrapper permissionWrapper = new PermissionWrapper.Builder(getContext())
                        .addPermissions(new String[]{Manifest.permission.CAMERA})
                        .addPermissionRationale("Please allow Camera Permission to be able to take photo")
                        .addPermissionsGoSettings(true)
                        .addRequestPermissionsCallBack(new OnRequestPermissionsCallBack() {
                            @Override
                            public void onGrant() {
                                // A new MediaStore image row supplies the output location, and
                                // keeping it in imageUri is what lets processImageFromCamera crop
                                // the result.
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                                imageUri = getContext().getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                // Started from the activity with REQUEST_IMAGE_CAPTURE, so the
                                // result reaches onActivityResult through the activity.
                                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }

                            @Override
                            public void onDenied(String permission) {
                                // A denied permission is only logged; the user gets no message.
                                Log.i(getClass().getSimpleName(), "Permission was not granted.");
                            }
                        }).build();
                permissionWrapper.request();
            } else {
                // Below Android M the capture runs without EXTRA_OUTPUT, so imageUri is not set
                // here and processImageFromCamera only continues if an earlier value is still
                // held.
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void doOpenGallery() {
        // Older versions use a GET_CONTENT chooser, newer ones the document picker limited to
        // openable images.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //below kitkat
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            getActivity().startActivityForResult(Intent.createChooser(intent, "Select image"),
                    GALLERY_INTENT_CALLED);
        } else {
            //kitkat +
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            getActivity().startActivityForResult(intent,
                    GALLERY_KITKAT_INTENT_CALLED);
        }
    }

    private void showQRCode() {
        // The scan id is kept as the container's tag by showQRCodeButton; with no tag yet the tap
        // does nothing.
        String scanId = (String) qrCodeContainer.getTag();

        if (scanId != null) {
            ProfileQRCodeFragment fragment = new ProfileQRCodeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ARGS_SCAN_ID", scanId);

            MainFragmentActivity.getInstance().addFragment(fragment, bundle,
                    ThingPopupFragment.class.getName(), "Right", "Right");
        }
    }

    @Subscribe
    public void onQRCodeReturned(QRCodeScanIdReturnedEvent event) {
        // Events for a different container, or arriving when no container is selected, are
        // ignored.
        if (App.data.getContainer() == null || App.data.getContainer().getId() != event.getContainerId()) {
            return;
        }

        // The scan id is cached for this container so that the next loadScanId can show the button
        // without another request.
        App.data.saveScanId(event.getScanId(), App.data.getContainer().getId());
        showQRCodeButton(event.getScanId());
    }

    private void showQRCodeButton(String scanId) {
        qrCodeContainer.setTag(scanId);
        // "[event_name]" in the translated text is replaced by the container name, so "Code for
        // [event_name]" with name "Expo" reads "Code for Expo".
        qrCodeText.setText(App.data.getTranslation().profileQRCodeText.replace("[event_name]", App.data.getContainer().getName()));
        qrCodeContainer.setVisibility(View.VISIBLE);
    }

    private void loadScanId() {
        if (App.data.getContainer() == null) {
            return;
        }

        // A cached scan id shows the button at once; otherwise the endpoint is asked and its
        // answer comes back as a QRCodeScanIdReturnedEvent.
        if (App.data.getScanId(App.data.getContainer().getId()) != null) {
            showQRCodeButton(App.data.getScanId(App.data.getContainer().getId()));
        } else {
            QRCodeEndpoint.getInstance().getQRCodeScanId(App.data.getContainer().getId());
        }
    }

    private void checkIfMetadataExists() {
        // Only starts the request; the result is handled in onMetadataLoaded.
        OnboardingMetadataEndpoint.getOnboardingMetadata();
    }

    @Subscribe
    public void onMetadataLoaded(MetadataLoadedEvent event) {
        // The metadata section is shown only when the cached list holds at least one active entry.
        metadataContainer.setVisibility(hasActiveMetadata() ? View.VISIBLE : View.GONE);
    }

    private boolean hasActiveMetadata() {
        // An empty list gives false, the same result the loop would give.
        if (App.data.getCachedOnboardingMetadata().isEmpty()) {
            return false;
        }
        for (OnboardingMetadata metadata : App.data.getCachedOnboardingMetadata()) {
            if (metadata.isActive()) {
                return true;
            }
        }
        return false;
    }

    private void onChangeMetadataClick() {
        // The onboarding flow opens for metadata only, with contact sharing turned off, and only
        // when a container is selected.
        if (App.data.getContainer() != null) {
            Intent intent = new Intent(getContext(), OnboardingFlowActivity.class);
            intent.putExtra("ARGS_SHOW_METADATA_ONLY", true);
            intent.putExtra("ARGS_SHOW_CONTACT_SHARING", false);
            startActivity(intent);
        }
    }

    @Subscribe
    public void onContactSharingInforeceived(ContactSharingInfoReceivedEvent event) {
        contactSharingInfo = event.getContactSharingInfo();
        refreshContactSharingInfo();
    }

    @Subscribe
    public void onContactSharingSettingsReceived(ContactSharingSettingsReceivedEvent event) {
        // Stored first, then the sharing info is requested, whose answer arrives as
        // ContactSharingInfoReceivedEvent and is shown by refreshContactSharingInfo.
        contactSharingSettings = event.getContactSharingInfo().getData().getContactSharingContainer().getContactSharingOptions();
        OnboardingMetadataEndpoint.getContactSharingInfo();
    }

    private void refreshContactSharingInfo() {
        // The section is hidden when there is no info yet or when sharing is DISABLED.
        if (contactSharingInfo == null || ContactSharing.DISABLED == contactSharingInfo.getContactSharing()) {
            contactSharingContainer.setVisibility(View.GONE);
        } else {
            contactSharingContainer.setVisibility(View.VISIBLE);
        }

        if (contactSharingInfo == null) {
            return;
        }

        // Each enabled mode sets its translated label; any other value leaves the previous label
        // in place.
        switch (contactSharingInfo.getContactSharing()) {
            case CONNECTIONS_ONLY:
                contactSharingValue.setText(App.data.getTranslation().sharingConnections);
                break;
            case PRIVATE:
                contactSharingValue.setText(App.data.getTranslation().sharingPrivate);
                break;
            case PUBLIC:
                contactSharingValue.setText(App.data.getTranslation().sharingPublic);
                break;
        }
    }

    private void onContactSharingClick() {
        // Both values are passed as they are, null included if their events have not arrived yet.
        ProfileContactSharingFragment fragment = new ProfileContactSharingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ARGS_CONTACT_SHARING_SETTINGS", contactSharingSettings);
        bundle.putSerializable("ARGS_CONTACT_SHARING_INFO", contactSharingInfo);
        getMainFragmentActivity().addFragment(fragment, bundle, TAG, "Right", "Right");
    }

    @Subscribe
    public void onContactSharingInfoSaved(ContactSharingInfoSavedEvent event) {
        // After a save elsewhere the container config is requested again, the same call
        // setProfileInView makes.
        OnboardingMetadataEndpoint.getContainerConfig();
    }

    private void onQuestionButtonClicked() {
        // Shows the contact-details explanation in a balloon anchored to the question button.
        UIUtils.showBalloonPopup(App.data.getTranslation().contactDetailsExplanationMobile, questionButton, getContext(), 0.6f);
    }

    /**
     * Debounces typing into one save. afterTextChanged with non-empty text records the time and
     * schedules a check 1500 ms later, and onTextChanged first cancels any pending check, so every
     * keystroke restarts the wait. Example: a key at t=0 schedules t=1500, a key at t=800 cancels
     * it and schedules t=2300, and at t=2300 the check passes because 2300 > 800 + 1000, so
     * postProfile runs once.
     */
    private final TextWatcher editFinishedListener = new TextWatcher() {
        final long delay = 1500;// 1.5 seconds after user stops typing
        long lastTextEdit = 0;
        // Created with the fragment, so the checks run on the looper of the thread that built this
        // object.
        final Handler handler = new Handler();

        private final Runnable inputFinishChecker = new Runnable() {
            public void run() {
                // The check allows 500 ms of slack, so a save runs once at least 1000 ms have
                // passed since the last recorded edit.
                if (System.currentTimeMillis() > (lastTextEdit + delay - 500)) {
                    postProfile();
                    handler.removeCallbacks(inputFinishChecker);
                }
            }
        };

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Called before afterTextChanged for the same edit, so a new check is never cancelled
            // straight after it is scheduled.
            handler.removeCallbacks(inputFinishChecker);
        }

        public void afterTextChanged(Editable cs) {
            // An edit that leaves a field empty schedules no check, and because onTextChanged
            // already cancelled the pending one, that edit alone does not save.
            if (cs.length() > 0) {
                lastTextEdit = System.currentTimeMillis();
                handler.postDelayed(inputFinishChecker, delay);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
    };
}
