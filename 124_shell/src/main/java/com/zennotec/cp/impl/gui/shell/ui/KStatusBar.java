/*
 * A status bar panel that holds up to 14 plugin components in fixed one-based slots and lays them
 * out again after every change. Slots 1 to 11 run left to right from x = 0. Slot 13 (presence) and
 * slot 14 (volume) sit at fixed points on the right. Slot 12 (notifications) stretches over the
 * gap between the two groups. Slot 1 also starts the built-in clock. A plugin can be raised out of
 * the panel into the scene and later lowered back into its slot.
 */
package com.zennotec.cp.impl.gui.shell.ui;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.Logger;
import com.zennotec.cp.impl.gui.shell.plugins.KClock;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

public class KStatusBar extends KPanel {

    private static final int MAX_PLUGINS = 14;

    /**
     * Slot n is stored at index n - 1; entries of raised plugins move to raisedComponents until
     * they are lowered.
     */
    private KComponent[] components;
    private KComponent[] raisedComponents;
    private KClock clock;
    private QColor foreground;

    public KStatusBar() {
        super("KStatusBar", false);
        setBounds(GUIConstants.getStatusBarBounds());
        setBackground(KSkinManager.getColor("StatusBar", "Background"));
        foreground = KSkinManager.getColor("StatusBar", "Foreground");

        components = new KComponent[MAX_PLUGINS];
        raisedComponents = new KComponent[MAX_PLUGINS];
    }

    /**
     * Creates the clock lazily but does not size or start it; initClock does that.
     */
    public KStatusBarPlugin getClockPlugin() {
        if (clock == null)
            clock = new KClock(this);
        return clock;
    }

    public void initClock() {
        if (clock == null)
            clock = new KClock(this);

        // The clock sits at the left edge and is as wide as the date and time areas together.
        clock.setBounds( 0.0,
                         GUIConstants.getStatusbarPluginY(),
                         GUIConstants.getStatusbarDateSize().width() + GUIConstants.getStatusbarTimeSize(0).width(),
                         GUIConstants.getStatusbarButtonSize().height());
        clock.initClock();
        clock.start();
    }

    protected void release() {
        this.clock = null;
        this.components = null;
        this.raisedComponents = null;
        super.release();
    }

    public void updateTime() {
        // Before the clock exists this does nothing.
        if (clock != null)
            clock.timeChanged();
    }

    public void setStatusBarPluginRaised(int plugin, boolean raise) {
        if ((plugin < 1) || (plugin > components.length))
            throw new IllegalArgumentException();
        // Raising takes the entry from the normal slot and lowering takes it from the raised slot.
        // A null entry here, an empty slot or one already in the requested state, returns without
        // any change.
        final KComponent component = raise ? components[plugin - 1] : raisedComponents[plugin - 1];

        if (component == null)
            return;
        if (raise) {
            raisedComponents[plugin - 1] = component;
            components[plugin -1] = null;
            // reparent
            KScene scene = KUtils.getScene();
            if (scene != null) {
                component.setZValue(20.0);    // move to the front
                // The scene bounding rect is taken while the item is still in the panel. Its scene
                // position is then kept after it is moved into the scene.
                component.setBounds(component.sceneBoundingRect());

                remove(component);
                scene.addItem(component);
            }
        }
        else {
            raisedComponents[plugin - 1] = null;
            components[plugin -1] = component;
            KScene scene = KUtils.getScene();
            if (scene != null) {
                scene.removeItem(component);
            }
            // The lowered component rejoins the panel through repositionPlugins, which adds it
            // again from components.
            component.setZValue(0.0); // return component's z value
        }
        repositionPlugins();
    }

