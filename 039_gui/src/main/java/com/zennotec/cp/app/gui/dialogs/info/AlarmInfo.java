package com.zennotec.cp.app.gui.dialogs.info;

/**
 * Information about the alarm-dialog.
 *
 */
public class AlarmInfo extends DialogInfo{

	/**
	 * Creates a simple user dialog.
	 */
	public AlarmInfo(){
		this(false);
	}

	/**
	 * Creates a system or a user dialog.
	 */
	public AlarmInfo(boolean isSystem){
		// The same code and name for both variants; only the system flag differs.
		super(0x0004, "CP-ALARM", isSystem);
		// All dialog areas use content type 2.
		setBackgroundFogContentType(2);
		setHeaderContentType(2);
		setMainAreaContentType(2);
		setFooterContentType(2);
		setSeparatorContentType(2);
	}
}
