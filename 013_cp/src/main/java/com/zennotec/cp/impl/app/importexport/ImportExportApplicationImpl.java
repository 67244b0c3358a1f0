/*
 * Imports project files and OS images and exports the panel configuration, using the platform
 * services that Activator keeps in static fields. importFile checks that the file exists, then
 * classifies it by extension. Project files go to startProjectImport, which checks space and then
 * calls the config manager, and every other file goes to startSystemUpdate, which uses the
 * firmware handler. exportConfig writes the configuration to a file named from the serial number,
 * syncs the file system and reports the outcome. Progress and failures are posted as message keys
 * through the notifications service whenever it is present, each tagged with the inherited type
 * field.
 */
package com.zennotec.cp.impl.app.importexport;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.importexport.ImportExportApplication;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImportExportApplicationImpl extends ApplicationService implements ImportExportApplication {

    public ImportExportApplicationImpl(String appType, ApplicationFactory factory) {
        // The instance id is fixed at -1 for both application types.
        super(appType, -1, factory);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.ApplicationService#handleRequest(int, java.lang.Object)
     */
    public void handleRequest(int dpId, Object value) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.ApplicationService#getState()
     */
    public StateNode getState() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.appmodel.ApplicationService#stopApp()
     */
    public void stopApp() {
        super.stopApp();
    }

    /**
     * getFileType tests only index 0, the project extension, and getFileFilter returns this same
     * array reference.
     */
    private String[] filter = { ".cp", ".img" };

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.importexport.ImportExportApplication#getFileFilter()
     */
    public String[] getFileFilter() {
        return filter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.importexport.ImportExportApplication#getFileType(java.lang.String)
     */
    public int getFileType(String name) {
        // Only the .cp suffix counts as a project file, and every other name is treated as an OS
        // image, including one ending in neither extension. For example, "a.cp" gives PROJECT_FILE
        // and "a.txt" gives LINUX_IMAGE.
        if (name.endsWith(filter[0])) {
            return PROJECT_FILE;
        } else {
            return LINUX_IMAGE;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.cp.app.importexport.ImportExportApplication#importFile(java.io.File)
     */
    public void importFile(File f) {
        if (Logger.isDebugOn()) {
            Logger.debug("importFile(file:" + f + ")");
        }

        // Check if file exists
        if (!f.exists()) {
            if (Logger.isDebugOn()) {
                Logger.debug("Project file does not exist.");
            }
            // A missing file is reported with the message for the kind its name suggests, and the
            // import then stops.
            if (Activator.sysNotif != null) {
                int ftype = getFileType(f.getAbsolutePath());
                switch (ftype) {
                case PROJECT_FILE:
                    Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_FILE);
                    break;
                case LINUX_IMAGE:
                    Activator.sysNotif.postWarning(null, type, INVALID_FIRMWARE_FILE);
                    break;
                default:
                    if (Activator.sysNotif != null) {
                        Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_FILE);
                    }
                    break;
                }
            }
            return;
        }

        // File exist so we can proceed the import/update
        int ftype = getFileType(f.getAbsolutePath());
        // Classification uses the absolute path, so only the ending of the file name matters.
        switch (ftype) {
        case PROJECT_FILE:
            startProjectImport(f);
            break;

        case LINUX_IMAGE:
            startSystemUpdate(f);
            break;

        default:
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_FILE);
            }
            break;
        }
    }

    private void startSystemUpdate(File file) {
        String img = file.getAbsolutePath();
        if (Logger.isDebugOn()) {
            Logger.debug("startSystemUpdate(" + img + ")");
        }

        if (Activator.sysNotif != null) {
            // The import is announced before the firmware handler is called, and the handler's
            // return code decides the final message.
            Activator.sysNotif.postInfo(null, type, getImportFileMessage(file));
        }

        int code = Activator.firmwareHandler.updateOSImage(img);
        // Code 0 means success. Codes below 30, including negative ones, are reported as an
        // invalid image, and codes of 30 or more as an internal error that carries the code as its
        // argument; for example, 42 gives INTERNAL_FIRMWARE_ERROR with argument 42.
        if (code == 0) {
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postInfo(null, type, FIRMWARE_UPDATE_OK);
            }
        } else if (Activator.sysNotif != null) {
            if (code < 30) {
                Activator.sysNotif.postWarning(null, type, INVALID_FIRMWARE_FILE);
            } else {
                Activator.sysNotif.postWarning(null, type, INTERNAL_FIRMWARE_ERROR, new Object[] { new Integer(code) },
                        System.currentTimeMillis(), false);
            }
        }
    }

    /**
     * Imports the project file through the config manager.
     */
    private void startProjectImport(File configFile) {
        // Check if enough space is present
        if (!checkSpace(configFile)) {
            // When free space cannot be confirmed, the method returns before the config manager is
            // touched.
            if (Logger.isDebugOn()) {
                Logger.debug("Not enough space in storage for config file: " + configFile + " size: " + configFile.length());
            }
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, NO_SPACE);
            }
            return;
        }

        // The static field is read once into a local, so a concurrent removedService cannot null
        // it between the check and the use.
        CPConfigManager cManager = Activator.configManager;
        if (cManager == null) {
            Logger.error("ConfigManager service not found. Cannot proceed with import.");
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_FILE);
            }
            return;
        }
        if (Activator.sysNotif != null) {
            Activator.sysNotif.postInfo(null, type, getImportFileMessage(configFile));
        }

        FileInputStream is = null;
        int err = 0;
        // Wait one second before reading the file
        try {
            // The method pauses one second before opening the file. An interrupt only cuts the
            // wait short, and the import still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {
        }
        try {
            is = new FileInputStream(configFile);
            // The config manager's return code drives the switch below. Any throwable while
            // opening or importing is mapped to 1, so it is reported like a bad file.
            err = cManager.importCPConfigR2(is);
        } catch (Throwable t) {
            Logger.error("Error during import project file", t);
            err = 1;
        } finally {
            // The stream is closed whether or not the import succeeded, and a failing close is
            // ignored so it cannot replace the import result.
            if (is != null) {
                try {
                    is.close();
                    is = null;
                } catch (Exception ignore) {
                }
            }
        }
        // Code 0 posts nothing more, 2 posts the wrong-version message, and 1 and 3 post the
        // bad-file message. Any other code posts no message.
        switch (err) {
        case 0:
            break;

        case 2:
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_VER);
            }
            break;

        case 3:
        case 1:
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_FILE);
            }
            break;
        }
    }

    public void exportConfig(File path, boolean isNetShare) {
        if (Activator.sysNotif != null) {
            Activator.sysNotif.postInfo(null, type, EXPORTING_WAIT);
        }
        // The target is the export name inside the given directory, for example panel-1234.cp, or
        // panel.cp when no serial number is known.
        File configFile = new File(path, getExportName());
        if (Logger.isDebugOn()) {
            Logger.debug("exportCPConfig(path:" + configFile + ")");
        }

        CPConfigManager cManager = Activator.configManager;
        if (cManager == null) {
            Logger.error("ConfigManager service not found. Cannot proceed with import.");
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, INCORRECT_PROJECT_FILE);
            }
            return;
        }

        String noteMsg = null;
        String errorMsg = null;

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(configFile);
            // The success note is set only if the write finishes. An exception while opening or
            // writing instead selects the network-share or storage mount-failure key according to
            // isNetShare, so at most one of the two messages is non-null.
            cManager.exportCPConfig(os);
            noteMsg = EXPORT_SUCCESSFUL;
        } catch (Exception ex) {
            Logger.error("Error during export project file", ex);
            errorMsg = isNetShare ? MOUNT_NET_SHARE_FAILED : MOUNT_STORAGE_FAILED;
        } finally {
            if (os != null) {
                try {
                    // The stream is closed before the file system sync, and close errors are
                    // ignored.
                    os.close();
                } catch (Exception ignore) {
                }
            }
        }
        final FirmwareHandler fHandler = Activator.firmwareHandler;
        if (fHandler != null) {
            // The sync runs even after a failed export, whenever the firmware handler is present.
            fHandler.syncFS();
        }

        // The outcome is posted only after the sync step.
        if (noteMsg != null) {
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postInfo(null, type, noteMsg);
            }
        } else if (errorMsg != null) {
            if (Activator.sysNotif != null) {
                Activator.sysNotif.postWarning(null, type, errorMsg);
            }
        }
    }

    /**
     * The result is true only when the firmware handler is present and reports enough space. A
     * return of -1, or no handler at all, gives false.
     */
    private boolean checkSpace(File prjFile) {
        final FirmwareHandler fHandler = Activator.firmwareHandler;
        if (fHandler != null) {
            long free = fHandler.getDynamicFreeSpace();
            if (free == -1) {
                return false;
            }
            // free is in kB; require the file size plus 1kB
            if (free * 1024 >= (1024 + prjFile.length())) {
                // For example, 10 kB free is 10240 bytes, which is enough for a file of up to 9216
                // bytes.
                return true;
            }
        }
        return false;
    }

    private String getExportName() {
        String sn = getSerialNumber();
        // A null or empty serial number drops the dash, giving panel.cp; otherwise the name is
        // panel-<serial>.cp.
        return new StringBuffer("panel").append((sn == null || sn.length() == 0) ? "" : "-" + sn).append(".cp").toString();
    }

    private String getSerialNumber() {
        // get panel id
        final AtmelHandler aHandler = Activator.atmelHandler;
        String sn = null;
        if (aHandler != null) {
            // The serial number stays null when no AtmelHandler is tracked, and the export name
            // then leaves it out.
            sn = aHandler.getSerialNumber();
        }
        if (Logger.isDebugOn()) {
            Logger.debug("getSerialNumber. aHandler:" + aHandler + "; sn:" + sn);
        }

        return sn;
    }

    private String getImportFileMessage(File f) {
        // The progress message key is chosen by file kind, and the fallback return covers any
        // other value from getFileType.
        int ftype = getFileType(f.getAbsolutePath());
        switch (ftype) {
        case PROJECT_FILE:
            return IMPORTING_PROJECT;
        case LINUX_IMAGE:
            return IMPORTING_FIRMWARE;
        }
        return IMPORTING_PROJECT;
    }

    public String getFirmwareVersion(String file) {
        // This delegates directly to the firmware handler tracked by Activator.
        return Activator.firmwareHandler.getOSImageVersion(file);
    }

    /**
     * These are the identifiers passed to the notification service, grouped as progress, import
     * results and export results.
     */
    private final static String EXPORTING_WAIT = "Export.Message.EXPORTING_WAIT";
    private final static String IMPORTING_PROJECT = "Import.Message.IMPORTING_PROJECT";
    private final static String IMPORTING_FIRMWARE = "Import.Message.IMPORTING_FIRMWARE";

    private final static String INCORRECT_PROJECT_FILE = "Import.Message.INCORRECT_PROJECT_FILE";
    private final static String INVALID_FIRMWARE_FILE = "Import.Message.INVALID_FIRMWARE_FILE";
    private final static String INTERNAL_FIRMWARE_ERROR = "Import.Message.INTERNAL_FIRMWARE_ERROR";
    private final static String FIRMWARE_UPDATE_OK = "Import.Message.FIRMWARE_UPDATE_OK";
    private final static String NO_SPACE = "Import.Message.NO_SPACE";
    private final static String INCORRECT_PROJECT_VER = "Import.Message.INCORRECT_PROJECT_VER";

    private final static String MOUNT_STORAGE_FAILED = "Import.Message.MOUNT_STORAGE_FAILED";
    private final static String MOUNT_NET_SHARE_FAILED = "Import.Message.MOUNT_NET_SHARE_FAILED";
    private final static String EXPORT_SUCCESSFUL = "Export.Message.EXPORT_SUCCESSFUL";
}
