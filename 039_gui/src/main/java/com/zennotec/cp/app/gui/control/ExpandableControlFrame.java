package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KComponent;

/**
 * ExpandableControlFrame is the interface that are used to expand or collapse a control frame.
 *
 */
public interface ExpandableControlFrame {
	/**
	 * Add an expandable control frame listener.
	 * @param listener listener
	 */
	void addExpandableControlFrameListener(ExpandableControlFrameListener listener);

	/**
	 * Remove an expandable control frame listener.
	 * @param listener listener
	 */
	void removeExpandableControlFrameListener(ExpandableControlFrameListener listener);

	/**
	 * Returns the KComponent that will be placed below the control frame if this control is expandable and
	 * is currrently expanded.
	 * @return the KComponent or null if no expanded component should be displayed for this
	 * ControlFrame
	 */
	KComponent getExpandedControlFrameComponent();

	/**
	 * Tells the expandable control frame how many columns (actually a percentage value from 0 to 100)
	 * should be spanned by the component.
	 * @return an int value from 0 to 100 that actually represents the percentage of what this
	 * component should span in term of the entire width of the control panel; or 0 if the component
	 * should have the default size
	 */
	int getExpandedControlFrameColumn();

	/**
	 * Called by this frame whenever this frame is about to be expanded.
	 *
	 */
	void expand();

	/**
	 * Called by this frame whenever this frame is about to be collapsed.
	 *
	 */
	void collapse();
}
