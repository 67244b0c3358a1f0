package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.sys.utils.DPTaskRunner;

/**
 * Implementation of the DP Updates and Request Processes of the
 * DES application.
 *<p>
 */
public class DataPointsImpl implements DPTaskRunner.DPTaskCallback {
	
	// the interface back to this bundle
	DESApplicationImpl operator;

	// the last ringing that were sent to the DPs
	Boolean lastRinging = Boolean.FALSE;

	// our task runner
	DPTaskRunner taskRunner;

	// trick to know if we should send a DP for a guard unit dial operation.
	// if this operation was initiated from the DP, it is set to false such
	// that the guard unit dial is invoked but not the DP.
	boolean sendGuardUnitDP = true;

	// triggered when ringing changes. type = boolean
	static final int DP_RINGING = 0;
	// triggered when a call is established either incoming or out-going.
	// type always = true
	static final int DP_CALLSTARTED = 1;
	// triggered when a call has ended either incoming or outgoing
	// type = true
	static final int DP_CALLENDED = 2;
	// blocks incoming calls. type = boolean
	static final int DP_BLOCKINCOMINGCALLS = 3;
	// takes a snapshot. type always = true
	static final int DP_TAKESNAPSHOT = 4;
	// switches to the next camera. type always = true
	static final int DP_SWITCHNEXT = 6;
	// switches to the prev camera. type always = true
	static final int DP_SWITCHPREV = 7;
	// send feedback for generateFeedback. type = boolean
	static final int DP_FEEDBACK = 8;

	// **** DP IDs for a station based DP
	static final int DP_BASE = 20;

	/**
	 * Station DP ids are the base plus sequence number times DP_BASE, e.g. door open for station 2
	 * is 21 + 2*20 = 61.
	 */
	static final int DP_DOOROPEN = 21;
	static final int DP_SWITCHLIGHT = 22;
	static final int DP_SOS = 23;
	static final int DP_GUARDUNIT = 24;
	static final int DP_REQUESTELEVATOR = 25;

	/**
	 * creates the DP handler with the operator providing backend functionality.
	 */
	public
	DataPointsImpl(DESApplicationImpl operator) {
		this.operator = operator;
		taskRunner = new DPTaskRunner(this, "DESApplicationService");
	}

	/**
	 * DataPoint receiver method for supported DPs.
	 * Blocking of incoming calls is handled directly, all DPs above
	 * DP_BLOCKINCOMINGCALLS are passed on to the task runner.
	 *
	 * @param dpId The received DataPoint Id.
	 *	@param value The received value.
	 **/
	public 
	void handleRequest(int dpId, Object value) {
		switch (dpId) {
			case DP_BLOCKINCOMINGCALLS:
				// The value must be a Boolean, otherwise the cast throws.
				boolean isBlocked = ((Boolean) value).booleanValue();
				operator.setIncomingCallsBlocked0(isBlocked);
				if (operator.gui != null)
					operator.gui.setIncomingCallsBlocked(isBlocked);
				break;
			default:
				// Ids 0 to 3 other than the block DP are ignored; higher ids run later through the
				// task runner.
				if (dpId > DP_BLOCKINCOMINGCALLS)
					taskRunner.addDPTask(dpId, value);
				break;
		}
	}

