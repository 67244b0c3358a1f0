package com.zennotec.cp.app.des;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.des.data.Camera;
import com.zennotec.cp.app.des.data.OutdoorStation;
import com.zennotec.cp.app.des.data.TemporarySession;
import com.zennotec.cp.app.des.panels.BasicView;
import com.zennotec.cp.app.des.panels.CameraView;
import com.zennotec.cp.app.des.panels.EventDetailsView;
import com.zennotec.cp.app.des.panels.HistoryOverview;
import com.zennotec.cp.app.des.panels.InitialView;
import com.zennotec.cp.app.des.panels.InitiatedCallView;
import com.zennotec.cp.app.des.panels.LevelPushButtonView;
import com.zennotec.cp.app.des.panels.ReceiveCallView;
import com.zennotec.cp.app.des.panels.ReceivedCallView;
import com.zennotec.cp.app.des.panels.StationOverview;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zennotec.cp.sys.des.DESIncomingSession;
import com.zennotec.cp.sys.des.DESSession;
import com.zennotec.cp.sys.des.DESWrapper;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.nativewm.NComponent;
import com.zalnoren.util.time.Time;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Controller class that coordinates all actions.
 */

public class ViewManager {
    /************************************************** CONSTANTS **************************************************/
    /** The CP-DES application title. */
    public static final String TITLE = "TITLE";

    /** Short title of the history view. */
    public static final String HISTORY_TITLE = "TITLE.History";

    /** String: 'Station is busy' */
    public static final String BUSY_STATION = "Error.Busy.Station";

    /** Warning dialog title. */
    public static final String ERROR_DIALOG_TITLE = "Error.Dialog.Title";

    /** Warning dialog button. */
    public static final String BUTTON_OK = "Error.Dialog.OK";

    /**
     * Microphone gain during calls, read once from system property cp.linphone.micgain.default,
     * default 20.
     */
    private static final int CALL_MICROPHONE_LEVEL = Integer.getInteger("cp.linphone.micgain.default", 20).intValue();

    public static final int DES_ACTIVATED = 0;
    public static final int DES_DEACTIVATED = 1;

    /************************************************** PRIVATE FIELDS **************************************************/
    /** The main panel so that all other panels are swapped here */
    private KPanel mainPanel;

    /** The title. */
    private KPageTitle title;

    /** Handles events from the GUI elements and delegates them to this class. */
    private GUIEventListener guiListener;

    /** The initial view containing station button and level push-button. */
    private InitialView initialView;

    /** Shown while an incoming call is ringing */
    private ReceiveCallView receiveCallView;

    /** View shown after ringing is handled when answering a station call */
    private ReceivedCallView receivedCallView;

    /** Shown when 'Select station' is clicked */
    private StationOverview stationOverview;

    /** Shown when clicking on 'show history' */
    private HistoryOverview historyOverview;

    /** Shown when 'Details' is clicked on the history overview screen */
    private EventDetailsView eventDetailsView;

    /** Shown when a user initiates a call */
    private InitiatedCallView initiatedCallView;

    /** Shown when a level push-button is pressed */
    private LevelPushButtonView levelPushButtonView;

    /** The session handling the incoming call. */
    private DESIncomingSession incomingSession;

    /** The session handling the outgoing call. */
    private DESSession outgoingSession;

    /** If current incoming session is between outdoor station and guard unit */
    private boolean isIncomingSessionFromGuardUnit;

    /** If current outgoing session is between outdoor station and guard unit */
    private boolean isOutgoingSessionToGuardUnit;

    /** The currently selected outdoor station. */
    private OutdoorStation currentOutdoorStation;

    /** The currently active Network Camera. */
    private Camera currentCamera;

    /** Currently Active view manager. */
    private static ViewManager manager;

    /** The localizator for this application. */
    private Localizator localizator;

    /** Volume of the camera. */
    private int cameraVolume;

    /** Volume of the ringtone. */
    private int ringtoneVolume;

    /** Ringtone used in the application. */
    private String ringtone;

    /** Saves the currently selected table entry in the history view. */
    private int selectedEvent;

    /** Stores OutdoorStation objects containing information from the configuration file. */
    private OutdoorStation[] stations;

    /** If cameras are configured in Configuration Manager. */
    private boolean hasConfiguredCameras;

    /** Wrapper containing communication system. */
    private DESWrapper wrapper;

    /** The DES application wrapper. */
    private ApplicationWrapper appWrapper;

    /** Only one thread can wait for a received call connection */
    private boolean isReceivingSession;

    private final Object receivingSessionLock = new Object();

    /** Unable to call warning dialog info */
    private DialogInfo warningInfo;

    private DESStatusBarPlugin plugin;

    private boolean isBlocked = false;

    private boolean isDismissed = false;

    private List tempSessions = new LinkedList();

    /************************************************** CONSTRUCTORS **************************************************/

    /**
     * Private constructor that ensures singleton.
     */
    private ViewManager() {
        // ensures singleton
    }

    /**
     * Factory method that creates only one view manager.
     * @return the only instance of this class.
     */
    public static ViewManager getManager() {
        // Lazy and unsynchronized: concurrent first calls could each create an instance. The GUI
        // listener is bound to the instance at creation.
        if (manager == null) {
            manager = new ViewManager();
            manager.guiListener = new GUIEventListener(manager);
        }
        return manager;
    }

    /********************************************** CONSTRUCTOR GETTERS & SETTERS *****************************************************/
    /**
     * Sets the AppWrapper for when we're running inside the ZALNOREN context. This method should
     * be called as soon as possible.
     * @param appWrapper the AppWrapper to set.
     */
    public void setAppWrapper(ApplicationWrapper appWrapper) {
        this.appWrapper = appWrapper;
        guiListener.setApplication(appWrapper);
    }

    /**
     * Sets the status bar plugin
     */
    public void setPlugin(DESStatusBarPlugin plugin) {
        this.plugin = plugin;
        guiListener.setPlugin(plugin);
    }

    /********************************************** INIT A METHODS *************************************************/
    /**
     * Updates the application instance.
     * @param application the application containing the configuration.
     */
    private void updateApplication(KApplication application) {
        if (localizator == null) {
            localizator = new Localizator();
        }
        localizator.updateApplication(application);
        readConfiguration(application);
    }

    /**
     * Reads the application configuration and stores the parameters for later use.
     * @param application the ZALNOREN application.
     */
    public void readConfiguration(KApplication application) {
        ringtone = ConfigurationUtils.getRingtone(application);
        ringtoneVolume = ConfigurationUtils.getRingtoneVolume(application);

        RingManager.init(ringtone, ringtoneVolume);

        cameraVolume = ConfigurationUtils.getCameraVolume(application);
        // Calls are blocked whenever standby is off in the configuration.
        isBlocked = !ConfigurationUtils.isStandby(application);

        // Plugin state 2 means calls are dismissed; without a plugin they never are.
        isDismissed = (plugin == null) ? false : plugin.isState(2);

        stations = getStations(application);
        hasConfiguredCameras = hasConfiguredCameras(stations);
    }


