/*
 * Drives a drop-down light control that holds hue, saturation and lightness and shows lightness as
 * a percent text. It animates a header icon between the previous and new lightness. Input is
 * blocked while a save, restore or confirmation is in progress, and header presses are passed on
 * as listener codes 2, 3 or 4. Saving and restoring share the base class's saving flag, and the
 * restoringState field tells the two apart.
 */
package com.zennotec.cp.app.gui.bubbles;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.RGBControl;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.ui.KRGBLightControlUI;
import com.zennotec.cp.app.gui.control.KLightButton;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;

/**
 * Implements the RGB Light Control dialog on top of KDropDownControl.
 */
public class KRGBLightControl extends KDropDownControl implements RGBControl {
	private boolean isWhite;
    /**
     * Starts at -1 so the first setLightness call with any value 0 or more counts as a change and
     * updates the text and animation.
     */
    private int lightness = -1;
    private int hue;
	private int saturation;
	private boolean isRGBW;
	private int prevLightness;
	
    protected KIconAnimation iconAnimation;
    int iconAnimationDuration = KLightButton.LIGHT_ANIMATION_DURATION;
	private boolean restoringState;
	private boolean isStateDisplayVisible;
	private boolean isRGBActivated;
	private boolean isWhiteActivated;

	/**
	 * Constructor
	 * <ul>
	 * <li>create the icon animation</li>
	 * </ul>
	 */
	public KRGBLightControl() {
		// The animation parameter is ignored. Creating the animation forces the UI object to
		// exist, since the images come from it.
		iconAnimation = createIconAnimation(null);
		iconAnimation.setKComponent(this);
	}

	public boolean isWhite() {
		return isWhite;
	}

	public void setWhite(boolean isWhite) {
		this.isWhite = isWhite;
	}

	protected KIconAnimation createIconAnimation(KMultipartImage animImage) {
		KRGBLightControlUI uiComp = (KRGBLightControlUI) getComponentUI();
		// Animation frames run from 0 to 100, matching lightness values, between the light-on and
		// glow images.
		KIconAnimation iconAnimation = new KIconAnimation(uiComp.IMAGE_LIGHT_ON, uiComp.IMAGE_GLOW,0,100);
		iconAnimation.setIconBounds(getHeaderLeftBounds());
		return iconAnimation;
	}

	protected void startIconAnimation() {
		// The range is reset on each change, and start is called only when idle, so a running
		// animation picks up the new target without restarting.
		iconAnimation.setFrameRange(prevLightness, getLightness());
		if(!iconAnimation.isActive()) {
			iconAnimation.start(iconAnimationDuration);
		}
	}

	public void stopIconAnimation() {
		if (iconAnimation.isActive())
			iconAnimation.stop();
	}

	public KIconAnimation getIconAnimation() {
		return iconAnimation;
	}

	public void setIconAnimationDuration(int iconAnimationDuration) {
		this.iconAnimationDuration = iconAnimationDuration;
	}

    @Override
	public KComponentUI getComponentUI() {
        if (super.uiComp == null) 
        	super.uiComp = new KRGBLightControlUI();
        return super.uiComp;
    }

	@Override
	public void risingEdge(KAction action) {
		// empty
	}

	@Override
	public void longPress(KAction action) {
		// A long press fires code 5 only when the control is collapsed and not busy.
		if (!isExpanded() && !isInProgress())
			fireLongPressListeners(5);
	}

	@Override
	public void releasedShort(KAction action) {
		if (!isInProgress()) 
			super.releasedShort(action);
	}

	@Override
	public void releasedLong(KAction action) {
		if (isExpanded() && !isInProgress()) 
			super.releasedLong(action);
	}

	@Override
	protected void performHeaderPress(QPointF pressPos, boolean isLeftHeaderPress) {
		if (isLeftHeaderPress) {
			// A left header press reports 3 when RGB is activated and 2 otherwise, then repaints
			// the header.
			fireReleasedShortListeners(isRGBActivated()? 3: 2);
			repaint(super.headerBounds);
		} else if (!isExpanded()) {
			// Other header presses report 4, and only while collapsed.
			fireReleasedShortListeners(4);
		}
	}

