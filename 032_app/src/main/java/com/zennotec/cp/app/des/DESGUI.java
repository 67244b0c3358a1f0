/*
 * Callbacks from the door-entry application to its GUI handler: incoming and aborted sessions,
 * answered outgoing calls, history changes, busy indication, camera switching and the level
 * push-button screen. getActiveCamera is the only method returning a value.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;

/**
 * The GUI handler that the door-entry application tells of its sessions and history.
 */
public interface DESGUI {

    public void dialGuardUnit(DESStation station);

    public void incomingDESSession(DESSession session);

    public void sessionAborted();

    public void outgoingDESSessionAnswered();

    public void newHistoryEntriesChanged(int num);

    public void showVideoWindow();

    public void historyEntriesChanged();

    public NetworkCameraControl getActiveCamera();

    public void levelPushButtonPressed(DESStation st);

    public void setLevelPushButtonScreenVisible(boolean isVisible);

    public void setIncomingCallsBlocked(boolean isBlocked);

    public void showBusyIndication();

    public void switchToNextCamera();

    public void switchToPrevCamera();

}
