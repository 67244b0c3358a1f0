package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.camera.impl.gui.BabyMinderCameraGUI;
import com.zennotec.cp.app.camera.impl.gui.BabyMinderSettingsGUI;
import com.zennotec.cp.app.camera.impl.gui.CameraFullScreenApplication;
import com.zennotec.cp.app.camera.impl.gui.StatusBarPluginImpl;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * BabyMinder. It manages Baby Minder server and provides  
 * user interface for its configuration.
 */
public class BabyMinder implements BabyMinderListener {
    public static final int PANEL_WIDTH  = 788;
    public static final int PANEL_HEIGHT = 352;

    /**
     * Single key path under which the client selection is stored. get, set and delete all share
     * it.
     */
    private static String[] dbData = {"IsClientSelected"};

    private BabyMinderManager babyMinderManager;

    /**
     * Application tracker
     */
    private ServiceTracker tracker;

    /**
     * Camera surveillance application
     */
    private CameraSurveillance cameraSurveillance;

    /**
     * Database manager instnace
     */
    private DBManager dbManager;

    /**
     * DB storing BabyMinder settings
     */
    private DB cameraDB;


    /**
     * Boolean value indicating if the BabyMinder client
     * is selected or not. The value is cached here.
     */
    private boolean isClientSelected;




    /**
     * Full screen camera application displaying
     * the BabyMinder GUI
     */
    private CameraFullScreenApplication cameraFullScreenApplication;

    /**
     * Flag indicating if the 'initInternalGUI' should
     * initiate the baby minder server gui, or the baby minder camera gui.
     */
    private boolean toShowServerGUI;

    /**
     * BabyMinder server settings GUI.
     */
    private BabyMinderSettingsGUI settingsGUI;


    /**
     * BabyMinder camera GUI. This camera gui is displayed
     * by default. If the baby detects the peak signal level, the notifies
     * the client through its manager, and a BabyMinderCameraGUI gui is shown
     * for IP address given by the baby minder server.
     */
    private BabyMinderCameraGUI cameraGUI;


    /**
     * The top Baby Minder panel which may contain
     * baby server gui, or baby minder camera gui
     */
    private KPanel babyMinderPanel;

    /**
     * Lock Object. GUI operations should be
     * synchronized on a single lock object.
     */
    private Object lockGUI;


    /**
     * Flag indicating if the GUI is disposed. If GUI
     * is disposed, some operations are not longer possible.
     */
    private boolean isDisposedGUI;



    /**
     * Status bar plugin showing baby minder status
     */
    private StatusBarPluginImpl statusBarPlugin;

    private String receiverClients;


    /**
     * Constucts an instance of Baby Minder
     */
    public BabyMinder(CameraSurveillance cameraSurveillance, Object lockGUI) {
        this.cameraSurveillance = cameraSurveillance;
        this.lockGUI = lockGUI;

        // The GUI counts as disposed until setFullScreenApp supplies the application, so GUI calls
        // made before that are skipped.
        isDisposedGUI = true;
        dbManager = null;
        cameraDB = null;
        isClientSelected = false;
    }

    public void setFullScreenApp(CameraFullScreenApplication cameraFullScreenApplication) {
        this.cameraFullScreenApplication = cameraFullScreenApplication;
        isDisposedGUI = false;
    }

    /**
     * The tracker is closed without a null check, so setBundleContext must have run before
     * dispose.
     */
    public void dispose() {
        // release DB
        if (cameraDB != null && dbManager != null) {
            try {
                dbManager.ungetCustomDB(cameraDB);
            } catch (IOException ex) {
                Logger.error(ex.getMessage(), ex);
            }
            cameraDB = null;
        }
        dbManager = null;

        if (statusBarPlugin != null) {
            statusBarPlugin.dispose();
            statusBarPlugin = null;
        }

        tracker.close();
        tracker = null;

        cameraSurveillance = null;

        // The listener is removed before release, so the manager stops calling back into this
        // object while it is torn down.
        if (babyMinderManager != null) {
            babyMinderManager.removeBabyMinderListener(this);
            babyMinderManager.release();
            babyMinderManager = null;
        }

    }

