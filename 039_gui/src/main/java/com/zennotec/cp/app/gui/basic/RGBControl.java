package com.zennotec.cp.app.gui.basic;

/**
 * Control of an RGB and white light component.
 *
 */
public interface RGBControl {

	// Whether RGB/White has already been activated
	public boolean isRGBActivated();

	public boolean isWhiteActivated();

	// Sets the RGB/White activation status
	public void setRGBActivated(boolean activated);

	public void setWhiteActivated(boolean activated);

	
	public void setLightness(int lgtness);

	/**
	 * Sets hue, saturation and lightness together; getHue, getSaturation and getLightness read
	 * them back.
	 */
	public void setHSL(int hue, int sat, int lgtness);

	public void setWhiteLightness(int wlgtness);

	public void addKActionListener(KActionListener actionListener);

	// Whether we are saving the current state of the RGB Controller
	public boolean isSavingState();

	// Whether we are restoring the RGB Controller
	public boolean isRestoringState();

	/**
	 * Restoring and saving flags are set by callers around state save and restore.
	 */
	public void setRestoringState(boolean restoring);
	
	public void setSavingState(boolean saving);
	
	//RGB Color Management
    public int getHue();
    public int getSaturation();
    public int getLightness();	
	
	/**
	 * Enables or disables the control.
	 * 
	 * @param enabled true to enable the control
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Sets whether the state display of the rgb control is shown.
	 * 
	 * @param visible or not the state display of the rgb control
	 */
	public void setStateDisplayVisible(boolean visible);

	public void setTitle(String title);
	
}
