/*
 * Manages touch-screen calibration by writing bounds into four device range files and keeping the
 * accepted bounds on error-memory storage as one line "xmin xmax ymin ymax". enterCalibrationMode
 * first checks that the storage is writable, then writes fixed bounds and writes "1" to the
 * calibration flag file. acceptCalibrationSettings writes "0", reads the four range files back,
 * validates them and saves them through a temp file and a rename. cancelCalibrationSettings writes
 * "0", reloads the saved line (or falls back to defaults and saves those) and writes the result
 * back to the range files. loadCalibration checks the storage and then runs the cancel path.
 */
package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.firmware.CalibrationManager;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CalibrationManagerImpl implements CalibrationManager {

    /**
     * When true, every public operation returns before touching any file, so the object can run
     * where the device files do not exist.
     */
    private boolean isDummy;

    /**
     * Limits used by checkCalibrationData: each of the four values must lie in 0..1000, and each
     * max-minus-min span in 300..1000.
     */
    private static final int CAL_VALUE_MIN = 0;
    private static final int CAL_VALUE_MAX = 1000;
    private static final int CAL_DELTA_MIN = 300;
    private static final int CAL_DELTA_MAX = 1000;

    // default values, are not changed!
    private final String DEF_XMIN = "57";
    /**
     * These defaults pass checkCalibrationData: 57..956 gives a span of 899 and 38..978 gives 940,
     * both within 300..1000.
     */
    private final String DEF_YMIN = "38";
    private final String DEF_XMAX = "956";
    private final String DEF_YMAX = "978";


    /**
     * Saved line; it is written to the .tmp path first and then renamed over this one, so the
     * stored file is replaced only by a fully written one.
     */
    private static final String CAL_DATA = Activator.rootPath("/mnt/errormem/ts-calibration.conf");
    private static final String CAL_DATA_TMP = Activator.rootPath("/mnt/errormem/ts-calibration.tmp");

    /**
     * Receives "1" on entering calibration mode and "0" on accepting or cancelling; the four files
     * below hold the bounds as decimal text.
     */
    private static final String CAL_FILE = Activator.rootPath("/dev/atmel_demuxer/touch_calibrate");
    private static final String XMIN_FILE = Activator.rootPath("/dev/atmel_demuxer/touch_x_min");
    private static final String YMIN_FILE = Activator.rootPath("/dev/atmel_demuxer/touch_y_min");
    private static final String XMAX_FILE = Activator.rootPath("/dev/atmel_demuxer/touch_x_max");
    private static final String YMAX_FILE = Activator.rootPath("/dev/atmel_demuxer/touch_y_max");
    /**
     * loadCalibration needs this link to exist and the .empty marker to be absent before it
     * touches stored data.
     */
    private static final String ERRORMEM_LINK = Activator.rootPath("/dev/disk/errormem-part1");
    private static final String ERRORMEM_UNMOUNTED = Activator.rootPath("/mnt/errormem/.empty");


    /**
     * Level passed to every Logger call in this class.
     */
    private static int level = 8;

    /**
     * Run by syncFS after the saved line is renamed into place, so it reaches the disk.
     */
    private static final String[] SYNC_CMD = {
        "sync",
    };


    public CalibrationManagerImpl(boolean dummy) {
        isDummy = dummy;
    }

    public void loadCalibration() throws IOException{
        if(isDummy) return;
        if(Logger.isDebugOn(level)){
            // Read only when debug is on; if it fails, its IOException propagates and the storage
            // checks below never run.
            String uptime = readTextFromFile("/proc/uptime");
            Logger.debug(level , "loadCalibration() called. uptime = " + uptime);
        }
        if(!(new File(ERRORMEM_LINK).exists())){
            Logger.error(level , "loadCalibration() Error memory storage ("+ERRORMEM_LINK+") not available!");
            throw new IOException("Error memory storage not available!");
        }
        if(new File(ERRORMEM_UNMOUNTED).exists()){
            Logger.error(level , "loadCalibration() Error memory not mounted ("+ERRORMEM_UNMOUNTED+" exists)");
            throw new IOException("Error memory storage not mounted!");
        }
        // Reusing the cancel path applies the saved bounds, or the defaults if none are valid, and
        // leaves calibration mode off.
        cancelCalibrationSettings();
    }

    /**
     * Splits on the first three spaces, so "57 956 38 978" gives x1=57, x2=956, y1=38, y2=978; the
     * last field is everything after the third space. Missing spaces (indexOf gives -1), extra
     * spaces, non-numbers and null all throw inside the try and yield false.
     */
    private boolean checkCalibrationData(String calibrationData){
        try{
            // parse arguments
            int ind1 = calibrationData.indexOf(' ');
            int ind2 = calibrationData.indexOf(' ', ind1+1);
            int ind3 = calibrationData.indexOf(' ', ind2+1);
            String x1 = calibrationData.substring(0 , ind1);
            String x2 = calibrationData.substring(ind1+1 , ind2);
            String y1 = calibrationData.substring(ind2+1 , ind3);
            String y2 = calibrationData.substring(ind3+1);
            int _x1 = Integer.parseInt(x1);
            int _x2 = Integer.parseInt(x2);
            int _y1 = Integer.parseInt(y1);
            int _y2 = Integer.parseInt(y2);

            // Swapped or too-close bounds fail here: for example 100 and 350 give dx=250, which is
            // below 300.
            int _dx = _x2 - _x1; // difference between min and max
            int _dy = _y2 - _y1;

            // sanity check of calibration parameters
            if((_x1 < CAL_VALUE_MIN) || (_x1 > CAL_VALUE_MAX)
                    ||(_x2 < CAL_VALUE_MIN) || (_x2 > CAL_VALUE_MAX)
                    ||(_y1 < CAL_VALUE_MIN) || (_y1 > CAL_VALUE_MAX)
                    ||(_y2 < CAL_VALUE_MIN) || (_y2 > CAL_VALUE_MAX)
                    ||(_dx < CAL_DELTA_MIN) || (_dx > CAL_DELTA_MAX)
                    ||(_dy < CAL_DELTA_MIN) || (_dy > CAL_DELTA_MAX)){
                // A fresh Throwable is logged so the log shows which caller supplied the bad
                // values.
                Logger.error(level , "Sanity check for calibration values failed!" , new Throwable());

                return false;
            }

        }catch(Throwable t){
            Logger.error(level , "Parsing calibration data '"+calibrationData+"' failed!" , t );

            return false;
        }
        return true;
    }

    public void acceptCalibrationSettings() throws IOException{
        if(Logger.isDebugOn(level)) Logger.debug(level , "acceptCalibrationSettings() called");

        if(isDummy) return;
        // End Calibration mode
        writeTextToFile("0", CAL_FILE);
        if(Logger.isDebugOn(level)) Logger.debug(level , "acceptCalibrationSettings() disabled Calibration mode");

        // get current calibration values
        String calibration =
              readTextFromFile(XMIN_FILE) + ' '
            + readTextFromFile(XMAX_FILE) + ' '
            + readTextFromFile(YMIN_FILE) + ' '
            + readTextFromFile(YMAX_FILE);

        if(Logger.isDebugOn(level)) Logger.debug(level , "acceptCalibrationSettings() current calibration = [" + calibration+"]" );

        // An invalid reading throws before anything is written, so the previously saved line stays
        // in place.
        if(!checkCalibrationData(calibration)){
            throw new IllegalStateException("Calibration data is invalid!");
        }


        writeTextToFile(calibration , CAL_DATA_TMP);
        File newCalibration = new File(CAL_DATA_TMP);
        // The rename result is only logged; if it is false, the line stays in the .tmp file, which
        // the next cancelCalibrationSettings deletes.
        boolean renamed = newCalibration.renameTo(new File(CAL_DATA));
        if(Logger.isDebugOn(level)) Logger.debug(level , "acceptCalibrationSettings() mv "+CAL_DATA_TMP+" "+CAL_DATA+" -> " + renamed);

        syncFS();

        Logger.info(level,"Calibration [" + calibration + "] accepted!");
    }


    /**
     * Used both as the user's cancel and, through loadCalibration, to apply stored bounds; any
     * IOException from writing the range files propagates.
     */
    public void cancelCalibrationSettings() throws IOException{
        if(Logger.isDebugOn(level)) Logger.debug(level , "cancelCalibrationSettings() called");

        if(isDummy) return;
        // End Calibration mode
        writeTextToFile("0", CAL_FILE);
        if(Logger.isDebugOn(level)) Logger.debug(level , "cancelCalibrationSettings() disabled Calibration mode");

        // set default calibration values

        String x1 = DEF_XMIN;
        String y1 = DEF_YMIN;
        String x2 = DEF_XMAX;
        String y2 = DEF_YMAX;

        String calibrationData = null;

        File oldCal = new File(CAL_DATA);
        File tmpCalibration = new File(CAL_DATA_TMP);

        // remove TMP file
        if(tmpCalibration.exists()){
            // Drops a leftover temp file, such as the empty one that enterCalibrationMode created;
            // the delete result is ignored.
            tmpCalibration.delete();
        }


        // check old calibration file existence and sanity
        if(oldCal.exists()){
            try{
                // A read failure is logged and falls back to the defaults instead of propagating.
                calibrationData = readTextFromFile(CAL_DATA);
                if(!checkCalibrationData(calibrationData)){
                    calibrationData = null;
                }
            }catch(IOException ex){
                Logger.error(level , "cancelCalibrationSettings() reading old calibration data failed!", ex);
                calibrationData = null;
            }
        }



        // parse old calibration data
        if(calibrationData != null) try{
            // parse arguments
            int ind1 = calibrationData.indexOf(' ');
            int ind2 = calibrationData.indexOf(' ', ind1+1);
            int ind3 = calibrationData.indexOf(' ', ind2+1);
            x1 = calibrationData.substring(0 , ind1);
            x2 = calibrationData.substring(ind1+1 , ind2);
            y1 = calibrationData.substring(ind2+1 , ind3);
            y2 = calibrationData.substring(ind3+1);

            if(Logger.isDebugOn(level)) Logger.debug(level , "cancelCalibrationSettings() parsed data: [" + x1 + ' ' + x2 + ' ' + y1 + ' ' + y2 + ']');

        }catch(Exception e){
            Logger.error(level , "cancelCalibrationSettings() Error parsing calibration!" , e );
            calibrationData = null;
        }


        // to do when calibration data is null
        if(calibrationData == null){
            if(!oldCal.exists()){
                Logger.error(level , "cancelCalibrationSettings() Calibration file '"+CAL_DATA+"' is missing!" , null) ;
            }else{
                Logger.error(level , "cancelCalibrationSettings() Calibration file '"+CAL_DATA+"' was invalid!" , null) ;
            }
            x1 = DEF_XMIN;
            y1 = DEF_YMIN;
            x2 = DEF_XMAX;
            y2 = DEF_YMAX;


            try{
                calibrationData = x1 + ' ' + x2 + ' ' + y1 +' ' + y2;

                Logger.info(level , "cancelCalibrationSettings() Generating default calibration ["+calibrationData+"]");


                if(!checkCalibrationData(calibrationData)){
                    throw new IllegalStateException("Old Calibration [" + calibrationData + "] is invalid!");
                }

                // The temp file was deleted above, so this creates it fresh before it is moved
                // over the saved file.
                writeTextToFile(calibrationData , CAL_DATA_TMP);
                boolean renamed = tmpCalibration.renameTo(oldCal);
                if(Logger.isDebugOn(level)) Logger.debug(level , "cancelCalibrationSettings() mv "+tmpCalibration.getAbsolutePath()+" "+oldCal.getAbsolutePath()+" -> " + renamed);
                syncFS();
            }catch(IOException ex){
                Logger.error(level , "cancelCalibrationSettings() saving default calibration [" + calibrationData + "] failed!" , ex);
            }
        }
        // set action area
        writeTextToFile(x1, XMIN_FILE);
        writeTextToFile(x2, XMAX_FILE);
        writeTextToFile(y1, YMIN_FILE);
        writeTextToFile(y2, YMAX_FILE);


    }


    /**
     * The storage probe comes first, so an unwritable store fails with IOException before any
     * device file changes; the bounds are written before the flag is set to "1".
     */
    public void enterCalibrationMode() throws IOException{
        if(Logger.isDebugOn(level)) Logger.debug(level , "enterCalibrationMode() called");

        if(isDummy) return;
        // check errormem status -> if calibration file can not be written raise exception!

        try{
           // Creates or empties the temp file; the empty file remains until accept overwrites it
           // or cancel deletes it.
           FileOutputStream os = new FileOutputStream(CAL_DATA_TMP);
           os.close();
        }catch(Exception ex){
            Logger.error(level , "enterCalibrationMode() problem writing temp file: " + CAL_DATA_TMP , ex);
            throw new IOException("Problem with calibration storage!");
        }


        // set "calibration" action area
        writeTextToFile("350", XMIN_FILE); writeTextToFile("450", XMAX_FILE); writeTextToFile("200", YMIN_FILE); writeTextToFile("240", YMAX_FILE);

        // init calibration mode
        writeTextToFile("1", CAL_FILE);
        if(Logger.isDebugOn(level)) Logger.debug(level , "enterCalibrationMode() enabled Calibration mode");
    }


    /**
     * Replaces the file's contents with the string's bytes in the platform default charset, with
     * no newline. fos is set to null after a successful close, so the catch block closes only a
     * stream that is still open before it rethrows.
     */
    private void writeTextToFile(String s , String file) throws IOException{
        FileOutputStream fos = null;
        try{
            byte[] data = s.getBytes();
            if(Logger.isDebugOn(level)) Logger.debug(level , "writeTextToFile('"+s+"', "+file+")" , null);
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            fos = null;
        }catch(IOException ex){
            Logger.error(level , "writeTextToFile('"+s+"', "+file+") failed!" , ex);
            if(fos != null) try{ fos.close(); }catch(Exception e){}
            throw ex;
        }
    }

    /**
     * Returns only the first line, without its terminator, or null for an empty file; the caught
     * exception is rethrown after the reader is closed.
     */
    private String readTextFromFile(String file) throws IOException{

        BufferedReader in = null;
        try{
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String s = in.readLine();
            if(Logger.isDebugOn(level)) Logger.debug(level , "readTextFromFile("+file+") -> " + s , null);
            in.close();
            in = null;
            return s;
        }catch(IOException ex){
            Logger.error(level , "readTextFromFile("+file+") failed!" , ex);
            if(in != null) try{ in.close(); }catch(Exception e){}
            throw ex;
        }
    }



    /**
     * Runs the sync command and waits for it; any Throwable is logged and swallowed, so callers
     * never fail because of syncing.
     */
    private void syncFS(){
        try{
            TerminalMonitoredProcess sync  = new TerminalMonitoredProcess(SYNC_CMD, 1000L, false, null);
            sync.waitFor();
            if(Logger.isDebugOn(level)) Logger.debug(level,"syncFS () finished" , null);
        }catch(Throwable t){
            Logger.error(level , "Exception while sync-ing FS." , t);
        }
    }


}
