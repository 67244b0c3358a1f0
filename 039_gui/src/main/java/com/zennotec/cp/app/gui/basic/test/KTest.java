/*
 * Serves as the abstract base for the demo programs. Constructing any subclass initializes the
 * skin manager and builds one screen-sized KScene, whose isFWStarted always returns true, plus a
 * frameless fixed-size QGraphicsView. Both are stored in static fields that each subclass's main
 * passes to createKTest and then shows. The constants are read once, at class load, from
 * "cp."-prefixed system properties, so they must be given as -D options at launch. The static
 * helpers load images from IMAGES_DIR and cut or paint one frame of a vertically stacked strip
 * image.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * Base class for tests.
 */
public abstract class KTest {

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case.
	 * Integer.getInteger falls back to the given default when the property is absent or not a
	 * decimal number.
	 */
	public static final boolean DUMP_FRS = Boolean.getBoolean("cp.dump.frs");
	
	public static final int MENU_COUNT = Integer.getInteger("cp.menu.count",20);
	
	public static final boolean HIDE_MENUS = Boolean.getBoolean("cp.hide.menus");
	
	public static final boolean HIDE_BUTTONS = Boolean.getBoolean("cp.hide.buttons");
	
	public static final int ROTATION_FRAMES = Integer.getInteger("cp.rotation.frames",100);

	public static final int ROTATION_DURATION = Integer.getInteger("cp.rotation.duration",1000);
	
	public static final int OPACITY_DURATION = Integer.getInteger("cp.opacity.duration",1000);
	
	public static final boolean NO_ANIMATION = Boolean.getBoolean("cp.animation.disabled");
	
	public static final int LIGHTS_COUNT = Integer.getInteger("cp.lights.count",1);
	
	public static final int ROTATIONS_COUNT = Integer.getInteger("cp.rotations.count",1);
	
	public static final int UPDATE_FRAME_INTERVAL = Integer.getInteger("cp.frame.interval",40);
	
	public static final boolean ANIMATION_IMAGE_ARRAY = Boolean.getBoolean("cp.animation.images");
	
	public static final boolean ROUNDED_CLIPPING = Boolean.getBoolean("cp.rounded.clip");
	
	public static final int LIST_ITEMS = Integer.getInteger("cp.list.items", 1);
	
	/**
	 * The file name is appended directly, so a custom directory needs a trailing separator.
	 */
	public static final String IMAGES_DIR = System.getProperty("cp.images.dir", "classpath:com/zennotec/cp/app/gui/basic/ui/images/");
	
	/**
	 * Unlike Boolean.getBoolean, this comparison is case-sensitive, so "TRUE" leaves these debug
	 * flags off.
	 */
	public static final boolean DEBUG_PAINT = "true".equals(System.getProperty("cp.debug.paint","false"));
	
	public static final boolean DEBUG_PATH = "true".equals(System.getProperty("cp.debug.path","false"));
	
	public static final boolean DEBUG_UPDATE = "true".equals(System.getProperty("cp.debug.update","false"));

	public static final boolean DEBUG_SCROLL = "true".equals(System.getProperty("cp.debug.scroll","false"));
	
	public static final boolean TEST_FPS = Boolean.getBoolean("cp.debug.fps");
	
	public static final boolean EXPERIMENTAL = "true".equals(System.getProperty("cp.qtobject.noref","false"));
	
	/**
	 * This is the only non-final flag, so it can be changed while the program runs.
	 */
	public static boolean paintButtonRects = Boolean.getBoolean("cp.debug.paint.rects"); 
			
	/**
	 * These fields are shared by all tests; each new KTest instance replaces them, so one test
	 * runs per process.
	 */
	public static KScene scene; 
	public static QGraphicsView graphicsView;
    	

	public KTest() {
		
		// skins
		KSkinManager.initialize(2);
		
		// scene and graphics view
		scene = new KScene(new QRectF(0.0, 0.0, KUtils.getScreenSize().width(), KUtils.getScreenSize().height())) {
			protected boolean isFWStarted() {
				return true;
			}
		};
		graphicsView = new QGraphicsView(scene);
		graphicsView.setObjectName("BJE3.0 Splashscreen");
		graphicsView.setBackgroundBrush(new KBrush(KSkinManager.getGradientImage("ControlFrame","Background",1,480)));
		graphicsView.setFixedSize(KUtils.getScreenSize());
		graphicsView.setFrameShape(QFrame.Shape.NoFrame);

		// optimizations
		doOptimizations(graphicsView);
	}

	/**
	 * With NoViewportUpdate the view never repaints on scene changes by itself, so every repaint
	 * needs an explicit update() call such as the fps timer's. CacheBackground keeps the
	 * background brush in a pixmap, and DontAdjustForAntialiasing skips widening exposed regions.
	 */
	public static void doOptimizations(QGraphicsView graphicsView){
        graphicsView.setViewportUpdateMode(QGraphicsView.ViewportUpdateMode.NoViewportUpdate);
        graphicsView.setCacheMode(QGraphicsView.CacheModeFlag.CacheBackground); 
        graphicsView.setOptimizationFlags(QGraphicsView.OptimizationFlag.DontAdjustForAntialiasing);
	}

	
	
	public static QPixmap getQPixmap(String imageName){
		return new QPixmap(IMAGES_DIR+imageName);
	}

	/**
	 * Frames are stacked vertically from x 0; index 2 with height 40 copies rows 80 to 119 at the
	 * given width.
	 */
	public static QPixmap getMultipartPixmap(QPixmap sourcePixmap, int pixmapIndex, int pixmapWidth, int pixmapHeight){
		return sourcePixmap.copy(0, pixmapIndex * pixmapHeight, pixmapWidth, pixmapHeight);
	}
	
	/**
	 * Selects the same source rectangle as getMultipartPixmap but draws it scaled into target
	 * without creating a copy.
	 */
	public static void paintMultipartPixmap(QPainter painter, QRectF target, 
			QPixmap sourcePixmap, int pixmapIndex, int pixmapWidth, int pixmapHeight){
		painter.drawPixmap(target, sourcePixmap, new QRectF(0, pixmapIndex * pixmapHeight, pixmapWidth, pixmapHeight));
	}
	
	/**
	 * Subclasses add their widgets to the given scene here; main calls it after construction and
	 * before showing the view.
	 */
	protected abstract void createKTest(QGraphicsScene scene);

}
