/*
 * Sets up a graphics view for the panel scene: a frameless window sized to the scene, no
 * background clearing, no scene indexing, and an optional pixmap cache limit, all read from the
 * view and system properties. When either frame-rate property is set, it installs a tracker on the
 * viewport and a timer that asks for repaints nonstop. The constructor applies this setup to
 * itself, and closing the window only hides it.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.test.FpsTracker;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QCloseEvent;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QIcon;
import com.trolltech.qt.gui.QPixmapCache;
import com.trolltech.qt.gui.QWidget;

public class KGraphicsView extends QGraphicsView {

    /**
     * Boolean.getBoolean reads the system property once, at class load, and is true only for the
     * text "true" in any letter case.
     */
    public static final boolean MEASURE_SHELL_FPS = Boolean.getBoolean("cp.shell.fps");
    
    public static final boolean MEASURE_NAVBAR_FPS = Boolean.getBoolean("cp.navbar.fps");
    
    private static FpsTracker appViewTracker;
    
    private static QTimer viewUpdateTimer;

    public static void initView(QGraphicsView view) {
        // The view must already have a scene; fractional sizes are cut off, so an 800.7 by 480.2
        // scene gives an 800 by 480 view.
        view.setFixedSize((int) view.scene().width(), (int) view.scene().height());
        view.setWindowTitle("Acme Comfort Panel 3.1");

        if (!KUtils.isLinux()) {
            view.setWindowIcon(new QIcon(KSkinManager.getImage("02", "091").getFrame(1)));
        }

        view.setFrameShape(QFrame.Shape.NoFrame);

        if (KUtils.isLinux()) {
            // With NoViewportUpdate the view does not repaint itself when the scene changes, so
            // repaints must be asked for some other way.
            view.setViewportUpdateMode(ViewportUpdateMode.NoViewportUpdate);
        }
        
        // Qt then skips clearing the background before each paint and assumes the painting covers
        // every pixel.
        view.setAttribute(Qt.WidgetAttribute.WA_NoSystemBackground);        
        view.setAttribute(Qt.WidgetAttribute.WA_OpaquePaintEvent);
        view.setAutoFillBackground(false);
        view.setOptimizationFlags(QGraphicsView.OptimizationFlag.DontAdjustForAntialiasing);
        
        view.scene().setItemIndexMethod(QGraphicsScene.ItemIndexMethod.NoIndex);

        QWidget vp = view.viewport();
        vp.setAttribute(Qt.WidgetAttribute.WA_NoSystemBackground);
        vp.setAttribute(Qt.WidgetAttribute.WA_OpaquePaintEvent);
        vp.setAutoFillBackground(false);
        
        // Null when the property is missing or not an integer, which keeps Qt's default limit,
        // given in kilobytes.
        Integer cacheLimit =  Integer.getInteger("cp.QPixmapCache.limit");
        if (cacheLimit != null) {        	
        	QPixmapCache.setCacheLimit(cacheLimit);        	
        }
        
        if (MEASURE_SHELL_FPS || MEASURE_NAVBAR_FPS) {
        	appViewTracker = new FpsTracker(view);
        	((QObject) view.viewport()).installEventFilter(appViewTracker);
        	System.out.println("[SHELL] Installed fps tracker on " + view);
        	
        	// A zero interval fires whenever the event loop is idle, so update() is requested all
        	// the time and frames keep coming for measuring; each such call replaces the static
        	// tracker and timer.
        	viewUpdateTimer = new QTimer();
        	viewUpdateTimer.timeout.connect(view, "update()");
        	viewUpdateTimer.start(0);
        }
    }

    public KGraphicsView(KScene scene) {
        super(scene);

        initView(this);
    }

    @Override
    public void closeEvent(QCloseEvent e) {
        // Ignoring the event keeps the window open; hiding keeps the view and its scene alive so
        // they can be shown again.
        e.ignore();
        hide();
    }

}
