package com.zennotec.cp.app.gui.dialogs.info;

/**
 * Dialog information for confirmation messages shown to the user.
 */
public class ConfirmationInfo extends DialogInfo {

	/**
	 * Creates information related to particular application dialog.
	 * 
	 * @param appType			Application type
	 */
	public ConfirmationInfo(String appType) {
		this(appType, false);
	}

	/**
	 * Creates information related to particular dialog.
	 * 
	 * @param appType			Application type
	 * @param isSystemDialog	Whether is a system or application dialog
	 */
	public ConfirmationInfo(String appType, boolean isSystemDialog) {
		// Type 7 with all content types 0 and icon "004"; no sound is set.
		super(7, appType, isSystemDialog);
		setBackgroundFogContentType(0);
		setHeaderContentType(0);
		setMainAreaContentType(0);
		setFooterContentType(0);
		setSeparatorContentType(0);
		setIconId("004");
	}
	
}
