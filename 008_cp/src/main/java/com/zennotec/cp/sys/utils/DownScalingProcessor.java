/*
 * Scales one image at a time on a background thread and lets a caller wait for the result.
 * scaleImage records the request, starts run through the thread pool manager or a plain thread,
 * and blocks until the worker signals on threadStartMonitor. getScaledImage then waits on
 * scalingResult until run publishes lastScaledLocation, a missing file raises an exception, or
 * SCALE_TIMEOUT passes. scalingMonitor keeps request setup apart from a running worker, and the
 * last constructed instance is shared through getInstance. setFirmware must come before scaling,
 * since the firmware handler does the real work.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.firmware.ImageScalingStrategy;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

public class DownScalingProcessor implements Runnable {
    
    /**
     * Milliseconds a run may take before getScaledImage gives up; read once from a system
     * property, default 16000.
     */
    public static final int SCALE_TIMEOUT = Integer.getInteger("bje.cp.sys.downscaler.timeout",16000).intValue();

    private FirmwareHandler firmware;
    /**
     * Source path of the current request; run scales it, and getScaledImage compares the caller's
     * location with it.
     */
    private String lastRequestedLocation = null;
    
    /**
     * Path from the firmware for the last finished run; null while scaling, after failure or after
     * stopScalling.
     */
    private String lastScaledLocation = null;
    private boolean scaling = false;
    /**
     * Set when the request had no location or its file was missing; it stays set until the next
     * run starts.
     */
    private boolean sharingError = false;
    /**
     * Held by run for its whole duration and by scaleImage while it sets up a request.
     */
    private Object scalingMonitor = new Object();
    /**
     * Carries the worker's start signal back to scaleImage.
     */
    private Object threadStartMonitor = new Object();
    /**
     * Lock for the result fields; run notifies on it when done and getScaledImage waits on it.
     */
    private Object scalingResult = new Object();
    private boolean waitToThreadStart = false;
    /**
     * Count of failed runs; only the first failure is logged unless debug level 10 is on.
     */
    private int errorCounter;
    private int width,height;
    private ImageScalingStrategy imageScalingStrategy;
    
    /**
     * Tick when the current run began, 0 when none runs; scaleImage refuses requests while it is
     * non-zero.
     */
    private long lastScaleStarted = 0;
    
    private static DownScalingProcessor staticInstance;

    /**
     * Each new instance replaces the one returned by getInstance.
     */
    protected DownScalingProcessor() {
        super();
        // this is a singleton
        DownScalingProcessor.staticInstance = this;
    }

    public static DownScalingProcessor getInstance() {
        return DownScalingProcessor.staticInstance;
    }

    /**
     * Clears the shared instance, asks the firmware to cancel, then drops the handler.
     */
    protected void dispose() {
        DownScalingProcessor.staticInstance = null;
        this.stopScalling();
        firmware = null;
    }

    protected void setFirmware(FirmwareHandler firmware) {
        this.firmware = firmware;
    }
    
    /**
     * Clears both locations, wakes a caller waiting in scaleImage, and asks the firmware to cancel
     * with a null location and zero size. It leaves scaling and lastScaleStarted unchanged.
     */
    public void stopScalling(){
        if (SysLibLog.isDebugOn(10))
            SysLibLog.debug("SYS_LIB", 10, "[stopScalling] Cancel scaling image from " + lastRequestedLocation);
        try {
            lastScaledLocation = null;
            lastRequestedLocation = null;
            synchronized(threadStartMonitor) {
                waitToThreadStart = false;
                threadStartMonitor.notify();
            }
            firmware.scaleImage(null, 0, 0);
        }catch(Throwable t) {
            if (SysLibLog.isDebugOn(10))
                SysLibLog.error("SYS_LIB", 10, "[stopScalling] Error cancelling scaling image from " + lastRequestedLocation, t);
        }
    }
    
    public void run() {
        synchronized(scalingMonitor) {

            if (SysLibLog.isDebugOn(10))
                SysLibLog.debug("SYS_LIB", 10, "[run] Scaling thread started. lastScaleStarted=" + lastScaleStarted);
                
            // Start state is written under the result lock so getScaledImage never sees it half
            // set.
            synchronized(scalingResult) {
                lastScaleStarted = Time.getTick();
                scaling = true;
                sharingError = false;
                lastScaledLocation = null;
            }
            
            String result = null;
            
            // Lets scaleImage return; it waits for this signal before returning true.
            synchronized(threadStartMonitor) {
                waitToThreadStart = false;
                threadStartMonitor.notify();
            }
            
            try {
                if (SysLibLog.isDebugOn(10))
                    SysLibLog.debug("SYS_LIB", 10, "[run] start scaling image from " + lastRequestedLocation);
                    
                long t1 = Time.getTick();
                // A debug property adds a 2 s delay before the work.
                if (Boolean.getBoolean("bje.cp.scaling.debug"))
                    Thread.sleep(2000);
                
                // A null location, e.g. after stopScalling, or a missing file is reported as a
                // share error, not as a scaling failure.
                if (lastRequestedLocation == null) {
                    sharingError = true;
                } else if (!firmware.fileExists(lastRequestedLocation)) {
                    sharingError  = true;
                    SysLibLog.error("SYS_LIB", 10, "File " + lastRequestedLocation + " not found. Generating net share error.", null);
                } else if (firmware != null) {
                    result = firmware.scaleImage(lastRequestedLocation, width, height, imageScalingStrategy);
                    long t2 = Time.getTick();
                    if (SysLibLog.isDebugOn(10))
                        SysLibLog.debug("SYS_LIB", 10, "[run] " + (result != null ? "Successfully scaled" : "Failed to scale") + " image for " + (t2-t1) + " ms from "+lastRequestedLocation+ " to "+result);
                } else {
                    if (SysLibLog.isDebugOn(10))
                        SysLibLog.debug("SYS_LIB", 10, "[run] Scaler disposed, interupt scalling image " + lastRequestedLocation);
                }
            } catch (Throwable e) {
                // Failures give a null result, which getScaledImage treats as no result.
                errorCounter ++;
                if (errorCounter == 1 || SysLibLog.isDebugOn(10)) {
                    String errorMessage = "[run] Scaling image from " + lastRequestedLocation + " caused an exception!";
                    SysLibLog.error("SYS_LIB", 10, errorMessage, e);
                }
                lastScaledLocation = null;
                result = null;
            } finally {
                // Runs on every exit: publishes the outcome, wakes every waiting getScaledImage,
                // and zeroes lastScaleStarted so new requests are accepted.
                synchronized(scalingResult) {
                    scaling = false;
                    lastScaledLocation = result;
                    lastScaleStarted = 0;
                    scalingResult.notifyAll();
                    if (SysLibLog.isDebugOn(10))
                        SysLibLog.debug("SYS_LIB", 10, "[run] notify scalingResult -> " + lastScaledLocation + ", lastScaleStarted=" + lastScaleStarted);
                }
            }
        }
        if (SysLibLog.isDebugOn(10))
            SysLibLog.debug("SYS_LIB", 10, "[run] Scaling thread finished -> " + lastScaledLocation+"\n\n");
    }
    
    public boolean scaleImage(String location, int width, int height){
        return scaleImage(location, width, height, null);
    }

    public boolean scaleImage(String location, int width, int height, ImageScalingStrategy scalingStrategy) {
        if (SysLibLog.isDebugOn(10))
            SysLibLog.debug("SYS_LIB", 10, "[scaleImage] Request to scale " + location + ", lastScaleStarted=" + lastScaleStarted);
        // A run still in progress, e.g. one blocked on an unreachable mount, makes this request
        // fail with false.
        if (lastScaleStarted > 0) {
            long ts = Time.getTick() - lastScaleStarted;
            SysLibLog.debug("SYS_LIB", 10, "[scaleImage] Last scaling operation still not finished for " + ts + " ms. Possible mount problem : " +  location, new Throwable("Called from:"));
            return false;
        }
        // Blocks until any running worker releases scalingMonitor.
        synchronized(scalingMonitor) {
            if (scaling) {
                this.stopScalling();
            }
            lastScaledLocation = null;
            lastRequestedLocation = location;
            // Set before the worker starts so the wait below can tell whether its signal already
            // came.
            waitToThreadStart = true;
            this.width = width;
            this.height = height;
            this.imageScalingStrategy = scalingStrategy;
        }
        execute(this, Thread.MIN_PRIORITY, "Image Downscaler for " + location);
        // If the worker already cleared the flag, no wait is needed; otherwise this waits for its
        // notify, with no timeout.
        synchronized(threadStartMonitor) {
            if (waitToThreadStart) {
                try {
                    if (SysLibLog.isDebugOn(10))
                        SysLibLog.debug("SYS_LIB", 10, "[scaleImage] Wait scaling thread to start");
                    threadStartMonitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (SysLibLog.isDebugOn(10))
                    SysLibLog.debug("SYS_LIB", 10, "[scaleImage] Scaling thread already started");
            }
        }
        // true only means the worker started; the outcome comes from getScaledImage.
        return true;
    }
    
    /**
     * Uses the thread pool manager when present, otherwise a new thread with the given priority.
     */
    private void execute(Runnable run, int priority, String name) {
        ThreadPoolManager threadPoolManager = Activator.getThreadPoolManager();
        if(threadPoolManager != null) {
            threadPoolManager.execute(run, priority, name);
        } else {
            Thread thread = new Thread(run, name);
            thread.setPriority(priority);
            thread.start();
        }
    }
    
    /**
     * Waits in 1 s slices while scaling runs with no result. A share error throws, and so does a
     * run older than SCALE_TIMEOUT, after cancelling it. The result is returned only if location
     * matches the current request; otherwise, or after an interrupted wait, null.
     */
    public String getScaledImage(String location) {
        if (SysLibLog.isDebugOn(10))
            SysLibLog.debug("SYS_LIB", 10, "[getScaledImage] location="+location+", lastScaledLocation=" + lastScaledLocation+", lastScaleStarted="+lastScaleStarted);
        long ts = Time.getTick();
        // Takes a result already finished before the call; with no run active the loop is skipped
        // and this value is used.
        String result = lastScaledLocation;
        synchronized(scalingResult) {
            while ((scaling && lastScaledLocation == null) || sharingError) {
                if (sharingError) {
                    String errorMessage = "Last scale operation for " + lastRequestedLocation + " encountered a share error.";
                    SysLibLog.error("SYS_LIB", 10, errorMessage, null);
                    throw new RuntimeException(errorMessage);
                }
                // E.g. a run started 17000 ms ago against the default 16000: the firmware is asked
                // to cancel and the state is reset to not scaling.
                if (lastScaleStarted > 0 && (Time.getTick() - lastScaleStarted) >= SCALE_TIMEOUT) {
                    SysLibLog.error("SYS_LIB", 10, "[getScaledImage] Last scaling operation still not finished for " + (Time.getTick() - lastScaleStarted) + " ms. Possible mount problem : " + location, null);
                    this.stopScalling();
                    this.lastScaledLocation = null;
                    this.scaling = false;
                    throw new RuntimeException("Last scale operation for " + lastRequestedLocation + " timeouted! Took " + (Time.getTick() - lastScaleStarted) + " ms.");
                }
                try {
                    if (SysLibLog.isDebugOn(10))
                        SysLibLog.debug("SYS_LIB", 10, "[getScaledImage] waiting on scalingResult...");
                    // The timed wait lets the timeout check run even if no notify arrives.
                    scalingResult.wait(1000);
                    if (lastScaledLocation != null) {
                        if (SysLibLog.isDebugOn(10))
                            SysLibLog.debug("SYS_LIB", 10, "[getScaledImage] notified. Got result : " + lastScaledLocation);
                        result = lastScaledLocation;
                    }
                } catch (InterruptedException e) {
                    if (SysLibLog.isDebugOn(10))
                        SysLibLog.error("SYS_LIB", 10, "[getScaledImage] scalingResult wait interrupted!", e);
                    result = null;
                    break;
                }
            }
        }
        if (result != null) {
            // A different current request means the result may belong to another file.
            if (location.equals(lastRequestedLocation)) {
                if (SysLibLog.isDebugOn(10))
                    SysLibLog.debug("SYS_LIB", 10, "[getScaledImage] Return downscaled " + result + " for " + location + " took " + (Time.getTick() - ts) + " ms.\n");
                
                return result;
            } else {
                if (SysLibLog.isDebugOn(10))
                    SysLibLog.debug("SYS_LIB", 10, "[getScaledImage] Returning null. Wrong lastRequestedLocation=" + lastRequestedLocation + " != " + location + " took " + (Time.getTick() - ts) + " ms.\n");
                
                return null;
            }
        }
        if (SysLibLog.isDebugOn(10))
            SysLibLog.debug("SYS_LIB", 10, "[getScaledImage] (aborted) return null. took " + (Time.getTick() - ts) + " ms.\n");
        return null;
    }
    
    /**
     * Lets the next failure be logged again.
     */
    public void resetErrorCounter(){
        if (SysLibLog.isDebugOn(10))
            SysLibLog.debug("SYS_LIB", 10, "[resetErrorCounter] old errorCounter=" + errorCounter);
        errorCounter = 0;
    }
}