    /**
     * Initializes Baby Minder GUI
     */
    public void initGUI() {
        babyMinderPanel = new KPanel(null, "Camera - Baby Minder Panel");

        initInternalGUI();
    }

    private void initInternalGUI() {
        if (toShowServerGUI) {
            settingsGUI = new BabyMinderSettingsGUI(this, lockGUI);
            // The stored microphone level is used, or 50 when none is saved.
            int defaultVolume = ((KApplication)cameraFullScreenApplication).getInt("MIC_LEVEL", 50);
            settingsGUI.init(defaultVolume);
            KPanel panel = settingsGUI.getUI();
            panel.setSize(PANEL_WIDTH, PANEL_HEIGHT);
            babyMinderPanel.add(panel);
            // Receiver clients are pushed only after the panel is added, and only on the settings
            // path.
            settingsGUI.setReceiverClients(receiverClients);
        } else {
            cameraGUI = new BabyMinderCameraGUI(this, lockGUI);
            KPanel panel = cameraGUI.getUI();
            panel.setSize(PANEL_WIDTH, PANEL_HEIGHT);
            babyMinderPanel.add(panel);
        }
    }

    /**
     * Returns baby minder panel UI
     */
    public KPanel getUI() {
        return babyMinderPanel;
    }


    /**
     * Disposes baby minder panel UI
     */
    public void disposeGUI() {
        isDisposedGUI = true;

        if (settingsGUI != null) {
            settingsGUI.dispose();
            settingsGUI = null;
        }

        if (cameraGUI != null) {
            cameraGUI.dispose();
            cameraGUI = null;
        }

        babyMinderPanel = null;

        cameraFullScreenApplication = null;
    }

    /**
     * Returns a localized property
     */
    public String getLocalizedProperty(String property) {
        return ((KApplication)cameraFullScreenApplication).getLocalizedProperty(property);
    }

    /**
     * Shows an error dialog
     */
    public void showErrorDialog(String message) {
        cameraFullScreenApplication.showErrorDialog(message);
    }


    /**
     * Shows the Baby Minder server settings GUI.
     */
    public void showServerSettings() {
        showGUI(true);
    }


    /**
     * Shows the Baby Minder GUI, either the server settings
     * or the camera view. If the camera application is not
     * the current one, it is brought to screen first.
     */
    private void showGUI(boolean isServer) {
        // Must be set first, because initInternalGUI below reads it to decide which GUI to build.
        toShowServerGUI = isServer;

        KShell shell = (KShell)tracker.getService();
        if (shell == null) return;

        if (isCameraApplicationShown(shell)) {
            // Clearing shell here makes the showScreen step at the end run only when the camera
            // application was not current.
            shell = null;

            synchronized (lockGUI) {
                if (isDisposedGUI) {
                    return;
                }

                cameraFullScreenApplication.showBabyMinderGUI();
                // The new GUI is built before the old one is disposed, so at most one of
                // settingsGUI and cameraGUI stays non-null.
                if (toShowServerGUI) {
                    // server
                    if (settingsGUI == null) {
                        // there was camera GUI
                        initInternalGUI();
                    }

                    if (cameraGUI != null) {
                        cameraGUI.dispose();
                        cameraGUI = null;
                    }
                } else {
                    // camera
                    if (cameraGUI == null) {
                        // there was server GUI
                        initInternalGUI();
                    }

                    if (settingsGUI != null) {
                        settingsGUI.dispose();
                        settingsGUI = null;
                    }
                }
            }

        } else {
            // The static flag is set only around the showScreen call below and is cleared right
            // after it.
            CameraFullScreenApplication.toShowBabyMinder(true);
        }

        if (shell != null) {
            shell.showScreen("CP-CAM", -1);
            CameraFullScreenApplication.toShowBabyMinder(false);
        }
    }

