/*
 * Outgoing operations addressed to a station by IP address: dialing, door, light, SOS and elevator
 * commands, messages and snapshots. It also reads and deletes history entries and is told when the
 * subsystem is activated or deactivated.
 */
package com.zennotec.cp.sys.des;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

public interface DESWrapper {

	public DESSession dial(String ipAddress) throws Exception;

	public DESSession dialGuardUnit(String ipAddress) throws Exception;

	public void openDoor(String ipAddress);

	public void switchLight(String ipAddress);

	public void sendSOS(String ipAddress);

	public void requestElevator(String ipAddress);

	public DESHistoryEvent[] getHistory();

	public void deleteHistoryEvent(DESHistoryEvent entry);

	public String takeSnapshot(NetworkCameraControl control) throws Exception;

	public void sendMessage(String ipAddress, String msg) throws Exception;

	public void desActivated();

	public void desDeactivated();
}