	/**
	*	Executes the DP Requests queued by handleRequest.
	*/
	public void handleRequestSync(int dpId, Object value) {
		switch (dpId) {
			case DP_TAKESNAPSHOT:
				try {
					operator.takeSnapshot();
				} catch (Exception e) {
					Logger.error("Failed to take snapshot.", e);
				}
				break;
			case DP_SWITCHNEXT:
				if (operator.gui != null)
					operator.gui.switchToNextCamera();
				break;
			case DP_SWITCHPREV:
				if (operator.gui != null)
					operator.gui.switchToPrevCamera();
				break;
			default:
				break;
		}
		// handle DES station based DPs
		if (dpId > DP_BASE) {
			// Inverts the encoding, e.g. 61 / 20 - 1 = 2 and 61 - 2*20 = 21; this holds for
			// offsets 21 to 25 and sequence numbers of 0 or more.
			int stationId = dpId / DP_BASE - 1;
			int stationDpId = dpId - (stationId * DP_BASE);

			switch (stationDpId) {
				case DP_DOOROPEN:
					DESStation doorStation = generateFeedbackAndGetStation(
															stationId, DP_DOOROPEN);
					if (doorStation != null)
						operator.openDoor(doorStation, false);
					break;
				case DP_SWITCHLIGHT:
					DESStation lightStation = generateFeedbackAndGetStation(
															stationId, DP_SWITCHLIGHT);
					if (lightStation != null)
						operator.switchLight(lightStation, false);
					break;
				case DP_SOS:
					DESStation sosStation = getStation(stationId);
					if (sosStation != null)
						operator.sendSOS(sosStation, false);
					break;
				case DP_GUARDUNIT:
					// No guard unit dialing is allowed while a session is active.
					if (operator.activeSession != null)
						break; // won't allow guard unit dialing during invoked call.
					DESStation guardStation = getStation(stationId);
					// if the station has a guard unit assigned, we will dial it
					if (guardStation == null || guardStation.getGuardUnitID() == null)
						break;
					if (operator.gui != null) {
						// dial the guard unit but not the DP again
						sendGuardUnitDP = false;
						operator.gui.dialGuardUnit(guardStation);
					}
					break;
				case DP_REQUESTELEVATOR:
					DESStation elevStation = getStation(stationId);
					if (elevStation != null)
						operator.requestElevator(elevStation, false);
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Checks if the given station can be invoked with a DP.
	 * (i.e. open door or switch light on). If the test
	 * is successful, the Station is returned, otherwise null.
	 * The result is posted to the feedback DP.
	 */
	DESStation generateFeedbackAndGetStation(int index, int dp) {
		// Only door open and switch light report feedback; SOS, guard unit and elevator never do.
		DESStation station = checkFeedbackForStation(index, dp);
		sendFeedback(station == null ? Boolean.FALSE : Boolean.TRUE);
		return station;
	}

	/*
	 * check for SmartBuilding feedback for the method above
	 */
	DESStation checkFeedbackForStation(int index, int dp) {
		DESStation station = getStation(index);
		if (station == null)
			return null;
		if (dp == DP_DOOROPEN && station.getOpenDoorCode() == null)
			return null;
		if (dp == DP_SWITCHLIGHT && station.getSwitchLightCode() == null)
			return null;
		// now we can be quite relaxed if there's no active session.
		if (station.isAnalog() || operator.activeSession == null)
			return station;
		// With a digital session active, only the session's peer may be acted upon, established or
		// not.
		if (operator.activeSession.getPeer() != station)
			return null;
		if (operator.activeSession.isEstablished())
			return station;
		return station;
	}

	/**
	 * gets the DESStation object for the sequence no from the station db.
	 */
	DESStation getStation(int index) {
		// Linear search by sequence number; the first match wins and no match gives null.
		DESStation[] stations = operator.getStations();
		for (int i = 0; i < stations.length; i++)
			if (stations[i].getSequenceNumber() == index)
				return stations[i];
		return null;
	}

	void sendFeedback(Boolean feedback) {
		((ApplicationService) operator).sendRequest(DP_FEEDBACK, feedback);
	}

	/* ****************************************************************
	 * CLASS DPS
	 */

	public void sendRinging(Boolean b) {
		((ApplicationService) operator).sendRequest(DP_RINGING, b);
		lastRinging = b;
	}

	public void sendCallStarted() {
		((ApplicationService) operator).sendRequest(DP_CALLSTARTED, 
			Boolean.TRUE);
	}

	public void sendCallEnded() {
		// update the ringing to false first.
		if (lastRinging)
			sendRinging(Boolean.FALSE);
		((ApplicationService) operator).sendRequest(DP_CALLENDED, Boolean.TRUE);
	}

	public void sendBlockIncomingCalls(boolean b) {
		((ApplicationService) operator).sendRequest(DP_BLOCKINCOMINGCALLS,
			b?Boolean.TRUE:Boolean.FALSE);
	}

	/* ****************************************************************
	 * Station based DPs
	 */

	public void sendSOS(DESStation station) {
		((ApplicationService) operator).sendRequest(DP_SOS+
			station.getSequenceNumber()*DP_BASE,
			Boolean.TRUE);
	}

	public void sendGuardUnit(DESStation station) {
		if (sendGuardUnitDP)
			((ApplicationService) operator).sendRequest(DP_GUARDUNIT+
				station.getSequenceNumber()*DP_BASE,
				Boolean.TRUE);
		else
			sendGuardUnitDP = true;
	}

	public void sendRequestElevator(DESStation station) {
		((ApplicationService) operator).sendRequest(DP_REQUESTELEVATOR+
			station.getSequenceNumber()*DP_BASE,
			Boolean.TRUE);
	}

	public void sendDoorOpen(DESStation station) {
		((ApplicationService) operator).sendRequest(DP_DOOROPEN+
			station.getSequenceNumber()*DP_BASE,
			Boolean.TRUE);
	}

	public void sendSwitchLight(DESStation station) {
		((ApplicationService) operator).sendRequest(DP_SWITCHLIGHT+
			station.getSequenceNumber()*DP_BASE,
			Boolean.TRUE);
	}

	void release() {
		taskRunner.release();
		operator = null;
	}

}