    private OutdoorStation[] getStations(KApplication application) {
        // if config is null this is certainly during install or uninstall, do not access configuration manager
        if (((DefaultCPConfigurable) application).getConfig() == null) {
            // An empty array here makes init fail at stations[0], and getStation and
            // handleDESAction find nothing.
            return new OutdoorStation[0];
        }

        return ConfigurationUtils.getStations(application);

    }

    private boolean hasConfiguredCameras(OutdoorStation[] stations) {
        for (int i = 0; i < stations.length; i++) {
            if (stations[i].hasAdditionalCameras()) {
                return true;
            }
        }

        return false;
    }

    public void configPropertyChanged(String name, Object value) {
        ConfigurationUtils.saveConfigProperty(appWrapper, name, value);
        // The value must be a Number; it is stored as the ringtone volume whatever the property
        // name.
        ringtoneVolume = ((Number) value).intValue();
    }

    /********************************************** GETTERS & SETTERS **************************************/
    /**
     * @return Returns the native component of the application.
     */
    public static NComponent getNComponent() {
        return Activator.getNComponent();
    }

    /**
     * Sets the DESWrapper object where calls are requested and answered.
     * @param wrapper needed to initiate and answer calls.
     */
    public void setDESWrapper(DESWrapper wrapper) {
        this.wrapper = wrapper;
        guiListener.setDESWrapper(wrapper);
    }

    public void notifyDESCore(int event) {
        if (wrapper == null) {
            return;
        }
        if (event == DES_ACTIVATED) {
            wrapper.desActivated();

        } else if (event == DES_DEACTIVATED) {
            wrapper.desDeactivated();
        }
    }

    /********************************************** LISTENER METHODS **************************************/

    /* Adds the items to the main panel. */
    public void init(KApplication application) {
        updateApplication(application);

        // create main layout for swapping
        mainPanel = new KPanel(null, "Intercom panel");
        // Fixed panel size in pixels: 788 by 346.
        mainPanel.setBounds(0, 0, 788, 346);

        // then other components
        title = new KPageTitle(localizator.getLocalizationText(TITLE), Insets.getInsets(2, 0, 9, 4));
        mainPanel.add(title);

        initialView = new InitialView(guiListener, localizator);
        // Requires at least one configured station; the first is the default shown.
        initialView.setOutdoorStation(stations[0].getName());
        initialView.setGuardUnitVisible(stations[0].getStationType() == 3);
        initialView.setBlocked(!ConfigurationUtils.isStandby(application));
        fixButtonsForStation(initialView, stations[0]);

        receiveCallView = new ReceiveCallView(guiListener, localizator);
        receiveCallView.setVolumeLevel(cameraVolume);

        receivedCallView = new ReceivedCallView(guiListener, localizator);
        receivedCallView.setVolumeLevel(cameraVolume);

        stationOverview = new StationOverview(guiListener, localizator);
        stationOverview.setStationsInfo(stations);

        historyOverview = new HistoryOverview(guiListener, localizator);
        eventDetailsView = new EventDetailsView(guiListener, localizator);
        initiatedCallView = new InitiatedCallView(guiListener, localizator);
        levelPushButtonView = new LevelPushButtonView(guiListener, localizator);
        levelPushButtonView.setVolumeLevel(cameraVolume);

        mainPanel.add(initialView);
    }

    public KPanel getMainPanel() {
        // With no usable panel it is returned unchanged, which may be null or disposed; otherwise
        // the initial view is restored before returning.
        if (mainPanel == null || mainPanel.isDisposed()) {
            return mainPanel;
        }
        switchPanel(initialView);

        return mainPanel;
    }

    /**
     * Deactivates the user interface.
     */
    public void deactivate() {
        if (Logger.isDebugOn()) {
            Logger.debug("deactivate application");
        }

        if (incomingSession != null) {
            if (Logger.isDebugOn()) {
                Logger.debug("terminate incoming session");
            }

            incomingSession.terminate();
            incomingSession = null;
        }

        if (outgoingSession != null) {
            if (Logger.isDebugOn()) {
                Logger.debug("terminate outgoing session");
            }

            outgoingSession.terminate();
            outgoingSession = null;
        }

        // dispose stations (closes services)
        if (stations != null) {
            for (int i = 0; i < stations.length; i++) {
                stations[i].dispose();
            }
        }

        stations = null;
        currentOutdoorStation = null;
        currentCamera = null;

        // Sessions are ended and references cleared before the GUI is disposed, so no callback
        // works on disposed views.
        guiListener.setSession(null);
        localizator.updateApplication(null);

        appWrapper.exitSoundLevel();
        CameraView.stopPlayer();

        Util.setMicrofoneMute(false);
        Util.setPCMMute(false);

        // When ringing was still active, request 0 with FALSE reports that it stopped; the same
        // pairing is used wherever ringing stops.
        if (RingManager.stopRinging()) {
            appWrapper.sendRequest(0, Boolean.FALSE);
        }

        disposeGUI();
    }

    /**
     * Disposes the graphical user interface.
     */
    public void disposeGUI() {
        if (initialView != null) {
            initialView.dispose();
            initialView = null;
        }

        if (receiveCallView != null) {
            receiveCallView.dispose();
            receiveCallView = null;
        }

        if (receivedCallView != null) {
            receivedCallView.dispose();
            receivedCallView = null;
        }

        if (historyOverview != null) {
            historyOverview.dispose();
            historyOverview = null;
        }

        if (eventDetailsView != null) {
            eventDetailsView.dispose();
            eventDetailsView = null;
        }

        if (initiatedCallView != null) {
            initiatedCallView.dispose();
            initiatedCallView = null;
        }

        if (levelPushButtonView != null) {
            levelPushButtonView.dispose();
            levelPushButtonView = null;
        }

        if (stationOverview != null) {
            stationOverview.dispose();
            stationOverview = null;
        }

        if (title != null) {
            title.dispose();
            title = null;
        }

        if (mainPanel != null) {
            mainPanel.dispose();
            mainPanel = null;
        }

        if (levelPushButtonTimer != null) {
            levelPushButtonTimer.stop();
            levelPushButtonTimer = null;
        }

        warningInfo = null;
    }

    public static void disposeNative() {
    }

