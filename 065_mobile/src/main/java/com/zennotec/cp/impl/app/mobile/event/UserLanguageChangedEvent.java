package com.zennotec.cp.impl.app.mobile.event;

/**
 * Carries the panel's user language as read when the settings event arrived.
 */
public class UserLanguageChangedEvent implements MobileDeviceEvent {
	private String language = null;
	
	/**
	 * public constructor
	 * @param language language string (for example, "nl")
	 */
	public UserLanguageChangedEvent(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return language;
	}

	public byte getType() {
		return USER_LANG_CHANGED;
	}

}
