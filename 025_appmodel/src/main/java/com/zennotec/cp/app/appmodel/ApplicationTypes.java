/*
 * Defines the string identifiers of the known application types and sorts them into three arrays
 * matching the always-present, singleton and multiple instance kinds that ApplicationManager
 * describes. The grouping comes from which array lists a constant, not from where the constant is
 * declared, so adding a type means both declaring it and putting it in exactly the right array.
 */
package com.zennotec.cp.app.appmodel;

public interface ApplicationTypes {

    // Apps which are always present (ie a single instance per client)
    String CP_SYS_PREFS = "CP-SYS-PREFS";
    String CP_SCR = "CP-SCR";
    String CP_SHELL = "CP-SHELL";
    String CP_WELCOME = "CP-WELCOME";
    String CP_SYS_NET = "CP-SYS-NET";
    String CP_REMOTE = "CP-REMOTE";
    String CP_SYS_OPT = "CP-SYS-OPT";
    String CP_SYS_HKEY = "CP-SYS-HKEY";
    String CP_FILE = "CP-FILE";
    /**
     * App for provision and change of pin code
     */
    String CP_PIN = "CP-PIN";
    String CP_LOGIC = "CP-LOGIC";
    String CP_CALIBRATE = "CP-CALIBRATE";
    String CP_DEVICE_INFO = "CP-DEVICE-INFO";
    String CP_IMPORT = "CP-IMPORT";
    String CP_EXPORT = "CP-EXPORT";
    /**
     * App for provision of miele gateway settings
     */
    String CP_MIELE_GW = "CP-MIELE-GW";
       
	/**
	 * App for miele devices
	 */
	String CP_MIELE = "CP-MIELE";

    /**
     * Provides access to the energy app
     */
    String CP_ENERGY = "CP-ENERGY";
    
    /**
     * Always-present group: every constant declared above it except CP_MIELE and CP_ENERGY, which
     * are listed in LIST_MULTIPLES and LIST_SINGLETONS respectively.
     */
    String[] LIST_ALWAYS_PRESENT = {CP_SYS_PREFS, CP_SCR, CP_SHELL, CP_WELCOME, CP_SYS_NET, CP_REMOTE, CP_SYS_OPT, CP_SYS_HKEY, CP_FILE, CP_PIN, CP_LOGIC, CP_CALIBRATE, CP_DEVICE_INFO, CP_IMPORT, CP_EXPORT, CP_MIELE_GW};

    // Apps which only can exist in a single instance per client
    String CP_SIM = "CP-SIM";
    /**
     * Every constant declared from here up to LIST_SINGLETONS appears in that list.
     */
    String CP_LOG = "CP-LOG";
    String CP_MAIL = "CP-MAIL";
    String CP_FEED = "CP-FEED";
    String CP_REMOTE2 = "CP-REMOTE";
    String CP_GFXMSG = "CP-GFXMSG";
    String CP_INTCOM = "CP-INTCOM";
    String CP_DES = "CP-DES";
    String CP_CONTROL = "CP-CONTROL";
	String CP_CAL = "CP-CAL";
    String CP_CAM = "CP-CAM";
    String CP_BABY = "CP-BABY";
    String CP_SRTTMR = "CP-SRTTMR";
    String CP_ALCU = "CP-ALCU";
    String CP_MP3 = "CP-MP3";
    String CP_VOICEMSG = "CP-VOICEMSG";
    String CP_SCN = "CP-SCN";
    String CP_PHONE = "CP-PHONE";
    String CP_WEB = "CP-WEB";
    String CP_BOOKMARKS = "CP-BOOKMARKS";
    String CP_RADIO = "CP-RADIO";
    String CP_TV = "CP-TV";
    String CP_ALARM = "CP-ALARM";
    String CP_TPRG = "CP-TPRG";
    String CP_MSGCNTR = "CP-MSGCNTR";

    /**
     * Singleton group: the 25 constants declared since LIST_ALWAYS_PRESENT plus CP_ENERGY, 26
     * entries, in an order that differs from declaration order, for example CP_DES comes last.
     */
    String[] LIST_SINGLETONS = {CP_SIM, CP_LOG, CP_MAIL, CP_FEED, CP_REMOTE2, CP_GFXMSG, CP_INTCOM, CP_CONTROL, CP_CAL, CP_CAM, CP_BABY, CP_SRTTMR, CP_ALCU, CP_MP3, CP_VOICEMSG, CP_SCN, CP_PHONE, CP_WEB, CP_BOOKMARKS, CP_RADIO, CP_TV, CP_ALARM, CP_TPRG, CP_MSGCNTR, CP_ENERGY, CP_DES};

    // Apps which can be present in multiple instances
    String CP_PB1 = "CP-PB1";
    String CP_PB2 = "CP-PB2";
    String CP_PB3 = "CP-PB3";
    String CP_PB4 = "CP-PB4";
    String CP_STEPSWITCH = "CP-STEPSWITCH";
    String CP_VALTXT = "CP-VALTXT";
    String CP_DIM = "CP-DIM";
    String CP_BLINDS = "CP-BLINDS";
    String CP_CS = "CP-CS";
    String CP_CONT = "CP-CONT";
    String CP_RTC = "CP-RTC";
    String CP_LINK = "CP-LINK";
    String CP_WEBLINK = "CP-WEBLINK";
    /**
     * The string value is "CP-RTCOLD", without the hyphen the constant name suggests, so
     * comparisons must use that exact text.
     */
    String CP_RTC_OLD = "CP-RTCOLD";

    /**
     * Multiple-instance group: the 14 constants declared just above plus CP_MIELE, 15 entries in
     * all.
     */
    String[] LIST_MULTIPLES = {CP_PB1, CP_PB2, CP_PB3, CP_PB4, CP_STEPSWITCH, CP_VALTXT, CP_DIM, CP_BLINDS, CP_CS, CP_CONT, CP_RTC, CP_LINK, CP_WEBLINK, CP_RTC_OLD, CP_MIELE};
}
