package com.zennotec.cp.app.gui.dialogs.info;

import com.zennotec.cp.app.gui.skin.KSkinManager;

/**
 * Dialog information for error messages shown to the user.
 */
public class ErrorInfo extends DialogInfo {

	/**
	 * Resolved once at class load, so later changes to the resources property are not seen.
	 */
	private static final String SOUND_FILE = DialogInfo.getSoundFilePath("03_alarm_master_stereo.wav");

	/**
	 * Creates information related to particular application dialog.
	 * 
	 * @param appType			Application type
	 */
	public ErrorInfo(String appType) {
		this(appType, false);
	}

	/**
	 * Creates information related to particular dialog.
	 * 
	 * @param appType			Application type
	 * @param isSystemDialog	Whether is a system or application dialog
	 */
	public ErrorInfo(String appType, boolean isSystemDialog) {
		// Type 4 with content types 2, a negative fog color, icon "001" and an alarm sound.
		super(4, appType, isSystemDialog);
		setBackgroundFogContentType(2);
		setHeaderContentType(2);
		setMainAreaContentType(2);
		setFooterContentType(2);
		setSeparatorContentType(2);
		setFogColor(KSkinManager.getColor("Defaults", "Fog Negative"));
		setIconId("001");
		setSoundFile(SOUND_FILE);
	}
	
}
