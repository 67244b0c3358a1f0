/*
 * Defines what the door-entry GUI may ask of the application. This covers the configured stations
 * and active session, and calls and door actions against a station. It also covers snapshots,
 * history events with deletion and export to a mounted file system, timer listeners, and blocking
 * of incoming calls. The GUI hands itself over through setGUIHandler so the application can call
 * back into it.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.sys.firmware.FSMount;

/**
 * The door-entry application CP-DES as its GUI sees it.
 */
public interface DESApplication {

    /** Application types. */
    public static final String[] TYPES = {"CP-DES"};

    public void setGUIHandler(DESGUI gui);

    public DESStation[] getStations();

    public DESSession getActiveSession();

    public void showVWindow(boolean visible);

    /**
     * dial and dialGuardUnit declare a checked exception, unlike the door, light, SOS and elevator
     * actions.
     */
    public void dial(DESStation station) throws Exception;

    public void dialGuardUnit(DESStation station) throws Exception;

    public void openDoor(DESStation station);

    public void switchLight(DESStation station);

    public void sendSOS(DESStation station);

    public void requestElevator(DESStation station);

    public String takeSnapshot() throws Exception;

    public DESHistoryEvent[] getHistory();

    public void deleteHistoryEvent(DESHistoryEvent event);

    public void deleteAllHistoryEvents();

    public void exportAllHistoryEvents(FSMount mount, String destinationPath);

    public void addTimerListener(DESTimerListener l);

    public void removeTimerListener(DESTimerListener l);

    public void setIncomingCallsBlocked(boolean isBlocked);

    public boolean areIncomingCallsBlocked();

}
