/*
 * Dialog telling the user that a community is awaiting creation, with its texts taken from the
 * app's translations. Both the X button and the close button dismiss it. Every dismissal goes
 * through the overridden dismiss, which runs sendDataToServer before the dialog closes.
 */
package com.zenredor.util.communities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

public class CommunityPendingCreationDialog extends Dialog {

    private LinearLayout mXButtonLl;
    private LinearLayout mCloseButtonLl;

    private TextView mTitleTv;
    private TextView mDescriptionTv;
    private TextView mCloseButtonTv;

    public CommunityPendingCreationDialog(final Context context) {
        super(context);

        this.init();

    }

    private void init(){
        // The content view must be set before any findViewById call, or the lookups return null.
        this.setContentView(R.layout.community_pending_creation_dialog);

        this.mXButtonLl = this.findViewById(R.id.x_button_ll);
        this.mCloseButtonLl = this.findViewById(R.id.close_button_ll);

        this.mTitleTv = this.findViewById(R.id.dialog_title);
        this.mDescriptionTv = this.findViewById(R.id.dialog_description);
        this.mCloseButtonTv = this.findViewById(R.id.close_button_tv);

        this.mXButtonLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CommunityPendingCreationDialog.this.dismiss();
            }
        });

        this.mCloseButtonLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CommunityPendingCreationDialog.this.dismiss();
            }
        });

        // Title and close label in bold, description in regular weight.
        FontContainer.setFont(App.latoBold, this.mTitleTv, this.mCloseButtonTv);
        FontContainer.setFont(App.latoRegular, this.mDescriptionTv);

        this.mTitleTv.setText(App.data.getTranslation().communityCreatePopupConfirmTitle);
        this.mDescriptionTv.setText(App.data.getTranslation().communityCreatePopupConfirmDescription);
        this.mCloseButtonTv.setText(App.data.getTranslation().utilClose);
    }

    @Override
    public void dismiss() {

        // Placed before super.dismiss so it runs while the dialog is still open, whichever button
        // triggered the dismissal.
        this.sendDataToServer();

        super.dismiss();
    }

    private void sendDataToServer(){
    }
}