    public void showCamera(String sourceAddress) {
        showGUI(false);

        // get remote camera thru source address
        Camera camera = babyMinderManager.getRemoteCamera(sourceAddress);
        if (camera == null) {
            return;
        }

        String error = null;
        try {
            int status = camera.getStatus();
            // Status 0 means the camera is usable, 1 is reported as "no signal", and any other
            // value as "unavailable".
            if (status != 0) {
                error = "Camera status: " + (status == 1 ? "no signal" : "unavailable");
            }
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
            error = t.getMessage();
            // An exception without a message is reported as "No camera".
            error = error != null ? error : "No camera";
        }

        if (error != null) {
            synchronized (lockGUI) {
                if (isDisposedGUI) {
                    return;
                }

                cameraFullScreenApplication.showErrorDialog(error);
            }
            return;
        }

        synchronized (lockGUI) {
            // cameraGUI is null when the camera application was not current, because showGUI then
            // swaps no GUIs.
            if (isDisposedGUI || cameraGUI == null) {
                return;
            }

            int defaultVolume = ((KApplication)cameraFullScreenApplication).getInt("DEFAULT_VOL", 50);
            cameraGUI.showCamera(camera, sourceAddress, defaultVolume);
        }
    }



    /**
     * Tests if the Camera Application is shown
     */
    private static boolean isCameraApplicationShown(KShell shell) {
        KApplication app = shell.getCurrentApplication();
        // Assumes the current application is a DefaultCPConfigurable. "CP-CAM" must match the
        // screen id passed to showScreen.
        return app != null && ((DefaultCPConfigurable)app).getType().equals("CP-CAM");
    }

    /**
     * Saves microphone level
     */
    public void saveMicrophoneLevel(int volume) {
        // Read into a local copy, because dispose may null the field at any time.
        CameraSurveillance cameraSurveillance = this.cameraSurveillance;
        if (cameraSurveillance != null)  {
            cameraSurveillance.saveProperty("MIC_LEVEL", volume);
        }
    }

    /**
     * Tests if the Baby Minder server is activated
     */
    public boolean isServerStarted() {
        return babyMinderManager.isServerActivated();
    }

    public void startServer(boolean doStart) {
        if (doStart) {
            try {
                babyMinderManager.activateServer();

                if (isClientSelected) {
                    // receiverClients is passed as one array element, exactly as stored.
                    babyMinderManager.subscribePanels(new String[]{receiverClients});
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);
            }

        } else {
            babyMinderManager.deactivateServer();
        }

        // The status bar and GUI show the state actually reached, not the one requested. A failed
        // activation therefore shows as stopped.
        boolean started = isServerStarted();

        statusBarPlugin.startServer(started);

        synchronized (lockGUI) {
            if (isDisposedGUI || settingsGUI == null) {
                return;
            }

            settingsGUI.startServer(started);
        }
    }

    /**
     * Tests if the Baby Minder client is activated
     */
    public boolean isClientStarted() {
        return babyMinderManager.isClientActivated();
    }

