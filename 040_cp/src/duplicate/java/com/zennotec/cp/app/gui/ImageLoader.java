/*
 * Loads GUI images from classpath resources under a skin folder or from skin ZIP entries, caching
 * each image in a shared table keyed by the name it was requested with. Each image a loader
 * creates is also recorded in a recycler list so it can be disposed later. getLFNormalImage builds
 * a resource name and delegates to getLFImage, which uses getImage for the actual creation.
 * getZipImage reads the stream from ImageManager instead. clearImageCache disposes the recorded
 * images and empties both collections, and unloadAllImages does the same but also releases the
 * fields.
 */
package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides the support for loading images used by the graphical user interface.
 *
 */
public class ImageLoader
{

    /**
     * Path of standard icon - DEFAULT state of the icon
     */
    public final static String DEFAULT = "_def";

    /**
     * Path of standard icon - ACTIVE state of the icon
     */
    public final static String ACTIVE = "_act";

    /**
     * Path of standard icon - DISABLED state of the icon
     */
    public final static String DISABLED = "_dis";

    /**
     * Path of standard icon - HIGHLIGHTED state of the icon
     */
    public final static String HIGHLIGHTED = "_hili";

    /**
     * Suffix of the current skin appended to image names
     */
    private static String skin = "_BK";

    /**
     * Both loaders append each successfully created image here, so the clear methods can dispose
     * it.
     */
    private static Vector imgRecycler = new Vector();

    /**
     * Both loaders use this one table, so a resource name and a ZIP entry name with the same text
     * share a cache slot.
     */
    private static Hashtable imageCache = new Hashtable(100);

    /**
     * Running total, in milliseconds, of the time spent on loads that missed the cache; it is only
     * used in debug output.
     */
    private static long totalTime;

    public static final String BLACKSKIN = "_BK";

    public static final String IMAGE_TYPE = ".png";

    /**
     * <code>ImageLoader</code> default constructor.
     */
    protected ImageLoader()
    {
        // The constructor replaces the static collections, so building an instance drops earlier
        // entries without disposing their images.
        imgRecycler = new Vector();
        imageCache = new Hashtable(100);
    }

    /**
     * After this runs, imageCache is null, and imgRecycler is null if it held any image. The
     * static loaders dereference both fields, so an instance must be constructed again before
     * loading.
     */
    protected void unloadAllImages()
    {

        if (imgRecycler != null)
        {
            int size = imgRecycler.size();
            if (size > 0)
            {
                for (int i = 0; i < size; i++)
                {
                    Image img = (Image) imgRecycler.elementAt(i);
                    // Disposal is skipped while the system is exiting, but the list is still
                    // emptied afterwards.
                    if (KSkinManager.isSystemExiting() == false)
                    {
                        img.dispose();
                    }
                }
                imgRecycler.removeAllElements();
                imgRecycler = null;
            }
        }

        if (imageCache != null)
        {
            imageCache.clear();
            imageCache = null;
        }
    }

    /**
     * Clears the image cache.
     * 
     */
    public static void clearImageCache()
    {
        if (imgRecycler != null)
        {
            int size = imgRecycler.size();
            if (size > 0)
            {
                for (int i = 0; i < size; i++)
                {
                    Image img = (Image) imgRecycler.elementAt(i);
                    if (KSkinManager.isSystemExiting() == false)
                    {
                        img.dispose();
                    }
                }
                imgRecycler.removeAllElements();
            }
        }

        if (imageCache != null)
        {
            imageCache.clear();
        }
    }

    /**
     * Performs a reverse lookup by scanning every cache key and comparing values by identity, so
     * the cost grows with the cache size. It returns "" for null or for an image that is not
     * cached.
     */
    public static String getImagePath(Image image)
    {
        if (image == null)
        {
            return "";
        }

        Enumeration e = imageCache.keys();
        while (e.hasMoreElements())
        {
            Object key = e.nextElement();
            if (image == imageCache.get(key))
            {
                return (String) key;
            }
        }
        return "";
    }

