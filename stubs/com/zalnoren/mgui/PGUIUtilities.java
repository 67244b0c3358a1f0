// Stand-in for com.zalnoren.mgui.PGUIUtilities (maker's mgui GUI toolkit): geometry helpers.
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Point;

public class PGUIUtilities {

    /** Turns a point relative to the component into a screen point, adding the origins of it and its parents. */
    public static void convertPointToScreen(Point p, PComponent c) {
        for (PComponent x = c; x != null; x = x.getParent()) {
            p.x += x._bounds.x;
            p.y += x._bounds.y;
        }
    }
}
