// Stand-in for com.zalnoren.mgui.DisabledFilter (maker's mgui GUI toolkit): makes the greyed-out image of a
// disabled component. Plain: there are no pixels, so the image is returned as it is.
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

public class DisabledFilter {

    /** The filter the components use. */
    public static DisabledFilter sharedFilter;

    /**
     * @param last kept for the callers, which pass false
     * @param factor brightness factor of the disabled image
     */
    public DisabledFilter(boolean last, float factor) {
    }

    public Image getFilteredImage(Image src, Color background) {
        return src;
    }
}
