package com.zennotec.cp.app.gui.skin;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.image.KImageInfo;
import com.zennotec.cp.app.gui.skin.image.KImageManager;
import com.zennotec.cp.app.gui.skin.image.KImageStream;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.DataHasher;
import com.zennotec.cp.app.gui.util.IniFile;
import com.zennotec.cp.app.gui.util.IniSection;
import com.trolltech.qt.QPair;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QConicalGradient;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QGradient;
import com.trolltech.qt.gui.QImage;
import com.trolltech.qt.gui.QImageReader;
import com.trolltech.qt.gui.QLinearGradient;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPen;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QRadialGradient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Raw Hashtable types are used throughout, and every value is cast on read. The string, color,
 * font and gradient caches map section to an inner Hashtable of key to value. The image, pixmap
 * and gradient-image caches are flat.
 */
@SuppressWarnings("unchecked")
public class KSkinManager {

    public static final int SKIN_BLACK = 1;
    public static final int SKIN_BLUE = 2;
    public static final int SKIN_LIGHT = 3;
    public static final String SKIN_NAME_BLACK = "01_black";
    public static final String SKIN_NAME_BLUE = "02_blue";
    public static final String SKIN_NAME_LIGHT = "03_light";
    public static final String PROP_SKIN_PATH = "bje.cp.skins.folder";
    public static final String GRADIENT_TYPE_LINEAR = "linear-gradient";
    public static final String GRADIENT_TYPE_RADIAL = "radial-gradient";
    public static final String GRADIENT_TYPE_CONICAL = "conical-gradient";
    /**
     * Stored in the string cache in place of a value, so a key known to be absent from skin.ini is
     * not looked up again. Hashtable cannot hold null, hence a sentinel object.
     */
    private static final Object MISSING_VALUE_CACHE_MARKER = new Object();
    /**
     * Frame count of the placeholder given for an image the skin lacks.
     */
    private static final int MISSING_IMAGE_FRAMES = 16;
    private static KSkinManager instance;
    private Hashtable stringCache = new Hashtable(300);
    private Hashtable colorCache = new Hashtable(100);
    private Hashtable fontCache = new Hashtable(3);
    private Hashtable gradientCache = new Hashtable(3);
    private Hashtable gradientImageCache = new Hashtable(3);
    private Hashtable imageCache = new Hashtable(100);
    private Hashtable pixmapCache = new Hashtable(100);
    private ZipFile skinZip;
    private IniFile skinIni;
    private String defaultFontName;
    private int defaultFontSize;
    private int defaultFontStyle;
    private KImageManager imageManager;
    private static File userImageFolder = null;
    private static QFont DEFAULT_FONT;
    /**
     * Indexed directly by the skin id, so index 0 is padding and SKIN_BLACK, SKIN_BLUE and
     * SKIN_LIGHT map to 1 to 3. Any other id throws ArrayIndexOutOfBoundsException inside
     * initialize, which is rethrown as a RuntimeException.
     */
    private static final String SKIN_NAMES[] = {"", SKIN_NAME_BLACK, SKIN_NAME_BLUE, SKIN_NAME_LIGHT};
    /**
     * Running estimate of the bytes held by user images, at 4 bytes per pixel. It is only reset by
     * resetUsageImageMemCounter.
     */
    static long userImagesMem;

