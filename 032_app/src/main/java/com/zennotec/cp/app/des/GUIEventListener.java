/*
 * Turns view commands into calls on ViewManager, the DES wrapper, the status-bar plugin and the
 * application. The door, light and elevator commands run inside the application's wait-dialog job,
 * send their action to the current session when one is set or else to the default station's IP,
 * and then report it with sendRequest. application, plugin and wrapper are used without null
 * checks, so their setters have to run before the commands that need them; session may stay null.
 */
package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.des.data.Camera;
import com.zennotec.cp.app.des.data.OutdoorStation;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.des.DESSession;
import com.zennotec.cp.sys.des.DESWrapper;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class GUIEventListener {
    /**
     * Extra time in milliseconds that dialogWait holds the job for an analog default station
     * without a session.
     */
    private static final int DIALOG_WAIT_TIMEOUT = 500;
    // // constants /////////////////////////////////////////////////////////////////////////////////////////////
    public static final int PREVIOUS = 0;
    public static final int NEXT = 1;

    // // attributes ////////////////////////////////////////////////////////////////////////////////////////////
    private final ViewManager viewManager;
    /**
     * Current call session or null; openDoor, switchLight, requestElevator and sosActivated each
     * use it, or fall back to the default station's IP when it is null.
     */
    private DESSession session;
    private DESStatusBarPlugin plugin;
    ApplicationWrapper application;
    private DESWrapper wrapper;

    // // constructors //////////////////////////////////////////////////////////////////////////////////////////
    public GUIEventListener(ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    public void setDESWrapper(DESWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setSession(DESSession session) {
        this.session = session;
    }

    public void setPlugin(DESStatusBarPlugin plugin) {
        this.plugin = plugin;
    }

    public void setApplication(ApplicationWrapper application) {
        this.application = application;
    }

    // // public methods ///////////////////////////////////////////////////////////////////////////////////////
    public void changeCamera(final int cameraDirection) {
        viewManager.changeCamera(cameraDirection);
    }

    public void openDoor() {
        application.jobWaitDialog(new InterruptableJob() {
            public void run() {
                if (session != null) {
                    viewManager.executeAction(session, 4, viewManager.getDefaultStation().getStationType(), true);

                    if (session instanceof DESIncomingSession) {
                        // For an incoming call still ringing from a station of type 3, opening the
                        // door can only shorten the remaining ringing time: with 20000 ms left and
                        // a reset setting of 5, ringing restarts at 5000 ms; with 3000 ms left
                        // nothing changes.
                        if (!session.isEstablished() && (viewManager.getStation(session.getPeerIP()).getStationType() == 3)) {
                            long currentRemainingTime = viewManager.getRemainingRingingTime();
                            long newTimer = ConfigurationUtils.getYangtzeLevelButtonResetTimer(application) * 1000;
                            if (currentRemainingTime > newTimer ) {
                                viewManager.startRingingTimer(newTimer);
                            }
                        }
                    }

                } else {
                    viewManager.executeAction(viewManager.getDefaultStation().getStationIP(), 4, viewManager.getDefaultStation().getStationType(), true);
                }
                ((KApplication) application).sendRequest(3, Boolean.TRUE);

                // Runs inside the job, so the wait dialog's job lasts that much longer.
                dialogWait();
            }

            public void interrupt() {
                // ignore
            }
        }, 0, "Open Door Job", "Miele.Message.Executing.Action");
    }

    public void switchLight() {
        application.jobWaitDialog(new InterruptableJob() {
            public void run() {
                if (session != null) {
                    viewManager.executeAction(session, 3, viewManager.getDefaultStation().getStationType(), true);
                } else {
                    viewManager.executeAction(viewManager.getDefaultStation().getStationIP(), 3, viewManager.getDefaultStation().getStationType(), true);
                }
                ((KApplication) application).sendRequest(4, Boolean.TRUE);

                dialogWait();
            }

            public void interrupt() {
                // ignore
            }
        }, 0, "Switch Light Job", "Miele.Message.Executing.Action");
    }

    public void requestElevator() {
        application.jobWaitDialog(new InterruptableJob() {
            public void run() {
                if (session != null) {
                    viewManager.executeAction(session, 5, viewManager.getDefaultStation().getStationType(), true);
                } else {
                    viewManager.executeAction(viewManager.getDefaultStation().getStationIP(), 5, viewManager.getDefaultStation().getStationType(), true);
                }
                ((KApplication) application).sendRequest(5, Boolean.TRUE);

                dialogWait();
            }

            public void interrupt() {
                // ignore
            }
        }, 0, "Request Elevator Job", "Miele.Message.Executing.Action");
    }

    /**
     * Sleeps 500 ms only when there is no session and the default station is analog; an interrupt
     * just ends the sleep early.
     */
    private void dialogWait() {
        if (session == null && viewManager.isStationAnalog(viewManager.getDefaultStation())) {
            try {
                Thread.sleep(DIALOG_WAIT_TIMEOUT);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public void blockIncomingCalls(boolean blocked) {
        ((KApplication) application).sendRequest(6, blocked ? Boolean.TRUE : Boolean.FALSE);
        // Order: report the request, update ViewManager, switch the status-bar icon, then store
        // standby as the opposite of blocked. If the stored setting reaches
        // DESStatusBarPlugin.handleEvent, the plugin already holds the matching state and does not
        // switch again.
        viewManager.setBlocked(blocked);

        plugin.switchState(blocked ? DESStatusBarPlugin.BLOCKED_STATE : DESStatusBarPlugin.UNBLOCKED_STATE);

        ConfigurationUtils.setStandby(application, !blocked);
    }

    public void connect() {
        viewManager.connect(false, true);
    }

    public void connectGuard() {
        viewManager.connect(true, true);
    }

    public void getVideo() {
        viewManager.getVideo();
    }

    public void takeCall() {
        viewManager.takeCall();
    }

    public void dismissCall() {
        viewManager.dismissCall();
    }

    /**
     * Ends a call the same way dismissCall does.
     */
    public void endCall() {
        viewManager.dismissCall();
    }

    public void openStationOverview() {
        viewManager.showStationOverview();
    }

    public void stationChanged(final OutdoorStation station) {
        viewManager.stationChanged(station);
    }

    public void stationChanged(final OutdoorStation station, final Camera camera) {
        viewManager.stationChanged(station, camera);
    }

    /**
     * Uses the flagged dismissCall variant, unlike dismissCall and endCall.
     */
    public void timeOver() {
        viewManager.dismissCall(true);
    }

    /**
     * returnTo picks returnToHistory over showHistory.
     */
    public void showHistory(boolean returnTo) {
        if (returnTo) {
            viewManager.returnToHistory();
        } else {
            viewManager.showHistory();
        }
    }

    public void backToInitialView() {
        viewManager.backToInitialView();
    }

    public void openDetailsHistory(final int highlightedRow) {
        viewManager.openDetailsHistory(highlightedRow);
    }

    public void deleteHistoryEvent(final DESHistoryEvent desHistoryEvent) {
        // Deletes the stored event through the wrapper first, then removes its entry from the
        // view.
        wrapper.deleteHistoryEvent(desHistoryEvent);
        viewManager.deleteHistoryEntry(desHistoryEvent);
    }

    public void changeEntry(int change) {
        viewManager.changeEntry(change);
    }

    public void takeSnapshot(final NetworkCameraControl networkCameraControl) {
        try {
            // play the shutter sound while the snapshot is taken
            Thread t = new Thread() {
                // The shutter sound starts on a new thread while the snapshot is taken on the
                // calling thread, so both run at once; an exception from starting the thread or
                // from takeSnapshot is logged, not thrown.
                public void run() {
                    if (SoundManager.play(2, "shutter.wav", -1, -1)) {
                        // Only when playback started: a one-off handler waits for the stop event
                        // of shutter.wav, ignores stops of other files, then removes itself and
                        // calls enterSoundLevel.
                        SoundManager.addEventHandler(new EventHandler() {
                            public void handleEvent(Event event) {
                                if ("com/zennotec/sound/stop".equals(event.getTopic())) {
                                    String stoppedFile = (String) event.getProperty("stop.file");
                                    if (stoppedFile == null || !stoppedFile.equals("shutter.wav")) {
                                        return;
                                    }
                                    SoundManager.removeEventHandler(this);
                                    application.enterSoundLevel();
                                }
                            }
                        });
                    }
                }
            };
            t.start();
            wrapper.takeSnapshot(networkCameraControl);

        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    public void sosActivated() {
        // Sends action code 7 directly, without the wait-dialog job, dialogWait or a sendRequest
        // report.
        if (session!= null){
            viewManager.executeAction(session, 7, viewManager.getDefaultStation().getStationType(), true);
        }else{
            viewManager.executeAction(viewManager.getDefaultStation().getStationIP(), 7, viewManager.getDefaultStation().getStationType(), true);
        }
    }
}
