/*
 * Builds a centered share dialog for one community and sends a share message through one of five
 * targets. The constructor inflates the layout and sizes the window, then init binds the views and
 * builds one BranchUniversalObject from the community's name, description and id. It then asks for
 * one short link per target, and each link lands in its own field when its callback reports no
 * error. Each click handler does nothing while its field is still null. Otherwise it fills a
 * translated template's placeholders with the community name and either that link or a white-label
 * text, and starts an intent aimed at one app or at a chooser.
 */
package com.zenredor.menu.swipe.Community;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class CommunityShareDialogFragment extends Dialog {

    TextView mDialogTitle, mDialogMessage, mFacebookMessengerText, mWhatsAppText, mGmailText, mTextText;
    ImageButton mDialogCancel;
    Button mDialogMore;

    ImageView mFacebookMessengerIcon, mWhatsAppIcon, mGmailIcon, mTextIcon;

    ScrollView mScrollView;

    /**
     * Context passed in by the caller, used for link generation and for starting every share
     * activity except the email one.
     */
    private Context mContext;

    /**
     * Source of the name, description and id used in the links and messages, so it must be
     * non-null before init runs.
     */
    private Container mCommunity;

    private boolean mJustCreated;

    /**
     * Shared by all five link requests, so the links differ only in their LinkProperties.
     */
    private BranchUniversalObject branchUniversalObject;

    /**
     * Each stays null until its generateShortUrl callback succeeds; while null, the matching
     * button ignores taps.
     */
    private String mFacebookDeeplink, mWhatsAppDeeplink, mGmailDeeplink, mTextDeeplink, mMoreDeeplink;

    /**
     * The content view is set before init because init looks up every view with findViewById
     * against this layout.
     */
    public CommunityShareDialogFragment(Context activity, Container community) {
        super(activity, R.style.DialogPopupStyle);
        mContext = activity;
        mCommunity = community;
        setContentView(R.layout.dialog_create_community_share);
        // Wrap-content size plus both center gravities shrink the window to the layout and place
        // it mid-screen; the attributes are read, changed and written back so the other window
        // attributes are kept.
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        getWindow().setAttributes(wmlp);

        init();
    }

    public void init() {

        mDialogTitle = findViewById(R.id.dialog_nalert_header_tv);
        mDialogMessage = findViewById(R.id.dialog_nalert_message_tv);
        mFacebookMessengerText = findViewById(R.id.facebook_messenger_text);
        mWhatsAppText = findViewById(R.id.whatsapp_text);
        mGmailText = findViewById(R.id.gmail_text);
        mTextText = findViewById(R.id.text_text);
        mDialogCancel = findViewById(R.id.dialog_nalert_left_btn);
        mDialogMore = findViewById(R.id.dialog_nalert_right_btn);
        mFacebookMessengerIcon = findViewById(R.id.facebook_messenger_icon);
        mWhatsAppIcon = findViewById(R.id.whatsapp_icon);
        mGmailIcon = findViewById(R.id.gmail_icon);
        mTextIcon = findViewById(R.id.text_icon);

        mScrollView = findViewById(R.id.fragment_menu_profile_about_sv);

        // The community id is stored as a string under the CommunityProfile metadata key, so id 42
        // is stored as "42".
        branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("")
                .setTitle(mCommunity.getName())
                .setContentDescription(mCommunity.getDescription())
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("CommunityProfile", String.valueOf(mCommunity.getId()));


        // The five LinkProperties share the feature "sharing" and differ only in channel, which is
        // all that sets one target's link apart from another's.
        LinkProperties linkPropertiesFacebookDeeplink = new LinkProperties()
                .setChannel("facebook")
                .setFeature("sharing");

        LinkProperties linkPropertiesWhatsAppDeeplink = new LinkProperties()
                .setChannel("whatsapp")
                .setFeature("sharing");

        LinkProperties linkPropertiesGmailDeeplink = new LinkProperties()
                .setChannel("gmail")
                .setFeature("sharing");

        LinkProperties linkPropertiesTextDeeplink = new LinkProperties()
                .setChannel("textAndroid")
                .setFeature("sharing");

        LinkProperties linkPropertiesMoreDeeplink = new LinkProperties()
                .setChannel("more")
                .setFeature("sharing");

        // The five requests are independent and may complete in any order; a failed request leaves
        // its field null, and nothing retries it, so that target stays inert unless init runs
        // again.
        branchUniversalObject.generateShortUrl(mContext, linkPropertiesFacebookDeeplink, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    mFacebookDeeplink = url;
                }
            }
        });

        branchUniversalObject.generateShortUrl(mContext, linkPropertiesWhatsAppDeeplink, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    mWhatsAppDeeplink = url;
                }
            }
        });
        branchUniversalObject.generateShortUrl(mContext, linkPropertiesGmailDeeplink, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    mGmailDeeplink = url;
                }
            }
        });
        branchUniversalObject.generateShortUrl(mContext, linkPropertiesTextDeeplink, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    mTextDeeplink = url;
                }
            }
        });
        branchUniversalObject.generateShortUrl(mContext, linkPropertiesMoreDeeplink, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    mMoreDeeplink = url;
                }
            }
        });

        // Goes through the overridden dismiss, so the keyboard handling there also runs on cancel.
        mDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mDialogMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Even in white-label mode, where the link text is not inserted, the button waits
                // until the more link exists.
                if (mMoreDeeplink == null) return;

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                // Placeholders are replaced in order: for a community named Runners,
                // <community_name> becomes Runners. <branch_link> becomes
                // whiteLabelCommunityShareLink followed by APP_NAME when IS_APP_WHITE_LABEL is
                // set, and the generated link otherwise.
                share.putExtra(Intent.EXTRA_TEXT, App.data.getTranslation().communitiesShareCommunityPrivateSubject
                        .replace("<community_name>", mCommunity.getName())
                        .replace("<reference_code>", "")
                        .replace("<branch_link>", (Properties.getInstance().IS_APP_WHITE_LABEL) ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mMoreDeeplink));
                share.setType("text/plain");

                // Wrapping the intent in a chooser makes the system picker appear on each tap,
                // even if the user has set a default app for plain text.
                mContext.startActivity(Intent.createChooser(share, "Share to..."));
            }
        });

        mFacebookMessengerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFacebookDeeplink == null) return;

                showFacebookMessengerShare();
            }
        });

        mWhatsAppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWhatsAppDeeplink == null) return;

                showWhatsAppShare();
            }
        });

        mGmailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGmailDeeplink == null) return;

                showGmailShare();
            }
        });

        mTextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTextDeeplink == null) return;

                showTextShare();
            }
        });

        // Regular weight for the message body, bold for the title, the four target labels and the
        // more button.
        FontContainer.setFont(App.latoRegular, mDialogMessage);
        FontContainer.setFont(App.latoBold, mDialogTitle, mFacebookMessengerText, mGmailText, mWhatsAppText, mTextText, mDialogMore);

        // Target labels come from the loaded translations, so App.data must be ready before the
        // dialog is built.
        mFacebookMessengerText.setText(App.data.getTranslation().communitiesNewCommunityShareFacebookMessenger);
        mWhatsAppText.setText(App.data.getTranslation().getCommunitiesNewCommunityShareWhatsApp);
        mGmailText.setText(App.data.getTranslation().getGetCommunitiesNewCommunityShareGmail);
        mTextText.setText(App.data.getTranslation().getGetGetCommunitiesNewCommunityShareText);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // There may be no owner activity, and then the keyboard handling is skipped; hideKeyboard
        // is called only when the owner is a MainFragmentActivity.
        if (getOwnerActivity() != null) {
            getOwnerActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (getOwnerActivity() instanceof MainFragmentActivity) {
                MainFragmentActivity activity = (MainFragmentActivity) getOwnerActivity();
                activity.hideKeyboard();
            }
        }
        super.dismiss();
    }

    /**
     * Safe to call any time after construction, since the message view is bound in the
     * constructor.
     */
    public void setMessage(String message) {
        mDialogMessage.setText(message);
    }

    public void setJustCreated(boolean justCreated) {
        mJustCreated = justCreated;
    }

    /**
     * Sends the same private-subject template as the more button, with the facebook-channel link.
     */
    private void showFacebookMessengerShare() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, App.data.getTranslation().communitiesShareCommunityPrivateSubject
                .replace("<community_name>", mCommunity.getName())
                .replace("<reference_code>", "")
                .replace("<branch_link>", (Properties.getInstance().IS_APP_WHITE_LABEL) ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mFacebookDeeplink));
        shareIntent.setType("text/plain");
        // setPackage limits delivery to the com.facebook.orca package; if no matching activity
        // exists, the exception below is only logged, so the tap has no visible effect.
        shareIntent.setPackage("com.facebook.orca");
        try {
            mContext.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showWhatsAppShare() {
        // The explicit component targets the contact picker activity in com.whatsapp directly, so
        // no action is set and no chooser is shown.
        ComponentName comp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        Intent shareIntent = new Intent();
        shareIntent.setComponent(comp);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, App.data.getTranslation().communitiesShareCommunityPrivateSubject
                .replace("<community_name>", mCommunity.getName())
                .replace("<reference_code>", "")
                .replace("<branch_link>", (Properties.getInstance().IS_APP_WHITE_LABEL) ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mWhatsAppDeeplink));

        try {
            mContext.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showGmailShare() {
        // Uses the public email body template, which also has a <my_name> placeholder filled with
        // the logged-in user's name, so a logged-in user must exist when this runs.
        final String emailMessage = App.data.getTranslation().communitiesShareCommunityGmailBodyPublic
                .replace("<community_name>", mCommunity.getName())
                .replace("<branch_link>", (Properties.getInstance().IS_APP_WHITE_LABEL) ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mGmailDeeplink)
                .replace("<my_name>", App.getInstance().getLoggedUser().getName());

        try {
            // ACTION_SENDTO with a bare mailto: URI matches only apps that handle email addresses;
            // this chooser is started from MainFragmentActivity.getInstance() rather than from
            // mContext.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_TEXT, emailMessage);
            intent.putExtra(Intent.EXTRA_SUBJECT, App.data.getTranslation().getCommunitiesShareCommunityGmailSubject);
            MainFragmentActivity.getInstance().startActivity(Intent.createChooser(intent, "Send Email"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void showTextShare() {
        // ACTION_VIEW on an sms: URI opens a messaging app with no recipient filled in.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this start from a non-activity context. Like the other share paths,
        // a device with no SMS handler is caught below.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setData(Uri.parse("sms:"));
        // The text is passed under the sms_body extra key rather than EXTRA_TEXT, and the public
        // subject template has no <reference_code> placeholder to replace.
        sendIntent.putExtra("sms_body", App.data.getTranslation().communitiesShareCommunityPublicSubject
                .replace("<community_name>", mCommunity.getName())
                .replace("<branch_link>", (Properties.getInstance().IS_APP_WHITE_LABEL) ? App.data.getTranslation().whiteLabelCommunityShareLink.concat(Properties.getInstance().APP_NAME) : mTextDeeplink));
        try {
            mContext.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