    public void repositionPlugins() {
        // Everything is removed first, so a slot that was cleared or raised drops out of the
        // panel.
        removeAll();
        int freeSpaceLocation = 0;
        int lastPluginsWidth = 0;
        if (components != null) {
            // Stops at components.length - 3, leaving the last three slots (12 to 14) to the
            // special cases below.
            for(int i = 0; i < components.length - 3; i++) {
                KComponent component = components[i];
                if ((component != null) && !component.isDisposed()) {
                    component.setLocation(freeSpaceLocation, GUIConstants.getStatusbarPluginY());
                    freeSpaceLocation = (int) (freeSpaceLocation + component.getWidth());
                    add(component);
                }
            }

            KComponent presence = components[MAX_PLUGINS - 2];
            if (presence != null) {
                presence.setLocation(getLocation(MAX_PLUGINS - 1));
                lastPluginsWidth = (int) (lastPluginsWidth + presence.getWidth());
                add(presence);
            }

            KComponent volume = components[MAX_PLUGINS - 1];
            if (volume != null) {
                volume.setLocation(getLocation(MAX_PLUGINS));
                lastPluginsWidth = (int) (lastPluginsWidth + volume.getWidth());
                add(volume);
            }

            // the notifications plugin fills the space left between the other plugins
            KComponent notifications = components[MAX_PLUGINS - 3];
            if (notifications != null) {
                // Example: a bar 800 wide with left plugins of total width 150, presence 40 and
                // volume 60 gives notifications x = 150 and width 800 - 150 - 100 = 550.
                notifications.setBounds(freeSpaceLocation, GUIConstants.getStatusbarPluginY(), this.getWidth() - freeSpaceLocation - lastPluginsWidth, notifications.getHeight());
                add(notifications);
            }
        }
    }

    private QPointF getLocation(int plugin) {
        QRectF bounds = GUIConstants.getStatusBarBounds();
        if (plugin == MAX_PLUGINS - 1) {
            QSizeF size = GUIConstants.getStatusbarVolumeSize();
            // Presence sits one button width left of the volume area. The volume area is anchored
            // to the bottom-right corner of the bar.
            return new QPointF(bounds.width() - GUIConstants.getStatusbarButtonSize().width() - size.width(), GUIConstants.getStatusbarPluginY());
        }
        else if (plugin == MAX_PLUGINS) {
            QSizeF size = GUIConstants.getStatusbarVolumeSize();
            return new QPointF(bounds.width() - size.width(), bounds.height() - size.height());
        }
        else
            throw new IllegalArgumentException("Incorrect plugin index: " + plugin);
    }

    public void addPlugin(final KComponent plugin, int index) {
        if (plugin == null)
            return;
        if (index == 1) {
            // Index 1 creates, places and starts the clock and skips the size check and foreground
            // colour. The given plugin is still stored in slot 1.
            initClock();
        }
        else {
            checkSize(plugin, index);
            if (plugin instanceof KMenu)
                ((KMenu)plugin).setFogBoundingRect(GUIConstants.getStatusbarButtonFogRect());
            plugin.setForeground(foreground);
        }
        // An index outside 1 to 14 throws ArrayIndexOutOfBoundsException here.
        components[index - 1] = plugin;
        repositionPlugins();
        if (Logger.isDebugOn()) {
            Logger.debug("added status plugin component: " + plugin + " at " + plugin.getBounds());
        }
    }

    private void checkSize(KComponent plugin, int index) {
        QSizeF actual = plugin.getSize();
        QSizeF expected;
        // Slots 1 to 3 and 12 accept any size. Slot 14 must match the volume size and all other
        // slots the standard button size.
        switch(index) {
            case 1:
            case 2:
            case 3:
            case 12:
                return;
            case MAX_PLUGINS: // volume
                expected = GUIConstants.getStatusbarVolumeSize();
                break;
            default:
                expected = GUIConstants.getStatusbarButtonSize();
        }
        // Sizes are compared after truncation to int, so fractional differences are ignored. A
        // mismatch is logged with a stack trace and then corrected rather than rejected.
        if ((int) actual.width() != (int) expected.width() || (int) actual.height() != (int) expected.height()) {
            Logger.error("Incorrect status bar plugin size: " + actual + ", for plugin: " + index, new IllegalStateException());
            plugin.setSize(expected);
        }
    }

    public void removePlugin(final KComponent plugin, int index) {
        if (plugin == null)
            return;
        // Only the index decides which slot is cleared; the plugin argument is used just for the
        // null check.
        components[index - 1] = null;
        repositionPlugins();
    }

    private void mouseEvent() {
        KMenu.closeOpenedMenu(false);
    }

    public void mousePressEvent(final QGraphicsSceneMouseEvent event) {
        // Any press or release on the bar closes an opened menu. Errors are logged and not passed
        // on.
        try {
            mouseEvent();
        } catch (Throwable e) {
            Logger.error("Exception in mousePressEvent: " + this, e);
        }
    }

    public void mouseReleaseEvent(final QGraphicsSceneMouseEvent event) {
        try {
            mouseEvent();
        } catch (Throwable e) {
            Logger.error("Exception in mouseReleaseEvent: " + this, e);
        }
    }
}
