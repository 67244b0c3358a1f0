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

    /** Bounds of the screen; 800 x 480 unless the settings mgui.desktop.width/height say otherwise. */
    public Rectangle getDesktopBounds() {
        return new Rectangle(0, 0, Integer.getInteger("mgui.desktop.width", 800).intValue(),
                Integer.getInteger("mgui.desktop.height", 480).intValue());
    }

    /** The desktop window shown; none, as there is no display. */
    public Desktop getCurrentDesktop() {
        return null;
    }
}
