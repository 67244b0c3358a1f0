package com.zennotec.cp.app.gui.control;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;

/**
 * Step Switch Control Frame.
 */
public class KStepSwitch1 extends KDimmerControl1 {

	/** Constructor. 
	 *
	 * @param numCols the number of columns in which the card is divided
	 */
	public KStepSwitch1(int numCols) {
		super(numCols);
	}


	/** Constructor for subclasses. */
	protected KStepSwitch1(int numCols, boolean addComps) {
		super(numCols, addComps);
		// With addComps false the subclass creates and adds its own touch components after its
		// fields are set.
		if (addComps) {
			createTouchButtons();
			addTouchAreaComps(new PComponent[]{minus, toggle, plus});
		}
	}

	/**
	 * add a <code>PComponent</code> array to the touch area of the card
	 * and set the neutral function color.
	 * @param newComps array of Components that will be added to the touch area
	 * @see KControlFrameGUI#addTouchAreaComps(PComponent[])
	 */
	protected void addTouchAreaComps(PComponent[] newComps) {
		super.addTouchAreaComps(newComps);
		// The neutral function colour replaces whatever colour the base class sets when components
		// are added.
		setFunctionColor( LookAndFeel.getLFColor("ControlFrame", "Function Line Neutral"));
	}

	/**
	 * Creates the minus, toggle and plus buttons.
	 * This method initializes the toggle button with type <code>0</code>
	 * @see KDimmerControl1#createTouchButtons()
	 */
	protected void createTouchButtons() {
		super.createTouchButtons();
		toggle.setType(0);
		// The toggle starts with the text "Off" until an icon or other text is set.
		setOffButtonText("Off");
	}

	/**
	 * Sets the button text of the toggle button.
	 * @param text
	 *            text
	 */
	public void setOffButtonText(String text) {
		toggle.setStaticText(text);
	}

	/**
	 * Returns the currently set text
	 * @return text the currently set text or null
	 */
	public String getOffButtonText() {
		return toggle.getStaticText();
	}

	/**
	 * Sets the icon for the button of the toggle button.
	 * @param folderName
	 *            name of the group, e.g. "CP_Switch"
	 * @param iconName
	 *            name of the icon set, e.g. "CP_Switch47"
	 */
	public void setOffButtonIcon(String folderName, String iconName) {
		toggle.setIcons(folderName, iconName);
		// The static text is cleared so the icon is shown instead of the text.
		toggle.setStaticText(null);
	}

	/**
	 * Get Type
	 */
	public int getType() {
		return 7;
	}
}
