/*
 * Full-screen commissioning screen that borrows the shared file browser application, limits it to
 * .zip and .img entries, and turns a short-released selection into a config import or export
 * through CControl. The app type given to the constructor fixes the direction once. init must run
 * before activate or releasedShort, because it fetches, activates and listens to the browser, and
 * deactivate hands the browser back. On a selection, the chosen share is mounted as USB, SD or a
 * network share described in the browser's CP-FILE configuration. The selected path is then
 * resolved under that mount and handed to the control together with the mount.
 */
package com.zennotec.cp.app.commissioning.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.additional.KFileBrowser;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zalnoren.mgui.PComponent;

import java.io.File;
import java.io.IOException;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Implements the ScreenView for the File Browser
 */
public class CScreenView extends KFullScreenApplication implements KActionListener, EventHandler {

    /**
     * file types filter
     */
    public final static String[] filter = { ".zip", ".img" };

    /**
     * the control instance
     */
    protected CControl control;

    /**
     * the bundle's activator
     */
    protected Activator activator;

    /**
     * the file browser application
     */
    protected KApplication fileBrowserApp;

    /**
     * the file browser application UI
     */
    protected KFileBrowser fileBrowser;

    /**
     * The import flag. If it is false the action is export.
     */
    protected boolean isImport = true;

    /**
     * bundle resource types
     */
    private String[] oldresourceTypes = { "CP-UPDATE" };

    /**
     * Creates a ScreenView with the specified type and id.
     * 
     * @param activator
     *            the bundle's activator
     * @param appType
     *            the app type
     * @param instanceId
     *            the id of the instance
     * @param control
     *            the control
     */
    public CScreenView(Activator activator, String appType, int instanceId, CControl control) {
        super(appType);
        this.control = control;
        this.activator = activator;
        // appType must not be null, and only the exact string CP-IMPORT selects import; for
        // example CP-EXPORT or cp-import both mean export.
        isImport = appType.equals("CP-IMPORT");
    }

    public String getName() {
        return "Update Project"; //$NON-NLS-1$
    }

    public PComponent getUI() {
        return fileBrowser;
    }

    public void init() {
        fileBrowserApp = activator.getFileBrowserApp();
        fileBrowserApp.activate();
        // The browser application's UI must be a KFileBrowser, and getUI returns this same object,
        // so the screen shows the shared browser directly.
        fileBrowser = (KFileBrowser) fileBrowserApp.getUI();
        fileBrowser.addKActionListener(this);
        fileBrowser.setFilter(filter);
        // The mode label is the localized IMPORT or EXPORT text, looked up through
        // resourceProvider with the CP-UPDATE resource type.
        fileBrowser.setCommisioningMode(isImport, isImport ? KApplication.getLocalizedProperty("IMPORT",
                resourceProvider, oldresourceTypes) : KApplication.getLocalizedProperty(
                "EXPORT", resourceProvider, oldresourceTypes));

    }

    public void activate() {
        // Without a control no serial is known; otherwise a non-empty serial is pushed to the
        // browser, which relies on init having set fileBrowser.
        if (control == null)
            return;
        String serial = control.getSerialNumber();
        if ((serial != null) && (serial.length() > 0)) {
            fileBrowser.setSerialNumber(serial);
        }
    }

    public void deactivate() {
        if (fileBrowserApp != null) {
            fileBrowserApp.deactivate();
            // Clearing the reference makes isPinnedOnTop return false and handleEvent ignore
            // config events until init fetches the browser again.
            fileBrowserApp = null;
        }
    }

    public void handleRequest(int dpId, Object value) {
    }

    public StateNode getState() {
        return null;
    }

    private String getExportName() {
        String sn = control.getSerialNumber();
        // A serial "A12" gives "panel-A12.cp", and a null or empty serial gives "panel.cp".
        return "panel" + ((sn == null || sn.length() == 0) ? "" : "-"+sn) + ".cp";
    }