    /**
     * Showing video window for ongoing call between door station and user in different ZALNOREN application.
     */
    public void showVideoWindow() {
        // Waits up to two seconds for incomingSession to finish setting up the views, so the video
        // window is not shown against a half-built call. After a timeout the flag is cleared
        // anyway so later callers do not wait again.
        synchronized (receivingSessionLock) {
            if (isReceivingSession) {
                try {
                    receivingSessionLock.wait(2000);
                    isReceivingSession = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        synchronized (this) {
            if (incomingSession != null || outgoingSession != null) {
                if (mainPanel != null && !mainPanel.isDisposed()) {
                    // hide graphics window
                    PComponent c = mainPanel.getComponent(1);
                    if (c instanceof CameraView) {
                        CameraView v = (CameraView) c;
                        v.hideImage();
                    }
                }
                CameraView.showVideoWindow();
            }
        }
    }

    /********************************************** CALLING METHODS **************************************/
    /**
     * @return Returns a camera control object with a live connection.
     */
    public NetworkCameraControl getActiveCamera() {
        return currentCamera;
    }

    /**
     * Called when this framework receives an incoming call.
     * @param session the incoming session.
     */
    public synchronized void incomingSession(DESIncomingSession session) {
        if (Logger.isDebugOn()) {
            Logger.debug("incoming session from " + session.getPeerIP());
        }

        // if DES application is opened display incoming call info
        if (Activator.isDESShown()) {
            // Blocked or dismissed states expire the call silently without ringing.
            if (isBlocked || isDismissed) {
                session.expire();
                return;
            }

            // register phone call
            Activator.sendIncomingPhoneCallEvent();

            // else if dismissed or blocked expire call
        } else {
            KApplication application = Activator.getApplication("CP-DES", -1);
            // When the view is not open, the state is read fresh from the configuration and
            // plugin, because the fields may be stale; the locals shadow the fields on purpose.
            boolean isBlocked = !ConfigurationUtils.isStandby(application);
            boolean isDismissed = (plugin == null) ? false : plugin.isState(2);

            if (isBlocked || isDismissed) {
                session.expire();
                return;
            }

            // register phone call
            Activator.sendIncomingPhoneCallEvent();

            // if an application is not currently running start DES-application in
            // background
            Activator.showDES();

            if (Logger.isDebugOn()) {
                Logger.debug("show des application");
            }
        }

        // stop ringer
        RingManager.stopRinging();

        // do the magic - determines the calling station
        String stationIP = session.getPeerIP();
        OutdoorStation station;
        try {
            // getStation returns null rather than throwing, so an unknown peer is turned into the
            // exception handled below and the session is expired.
            station = getStation(stationIP);
            if (station == null) {
                throw new IllegalStateException("unknown station " + stationIP);
            }
        } catch (IllegalStateException e1) {
            // station could not be determined, expire the session
            session.expire();
            session = null;
            return;
        }

        // Set before the views are prepared so showVideoWindow waits until the end of this method.
        isReceivingSession = true;
        incomingSession = session;
        isIncomingSessionFromGuardUnit = incomingSession.isGuardUnit();

        // update messages
        String name = session.isGuardUnit() ? localizator
                .getLocalizationText("Button.GuardUnit") : station.getName();
        receiveCallView.setOutdoorStation(name);
        receiveCallView.showGetVideoButton(session.requiresGetVideo());

        receiveCallView.showImage();
        receiveCallView.setActionButtonsEnabled(isStationAnalog(station));
        fixButtonsForStation(receiveCallView, station);

        // start ring timer
        int longResetTimeout = ConfigurationUtils.getRingingTimer(appWrapper, station);
        // Ringing timer setting is in seconds; the view timer takes milliseconds.
        receiveCallView.startTimer(longResetTimeout * 1000);

        // notify GUI listeners
        guiListener.setSession(session);
        receiveCallView.setRingVolume(ringtoneVolume);
        receiveCallView.showCamera(session, ringtoneVolume);

        // if show full screen on call wanted, set full screen
        if (station.isShowFullScreenOnRinging() && !session.isGuardUnit()) {
            CameraView.setFullScreen(true, true);
        }

        // show camera view now
        switchPanel(receiveCallView);

        // set mouse listener after two seconds to assign the listener to the
        // right component (camera view)
        new Thread(new Runnable() {

            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                CameraView.setMouseListener(true);
            }
        }, "DES-Set Full Screen Mouse Listeners").start();

        // start ringing (with delay if another sound is already played)
        RingManager.init(ringtone, ringtoneVolume);

        final ViewManager syncObj = this;
        // If another sound holds the sound level, ringing is deferred until the
        // "com/zennotec/sound/stop" event, and only starts if the call is still pending then. The
        // handler removes itself after the first stop event.
        if (!appWrapper.enterSoundLevel()) {
            SoundManager.addEventHandler(new EventHandler() {

                public void handleEvent(Event event) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("sound event: " + event);
                    }

                    if ("com/zennotec/sound/stop".equals(event.getTopic())) {
                        SoundManager.removeEventHandler(this);

                        // must have incoming session not null
                        boolean start = true;
                        // Reads incomingSession under the manager lock because the handler runs on
                        // another thread and the call may have been dismissed meanwhile.
                        synchronized (syncObj) {
                            start = (incomingSession != null);
                        }

                        if (start) {
                            appWrapper.enterSoundLevel();
                            Util.setMicrofoneMute(true);
                            Util.setPCMMute(true);
                            RingManager.startRinging(-1);
                        }
                    }
                }
            });
        } else {
            Util.setMicrofoneMute(true);
            Util.setPCMMute(true);
            RingManager.startRinging(-1);
        }

        appWrapper.sendRequest(0, Boolean.TRUE);

        // Releases any thread blocked in showVideoWindow once the incoming call is fully set up.
        synchronized (receivingSessionLock) {
            isReceivingSession = false;
            receivingSessionLock.notify();
        }
    }

    public synchronized void sessionAborted(String ip) {
        if (Logger.isDebugOn()) {
            Logger.debug("session aborted by peer: " + ip);
        }

        // Ignored once the GUI is disposed, since all views below would be null.
        if (mainPanel == null || mainPanel.isDisposed()) {
            return;
        }

        Util.setMicrofoneMute(false);
        Util.setPCMMute(false);

        // Captured before the sessions are cleared: an outgoing session aborted before it was
        // established means the peer was busy, which shows the busy dialog.
        boolean busy = (outgoingSession != null && !outgoingSession.isEstablished());

        CameraView.stopPlayer();
        appWrapper.exitSoundLevel();

        if (RingManager.stopRinging()) {
            appWrapper.sendRequest(0, Boolean.FALSE);
        }

        stopAllTimers();
        switchPanel(initialView);
        incomingSession = null;
        outgoingSession = null;
        currentCamera = null;

        guiListener.setSession(null);

        if (busy) {
            if (Logger.isDebugOn()) {
                Logger.debug("call can't be established");
            }

            showBusyDialog();
        }
    }

    private void showBusyDialog() {
        showWarningDialog(localizator.getLocalizationText(BUSY_STATION),
                localizator.getLocalizationText(ERROR_DIALOG_TITLE),
                localizator.getLocalizationText(BUTTON_OK));

        // Plugin state 3 accompanies the busy dialog.
        plugin.switchState(3);

    }

    /**
     * Stops all timers.
     */
    private void stopAllTimers() {
        // Views are null after disposeGUI; the main panel check guards against that.
        if (mainPanel == null || mainPanel.isDisposed()) {
            return;
        }

        receiveCallView.stopTimer();
        receivedCallView.stopTimer();
        initiatedCallView.stopTimer();
    }

