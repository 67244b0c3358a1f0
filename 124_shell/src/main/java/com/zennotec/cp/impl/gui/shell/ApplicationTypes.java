package com.zennotec.cp.impl.gui.shell;

/**
 * Defines the valid types of applications. Each string has a prefix of "CP-"
 * to conform with the application services.
 */
public class ApplicationTypes {

	/** Used for all welcome application instances. */
	public static final String CP_WELCOME = "CP-WELCOME";

	/** Used for the system preferences application instance. */
	public static final String CP_SYS_PREFS = "CP-SYS-PREFS";

	/** Used for the container application instances. */
	public static final String CP_SYS_CONT = "CP-SYS-CONT";

	/** Used for the container application instances. */
	public static final String CP_CONT = "CP-CONT";

	/** Used for the control service application instances. */
	public static final String CP_CS = "CP-CS";

	/** Used for all shell application instances. */
	public static final String CP_SHELL = "CP-SHELL";

	/** Used for all software update application instances. */
	public static final String CP_UPDATE = "CP-UPDATE";

	/** Used for all import application instances. */
	public static final String CP_IMPORT = "CP-IMPORT";

	/** Used for all export application instances. */
	public static final String CP_EXPORT = "CP-EXPORT";

	/** Used for all web viewer application instances. */
	public static final String CP_WEB = "CP-WEB";

	/** Used for all camera application instances. */
	public static final String CP_CAM = "CP-CAM";

	/** Used for all babycare application instances. */
	public static final String CP_BABY = "CP-BABY";

	/** Used for all phone application instances. */
	public static final String CP_PHONE = "CP-PHONE";

	/** Used for all radio application instances. */
	public static final String CP_RADIO = "CP-RADIO";

	/** Used for all TV application instances. */
	public static final String CP_TV = "CP-TV";

	/** Used for all intercom application instances. */
	public static final String CP_INTCOM = "CP-INTCOM";

	/** Used for all doorbell application instances. */
	public static final String CP_DES = "CP-DES";

	/** Used for all pinboard application instances. */
	public static final String CP_PIN = "CP-PIN";

	/** Used for all tvprogram application instances. */
	public static final String CP_TPRG = "CP-TPRG";

	/** Used for all alarm application instances. */
	public static final String CP_ALARM = "CP-ALARM";

	/** Used for all timer application instances. */
	public static final String CP_SRTTMR = "CP-SRTTMR";

	/** Used for all mail application instances. */
	public static final String CP_MAIL = "CP-MAIL";

	/** Used for all messagecenter application instances. */
	public static final String CP_MSGCNTR = "CP-MSGCNTR";

	/** Used for all file application instances. */
	public static final String CP_FILE = "CP-FILE";
}