    private FSMount mount(String shareName) throws IOException {
        FSMountManager mountManager = activator.getFirmwareHandler().getFSMountManager();
        if (mountManager == null) {
            throw new IOException("Mount manager not available!");
        }
        // The share name NULL, in any case, stands for no usable share and fails at once.
        if (shareName.equalsIgnoreCase("NULL")) {
            throw new IOException("Mounting failed!");
        }
        FSMount mount = null;
        // Share names match case-insensitively, and every mount is requested under the tag
        // CP-EXPORT, even for an import.
        try{
            if(shareName.equalsIgnoreCase("USB")) {
                mount = mountManager.mountUSBStorage("CP-EXPORT");
            }else if(shareName.equalsIgnoreCase("SD")) {
                mount = mountManager.mountSDCardStorage("CP-EXPORT");
            }else {
                // Any other name is looked up as a network share; values missing from the
                // configuration come back as null and are passed on unchanged.
                String shareFullName = getProperty(shareName, "NET_SHARE_PATH");
                String userName = getProperty(shareName, "NET_SHARE_USER");
                String password = getProperty(shareName, "NET_SHARE_PWD");
                mount = mountManager.mountNetShare(shareFullName, userName, password,"CP-EXPORT");
            }
        } catch (Exception e) {
            // The failure is shown to the user and swallowed, so mount stays null and the check
            // below still throws to the caller.
            activator.showWarningDialog(("usb".equalsIgnoreCase(shareName) ||
                    "sd".equalsIgnoreCase(shareName)) ?
                    "Import.Message.MOUNT_STORAGE_FAILED" :
                        "Import.Message.MOUNT_NET_SHARE_FAILED", -1);
        }

        if (mount == null) {
            throw new IOException("Mount " + shareName + " not available!");
        }
        return mount;
    }

    private String getProperty(String shareName, String property){
        // This needs fileBrowserApp to be held, between init and deactivate, and the config node
        // path is CP-FILE followed by the share name.
        DefaultCPConfigurable configurable = (DefaultCPConfigurable)fileBrowserApp;
        ConfigNode cfNode = configurable.getConfig(new String[]{"CP-FILE", shareName});
        if (cfNode != null) {
            return (String)cfNode.getProperty(property);
        } else {
            return null;
        }
    }

    public void longPress(KAction action) {

    }

    public void releasedLong(KAction action) {

    }

    public void risingEdge(KAction action) {

    }

    public void releasedShort(KAction action) {
        // action type 5: a file browser entry was selected
        if (action.getActionType() == 5) {
            // Only the first selected entry is used; an empty name means the mount root itself.
            String selected = fileBrowser.getSelected()[0];
            String shareName = fileBrowser.getSelectedShare();
            FSMount mount = null;
            File local = null;
            try {
                // Mount failures end the action without any further message; only a throwing mount
                // call has already shown a warning.
                mount = mount(shareName);
                local = mount.getLocalPath();
            } catch (IOException ioe) {
                // catch exception and be quiet
                return;
            }
            File file = null;
            if(selected.length()==0){
                file = local;
            }else {
                file = new File(local, selected);
            }
            // On success the mount goes to the control with the file and is not unmounted here,
            // and the browser's mount info is refreshed afterwards.
            if (file != null && file.exists()) {
                if(isImport){
                    control.importCPConfig(file, mount);
                    fileBrowser.refreshMountInfo(false);
                }else{
                    // Export receives the chosen directory as an absolute path, the file name
                    // built from the serial, and the share name.
                    control.exportCPConfig(file.getAbsolutePath(),getExportName(),shareName,mount);
                    fileBrowser.refreshMountInfo(false);
                }
            } else {
                // The mount is released here because nothing else received it.
                try {
                    mount.unmount();
                } catch (IOException ioe) {
                    Logger.error("Cannot unmount!", ioe);
                }
            }
        }
    }

    public boolean isPinnedOnTop() {
        if (fileBrowserApp != null) {
            return fileBrowserApp.isPinnedOnTop();
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event e) {
        String type = (String) e.getProperty("configType");
        // Only CP-FILE configuration changes are handled, and only while the browser is held. The
        // UI is fetched again, and filter, mode and listener are reapplied in the same way as
        // init.
        if (fileBrowserApp != null && type.equals("CP-FILE")) {
            fileBrowser = (KFileBrowser) fileBrowserApp.getUI();
            fileBrowser.setFilter(filter);
            fileBrowser.setCommisioningMode(isImport, isImport ? KApplication.getLocalizedProperty("IMPORT",
                    resourceProvider, oldresourceTypes) : KApplication.getLocalizedProperty(
                    "EXPORT", resourceProvider, oldresourceTypes));
            fileBrowser.addKActionListener(this);
        }
    }

}
