/*
 * Scales one requested image at a time on a worker thread through the firmware handler, and keeps
 * the latest request and its result for later lookup. scaleImage records the location, hands this
 * Runnable to Activator.exec, and then blocks until run signals that it has begun, unless run
 * already has. run asks the firmware for an 800 by 480 result, or reuses the path unchanged for
 * .bmp files. getScaledImage answers only while its argument matches the latest request. run holds
 * scalingMonitor for the whole job, so getScaledImage waits for it. threadStartMonitor and
 * waitToThreadStart carry the start handshake. The constructor sets the static instance that
 * getInstance returns, and dispose clears it.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

public class DownScalingProcessor implements Runnable {

    /**
     * Set by setFirmware and cleared by dispose; run checks it for null, so a disposed processor
     * skips the scale call.
     */
    private FirmwareHandler firmware;

    /**
     * Location of the most recent request; getScaledImage only answers for this exact value.
     */
    private String lastRequestedLocation = null;

    /**
     * Result of the last job: the firmware's returned path, the request itself for BMP, or null
     * while pending, after a failure or after stopScalling.
     */
    private String lastScaledLocation = null;

    /**
     * True only while run holds scalingMonitor, from just after the start handshake to the end of
     * the job.
     */
    private boolean scaling = false;

    private Object scalingMonitor = new Object();

    private Object threadStartMonitor = new Object();

    /**
     * Set by scaleImage before the thread starts, and cleared under threadStartMonitor by run or
     * stopScalling. If the worker clears it first, scaleImage skips its wait, so the notify cannot
     * be missed.
     */
    private boolean waitToThreadStart = false;

    /**
     * Counts failed jobs so only the first failure is logged unless screen saver debugging is on.
     * resetErrorCounter restarts the count.
     */
    private int errorCounter;

    private static DownScalingProcessor staticInstance;

    /**
     * don't touch this!! use only for package designation
     */
    protected DownScalingProcessor(Activator activator) {
        // A null Activator is rejected. Otherwise this object becomes the value getInstance
        // returns, replacing any earlier instance.
        if (activator == null) {
            throw new IllegalArgumentException(
                    "you should not instantiate this class from here, "
                            + "use static method getInstance()");
        } else {
            staticInstance = this;
        }
    }

    public static DownScalingProcessor getInstance() {
        // Null before any construction and after dispose.
        return staticInstance;
    }

    /**
     * don't touch this!! use only for package designation
     */
    protected void dispose() {
        staticInstance = null;
        // stopScalling runs before firmware is cleared, so its cancel call still reaches the
        // firmware.
        stopScalling();
        firmware = null;
    }

    /**
     * don't touch this!! use only for package designation
     */
    protected void setFirmware(FirmwareHandler firmware) {
        this.firmware = firmware;
    }

    /**
     * Clears both locations so getScaledImage throws for any location afterwards, and wakes a
     * caller waiting in scaleImage. It then calls firmware.scaleImage with null and a 0 by 0 size.
     * Any Throwable from these steps is swallowed, including a null firmware.
     */
    public void stopScalling() {
        if (LoggerEx.isScreenSaverDebugOn()) {
            LoggerEx.debugScreenSaver("Cancel scaling image from "
                    + lastRequestedLocation);
        }

        try {
            lastScaledLocation = null;
            lastRequestedLocation = null;

            synchronized (threadStartMonitor) {
                waitToThreadStart = false;
                threadStartMonitor.notify();
            }

            firmware.scaleImage(null, 0, 0);
        } catch (Throwable t) {
            // ignore
        }
    }

    public void run() {
        synchronized (scalingMonitor) {
            if (LoggerEx.isScreenSaverDebugOn()) {
                LoggerEx.debugScreenSaver("Scaling thread started");
            }

            // Releases the caller of scaleImage only once this thread holds scalingMonitor, so a
            // getScaledImage call made after scaleImage returns waits until this job ends.
            synchronized (threadStartMonitor) {
                waitToThreadStart = false;
                threadStartMonitor.notify();
            }

            scaling = true;
            try {
                // isBMP reads the current request. A null request throws here; the catch below
                // counts it as a failure.
                if (isBMP(lastRequestedLocation)) {
                    if (LoggerEx.isScreenSaverDebugOn()) {
                        LoggerEx.debugScreenSaver("Skip scaling for BMP image "
                                + lastRequestedLocation);
                    }
                    lastScaledLocation = lastRequestedLocation;
                } else {
                    if (LoggerEx.isScreenSaverDebugOn()) {
                        LoggerEx.debugScreenSaver("start scaling image from "
                                + lastRequestedLocation);
                    }
                    long t1 = System.currentTimeMillis();

                    // When the system property bje.cp.scaling.debug is "true", the job sleeps 2 s
                    // before scaling.
                    if (Boolean.getBoolean("bje.cp.scaling.debug")) {
                        Thread.sleep(2000);
                    }
                    
                    if (firmware != null) {
                        // The path the firmware returns becomes the answer getScaledImage gives
                        // for this request.
                        lastScaledLocation =
                                firmware.scaleImage(lastRequestedLocation,
                                        800, 480);
                        long t2 = System.currentTimeMillis();
                        
                        if (LoggerEx.isScreenSaverDebugOn()) {
                            LoggerEx.debugScreenSaver("Successfully scaled image for "
                                    + (t2 - t1) + " ms from " + lastRequestedLocation +
                                    " to " + lastScaledLocation);
                        }
                    } else {
                        // the processor has been disposed, do not do anything
                        if (LoggerEx.isScreenSaverDebugOn()) {
                            LoggerEx.debugScreenSaver("Scaler disposed, interupt scalling image " + lastRequestedLocation);
                        }
                    }
                }
            } catch (Throwable e) {
                errorCounter++;
                // Example: with debugging off, three failures in a row log only the first; after
                // resetErrorCounter, the next failure is logged again.
                if (errorCounter == 1 || LoggerEx.isScreenSaverDebugOn()) {
                    String errorMessage = "Problem with scaling image from "
                            + lastRequestedLocation;
                    LoggerEx.error(errorMessage, e);
                }
                // A failed job leaves no result, so getScaledImage throws for this location.
                lastScaledLocation = null;
            }
            scaling = false;
        }

        if (LoggerEx.isScreenSaverDebugOn()) {
            LoggerEx.debugScreenSaver("Scaling thread finished");
        }
    }

    public void scaleImage(String location) {
        
        if (LoggerEx.isScreenSaverDebugOn()) {
            LoggerEx.debugScreenSaver("Request to scale " + location);
        }
        
        synchronized (scalingMonitor) {
            if (scaling) {
                stopScalling();
            }
            lastScaledLocation = null;
            lastRequestedLocation = location;
            // Set before the worker is started, so a worker that starts at once can clear it; the
            // check below then skips the wait.
            waitToThreadStart = true;
        }

        // exec the scaling of the image into a different thread
        Activator.exec(
                this,
                1,
                 "Image Downscaler for " + location);
        
        synchronized (threadStartMonitor) {
            if (waitToThreadStart) {
                try {
                    if (LoggerEx.isScreenSaverDebugOn()) {
                        LoggerEx.debugScreenSaver("Wait scaling thread to start");
                    }

                    // Waits with no timeout; only run and stopScalling notify this monitor. On
                    // interruption, the stack trace is printed and the method returns.
                    threadStartMonitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (LoggerEx.isScreenSaverDebugOn()) {
                    LoggerEx.debugScreenSaver("Scaling thread already started");
                }
            }
        }
    }

    /**
     * Blocks while a job holds scalingMonitor. Throws RuntimeException if location is not the
     * latest request or the result is null; location must not be null.
     */
    public String getScaledImage(String location) {
        synchronized(scalingMonitor) {
            if (location.equals(lastRequestedLocation)) {

                String result = lastScaledLocation;
                if (result == null) {
                    throw new RuntimeException("Null scaled image for " + location);
                }

                if (LoggerEx.isScreenSaverDebugOn()) {
                    LoggerEx.debugScreenSaver("Return downscaled " + result +
                            " for " + location);
                }

                return result;
            } else {
                throw new RuntimeException("No scaled image yet for " + location);
            }
        }
    }

    private boolean isBMP(String location) {
        // Takes the text after the last dot, case-insensitively: "a/B.BMP" yields "bmp" and true,
        // while "a/b" with no dot yields false.
        int i = location.lastIndexOf('.');
        if (i != -1) {
            String ext = location.substring(i + 1).toLowerCase();
            if (ext.equals("bmp")) {
                return true;
            }
        }
        return false;
    }
    
    public void resetErrorCounter() {
        this.errorCounter = 0;
    }
}
