/*
 * Routes calls from the door entry application to its GUI, starting a switch to that GUI whenever
 * it is not active. The constructor registers this handler with the application and adds a
 * notification category. createApplicationGUI and guiDeactivated set and clear realGUI and hook
 * the status bar to the application's timer. While realGUI is null, dialGuardUnit,
 * incomingDESSession and setLevelPushButtonScreenVisible wrap a RequestedOperation in a properties
 * table and prepare a GUI switch to this application's type. Otherwise they publish an
 * appswitchoperation/started event and call the GUI directly. Shared flags track unanswered
 * incoming calls and video requests; release undoes the constructor's registrations.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESGUI;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.des.DESSession;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationSwitchingOperation;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.util.Hashtable;

public class GUIHandler implements DESGUI {
    public static final String HISTORY_EVENT = "props.des.history_event";
    
    /**
     * Key under which a RequestedOperation is put into the properties handed to
     * prepareApplicationGUISwitching.
     */
    public static final String REQUESTED_OPERATION= "props.des.requested_operation";
    
    ApplicationContext ctx;
    
    DESApplication realApp;
    
    /**
     * Null while no GUI is active; most callbacks check it to choose between forwarding and
     * switching or doing nothing.
     */
    GUIImpl realGUI;
    
    StatusBarPlugin sbar;
    
    /**
     * Starts true and is set false by each incoming session; sessionAborted reports a missed call
     * only while it is false.
     */
    boolean isIncomingCallAnswered = true;
    
    boolean showVideoRequested = false;
    
    DESStation levelPushButtonStation;
    
    /**
     * The switch started for the latest incoming session, kept so sessionAborted can interrupt it
     * before the GUI exists.
     */
    ApplicationSwitchingOperation incomingCallOperation;
    
    /**
     * Pending switch that opens the level push button screen, interrupted when the screen is
     * hidden again.
     */
    ApplicationSwitchingOperation levelPushBtnOperation;
    
    DESNotificationCategory desCategory;

    /**
     * The static localizer is set here before any GUIImpl is built, and the application service is
     * cast to DESApplication, so the context must belong to the door entry application.
     */
    public GUIHandler(ApplicationContext ctx, StatusBarPlugin sbar) {
        super();
        this.ctx = ctx;
        this.sbar = sbar;
        GUIImpl.localizer = ctx.getApplicationService().getLocalizer();
        realApp = (DESApplication)ctx.getApplicationService();
        realApp.setGUIHandler(this);
        desCategory = new DESNotificationCategory(ctx);
        Activator.addCategory(desCategory);
    }

    public NotificationCategory getCategory() {
        return desCategory;
    }
    
    /**
     * Each new GUI replaces realGUI and is given to the status bar, which also starts receiving
     * the application's timer callbacks.
     */
    public ApplicationGUI createApplicationGUI() {
        GUIImpl gui = new GUIImpl(ctx, this);
        sbar.gui = gui;
        realApp.addTimerListener(sbar);
        realGUI = gui;
        return gui;
    }
    
    /**
     * Reverses createApplicationGUI, so later events again take the switching path.
     */
    void guiDeactivated() {
        realGUI = null;
        sbar.gui = null;
        realApp.removeTimerListener(sbar);
    }
    
    /**
     * With no GUI, the station travels inside the switch properties with operId 3; launch is
     * called without reading a result.
     */
    public void dialGuardUnit(DESStation station) {
        showVideoRequested = false;
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Dialing Guard Unit: " + station);
        }
        if (realGUI == null) {
            RequestedOperation operation = new RequestedOperation();
            operation.operId = 3;
            operation.station = station;
            Hashtable props = new Hashtable();
            props.put(REQUESTED_OPERATION, operation);
            ApplicationSwitchingOperation switchOper = ctx.prepareApplicationGUISwitching(((DefaultCPConfigurable)ctx.getApplicationService()).getType(), -1, props);
            switchOper.launch();
        } else {
            Activator.sendEventAdminEvent("com/zennotec/shell/appswitchoperation/started", null);
            realGUI.dialGuardUnit(station);
        }
    }
    
    /**
     * Clearing isIncomingCallAnswered makes an abort before the call is answered count as a missed
     * call.
     */
    public void incomingDESSession(final DESSession session) {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Incoming DESSession: " + session);
        }
        showVideoRequested = false;
        isIncomingCallAnswered = false;
        if (realGUI == null) {
            requestApplicationSwitching(session);
        } else {
            Activator.sendEventAdminEvent("com/zennotec/shell/appswitchoperation/started", null);
            realGUI.incomingDESSession(session);
        }
    }

    /**
     * Prepares the switch with operId 1 and the session, then starts it on a task from
     * Activator.launch, named after the operation, so this method returns without waiting.
     */
    private void requestApplicationSwitching(final DESSession session) {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Requesting application switching for session=" + session.getPeer().getName());
        }
        final RequestedOperation operation = new RequestedOperation();
        operation.operId = 1;
        operation.session = session;
        Hashtable props = new Hashtable();
        props.put(REQUESTED_OPERATION, operation);
        final ApplicationSwitchingOperation localOperation = ctx.prepareApplicationGUISwitching(((DefaultCPConfigurable)ctx.getApplicationService()).getType(), -1, props);
        incomingCallOperation = localOperation;
        Runnable r = new Runnable() {
            public void run() {
                if (Logger.isDebugOn()) {
                    Logger.debug("GUIHandler: Requesting application switching started.");
                }
                // Starts the captured localOperation, so each task starts the operation that was
                // prepared for its own session.
                int result = localOperation.start();
                // Clears the shared field only if no newer incoming call has replaced it, so a
                // later pending switch stays interruptible.
                if (incomingCallOperation == localOperation) {
                    incomingCallOperation = null;
                }
                if (Logger.isDebugOn()) {
                    Logger.debug("GUIHandler: Application Switching request result=" + result + " requestedOperation=" + operation);
                }
                // A result of -1 also marks the call answered, so a following sessionAborted posts
                // no missed call; -1, -3 and -4 each end the session.
                if (result == -1) {
                    isIncomingCallAnswered = true;
                }
                if (result == -1 || result == -3 || result == -4) {
                    operation.session.terminate();
                }
                if (Logger.isDebugOn()) {
                    Logger.debug("GUIHandler: Requesting application switching finished.");
                }
            }
        };
        Activator.launch(r, operation.toString());
    }

    /**
     * With a GUI, the abort is forwarded; without one, any pending switch for an incoming call is
     * interrupted.
     */
    public void sessionAborted() {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Received sessionAborted. ");
        }
        showVideoRequested = false;
        if (realGUI != null) {
            realGUI.sessionAborted();
        } else {
            if (incomingCallOperation != null) {
                incomingCallOperation.interrupt();
            }
        }
        if (!isIncomingCallAnswered) {
            isIncomingCallAnswered = true;
            // missed call?
            DESHistoryEvent[] events = realApp.getHistory();
            // Takes the first history entry as the missed call; its station name fills the
            // localized outdoor station label and its timestamp is posted.
            if (events.length > 0) {
                DESHistoryEvent ev = events[0];
                Object[] params = new Object[] {ev.getStationName()};
                int entryId = Activator.postMissedCall(
                        GUIImpl.localizer.getLocalizedProperty("Label.OutdoorStation", params),
                        GUIImpl.localizer.getLocalizedProperty("Label.MissedCall"),
                        ev.getTimestamp());
                // An entry id of -1 means no entry was posted, so nothing is linked to the
                // category.
                if (entryId != -1) {
                    desCategory.addEvent(entryId, ev);
                }
            } else {
                Logger.error("Unknown missed call! DES History is empty?!");
            }
        }
    }

    public void outgoingDESSessionAnswered() {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Received outgoingDESSessionAnswered. ");
        }
        if (realGUI != null) {
            realGUI.outgoingDESSessionAnswered();
        }
    }

    /**
     * Deliberately does nothing; history changes are handled in historyEntriesChanged.
     */
    public void newHistoryEntriesChanged(int num) {
    }

    public void showVideoWindow() {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Received showVideoWindow. ");
        }
        // Without an active session the request is dropped and showVideoRequested keeps its
        // previous value.
        if (realApp.getActiveSession() == null) {
            Logger.debug("GUIHandler: No more active session, ignoring request. ");
            return;
        }
        // The flag is recorded even when the GUI is absent or not shown, and the video window is
        // shown only when realGUI.isShown is true.
        showVideoRequested = true;
        if (realGUI != null && realGUI.isShown) {
            realGUI.showVideoWindow();
        }
    }

    /**
     * The category is updated from the full history whether or not a GUI exists; the GUI only
     * enables its history control when at least one entry exists.
     */
    public void historyEntriesChanged() {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Received historyEntriesChanged");
        }
        DESHistoryEvent[] history = realApp.getHistory();
        if (realGUI != null) {
            realGUI.setHistoryEnabled(history.length > 0);
        }
        desCategory.updateEntries(history);
    }

    public NetworkCameraControl getActiveCamera() {
        return realGUI != null ? realGUI.getActiveCamera() : null;
    }

    /**
     * The station is remembered for the next setLevelPushButtonScreenVisible(true); the temporary
     * status bar state is set only during an active session.
     */
    public void levelPushButtonPressed(DESStation st) {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Received levelPushButtonPressed for: " + st);
        }
        levelPushButtonStation = st;
        if (realApp.getActiveSession() != null) {
            sbar.setTemporaryState(2);
        }
    }

    public void setLevelPushButtonScreenVisible(boolean isVisible) {
        if (Logger.isDebugOn()) {
            Logger.debug("GUIHandler: Received setLevelPushButtonScreenVisible: " + isVisible);
        }
        // The station is cleared before the call, so the GUI always receives null when the screen
        // is hidden.
        if (!isVisible) {
            levelPushButtonStation = null;
            if (realGUI != null) {
                realGUI.setLevelPushButtonScreenVisible(levelPushButtonStation, isVisible);
            }
            if (levelPushBtnOperation != null) {
                levelPushBtnOperation.interrupt();
            }
            levelPushBtnOperation = null;
        } else {
            // Without a GUI, the switch carries operId 2 and no station, and it is kept so a later
            // hide can interrupt it.
            if (realGUI == null) {
                RequestedOperation operation = new RequestedOperation();
                operation.operId = 2;
                Hashtable props = new Hashtable();
                props.put(REQUESTED_OPERATION, operation);
                levelPushBtnOperation = ctx.prepareApplicationGUISwitching(((DefaultCPConfigurable)ctx.getApplicationService()).getType(), -1, props);
                levelPushBtnOperation.launch();
            } else {
                Activator.sendEventAdminEvent("com/zennotec/shell/appswitchoperation/started", null);
                realGUI.setLevelPushButtonScreenVisible(levelPushButtonStation, isVisible);
            }
        }
    }

    /**
     * The GUI is told first if present; the status bar main state is then added or removed, and
     * updateSBIcon redraws it after either change.
     */
    public void setIncomingCallsBlocked(boolean isBlocked) {
        if (realGUI != null) {
            realGUI.handleIncomingCallsBlocked((isBlocked));
        }
        if (isBlocked) {
            sbar.addMainState(2);
        } else {
            sbar.removeMainState(2);
        }
        sbar.updateSBIcon();
    }

    public void showBusyIndication() {
        sbar.setTemporaryState(4);
    }

    public void switchToNextCamera() {
        if (realGUI != null) {
            realGUI.switchToNextCamera();
        }
    }

    public void switchToPrevCamera() {
        if (realGUI != null) {
            realGUI.switchToPrevCamera();
        }
    }
    
    /**
     * Undoes the constructor's category and handler registrations and detaches the status bar; any
     * later call on this handler would fail on the nulled fields.
     */
    public void release() {
        Activator.removeCategory();
        realApp.setGUIHandler(null);
        realApp.removeTimerListener(sbar);
        realApp = null;
        ctx = null;
        sbar.gui = null;
        sbar = null;
        desCategory.release();
        desCategory = null;
        levelPushBtnOperation = null;
        GUIImpl.localizer = null;
    }
}