    /**
     * Tries to establish a connection with the selected station.
     */
    public synchronized void connect(boolean guard, boolean fromGUI) {
        if (Logger.isDebugOn()) {
            Logger.debug("connect");
        }

        // set default station if needed
        if (currentOutdoorStation == null) {
            currentOutdoorStation = getDefaultStation();
        }

        fixButtonsForStation(initialView, currentOutdoorStation);
        initiatedCallView.setTakeSnapshotButtonEnabled(false);

        String ip = currentOutdoorStation.getStationIP();

        try {
            if (Logger.isDebugOn()) {
                Logger.debug("to address: " + ip);
            }

            if (guard) {
                outgoingSession = wrapper.dialGuardUnit(ip);
            } else {
                outgoingSession = wrapper.dial(ip);
            }

        } catch (Exception e) {
            Logger.error("Session could not be initiated!", e);
            // The busy dialog is shown only if this device is blocked or dismissed; any dial
            // failure then dismisses the call.
            if (isBlocked || isDismissed) {
                showBusyDialog();
            }
            dismissCall();
            return;
        }

        if (Logger.isDebugOn()) {
            Logger.debug("outgoing session established with: " + outgoingSession.getPeerIP());
        }

        isOutgoingSessionToGuardUnit = guard;
        // Guard unit calls started from the GUI report their own request id; calls from the panel
        // do not.
        if (guard && fromGUI) {
            int action = getDPId(6, currentOutdoorStation);
            appWrapper.sendRequest(action, Boolean.TRUE);
        }

        appWrapper.enterSoundLevel();

        guiListener.setSession(outgoingSession);
        takeCall();
    }

    public void getVideo() {
        if (Logger.isDebugOn()) {
            Logger.debug("get video");
        }

        incomingSession.getVideo();
    }

    /**
     * Called if this framework wants to take an incoming call.
     */
    public void takeCall() {
        if (Logger.isDebugOn()) {
            Logger.debug("take call");
        }

        try {
            // incoming session?
            if (mainPanel.getComponent(1) == receiveCallView) {
                takeIncomingCall();

                // no, outgoing
            } else {
                makeOutgoingCall();
            }
        } catch (Exception e) {
            Logger.error("Cannot take call.", e);
            dismissCall();
            return;
        }

        appWrapper.sendRequest(1, Boolean.TRUE);
    }

    /**
     * Connects the incoming call, assuming a session exists.
     */
    private void takeIncomingCall() {
        receiveCallView.stopTimer();

        // do the magic - determines the calling station
        OutdoorStation station = getStation(incomingSession.getPeerIP());

        // Either the busy image or the live camera is shown, depending on the station setting.
        if (station.isShowBusyImage()) {
            receivedCallView.showImage();
        } else {
            receivedCallView.hideImage();
        }

        fixButtonsForStation(receivedCallView, station, false);

        receivedCallView.showView();
        switchPanel(receivedCallView);

        Util.setMicrofoneMute(false);
        Util.setMicrofoneLevel(CALL_MICROPHONE_LEVEL);
        Util.setPCMMute(false);

        if (RingManager.stopRinging()) {
            appWrapper.sendRequest(0, Boolean.FALSE);
        }

        appWrapper.enterSoundLevel();

        receivedCallView.setOutdoorStation(receiveCallView.getOutdoorStation());
        receivedCallView.setAdditionalCameras(station.hasAdditionalCameras());
        receivedCallView.showCamera(incomingSession);
        receivedCallView.setVolumeLevel(cameraVolume);
        receivedCallView.setMute(false);

        try {
            // try to connect incoming session
            incomingSession.answer();
        } catch (Exception e) {
            Logger.error("Error when answering an incoming session!", e);
            dismissCall();
            return;
        }

        // start timer for received call
        int extraLongResetTimeout = ConfigurationUtils.getExtraLongResetTimer(appWrapper, station);
        // Extra long reset timer, in seconds, bounds how long an answered incoming call lasts.
        receivedCallView.startTimer(extraLongResetTimeout * 1000);
    }

    /**
     * Handles the case when this instance initiated a call and the call is answered.
     */
    private void makeOutgoingCall() {
        // do the magic - determines the calling station
        OutdoorStation station = getStation(outgoingSession.getPeerIP());

        if (station.isShowBusyImage()) {
            initiatedCallView.showImage();
        } else {
            initiatedCallView.hideImage();
        }

        fixButtonsForStation(initiatedCallView, station, true);
        initiatedCallView.setActionButtonsEnabled(isStationAnalog(station));

        initiatedCallView.showView();
        switchPanel(initiatedCallView);

        Util.setMicrofoneMute(false);
        Util.setMicrofoneLevel(CALL_MICROPHONE_LEVEL);
        Util.setPCMMute(false);

        final String n = (isOutgoingSessionToGuardUnit) ? localizator
                .getLocalizationText("Button.GuardUnit") : getName(outgoingSession.getPeerIP());
        initiatedCallView.setOutdoorStation(n);
        initiatedCallView.setAdditionalCameras(station.hasAdditionalCameras());

        initiatedCallView.showCamera(outgoingSession);
        CameraView.setMouseListener(true);

        initiatedCallView.setVolumeLevel(cameraVolume);
        initiatedCallView.setMute(false);

        try {
            // try to connect outgoing session
            outgoingSession.answer();
        } catch (Exception e) {
            Logger.error("Error when answering an outgoing session!", e);
            dismissCall();
            return;
        }

        int longResetTimeout = ConfigurationUtils.getLongResetTimer(appWrapper, station);
        int ringingTimer = ConfigurationUtils.getRingingTimer(appWrapper, station);

        // Guard unit calls wait for an answer for the ringing timer, other outgoing calls for the
        // long reset timer; after answering, outgoingCallAnswered switches guard calls to the
        // extra long timer.
        if (isOutgoingSessionToGuardUnit) {
            initiatedCallView.startTimer(ringingTimer * 1000);
        } else {
            initiatedCallView.startTimer(longResetTimeout * 1000);
        }
    }

