package com.zennotec.cp.app.gui.dialogs.info;

/**
 * Dialog information for timers; type is chosen by the caller and only the header content type
 * differs from the defaults.
 */
public class TimerInfo extends DialogInfo {

	/**
	 * Creates information related to particular application dialog.
	 * 
	 * @param type				Dialog type
	 * @param appType			Application type
	 */
	public TimerInfo(int type, String appType) {
		this(type, appType, false);
	}

	/**
	 * Creates information related to particular dialog.
	 * 
	 * @param type				Dialog type
	 * @param appType			Application type
	 * @param isSystemDialog	Whether is a system or application dialog
	 */
	public TimerInfo(int type, String appType, boolean isSystemDialog) {
		super(type, appType, isSystemDialog);
		setBackgroundFogContentType(0);
		setHeaderContentType(1);
		setMainAreaContentType(0);
		setFooterContentType(0);
		setSeparatorContentType(0);
		// dialog type 0 uses icon "010", all other types "011"
		setIconId(type == 0 ? "010" : "011");
	}
	
}