	@Override
	public boolean isActivateOnRisingEdge() {
		return false;
	}
	
	@Override
	protected void changeSelection(int oldSelection, int newSelection, boolean scrollTo) {
		// empty, no selection 
	}
	
	public void setHSL(int hue, int saturation, int lightness) {
		setHue(hue);
		setSaturation(saturation);
		setLightness(lightness);
	}

	/*
	 * RGBControl
	 */

	public void setLightness(int lightness) {
		if (this.lightness != lightness) {
			// On the first call this records -1 as the previous value.
			prevLightness = this.lightness;
			this.lightness = lightness;
			// display the lightness value if RGB is on, or white is on for a non-RGBW light, else display 0%
			String percentStr = "%";
			// For example, lightness 40 shows "40%" when RGB is on, or when white is on and the
			// light is not RGBW. An RGBW light with only white on shows "0%".
			String stateStr = (isRGBActivated || (!isRGBW && isWhiteActivated)) ? String.valueOf(lightness) : "0";
			setText(stateStr+percentStr);
			startIconAnimation();
		}
	}

	public int getLightness() {
		return lightness;
	}
	
	public int getHue() {
		return hue;
	}

	public void setHue(int hue) {
		if (this.hue != hue) {
			this.hue = hue;
			repaint();
		}
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		if (this.saturation != saturation) {
			this.saturation = saturation;
			repaint();
		}
	}

	public boolean isRGBW() {
		return isRGBW;
	}

	public void setRGBW(boolean isRGBW) {
		if (this.isRGBW != isRGBW) {
			this.isRGBW = isRGBW;
			repaint();
		}
	}

	/*
	 * Saving / restoring state
	 */

	public void setRestoringState(boolean isRestoringState) {
		this.restoringState = true;
		super.setSavingState(isRestoringState);
	}

	public boolean isRestoringState() {
		// True only while the shared saving flag is set and the last mode chosen was restoring.
		return restoringState && super.isSavingState();
	}

	public double getRestoringProgress() {
		return super.getSavingProgress();
	}

	public void setSavingState(boolean isSavingState) {
		this.restoringState = false;
		// Clearing restoringState makes isSavingState and isRestoringState report the saving mode.
		super.setSavingState(isSavingState);
	}

	public boolean isSavingState() {
		return !restoringState && super.isSavingState();
	}

	public double getSavingProgress() {
		return super.getSavingProgress();
	}

	public boolean isInProgress() {
		// Uses the raw base flag, so both saving and restoring count as busy, as does an active
		// confirmation.
		return super.isSavingState() || isActiveConfirmation();
	}

	protected void release() {
		super.release();
		// The animation is disposed and dropped here, so animation methods must not be called
		// after release.
		iconAnimation.dispose();
		iconAnimation = null;
	}

	public void setRGBActivated(boolean activated) {
		this.isRGBActivated = activated;
		String percentStr = "%";
		// The text is rebuilt from the current lightness, or "0%" when deactivated, without regard
		// to the white state.
		String stateStr = activated ? String.valueOf(lightness) : "0";
		setText(stateStr+percentStr);
		repaint();
	}

	public void setWhiteActivated(boolean activated) {
		this.isWhiteActivated = activated;
	}
	
	public boolean isRGBActivated() {
		return this.isRGBActivated;
	}

	public boolean isWhiteActivated() {
		return this.isWhiteActivated;
	}

	@Override
	public void setTitle(String title) {
		// no title is shown by this control
	}

	public void setWhiteLightness(int lightness) {
		// RGBW lights are left unchanged; other lights are set to white with the given lightness
		if (!this.isRGBW)
			setHSL(0, 0, lightness);	
	}

	public void setStateDisplayVisible(boolean isStateDisplayVisible) {
		this.isStateDisplayVisible = isStateDisplayVisible;
	}
	
	public boolean isStateDisplayVisible() {
		return isStateDisplayVisible;
	}

}
