/*
 * Shows a bottom sheet with a single button for removing the connection to a profile. setupDialog
 * inflates the layout and hooks a callback so that dragging the sheet fully down dismisses the
 * fragment. It also labels the button from the loaded translations in a bold font. A tap on the
 * button closes the sheet and then notifies the listener given through
 * setOnProfileMoreDialogListener, if one was set.
 */
package com.zenredor.profile;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

public class ProfileMoreDialogFragment extends BottomSheetDialogFragment {
    public Button removeConnectionTv;
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback;

    public OnProfileMoreDialogListener onProfileMoreDialogListener;

    public OnProfileMoreDialogListener getOnProfileMoreDialogListener() {
        return onProfileMoreDialogListener;
    }

    public void setOnProfileMoreDialogListener(OnProfileMoreDialogListener onProfileMoreDialogListener) {
        this.onProfileMoreDialogListener = onProfileMoreDialogListener;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View view = View.inflate(getContext(), R.layout.fragment_profile_more_dialog, null);
        dialog.setContentView(view);

        // Without this callback, a sheet swiped fully down would be hidden but the dialog fragment
        // would stay shown; dismissing on STATE_HIDDEN closes both together.
        mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if(newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        };

        // The inflated view's parent is the sheet container inside the dialog's CoordinatorLayout,
        // so its layout params carry the BottomSheetBehavior; this lookup only works after
        // setContentView has attached the view.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if(behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        removeConnectionTv = view.findViewById(R.id.remove_connection_btn);
        removeConnectionTv.setText(App.data.getTranslation().profileRemoveHandshake);
        FontContainer.setFont(App.latoBold,removeConnectionTv);

        removeConnectionTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is dismissed before the listener runs; with no listener set, a tap
                // only closes the sheet.
                dismiss();
                if (onProfileMoreDialogListener != null) {
                    onProfileMoreDialogListener.onConnectionDisconnectPressed();
                }
            }
        });
    }

    public interface OnProfileMoreDialogListener {
        void onConnectionDisconnectPressed();
    }
}
