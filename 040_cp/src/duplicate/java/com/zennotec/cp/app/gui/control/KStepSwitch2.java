package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Step Switch Control Frame.
 */
public class KStepSwitch2 extends KStepSwitch1 {

	/**
	 * The step slider.
	 */
	protected KStepSlider stepSwitch;

	/** Number of the parts in the slider.
	 */
	private final int parts;

	/** Constructor.
	 *
	 * @param numCols number of the columns in which the card is divided
	 * @param parts number of the parts of the slider
	 */
	public KStepSwitch2(int numCols, int parts) {
		// Buttons are not created by the superclass because createTouchButtons needs parts, which
		// is only assigned after super returns.
		super(numCols, false);
		this.parts = parts;
		
		createTouchButtons();
		// The slider is listed three times so it spans three touch-area columns between the minus
		// and plus buttons.
		addTouchAreaComps(new PComponent[]{toggle, minus, stepSwitch, stepSwitch, stepSwitch, plus});
	}

	/** Constructor for subclasses.
	 */
	protected KStepSwitch2(int numCols, int parts, boolean addComps) {
		super(numCols, addComps);
		this.parts = parts;
	}

	/**
	 * Create the step switch in the slider area.
	 */
	protected void createTouchButtons() {
		super.createTouchButtons();
		// Uses the parts field, so this must not run before the constructor has assigned it.
		stepSwitch = new KStepSlider(parts);
		stepSwitch.setSliderInsets(Insets.getInsets(3, 24, 3, 24));
	}

	/**
	 * get Type
	 */
	public int getType() {
		return 8;
	}

	/**
	 * set current value of slider
	 * @param value value
	 */
	public void setValue(int value) {
		// The slider value is set and repainted explicitly.
		stepSwitch.setValue(value, true, false);
		stepSwitch.repaint();
	}

	/**
	 * Set the position of the button for increasing the value.
	 * The slider and the frame are mirrored when <code>normal</code> is false.
	 * @param normal if false the layout is right to left
	 */
	public void setRaisePosition(boolean normal) {
		super.setRaisePosition(normal);
		stepSwitch.setRightToLeft(!normal);
		// The whole frame is mirrored as well as the slider, so the buttons swap sides along with
		// it.
		setRightToLeft(!normal);
	}

	/**
	 * Returns the current value of the slider.
	 * @return current value of slider
	 */
	public int getValue() {
		return stepSwitch.getValue();
	}

	/**
	 * Scrolls the current slider value by one block.
	 * @param direction direction - left or right
	 */
	public void scrollSlider(int direction) {
		stepSwitch.scrollByBlock(direction, true);
	}

	/**
	 * Returns the bounds of the slider knob.
	 * @return slider bounds (x,y,width,height)
	 */
	public Rectangle getThumbBounds() {
		return stepSwitch.getSliderUI().getThumbBounds();
	}

	/** Overwritten to fire a step switch action when the slider is the source.
	 * @see KDimmerControl1#fireKActionEvent(int, Object)
	 */
	public void fireKActionEvent(int kType, Object source) {
		if (kActionListeners.size() == 0) {
			return;
		}
		// Only slider actions get type 8; button actions keep the dimmer handling of the
		// superclass.
		if (source == stepSwitch) {
			KAction newEvent = new KAction(this, 8);
			for (int i = 0; i < kActionListeners.size(); i++) {
				try {
					KActionListener listener = (KActionListener) kActionListeners.elementAt(i);
					if (kType == 0) {
						listener.risingEdge(newEvent);
					} else if (kType == 1) {
						listener.longPress(newEvent);
					} else if (kType == 2) {
						listener.releasedLong(newEvent);
					} else if (kType == 3) {
						listener.releasedShort(newEvent);
					}
				} catch (Throwable t) {}
			}
		} else {
			super.fireKActionEvent(kType, source);
		}
	}

	/** 
	 * Overwritten to delete references.
	 * 
	 * @see KStepSwitch1#dispose()
	 */
	public void dispose() {
		super.dispose();
		stepSwitch = null;
	}

	/**
	 * Sets the maximum of parts of the slider.
	 * @param max maximum in parts
	 */
	public void setMaximumSteps(int max) {
		stepSwitch.setRange(0, max);
	}

	/**
	 * get steps
	 * @return number of steps of the slider
	 */
	public int getSteps() {
		return stepSwitch.getSteps();
	}
}
