package com.zenredor.util.legacy;

import android.graphics.Typeface;

/**
 * Settings for an OldAlertDialog: the layout to show, header/message/button texts and their fonts,
 * and how the dialog may be closed. A null text hides its view in the dialog.
 */
public class OldAlertDialogOptions {

	/**
	 * 0 until setCustomTheme is called.
	 */
	private int contentViewResource;

	private String header;
	private String message;
	private String leftBtn;
	private String rightBtn;

	private Typeface headerFont;
	private Typeface messageFont;
	private Typeface btnFont;

	// No caller changes these two, so every dialog can be cancelled and closes on a button click.
	private boolean cancelable = true;
	private boolean dismissOnBtnClick = true;
	/**
	 * The only one of the three that a caller can change, through setCancelOnTouchOutside.
	 */
	private boolean cancelOnTouchOutside = true;

	public OldAlertDialogOptions() {
	}

	/** The layout the dialog uses as its content view. */
	public void setCustomTheme(int contentViewResource) {
		this.contentViewResource = contentViewResource;
	}

	/**
	 * Fonts for the header, the message and both buttons, always set together.
	 */
	public void setFonts(Typeface headerFont, Typeface messageFont, Typeface btnFont) {
		this.headerFont = headerFont;
		this.messageFont = messageFont;
		this.btnFont = btnFont;
	}

	/**
	 * Replaces all four texts at once; pass null for any whose view should be hidden.
	 */
	public void setStrings(String header, String message, String leftBtn, String rightBtn) {
		this.header = header;
		this.message = message;
		this.leftBtn = leftBtn;
		this.rightBtn = rightBtn;
	}

	public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	}

	public int getContentViewResource() {
		return contentViewResource;
	}

	public String getHeader() {
		return header;
	}

	public String getMessage() {
		return message;
	}

	public String getLeftBtn() {
		return leftBtn;
	}

	public String getRightBtn() {
		return rightBtn;
	}

	public Typeface getHeaderFont() {
		return headerFont;
	}

	public Typeface getMessageFont() {
		return messageFont;
	}

	public Typeface getBtnFont() {
		return btnFont;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public boolean isCancelOnTouchOutside() {
		return cancelOnTouchOutside;
	}

	public boolean isDismissOnBtnClick() {
		return dismissOnBtnClick;
	}
}
