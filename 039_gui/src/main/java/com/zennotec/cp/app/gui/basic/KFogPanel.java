package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QRegion;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.List;

/**
 * Shared fog overlay: one instance per scene-property store, created on first use and kept in a
 * KUtils property so every caller fogs through the same item.
 */
public final class KFogPanel extends KComponent {

    private static final String FOG_PANEL_INSTANCE = "cp.fog.instance";

    /**
     * Property key for the nesting count of showFog calls; the fog only hides when matching
     * hideFog calls bring this back to zero.
     */
    private static final String FOG_PANEL_INSTANCE_COUNT = "cp.fog.instance.count";

    private final QBrush defaultBackground;

    private QBrush currentBackground;

    private KMouseListener mouseListener;

    private QRegion clipRegion;

    private KFogPanel(KScene scene) {
        setCacheMode(CacheMode.NoCache , KUtils.DEFAULT_QSIZE);
        // Z value 19 puts the fog above any item with a lower Z, so only items whose rectangles
        // are cut out of the clip region stay unfogged.
        setZValue(19.0);
        setVisible(false);
        scene.addItem(this);
        defaultBackground = new QBrush(KSkinManager.getColor("Defaults", "Fog"));
    }

    protected boolean isOpaque() {
        return false;
    }

    @Override
    public void paint(QPainter painter, QStyleOptionGraphicsItem options, QWidget widget) {
        try {
            if (KTest.DEBUG_PAINT) {
                System.out.println("paint: " + this);
            }
            QPainterPath path = new QPainterPath();
            // Only the clip region is filled, so the holes cut for visible items and menu entries
            // stay unfogged while the rest of the bounding rectangle is covered.
            path.addRegion(clipRegion);
            // A color passed to showFog overrides the skin default only until the fog is hidden,
            // since hideFogPanel clears currentBackground.
            painter.fillPath(path, currentBackground == null ? defaultBackground : currentBackground);

            KUtils.refQObject(clipRegion);
            KUtils.refQObject(path);
        } catch (Throwable t) {
            Logger.error("Exception in paint method: " + this, t);
            if (KUtils.isDebugOn()) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void mousePressEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (mouseListener != null) {
                QPointF point = event.pos();
                int xx = (int) point.x();
                int yy = (int) point.y();
                // Positions are truncated to int, so 10.9 becomes 10; the event source passed on
                // is always null.
                mouseListener.mousePressed(new KMouseEvent(null, xx, yy));
            }
            // Signals are blocked on the press event after the listener runs.
            event.blockSignals(true);
            KUtils.refQObject(event);
        } catch (Throwable t) {
            Logger.error("Exception in mousePressEvent: " + this, t);
            if (KUtils.isDebugOn()) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
        try {
            if (mouseListener != null) {
                QPointF point = event.pos();
                int xx = (int) point.x();
                int yy = (int) point.y();
                mouseListener.mouseReleased(new KMouseEvent(null, xx, yy));
            }
            KUtils.refQObject(event);
        } catch (Throwable t) {
            Logger.error("Exception in mouseReleaseEvent: " + this, t);
            if (KUtils.isDebugOn()) {
                t.printStackTrace();
            }
        }
    }


    /**
     * A null fogRect means the whole scene rectangle is fogged.
     */
    private void showFogPanel(QRectF fogRect, QGraphicsItemInterface[] tmpVisibleItems, KMouseListener mouseListener,
            KMenu menu, QColor bgColor) {
        if (fogRect == null) {
            fogRect = scene().sceneRect();
        }
        // A repeat call for the same rectangle while visible keeps the old clip, color and
        // listener, so new visible items or colors are ignored until the rectangle changes or the
        // fog is hidden.
        if (isVisible() && boundingRect.equals(fogRect)) {
            return;
        }

        currentBackground = (bgColor == null) ? null : new QBrush(bgColor);

        boundingRect.setRect(fogRect.x(), fogRect.y(), fogRect.width(), fogRect.height());

        this.mouseListener = mouseListener;
        QRegion subtractRegion = new QRegion();

        // Each item's scene bounds are rounded to an integer rectangle and merged into one region
        // of holes.
        if (tmpVisibleItems != null) {
            for (int i = 0; i < tmpVisibleItems.length; i++) {
                subtractRegion = subtractRegion.operator_add(tmpVisibleItems[i].sceneBoundingRect().toRect());
            }
        }

        if (menu != null) {
            List visibleItems = menu.getVisibleItems();
            if (visibleItems != null) {
                Iterator it = visibleItems.iterator();
                while (it.hasNext()) {
                    QRect subRect = ((QGraphicsItemInterface) it.next()).sceneBoundingRect().toRect();
                    subtractRegion = subtractRegion.operator_add(subRect);
                    KUtils.refQObject(subRect);
                }
            }
        }

        // Clip region = fogged rectangle minus the union of all holes; for example 0,0,800x480
        // minus an item at 100,100,50x50 leaves a frame with one square hole.
        clipRegion = new QRegion(boundingRect().toRect()).subtracted(subtractRegion);

        // The item is made visible before the repaint so the repaint of the new rectangle draws
        // the fog.
        setVisible(true);
        QRectF rect = boundingRect;
        repaintRect(rect, true);

        KUtils.refQObject(rect);
        KUtils.refQObject(clipRegion);
        KUtils.refQObject(subtractRegion);

        if (KTest.DEBUG_PAINT) {
            System.out.println(hashCode() + " showFogPanel: " + boundingRect + ", scene:" + KUtils.getScene().hashCode() + ", " + KUtils.getScene().isActive());
        }
    }

    /**
     * Only acts when visible; it also drops the listener, so a later showFog without one gets no
     * mouse callbacks.
     */
    private void hideFogPanel() {
        if (isVisible()) {
            currentBackground = null;
            setVisible(false);
            QRectF br = boundingRect;
            repaintRect(br, false);
            KUtils.refQObject(br);
            mouseListener = null;
            if (KTest.DEBUG_PAINT) {
                System.out.println(hashCode() + " hideFogPanel: " + boundingRect);
            }
        }
    }

    /**
     * Lazily creates the single panel on the current scene; the constructor adds it to that scene
     * hidden.
     */
    private static KFogPanel get() {
        KFogPanel fogInstance = (com.zennotec.cp.app.gui.basic.KFogPanel) KUtils.getProperty(FOG_PANEL_INSTANCE);
        if (fogInstance == null) {
            fogInstance = new KFogPanel(KUtils.getScene());
            KUtils.setProperty(FOG_PANEL_INSTANCE, fogInstance);
        }
        return fogInstance;
    }

    /**
     * Adds delta to the stored count and clamps at zero, so extra hideFog calls cannot drive it
     * negative; for example a stored 1 plus -1 gives 0.
     */
    private static int countFogs(int count) {
        Integer fogCount = (Integer) KUtils.getProperty(FOG_PANEL_INSTANCE_COUNT);
        if (fogCount != null) {
            count = fogCount.intValue() + count;
        }
        if (count < 0) {
            count = 0;
        }

        fogCount = new Integer(count);
        KUtils.setProperty(FOG_PANEL_INSTANCE_COUNT, fogCount);

        return fogCount.intValue();
    }

    /**
     * This method return the visibility state of fog panel instance.
     *
     * @return The value of visibility.
     */
    public static boolean getVisible() {
        KFogPanel fog = get();
        // get() always creates an instance when none exists, so this call can add the panel to the
        // scene as a side effect.
        return fog == null ? false : fog.isVisible();
    }

    /**
     * This method shows fog panel onto the scene.
     *
     * @param visibleItems
     *            The visible components array.
     */
    public static void showFog(QGraphicsItemInterface[] visibleItems) {
        showFog((QRectF) null, visibleItems, null);
    }

    /**
     * This method shows fog panel onto the scene.
     *
     * @param visibleItems
     *            The visible components array.
     * @param mouseListener
     *            The KMouseListener that will be used for the mouse press
     *            and release events.
     */
    public static void showFog(QGraphicsItemInterface[] visibleItems, KMouseListener mouseListener) {
        showFog((QRectF) null, visibleItems, mouseListener);
    }

    /**
     * This method shows fog panel onto the scene.
     *
     * @param visibleItems
     *            The visible components array.
     * @param mouseListener
     *            The KMouseListener that will be used for the mouse press
     *            and release events.
     * @param bgColor
     *            The background color of FogPanel instance.
     */
    public static void showFog(QGraphicsItemInterface[] visibleItems, KMouseListener mouseListener, QColor bgColor) {
        showFog((QRectF) null, visibleItems, mouseListener, bgColor);
    }

    /**
     * This method shows fog panel onto the scene.
     *
     * @param boundingRect
     *            The rectangle that specifies the area to be fogged.
     * @param visibleItems
     *            The visible components array.
     */
    public static void showFog(QRectF boundingRect, QGraphicsItemInterface[] visibleItems) {
        showFog(boundingRect, visibleItems, null);
    }

    /**
     * This method shows fog panel onto the scene.
     *
     * @param boundingRect
     *            The rectangle that specifies the area to be fogged.
     * @param visibleItems
     *            The visible components array.
     * @param mouseListener
     *            The KMouseListener that will be used for the mouse press
     *            and release events.
     */
    public static void showFog(QRectF boundingRect, QGraphicsItemInterface[] visibleItems, KMouseListener mouseListener) {
        showFog(boundingRect, visibleItems, mouseListener, null, null);
    }

    /**
     * This method shows fog panel onto the scene.
     *
     * @param boundingRect
     *            The rectangle that specifies the area to be fogged.
     * @param visibleItems
     *            The visible components array.
     * @param mouseListener
     *            The KMouseListener that will be used for the mouse press
     *            and release events.
     * @param bgColor
     *            The background color of FogPanel instance.
     */
    public static void showFog(QRectF boundingRect, QGraphicsItemInterface[] visibleItems, KMouseListener mouseListener,
            QColor bgColor) {
        showFog(boundingRect, visibleItems, mouseListener, null, bgColor);
    }

    static void showFog(QRectF boundingRect, QGraphicsItemInterface[] visibleItems, KMouseListener mouseListener,
            KMenu menu, QColor bgColor) {
        // Every show bumps the count even when the panel is already shown for the same rectangle,
        // so each show needs its own hideFog.
        countFogs(1);
        KFogPanel fog = get();
        fog.showFogPanel(boundingRect, visibleItems, mouseListener, menu, bgColor);
    }

    /**
     * This method hide fog panel
     */
    public static void hideFog() {
        KFogPanel fogInstance = (com.zennotec.cp.app.gui.basic.KFogPanel) KUtils.getProperty(FOG_PANEL_INSTANCE);
        // The count is decremented only when an instance exists; the panel hides only when the
        // last nested show is released.
        if (fogInstance != null && countFogs(-1) == 0) {
            fogInstance.hideFogPanel();
        }
    }

    /**
     * This method returns the mouse listener of the KFogPanel instance.
     *
     * @return the KMouseListener, or null if there is no instance.
     */
    public static KMouseListener getMouseListener() {
        KFogPanel fogInstance = (com.zennotec.cp.app.gui.basic.KFogPanel) KUtils.getProperty(FOG_PANEL_INSTANCE);
        return (fogInstance != null) ? fogInstance.mouseListener : null;
    }

    /**
     * Ignored when no fog has ever been shown, because no instance exists yet.
     */
    public static void setMouseListener(KMouseListener mouseListener) {
        KFogPanel fogInstance = (com.zennotec.cp.app.gui.basic.KFogPanel) KUtils.getProperty(FOG_PANEL_INSTANCE);
        if (fogInstance != null) {
            fogInstance.mouseListener = mouseListener;
        }
    }

}
