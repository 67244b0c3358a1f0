/*
 * Scales a jpg, png, gif or bmp image to a target size by running an external conversion script.
 * Before that it reads the source dimensions, from the file header or from jpeginfo for jpegs, to
 * decide whether scaling is needed and whether enough free RAM would remain. scaleImage runs
 * checkMaxImageSize, then under entrySynch fills the shared command array and starts the process,
 * recording the process and the waiting thread in fields guarded by localSynch. The wait for the
 * result happens after entrySynch is released. While a thread is registered as waiter, a further
 * caller gets an IOException instead of queueing. interrupt() lets another thread end a running
 * conversion; isRunning reports whether a waiter or process is recorded.
 */
package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;
import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class ImageScaler implements MonitoredProcessCallback {

    // Configurable fields!
    public static final int SCALE_TIMEOUT = Integer.getInteger("bje.cp.sys.imgscale.timeout", 15000).intValue();
    /**
     * checkMaxImageSize refuses a conversion when free RAM minus the estimated need would drop
     * below this value.
     */
    public static final int SCALE_MEM_LIMIT = Integer.getInteger("bje.cp.sys.imgscale.minmem", 0x8200000).intValue();
    /**
     * Added to every memory estimate in checkMaxImageSize, including the fixed jpeg estimate.
     */
    public static final int SCALE_MEM_BUFFER = 0x3EE000;
    /**
     * Source images wider than this, or taller than SCALE_MAX_HEIGHT, make checkMaxImageSize throw
     * instead of falling back to the source path.
     */
    public static final int SCALE_MAX_WIDTH = Integer.getInteger("bje.cp.sys.imgscale.maxwidth", 5000).intValue();
    public static final int SCALE_MAX_HEIGHT = Integer.getInteger("bje.cp.sys.imgscale.maxheight", 4000).intValue();

    
    /**
     * Used by both interrupt() and killConversion(); killall matches by process name, so every
     * process with one of these names is killed, not only the one started here.
     */
    private static String[] IMG_KILL_CMD = {"killall","-9","pnmscalefixed","jpegtopnm","pnmtojpeg","pngtopnm","giftopnm","convert_img.sh"};
            
    // Params for convert_img.sh: filetype, src, destImg, dstWidth, dstHeight
    private static final String[] CONVERTIMG_CMD = { "nice","-n","19",Activator.rootPath("/static/bje/bin/net/convert_img.sh"), "", "", "",  "", "" };
    
    // jpeginfo -> JPEG 0xFFD8 (SOI) JPEG File Interchange Format, Version 1.01.
    // 2560x1920 24bit Normal N Exif JFIF 199600 bytes
    // smalljpg.jpg 80x60 24bit Exif Normal, baseline JFIF 1222 bytes
    private static final String[] JPEGINFO_CMD = { "jpeginfo", "-l", "" };

    /**
     * A single fixed output file, so each successful conversion overwrites the previous result at
     * the returned path.
     */
    private static final String SCALED_IMAGE_PATH = Activator.rootPath("/tmp/.scaledimg.jpg");

    /** Enables additional debug output about the entry synchronization. */
    private static final boolean DEBUG = Boolean.getBoolean("bje.cp.sys.imgscale.debug.synch");
    
    /**
     * The thread that is blocked waiting for the current conversion; while it is non-null, new
     * scaleImage calls abort. Read and written under localSynch.
     */
    private Thread imgWaitThread = null;
    /**
     * The running conversion process; set together with imgWaitThread and cleared by scaleImage or
     * interrupt().
     */
    private TerminalMonitoredProcess imgScaler = null;
    private Object localSynch = new Object();
    /**
     * Held for the whole setup phase of scaleImage, from the busy check through the process
     * launch, but not during the wait.
     */
    private Object entrySynch = new Object();

    /**
     * path, width and height only record the last request for toString().
     */
    private String path;
    private int width;
    private int height;
    /**
     * Set only when debug output is on, so elapsed times in the logs are only meaningful then.
     */
    private long timestamp;
    private FirmwareIO fw;

    /**
     * getImageType returns these exact constants, which is why callers compare types with ==
     * rather than equals.
     */
    private static final String TYPE_JPG = "jpg";
    private static final String TYPE_PNG = "png";
    private static final String TYPE_GIF = "gif";
    private static final String TYPE_BMP = "bmp";

    /**
     * Trace level for this component
     */
    private static final int level = 8;

    protected ImageScaler(FirmwareIO fwio) {
        fw = fwio;
    }

    /**
     * Linear estimate of converter memory for a png, in bytes; 100x100 gives 100*100*3.0268 +
     * 761860 = 792128.
     */
    public static long estimatePngMem(int width, int height) {
        return (long) (width * height * 3.0268 + 761860.0);
    }

    /**
     * Same idea for gif with a larger per-pixel factor; 100x100 gives 121220 + 562052 = 683272.
     */
    public static long estimateGifMem(int width, int height) {
        return (long) (width * height * 12.122 + 562052.0);
    }

    /**
     * Returns the scaled image path on success, the source path when no scaling is needed or the
     * conversion timed out, and null when the script fails or leaves an empty output. Throws
     * IOException when busy, unreadable, too large or short of memory.
     */
    public String scaleImage(String path, int width, int height) throws IOException {
        if (Logger.isDebugOn(level))
            Logger.debug(
                    level,
                    "\n[scaleImage] converting(" + path + ", " + width + ", " + height + ")"
                            + (DEBUG ? ("\n    Free RAM: " + fw.getRamFree() + ", caller TH:" + dumpThread(Thread.currentThread()) + ", imgWaitThread="
                                    + dumpThread(imgWaitThread)) : ""));

        // Runs before any locking, so size and memory checks for a second caller can proceed while
        // another conversion is in flight.
        if (!checkMaxImageSize(path, width, height)) {
            if (Logger.isDebugOn(level))
                Logger.debug(level, "[scaleImage] returning source path!");
            return path;
        }

        File input = new File(path);
        File output = new File(SCALED_IMAGE_PATH);

        synchronized (entrySynch) {
            boolean abort = false;

            // The busy test reads imgWaitThread under localSynch because interrupt() and the
            // finally block below change it under that lock.
            synchronized (localSynch) {
                if (imgWaitThread != null) {
                    abort = true;
                }
            }

            if (abort) {
                if (Logger.isDebugOn(level))
                    Logger.debug(level, "[scaleImage] Aborted! Another thread has obtained scaleImage() synch! "
                            + dumpThread(Thread.currentThread()));
                entrySynch.notifyAll();
                throw new IOException("Another thread has obtained scaleImage() synch! " + dumpThread(Thread.currentThread()));
            }

            if(!input.canRead())
                throw new IOException("Can't read input image: "+input.getAbsolutePath());

            // The requested size must lie in 1..2000 on each axis; this is checked only after the
            // source size check, so an image that needs no scaling returns early even with a
            // larger request.
            if (width <= 0 || width > 2000 || height <= 0 || height > 2000) {
                throw new IllegalArgumentException("Invalid scale dimensions : (" + width + "x" + height + ")");
            }

            // Params: filetype, src, destImg, dstWidth, dstHeight
            CONVERTIMG_CMD[4] = getImageType(input.getName().toLowerCase());
            // CONVERTIMG_CMD is a static array shared by all instances; indexes 4 to 8 are the
            // script arguments named in the comment above it.
            CONVERTIMG_CMD[5] = input.getAbsolutePath();
            CONVERTIMG_CMD[6] = output.getAbsolutePath();
            CONVERTIMG_CMD[7] = Integer.toString(width);
            CONVERTIMG_CMD[8] = Integer.toString(height);

            this.path = path;
            this.width = width;
            this.height = height;

            // The old output is removed first so that the existence and length checks after the
            // wait reflect only this run.
            if (output.exists())
                output.delete();
            output.getParentFile().mkdirs();

            try {
                if (Logger.isDebugOn(level)) {
                    Logger.debug(level, "[scaleImage]  exec ( " + FirmwareIO.dumpStringList(CONVERTIMG_CMD) + " )");
                    timestamp = System.currentTimeMillis();
                }
                // Do NOT specify WorkingDir - we are using FULL PATH !
                synchronized (localSynch) {
                    // Process and waiter are published together under localSynch, so isRunning and
                    // interrupt() never see only one of them set from this step.
                    imgScaler = new TerminalMonitoredProcess(CONVERTIMG_CMD, 500L, false, null /*workingDir*/);
                    imgWaitThread = Thread.currentThread();
                }
            } catch (IOException ex) {
                // On launch failure both fields are reset so later calls are not rejected as busy.
                Logger.error(level, "[scaleImage] Conversion script launch failed!", ex);
                synchronized (localSynch) {
                    imgScaler = null;
                    imgWaitThread = null;
                }
                if(DEBUG && Logger.isDebugOn(level))
                    Logger.debug(level,"[scaleImage]  entrySynch.notifyAll() imgWaitThread="+dumpThread(imgWaitThread));
                entrySynch.notifyAll();
                throw ex;
            }
            if(DEBUG && Logger.isDebugOn(level))
                Logger.debug(level,"[scaleImage]  entrySynch.notifyAll() imgWaitThread="+dumpThread(imgWaitThread));
            entrySynch.notifyAll();
        }
        
        // Only one thread can reach this point at the time!
        try {
            if(DEBUG && Logger.isDebugOn(level))
                Logger.debug(level, "[scaleImage]  Waiting for conversion in TH"+dumpThread(imgWaitThread));
            // Blocks outside entrySynch; an interrupt() from another thread makes this throw
            // InterruptedException.
            int result = ((MonitoredProcess)imgScaler).waitFor(SCALE_TIMEOUT);
            if (Logger.isDebugOn(level) && (result != 0 || DEBUG))
                Logger.debug(level, "[scaleImage]  imgScaler.result=" + result);
            // A result of Integer.MIN_VALUE is treated as a timeout: the process is destroyed and
            // the converter tools are killed by name.
            if (result == Integer.MIN_VALUE) {
                if (Logger.isDebugOn(level))
                    Logger.debug(level, "[scaleImage]  conversion timeouted! TH"
                            + dumpThread(imgWaitThread), new IOException("Conversion timeouted"));
                try {
                    imgScaler.destroy();
                } finally {
                    killConversion();
                }
                // On timeout the original source path is returned, the same result as when no
                // scaling is needed; the finally block still clears the fields.
                return path;
            }
            // Fields are cleared before the output is inspected, so isRunning turns false as soon
            // as the process has ended.
            synchronized (localSynch) {
                imgWaitThread = null;
                imgScaler = null;
            }
            // Success needs exit code 0 and a non-empty output file; exit 0 with a zero-length
            // file still yields null.
            if (result == 0 && output.exists() && (output.length() > 0)) {
                if (Logger.isDebugOn(level)) {
                    long t = System.currentTimeMillis() - timestamp;
                    Logger.debug(level, "[scaleImage] -> " + output.getAbsolutePath() + " size:" + output.length()
                            + " took " + t + " ms.");
                }
                return output.getAbsolutePath();
            } else {
                return null;
            }
        } catch (InterruptedException e) {
            // An interrupt from interrupt() ends the wait here; the finally below clears the
            // shared state if this call still owns it.
            throw new IOException("Conversion interrupted by another thread!");
        } finally {
            // Clears the fields only if this thread is still the recorded waiter; interrupt() may
            // already have cleared imgWaitThread, and then this call leaves the fields untouched.
            synchronized (localSynch) {
                if (imgWaitThread == Thread.currentThread()) {
                    imgWaitThread = null;
                    imgScaler = null;
                }
            }
        }
    }

    /**
     * Returns true when the image should be converted and false when the source can be used as is:
     * unknown dimensions, or a source smaller than the target on both axes. Throws when the source
     * exceeds the maximum size or memory is short.
     */
    private boolean checkMaxImageSize(String path, int width, int height) throws IOException {
        String imgType = getImageType(path.toLowerCase());
        ImgSize dim = null;
        long estimatedMem = 0L;
        if (imgType == TYPE_JPG) {
            dim = getJpegDimensions(path);
            // Jpeg uses a fixed 4 * 1024 * 1024 = 4194304 byte estimate regardless of size.
            estimatedMem = 4 * 1024 * 1024;
        } else if (imgType == TYPE_PNG) {
            dim = getPngDimensions(path);
            if (dim != null)
                estimatedMem = estimatePngMem(dim.width, dim.height);
        } else if (imgType == TYPE_GIF) {
            dim = getGifDimensions(path);
            if (dim != null)
                estimatedMem = estimateGifMem(dim.width, dim.height);
        } else if (imgType == TYPE_BMP) {
            // Bmp estimate is four bytes per pixel plus 512; 640x480 gives 1228800 + 512 =
            // 1229312.
            dim = getBmpDimensions(path);
            if (dim != null)
                estimatedMem = dim.width * dim.height * 4 + 512;
        }

        // An unreadable header returns false, so scaleImage hands back the source path rather than
        // failing.
        if (dim == null)
            return false;

        if (dim.width > SCALE_MAX_WIDTH || dim.height > SCALE_MAX_HEIGHT)
            throw new IOException("Image " + path + " is too big! " + dim);

        // Both axes must be smaller to skip scaling: 800x600 against 1024x768 is skipped, but
        // 1200x600 against 1024x768 is scaled.
        if (dim.width < width && dim.height < height)
            return false; // do not scale!

        estimatedMem += ImageScaler.SCALE_MEM_BUFFER;

        long freeMem = fw.getRamFree();
        // For example, with 20000000 bytes free and 2000000 estimated, 18000000 remains and is
        // compared against SCALE_MEM_LIMIT.
        if (freeMem - estimatedMem < ImageScaler.SCALE_MEM_LIMIT) {
            Logger.error(level, "[scaleImage] No memory for convertion:" + path + " | FreeMem: " + freeMem
                    + " | EstimatedMem: " + estimatedMem +" | Est.Free: "+(freeMem - estimatedMem));
            throw new IOException("Out of memory! " + dim + " Expected Mem=" + estimatedMem);
        }

        return true;
    }

    /**
     * Callback when a monitored process ends; only logs the time since the debug timestamp.
     */
    public void onClose(MonitoredProcess process) {
        if (Logger.isDebugOn(level)) {
            long t = System.currentTimeMillis() - timestamp;
            Logger.debug(level, "[scaleImage] Process " + process + " finished for " + t + " ms.");
        }
    }

    /**
     * Callback when a process could not be destroyed; only logs.
     */
    public void onCloseHang(MonitoredProcess process) {
        Logger.error(level, "[scaleImage] Failed to destroy Process : " + process);
    }

    /**
     * True while a waiter thread or a process is recorded; interrupt() can clear the waiter before
     * the process, so either one counts.
     */
    public boolean isRunning() {
        synchronized(localSynch) {
            return (imgWaitThread != null || imgScaler != null);
        }
    }

    /**
     * Interrupts the process, thats waiting loading an image if such is already
     * running!
     */
    public void interrupt() {
        // Fields are read outside localSynch here only to build the log message.
        if (Logger.isDebugOn(level))
            Logger.debug(
                    level, 
                    "[scaleImage] interrupt() : imgScaler=" + imgScaler + ", waiter TH:" + dumpThread(imgWaitThread));

        synchronized (localSynch) {
            Thread _imgWaitThread = imgWaitThread;
            if (_imgWaitThread != null) {
                if (Logger.isDebugOn(level))
                    Logger.debug(level,
                            "[scaleImage] Interrupting last waiter TH:" + dumpThread(_imgWaitThread) + " from TH:",
                            new Throwable("TH:" + dumpThread(Thread.currentThread())));
                // Interrupting the waiter makes its waitFor throw, and scaleImage turns that into
                // an IOException.
                if (_imgWaitThread.isAlive())
                    _imgWaitThread.interrupt();
                
                // Clearing the waiter here makes the interrupted call's finally block see a
                // different owner, so it leaves the fields alone.
                imgWaitThread = null;
            }
            MonitoredProcess _imgScaler = imgScaler;
            if (_imgScaler != null) {
                try {
                    if (Logger.isDebugOn(level))
                        Logger.debug(level, "[scaleImage] exec ( " + FirmwareIO.dumpStringList(IMG_KILL_CMD) + " )");
                    // The killall is started before the process is destroyed, and its completion
                    // is awaited while localSynch is still held, so scaleImage cannot register a
                    // new conversion meanwhile.
                    TerminalMonitoredProcess kill = new TerminalMonitoredProcess(IMG_KILL_CMD, 1000L, false, null);
                    try {
                        Logger.debug(level, "[scaleImage] Killing already running process: " + _imgScaler);
                        if (_imgScaler != null)
                            _imgScaler.destroy(-1);            
                    } catch(Throwable t) {
                        if (Logger.isDebugOn(level))
                            Logger.debug(level, "[scaleImage] imgScaler destroy() failed!", t);
                    }
                    kill.waitFor();
                } catch (Exception ex) {
                    Logger.error(level, "[scaleImage] killall failed!", ex);
                } finally {
                    // The process reference is dropped even if killall or destroy failed, so
                    // isRunning can report false afterwards.
                    imgScaler = null;
                }
            }
        }
    }

    /**
     * Timeout path helper: runs killall on the converter tool names and waits for it; failures are
     * only logged.
     */
    private void killConversion() {
        try {
            if (Logger.isDebugOn(level))
                Logger.debug(level, "[scaleImage] exec ( " + FirmwareIO.dumpStringList(IMG_KILL_CMD) + " )");
            TerminalMonitoredProcess kill = new TerminalMonitoredProcess(IMG_KILL_CMD, 1000L, false, null);
            kill.waitFor();
        } catch (Exception ex) {
            Logger.error(level, "[scaleImage] killall failed!", ex);
        }
    }

    /**
     * Dimensions of a jpg, png, gif or bmp image, or null when they cannot be read.
     */
    public static ImgSize getImageDimensions(String path) {
        // getImageType throws IllegalArgumentException for other extensions, so the bmp branch is
        // reached only for .bmp names.
        String imgType = getImageType(path.toLowerCase());
        if (imgType == TYPE_JPG)
            return getJpegDimensions(path);
        else if (imgType == TYPE_PNG)
            return getPngDimensions(path);
        else if (imgType == TYPE_GIF)
            return getGifDimensions(path);
        return getBmpDimensions(path);
    }

    /**
     * Matches on the lowercased name's extension, returning the shared type constants.
     */
    private static final String getImageType(String name) {
        if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
            return TYPE_JPG;
        else if (name.endsWith(".png"))
            return TYPE_PNG;
        else if (name.endsWith(".gif"))
            return TYPE_GIF;
        else if (name.endsWith(".bmp"))
            return TYPE_BMP;

        throw new IllegalArgumentException("Image extension not supported! : " + name);
    }

    /**
     * Null-tolerant thread label for log messages.
     */
    private static final String dumpThread(Thread th) {
        return th!=null ? "["+th.getName()+"]" : "null";
    }

    public String toString() {
        return "scaleImage['" + path + "' (" + width + "x" + height + ")]-" + dumpThread(imgWaitThread);
    }

    /**
     * Plain holder for image width and height in pixels.
     */
    public static class ImgSize {
        public int width;
        public int height;

        public String toString() {
            return "(" + width + " x " + height + ")";
        }
    }

    /**
     * Get the dimensions of a jpeg file
     * 
     * @param f
     *            The jpeg file
     * @return an ImgSize object containing the jpeg file's dimensions
     */
    public static ImgSize getJpegDimensions(String f) {
        try {
            // Locks the static command array because its file argument is overwritten per call.
            synchronized (JPEGINFO_CMD) {
                JPEGINFO_CMD[2] = f;
                
                if (Logger.isDebugOn(level))
                    Logger.debug(level, "[getJpegDimensions] exec ( " + FirmwareIO.dumpStringList(JPEGINFO_CMD) + " )");
                MonitoredProcess info = new MonitoredProcess(JPEGINFO_CMD, 500L, false, null);
                BufferedReader in = new BufferedReader(new InputStreamReader(info.getInputStream()));
                // Only the first line of jpeginfo output is read, then the exit code is awaited.
                String line = in.readLine();
                int res = info.waitFor();
                if (Logger.isDebugOn(level))
                    Logger.debug(level, "[getJpegDimensions] jpeginfo -> " + line + " res=" + res);

                // A non-zero exit, missing output or a line under 10 characters gives null.
                if (res != 0 || line == null || line.length() < 10)
                    return null;

                // Splits on spaces and the letter x, so a line beginning 2560x1920 24bit yields
                // 2560 as width and 1920 as height. Any parse failure is caught below and gives
                // null.
                StringTokenizer st = new StringTokenizer(line, " x");
                ImgSize dim = new ImgSize();

                dim.width = Integer.parseInt(st.nextToken());
                dim.height = Integer.parseInt(st.nextToken());

                if (Logger.isDebugOn(level))
                    Logger.debug(level, "[getJpegDimensions] " + f + " -> " + dim);
                return dim;
            }
        } catch (Exception ex) {
            Logger.error(level, "[getJpegDimensions] jpeginfo failed!", ex);
        }

        return null;
    }

    // GIF headers
    private static final byte GIF87_HEADER[] = { 0x47, 0x49, 0x46, 0x38, 0x37, 0x61 };
    private static final byte GIF89_HEADER[] = { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61 };

    /**
     * Get the dimensions of a gif file
     * 
     * @param f
     *            The gif file
     * @return an ImgSize object containing the gif file's dimensions
     */
    public static ImgSize getGifDimensions(String f) {
        // Reads exactly 10 bytes; a shorter file makes readFully throw, which is caught and gives
        // null.
        byte buf[] = new byte[10]; // first 3 + version 3 + width 2 + height 2 =
                                    // 10 bytes
        DataInputStream is = null;

        try {
            is = new DataInputStream(new FileInputStream(f));
            is.readFully(buf);
            is.close();
            is = null;

            // The file header is accepted if it matches either of the two signatures above.
            if (!FirmwareUtils.comapreArrays(buf, GIF87_HEADER) && !FirmwareUtils.comapreArrays(buf, GIF89_HEADER)) {
                throw new IllegalArgumentException("Invalid GIF file!");
            }

            ImgSize dim = new ImgSize();
            // Width and height are 16-bit little-endian values at bytes 6-7 and 8-9; bytes 0x20
            // 0x03 give 0x0320 = 800.
            dim.width = (buf[6] & 0xFF) | ((buf[7] & 0xFF) << 8);
            dim.height = (buf[8] & 0xFF) | ((buf[9] & 0xFF) << 8);

            if (Logger.isDebugOn(level))
                Logger.debug(level, "[getGifDimensions] " + f + " -> " + dim);
            return dim;
        } catch (Exception ex) {
            Logger.error(level, "Exception parsing : " + f, ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    private static final byte PNG_HEADER[] = new byte[] { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0,
            0, 0x0D, 0x49, 0x48, 0x44, 0x52 };

    public static final short BMP_HEADER = 0x424d; // "BM"

    /**
     * Get the dimensions of a png file.
     * 
     * @param f
     *            The png file
     * @return an ImgSize object containing the png file's dimensions
     */
    public static ImgSize getPngDimensions(String f) {
        // Reads 24 bytes: the signature block compared against PNG_HEADER, then width and height.
        byte buf[] = new byte[24]; // 8+4+4 = 16; 4+4 = 8 => 24 (16 bytes from
                                    // start)
        DataInputStream is = null;

        try {
            is = new DataInputStream(new FileInputStream(f));
            is.readFully(buf);
            is.close();
            is = null;

            if (!FirmwareUtils.comapreArrays(buf, PNG_HEADER)) {
                throw new IllegalArgumentException("Invalid PNG file!");
            }

            ImgSize dim = new ImgSize();
            int offs = 16;

            // Width is a 32-bit big-endian value at bytes 16-19; 00 00 02 80 gives 640.
            dim.width = ((buf[offs + 0] & 0xFF) << 24) | ((buf[offs + 1] & 0xFF) << 16) | ((buf[offs + 2] & 0xFF) << 8)
                    | (buf[offs + 3] & 0xFF);

            // Height follows as a 32-bit big-endian value at bytes 20-23.
            offs = 20;
            dim.height = ((buf[offs + 0] & 0xFF) << 24) | ((buf[offs + 1] & 0xFF) << 16)
                    | ((buf[offs + 2] & 0xFF) << 8) | (buf[offs + 3] & 0xFF);

            if (Logger.isDebugOn(level))
                Logger.debug(level, "[getPngDimensions] " + f + " -> " + dim);
            return dim;
        } catch (Exception ex) {
            Logger.error(level, "Exception parsing : " + f, ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    /**
     * Returns BMP image dimensions.
     */
    public static ImgSize getBmpDimensions(String f) {
        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(f));

            // The first two bytes must equal BMP_HEADER or parsing fails and null is returned.
            short fileType = FirmwareUtils.readShort(is, false);
            if (fileType != BMP_HEADER)
                throw new IllegalArgumentException("Invalid BMP header: (" + Integer.toHexString(fileType) + ")");

            is.skip(12); // Skip BMP header

            /* Read the BITMAPINFOHEADER */
            int headerSize = FirmwareUtils.readInt(is, true);

            // Any other info-header size is rejected; the exception is caught below, so the method
            // returns null.
            if (headerSize != 12 && headerSize != 64 && headerSize != 40 && headerSize != 108 && headerSize != 124)
                throw new IOException("Unsupported BMP version: " + headerSize + ")");

            ImgSize dim = new ImgSize();
            // Header size 12 stores width and height as shorts; the other accepted sizes store
            // them as ints.
            if (headerSize > 12) {
                dim.width = FirmwareUtils.readInt(is, true);
                dim.height = FirmwareUtils.readInt(is, true);
            } else { // == 12
                dim.width = FirmwareUtils.readShort(is, true);
                dim.height = FirmwareUtils.readShort(is, true);
            }

            // Closed and nulled on success so the finally block does not close the stream a second
            // time.
            is.close();
            is = null;
            if (Logger.isDebugOn(level))
                Logger.debug(level, "[getBmpDimensions] " + f + " -> " + dim);
            return dim;

        } catch (Exception ex) {
            Logger.error(level, "[getBmpDimensions] Parsing failed : " + f, ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }
}
