// Stand-in for com.zalnoren.mgui.Env (maker's mgui GUI toolkit): the shared display environment.
// Plain: there is no display and no keyboard, so the key listeners it keeps get no events.
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.concurrent.CopyOnWriteArrayList;

public class Env {

    private static final Env SHARED = new Env();

    private final CopyOnWriteArrayList<KeyListener> keyListeners = new CopyOnWriteArrayList<KeyListener>();

    public static Env getShared() {
        return SHARED;
    }

    public void addKeyListener(KeyListener l) {
        keyListeners.addIfAbsent(l);
    }

    public void removeKeyListener(KeyListener l) {
        keyListeners.remove(l);
    }

    private AbstractWindow desktop;

    /** Bounds of the screen; 800 x 480 unless the settings mgui.desktop.width/height say otherwise. */
    public Rectangle getDesktopBounds() {
        return new Rectangle(0, 0, Integer.getInteger("mgui.desktop.width", 800).intValue(),
                Integer.getInteger("mgui.desktop.height", 480).intValue());
    }

    /** The desktop window shown: one plain window of the desktop's bounds, as there is no display. */
    public Desktop getCurrentDesktop() {
        synchronized (this) {
            if (desktop == null) {
                desktop = new AbstractWindow();
                Rectangle r = getDesktopBounds();
                desktop.setBounds(r.x, r.y, r.width, r.height);
            }
        }
        return desktop;
    }

    /** Hands an input event to the desktop; with no display there is no one to take it, so it is dropped. */
    public void postEvent(com.zalnoren.mgui.event.Event e) {
    }

    /** Native handle of the main window, given to child programs; 0, as there is no window system. */
    public int getMainWindowHandle() {
        return 0;
    }

    private boolean cursorVisible = true;

    /** Shows or hides the mouse cursor; there is none to show, only the choice is kept. */
    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /** Turns the input filter mode (used while a native window covers the screen) on or off; only kept. */
    public void setFilterModeEnabled(boolean enabled) {
    }

    /** Turns the repainting of the screen on or off; nothing is painted. */
    public void setUpdateDisplayEnabled(boolean enabled) {
    }
}
