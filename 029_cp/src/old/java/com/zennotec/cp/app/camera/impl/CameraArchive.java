/*
 * Captures periodic snapshots from each camera whose configuration sets $ARCHIVE into that
 * camera's share folder and trims each folder to a maximum count, on a daemon thread that
 * configurationUpdated starts, restarts or stops. It also runs one browsing session at a time:
 * openCameraArchivePreview mounts a camera's folder, getPrevArchiveItem and getNextArchiveItem
 * step through its files with wrap-around, and closeCameraArchivePreview unmounts it. Each step
 * fills and returns one shared CameraArchiveItem under previewSync, using a cached sorted file
 * list. A new snapshot for the browsed camera drops that cache and the item's index, so the next
 * step re-finds its place by file name.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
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
import org.osgi.framework.ServiceRegistration;

public class CameraArchive implements Runnable {
    public static final int LOG_LEVEL = 3;
    private BundleContext bc = null;
    private CameraSurveillance cameraApp = null;
    /**
     * True while the snapshot thread should loop; stopArchive clears it before waking and joining
     * the thread.
     */
    private boolean archiving;
    private CameraImpl[] cameras = null;
    /**
     * Lock the snapshot thread waits on between rounds, so stopArchive can wake it at once.
     */
    private Object syncObject = new Object();
    /**
     * Interval in seconds; 0 while stopped, and compared with each configured value to decide
     * whether the thread needs restarting.
     */
    private int snapshotInterval;
    /**
     * Per-camera file limit applied after each write; 0 means no limit.
     */
    private int maxSnapshots;
    private ConfigNode root = null;
    private Thread thread = null;

    /**
     * One item reused by every browse step: each step overwrites its fields and returns this same
     * object, so callers see it change on the next step.
     */
    private CameraArchiveItem archiveItem;
    private FSMount previewMount = null;
    /**
     * Local path of the folder being browsed; listing and reads go through it while previewMount
     * keeps the share attached.
     */
    private File previewFolder = null;
    private String previewCameraID = null;
    /**
     * Sorted files of the browsed folder, cached across steps and set back to null on close or
     * when a snapshot for previewCameraID is written.
     */
    private File[] previewFiles = null;
    /**
     * Set together with previewMount and the other preview fields once an open succeeds; close
     * resets them together.
     */
    private boolean previewOpened = false;
    /**
     * Held by the browse steps and by close, so a step cannot interleave with the reset of the
     * preview fields.
     */
    private Object previewSync = new Object();

    /**
     * Registration returned by the constructor's registerService; release unregisters it.
     */
    private ServiceRegistration reg = null;

    /**
     * Publishes the instance as an OSGi service under its class name right away; until
     * configurationUpdated supplies cameras, opening a preview throws.
     */
    public CameraArchive(BundleContext bc, CameraSurveillance cameraApp) {
        this.bc = bc;
        this.cameraApp = cameraApp;
        this.archiving = false;
        this.cameras = null;
        archiveItem = new CameraArchiveItem();
        reg = bc.registerService(CameraArchive.class.getName(), this, null);
    }

    /**
     * Unregisters the service first so lookups stop finding the object while the thread is joined
     * and the preview closed; archiveItem is cleared last because closing the preview still calls
     * setReady on it.
     */
    public void release() {
        reg.unregister();
        reg = null;
        stopArchive();
        cameraApp = null;
        cameras = null;
        root = null;

        closeCameraArchivePreview();
        archiveItem = null;
    }

    public void configurationUpdated(ConfigNode rootConfig) {
        root = rootConfig;

        // Any configuration change ends the browsing session, as the camera entry and share it
        // relied on may have changed.
        closeCameraArchivePreview();

        if (root == null) {
            stopArchive();
            // With the stored interval at 0, the next configuration with any nonzero interval
            // counts as a change and starts the thread.
            snapshotInterval = 0;
            return;
        }

        // Missing SNAPSHOT_CNT_INT means 1440; the count is refreshed on every update, even when
        // the thread is left running.
        maxSnapshots = getInt(root, "SNAPSHOT_CNT_INT", 1440);
        cameras = cameraApp.getAvailableCameras();
        if (cameras == null) {
            stopArchive();
            snapshotInterval = 0;
            return;
        }
        int newSnapshotInterval =
                getInt(root, "SNAPSHOT_INTVL_INT", 60);
        // An unchanged interval keeps the running thread and its schedule. Example: 60 then 60
        // returns here, 60 then 30 restarts via startArchive, 60 then 0 stops; a missing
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

    public void run() {
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "start archive thread");
        // Sleeps first, so the first round comes one interval after start.
        while (archiving) {
            synchronized (syncObject) {
                try {
                    // Seconds to milliseconds, 60 giving 60000. stopArchive's notifyAll cuts the
                    // wait short; makeArchive then returns at once because archiving is false, and
                    // the loop test exits.
                    syncObject.wait(snapshotInterval * 1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }

            // Failures of a whole round are logged and the thread keeps going.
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
     * Mounts and records the folder but reads nothing; the sorted listing is built by the first
     * prev or next step.
     */
    public void openCameraArchivePreview(String cameraID) throws Exception {
        if (previewOpened) {
            throw new Exception("Preview is already opened");
        }

        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "opening camera archive preview for "
                    + cameraID + "...");
        // cameras is null until configurationUpdated has run with a camera list.
        if (cameras == null) {
            throw new Exception(
                    "Can not open archive preview!. No available cameras!");
        }

        // previewMount is non-null only while previewOpened is true, as both are assigned together
        // below and reset together in close.
        if (previewMount != null) {
            throw new Exception(
                    "Preview is already opened. Call closeCameraArchivePreview() first.");
        }
        FSMountManager mountManager = getFSMountManager();
        if (mountManager == null) {
            throw new Exception("Can not open archive preview for " + cameraID
                    + ". FSMountManager is null");
        }
        ConfigNode fileConfig = getCPFileConfiguration();
        // Required here for every share name, though mountShare reads it only for network shares.
        if (fileConfig == null) {
            throw new Exception(
                    "Can not open archive preview for " + cameraID +
                            ". CP-FILE configuration is not available or null.");
        }
        // The camera's settings are the root child named by its ID.
        ConfigNode cameraConfig = root.getChild(cameraID);
        if (cameraConfig == null) {
            throw new Exception("Can not open archive preview for " + cameraID +
                    ". No such camera");
        }
        String shareName = (String) cameraConfig
                .getProperty("SHARE_NAME");
        String sharePath = (String) cameraConfig
                .getProperty("SHARE_PATH");
        if (shareName == null || sharePath == null) {
            throw new Exception("Can not open archive preview for " + cameraID
                    + ". Missing SHARE_NAME/SHARE_PATH");
        }

        // Mounted as CameraArchivePreview and held until close, independent of the per-snapshot
        // mounts made under CameraArchive.
        FSMount mount = mountShare(mountManager, fileConfig, shareName,
                "CameraArchivePreview");
        File sdRoot = mount.getLocalPath();
        File sharePathDir = new File(sdRoot, sharePath);
        if (!sharePathDir.exists())
            sharePathDir.mkdirs();
        // Preview state is recorded only after the checks and mount succeed, so any earlier throw
        // leaves the preview closed.
        previewMount = mount;
        previewFolder = sharePathDir;
        previewCameraID = cameraID;
        previewOpened = true;
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "Opened preview for " + previewCameraID
                    + ". Share [" + shareName + "] Folder " + previewFolder);
    }

    /**
     * The early return lets release and every configuration change call this whether or not a
     * preview is open. Unmount errors are swallowed and all preview fields reset, so a new open is
     * not refused afterwards.
     */
    public void closeCameraArchivePreview() {
        if (!previewOpened) {
            return;
        }
        synchronized(previewSync) {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "close camera archive preview");
            // Marking the item not ready makes the first step of the next session start at the
            // newest file.
            archiveItem.setReady(false);
            if (previewMount != null) {
                try {
                    previewMount.unmount();
                } catch (Exception e) {
                }
                previewMount = null;
            }
            previewFolder = null;
            previewCameraID = null;
            previewFiles = null;
            previewOpened = false;
        }
    }

    /**
     * Steps one file back in time and returns the shared item, or null when the folder holds no
     * files for the camera; from the oldest file it wraps to the newest.
     */
    public CameraArchiveItem getPrevArchiveItem() throws Exception {
        synchronized(previewSync) {
            if (!previewOpened) {
                throw new Exception("Archive preview is not opened!");
            }
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "prev archive");

            // The mount must still be attached; otherwise the step fails like an unopened preview.
            if (previewMount == null || !previewMount.isMounted()) {
                throw new Exception("Archive preview is not opened!");
            }

            // Cached list if still valid, else a fresh sorted listing.
            File[] snapshots = getCameraArchivePreviewFiles();
            if (snapshots.length == 0) {
                if (Logger.isDebugOn(LOG_LEVEL))
                    Logger.debug(LOG_LEVEL, "No files in " + previewFolder);
                return null;
            }

            // When the item is not ready, as after close, both directions begin at the newest
            // file.
            if (!archiveItem.isReady()) {
                initCameraArchiveItem(snapshots[snapshots.length - 1],
                        snapshots.length - 1);
                return archiveItem;
            }

            int fileIndex = archiveItem.getFileIndex();
            // A valid index means the listing is unchanged since the last step, so the neighbour
            // is found by arithmetic. Example: 5 files at index 0, prev wraps to index 4.
            if (fileIndex != -1) {
                // we have to find prev file in snapshots index
                --fileIndex;
                if (fileIndex < 0) {
                    fileIndex = snapshots.length - 1;
                }
                initCameraArchiveItem(snapshots[fileIndex], fileIndex);
                return archiveItem;
            }

            // we have no index. We have to find index by fileName
            String lastShownFileName = archiveItem.getFileName();

            // Files are sorted alphabetically
            // file name examples: cam2-2009-12-06-15-22-09.jpg

            String archiveFileName = null;
            boolean found = false;
            // An index of -1 comes from makeCameraArchive after a new snapshot, so the position is
            // recovered from the name last shown, which works even if trimming deleted that file.
            // The scan runs newest to oldest for the first earlier name. Example: files A, B, C, D
            // with C shown and new file E written: the scan passes E, D and C and picks B.
            for (int i = snapshots.length - 1; i >= 0; --i) {
                File snapshot = snapshots[i];
                archiveFileName = snapshot.getName();
                if (archiveFileName.compareTo(lastShownFileName) < 0) {
                    initCameraArchiveItem(snapshot, i);
                    found = true;
                    break;
                }
            }

            // No earlier name exists, so it wraps to the newest, matching the index path.
            if (!found) {
                initCameraArchiveItem(snapshots[snapshots.length - 1],
                        snapshots.length - 1);
            }
        }
        return archiveItem;
    }

    /**
     * Steps one file forward in time, wrapping from the newest to the oldest. When the item is not
     * ready the first step also returns the newest file, so a second next wraps to the oldest.
     */
    public CameraArchiveItem getNextArchiveItem() throws Exception {
        synchronized(previewSync) {
            if (!previewOpened) {
                throw new Exception("Archive preview is not opened!");
            }
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "next archive");

            if (previewMount == null || !previewMount.isMounted()) {
                throw new Exception("Archive preview is not opened!");
            }

            File[] snapshots = getCameraArchivePreviewFiles();
            if (snapshots.length == 0) {
                if (Logger.isDebugOn(LOG_LEVEL))
                    Logger.debug(LOG_LEVEL, "No files in " + previewFolder);
                return null;
            }

            if (!archiveItem.isReady()) {
                initCameraArchiveItem(snapshots[snapshots.length - 1],
                        snapshots.length - 1);
                return archiveItem;
            }

            int fileIndex = archiveItem.getFileIndex();
            if (fileIndex != -1) {
                // we have to find next file in snapshots index
                ++fileIndex;
                // Example: 5 files at index 4, next wraps to index 0.
                if (fileIndex >= snapshots.length) {
                    fileIndex = 0;
                }
                initCameraArchiveItem(snapshots[fileIndex], fileIndex);
                return archiveItem;
            }

            // we have no index. We have to find index by fileName
            String lastShownFileName = archiveItem.getFileName();

            // Files are sorted alphabetically
            // file name examples: cam2-2009-12-06-15-22-09.jpg

            String archiveFileName = null;
            boolean found = false;
            // Scans oldest first for the first name later than the last shown. Example: files A to
            // D with C shown and E newly written, next picks D.
            for (int i = 0; i < snapshots.length; ++i) {
                File snapshot = snapshots[i];
                archiveFileName = snapshot.getName();
                if (archiveFileName.compareTo(lastShownFileName) > 0) {
                    initCameraArchiveItem(snapshot, i);
                    found = true;
                    break;
                }
            }

            // Nothing is later than the last shown file, so it wraps to the oldest.
            if (!found) {
                initCameraArchiveItem(snapshots[0], 0);
            }
        }
        return archiveItem;
    }

    /**
     * The file is read before any field is set, so a read failure throws with the item still
     * describing the previous file. The timestamp comes from the file's modification time, not the
     * time in its name.
     */
    private void initCameraArchiveItem(File file, int fileIndex)
            throws Exception {
        String fileName = file.getName();
        long timestamp = file.lastModified();
        byte[] snapshot = readArchive(file);
        archiveItem.setCameraID(previewCameraID);
        archiveItem.setFileName(fileName);
        archiveItem.setSnapshot(snapshot);
        archiveItem.setTimestamp(timestamp);
        archiveItem.setReady(true);
        archiveItem.setFileIndex(fileIndex);

        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "preview archive: " + archiveItem);
        }
    }

    /**
     * One round, looking up the mount manager and CP-FILE configuration once for all cameras;
     * cameras without a configuration entry or with $ARCHIVE missing or false are skipped.
     */
    private void makeArchive() throws Exception {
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

        // Without CP-FILE configuration the round is skipped, SD and USB shares included.
        ConfigNode fileConfig = getCPFileConfiguration();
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
                // Catching per camera lets the rest of the round continue after one camera fails.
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
     * Status must be 0 and the capture succeed before any mount is made. The share is mounted for
     * this single file and unmounted in the outer finally, whatever happens inside.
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

        // Zero-padded fields at second resolution make the file names sort in time order, which
        // trimming and browsing rely on.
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
            // Local folder for mkdirs, listing and trimming; the write itself uses the mount and a
            // path relative to the share root.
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
                // Open or write failures are rethrown with the target path, skipping trimming and
                // the preview invalidation below.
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

            checkMaxSnapshots(sharePathDir, cameraID);
            // A new file, and any trimming, can shift positions in the browsed listing, so the
            // cache is dropped and the index set to -1; the next step rebuilds the list and finds
            // its place by file name.
            if (cameraID.equals(previewCameraID)) {
                previewFiles = null;
                archiveItem.setFileIndex(-1);
            }
        } finally {
            try {
                mount.unmount();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * SD and USB select local storage; other names must be children of the CP-FILE configuration,
     * which supplies NET_SHARE_PATH, NET_SHARE_USER and NET_SHARE_PWD for mountNetShare. Callers
     * own the returned mount and unmount it.
     */
    private FSMount mountShare(FSMountManager mountManager,
            ConfigNode fileConfig, String shareName, String app) throws Exception {
        FSMount mount;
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
        // Example: with maxSnapshots 1440, 1442 files give filesToDelete 2 and the two oldest
        // names go; 1440 files delete nothing.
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
                // Each of the first filesToDelete sorted files is tried once; a failed delete is
                // logged only, leaving the folder over the limit until the next write.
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

    private String[] listCameraArchiveFileNames(File folder,
            final String cameraID) {
        String[] snapshotsFiles = folder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {

                // The hyphen after the ID keeps cam1 from matching files of cam10.
                if (name.startsWith(cameraID + "-") && name.endsWith(".jpg")) {
                    return true;
                }
                return false;
            }
        });
        return snapshotsFiles;
    }

    private File[] readCameraArchiveFiles(File folder, String[] fileNames) {
        // Returns an empty array, never null, for null or empty input.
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
     * Lists and sorts at most once per cache lifetime; prev, next and the name search all depend
     * on this ascending order.
     */
    private File[] getCameraArchivePreviewFiles() {
        if (previewFiles != null) {
            return previewFiles;
        }

        String[] previewFileNames = listCameraArchiveFileNames(previewFolder,
                previewCameraID);
        Arrays.sort(previewFileNames);
        previewFiles = readCameraArchiveFiles(previewFolder, previewFileNames);
        return previewFiles;
    }

    /**
     * Any running thread is stopped and joined before the next starts; the daemon flag keeps the
     * new thread from holding the JVM open.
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
     * Clears the flag before notifying so the thread sees it on waking, then joins until any round
     * in progress finishes.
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

    /**
     * Null when no FirmwareHandler service is registered.
     */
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
     * Null when the ApplicationManager service or the CP-FILE application is absent.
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
     * Loads the entire file into one array sized from File.length().
     */
    private byte[] readArchive(File f) throws IOException {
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
            // Short reads are accumulated until the array is full; a -1 from read at end of stream
            // stops the loop early.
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
     * A missing property gives the default; a non-Integer value throws ClassCastException.
     */
    private int getInt(ConfigNode config, String property, int defaultValue) {
        int value = defaultValue;
        Object obj = config.getProperty(property);
        if (obj != null) {
            value = ((Integer) obj).intValue();
        }
        return value;
    }

    /**
     * A missing property gives the default; a non-Boolean value throws ClassCastException.
     */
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
