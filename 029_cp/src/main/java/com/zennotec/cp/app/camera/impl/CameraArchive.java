/*
 * Runs a daemon thread that, once per configured interval in seconds, captures a JPEG from each
 * camera whose configuration sets $ARCHIVE, writes it into that camera's share folder and deletes
 * the oldest files above the configured count. configurationUpdated drives the lifecycle: it reads
 * the interval and count, refreshes the camera list, and starts, restarts or stops the thread.
 * mountShare maps a share name to an FSMount for SD, USB or a network share defined in the CP-FILE
 * configuration. openCameraArchive mounts one camera's folder and lists its files, holding the
 * mount until closeCameraArchive, so one archive is open at a time.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Periodically captures a snapshot from each archive-enabled camera onto its configured share,
 * trims old files, and lists one camera's archive while it is open.
 */
public class CameraArchive implements Runnable {
    public static final int LOG_LEVEL = 3;
    private BundleContext bc = null;
    private CameraSurveillanceImpl cameraApp = null;
    /**
     * True while the archive thread should keep looping; set by startArchive and cleared by
     * stopArchive before it wakes and joins the thread.
     */
    private boolean archiving;
    private CameraImpl[] cameras = null;
    /**
     * Monitor the archive thread sleeps on between rounds; stopArchive notifies it so a stop does
     * not wait out the rest of the interval.
     */
    private Object syncObject = new Object();
    /**
     * Seconds between rounds, 0 when archiving is stopped; each configuration update compares its
     * new value with this one to decide whether to touch the thread.
     */
    private int snapshotInterval;
    /**
     * Files kept per camera folder after each snapshot; 0 turns trimming off.
     */
    private int maxSnapshots;
    private ConfigNode root = null;
    private Thread thread = null;

    /**
     * Mount held by openCameraArchive; while it is non-null a second open is refused.
     */
    private FSMount previewMount = null;

    public CameraArchive(BundleContext bc, CameraSurveillanceImpl cameraApp) {
        this.bc = bc;
        this.cameraApp = cameraApp;
        this.archiving = false;
        this.cameras = null;
    }

    /**
     * Joins the archive thread before clearing cameras and root, so no round can run against the
     * cleared fields, then unmounts any open archive.
     */
    public void release() {
        stopArchive();
        cameraApp = null;
        cameras = null;
        root = null;

        closeCameraArchive();
    }

    public void configurationUpdated(ConfigNode rootConfig) {
        root = rootConfig;

        // Any configuration change closes an open archive, since the camera entries it relied on
        // may have changed.
        closeCameraArchive();

        if (root == null) {
            stopArchive();
            // Resetting to 0 means the next configuration with any nonzero interval differs from
            // the stored value and starts the thread again.
            snapshotInterval = 0;
            return;
        }

        // Read on every update, even when the interval is unchanged, so the running thread uses
        // the new count at its next trim; a missing property means 1440.
        maxSnapshots = getInt(root, "SNAPSHOT_CNT_INT", 1440);
        // The thread reads this field each round, so a new camera list takes effect without a
        // restart.
        cameras = cameraApp.getAvailableCameras();
        if (cameras == null) {
            // No camera list means nothing to archive, so the thread is stopped the same way as
            // for a missing configuration.
            stopArchive();
            snapshotInterval = 0;
            return;
        }
        int newSnapshotInterval =
                getInt(root, "SNAPSHOT_INTVL_INT", 60);
        // Example: an interval going from 60 to 60 returns here and the thread keeps its schedule,
        // 60 to 30 restarts it via startArchive, and 60 to 0 stops it. A missing
        // SNAPSHOT_INTVL_INT counts as 60.
        if (newSnapshotInterval == snapshotInterval) {
            return;
        }
        snapshotInterval = newSnapshotInterval;
        if (newSnapshotInterval != 0) {
            startArchive();
        } else {
            stopArchive();
        }
    }

    /**
     * Waits before each round, so the first snapshot comes one full interval after the thread
     * starts.
     */
    public void run() {
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "start archive thread");
        while (archiving) {
            synchronized (syncObject) {
                try {
                    // Seconds are converted to milliseconds, 60 becoming 60000. A notifyAll from
                    // stopArchive ends the wait early; makeArchive then sees archiving false and
                    // returns, and the while test ends the loop.
                    syncObject.wait(snapshotInterval * 1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }

            // A failed round is logged and the loop goes on, so one bad share or camera does not
            // end the thread.
            try {
                makeArchive();
            } catch (Exception e) {
                Logger.error("[camera arhive] FAILED TO ARCHIVE", e);
            }
        }
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "stop archive thread");
    }

