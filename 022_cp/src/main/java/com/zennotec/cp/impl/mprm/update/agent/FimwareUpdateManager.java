/*
 * Downloads a firmware image from a URL to a file whose directory and name come from system
 * properties, then passes its absolute path to the registered FirmwareHandler service to install.
 * The handler is looked up before downloading, so a missing service fails without network traffic,
 * and it is released in finally however the update ends. downloadImage and updateFirmware each
 * build the path from the same two properties, so they always agree.
 */
package com.zennotec.cp.impl.mprm.update.agent;

import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class FimwareUpdateManager {

    /**
     * Read once at class load from the mprm.update.buffer system property; 2048 bytes per read
     * when unset.
     */
    private static final int BUFFER_SIZE =  Integer.getInteger("mprm.update.buffer", 2048);
    /**
     * Key of the system property naming the storage directory, not the path itself; unset means
     * the current directory.
     */
    private static final String OS_IMAGE_UPDATE_PATH = "mbs.storage.root";
    private static final String DEFAULT_MBS_ROOT = ".";
    private static final String IMAGE_FILE = "os.image.update.filename";

    private final BundleContext bc;

    public FimwareUpdateManager(BundleContext bc) {
        this.bc = bc;
    }

    public void updateFirmware(String url) throws Exception {
        Logger.debug("updateFirmware: "+url);
        ServiceReference ref = bc.getServiceReference(FirmwareHandler.class.getName());

        if (ref == null){
            throw new Exception("FirmwareHandler service reference not found");
        }

        FirmwareHandler fh = (FirmwareHandler) bc.getService(ref);
        if (fh == null) {
            throw new Exception("FirmwareHandler service not found");
        }
        try {

            Logger.debug("download image...");
            downloadImage(url);
            Logger.debug("download image successful");
            // With neither property set this is ./imageFile, the name downloadImage renamed the
            // .tmp file to.
            File f  = new File(System.getProperty(OS_IMAGE_UPDATE_PATH, DEFAULT_MBS_ROOT), System.getProperty(IMAGE_FILE, "imageFile"));

            Logger.debug("update image...");
            Logger.debug("file path: "+f.getAbsolutePath());
            int res = fh.updateOSImage(f.getAbsolutePath());
            Logger.debug("update image completed");

            // A nonzero result counts as failure: the image is deleted and the code reaches the
            // caller in the exception.
            if(res != 0){
                boolean deleted = f.delete();
                Logger.error("Firmware update finished with code: " + res + ". File deleted");
                Logger.info("File " + (deleted ? "deleted" : "could not be deleted"));
                throw new Exception("Firmware update finished with code: " + res);
            }
        } finally {
            bc.ungetService(ref);
        }

    }

    private void downloadImage(String urlString) throws Exception {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;

        File f = null;

        String dir = System.getProperty(OS_IMAGE_UPDATE_PATH, DEFAULT_MBS_ROOT);
        String filename = System.getProperty(IMAGE_FILE, "imageFile");

        f = new File(dir, filename);

        // Removing the previous image first means a failed download leaves no stale image under
        // the final name.
        if (f.exists() && f.isFile()) {
            f.delete();
            
            Logger.info("Previous linux image found and deleted");
        }

        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            bis = new BufferedInputStream(conn.getInputStream());
            // Writing to filename.tmp keeps the final name absent until the whole stream has been
            // read.
            f  = new File(dir, filename + ".tmp");
            bos = new BufferedOutputStream(new FileOutputStream(f));

            byte[] buff = new byte[BUFFER_SIZE];
            int len;
            while ((len = bis.read(buff, 0, BUFFER_SIZE)) != -1){
                bos.write(buff, 0, len);
            }
            bos.flush();
        } catch (Exception e) {
            Logger.error("Download from " + urlString + " failed", e);
            // Once the .tmp file exists it is deleted here, so the rename in finally finds nothing
            // and is skipped.
            if(f != null && f.exists()){
                boolean deleted = f.delete();
                Logger.info("File " + (deleted ? "deleted" : "could not be deleted"));
            }
            throw e;
        } finally {
            if (bos != null){
                try {bos.close();} catch (Exception e) {}
            }
            if (bis != null){
                try {bis.close();} catch (Exception e) {}
            }
            // move the finished temporary download to the final image name
            if (f.exists() && f.isFile()) {
                if (!f.renameTo(new File(dir, filename))) {
                    throw new Exception("Could not rename " + f.getAbsolutePath() + " to " + filename);
                }
            }

        }

    }
}
