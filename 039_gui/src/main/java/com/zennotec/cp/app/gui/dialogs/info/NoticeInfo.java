package com.zennotec.cp.app.gui.dialogs.info;

/**
 * Dialog information for notices shown to the user.
 */
public class NoticeInfo extends DialogInfo {

	/**
	 * Resolved once when the class loads, from the resources property at that time.
	 */
	private static final String SOUND_FILE = DialogInfo.getSoundFilePath("01_notice_master_stereo.wav");

	/**
	 * Creates information related to particular application dialog.
	 * 
	 * @param appType			Application type
	 */
	public NoticeInfo(String appType) {
		this(appType, false);
	}

	/**
	 * Creates information related to particular dialog.
	 * 
	 * @param appType			Application type
	 * @param isSystemDialog	Whether is a system or application dialog
	 */
	public NoticeInfo(String appType, boolean isSystemDialog) {
		// Type 3 with content types 0 and icon "003"; it differs from confirmation by its sound.
		super(3, appType, isSystemDialog);
		setBackgroundFogContentType(0);
		setHeaderContentType(0);
		setMainAreaContentType(0);
		setFooterContentType(0);
		setSeparatorContentType(0);
		setIconId("003");
		setSoundFile(SOUND_FILE);
	}
	
}
