// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsView (draws nothing): a widget showing a scene; updates post paint events to its viewport.
package com.trolltech.qt.gui;

import java.util.EnumSet;

public class QGraphicsView extends QAbstractScrollArea {
    public enum ViewportUpdateMode {
        FullViewportUpdate, MinimalViewportUpdate, SmartViewportUpdate, BoundingRectViewportUpdate, NoViewportUpdate
    }

    public enum OptimizationFlag {
        DontClipPainter, DontSavePainterState, DontAdjustForAntialiasing
    }

    public enum CacheModeFlag {
        CacheNone, CacheBackground
    }

    private QGraphicsScene scene;
    private ViewportUpdateMode updateMode = ViewportUpdateMode.MinimalViewportUpdate;
    private final EnumSet<OptimizationFlag> optimizationFlags = EnumSet.noneOf(OptimizationFlag.class);
    private final EnumSet<CacheModeFlag> cacheMode = EnumSet.noneOf(CacheModeFlag.class);
    private QBrush backgroundBrush = new QBrush();

    public QGraphicsView(QWidget parent) {
        this(null, parent);
    }

    public QGraphicsView(QGraphicsScene scene) {
        this(scene, null);
    }

    public QGraphicsView(QGraphicsScene scene, QWidget parent) {
        super(parent);
        setScene(scene);
    }

    public QGraphicsScene scene() {
        return scene;
    }

    public void setScene(QGraphicsScene newScene) {
        if (scene != null) {
            scene.attachView(this, false);
        }
        scene = newScene;
        if (scene != null) {
            scene.attachView(this, true);
        }
    }

    /**
     * Kept but read nowhere here; Qt repaints according to this mode.
     */
    public void setViewportUpdateMode(ViewportUpdateMode mode) {
        updateMode = mode;
    }

    public void setOptimizationFlags(OptimizationFlag... flags) {
        optimizationFlags.clear();
        for (OptimizationFlag flag : flags) {
            optimizationFlags.add(flag);
        }
    }

    public void setCacheMode(CacheModeFlag... flags) {
        cacheMode.clear();
        for (CacheModeFlag flag : flags) {
            cacheMode.add(flag);
        }
    }

    public void setBackgroundBrush(QBrush brush) {
        backgroundBrush = brush;
    }

    public void update() {
        super.update();
        viewport().update();
    }
}