    /**
     * Builds the singleton from the skin folder given by the bje.cp.skins.folder system property.
     * Calling it again first destroys the previous instance. Every failure, including a missing
     * property or skin, ends as a RuntimeException with the instance left null.
     */
    public static synchronized void initialize(int skinId) {
        if (instance != null) {
            // call destroy if already initialized
            destroy();
        }

        long t1 = System.currentTimeMillis();

        try {
            Logger.debug("!!! START INITIALIZING KSKIN");

            String skinsPath = System.getProperty(PROP_SKIN_PATH);
            if (skinsPath == null) {
                String message = "Cannot load skin. No path to skin folder provided.";
                Logger.error(message);
                throw new IllegalArgumentException(message);
            }

            String skinFolderPath = skinsPath;
            // Any value other than the default 9 selects the 12-inch skin set, e.g.
            // cp.display.size=12 or 7 both give "/cp_12_in/".
            int displaySize = Integer.getInteger("cp.display.size", 9);
            if (displaySize == 9) {
                skinFolderPath += "/cp_09_in/";
            } else {
                skinFolderPath += "/cp_12_in/";
            }
            // A zipped skin takes precedence. The plain folder of the same name is only tried when
            // "<name>.zip" does not exist.
            File skinFolder = new File(skinFolderPath + SKIN_NAMES[skinId] + ".zip");
            if (!skinFolder.exists()) {
                skinFolder = new File(skinFolderPath + SKIN_NAMES[skinId]);
            }
            // test if skin folder exists
            if (!skinFolder.exists()) {
                String message = "Cannot find skin in location: " + skinFolderPath + " with name: " + SKIN_NAMES[skinId];
                Logger.error(message);
                throw new IllegalArgumentException(message);
            }

            KSkinManager inst = new KSkinManager();
            inst.loadSkin(skinFolder);

            // load / init default font:
            String defFontString = inst.getString("Defaults", "Font");
            // With no Defaults/Font entry, the default font name, size and style keep their field
            // defaults and DEFAULT_FONT is not reassigned.
            if (defFontString != null) {
                // Example: "Arial,18,1" gives name Arial, size 18, bold. "18" alone keeps FreeSans
                // at size 18. Tokens past the third are ignored.
                String fontParams[] = getParametersAsTokens(defFontString, false);
                inst.defaultFontName = "FreeSans";
                inst.defaultFontSize = 16;
                inst.defaultFontStyle = 0;
                if (fontParams != null)
                    switch (fontParams.length) {
                    case 1: // font size only
                        inst.defaultFontSize = Integer.parseInt(fontParams[0]);
                        break;

                    case 2: // font name and size
                        inst.defaultFontName = fontParams[0];
                        inst.defaultFontSize = Integer.parseInt(fontParams[1]);
                        break;

                    default:
                        // font name, size and style
                        inst.defaultFontName = fontParams[0];
                        inst.defaultFontSize = Integer.parseInt(fontParams[1]);
                        inst.defaultFontStyle = Integer.parseInt(fontParams[2]);
                        break;
                }
                // create default font instance:
                DEFAULT_FONT = inst.getFont(inst.defaultFontName, inst.defaultFontSize, inst.defaultFontStyle);
            }

            // Published before the image manager is created. If that step throws, the catch block
            // clears the instance again.
            instance = inst;

            // init image manager:
            inst.imageManager = KImageManager.getInstance(skinFolder);
            inst.imageManager.loadImageMap();

            long t2 = System.currentTimeMillis();
            Logger.info("Loaded skin " + skinFolder.getAbsolutePath() + " in: " + (t2 - t1) + "ms");
        } catch (Throwable t) {
            // Leaves the manager uninitialized, so later static getters throw
            // IllegalStateException rather than working with a half-built skin.
            instance = null;
            String message = "Problem while initializing the KSkinManager";
            Logger.error(message, t);
            throw new RuntimeException(message + ": " + t);
        }
        Logger.debug("current thread: " + Thread.currentThread());
    }

    /**
     * Releases skin manager and its resources. The <code>initialize</code> method must be called after this terminal
     * operation to use skin manager again.
     */
    public static void destroy() {
        if (instance == null) {
            return;
        }

        instance.stringCache.clear();
        // dispose colors:
        Enumeration e = instance.colorCache.elements();
        while (e.hasMoreElements()) {
            Hashtable table = (Hashtable) e.nextElement();

            Enumeration en2 = table.elements();
            while (en2.hasMoreElements()) {
                QColor color = (QColor) en2.nextElement();
                color.dispose();
            }
        }
        instance.colorCache.clear();

        // dispose fonts:
        e = instance.fontCache.elements();
        while (e.hasMoreElements()) {
            Hashtable table = (Hashtable) e.nextElement();

            Enumeration en2 = table.elements();
            while (en2.hasMoreElements()) {
                QFont font = (QFont) en2.nextElement();
                font.dispose();
            }
        }
        instance.fontCache.clear();

        // dispose gradients:
        e = instance.gradientCache.elements();
        while (e.hasMoreElements()) {
            Hashtable table = (Hashtable) e.nextElement();

            Enumeration en2 = table.elements();
            while (en2.hasMoreElements()) {
                QGradient gradient = (QGradient) en2.nextElement();
                gradient.dispose();
            }
        }
        instance.gradientCache.clear();

        // dispose gradient images:
        e = instance.gradientImageCache.elements();
        while (e.hasMoreElements()) {
            QPixmap gradient = (QPixmap) e.nextElement();
            gradient.dispose();
        }
        instance.gradientImageCache.clear();

        // dispose images:
        e = instance.imageCache.elements();
        while (e.hasMoreElements()) {
            KMultipartImage image = (KMultipartImage) e.nextElement();
            image.dispose();
        }

        instance.imageCache.clear();
        // Pixmaps here are keys whose frames were already released with their owning images above,
        // so the table is only cleared.
        instance.pixmapCache.clear();

        if (instance.skinZip != null) {
            try {
                instance.skinZip.close();
            } catch (IOException ex) {
            }
            instance.skinZip = null;
        }

        instance.defaultFontName = null;
        instance.defaultFontSize = -1;
        instance.defaultFontStyle = -1;
        instance.skinIni = null;
        instance.imageManager = null;

        // Cleared last, so isInitialized stays true until all resources above are released.
        instance = null;
    }