    public static Image getLFImage(String imageFile)
    {
        if (imageFile == null)
        {
            return null;
        }
        long t1 = System.currentTimeMillis();
        Object cachedImage = imageCache.get(imageFile);
        if (cachedImage != null)
        {
            if (Logger.isDebugOn())
            {
                Logger.debug("!!! return cached image: for " + imageFile);
            }
            return (Image) cachedImage;
        }
        String skinFolder = "/blackskin/";
        String imageFullPath = skinFolder + imageFile;
        // The Class object is resolved by name on the first call and kept in imageLoaderClass for
        // later calls.
        URL url = (imageLoaderClass == null ? (imageLoaderClass = classForName("com.zennotec.cp.app.gui.ImageLoader"))
                : imageLoaderClass).getResource(imageFullPath);
        try
        {
            // A missing resource is not cached, so every later request for the same name searches
            // again.
            if (url == null)
            {
                if (Logger.isDebugOn())
                {
                    Logger.error("Missing image file: '" + imageFullPath + "' in current look&feel bundle");
                }
                return null;
            }

            Image newImage = getImage(url);
            // If getImage returned null, Hashtable.put throws NullPointerException here; the catch
            // below logs it and returns null.
            imageCache.put(imageFile, newImage);
            long t2 = System.currentTimeMillis();
            totalTime += (t2 - t1);
            if (Logger.isDebugOn())
            {
                Logger.debug("createdImage for " + totalTime + "ms" + " for " + imageFile);
            }
            return newImage;
        }
        catch (Throwable t)
        {
            Logger.error("cannot load image: " + imageFile, t);
            return null;
        }
    }

    /**
     * Loads an image from the specified file
     *
     * @param imageFile name of the icon file
     */
    public static Image getLFNormalImage(String imageFile)
    {
        // For example, a base name "home" with the default skin becomes "home_BK.png", which
        // getLFImage resolves as "/blackskin/home_BK.png".
        return getLFImage(imageFile + skin + IMAGE_TYPE);
    }

    /**
     * Opens the URL stream and passes it to the shared environment. Any failure is logged and
     * yields null instead of an exception. The caller does the caching.
     */
    private static Image getImage(URL imageURL)
    {
        Image image = null;
        try
        {
            if (imageURL == null)
            {
                throw new RuntimeException("Invalid image URL " + imageURL);
            }

            image = Env.getShared().createImage(imageURL.openStream());
            if (image != null)
            {
                if (Logger.isDebugOn())
                {
                    Logger.debug("!! Loaded image " + imageURL);
                }
                imgRecycler.addElement(image);
            }
            else
            {
                Logger.error("cannot load image: " + imageURL);
            }
        }
        catch (Throwable t)
        {
            Logger.error("cannot load image: " + imageURL, t);
        }

        return image;
    }

    public static Image getZipImage(String zipEntry)
    {
        if (zipEntry == null)
        {
            return null;
        }

        long t1 = System.currentTimeMillis();
        Object cachedImage = imageCache.get(zipEntry);
        if (cachedImage != null)
        {
            if (Logger.isDebugOn())
            {
                Logger.debug("!!! return cached image: for " + zipEntry);
            }
            return (Image) cachedImage;
        }

        // Unlike getLFImage, this path has no try/catch, so exceptions from ImageManager or
        // createImage reach the caller.
        InputStream stream = ImageManager.getZipStream(zipEntry);
        Image image = Env.getShared().createImage(stream);
        if (image != null)
        {
            if (Logger.isDebugOn())
            {
                Logger.debug("!! Loaded image from skin ZIP " + zipEntry);
            }
            imgRecycler.addElement(image);
            // The image is recorded and cached before the disposed check below, which only nulls
            // the value this call returns.
            imageCache.put(zipEntry, image);
            if (image.isDisposed())
            {
                image = null;
                Logger.error("already disposed image !! " + zipEntry);
            }
        }
        else
        {
            Logger.error("cannot load image: '" + zipEntry + "' from skin ZIP");
        }

        long t2 = System.currentTimeMillis();
        totalTime += (t2 - t1);
        if (Logger.isDebugOn())
        {
            // The message shows the running total first and then this call's own duration.
            Logger.debug("createdImage for " + totalTime + "ms" + " for " + (t2 - t1));
        }
        return image;
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, which is an Error, so callers such as
     * getLFImage need no checked-exception handling.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    static Class imageLoaderClass;

}
