/*
 * Holds one SIP account's connection settings, which are fixed by the constructor except the
 * password, which has a setter; two accounts compare equal when their server, identity, router,
 * realm and user name strings match.
 */
package com.zennotec.cp.sys.linphone;

public class SIPAccount implements VoipAccount {
	private String sipServerAddress;//addr to proxy
	private String sipId;//user@address
	private String router;//addr to reverse proxy
	private String password;
	private String realm;
	private String userName;
	private int expires;
	
	public SIPAccount(String sipServerAddress, String sipIdentity,
			String router, String password, String userName, String realm, int expires) {
		// Server address, identity and password must be non-null, since intern is called on them
		// unconditionally; router, realm and user name may be null and then stay null.
		this.sipServerAddress = sipServerAddress.intern();
		this.sipId = sipIdentity.intern();
		if (router != null)
			this.router = router.intern();
		this.password = password.intern();
		if (realm != null)
			this.realm = realm.intern();
		if (userName != null)
			this.userName = userName.intern();
		this.expires = expires;
	}

	public String getSipServerAddress() {
		return sipServerAddress;
	}

	public String getSipIdentity() {
		return sipId;
	}

	public String getUserName() {
		return userName;
	}

	public String getRealm() {
		return realm;
	}

	public String getRouter() {
		return router;
	}

	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	public int getExpires() {
		return expires;
	}

	public boolean isRegistered() {
		return false;
	}

	public void register() {

	}

	// Strings are interned in the constructor, so reference comparison is sufficient
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof SIPAccount) {
			SIPAccount o = (SIPAccount)object;
			// Password and expires are ignored, so an account whose password was changed still
			// equals its old copy; a null field matches only null.
			result = o.sipServerAddress == sipServerAddress &&
						o.sipId == sipId &&
						o.router == router &&
						o.realm == realm &&
						o.userName == userName;
		}
		return result;
	}

}