    /**
     * @return true if skin packet was properly initialized and can be used
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Returns image resource path for which the specified pixmap instance was created.
     * 
     * @param pixmap
     *            image pixmap instance
     * @return image resource path e.g. sectionId_imageId_width_height/index
     * @see #getImage(String, String)
     */
    public static String getImagePath(QPixmap pixmap) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        // Returns null for pixmaps that did not come from a cached skin image, including
        // single-frame results built for a "/frameIndex" request.
        return (String) instance.pixmapCache.get(pixmap);
    }

    /**
     * Gets the image instance for <code>sectionId</code> and <code>imageId</code>.
     * 
     * @param sectionId
     *            source section
     * @param imageId
     *            id of image, optionally followed by <code>/frameIndex</code>
     * @return image structure
     */
    public static KMultipartImage getImage(String sectionId, String imageId) {
        if (instance == null) {
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");
        }
        return instance.getMultipartImage(sectionId, imageId, true);
    }

    /**
     * Gets the image instance for <code>sectionId</code> and <code>imageId</code>.
     * 
     * @param sectionId
     *            source section
     * @param imageId
     *            id of image, optionally followed by <code>/frameIndex</code>
     * @param cache
     *            whether to cache the loaded image in the skin
     * @return image structure
     */
    public static KMultipartImage getImage(String sectionId, String imageId, boolean cache) {
        if (instance == null) {
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");
        }
        return instance.getMultipartImage(sectionId, imageId, cache);
    }

    /**
     * Unlike the other static getters, there is no initialization check here, and the result is
     * never cached. Each call decodes the image again.
     */
    public static QPixmap getSkinImage(String sectionId, String imageId) {
        KImageInfo imageInfo = instance.imageManager.getImageInfo(sectionId, imageId);
        if (imageInfo == null)
            return instance.getEmptyImage(false).getFrame(0);

        return instance.loadSkinImage(sectionId, imageId);
    }

    public static void resetUsageImageMemCounter() {
        userImagesMem = 0;
    }

    public static long getUserImageMemCounter() {
        return userImagesMem;
    }

    /**
     * The path is resolved against the user image folder. A missing file yields null. Each
     * successful load adds width*height*4 to the memory counter, e.g. 100x50 adds 20000.
     */
    public static QPixmap loadUserImage(String path) {

        String absPath = new File(getUserImageFolder(), path).getAbsolutePath();
        QPixmap pixmap = null;
        try {
            pixmap = loadPixmapFromStream(new FileInputStream(absPath));
        } catch (FileNotFoundException fnfe) {
            return null;
        }
        if (pixmap != null && !pixmap.isNull()) {
            userImagesMem += pixmap.width() * pixmap.height() * 4;
            return pixmap;
        }
        return null;
    }

    public static File getUserImageFolder() {
        if (userImageFolder == null) {
            // Resolved once and memoized. A later change to mbs.storage.root has no effect on the
            // folder.
            userImageFolder = new File(System.getProperty("mbs.storage.root", "storage") + File.separator + "resources" + File.separator + "images");
        }
        return userImageFolder;
    }

    public static String getUserImageFolderPath() {
        getUserImageFolder();
        return userImageFolder == null ? null : userImageFolder.getAbsolutePath();
    }

    /**
     * Get color instance.
     * 
     * @param section
     *            skin section
     * @param key
     *            color key in the section
     * @return the requested color first pick it from cache, if not there create it
     */
    public static QColor getColor(String section, String key) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        return instance.getSkinColor(section, key);
    }

    /**
     * <p>
     * Generates the color instance by color definition.
     * </p>
     * 
     * @param colorDef
     *            color id name or color r,g,b or color name with alfa channel value e.g. white%50
     * @return the requested color instance
     */
    public static QColor getColor(String colorDef) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        return instance.getSkinColor(colorDef);
    }

    /**
     * Get font instance. Font object is first created and then cached for later use.
     * 
     * @param section
     *            skin section
     * @param key
     *            font key in the section
     * @return the requested font instance
     */
    public static QFont getFont(String section, String key) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        return instance.getSkinFont(section, key);
    }

    public static QLinearGradient getLinearGradient(String section, String key, int startX, int startY, int finalStopX, int finalStopY) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        QLinearGradient gradient = (QLinearGradient) instance.getSkinGradient(section, key);
        if (gradient == null)
            return null;

        gradient.setStart(startX, startY);
        gradient.setFinalStop(finalStopX, finalStopY);

        return gradient;
    }

    /**
     * Gets gradient from skin for specified section and key. Generic gradient is cached in skin manager for later usage
     * (to avoid unnecessary steps on creation process).
     * 
     * @param section
     *            source section
     * @param key
     *            text definition of gradient
     * @return gradient instance
     * @see QRadialGradient
     * @see QConicalGradient
     */
    public static QGradient getGradient(String section, String key) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        return instance.getSkinGradient(section, key);
    }

    public static QPixmap getGradientImage(String section, String key, int width, int height) {
        if (instance == null)
            throw new IllegalStateException("Skin not initialized! Call method initialize(int) first!");

        return instance.getSkinGradientImage(section, key, width, height);
    }

    /**
     * "icon/2" selects frame 2 of image "icon". A non-numeric suffix throws NumberFormatException.
     * Unknown images yield the red-cross placeholder instead of null (the shared one when cached).
     */
    private KMultipartImage getMultipartImage(String sectionId, String imageId, boolean cache) {
        int frameIndex = -1;

        int index = imageId.indexOf("/");
        if (index != -1) {
            frameIndex = Integer.parseInt(imageId.substring(index + 1));
            imageId = imageId.substring(0, index);
        }

        // ask manager for image definition:
        KImageInfo imageInfo = imageManager.getImageInfo(sectionId, imageId);


        if (imageInfo == null) {
            // try to find cached "missing" image
            return getEmptyImage(cache);
        }

        KMultipartImage result = null;
        if (cache)// try to get image from cache

            result = (KMultipartImage) imageCache.get(imageInfo.getPath());
        if (result == null) {
            QPixmap pixmap = loadSkinImage(sectionId, imageId);
            result = new KMultipartImage(pixmap, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo);
            if (cache && result != null) {// cache loaded image
                imageCache.put(imageInfo.getPath(), result);

                // Reverse-lookup key for getImagePath, e.g. section "main", id "icon", 32x32 gives
                // frames "main_icon_32_32/0", "main_icon_32_32/1" and so on.
                String path = sectionId + "_" + imageId + "_" + imageInfo.getWidth() + "_" + imageInfo.getHeight() + "/";
                // cache all pixmaps from image:
                int size = result.frameCount();
                QPixmap pic;

                for (int i = 0; i < size; i++) {
                    pic = result.getFrame(i);
                    if (pic != null)
                        pixmapCache.put(pic, path + i);
                }
            }
        }

        // should return sub-image?
        if (result != null && frameIndex != -1) {
            QPixmap frame = result.getFrame(frameIndex);
            // An out-of-range frame index yields null rather than the placeholder.
            if (frame == null)
                return null;

            // Wraps a single frame. This wrapper is never cached, so each frame request builds a
            // new one.
            result = new KMultipartImage(result.getFrame(frameIndex));
        }

        return result;
    }

    /**
     * Returns image marker for missing or erroneous images.
     * 
     * @return cross image indicating missing resource
     */
    private KMultipartImage getEmptyImage(boolean cache) {
        // Stored under the literal key "missing" in the same table as path-keyed images, so it is
        // created once per skin and disposed by destroy; one not cached is its caller's, who disposes it.
        KMultipartImage result = cache ? (KMultipartImage) imageCache.get("missing") : null;

        if (result == null) {
            // draw cross image

            // Frames of 20x20, enough for the frame indexes and animations the widgets ask of any image.
            QPixmap pixmap = new QPixmap(20, 20 * MISSING_IMAGE_FRAMES);
            pixmap.fill(QColor.transparent);
            QPainter painter = new QPainter(pixmap);
            painter.setRenderHint(QPainter.RenderHint.Antialiasing);
            painter.setPen(new QPen(QColor.red, 5));
            painter.drawLine(0, 0, 20, 20);
            painter.drawLine(20, 0, 0, 20);

            painter.end();
            painter.dispose();

            // cache result:
            result = new KMultipartImage(pixmap, 20, 20, new KImageInfo(null, "missing", 20, 20, "missing", "missing", null));
            if (cache)
                imageCache.put("missing", result);
        }
        return result;
    }

    /**
     * Synchronized on the instance so the image manager's stream is consumed by one thread at a
     * time.
     */
    private synchronized QPixmap loadSkinImage(String sectionId, String imageId) {
        InputStream in = imageManager.getImageStream(sectionId, imageId);

        if (in != null)
            return loadPixmapFromStream(in);
        else
            return null;
    }

    /**
     * The reader and stream wrappers are disposed even when decoding throws. Whether the pixmap is
     * null or empty is left to the caller to check.
     */
    public static QPixmap loadPixmapFromStream(InputStream is) {
        KImageStream kStream = null;
        QImageReader imageReader = null;
        QPixmap pixmap = null;

        try {
            kStream = new KImageStream(is, "");
            imageReader = new QImageReader(kStream);
            pixmap = QPixmap.fromImageReader(imageReader);
        } finally {
            if (kStream != null) {
                kStream.dispose();
                kStream = null;
            }
            if (imageReader != null) {
                imageReader.dispose();
                imageReader = null;
            }
        }
        return pixmap;
    }

    /**
     * The read image is returned before the finally block disposes the reader and stream, so the
     * QImage outlives them.
     */
    public static QImage loadImageFromStream(InputStream is) {
        KImageStream kStream = null;
        QImageReader imageReader = null;

        try {
            kStream = new KImageStream(is, "");
            imageReader = new QImageReader(kStream);
            return imageReader.read();
        } finally {
            if (kStream != null) {
                kStream.dispose();
                kStream = null;
            }
            if (imageReader != null) {
                imageReader.dispose();
                imageReader = null;
            }
        }
    }

    // returns gradient instance defined in skin.ini
    private synchronized QGradient getSkinGradient(String section, String key) {
        // A missing section or key returns null before the cache is touched, so absent gradients
        // are looked up in the ini on every call.
        IniSection iniSection = skinIni.getSection(section, true);
        String value = (iniSection == null) ? null : iniSection.getValue(key);
        if (value == null)
            return null;

        // The cached instance is shared by all callers. getLinearGradient changes its start and
        // stop points in place.
        QGradient gradient = (QGradient) getFromCache(gradientCache, section, key);
        if (gradient == null) {
            Properties params = new Properties();
            String type = parseGradientDefinition(value, params);

            // Type names compare case-insensitively. An unknown type leaves the gradient null, and
            // nothing is cached.
            if (GRADIENT_TYPE_LINEAR.equalsIgnoreCase(type))
                gradient = createLinearGradient(params);
            else if (GRADIENT_TYPE_RADIAL.equalsIgnoreCase(type))
                gradient = createRadialGradient(params);
            else if (GRADIENT_TYPE_CONICAL.equalsIgnoreCase(type))
                gradient = createConicalGradient(params);

            if (gradient != null)
                cache(gradientCache, section, key, gradient);
        }

        return gradient;
    }

    /**
     * The DataHasher comes from a pool. On a cache hit it is returned to the pool. On a miss it
     * stays in use as the new cache key.
     */
    private QPixmap getSkinGradientImage(String section, String key, int width, int height) {
        DataHasher hasher = DataHasher.getDataHasher();
        hasher.setData(section, key + "_" + width + "_" + height);

        QPixmap result = (QPixmap) gradientImageCache.get(hasher);

        if (result == null) {

            // create gradient:
            QGradient gradient = getSkinGradient(section, key);
            if (gradient == null)
                return null;

            // gradient cannot be reused for drawing so create a clone here and
            // set consistent start and final stop points
            QGradient clone = gradient.clone();
            if (clone instanceof QLinearGradient) {
                ((QLinearGradient) clone).setStart(0, 0);
                ((QLinearGradient) clone).setFinalStop(0, height);
            }

            // assume that alpha channel will be applied per pixel by image's
            // alpha channel so use only full color in gradient
            int alpha = 255;
            // Stops are made opaque so the fill is uniform. If several stops are translucent, the
            // alpha of the last one wins and is later applied to the whole pixmap.
            List<QPair<Double, QColor>> stops = clone.stops();
            for (int i = 0; i < stops.size(); i++) {
                QPair<Double, QColor> stop = stops.get(i);
                QColor stopColor = stop.second;
                if (stopColor.alpha() != 255) {
                    // store alpha, but pass only full color values:
                    alpha = stopColor.alpha();
                    stopColor.setAlpha(255);
                }
            }
            clone.setStops(stops);

            // create pixmap gradient
            result = new QPixmap(width, height);
            QBrush background = new QBrush(clone);
            QPainter painter = new QPainter();

            painter.begin(result);
            painter.fillRect(0, 0, width, height, background);
            painter.end();

            // brush is not disposed directly but handed over to KUtils
            KUtils.refQObject(background);
            painter.dispose();
            clone.dispose();

            if (alpha != 255) {
                // store alpha channel
                QPixmap alphaChannel = new QPixmap(width, height);
                // A gray level equal to the alpha is used as the mask, e.g. 50% stored as 127
                // gives an alpha channel of 127 everywhere.
                QColor alphaColor = new QColor(alpha, alpha, alpha, alpha);
                alphaChannel.fill(alphaColor);

                result.setAlphaChannel(alphaChannel);

                KUtils.refQObject(alphaColor);
                alphaChannel.dispose();
            }

            // cache image
            if (result != null)
                gradientImageCache.put(hasher, result);
        } else
            DataHasher.recycle(hasher);

        return result;
    }

    /**
     * Without both start and final-stop, the gradient uses the QLinearGradient defaults.
     */
    private QGradient createLinearGradient(Properties params) {
        QLinearGradient gradient = null;

        String start = params.getProperty("start");
        String finalStop = params.getProperty("final-stop");

        // create gradient instance applying start and final stop coordinates (if defined):
        if (start != null && finalStop != null) {
            // coordinates are defined in colon-separated pair:
            double startX = Double.parseDouble(start.substring(0, start.indexOf(':')));
            double startY = Double.parseDouble(start.substring(start.indexOf(':') + 1));

            double finalStopX = Double.parseDouble(finalStop.substring(0, finalStop.indexOf(':')));
            double finalStopY = Double.parseDouble(finalStop.substring(finalStop.indexOf(':') + 1));

            gradient = new QLinearGradient(startX, startY, finalStopX, finalStopY);
        } else
            gradient = new QLinearGradient();

        // assign spread:
        String spread = params.getProperty("gradient-spread");
        parseSpread(spread, gradient);

        // assign stop points:
        String stops = params.getProperty("stops");
        parseStopPoints(stops, gradient);

        return gradient;
    }

    private void parseSpread(String spread, QGradient gradient) {
        // spread is defined directly in "gradient-spread" property
        if (spread != null && spread.length() > 0) {
            // Only "repeat" and "reflect" are recognized, case-sensitively. Anything else keeps
            // the default spread.
            if ("repeat".equals(spread))
                gradient.setSpread(QGradient.Spread.RepeatSpread);
            else if ("reflect".equals(spread))
                gradient.setSpread(QGradient.Spread.ReflectSpread);
        }
    }

    /**
     * Stops are separated by ';' because ',' already separates gradient parameters. Example:
     * "0:red;0.5:#FFEEEE%40;1:blue" places red at 0, a pale color at 40% alpha at 0.5 and blue at
     * 1.
     */
    private void parseStopPoints(String stops, QGradient gradient) {
        // gradient stops are defined in "stops" property
        if (stops != null && stops.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(stops, ";");
            String stop;
            String colorDef;
            double position;
            String colorName;
            double alpha;
            while (tokenizer.hasMoreTokens()) {
                stop = tokenizer.nextToken();

                position = Double.parseDouble(stop.substring(0, stop.indexOf(':')));
                colorDef = stop.substring(stop.indexOf(':') + 1);
                // color definition consist of color name and optional alpha channel definition:
                colorName = parseColorName(colorDef);
                alpha = parseColorAlpha(colorDef);

                // assign stop point:
                QColor color = new QColor(colorName);
                color.setAlphaF(alpha);
                gradient.setColorAt(position, color);
            }
        }
    }

    /*
     * Parses color definition to separate color name and alpha channel definition. Color definition has two parts:
     * <ul> <li>color name e.g. yellow or #FFEEEE - first part</li> <li>alpha channel definition e.g. %87 - optional
     * second part</li> </ul>
     */
    private String parseColorName(String colorDef) {
        int alphaIndex = colorDef.indexOf('%');
        if (alphaIndex == -1)
            return colorDef;

        return colorDef.substring(0, alphaIndex);
    }

    private double parseColorAlpha(String colorDef) {
        int alphaIndex = colorDef.indexOf('%');
        if (alphaIndex == -1)
            return 1;

        // The percentage is divided by 100, e.g. "%50" gives 0.5 and "%100" gives 1.0. A missing
        // '%' means fully opaque.
        return (double) Integer.parseInt(colorDef.substring(alphaIndex + 1)) / 100d;
    }

    private QGradient createRadialGradient(Properties params) {
        QRadialGradient gradient = new QRadialGradient();

        String center = params.getProperty("center");
        // assign gradient's center point:
        if (center != null && center.length() > 0) {
            double centerX = Double.parseDouble(center.substring(0, center.indexOf(':')));
            double centerY = Double.parseDouble(center.substring(center.indexOf(':') + 1));
            gradient.setCenter(centerX, centerY);
        }

        // assign gradient's radius:
        String radiusStr = params.getProperty("radius");
        if (radiusStr != null && radiusStr.length() > 0) {
            double radius = Double.parseDouble(radiusStr);
            gradient.setRadius(radius);
        }

        // assign optional focal point:
        String focalPoint = params.getProperty("focal-point");
        // The focal-point values are passed to setCenter, so when both are given, focal-point
        // overrides center.
        if (focalPoint != null && focalPoint.length() > 0) {
            double focalPointX = Double.parseDouble(focalPoint.substring(0, focalPoint.indexOf(':')));
            double focalPointY = Double.parseDouble(focalPoint.substring(focalPoint.indexOf(':') + 1));
            gradient.setCenter(focalPointX, focalPointY);
        }

        // assign stop points:
        String stops = params.getProperty("stops");
        parseStopPoints(stops, gradient);

        return gradient;
    }

    private QGradient createConicalGradient(Properties params) {
        QConicalGradient gradient = new QConicalGradient();

        String center = params.getProperty("center");
        // assign gradient's center point:
        if (center != null && center.length() > 0) {
            double centerX = Double.parseDouble(center.substring(0, center.indexOf(':')));
            double centerY = Double.parseDouble(center.substring(center.indexOf(':') + 1));
            gradient.setCenter(centerX, centerY);
        }

        // assign gradient's angle:
        String angleStr = params.getProperty("angle");
        if (angleStr != null && angleStr.length() > 0) {
            double angle = Double.parseDouble(angleStr);
            gradient.setAngle(angle);
        }

        // assign stop points:
        String stops = params.getProperty("stops");
        parseStopPoints(stops, gradient);

        return gradient;
    }

    // parses defined gradient and returns type of gradient, and fills properties
    private String parseGradientDefinition(String definition, Properties props) {
        String type;
        String params;
        definition = definition.trim();

        // get gradient type and parameters:
        type = definition.substring(0, definition.indexOf('('));
        params = definition.substring(definition.indexOf('(') + 1, definition.indexOf(')'));

        // fill params properties:
        StringTokenizer tokenizer = new StringTokenizer(params, ",");
        String param;
        String name;
        String value;
        while (tokenizer.hasMoreTokens()) {
            param = tokenizer.nextToken();
            name = param.substring(0, param.indexOf('='));
            value = param.substring(param.indexOf('=') + 1);
            props.put(name, value);
        }
        return type;
    }

    // returns font instance defined in skin.ini
    private QFont getSkinFont(String section, String key) {
        // Missing section or key gives null, but a missing ini entry gives DEFAULT_FONT, which may
        // itself be null if the skin has no default font.
        if (section == null || key == null)
            return null;

        QFont result = (QFont) getFromCache(fontCache, section, key);

        if (result == null) {
            String fontValue = getString(section, key);
            if (fontValue == null) {
                return DEFAULT_FONT;
            }

            String fontParams[] = getParametersAsTokens(fontValue, false);
            // One token is a size only, two are name and size, and three or more are name, size
            // and style.
            if (fontParams.length == 1) // using default skin font name
                result = getFont(defaultFontName, Integer.parseInt(fontParams[0]), defaultFontStyle);
            else if (fontParams.length == 2) // font name and size, default style
                result = getFont(fontParams[0], Integer.parseInt(fontParams[1]), defaultFontStyle);
            else
                result = getFont(fontParams[0], Integer.parseInt(fontParams[1]), Integer.parseInt(fontParams[2]));

            if (result != null)
                cache(fontCache, section, key, result);
        }

        return result;
    }

    private void loadSkin(File skinFolder) throws IOException {
        InputStream rstream = null;
        if (skinFolder.isFile()) {
            // skin is delivered as ZIP file:
            skinZip = new ZipFile(skinFolder);
            // The zip stays open in skinZip for later entry reads, and is closed in destroy.
            rstream = getZipStream("skin.ini");
        } else {
            // load skin from pure files
            rstream = new FileInputStream(new File(skinFolder, "skin.ini"));
        }
        // initialize structure:
        skinIni = new IniFile();
        skinIni.load(rstream);
    }

    private InputStream getZipStream(String path) {

        try {
            ZipEntry entry = skinZip.getEntry(path);

            // The missing-entry exception is caught below and rethrown with the same message after
            // logging.
            if (entry == null)
                throw new IllegalArgumentException("ERROR in skin ZIP - entry not found: '" + path + "'");

            return skinZip.getInputStream(entry);
        } catch (Exception e) {
            Logger.error("Cannot read zip entry " + path, e);
            throw new IllegalArgumentException("ERROR in skin ZIP - entry not found: '" + path + "'");
        }
    }

    // returns color defined in skin.ini
    private synchronized QColor getSkinColor(String section, String key) {
        if (section == null || key == null)
            return null;

        QColor result = (QColor) getFromCache(colorCache, section, key);
        if (result == null) {
            result = getSkinColor(getString(section, key));
            if (result != null) {
                cache(colorCache, section, key, result);
            }
        }
        return result;
    }

    /**
     * Accepts "white", "white%50", "white,50", "255,8,0" or "255,8,0,50". Alpha is given in
     * percent. Other token counts leave colorName null.
     */
    private QColor getSkinColor(String colorDefinition) {
        String[] par = getParametersAsTokens(colorDefinition, false);
        if (colorDefinition == null || par == null)
            return null;

        String colorName = null;
        double alpha = 1;

        if (par.length == 1) { // color name only
            // this can be also a color name with alpha channel value e.g. white%50
            colorName = parseColorName(par[0]);
            alpha = parseColorAlpha(par[0]);
        } else if (par.length == 2) { // color name with alpha channel value
            colorName = par[0];
            alpha = Integer.parseInt(par[1]) / 100d;
        } else if (par.length == 3) { // color RGB components
            colorName = getHexTriplet(par);
        } else if (par.length == 4) { // color RGB components and alpha channel
            colorName = getHexTriplet(par);
            alpha = Integer.parseInt(par[3]) / 100d;
        }

        QColor result = new QColor(colorName);
        // Alpha is only set below 1, so a full-opacity definition keeps whatever alpha the color
        // name itself implies.
        if (alpha < 1) {
            result.setAlphaF(alpha);
        }
        return result;
    }

    /**
     * Each component is zero-padded to two hex digits, e.g. 255,8,0 gives "#FF0800". Values above
     * 255 produce more than two digits per component.
     */
    private String getHexTriplet(String[] rgb) {
        int r = Integer.parseInt(rgb[0]);
        int g = Integer.parseInt(rgb[1]);
        int b = Integer.parseInt(rgb[2]);
        StringBuffer buff = new StringBuffer("#");
        if (r < 16)
            buff.append("0");
        buff.append(Integer.toHexString(r).toUpperCase());
        if (g < 16)
            buff.append("0");
        buff.append(Integer.toHexString(g).toUpperCase());
        if (b < 16)
            buff.append("0");
        buff.append(Integer.toHexString(b).toUpperCase());

        return buff.toString();
    }

    // style: 1 = bold, 2 = italic, 3 = bold and italic
    private synchronized QFont getFont(String name, int size, int style) {
        QFont result = new QFont(name);
        result.setPixelSize(size);
        result.setBold(style == 1 || style == 3);
        result.setItalic(style == 2 || style == 3);

        return result;
    }

    /**
     * Splits on ',' and trims each token. Empty tokens are skipped, so "a,,b," gives {"a","b"}.
     * Returns null for null, empty or comma-only input. The first pass counts tokens so the array
     * can be sized exactly.
     */
    private static String[] getParametersAsTokens(String str, boolean intern) {
        String result[] = null;
        int lastIndex;
        if (str != null && (lastIndex = str.length() - 1) >= 0) {
            int first = 0;

            int last = lastIndex;

            if (first <= lastIndex && last >= first) {
                int charIndex;
                char c;
                int tokens = 0;
                int lastStart = -1;
                String subs;
                for (charIndex = first; charIndex <= last; charIndex++) {
                    c = str.charAt(charIndex);
                    if (c == ',') {
                        if (lastStart >= 0) {
                            lastStart = -1;
                            tokens++;
                        }
                        continue;
                    }
                    if (lastStart == -1)
                        lastStart = charIndex;
                }

                // Counts the final token, which has no trailing comma to close it.
                tokens = lastStart < 0 ? tokens : tokens + 1;
                if (tokens > 0) {
                    result = new String[tokens];
                    lastStart = -1;
                    int current = 0;

                    for (charIndex = first; charIndex <= last; charIndex++) {
                        c = str.charAt(charIndex);
                        if (c == ',') {
                            if (lastStart >= 0) {
                                subs = str.substring(lastStart, charIndex).trim();
                                result[current++] = intern ? subs.intern() : subs;
                                lastStart = -1;
                            }
                            continue;
                        }
                        if (lastStart == -1)
                            lastStart = charIndex;
                    }

                    if (lastStart >= 0) {
                        subs = str.substring(lastStart, last + 1).trim();
                        result[current] = intern ? subs.intern() : subs;
                    }
                }
            }
        }
        return result;
    }

    private synchronized String getString(String section, String key) {
        if (section == null || key == null)
            return null;

        Object result = getFromCache(stringCache, section, key);
        // A remembered miss returns null without consulting the ini again.
        if (MISSING_VALUE_CACHE_MARKER.equals(result))
            return null;

        if (result == null) {
            // get from INI file:
            IniSection iniSection = skinIni.getSection(section, true);
            if (iniSection != null) {
                result = iniSection.getValue(key);
                if (result == null) {
                    // remember that this missing value was required
                    cache(stringCache, section, key, MISSING_VALUE_CACHE_MARKER);
                } else {
                    cache(stringCache, section, key, result);
                }
            }
        }

        return (String) result;
    }

    /**
     * Returns null both when the section has no table yet and when the key is absent in it.
     */
    private Object getFromCache(Hashtable cache, String section, String key) {
        Hashtable values = (Hashtable) cache.get(section);

        if (values != null) {
            return values.get(key);
        }

        return null;
    }

    /**
     * Creates the per-section table on first use. Storing the same key twice replaces the older
     * value without disposing it.
     */
    private void cache(Hashtable cache, String section, String key, Object value) {
        Hashtable values = (Hashtable) cache.get(section);

        if (values == null) {
            values = new Hashtable();
            cache.put(section, values);
        }

        values.put(key, value);
    }
}