    /**
     * Only one archive may be open at a time; the mount stays attached until closeCameraArchive
     * is called. The items are in ascending time order.
     */
    public CameraArchiveItem[] openCameraArchive(String cameraID) throws Exception {
        // previewMount serves as the open flag; it is assigned only after the mount below
        // succeeds, so a failure in the checks or the mount leaves the archive closed.
        if (previewMount != null) {
            throw new Exception(
                    "Archive is already opened. Call closeCameraArchive() first.");
        }

        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "opening camera archive for "
                    + cameraID + "...");
        if (cameras == null) {
            throw new Exception(
                    "Can not open archive!. No available cameras!");
        }

        FSMountManager mountManager = getFSMountManager();
        if (mountManager == null) {
            throw new Exception("Can not open archive for " + cameraID
                    + ". FSMountManager is null");
        }
        ConfigNode fileConfig = getCPFileConfiguration();
        // Camera settings live in the root configuration under a child named by camera ID.
        ConfigNode cameraConfig = root.getChild(cameraID);
        if (cameraConfig == null) {
            throw new Exception("Can not open archive for " + cameraID +
                    ". No such camera");
        }
        String shareName = (String) cameraConfig
                .getProperty("SHARE_NAME");
        String sharePath = (String) cameraConfig
                .getProperty("SHARE_PATH");
        if (shareName == null || sharePath == null) {
            throw new Exception("Can not open archive for " + cameraID
                    + ". Missing SHARE_NAME/SHARE_PATH");
        }

        // Mounted under the name CameraArchivePreview, separate from the snapshot thread, which
        // mounts and unmounts the share for each snapshot under CameraArchive.
        FSMount mount = mountShare(mountManager, fileConfig, shareName,
                "CameraArchivePreview");
        File sdRoot = mount.getLocalPath();
        File sharePathDir = new File(sdRoot, sharePath);
        // Creating the folder lets a camera with no snapshots yet open with zero items.
        if (!sharePathDir.exists())
            sharePathDir.mkdirs();
        previewMount = mount;

