/*
 * Installs a FilteredEventQueue before the superclass creates the desktop, and forwards every
 * mouse event with its timestamp replaced by -1, whatever the caller passed.
 */
package com.zennotec.cp.logo;

import com.zalnoren.mgui.overlay.impl.EnvImpl;

/** <p>
 *  Filtered version of the Env object.<br>
 *  </p>
 */
public class FilteredEnv extends EnvImpl {
    public void createDesktop(int bpp, int opt, int w, int h) {
        super.eventQueue = new FilteredEventQueue();
        super.createDesktop(bpp, opt, w, h);
    }

    public void processMouseEvent(int id, int when, int modifiers, int x, int y, int clickCount) {
        super.processMouseEvent(id, -1, modifiers, x, y, clickCount);
    }
}
