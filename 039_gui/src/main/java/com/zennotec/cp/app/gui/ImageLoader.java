/*
 * Loads skin images as Qt pixmaps and keeps them in two static collections that every caller
 * shares. imageCache maps the requested name, either a resource file name or a skin ZIP entry, to
 * its pixmap, and imgRecycler holds each pixmap that was decoded. getLFNormalImage builds a file
 * name from a base name, the skin suffix and the extension, then passes it to getLFImage, which
 * looks it up under the /blackskin/ classpath folder and decodes it through getImage. getZipImage
 * reads entries through ImageManager instead. Both check the cache first, so a name is decoded
 * only once until the cache is cleared.
 */
package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.gui.image.KImageStream;
import com.trolltech.qt.gui.QImageReader;
import com.trolltech.qt.gui.QPixmap;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageLoader {

    public static final String DEFAULT = "_def";
    public static final String ACTIVE = "_act";
    public static final String DISABLED = "_dis";
    public static final String HIGHLIGHTED = "_hili";
    
    public static final String BLACKSKIN = "_BK";    

    public static final String IMAGE_TYPE = ".png";

    // save new image inside this Vector
    private static Vector imgRecycler = new Vector();
    // cache
    private static Hashtable imageCache = new Hashtable( 100 );

    /**
     * Sum of milliseconds spent loading, across both getLFImage and getZipImage; it is never
     * reset, so debug messages report a running total rather than the cost of one image.
     */
    private static long totalTime;

    /**
     * Inserted by getLFNormalImage between the base name and IMAGE_TYPE; it is not final but is
     * assigned only here.
     */
    private static String skin = BLACKSKIN;

    /**
     * Replaces both static collections, so constructing any instance throws away every image
     * cached by earlier static calls.
     */
    protected ImageLoader() {
        imgRecycler = new Vector();
        imageCache = new Hashtable( 100 );
    }

    /**
     * Unlike clearImageCache, this leaves both collections null rather than empty; imgRecycler is
     * nulled only when it held at least one element, while imageCache is nulled whenever it
     * exists.
     */
    protected void unloadAllImages() {
        if( imgRecycler != null ) {
            int size = imgRecycler.size();
            if( size > 0 ) {
                for( int i = 0; i < size; i++ ) {
                    QPixmap img = ( QPixmap ) imgRecycler.elementAt( i );
                }
                imgRecycler.removeAllElements();
                imgRecycler = null;
            }
        }
        if( imageCache != null ) {
            imageCache.clear();
            imageCache = null;
        }
    }

    /**
     * Empties both collections but keeps the objects, so later loads can fill them again;
     * KSkinManager.uninitialize relies on this.
     */
    public static void clearImageCache() {
        if( imgRecycler != null ) {
            int size = imgRecycler.size();
            if( size > 0 ) {
                for( int i = 0; i < size; i++ ) {
                    QPixmap img = ( QPixmap ) imgRecycler.elementAt( i );
                }
                imgRecycler.removeAllElements();
            }
        }
        if( imageCache != null ) {
            imageCache.clear();
        }
    }

    /**
     * Retrieve from the cache the image path from where the given image was obtained.
     * Usually used for debug purposes
     *
     * @param pixmap instance
     * @return path to the resource from where the image was created
     */
    public static String getImagePath( QPixmap pixmap ) {
        
        if( pixmap == null ) return "";
            
        // cached?
        Enumeration keys = imageCache.keys();
        
        while( keys.hasMoreElements() ) {
            Object key = keys.nextElement();
            // Compares by identity, not equals, so only the exact pixmap object stored in the
            // cache matches; any other pixmap, even one decoded from the same file, yields the
            // empty string after a scan of every key.
            if( pixmap == imageCache.get( key ) ) {
                return ( String ) key;
            }
        }
        return "";
    }
    
    public static QPixmap getLFImage( String imageFile ) {
        
        if( imageFile == null ) {
            return null;
        }

        long t1 = System.currentTimeMillis();

        // cached?
        Object cachedImage = imageCache.get( imageFile );
        // A cache hit returns at once and adds nothing to totalTime.
        if( cachedImage != null ) {
            if( Logger.isDebugOn() ) {
                Logger.debug( "!!! return cached QPixmap: for " + imageFile );
            }
            return ( QPixmap ) cachedImage;
        }
        
        // load image from current skin location
        String skinFolder = "/blackskin/";

        // full path to the image file
        String imageFullPath = skinFolder + imageFile;

        // imageFile is appended as is, so getLFNormalImage("button") ends up asking for
        // /blackskin/button_BK.png on the classpath.
        URL url = ImageLoader.class.getResource( imageFullPath );
        try {
            // A missing resource is not cached, so every later call repeats the lookup; the error
            // is logged only when debug is on.
            if( url == null ) {
                if( Logger.isDebugOn() ) {
                    Logger.error( "Missing QPixmap file: '"
                            + imageFullPath + "' in current look&feel bundle" );
                }
                return null;
            }
            else {
                // load image from url
                QPixmap newImage = getImage( url );
                // do some caching
                imageCache.put( imageFile, newImage );

                long t2 = System.currentTimeMillis();
                totalTime += ( t2 - t1 );
                if( Logger.isDebugOn() ) {
                    Logger.debug( "createdImage for " + totalTime + "ms for " + imageFile );
                }
                return newImage;
            }
        } catch( Throwable t ) {
            // may be a missing image
            Logger.error( "cannot load QPixmap: " + imageFile, t );
            return null;
        }
    } // getLFImage

    public static QPixmap getLFNormalImage( String imageFile ) {
        // Example: "button" becomes "button_BK.png" with the current skin and IMAGE_TYPE.
        return getLFImage( imageFile + skin + IMAGE_TYPE );
    } // getLFNormalImage
    
    /**
     * Every failure, including a null URL, is caught and logged, so callers get null instead of an
     * exception; the stream and the reader are disposed in finally whatever the outcome.
     */
    private static QPixmap getImage( URL imageURL ) {
        QPixmap image = null;
        KImageStream kStream = null;
        QImageReader imageReader = null;

        try {
            if( imageURL == null ) {
                throw new RuntimeException( "Invalid image URL " + imageURL );
            }
            kStream = new KImageStream( imageURL.openStream(), String.valueOf( imageURL ) );
            imageReader = new QImageReader( kStream );
            image = QPixmap.fromImageReader( imageReader );
            if( image != null ) {
                if( Logger.isDebugOn() ) {
                    Logger.debug( "!! Loaded QPixmap " + imageURL );
                }
                // keep this for garbage collection
                imgRecycler.addElement( image );
            } else {
                Logger.error( "cannot load QPixmap: " + imageURL );
            }
        } catch( Throwable t ) {
            // may be a missing image
            Logger.error( "cannot load QPixmap: " + imageURL, t );
        }
        finally {
            if( kStream != null ) {
                kStream.dispose();
                kStream = null;
            }
            if( imageReader != null ) {
                imageReader.dispose();
                imageReader = null;
            }
        }
        return image;
    } // getImage


    /**
     * Unlike getLFImage there is no catch here: an exception from ImageManager.getZipStream or
     * from decoding reaches the caller after finally disposes the stream and reader. A failed
     * decode is logged and not cached, so the next call tries again.
     */
    public static QPixmap getZipImage( String zipEntry ) {
        
        if( zipEntry == null ) {
            return null;
        }
        
        QPixmap image = null;
        KImageStream kStream = null;
        QImageReader imageReader = null;

        try {
            long t1 = System.currentTimeMillis();

            // cached?
            Object cachedImage = imageCache.get( zipEntry );
            if( cachedImage != null ) {
                if( Logger.isDebugOn() ) {
                    Logger.debug( "!!! return cached QPixmap: for " + zipEntry );
                }
                return ( QPixmap ) cachedImage;
            }

            InputStream stream = ImageManager.getZipStream( zipEntry );
            kStream = new KImageStream( stream, zipEntry );
            imageReader = new QImageReader( kStream );
            image = QPixmap.fromImageReader( imageReader );
            if( image != null ) {
                if( Logger.isDebugOn() ) {
                    Logger.debug( "!! Loaded QPixmap from skin ZIP " + zipEntry );
                }
                // keep this for garbage collection
                imgRecycler.addElement( image );
                imageCache.put( zipEntry, image );
            } else {
                Logger.error( "cannot load QPixmap: '" + zipEntry + "' from skin ZIP" );
            }
            long t2 = System.currentTimeMillis();
            totalTime += ( t2 - t1 );
            if( Logger.isDebugOn() ) {
                // Logs the running total followed by this call's own duration.
                Logger.debug( "createdImage for " + totalTime + "ms for " + ( t2 - t1 ) );
            }
        } finally {
            if( kStream != null ) {
                kStream.dispose();
                kStream = null;
            }
            if( imageReader != null ) {
                imageReader.dispose();
                imageReader = null;
            }
        }
        return image;
    } // getZipImage

} // ImageLoader
