package com.zenredor.util;

import android.app.Activity;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.legacy.OldAlertDialog;
import com.zenredor.util.legacy.OldAlertDialogOptions;

public class ErrorHandler {

    /**
     * Opens a AlertDialog for API connection errors
     *
     * @param activity the owner activity
     * @param cancelable not used
     * @param mOnRetryDialog listener notified on retry
     */
    public static void onAPIConnectionError(final Activity activity, final boolean cancelable, final OnRetryDialogListener mOnRetryDialog) {
        // A missing activity shows nothing and notifies no listener.
        if(activity == null)
            return;

        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        // Left button cancel, right button retry; the title is left empty.
        options.setStrings(null, App.data.getTranslation().errorConnectionAlert, App.data.getTranslation().utilCancel,
                App.data.getTranslation().utilRetry);

        OldAlertDialog mAlertDialog = new OldAlertDialog(activity, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                if(mOnRetryDialog != null) {
                    mOnRetryDialog.onRetry();
                }
            }

            @Override
            public void onLeftClicked() {
                if(mOnRetryDialog != null) {
                    mOnRetryDialog.onCancel();
                }
            }
        });
        mAlertDialog.show();
    }

    /**
     * Opens a AlertDialog for unknown API errors
     *
     * @param activity the owner activity
     * @param cancelable not used
     * @param mOnOkDialogListener called when user clicks on ok
     */
    public static void onError(final Activity activity, final boolean cancelable, final OnOkDialogListener mOnOkDialogListener) {
        if(activity == null)
            return;

        OldAlertDialogOptions options = new OldAlertDialogOptions();
        options.setCustomTheme(R.layout.dialog_two_buttons_red_confirm);
        options.setFonts(App.latoBold, App.latoRegular, App.latoBold);
        options.setStrings(null, App.data.getTranslation().errorUnknownError, App.data.getTranslation().utilOk,
               null);

        OldAlertDialog mAlertDialog = new OldAlertDialog(activity, options, new OldAlertDialog.AlertListener() {
            @Override
            public void onRightClicked() {
                //Won't happen
            }

            @Override
            public void onLeftClicked() {
                // fire event but nothing more
                if(mOnOkDialogListener != null) {
                    mOnOkDialogListener.onOk();
                }
            }
        });
        mAlertDialog.show();
    }

    public interface OnRetryDialogListener {

        /**
         * Called when CANCEL was clicked
         */
        void onCancel();

        /**
         * Called when RETRY was clicked
         */
        void onRetry();
    }

    public interface OnOkDialogListener {

        /**
         * Called when OK was clicked
         */
        void onOk();

    }
}
