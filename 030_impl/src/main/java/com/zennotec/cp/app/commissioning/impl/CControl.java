/*
 * Carries out project, firmware-image and Atmel/EEPROM imports and project exports for the
 * commissioning application. Each operation runs on its own thread and reads the services it needs
 * from the Activator at that moment. It reports progress and results through the Activator's shell
 * dialogs and unmounts the given FSMount when it ends. importCPConfig picks the operation from the
 * file's lowercased extension, and exportCPConfig writes the configuration to a file on the mount.
 * Worker threads are started and never joined, so callers return before the work is done.
 */
package com.zennotec.cp.app.commissioning.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CControl extends ApplicationWrapper {
    /**
     * Message keys passed to the shell dialogs. The private ATM strings below are only suffixes,
     * appended to an "Import.Message.ATMEL_" or "Import.Message.EEPROM_" prefix.
     */
    public static final String MOUNT_NET_SHARE_FAILED = "Import.Message.MOUNT_NET_SHARE_FAILED";
    public static final String MOUNT_STORAGE_FAILED = "Import.Message.MOUNT_STORAGE_FAILED";
    public static final String INCORRECT_PROJECT_FILE = "Import.Message.INCORRECT_PROJECT_FILE";
    public static final String INCORRECT_PROJECT_VER = "Import.Message.INCORRECT_PROJECT_VER";
    public static final String INCORRECT_IMAGE_FILE = "Import.Message.INCORRECT_IMAGE_FILE";

    public static final String EXPORT_SUCCESSFUL = "Export.Message.EXPORT_SUCCESSFUL";
    public static final String EXPORTING_MESSAGE = "Export.Message.EXPORTING_WAIT";

    public static final String IMPORT_PROJ_MESSAGE = "Import.Message.IMPORTING_PROJECT";
    public static final String IMPORT_FIRMWARE_MESSAGE = "Import.Message.IMPORTING_FIMRWARE2";
    public static final String IMPORT_REBOOT_MESSAGE = "Import.Message.IMPORTING_REBOOT";

    private static final String INCORRECT_ATM_FILE  = "INCORRECT_FILE";
    private static final String IMPORT_ATM_MESSAGE  = "IMPORTING";
    private static final String ATM_OK_MESSAGE      = "OK";
    private static final String ATM_OK_POWER_MESSAGE= "OK_POWER";
    private static final String ATM_FAIL_MESSAGE    = "FAIL";
    private static final String ATM_FAIL_REBOOT_MESSAGE = "FAIL_REBOOT";
    private static final String ATM_FAIL_POWER_MESSAGE  = "FAIL_POWER";

    /**
     * Values of bits 4 to 7 of the Atmel update code, matched in startAtmelUpdate; several values
     * share one message.
     */
    private static final int ATM_OK			= 8;
    private static final int ATM_OK_REBOOT	= 12;
    private static final int ATM_OK_POWER   = 10;

    private static final int ATM_NOK_REBOOT1= 5;
    private static final int ATM_NOK_REBOOT2= 4;

    private static final int ATM_NOK_POWER1	= 3;
    private static final int ATM_NOK_POWER2	= 2;

    /**
     * Bit masks tested on that same 4-bit value. INFO selects a note, ERROR selects an error
     * instead of a warning, and REBOOT selects a delayed reboot.
     */
    private static final int REBOOT_BIT		= 4;
    private static final int INFO_BIT		= 8;
    private static final int ERROR_BIT		= 1;
    
    private Activator activator;
    private CScreenView view;

    public CControl(final String appType, final int instanceId, final Activator activator) {
        super(appType, instanceId, activator);
        this.activator = activator;
    }

    public void setView(final CScreenView view) {
        this.view = view;
    }

    public boolean isScreenSaverSuppressed() {
        return false;
    }

    public boolean isPinnedOnTop() {
        return true;
    }

    public void destroy() {
    }

    /**
     * Unregisters the view's event handler so a deactivated view receives no more configuration
     * events; a later createApplication registers a new one.
     */
    public void deactivate() {
        super.deactivate();
        activator.unregisterConfigEventHandler();	// method defined in Activator
    }

    /**
     * Returns null when no Atmel handler is tracked.
     */
    public String getSerialNumber() {
        AtmelHandler aHandler = activator.getAtmelHandler();
        String sn = null;
        if (aHandler != null) {
            sn = aHandler.getSerialNumber();
        }
        Logger.debug("getSerialNumber. aHandler:" + aHandler + "; sn:" + sn);
        return sn;
    }


    public void importCPConfig(final File configFile, final FSMount mount) {
        Logger.debug("importCPConfig(file:" + configFile + ")");

        boolean projectFile;
        
        final String fname = configFile.getName().toLowerCase();


        // message key prefix for Atmel/EEPROM files
        String prefix = null;
        
        // ".zip" and ".cp" mean a project file, ".img" an OS image, ".bin" Atmel and ".epm"
        // EEPROM. The name is lowercased, so "PROJ.CP" counts too. A file that exists but matches
        // none of these starts nothing and leaves the mount mounted.
        projectFile = fname.endsWith(".zip") || fname.endsWith(".cp");
        boolean fwFile = fname.endsWith(".img");
        
        boolean atmFile = fname.endsWith(".bin");
        boolean epmFile = fname.endsWith(".epm");
        
        if (atmFile || epmFile) {
        	prefix = atmFile ? "Import.Message.ATMEL_" : "Import.Message.EEPROM_";
        }
        
        // For a missing file the mount is released before the warning, and no worker thread
        // starts.
        if (!configFile.exists()) {
            unmount(mount);
            if (projectFile) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Project file does not exist.");
                }
                showWarningDialog(INCORRECT_PROJECT_FILE, -1);
            } else if (fwFile) {
                if (Logger.isDebugOn()) {
                    Logger.debug("Image file does not exist.");
                }
                showWarningDialog(INCORRECT_IMAGE_FILE, -1);
            } 
            else if (atmFile || epmFile) {
                if (Logger.isDebugOn()) {
                    Logger.debug("ATMEL file does not exist.");
                }
                showWarningDialog(prefix + INCORRECT_ATM_FILE, -1);
            } 
            
            return;
        }
        if (projectFile) {
            startCPUpdate(configFile, mount);
        } else if (fwFile) {
            startPartitionUpdate(configFile, mount);
        } 
        else if (atmFile || epmFile) {
            startAtmelUpdate(configFile, mount, prefix);
        } 
        
    }

    /**
     * Runs the project import on a new thread. err stays 0 on success and is set to 1 after any
     * Throwable. For ".cp" files it takes the value returned by importCPConfigR2, and only 1 and 2
     * lead to a warning.
     */
    private void startCPUpdate(final File configFile, final FSMount mount) {
        Runnable r = new Runnable() {
            public void run() {
                int err = 0;
                FileInputStream is = null;
                try {
                    CPConfigManager cManager = activator.getConfigManager();
                    DialogInfo dInfo = null;
                    if (cManager != null) {
                        try {
	                    	// The space check comes before the stream is opened and before the
	                    	// progress note, so a failure there shows only the incorrect-file
	                    	// warning.
	                    	checkSpace(configFile);
	                        is = new FileInputStream(configFile);
	                        dInfo = showNoteNoButtonDialog(IMPORT_PROJ_MESSAGE);
	                        if (configFile.getName().toLowerCase().endsWith(".cp")) {
	                        	err = cManager.importCPConfigR2(is);
	                        }else {
	                        	cManager.importCPConfig(is);
	                        }
                        } catch (Throwable t) {
                            Logger.error("Error during import project file", t);
                            err = 1;
                        } finally {
                            // The progress note is hidden whether the import succeeded or threw.
                            if (dInfo != null) {
                                DialogManager.getInstance().hideDialog(dInfo);
                            }
                        }
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                // Unmount happens after the stream is closed and before the result dialog. With no
                // config manager it is the only step taken.
                unmount(mount);
                if (err == 1) {
                    showWarningDialog(INCORRECT_PROJECT_FILE, -1);
                }
                else if (err == 2) {
                	showWarningDialog(INCORRECT_PROJECT_VER, -1);
                }
            }

        };
        Thread update = new Thread(r, "CPUpdateThread: " + configFile.getName());
        update.start();
    }

    /**
     * Checks that there is enough dynamic free space for the project file.
     *
     * @param prjFile the project file
     * @throws Exception if the free space is insufficient or cannot be determined
     */
    private void checkSpace(final File prjFile) throws Exception {
        // The free-space value is multiplied by 1024 and compared with the byte length plus 1024.
        // Example: free 100 gives 102400, so a 101376-byte file passes and a 101377-byte file
        // throws. A value of -1 also throws, as does a missing firmware handler.
        FirmwareHandler fHandler = activator.getFirmwareHandler();
        if (fHandler != null) {
            long free = fHandler.getDynamicFreeSpace();
            if (free == -1) {
                throw new Exception("Cannot determine free space");
            }
            if (free * 1024 < prjFile.length() + 1024) {
                throw new Exception("Insufficient free space. Available: " +
                        free + " requested: " + prjFile.length());
            }
        } else {
            throw new Exception("FW Handler not found!");
        }
    }



    private void startPartitionUpdate(final File imgFile,
            final FSMount mount)
    {
        // Without a firmware handler nothing is shown and only the mount is released. On success
        // the progress note is replaced by the reboot note, which stays up because its DialogInfo
        // is not kept.
        Runnable r = new Runnable() {
            public void run() {
                DialogInfo dInfo = null;
                boolean importFailed = false;
                try {
                    FirmwareHandler fHandler = activator.getFirmwareHandler();
                    if (fHandler != null) {
                        dInfo = showNoteNoButtonDialog(IMPORT_FIRMWARE_MESSAGE);
                        String fileName = imgFile.getAbsolutePath();
                        fHandler.updateOSImage(fileName);
                        if (dInfo != null) {
                            DialogManager.getInstance().hideDialog(dInfo);
                        }
                        showNoteNoButtonDialog(IMPORT_REBOOT_MESSAGE);
                    }
                } catch (Throwable t) {
                    // Any Throwable hides the progress note and leads to the incorrect-image
                    // warning after unmount.
                    Logger.error("Error during update OS image", t);
                    if (dInfo != null) {
                        DialogManager.getInstance().hideDialog(dInfo);
                    }
                    importFailed = true;
                }
                unmount(mount);

                if (importFailed) {
                    showWarningDialog(INCORRECT_IMAGE_FILE, -1);
                }
            }

        };
        Thread update = new Thread(r, "CPPartitionUpdateThread: " + imgFile.getName());
        update.start();
    }
    

    
    private void startAtmelUpdate(final File imgFile,
            final FSMount mount, final String prefix )
    {
        // code stays -1 when no firmware handler is tracked or updateAtmel throws. That gives the
        // incorrect-file warning and ends the thread.
        Runnable r = new Runnable() {
            public void run() {
                DialogInfo dInfo = null;
                int code = -1;
                FirmwareHandler fHandler = activator.getFirmwareHandler();
                try {
                    if (fHandler != null) {
                        dInfo = showNoteNoButtonDialog(prefix + IMPORT_ATM_MESSAGE);
                        String fileName = imgFile.getAbsolutePath();
                        code = fHandler.updateAtmel(fileName);
                    }
                } catch (Throwable t) {
                    Logger.error("Error during ATMEL update." , t);
                }
                if (dInfo != null) {
                    DialogManager.getInstance().hideDialog(dInfo);
                }
                unmount(mount);

                String message = null;
                boolean hasButton = false;
                
                // Any code other than -1 yields 0 to 15. Example: code 0xC3 gives res 12
                // (ATM_OK_REBOOT), so the OK message appears as a note because bit 8 is set, and a
                // reboot follows because bit 4 is set. Code 0x35 gives res 3: FAIL_POWER, bit 1
                // set, so an error dialog without a button and no reboot.
                int res = code == -1 ? -1 : ((code & 0xF0) >> 4); // upper 4 bits of the low byte of the returned code

                switch (res) {
				case -1:
				    showWarningDialog(prefix + INCORRECT_ATM_FILE, -1);
				    return;
				case ATM_OK_REBOOT:
				case ATM_OK:
				    message = prefix + ATM_OK_MESSAGE;
				    break;
				case ATM_OK_POWER:
                    message = prefix + ATM_OK_POWER_MESSAGE;

				    break;
				case ATM_NOK_REBOOT1:
				case ATM_NOK_REBOOT2:
				    message = prefix + ATM_FAIL_REBOOT_MESSAGE;
				    break;
				case ATM_NOK_POWER1:
				case ATM_NOK_POWER2:
                    message = prefix + ATM_FAIL_POWER_MESSAGE;
				    break;
				// Unlisted values get the plain FAIL message with a button. res 0 has no bits set,
				// so it shows a warning dialog with a button.
				default:
				    message = prefix + ATM_FAIL_MESSAGE;
				    hasButton = true;
				    break;
                }

                // INFO takes precedence over ERROR. For res 9, 11, 13, 14 or 15 the default FAIL
                // message is therefore shown as a note without a button, despite hasButton.
                if ((res & INFO_BIT) == INFO_BIT) {
                	showNoteNoButtonDialog(message);
                } else 			
                if ((res & ERROR_BIT) == ERROR_BIT) {
                	if (hasButton) {
                		showErrorDialog(message, code);
                	} else {
                		showErrorNoButtonDialog(message, code);
                	}
                } else {
                	if (hasButton) {
                		showWarningDialog(message, code);
                	} else {
                		showWarningNoButtonDialog(message, code);
                	}
                }

                // fHandler is not null here, because a missing handler leaves code at -1, which
                // returned above. The reboot follows the dialog after a 10-second wait.
                if ((res & REBOOT_BIT) == REBOOT_BIT) {
                	try {
						Thread.sleep(10000);
					} catch (Exception e) {
					}
                    fHandler.reboot();
                }
            }
        };
        Thread update = new Thread(r, "CPAtmelUpdateThread: " + imgFile.getName());
        update.start();
    }


    /**
     * Shows the note, then forces an immediate repaint of the current desktop so the note is drawn
     * before the worker continues. It then sleeps 1 s, so each call delays its caller by about a
     * second.
     */
    private DialogInfo showNoteNoButtonDialog(final String key) {
        DialogInfo dInfo = activator.showNoteNoButtonDialog(key);
        PComponent pc = (PComponent) Env.getShared().getCurrentDesktop();
        pc.paintImmediately();
        try {
            //give some time to perceive the message
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //ignore
        }
        return dInfo;
    }

    private DialogInfo showExportingMessage() {
    	return showNoteNoButtonDialog(EXPORTING_MESSAGE);
    }
    
    public void exportCPConfig(final String path, final String file, final String shareName, final FSMount mount) {
        // On success a note is shown. On failure a warning key is chosen by shareName: "usb" or
        // "sd" in any case gives storage failure, anything else net share failure. With no config
        // manager neither message is set and nothing is shown.
        Runnable r = new Runnable() {
            public void run() {
                if (Logger.isDebugOn()) {
                    Logger.debug("exportCPConfig(path:" + path + ", file:" + file + ")");
                }
                String noteMsg = null;
                String errorMsg = null;
                CPConfigManager cManager = activator.getConfigManager();
                DialogInfo dInfo = null;
                if (cManager != null) {
                    // export
                    dInfo = showExportingMessage();

                    File configPath = new File(path);
                    // mkdir creates only the last directory of path and its result is ignored; a
                    // missing parent makes the FileOutputStream fail inside the try below.
                    configPath.mkdir();
                    File configFile = new File(configPath, file);
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(configFile);
                        cManager.exportCPConfig(os);
                        noteMsg = EXPORT_SUCCESSFUL;
                    } catch (Exception ex) {
                        Logger.error("Error during export project file", ex);
                        if ("usb".equalsIgnoreCase(shareName) || "sd".equalsIgnoreCase(shareName)) {
                            errorMsg = MOUNT_STORAGE_FAILED;
                        } else {
                            errorMsg = MOUNT_NET_SHARE_FAILED;
                        }
                    } finally {
                        if (os != null) {
                            try { os.close(); } catch (Exception e) {}
                        }
                    }
                }

                // The file system is synced after the stream is closed and before the mount is
                // released.
                FirmwareHandler fHandler = activator.getFirmwareHandler();
                if (fHandler != null) {
                    fHandler.syncFS();
                }
                // Any Throwable from unmount is caught here so the progress note is still hidden
                // and the result still shown.
                try {
                    unmount(mount);
                } catch (Throwable t) {
                    Logger.error("Error during unmount", t);
                }
                if (dInfo != null) {
                    DialogManager.getInstance().hideDialog(dInfo);
                }

                if (noteMsg != null) {
                    if (Logger.isDebugOn()) {
                        Logger.debug("exportCPConfig() -> " + noteMsg);
                    }
                    activator.showNoteDialog(noteMsg);
                } else if (errorMsg != null) {
                    if (Logger.isDebugOn()) {
                        Logger.error("exportCPConfig() -> " + errorMsg);
                    }
                    showWarningDialog(errorMsg, -1);
                }
            }
        };
        Thread export = new Thread(r, "CPExportConfigThread");

        export.start();
    }

    /**
     * Only IOException is caught and logged; other exceptions from unmount reach the caller.
     */
    private void unmount(final FSMount mount) {
        try {
            mount.unmount();
        } catch (IOException ioe) {
            Logger.error("Cannot unmount!", ioe);
        }
    }

    /**
     * to show the warning dialog, displaying the error string, based on the shell service KShell.
     *
     */

    public void showWarningDialog(String error, int code) {
        // Delegates to the Activator, which shows nothing while no shell is tracked.
        activator.showWarningDialog(error, code);
    }

    /**
     * to show the warning dialog, displaying the error string and auto closure based on the shell service KShell.
     *
     */
    public void showWarningNoButtonDialog(String error, int code) {
        activator.showWarningNoButtonDialog(error, code);
    }

    /**
     * to show the error dialog, displaying the error string, based on the shell service KShell.
     *
     */
    public void showErrorDialog(String error, int code) {
        activator.showErrorDialog(error, code);
    }

    /**
     * to show the error dialog, displaying the error string and auto closure based on the shell service KShell.
     *
     */
    public void showErrorNoButtonDialog(String error, int code) {
        activator.showErrorNoButtonDialog(error, code);
    }
}
