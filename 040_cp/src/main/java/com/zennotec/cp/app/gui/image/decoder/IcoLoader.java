/*
 * Decodes ICO data into an Image by picking the embedded entry with the largest pixel array. The
 * three getImage methods all go through init, which opens file paths and URLs as buffered streams
 * and caches the outcome per resource in a table shared by all instances. Caller-supplied streams
 * are passed through and never cached. createImage stores the stream in inputStream and runs
 * loadImage, which fills data, width and height; it then closes the stream only if init opened it,
 * and builds the Image from data. Because this per-decode state lives in instance fields, one
 * instance handles one decode at a time.
 */
package com.zennotec.cp.app.gui.image.decoder;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * IcoLoader is a class that extends the abstract class {@link ImageDecoder}. 
 * The class implements the method <code>loadImage</code> in order to decode 
 * ICO images into {@link Image}s
 * 
 */
public class IcoLoader extends ImageDecoder {

    /** Flag indicating whether debugging information for the class is logged. */
    static final boolean DEBUG = Boolean.getBoolean("mgui.icoloader.debug");
    
    protected InputStream inputStream;
    /**
     * Maps a path or URL to its decoded Image, or to Boolean.FALSE after a failure, so a failed
     * resource is not opened again on later calls.
     */
    static Hashtable images;
    /**
     * True only when init opened the stream itself, so closeStream leaves caller-owned streams
     * open.
     */
    private boolean shouldCloseStream;
    private Image icoImage;
    /**
     * Pixel values of the chosen ICO entry, filled by _loadImage and read by createImage.
     */
    private int[] data;
    
    public Image getImage(URL url) {
        Image i = init(url);
        clearDecoder();
        return i;
    }
    
    public Image getImage(InputStream in) {
        Image i = init(in);
        clearDecoder();
        return i;
    }
    
    public Image getImage(String filepath) {
        Image i = init(filepath);
        clearDecoder();
        return i;
    }
    
     protected Image init(Object resource) {
        if (DEBUG) System.out.println("init ico loader for " + resource);
        boolean callClose = false;
        InputStream is = null;
        if (resource != null) {
            if (!(resource instanceof InputStream)) {
                if (images != null) {
                    Object r = images.get(resource);
                    if (r != null) {
                        // A cached Boolean.FALSE returns null without reopening the resource.
                        return r instanceof Image ? (Image)r : null;
                    }
                } else {
                    // Created on the first path or URL request.
                    images = new Hashtable(5);
                }
                if (resource instanceof String) {
                    callClose = true;
                    try {
                        is = new BufferedInputStream(new FileInputStream(
                            new File((String)resource)));
                    } catch (FileNotFoundException fnf) {
                        fnf.printStackTrace();
                        if (Env.DEBUG_DECODER) {
                            PGUIUtilities.log(1, "File not found!", fnf);
                        }
                        // The failure is cached, so later requests for this path return null at
                        // once.
                        images.put(resource, Boolean.FALSE);
                        return null;
                    }
                } else if (resource instanceof URL) {
                    callClose = true;
                    try {
                        is = new BufferedInputStream(((URL)resource).openStream());
                    } catch (IOException io) {
                        if (Env.DEBUG_DECODER) {
                            PGUIUtilities.log(1, "URL not found!", io);
                        }
                        images.put(resource, Boolean.FALSE);
                        return null;
                    }
                }
            } else {
                is = (InputStream)resource;
            }
            // Streams opened here are closed after decoding, caller streams are not
            shouldCloseStream = callClose;
            Image i = createImage(is);
            if (!(resource instanceof InputStream)) {
                // Only path and URL keys are stored; a failed decode is stored as Boolean.FALSE.
                images.put(resource, i == null ? Boolean.FALSE : i);
            }
            return i;
        }
        return null;
    }
    
    /**
     * Any failure from close is swallowed, and a null stream is ignored.
     */
    public static void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Throwable tw) {
                // Ignore this error
            }
        }
    }
    
    public void closeStream() {
        if (shouldCloseStream) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable t) {
                    // Ignore this error
                }
            }
        }
    }
    
    protected static void clearDecoder() {
        
    }
    
    public Image createImage(InputStream bis) {
        inputStream = bis;
        try {
            // Closing in finally releases a stream that init opened even when loading throws.
            loadImage();
        } finally {
            closeStream();
        }
        // loadImage swallows its errors, so a failed decode is reported here as an
        // ImageFormatException.
        if (data == null) {
            throw new ImageFormatException("Image or file corrupted: data is null!");
        }
        if (DEBUG) System.out.println("try to create image from data");
        icoImage = Env.getShared()
            .createImage(data, super.width, super.height, super.width);
        icoImage.setImageData((int[])null, 32);
        if (DEBUG) System.out.println("image is ready: " + icoImage);
        return icoImage;
    }
    
    public void loadImage() {
        try {
            _loadImage();
        } catch (Throwable t) {
            if (icoImage != null) {
                icoImage.setImageData(data, 64);
            }
            if (Env.DEBUG_DECODER) {
                PGUIUtilities.log(1, "", t);
            }
        }
    }
    
    private void _loadImage() throws IOException, BadIcoResException {
        if (DEBUG) System.out.println("load image from stream");
        IcoDecoder ico = new IcoDecoder(inputStream);
        int numImages = ico.getNumImages();
        if (DEBUG) System.out.println("images: " + numImages);
        // An empty icon is rejected before entry 0 is read.
        if (numImages == 0) {
            throw new BadIcoResException("No images in ico");
        }
        // Keeps the entry with the most data elements; for example, a 32x32 entry (1024 values)
        // beats a 16x16 entry (256 values). Because the test is strict, a tie keeps the earlier
        // entry.
        IcoDecoder.IcoImage biggest = ico.getImageData(0);
        for (int i=1; i<numImages; i++) {
            IcoDecoder.IcoImage image = ico.getImageData(i);
            if (image.getData().length > biggest.getData().length) {
                biggest = image;
            }
        }
        data = biggest.getData();
        // These inherited fields carry the size to createImage.
        super.width = biggest.getWidth();
        super.height = biggest.getHeight();
        if (DEBUG)
            System.out.println("data len: " + data.length 
                + ", size: " + super.width + "x" + super.height);
    }
    
    public boolean isAnimatedImage() {
        return false;
    }
    
    public void setImageData() {
        if (icoImage != null) {
            icoImage.setImageData(data, 32);
        }
    }
    
}
