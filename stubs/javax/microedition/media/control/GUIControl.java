// Stand-in for javax.microedition.media.control.GUIControl (JSR-135 Mobile Media API): a control that shows
// itself in a GUI component of the toolkit.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

    /** Display mode: the control makes a component of the GUI toolkit that shows the media. */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Sets how the media is shown, once.
     * @param mode USE_GUI_PRIMITIVE (or VideoControl.USE_DIRECT_VIDEO)
     * @param arg the component class name or a component, depending on the mode
     * @return the component showing the media
     */
    Object initDisplayMode(int mode, Object arg);
}
