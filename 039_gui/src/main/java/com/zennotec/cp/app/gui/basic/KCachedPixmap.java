package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QPixmap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * KCachedPixmap
 * 
 *         Class to store pixmaps in cache.
 *         
 */
public class KCachedPixmap extends QPixmap {
    
    /**
     * Static Fields
     */
    private static QSize[] sizes = KUtils.is9Inch() ?
            new QSize[] {
            new QSize(794, 352),
            new QSize(794, 352),
            new QSize(794, 352),
            new QSize(800, 480),
            new QSize(788, 427)
            } :
            new QSize[] {
            new QSize(1270, 608),
            new QSize(1270, 608),
            new QSize(1270, 608),
            new QSize(1280, 800),
            new QSize(1260, 728)
    };
    
    /**
     * The pool is filled only on the Qt thread by init and is read without locking, so access is
     * expected from that thread.
     */
    private static LinkedList pool = new LinkedList();
    
    /**
     * Member Fields
     */
    private boolean inUse = false;
    private QSize size;
    private static final boolean PIXMAP_CACHE_DEBUG = Boolean.getBoolean("bje.cp.app.pixcache.debug");
    /**
     * The cache is on unless the property is set to a value other than "true".
     */
    private static final boolean USE_PIXMAP_CACHE = System.getProperty("bje.cp.app.pixcache", "true").equals("true");
    
    /**
     * Constructor
     * 
     * @param dim the size of the pixmap.
     */
    private KCachedPixmap(QSize dim) {
        super(dim);
        size = dim;
    }

    /**
     * Initializes pool of images.
     */
    public static void init() {
        if (USE_PIXMAP_CACHE) {
            // The pool is filled later on the Qt event loop, so calls to get made before that run
            // always create new pixmaps.
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun() {
                    for (int i = 0; i < sizes.length; i++) {
                        pool.add(new KCachedPixmap(sizes[i]));
                    }
                }
            });
        }
    }
    
    /**
     * Gets pixmap from pool of pixmaps with same size.
     * 
     * @param dim the size of pixmap to return.
     * 
     * @return pixmap with same size as parameter, a new one if none is free in the pool.
     */
    public static QPixmap get(QSize dim) {
        int width = dim.width();
        int height = dim.height();
        
        return get(width,height);
    }
    
    /**
     * Gets a free pooled pixmap of the given size, or a new one if none is available.
     */
    public static QPixmap get(int width, int height) {
        if (PIXMAP_CACHE_DEBUG) {
            System.out.println("[PIXCACHE] Requesting image with size: (" + width + " x " + height + ")");
        }
        
        Iterator it = pool.iterator();
        while (it.hasNext()) {
            KCachedPixmap pix = (KCachedPixmap)it.next();
            // Only an exact width and height match that is not lent out is reused; the first match
            // wins.
            if (pix.inUse == false && pix.size.width() == width && pix.size.height() == height) {
                if (PIXMAP_CACHE_DEBUG) {
                    System.out.println("[PIXCACHE] OUT:Returning from cache");
                }
                pix.inUse = true;
                return pix;
            }
        }
        
        if (PIXMAP_CACHE_DEBUG) {
            System.out.println("[PIXCACHE] SIZE NOT FOUND! Creating new image.");
        }
        // The fallback is a plain QPixmap, not a KCachedPixmap, so it never enters the pool and
        // has no release method.
        return new QPixmap(width, height);
    }
    
    /**
     * A property bag containing the state of the pixmaps in the cache (in use or not).
     * @return state of pixmaps
     */
    public static Properties getState() {
        Properties props = new Properties();
        Iterator it = pool.iterator();
        int n = 0;
        while (it.hasNext()) {
            KCachedPixmap pix = (KCachedPixmap)it.next();
            props.put("PIXMAP_" + n, 
                    "size=" + pix.size + 
                    ", inUse=" + pix.inUse);
            
            n++;
        }
        
        return props;
    }
    
    /**
     * Releases a pixmap to pool.
     */
    public void release() {
        if (PIXMAP_CACHE_DEBUG) {
            System.out.println("[PIXCACHE] IN:Image with size " + size + " returned to cache");
        }
        
        // After release the pixmap may be handed out again by get, so the caller must stop using
        // it.
        inUse = false;
    }
}
