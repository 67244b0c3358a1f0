package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.pac.PhoneApplication;
import com.zennotec.cp.sys.pac.PhoneApplicationContainer;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;

/**
 * The class DESSystem represents an IP Gateway system with DES stations.<br>
 * This class also represents a PhoneApplication Handler (PAH) for the
 * PhoneApplicationContainer (PAC) and passes the PAC context on to all
 * of its DES stations.
 * <p>
 */
public class DESSystem implements PhoneApplication {

	// the stations for this system
	DESStation[] stations;

	// the SmartBuilding DES operator
	DESApplicationImpl operator;

	// the ip gateway account used for all DES stations
	// and also when registering the PhoneApplicationHandler with the PAC
	private SIPAccount ipGWAccount;

	// the PAC id for this DES System. Used by registerPhoneApplication
	private String pacId;

	// the properties of the system/stations
	String ipAddr;
	String ipUser;
	String ipPass;
	boolean hasAnalogStation;

	// the sip call context returned from the PAC when registering this system
	PhoneApplicationContext pacContext;

	/**
	 * Constructs a new DESSystem instance with the given parameters.
	 * 
	 * @param stations stations to be added/assigned to this system.
	 * @param operator DESApplicationImpl the operator for all stations/system.
	 * @param ipAddr the IP address of the IP Gateway.
	 * @param ipUser the registration user for the IP Gateway.
	 * @param ipPass the registration password of the IP Gateway.
	 * @param hasAnalogStation if the system has any analog stations.
	 */
	public DESSystem(DESStation[] stations, DESApplicationImpl operator,
				String ipAddr, String ipUser, String ipPass,
				boolean hasAnalogStation) {
		this.stations = stations;
		this.operator = operator;
		this.ipAddr = ipAddr;
		this.ipUser = ipUser;
		this.ipPass = ipPass;
		this.hasAnalogStation = hasAnalogStation;
		// Registration runs at the end of construction, so every field it reads (ipAddr,
		// hasAnalogStation, operator, stations) must already be assigned above.
		handlePACRegisration();
	}

	/**
	 * Registers this instance as PhoneApplication with the container.
	 * @see PhoneApplication.
	 */
	public void handlePACRegisration() {

		// pacId is derived only once, so later calls reuse the same id and unregister the earlier
		// registration under that id.
		if (pacId == null)
			pacId = "CP-DES:" + ipAddr;

		// if the IP Gateway is configured, construct a sip account for it
		if (ipAddr != null && hasAnalogStation)
			ipGWAccount = new SIPAccount("sip:" + ipAddr, "sip:" + ipUser + "@ABB",
									null, ipPass, ipUser, "ABB", 3600);
		// get the container
		PhoneApplicationContainer pac = operator.pac;
		// Without a container, pacContext stays as it was (null on first call) and the stations
		// below receive that value.
		if (pac != null) {
			// unregister the pah first
			pac.unregister(pacId);
			try {
				// The only pattern registered is the gateway address wrapped in wildcards; with a
				// null ipAddr the pattern reads "*null*".
				pacContext = pac.registerPhoneApplication(pacId, this,
					new String[] { "*" + ipAddr + "*" });
			} catch (Exception ex) {
				// A failed registration is only logged; pacContext keeps its earlier value and is
				// still handed to every station.
				Logger.error("Failed to register phone application.", ex);
			}
		}
		// set the pacContext for each station
		for (int i = 0; i < stations.length; i++)
			((DESStationImpl) stations[i]).pacContext = pacContext;
	}

	/**
	 * Unregisters this instance from the PhoneApplicationContainer.
	 * @see PhoneApplication.
	 * @see PhoneApplicationContainer.
	 */
	public void release() {
		// get the container
		PhoneApplicationContainer pac = operator.pac;
		// if the container is found, unregister ourself
		if (pac != null && pacId != null) {
			// After this, pacId is kept, so a later handlePACRegisration reuses the same id.
			pac.unregister(pacId);
			pac = null;
		}
		// reset all PAC context objects in all the stations
		for (int i = 0; i < stations.length; i++)
			((DESStationImpl) stations[i]).pacContext = null;
		// The operator, stations and context are cleared, so any PhoneApplication callback after
		// release throws a NullPointerException.
		operator = null;
		stations = null;
		pacContext = null;
	}

	/* ************************************************************************
	 * All methods declared in PhoneApplication resolve actions originating
	 * from the PAC and delegating them to the DESOperator
	 */

	/**
	 * In general, this method delegates the call to the SmartBuilding operator.
	 * See PhoneApplication for interface documentation.
	 * 
	 * @see PhoneApplication.
	 */
	public boolean handleIncomingCall(String from) {
		// The delegating methods below require operator to be non-null, which holds only until
		// release.
		return operator.handleIncomingCall(from);
	}

	/**
	 * In general, this method delegates the call to the SmartBuilding operator.
	 * See PhoneApplication for interface documentation.
	 * 
	 * @see PhoneApplication.
	 */
	public void incomingCall(VoipCall call) {
		operator.incomingCall(call);
	}

	/**
	 * In general, this method delegates the call to the SmartBuilding operator.
	 * See PhoneApplication for interface documentation.
	 * 
	 * @see PhoneApplication.
	 */
	public boolean isIncomingCallMessage(String from, String message) {
		return operator.isIncomingCallMessage(from, message);
	}

	/**
	 * In general, this method delegates the call to the SmartBuilding operator.
	 * See PhoneApplication for interface documentation.
	 * 
	 * @see PhoneApplication.
	 */
	public boolean messageReceived(String from, String message) {
		return operator.messageReceived(from, message);
	}

	/**
	 * Returns the IP Gateway account to be used for all DES stations.
	 * 
	 * @return VoipAccount the IP Gateway VoipAccount.
	 */
	public VoipAccount getVoipAccount() {
		return ipGWAccount;
	}

	/**
	 * Returns the password of the IP Gateway account, or <code>null</code>
	 * if there is no such account.
	 * 
	 * @param account the VoipAccount
	 * @return the password
	 */
	public String passwordRequested(VoipAccount account) {
		// The account argument is ignored; the gateway password is returned for any account.
		return ipGWAccount != null ? ipGWAccount.getPassword() : null;
	}

	/**
	 * Notifies this PhoneApplication that the specified VoipAccount
	 * has been authenticated.
	 * 
	 * We do nothing here.
	 * 
	 * @param account the authenticated VoipAccount.
	 */
	public void accountAuthenticated(VoipAccount account) {}

	/**
	 * Notifies this PhoneApplication that the authentication of the
	 * specified VoipAccount failed.<br>
	 * We do nothing here.
	 *
	 * @param account the failed to authenticated VoipAccount
	 */
	public void authenticationFailed(VoipAccount account) {}

}