    public void startClient(boolean doStart) {
        if (doStart) {
            // activate
            try {
                babyMinderManager.activateClient();
            } catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);

                synchronized (lockGUI) {
                    if (!isDisposedGUI) {
                        cameraFullScreenApplication.showErrorDialog(ex.getMessage());
                    }
                }
            }

        } else {
            babyMinderManager.deactivateClient();
        }

        statusBarPlugin.startClient(doStart);
    }


    /**
     * Sets bundle context
     */
    public void setBundleContext(BundleContext bc, KApplication app) {
        tracker = new ServiceTracker(bc, ApplicationManager.class.getName(), null);
        tracker.open();

        // The manager and status bar are created here, so every method that uses them needs this
        // call first.
        babyMinderManager = new BabyMinderManager(bc);
        statusBarPlugin = new StatusBarPluginImpl(bc, app, this, lockGUI);
        loadDB(bc);

        babyMinderManager.addBabyMinderListener(this);
    }


    /**
     * Sets receiver clients.
     */
    public void setReceiverClients(String receiverClients) {
        this.receiverClients = receiverClients;

        synchronized (lockGUI) {
            // This early return also skips the server restart below, so a running server keeps its
            // old subscriptions while no settings GUI is shown.
            if (isDisposedGUI || settingsGUI == null) {
                return;
            }
            settingsGUI.setReceiverClients(receiverClients);
        }

        if (isServerStarted()) {
            // restart baby minder server with the new clients
            startServer(false);
            // Restarting resubscribes receiverClients when the client is selected, so the new
            // value takes effect.
            startServer(true);
        }
    }

    public String getReceiverClients() {
        return receiverClients;
    }


    public boolean isClientSelected() {
        return isClientSelected;
    }

    /**
     * Stores the client selection and subscribes or unsubscribes
     * the receiver clients if the server is running
     */
    public void setClientSelected(boolean clientSelected) {
        isClientSelected = clientSelected;

        // cameraDB is null when no DBManager was found, so the selection is then kept only in
        // memory.
        if (cameraDB != null) {
            try {
                cameraDB.setValue(dbData, clientSelected ? Boolean.TRUE: Boolean.FALSE, (byte)10);
            } catch (IOException ex) {
                Logger.error(ex.getMessage(), ex);
            }
        }

        if (isServerStarted()) {
            // subscribe/unsubscribe stations
            try {
                if (clientSelected) {
                    babyMinderManager.subscribePanels(new String[]{receiverClients});
                } else {
                    babyMinderManager.unsubcribePanel(receiverClients);
                }
            } catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);
                cameraFullScreenApplication.showErrorDialog(ex.getMessage());
            }
        }
    }

    private void loadDB(BundleContext bc) {
        // Defaults to false when there is no DBManager, no stored value or an I/O error.
        isClientSelected = false;

        ServiceReference sr = bc.getServiceReference(DBManager.class.getName());

        if (sr == null) {
            return;
        }

        dbManager = (DBManager)bc.getService(sr);
        if (dbManager != null) {
            try {
                cameraDB = dbManager.getCustomDB("Camera");
                Boolean value = (Boolean)cameraDB.getValue(dbData);
                if (value != null) {
                    // The stored value must be a Boolean, matching what setClientSelected writes.
                    isClientSelected = value;
                }

            } catch (IOException ex) {
                Logger.error(ex.getMessage(), ex);
            }
        }

    }

    /**
     * Delete database
     */
    public void deleteDB() {
        if (cameraDB != null) {
            try {
                cameraDB.delete(dbData);
            } catch (IOException ex) {
                Logger.error(ex.getMessage(), ex);
            }
        }
    }


    // BabyMinderListener interface impl
    public void subscribedFrom(String sourceAddress) {
        // Local copy, because dispose may null statusBarPlugin while a callback is running.
        StatusBarPluginImpl statusBar = statusBarPlugin;
        if (statusBar != null) {
            statusBar.addServer(sourceAddress);
        }
    }

    public void deactivated(String sourceAddress) {
        StatusBarPluginImpl statusBar = statusBarPlugin;
        if (statusBar != null) {
            statusBar.removeServer(sourceAddress);
        }
    }

    public void peakLevelReachead(String sourceAddress) {
        synchronized (lockGUI) {
            // While the camera view is already shown, only the status bar blinks with the source;
            // the current view is not replaced.
            if (cameraGUI != null) {
                // show the source address in status bar
                statusBarPlugin.blink(true, sourceAddress);
                return;
            }
        }

        // Called after lockGUI is released, because showGUI and showCamera take the lock
        // themselves.
        showCamera(sourceAddress);
    }
}