        // Names follow cameraID-yyyy-MM-dd-HH-mm-ss.jpg with zero-padded fields, so sorting the
        // strings puts them in capture order.
        String[] fileNames = listCameraArchiveFileNames(sharePathDir, cameraID);
        Arrays.sort(fileNames);
        File[] files = readCameraArchiveFiles(sharePathDir, fileNames);
        CameraArchiveItem[] items = new CameraArchiveItem[files.length];
        for (int i = 0; i < files.length; ++i) {
            items[i] = new CameraArchiveItemImpl(files[i]);
        }
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "Opened archive for " + cameraID
                    + ". Share [" + shareName + "] Folder " + sharePathDir);
        return items;
    }

    /**
     * Called on every configuration change and on release. An unmount failure is ignored and
     * previewMount is cleared anyway, so a later open is never refused because of it.
     */
    public void closeCameraArchive() {
        if (previewMount == null) {
            return;
        }
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "close camera archive");
        try {
            previewMount.unmount();
        } catch (Exception e) {
        }
        previewMount = null;
    }

    /**
     * One round: looks up the mount manager and CP-FILE configuration once, then archives every
     * camera that has a configuration entry with $ARCHIVE true; a missing $ARCHIVE counts as
     * disabled.
     */
    private void makeArchive() throws Exception {
        // After stopArchive wakes the thread, this returns before any camera is touched.
        if (!archiving) {
            return;
        }
        FSMountManager mountManager = getFSMountManager();
        if (mountManager == null) {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL,
                        "Can not make archive. FSMountManager is null");
            return;
        }

        ConfigNode fileConfig = getCPFileConfiguration();
        // The round is skipped without CP-FILE configuration, including cameras whose share is SD
        // or USB.
        if (fileConfig == null) {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL,
                        "Can not make archive. CP-FILE configuration is not available or null.");
            return;
        }

        for (int i = 0; i < cameras.length; i++) {
            String cameraID = cameras[i].getCameraID();
            ConfigNode cameraConfig = root.getChild(cameraID);
            if (cameraConfig == null) {
                continue;
            }
            boolean archiveEnabled = getBoolean(cameraConfig,
                    "$ARCHIVE", false);

            if (archiveEnabled) {
                // Each camera's failure is caught here so the other cameras in the round are still
                // archived.
                try {
                    makeCameraArchive(mountManager, fileConfig, cameras[i],
                            cameraConfig);
                } catch (Exception e) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.error("Failed to make archive for [" + cameraID
                                + "]. " + e.getMessage(), e);
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Checks status and captures before mounting, so a camera whose status is not 0 throws without
     * any mount. The share is mounted for this one snapshot and unmounted in the outer finally
     * whether the write succeeds or not.
     */
    private void makeCameraArchive(FSMountManager mountManager,
            ConfigNode fileConfig, CameraImpl camera, ConfigNode cameraConfig)
            throws Exception {

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Make camera archive for " + camera.getCameraID());
        }
        NetworkCameraControl cameraControl = camera.getNetworkCameraControl();
        int status = cameraControl.getStatus();
        if (status != 0) {
            throw new Exception("Camera status is not OK!");
        }
        byte[] snapshot = cameraControl.captureSnapshot();

        // Second-resolution local time with zero-padded fields; the resulting names sort in time
        // order, which checkMaxSnapshots and openCameraArchive rely on.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String formatedSnapshotDate = df.format(new Date());

        String shareName = (String) cameraConfig
                .getProperty("SHARE_NAME");
        FSMount mount = mountShare(mountManager, fileConfig, shareName,
                "CameraArchive");
        try {

            String sharePath = (String) cameraConfig
                    .getProperty("SHARE_PATH");
            File sdRoot = mount.getLocalPath();
            // The local folder is used for mkdirs, listing and trimming, while the write goes
            // through the mount using a path relative to the share root.
            File sharePathDir = new File(sdRoot, sharePath);
            if (!sharePathDir.exists())
                sharePathDir.mkdirs();

            String cameraID = camera.getCameraID();
            String snapshotFileName = cameraID + "-" + formatedSnapshotDate
                    + ".jpg";
            String snapshotPath = sharePath + File.separator + snapshotFileName;

            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "saving snapshot to: [" + shareName
                        + "] '" + snapshotPath + "'..");
            }

            OutputStream out = null;
            try {
                // An open or write failure is rethrown with the target path, which skips trimming
                // for this round.
                out = mount.openOutput(snapshotPath);
                out.write(snapshot);

            } catch (Exception e) {
                throw new Exception("Failed to save snapshot to: [" + shareName
                        + "] '" + snapshotPath + "'. " + e.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ioe) {
                    }
                }
            }

            // Runs only after a successful write, so the new file counts toward the limit.
            checkMaxSnapshots(sharePathDir, cameraID);
        } finally {
            try {
                mount.unmount();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * SD and USB pick local storage; any other name must be a child of the CP-FILE configuration,
     * whose NET_SHARE_PATH, NET_SHARE_USER and NET_SHARE_PWD go to mountNetShare. Both callers
     * unmount the returned mount themselves.
     */
    private FSMount mountShare(FSMountManager mountManager,
            ConfigNode fileConfig, String shareName, String app) throws Exception {
        FSMount mount;
        // Names are matched case-sensitively, so sd falls through to the network share lookup.
        if (shareName.equals("SD")) {
            mount = mountManager.mountSDCardStorage(app);
        } else if (shareName.equals("USB")) {
            mount = mountManager.mountUSBStorage(app);
        } else {
            ConfigNode shareConfig = fileConfig.getChild(shareName);
            if (shareConfig == null) {
                throw new IllegalArgumentException("Can not find SHARE["
                        + shareName + "] in CP-FILE configuraion.");
            }
            String networkPath = (String) shareConfig
                    .getProperty("NET_SHARE_PATH");
            String username = (String) shareConfig
                    .getProperty("NET_SHARE_USER");
            String password = (String) shareConfig
                    .getProperty("NET_SHARE_PWD");
            mount = mountManager.mountNetShare(networkPath, username,
                    password, app);
        }
        return mount;
    }

    /**
     * maxSnapshots is inclusive
     *
     * @param folder
     * @param cameraID
     */
    private void checkMaxSnapshots(File folder, String cameraID) {
        if (maxSnapshots == 0) {
            return;
        }

        String[] snapshotsFileNames = listCameraArchiveFileNames(folder,
                cameraID);
        // Example: 1443 matching files and maxSnapshots 1440 give filesToDelete 3, so the three
        // oldest names are removed; exactly 1440 files deletes nothing.
        if (snapshotsFileNames.length > maxSnapshots) {
            Arrays.sort(snapshotsFileNames);
            try {
                int filesToDelete = snapshotsFileNames.length - maxSnapshots;
                if (Logger.isDebugOn(LOG_LEVEL))
                    Logger.debug(LOG_LEVEL, "max snapshots for camera "
                            + cameraID + " reached. Will delete "
                            + (filesToDelete) + " file/s.");

                Arrays.sort(snapshotsFileNames);
                File[] snapshotsFiles = readCameraArchiveFiles(folder,
                        snapshotsFileNames);
                // deleted and index move together, so each of the first filesToDelete sorted files
                // is tried once; a failed delete is only logged, and the folder stays over the
                // limit until a later round.
                for (int deleted = 0, index = 0; deleted < filesToDelete; ++deleted, ++index) {
                    if (snapshotsFiles[index].delete()) {
                        if (Logger.isDebugOn(LOG_LEVEL))
                            Logger.debug(LOG_LEVEL, "deleted "
                                    + snapshotsFiles[index]);
                    } else {
                        if (Logger.isDebugOn(LOG_LEVEL))
                            Logger.debug(LOG_LEVEL, "failed to delete "
                                    + snapshotsFiles[index]);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The prefix includes the hyphen, so camera cam1 does not pick up files of cam10.
     */
    private String[] listCameraArchiveFileNames(File folder,
            final String cameraID) {
        return folder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {

                if (name.startsWith(cameraID + "-") && name.endsWith(".jpg")) {
                    return true;
                }
                return false;
            }
        });
    }

    private File[] readCameraArchiveFiles(File folder, String[] fileNames) {
        if (fileNames == null || fileNames.length == 0) {
            return new File[0];
        }
        File[] snapshosts = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; ++i) {
            snapshosts[i] = new File(folder, fileNames[i]);
        }
        return snapshosts;
    }

    /**
     * Stops and joins any running thread before starting the next one; the new thread is a daemon,
     * so it does not keep the JVM alive, and its name shows the interval in seconds.
     */
    private void startArchive() {
        if (archiving) {
            stopArchive();
        }

        archiving = true;
        thread = new Thread(this, "Camera Archive [" + snapshotInterval
                + "] secs");
        thread.setDaemon(true);
        thread.setPriority(3);
        thread.start();
    }

    /**
     * Clears the flag before notifying so the woken thread sees it, then joins, which blocks until
     * a round already in progress has finished.
     */
    private void stopArchive() {
        if (!archiving) {
            return;
        }
        archiving = false;
        synchronized (syncObject) {
            syncObject.notifyAll();
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (Exception e) {
            }
        }
        thread = null;
    }

    private FSMountManager getFSMountManager() {
        ServiceReference ref = bc
                .getServiceReference(FirmwareHandler.class.getName());
        if (ref != null) {
            FirmwareHandler handler = (FirmwareHandler) bc.getService(ref);
            return handler.getFSMountManager();
        }
        return null;
    }

    /**
     * Configuration of the application registered as CP-FILE, or null when the ApplicationManager
     * service or that application is absent.
     */
    private ConfigNode getCPFileConfiguration() {
        ServiceReference ref = bc.getServiceReference(ApplicationManager.class
                .getName());
        if (ref != null) {
            ApplicationManager appManager = (ApplicationManager) bc
                    .getService(ref);
            CPConfigurable app = appManager.getApplication("CP-FILE", -1);
            if (app != null) {
                return app.getConfig();
            }
        }
        return null;
    }

    /**
     * Reads a whole file into one array sized from File.length(); static, so it needs no archive
     * instance.
     */
    static byte[] readArchive(File f) throws IOException {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "reading archive: " + f);
        }
        InputStream is = null;
        byte[] bytes = null;
        try {
            is = new FileInputStream(f);
            long length = f.length();

            // You cannot create an array using a long type.
            // It needs to be an int type.
            // Before converting to an int type, check
            // to ensure that file is not larger than Integer.MAX_VALUE.
            if (length > Integer.MAX_VALUE) {
                throw new IOException("File is too large");
            }

            // Create the byte array to hold the data
            bytes = new byte[(int) length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked for, so the loop continues until the array is
            // full or read returns -1 at end of stream.
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "
                        + f.getName());
            }

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return bytes;
    }

    /**
     * A missing property gives the default; a value stored as anything but Integer throws
     * ClassCastException.
     */
    private int getInt(ConfigNode config, String property, int defaultValue) {
        int value = defaultValue;
        Object obj = config.getProperty(property);
        if (obj != null) {
            value = ((Integer) obj).intValue();
        }
        return value;
    }

    private boolean getBoolean(ConfigNode config, String property,
            boolean defaultValue) {
        boolean value = defaultValue;
        Object obj = config.getProperty(property);
        if (obj != null) {
            value = ((Boolean) obj).booleanValue();
        }
        return value;
    }
}
