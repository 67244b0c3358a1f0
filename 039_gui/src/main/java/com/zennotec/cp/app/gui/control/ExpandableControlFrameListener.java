package com.zennotec.cp.app.gui.control;

/**
 * ExpandableControlFrameListener is the interface that is used to listen to what happens to an
 * expandable control frame.
 *
 */
public interface ExpandableControlFrameListener {
	/**
	 * Called when the ControlFrame associated with this listener is about to be expanded.  The listener
	 * should attempt to collapse its child ControlFrames (if any) and quits any editing mode (such as
	 * editing a text).
	 * @param frame frame
	 */
	void controlFrameExpanded(ExpandableControlFrame frame);
	/**
	 * Called when the ControlFrame associated with this listener is about to be collapsed.  The listener
	 * should terminate any edit mode before the frame is collapsed.
	 * @param frame frame
	 */
	void controlFrameCollapsed(ExpandableControlFrame frame);
}