    public synchronized void outgoingCallAnswered() {
        initiatedCallView.setActionButtonsEnabled(true);

        // start an extra long reset timer
        if (isOutgoingSessionToGuardUnit) {
            int extraLongTimeout = ConfigurationUtils.getExtraLongResetTimer(appWrapper, currentOutdoorStation);
            initiatedCallView.startTimer(extraLongTimeout * 1000);
        }
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public void setDismissed(boolean isDismissed) {
        this.isDismissed = isDismissed;
    }

    /**
     * Dismisses current call.
     */
    public void dismissCall() {
        dismissCall(false);
    }

    /**
     * With expire set, sessions are expired instead of terminated. The order matters: ringing is
     * stopped, then sessions ended, then timers stopped and the initial view shown.
     */
    public void dismissCall(boolean expire) {
        if (Logger.isDebugOn()) {
            Logger.debug("dismiss call");
        }

        appWrapper.sendRequest(2, Boolean.TRUE);

        Util.setMicrofoneMute(false);
        Util.setPCMMute(false);

        if (RingManager.stopRinging()) {
            appWrapper.sendRequest(0, Boolean.FALSE);
        }

        if (currentOutdoorStation != null) {
            currentOutdoorStation.initCameraIndex();
        }

        // Errors while ending the sessions are logged so the GUI is still reset.
        try {
            if (incomingSession != null) {
                if (expire) {
                    incomingSession.expire();
                } else {
                    incomingSession.terminate();
                }

                incomingSession = null;
            }

            if (outgoingSession != null) {
                if (expire) {
                    outgoingSession.expire();
                } else {
                    outgoingSession.terminate();
                }

                outgoingSession = null;
            }
        } catch (Exception e) {
            Logger.error("Error when trying to stop camera transmission!", e);
        }

        currentCamera = null;

        guiListener.setSession(null);
        stopAllTimers();

        appWrapper.exitSoundLevel();
        CameraView.stopPlayer();

        switchPanel(initialView);
    }

    /************************************ OTHER METHODS **************************************/
    /** Shows the station overview with the possible stations. */
    public void showStationOverview() {
        if (Logger.isDebugOn()) {
            Logger.debug("show station overview");
        }

        switchPanel(stationOverview);
    }

    /**
     * If an incoming or outgoing call is currently running changes the video.
     * @param direction the direction in which the camera is changed.
     */
    public void changeCamera(int direction) {
        if (Logger.isDebugOn()) {
            Logger.debug("change camera: " + direction);
        }

        DESSession session = getCurrentSession();
        // Needs an active session; with none, session is null and this throws.
        OutdoorStation station = getStation(session.getPeerIP());
        currentCamera = station.changeCamera(direction);

        PComponent c = mainPanel.getComponent(1);
        if (c instanceof CameraView) {
            CameraView v = (CameraView) c;
            // A null camera means the rotation came back to the station's own video.
            if (currentCamera == null) {
                v.setOutdoorStation(station.getName());
                v.showCamera(session);
            } else {
                v.setCamera(station.getName(), currentCamera.getName());
                v.showCamera(currentCamera);
            }
        }
    }

    /**
     * Updates the selected station and related information for connection.
     * @param station the corresponding outdoor station.
     */
    public void stationChanged(OutdoorStation station) {
        stationChanged(station, null);
    }

    /**
     * Updates the selected station and related information for connection.
     * @param station the corresponding outdoor station.
     * @param camera some additional network camera or null.
     */
    public void stationChanged(OutdoorStation station, Camera camera) {
        // A null station means the user cancelled the selection.
        if (station != null) {
            // update main panel
            initialView.setOutdoorStation(station.getName());
            initialView.setGuardUnitVisible(station.getStationType() == 3);

            // update station information
            currentOutdoorStation = station;
            currentCamera = camera;

            // fire connect
            connect(false, true);

            // user decided to cancel, go back to main panel
        } else {
            switchPanel(initialView);
        }
    }

    /**
     * Shows the history. The name is used to make the code clearer so that it is obvious that something will get displayed.
     */
    public void showHistory() {
        if (Logger.isDebugOn()) {
            Logger.debug("show history");
        }

        removeAllSubtitles();

        title.appendTitle(((KApplication) appWrapper).getLocalizedProperty(HISTORY_TITLE));

        // get the events from the DESWrapper
        if (wrapper != null) {
            historyOverview.setEventInfo(wrapper.getHistory());
        } else {
            historyOverview.setEventInfo(new DESHistoryEvent[0]);
        }
        switchPanel(historyOverview);
    }

    public void returnToHistory() {
        if (Logger.isDebugOn()) {
            Logger.debug("return to history");
        }

        removeAllSubtitles();

        title.appendTitle(((KApplication) appWrapper).getLocalizedProperty(HISTORY_TITLE));

        historyOverview.updateEventInfo();
        historyOverview.setSelectedEvent(selectedEvent);

        switchPanel(historyOverview);
    }

    public void deleteHistoryEntry(DESHistoryEvent event) {
        // The selection is reset to -1 because the deleted entry's index no longer refers to a
        // valid row.
        selectedEvent = -1;
        historyOverview.removeEvent(event);
    }

    /*
     * Removes all title subtitles.
     */
    private void removeAllSubtitles() {
        String mainTitle = "";
        // Strips subtitles until the title is empty and remembers the last non-empty text, then
        // puts back that one: the main title.
        while (title.getText().trim().length() != 0) {
            mainTitle = title.getText();
            title.removeLastTitle();
        }
        title.appendTitle(mainTitle);
    }

    public void backToInitialView() {
        if (Logger.isDebugOn()) {
            Logger.debug("go back to initial view");
        }

        title.removeLastTitle();
        switchPanel(initialView);
    }

    /**
     * Opens the details to a history entry.
     * @param highlightedRow the row which is highlighted.
     */
    public void openDetailsHistory(int highlightedRow) {
        selectedEvent = highlightedRow;
        DESHistoryEvent[] events = wrapper.getHistory();

        DESHistoryEvent event = events[highlightedRow];

        event.setNew(false);

        if (Logger.isDebugOn()) {
            Logger.debug("show details for history event: " + Util.eventToString(event, localizator));
        }

        // The second and third arguments enable next and previous navigation: next while a later
        // entry exists, previous while the index is above 0.
        eventDetailsView.setEventInfo(event, events.length > selectedEvent + 1, selectedEvent > 0);

        // append details to title
        title.appendTitle(String.valueOf(Util.getDateTime(event)));

        switchPanel(eventDetailsView);
    }

    /**
     * Changes the current DES event shown when opening details
     * @param change 1 is next, any other value is previous
     */
    public void changeEntry(int change) {
        if (Logger.isDebugOn()) {
            Logger.debug("change current event with " + (change == 1 ? "next" : "previous"));
        }

        // change selected row
        selectedEvent += (change == 1) ? 1 : -1;

        // get selected event
        DESHistoryEvent[] events = wrapper.getHistory();
        DESHistoryEvent event = events[selectedEvent];

        event.setNew(false);

        if (Logger.isDebugOn()) {
            Logger.debug("show details for history event: " + Util.eventToString(event, localizator));
        }

        eventDetailsView.setEventInfo(event, events.length > selectedEvent + 1, selectedEvent > 0);

        // append details to title
        title.removeLastTitle();
        title.appendTitle(String.valueOf(Util.getDateTime(event)));
    }

    /**
     * Swaps the content slot: the title is always child 0 and the current view child 1, so
     * removing index 1 and adding the new panel keeps exactly one view shown. A failed remove is
     * only logged, so the add still happens.
     */
    private void switchPanel(KPanel newPanel) {
        if (mainPanel == null || newPanel == null) {
            return;
        }

        try {
            mainPanel.remove(1);
        } catch (Exception e) {
            Logger.error("Unable to remove component at #1", e);
        }
        mainPanel.add(newPanel);
    }

    private String getName(String ip) {
        return getStation(ip).getName();
    }

    /*
     * Searches the station array and returns the element with the same IP number. if none exists returns null.
     */
    public OutdoorStation getStation(String ip) {
        for (int i = 0; i < stations.length; i++) {
            if (stations[i].getStationIP().equals(ip)) {
                return stations[i];
            }
        }

        // If the exact IP does not match, the part after '@' is tried, so an address like
        // user@host matches a station configured as host. Returns null when nothing matches, and
        // callers such as makeOutgoingCall dereference the result without checking.
        int n = ip.indexOf('@');
        if (n > -1 && (n + 1) < ip.length()) {
            ip = ip.substring(n + 1);
            for (int i = 0; i < stations.length; i++) {
                if (stations[i].getStationIP().equals(ip)) {
                    return stations[i];
                }
            }
        }

        return null;
    }

    public OutdoorStation getDefaultStation() {
        if (currentOutdoorStation != null) {
            return currentOutdoorStation;
        }

        // Null when no stations are configured.
        return ((stations != null) && (stations.length > 0)) ? stations[0] : null;
    }

    public boolean isStationAnalog(OutdoorStation station) {
        return isStationAnalog(station.getStationType());
    }

    private boolean isStationAnalog(int stationType) {
        // Station types 3 and 4 count as analog; type 3 also enables the guard unit and SOS
        // buttons.
        return stationType == 4 || stationType == 3;
    }

    /** Tick of the last ring signal. */
    private long lastRing = -1;

    public void dtmfReceived(char dtmf) {
        DESSession currSes = getCurrentSession();
        if (currSes != null) {
            OutdoorStation os = getStation(currSes.getPeerIP());
            if (os != null && os.getStationType() == 4
                    && '8' == dtmf) {
                levelPushButtonPressed(os);
            }
        }
    }

    public void messageReceived(String ip, String message) {
        try {
            // When the DES view is not open, the configuration is reread so the station list is
            // current before the lookup.
            if (!Activator.isDESShown()) {
                readConfiguration(Activator.getApplication("CP-DES", -1));
            }
            OutdoorStation s = getStation(ip);

            // Only the text message "8" from a type 4 station is handled; it is treated as a level
            // push-button press.
            if (s != null && s.getStationType() == 4
                    && "8".equals(message)) {
                if (!Activator.isDESShown()) {
                    // if an application is not currently running, we need to start it
                    Activator.showDES();
                }
                levelPushButtonPressed(s);
            }
        } catch (IllegalStateException ise) {
            // corresponding application was not found
        }

    }

    /**
     * Tries to handle the event of clicking a level push button.
     * @param station that was selected.
     */
    public synchronized void levelPushButtonPressed(OutdoorStation station) {
        // During an active call a level push-button only rings once more, and only if there is an
        // outgoing session or the incoming one is established. The panel is not switched.
        DESSession session = getCurrentSession();
        if (session != null) {
            // Plugin state 1 is set for level push-button presses during a call.
            plugin.switchState(1);

            if (outgoingSession != null || (incomingSession != null && incomingSession.isEstablished())) {
                // Ignores level push-button presses less than 600 ticks after the last one, so
                // repeated signals during a call ring only once.
                if (Time.getTick() - lastRing > 600) {
                    lastRing = Time.getTick();

                    RingManager.stopRinging();
                    RingManager.startRinging(1, new Runnable() {

                        public void run() {
                            appWrapper.enterSoundLevel();
                        }
                    });
                }
            }

            return;
        }

        // apply station properties to info view
        levelPushButtonView.setOutdoorStation(station.getName());
        levelPushButtonView.showImage();
        fixButtonsForStation(levelPushButtonView, station);

        // show panel
        switchPanel(levelPushButtonView);

        // if a ringtone is applied, start it. When done go back to main panel
        if (ringtone != null) {
            levelPushButtonView.setRingVolume(ringtoneVolume);
            RingManager.stopRinging();
            // Once the ring finishes, the audio is unmuted and the view returns to the initial
            // view.
            RingManager.startRinging(3, new Runnable() {

                public void run() {
                    Util.setMicrofoneMute(false);
                    Util.setPCMMute(false);
                    switchPanel(initialView);
                }
            });

            // no ringtone applied, go back to main screen after a certain timeout
        } else {
            // The timer is created once with the SHORT_RESET_TIMER value, limited to 1 to 10 and 3
            // by default, in seconds. Later presses restart it and do not reread the setting.
            if (levelPushButtonTimer == null) {
                int timeout = ((KApplication) appWrapper).getInt("SHORT_RESET_TIMER", 1, 10, 3);
                levelPushButtonTimer = new Timer(timeout * 1000, new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        switchPanel(initialView);
                    }
                });
                levelPushButtonTimer.setRepeats(false);
            }
            levelPushButtonTimer.restart();
        }
    }

    /** Closes the level push-button panel after the short reset timeout. */
    private Timer levelPushButtonTimer;

    /*
     * Returns the time remaining until the current ringing timer expires.
     */
    public long getRemainingRingingTime() {
        // Returns 0 when the GUI is not built.
        return (receiveCallView != null) ? receiveCallView.getRemainingTime() : 0;
    }

    /*
     * Starts the ringing timer with the specified timeout
     */
    public void startRingingTimer(long timeout) {
        if (receiveCallView != null) {
            receiveCallView.startTimer(timeout);
        }
    }

    private boolean isGuardUnitCall() {
        return (incomingSession != null && isIncomingSessionFromGuardUnit)
                || (outgoingSession != null && isOutgoingSessionToGuardUnit);
    }

    private void fixButtonsForStation(BasicView view, OutdoorStation station) {
        view.showButtons(station.isShowOpenDoor() && !isGuardUnitCall(), station.isShowSwitchLight(),
                station.isShowRequestElevator());

        view.setSOSButtonVisible(station.getStationType() == 3);
        view.setSwitchCameraButtonVisible(hasConfiguredCameras);
        // Switching cameras is only enabled in call views (ReceivedCallView or subclasses) for
        // stations with additional cameras.
        view.setSwitchCameraButtonEnabled(hasConfiguredCameras && station.hasAdditionalCameras()
                && view instanceof ReceivedCallView);
    }

    private void fixButtonsForStation(ReceivedCallView view, OutdoorStation station, boolean isOutgoing) {
        fixButtonsForStation((BasicView) view, station);
        // The microphone control is set up for incoming calls, for outgoing calls to non-guard
        // stations, and for guard unit calls.
        view.initMicrophoneControl(!isOutgoing
                || station.getStationType() != 3
                || isOutgoingSessionToGuardUnit);
    }

    /**
     * Shows a warning dialog.
     * @param warning String the warning of the dialog.
     * @param dialogTitle String the title of the dialog.
     * @param button String the string on the OK button.
     */
    private void showWarningDialog(String warning, String dialogTitle, String button) {
        Date d = new Date(System.currentTimeMillis());
        int type = 2;

        // The dialog info is created once and reused; only the message and date change between
        // displays.
        if (warningInfo == null) {
            warningInfo = new WarningDialogInfo(type, "CP-DES");
            warningInfo.setTitle(dialogTitle);
            warningInfo.setButtonText(button);
        }

        warningInfo.setAppSubType(warning);
        warningInfo.setMessage(warning);
        warningInfo.setDate(DateUtils.localizeDate(d, true, 3));

        DialogManager.getInstance().showDialog(warningInfo);
    }

    public void openDoor() {
        DESSession session = getCurrentSession();
        if (session != null) {
            session.openRelatedDoor();
        } else {
            Util.setMicrofoneMute(true);
            wrapper.openDoor(getDefaultStation().getStationIP());
            Util.setMicrofoneMute(false);
        }
        appWrapper.enterSoundLevel();
        // Plugin state 0 follows every door opening, both here and in executeAction.
        plugin.switchState(0);
    }

    public void openDoor(int stationNum) {
        handleDESAction(stationNum, 4);
    }

    public void switchLight() {
        DESSession session = getCurrentSession();
        if (session != null) {
            session.switchRelatedLight();
        } else {
            wrapper.switchLight(getDefaultStation().getStationIP());
        }
    }

    public void switchLight(int stationNum) {
        handleDESAction(stationNum, 3);
    }

    public void requestElevator() {
    }

    public void requestElevator(int stationNum) {
        handleDESAction(stationNum, 5);
    }

    private void handleDESAction(int stationNum, int action) {
        if (Logger.isDebugOn(3)) {
            Logger.debug(3, "handle dp action ["
                + Util.actionToString(action) + " for station " + stationNum + "]");
        }

        // Station numbers are 1-based; 0, negatives and numbers above the array length are ignored
        // without feedback.
        if (stationNum <= 0 || stationNum > stations.length) {
            return;
        }

        final OutdoorStation requestedStation = stations[stationNum - 1];
        // Actions the station is not configured for are refused. Only open door and switch light
        // report the failure through request 13.
        if (!hasDTMFConfigured(requestedStation, action)) {

            if (Logger.isDebugOn(3)) {
                Logger.debug(3, "no dtmf configured for outdoor station -> feedback = false and return");
            }
            if (action == 4 || action == 3) {
                appWrapper.sendRequest(13, Boolean.FALSE);
            }
            return;
        }

        // get current session
        DESSession session = getCurrentSession();
        if (session != null) {
            final OutdoorStation currentStation = getStation(session.getPeerIP());

            // action for current session?
            if (currentStation.getNumber() == stationNum) {
                // An action for the station of the current session runs only if that session is
                // established or the station is analog (type 3 or 4). Otherwise open door and
                // switch light get negative feedback.
                if (session.isEstablished() || isStationAnalog(currentStation)) {
                    // current session established or current session with
                    // analog port -> try to execute action
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "action for current active session -> try to execute");
                    }

                    executeActionAsync(session, action, currentStation.getStationType());

                } else {
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "action for current initiating session -> fail");
                    }

                    // current session not established and not analog port ->
                    // send feedback when open door action and do nothing
                    if (action == 4 || action == 3) {
                        appWrapper.sendRequest(13, Boolean.FALSE);
                    }
                }

                // action for different session (currently active or currently
                // initiating)
            } else {
                // requested station is analog port -> try to execute
                // action
                if (isStationAnalog(requestedStation)) {
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "action for different " +
                                "session but for analog adapter -> try to " +
                                "execute action");
                    }
                    executeActionAsync(requestedStation.getStationIP(), action,
                            requestedStation.getStationType());

                    // requested station is not analog port -> send feedback if
                    // open door action and do nothing
                } else {
                    // send feedback!
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "action for different " +
                                "session and not for analog adapter -> " +
                                "feedback = false and return");
                    }
                    if (action == 4 || action == 3) {
                        appWrapper.sendRequest(13, Boolean.FALSE);
                    }
                }
            }

            // no current session -> execute action
        } else {
            if (Logger.isDebugOn(3)) {
                Logger.debug(3, "no active session so try to " +
                        "execute action");
            }

            executeActionAsync(requestedStation.getStationIP(), action,
                    requestedStation.getStationType());
        }
    }

    // checks if the requested action is configured for the destination outdoor
    // station
    private boolean hasDTMFConfigured(OutdoorStation station, int action) {
        // any action configured
        return (action == 4 && station
                .isShowOpenDoor())
                || (action == 3 && station
                .isShowSwitchLight())
                || (action == 5 && station
                .isShowRequestElevator())
                || (action == 7);
    }

    /**
     * Actions run on their own threads so that slow station communication does not block the
     * caller.
     */
    private void executeActionAsync(DESSession session, int action, int type) {
        new SessionActionThread(this, session, action, type).start();
    }

    private void executeActionAsync(String ip, int action, int type) {
        new IpActionThread(this, ip, action, type).start();
    }

    /*
     * Executes the requested action. If the same action is already being executed for the same ip it returns immediately.
     */
    void executeAction(DESSession session, int action, int type, boolean fromDPPanel) {
        TemporarySession tempSession = null;

        // Panel-initiated actions skip request 13 and instead report through their
        // station-specific id after execution.
        if (!fromDPPanel && (action == 4 || action == 3)) {
            // send positive feedback when using GC
            appWrapper.sendRequest(13, Boolean.TRUE);
        }
        if (Logger.isDebugOn(3)) {
            Logger.debug(3, "send feedback = true");
        }

        // Tracks actions in progress per IP and action, so a repeated request for the same action
        // is dropped while the first is still running.
        synchronized (tempSessions) {
            if (Logger.isDebugOn(3)) {
                Logger.debug(3, "current temporary sessions: "
                        + tempSessions);
            }
            for (int i = 0; i < tempSessions.size(); i++) {
                TemporarySession t = (TemporarySession) tempSessions.get(i);

                if (session.getPeerIP().equals(t.ip) && action == t.action) {
                    // action initiated for the same ip and with
                    // the same parameters -> return
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "trying to execute the " +
                                "same action again while executing -> return");
                    }
                    return;
                }
            }

            tempSession = new TemporarySession(session.getPeerIP(), type, action);
            tempSessions.add(tempSession);
            if (Logger.isDebugOn(3)) {
                Logger.debug(3, "trying to execute unique action -> executing");
            }
        }

        if (action == 4) {
            session.openRelatedDoor();
        } else if (action == 3) {
            session.switchRelatedLight();
        } else if (action == 5) {
            session.requestElevator();
        } else if (action == 7) {
            session.sendSOS();
        }

        // remove temporary session from list
        synchronized (tempSessions) {
            tempSessions.remove(tempSession);
        }

        if (fromDPPanel) {
            OutdoorStation destinationStation = getStation(session.getPeerIP());
            int action2 = getDPId(action, destinationStation);
            appWrapper.sendRequest(action2, Boolean.TRUE);
        }

        if (action == 4) {
            appWrapper.enterSoundLevel();

            plugin.switchState(0);
        }

    }

    void executeAction(String ip, int action, int type, boolean fromDPPanel) {
        TemporarySession tempSession = null;

        synchronized (tempSessions) {
            if (Logger.isDebugOn(3)) {
                Logger.debug(3, "current temporary sessions: "
                        + tempSessions);
            }

            for (int i = 0; i < tempSessions.size(); i++) {
                TemporarySession t = (TemporarySession) tempSessions.get(i);

                if (ip.equals(t.ip) && action == t.action) {
                    // action initiated for the same ip and with
                    // the same parameters -> return

                    // send feedback TRUE!!!!!!
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "trying to execute the " +
                                "same action while executing -> feedback = " +
                                "true and return");
                    }

                    if (!fromDPPanel && (action == 4
                            || action == 3)) {
                        // send positive feedback
                        appWrapper.sendRequest(13,
                                Boolean.TRUE);
                    }

                    return;
                }
            }

            // Two non-analog stations never run actions at the same time. The second one is
            // rejected with negative feedback for open door and switch light.
            for (int i = 0; i < tempSessions.size(); i++) {
                TemporarySession t = (TemporarySession) tempSessions.get(i);
                if (!isStationAnalog(type) && !isStationAnalog(t.type)) {
                    // two generic stations cannot execute actions at the same time
                    if (Logger.isDebugOn(3)) {
                        Logger.debug(3, "trying to execute action on" +
                                " 2 generic stations -> feedback = false " +
                                "and return");
                    }
                    if (!fromDPPanel && (action == 4 || action == 3)) {
                        // send negative feedback
                        appWrapper.sendRequest(13,
                                Boolean.FALSE);
                    }
                    return;
                }
            }
            if (Logger.isDebugOn(3)) {
                Logger.debug(3, "trying to execute unique action -> executing");
            }
            tempSession = new TemporarySession(ip, type, action);
            tempSessions.add(tempSession);
        }

        // The microphone stays muted while the action is sent by IP and is unmuted afterwards.
        Util.setMicrofoneMute(true);

        if (!fromDPPanel && (action == 4 || action == 3)) {
            // send positive feedback when using GC
            appWrapper.sendRequest(13, Boolean.TRUE);
        }
        if (action == 4) {
            wrapper.openDoor(ip);
        } else if (action == 3) {
            wrapper.switchLight(ip);
        } else if (action == 5) {
            wrapper.requestElevator(ip);
        } else if (action == 7) {
            wrapper.sendSOS(ip);
        }

        Util.setMicrofoneMute(false);

        // remove temporary session from list
        synchronized (tempSessions) {
            tempSessions.remove(tempSession);
        }


        if (fromDPPanel) {
            OutdoorStation destinationStation = getStation(ip);
            int action2 = getDPId(action, destinationStation);

            appWrapper.sendRequest(action2, Boolean.TRUE);
        }

        if (action == 4) {
            appWrapper.enterSoundLevel();

            plugin.switchState(0);
        }

    }

    /**
     * Maps an action and a station to the request id sent through appWrapper.sendRequest.
     */
    private int getDPId(int action, OutdoorStation station) {
        int action2 = -1;
        if (action == 4) {
            // Open door and switch light share one block of ids, two per station: open door is
            // even and switch light is the next odd number. For station 1, open door gives (1 + 6)
            // * 2 = 14 and switch light gives 15.
            action2 = (station.getNumber() + 6) * 2;
        } else if (action == 3) {
            action2 = (station.getNumber() + 6) * 2 + 1;
        } else if (action == 7) {
            // SOS, guard unit and elevator use consecutive ranges offset by station number. For
            // station 1 these give 24, 29 and 34. An unknown action returns -1.
            action2 = station.getNumber() + 23;
        } else if (action == 6) {
            action2 = station.getNumber() + 28;
        } else if (action == 5) {
            action2 = station.getNumber() + 33;
        }
        return action2;
    }

    public void blockIncomingCalls(boolean active) {
        setBlocked(active);

        ConfigurationUtils.setStandby(appWrapper, !active);
        blockIncomingCallsInGUIThread(active);
    }

    public void takeSnapshot() {
        if (isInCall()) {
            try {
                wrapper.takeSnapshot(currentCamera);
            } catch (Exception e) {
                Logger.error("", e);
            }
        }
    }

    public void switchRecordingState() {
    }


    public void switchNextCamera() {
        if (isInCall()) {
            changeCameraInGUIThread(true);
        }
    }

    public void switchPreviousCamera() {
        if (isInCall()) {
            changeCameraInGUIThread(false);
        }
    }

    public void changeRingtoneVolume(int newVolume) {
        ConfigurationUtils.setRingVolume(appWrapper, newVolume);
        changeVolumeInGUIThread(false, newVolume);
    }

    public void changeCallVolume(int newVolume) {
        ConfigurationUtils.setCallVolume(appWrapper, newVolume);
        changeVolumeInGUIThread(true, newVolume);
    }

    public void sendSOS(int stationNum) {
        handleDESAction(stationNum, 7);
    }

    public void connectGuardUnit(final int stationNum) {
        // if an application is not currently running start DES-application in
        // foreground
        if (!Activator.isDESShown()) {
            Activator.showDES();
        }

        boolean isEDT = PGUIUtilities.isEventDispatchThread();

        Runnable process = new Runnable() {

            public void run() {
                if (getCurrentSession() != null) {
                    return;
                }

                OutdoorStation station = stations[stationNum - 1];

                // only for guard unit stations
                if (station.getStationType() != 3) {
                    return;
                }

                // update station information so that guard unit connection can be established
                initialView.setOutdoorStation(station.getName());
                initialView.setGuardUnitVisible(true);
                currentOutdoorStation = station;
                currentCamera = null;

                // fire connect
                connect(true, false);
            }
        };

        // Runs directly on the event thread, otherwise it is queued there, so the view and session
        // changes always happen on the GUI thread.
        if (isEDT) {
            process.run();
        } else {
            PGUIUtilities.invokeLater(process);
        }
    }

    private void changeCameraInGUIThread(final boolean next) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();

        Runnable process = new Runnable() {

            public void run() {
                changeCamera(next ? 1 : 0);
            }
        };

        if (isEDT) {
            process.run();
        } else {
            PGUIUtilities.invokeLater(process);
        }
    }

    private void blockIncomingCallsInGUIThread(final boolean active) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();

        Runnable process = new Runnable() {

            public void run() {
                // Plugin state 4 shows blocked, state 5 unblocked.
                plugin.switchState(active ? 4 : 5);

                if (initialView != null && !initialView.isDisposed()) {
                    initialView.setBlocked(active);
                }
            }
        };

        if (isEDT) {
            process.run();
        } else {
            PGUIUtilities.invokeLater(process);
        }
    }

    private void changeVolumeInGUIThread(final boolean callVolume, final int newVolume) {
        boolean isEDT = PGUIUtilities.isEventDispatchThread();

        Runnable process = new Runnable() {

            public void run() {
                if (callVolume) {
                    if (isInCall()) {
                        // Safe to cast only because isInCall just confirmed child 1 is a
                        // ReceivedCallView.
                        ReceivedCallView v = (ReceivedCallView) mainPanel.getComponent(1);
                        v.setVolumeLevel(newVolume);
                    }
                } else {
                    if (mainPanel != null && !mainPanel.isDisposed()) {
                        PComponent c = mainPanel.getComponent(1);
                        if (c instanceof ReceiveCallView) {

                            ReceiveCallView v = (ReceiveCallView) c;
                            v.setRingVolume(newVolume);
                        }
                    }
                    RingManager.setRingVolume(newVolume);
                }
            }
        };

        if (isEDT) {
            process.run();
        } else {
            PGUIUtilities.invokeLater(process);
        }
    }

    private boolean isInCall() {
        // A call is in progress exactly when child 1 of the main panel is a ReceivedCallView; the
        // cast in changeVolumeInGUIThread relies on this test.
        return mainPanel != null && !mainPanel.isDisposed() && (mainPanel.getComponent(1) instanceof ReceivedCallView);
    }

    private DESSession getCurrentSession() {
        return (incomingSession != null) ? incomingSession : outgoingSession;
    }
}
