/*
 * Shows a borderless dialog whose layout, texts, fonts, buttons and cancel rules come from an
 * OldAlertDialogOptions object, and passes button clicks to an AlertListener. The constructor runs
 * applyOldAlertDialogOptions at once: it inflates the layout, binds and configures the views in
 * initResources, then applies the cancel settings. Click handlers read the options field when
 * clicked, so setOptions changes dismissal but not views already bound.
 */
package com.zenredor.util.legacy;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenredor.R;
import com.zenredor.util.FontContainer;

public class OldAlertDialog extends Dialog {

	private String TAG = OldAlertDialogOptions.class.getName();
	private OldAlertDialogOptions mOldAlertDialogOptions;
	private AlertListener mAlertListener;
	/**
	 * Explicit tag returned by getQueueTag; stays null until setQueueTagAsMessage copies the
	 * message into it.
	 */
	private String queueTag;
	
	private TextView headerTv;
	private TextView messageTv;
	private Button leftBtn;
	private Button rightBtn;
	
	private FrameLayout topSeperatorFl;
	private FrameLayout betweenBtnsSeperatorFl;
	
	public OldAlertDialog(Context c, OldAlertDialogOptions oldAlertDialogOptions, AlertListener mAlertListener) {
		super(c, R.style.DialogNoTitleNoBackground);
		this.mOldAlertDialogOptions = oldAlertDialogOptions;
		this.mAlertListener = mAlertListener;
		applyOldAlertDialogOptions();
	}
	

    /** Callbacks for clicks on the left and right buttons of the dialog. */
    public interface AlertListener {
    	void onLeftClicked();
	void onRightClicked();
    }
    
    public void applyOldAlertDialogOptions() {
	// Without options there is no layout to inflate, so the dialog is left with no content view
	// and no button handlers.
	if (mOldAlertDialogOptions == null) {
	    Log.e("oldAlertDialogOptions", "OldAlertDialogOptions is null");
	    return;
	}
	// The layout must be set before initResources, because every findViewById there searches this
	// inflated layout and would return null otherwise.
	setContentView(mOldAlertDialogOptions.getContentViewResource());
	initResources();
	applyDialogSettings();
    }
    
    private void applyDialogSettings() {
	setCancelable(mOldAlertDialogOptions.isCancelable());
	setCanceledOnTouchOutside(mOldAlertDialogOptions.isCancelOnTouchOutside());
    }
    
    private void initResources() {	
		// Header
		headerTv = findViewById(R.id.dialog_alert_header_tv);
		// Each view is null-checked so a layout named by the options may leave out any of the
		// header, message, buttons or separators.
		if (headerTv != null) {
			if (mOldAlertDialogOptions.getHeader() != null) {
				headerTv.setVisibility(View.VISIBLE);
				headerTv.setText(mOldAlertDialogOptions.getHeader());
				FontContainer.setFont(mOldAlertDialogOptions.getHeaderFont(), headerTv);
			} else {
				headerTv.setVisibility(View.GONE);
			}
		}
		
				
		// Message
		messageTv = findViewById(R.id.dialog_alert_message_tv);
		if (messageTv != null) {
			if (mOldAlertDialogOptions.getMessage() != null) {
				messageTv.setVisibility(View.VISIBLE);
				messageTv.setText(mOldAlertDialogOptions.getMessage());
				FontContainer.setFont(mOldAlertDialogOptions.getMessageFont(), messageTv);
			} else {
				messageTv.setVisibility(View.GONE);
			}
		}
		
		
		// Left button
		leftBtn = findViewById(R.id.dialog_alert_left_btn);
		if (leftBtn != null) {
			if (mOldAlertDialogOptions.getLeftBtn() != null) {
				leftBtn.setVisibility(View.VISIBLE);
				leftBtn.setText(mOldAlertDialogOptions.getLeftBtn());
				FontContainer.setFont(mOldAlertDialogOptions.getBtnFont(), leftBtn);
			} else {
				leftBtn.setVisibility(View.GONE);
			}
			leftBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dismissal comes before the callback, so when dismiss-on-click is enabled the
					// listener runs after dismiss(); with a null listener a click only dismisses.
					if (mOldAlertDialogOptions.isDismissOnBtnClick()) {
						dismiss();
					}
					if (mAlertListener != null) {
						mAlertListener.onLeftClicked();
					}
				}
			});
		}
		
		// Right button
		rightBtn = findViewById(R.id.dialog_alert_right_btn);
		if (rightBtn != null) {
			if (mOldAlertDialogOptions.getRightBtn() != null) {
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setText(mOldAlertDialogOptions.getRightBtn());
				FontContainer.setFont(mOldAlertDialogOptions.getBtnFont(), rightBtn);
			} else {
				rightBtn.setVisibility(View.GONE);
			}
			rightBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOldAlertDialogOptions.isDismissOnBtnClick()) {
						dismiss();
					}
					if (mAlertListener != null) {
						mAlertListener.onRightClicked();
					}
				}
			});
		}

		// Both separators share one visibility: a layout where only the left button has text gets
		// a visible top separator and a visible between-buttons separator.
		topSeperatorFl = findViewById(R.id.dialog_alert_top_btn_seperator_fl);
		betweenBtnsSeperatorFl = findViewById(R.id.dialog_alert_btn_seperator_fl);
		// Button seperator
		// the seperators are only needed if at least one button is shown
		if ((leftBtn == null || leftBtn.getVisibility() == View.GONE)
				&& (rightBtn == null || rightBtn.getVisibility() == View.GONE)) { // 		both gone
			if (topSeperatorFl != null) {
				topSeperatorFl.setVisibility(View.GONE);
			}
			if (betweenBtnsSeperatorFl != null) {
				betweenBtnsSeperatorFl.setVisibility(View.GONE);
			}
		} else { // one is there, the seperator should be there too
			if (topSeperatorFl != null) {
				topSeperatorFl.setVisibility(View.VISIBLE);
			}
			if (betweenBtnsSeperatorFl != null) {
				betweenBtnsSeperatorFl.setVisibility(View.VISIBLE);
			}
		}
    }
    
    /**
     * Texts and visibility stay as bound until applyOldAlertDialogOptions runs again; getQueueTag
     * uses the new options.
     */
    public OldAlertDialog setOptions(OldAlertDialogOptions oldAlertDialogOptions) {
    	mOldAlertDialogOptions = oldAlertDialogOptions;
    	return this;
    }
    
    /**
     * Sets the unique tag for queueing to the message of the dialog.
     */
    public OldAlertDialog setQueueTagAsMessage() {
    	// Needs non-null options; the message is copied now, so a later setOptions does not change
    	// this tag.
    	queueTag = mOldAlertDialogOptions.getMessage();
    	return this;
    }
    
    public String getQueueTag() {
    	if (queueTag != null) {
    		return queueTag;
    	} else if (mOldAlertDialogOptions == null) {
    		return null;
    	} else {
    		// Without an explicit tag the header and message are joined, e.g. header "Error" and
    		// message "Retry" give "ErrorRetry".
    		return mOldAlertDialogOptions.getHeader() + mOldAlertDialogOptions.getMessage();
    	}
    }
    
    
}
