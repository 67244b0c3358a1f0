package com.zennotec.cp.app.gui.dialogs.info;

/**
 * Dialog information for warnings shown to the user.
 */
public class WarningInfo extends DialogInfo {

	/**
	 * Resolved once when the class loads, from the resources property at that time.
	 */
	private static final String SOUND_FILE = DialogInfo.getSoundFilePath("02_warn_master_stereo.wav");

	/**
	 * Creates information related to particular application dialog.
	 * 
	 * @param appType			Application type
	 */
	public WarningInfo(String appType) {
		this(appType, false);
	}

	/**
	 * Creates information related to particular dialog.
	 * 
	 * @param appType			Application type
	 * @param isSystemDialog	Whether is a system or application dialog
	 */
	public WarningInfo(String appType, boolean isSystemDialog) {
		// Type 2 with header content type 2 and the rest 0, icon "002".
		super(2, appType, isSystemDialog);
		setBackgroundFogContentType(0);
		setHeaderContentType(2);
		setMainAreaContentType(0);
		setFooterContentType(0);
		setSeparatorContentType(0);
		setIconId("002");
		setSoundFile(SOUND_FILE);		
	}
	
}
