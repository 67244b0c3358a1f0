package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

/**
<code>KBlindControl</code> extends {@link com.zennotec.cp.app.gui.control.KDimmerControl1 KDimmerControl1} control to create a blind control.
*/
public class KBlindControl extends KDimmerControl1
{
	// button types: 2 = text, 4 = icon
	protected int upType = 4;
	protected int downType = 4;
	private boolean enableStopButton = true;
	private boolean showStopButton = false;
	
	private boolean windAlarm;
	private Image windIcon = ImageManager.getImage("13_state-display-CP_SD2", "CP_SD2_wind");
	
	/**
	The constructor for the control.
	@param numCols the number of columns to use for the control's display
	*/
	public KBlindControl(int numCols)
	{
		super(numCols, false);
		setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Window"));
		createTouchButtons();
		
		minus.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_down");
		plus.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_up");
		toggle.setType(0);
		
		// set touch areas
		PComponent comps[];
		if(numCols == 1)
			comps = new PComponent[]{minus, toggle, plus};
		else
			comps = new PComponent[]{minus, minus, toggle, toggle, plus, plus};
		addTouchAreaComps(comps);
	}
	
	/**
	Set the up button to use text or icons instead of the default mgui image icons.
	@param type either 2 (text) or 4 (icon)
	*/
	public void setButtonUpType(int type)
	{
		// Any type other than 2 or 4 is ignored and the previous type is kept.
		if(type == 4)
		{
			upType = type;
			plus.setText("");
		}
		else if(type == 2)
		{
			upType = type;
			plus.setIcon(null);
		}
	}

	/**
	Set the down button to use text or icons instead of the default mgui image icons.
	@param type either 2 (text) or 4 (icon)
	*/
	public void setButtonDownType(int type)
	{
		if(type == 4)
		{
			downType = type;
			minus.setText("");
		}
		else if(type == 2)
		{
			downType = type;
			minus.setIcon(null);
		}
	}

	/**
	Set the text of the up button; note that the up button type must be text (2) for this to take effect.
	*/
	public void setButtonUpText(String text)
	{
		// Ignored unless the button type is text (2).
		if(upType == 2)
			plus.setText(text);
	}

	/**
	Set the icons of the up button; note that the up button type must be icon (4) for this to take effect.
	*/
	public void setButtonUpIcon(Image image, Image disabledImage)
	{
		if(upType == 4)
		{
			plus.setIcon(image);
			plus.setDisabledIcon(disabledImage);
			plus.setDisabledSelectedIcon(disabledImage);
		}
	}

	/**
	Set the text of the down button; note that the down button type must be text (2) for this to take effect.
	*/
	public void setButtonDownText(String text)
	{
		if(downType == 2)
			minus.setText(text);
	}

	/**
	Set the icons of the down button; note that the down button type must be icon (4) for this to take effect.
	*/
	public void setButtonDownIcon(Image image, Image disabledImage)
	{
		if(downType == 4)
		{
			minus.setIcon(image);
			minus.setDisabledIcon(disabledImage);
			minus.setDisabledSelectedIcon(disabledImage);
		}
	}
	
	/**
	Set the icons displayed for the down button; note that the down button type must be icon (4) to use this method.
	@param icons the icon string within the control frame icon set
	*/
	public void setDownIcons(String icons)
	{
		if(downType == 4)
			minus.setIcons("09_control-frames-CP_CF_HCF", icons);
	}

	/**
	Set the icons displayed for the up button; note that the up button type must be icon (4) to use this method.
	@param icons the icon string within the control frame icon set
	*/
	public void setUpIcons(String icons)
	{
		if(upType == 4)
			plus.setIcons("09_control-frames-CP_CF_HCF", icons);
	}
	
	/**
	Control whether the stop button is enabled or not.  This is on by default.
	*/
	public void enableStopButton(boolean value)
	{
		enableStopButton = value;
		// The stop button is usable only while it is both enabled and shown; with the defaults
		// (enabled, not shown) it stays disabled.
		toggle.setEnabled(enableStopButton && showStopButton);
	}
	
	/**
	Set whether the stop button is available.  This is off by default.
	*/
	public void showStopButton(boolean visible)
	{
		showStopButton = visible;
		toggle.setEnabled(enableStopButton && showStopButton);
	}
	
	
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The stop button is enabled only when the whole control, the enable flag and the show
		// flag are all true.
		toggle.setEnabled(enabled && enableStopButton && showStopButton);
	}
	
	public void setState1Text(String text)
	{
		// While the wind alarm is shown, the text is only stored so the wind icon stays on screen;
		// showWindAlarm(false) displays it later if the state type is text (2).
		if(! windAlarm)
			super.setState1Text(text);
		else
			state1Text = text;
	}
	
	public void setState1Icon(Image state)
	{
		// While the wind alarm is shown, the image is only stored so the wind icon stays visible;
		// it is restored when the alarm is cleared.
		if(! windAlarm)
			super.setState1Icon(state);
		else
			state1Image = state;
	}
	
	public void showWindAlarm(boolean visible)
	{
		windAlarm = visible;
		if(windAlarm)
		{
			// keep the real state image while the wind icon is displayed
			Image realImage = state1Image;
			setStateIcon(windIcon);
			// setStateIcon may overwrite state1Image, so the saved image is put back; a later
			// showWindAlarm(false) can then restore the real state image.
			state1Image = realImage;
		}
		else
		{
			// Restores whichever state display matches the current type: 2 is text, 4 is icon, 0
			// clears the display; any other type leaves the wind icon in place.
			if(state1Type == 2)
				setStateIcon(state1Text);
			else if(state1Type == 4)
				setStateIcon(state1Image);
			else if(state1Type == 0)
				setStateIcon("");
		}
	}
	
	public Image getWindAlarmIcon()
	{
		return windIcon;
	}
}
