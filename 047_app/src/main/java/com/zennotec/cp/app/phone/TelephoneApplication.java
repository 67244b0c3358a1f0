package com.zennotec.cp.app.phone;

public interface TelephoneApplication {
	/** Application type. */
    public static final String APP_TYPE = "CP-PHONE";
    /** Application types. */
    public static final String[] TYPES = {APP_TYPE};
	
	void setGUIHandler(TelephoneGUI guiHandler);

	boolean isAccountRegistered();
	
	HistoryCall[] getHistory();
	
	/**
	 * @return all contacts stored in TelephonyApp
	 */
	TelephoneAddress[] getContacts();
	
	String getLastDialedNumber();
	
	/**
	 * Index is taken as a position in the array returned by getHistory.
	 */
	void deleteHistoryCall(int index);
	
	TelephoneCall dial(TelephoneAddress address) throws Exception;

	/**
	 * Start a conference call with multiple addresses.
	 */
	TelephoneCall dial(TelephoneAddress[] addresses) throws Exception;

	TelephoneCall getActiveCall();
	
	void setVWindowVisible(boolean visible);
}
