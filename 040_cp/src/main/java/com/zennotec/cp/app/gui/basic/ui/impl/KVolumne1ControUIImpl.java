/*
 * Lays out a fixed 191x49 volume or microphone control made of three push buttons (mute, minus and
 * plus) and forwards their presses to the KVolume1Control it decorates. installUI must run first:
 * it loads icons and colors, builds and places the buttons, then registers this object as action
 * listener on each button and as property listener on the control. Button actions pass through
 * getType, which on release toggles mute or steps the volume on the control before reporting a
 * type code. Any property change on the control makes setVolume refresh the mute icon and which
 * buttons are enabled.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KVolume1Control;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

public class KVolumne1ControUIImpl extends ComponentUIImpl implements KSections, KImages, KColors, KActionListener, PropertyChangeListener {
	
	/**
	 * WIDTH fits three 63-pixel buttons with a 1-pixel gap between each: 63 * 3 + 2 = 191.
	 */
	private static final int WIDTH = 191;
	private static final int HEIGHT = 49;
	
	private static final int BUTTON_WIDTH = 63;
	private static final int BUTTON_INSETS = 1;
	
	private static final int BUTTON_MUTE_X = 0;
	/**
	 * Positions follow from the width plus the 1-pixel gap: mute at 0, minus at 64, plus at 128,
	 * so plus ends exactly at x 191.
	 */
	private static final int BUTTON_MINUS_X = BUTTON_MUTE_X + 1 + BUTTON_WIDTH;
	private static final int BUTTON_PLUS_X = BUTTON_MINUS_X + 1 + BUTTON_WIDTH;
	private static final int BUTTON_Y = 0;
	
	private KVolume1Control volumeControl;
	private Image volumeIcon;
	private Image volumeDisableIcon;
	private Image muteIcon;
	private Image plusIcon;
	private Image plusDisableIcon;
	private Image minusIcon;
	private Image minusDisableIcon;
	
	private Color functionLineColor;
	private Color functionLineDisabledColor;
	
	private KPushButton muteButton;
	private KPushButton minusButton;
	private KPushButton plusButton;
	
	/**
	 * Creates this look and feel specific implementation for the specified
	 * component.
	 * 
	 * @param c
	 *            component for which this look and feel implementation is needed.
	 * 
	 * @return new instance of this look and feel implementation.
	 */
	public static ComponentUI createUI(PComponent c) {
		return new KVolumne1ControUIImpl();
	}
	 
	/**
	 * Initializes this ComponentUI instance to work with the associated
	 * component.
	 * 
	 * @param c
	 *            component with which to associate this UI delegate.
	 */
	public void installUI(PComponent c) {
		// The cast requires the component to be a KVolume1Control. The three steps must keep this
		// order, since the buttons are built from the icons loaded by installDefaults and the
		// listeners need the buttons to exist.
		this.volumeControl = (KVolume1Control) c;
		
		installDefaults();
		installComponents();
		installListeners();
	}	
	
	private void installDefaults() {
		// The microphone variant changes only the main and mute icons; the minus and plus icons
		// below are shared by both variants.
		if (volumeControl.isMicrophone()) {
			volumeIcon = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_mic");
			muteIcon = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_mic-mute");
			volumeDisableIcon = ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_mic");
		} else {
			volumeIcon = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_volume");
			muteIcon = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_mute");
			volumeDisableIcon = ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_volume");
		}
		minusIcon = ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_minus");
		plusIcon = ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_plus");
		
		minusDisableIcon = ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_minus");
		plusDisableIcon = ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_plus");
		
		functionLineColor = LookAndFeel.getLFColor("PushButton", "Function Line Light");
		functionLineDisabledColor = LookAndFeel.getLFColor("PushButton", "Function Line Disabled");
	}
	
	private void installComponents() {
		muteButton = new KPushButton();
		minusButton = new KPushButton(minusIcon);
		plusButton = new KPushButton(plusIcon);
		
		muteButton.setDisabledIcon(volumeDisableIcon);
		minusButton.setDisabledIcon(minusDisableIcon);
		plusButton.setDisabledIcon(plusDisableIcon);
		
		// Runs once the buttons exist, so their first icon and enabled states already match the
		// control.
		setVolume();
		
		// Set buttons size
		
		int y = volumeControl.hasFunctionLine() ? BUTTON_Y + 1 : BUTTON_Y;
		int height = volumeControl.hasFunctionLine() ? HEIGHT - 1 : HEIGHT;
		boolean rtl = volumeControl.isRightToLeft();
		
		muteButton.setBounds(BUTTON_MUTE_X, y, BUTTON_WIDTH, height);
		// Right-to-left swaps only minus and plus, putting minus at x 128 and plus at x 64; mute
		// stays at x 0.
		minusButton.setBounds(rtl ?  BUTTON_PLUS_X : BUTTON_MINUS_X, y, BUTTON_WIDTH, height);
		plusButton.setBounds(rtl ? BUTTON_MINUS_X : BUTTON_PLUS_X, y, BUTTON_WIDTH, height);
		
		setIconPosition(muteButton);
		setIconPosition(minusButton);
		setIconPosition(plusButton);
		
		// The control keeps the full 191x49 size whether or not it has a function line; only the
		// buttons shrink.
		volumeControl.setSize(WIDTH, HEIGHT);
		volumeControl.add(muteButton);
		volumeControl.add(minusButton);
		volumeControl.add(plusButton);
	}
	
	private void setIconPosition(KPushButton b) {
		// Center the icon in both directions
		b.setHorizontalAlignment(0);
		b.setVerticalAlignment(0);
	}
	
	private void installListeners() {
		muteButton.addKActionListener(this);
		minusButton.addKActionListener(this);
		plusButton.addKActionListener(this);
		
		volumeControl.addPropertyChangeListener(this);
	}
	
	/**
	 * Resets this ComponentUI instance to the 'uninitialized' state after
	 * having done any necessary cleanup. This method is invoked if the
	 * component is removed from the container or in case of lookAndFeel switch.
	 * 
	 * @param c
	 *            component from which this ComponentUI needs to be removed.
	 */
	public void uninstallUI(PComponent c) {
		uninstallListeners(c);
		uninstallComponents(c);
	}
	
	private void uninstallListeners(PComponent c) {
		// Uses the passed component rather than the stored volumeControl field, so c is expected
		// to be the same control given to installUI.
		c.removePropertyChangeListener(this);
	}

	private void uninstallComponents(PComponent c) {
		c.remove(muteButton);
		c.remove(minusButton);
		c.remove(plusButton);
		
		muteButton.dispose();
		minusButton.dispose();
		plusButton.dispose();
		
		// After this, setVolume and getType would meet null buttons, so installUI must run again
		// before the object is reused.
		muteButton = null;
		minusButton = null;
		plusButton = null;
	}
	
	public void paint(Graphics g, PComponent c) {
		// The cast assumes c is a KVolume1Control. Only the 1-pixel line in row 0, from x 0 to
		// 190, is drawn here.
		if (((KVolume1Control) c).hasFunctionLine()) {
			if (c.isEnabled()) {
				g.setColor(functionLineColor);
			} else {
				g.setColor(functionLineDisabledColor);
			}
			
			g.drawLine(0, 0, WIDTH - 1, 0);
		}
	}

	/**
	 * When muted, minus and plus are both disabled; otherwise minus is enabled only above 0 and
	 * plus only below getMaxVolume. Example: volume 10, max 10, not muted gives minus enabled and
	 * plus disabled.
	 */
	private void setVolume() {
		boolean isMute = volumeControl.isMute();
		int volume = volumeControl.getVolume();
		int maxVolume = volumeControl.getMaxVolume();
		boolean isEnabled = volumeControl.isEnabled();
		
		muteButton.setIcon(isMute ? muteIcon : volumeIcon);
		muteButton.setEnabled(isEnabled);
		
		minusButton.setEnabled(isEnabled && !isMute && volume > 0);
		plusButton.setEnabled(isEnabled && !isMute && (volume < maxVolume));
	}
	
	/**
	 * Press start and long press only report the type; the mute toggle or volume step is applied
	 * on release.
	 */
	public void risingEdge(KAction action) {
		volumeControl.risingEdge(getType(action.getSource(), false, false));
	}

	public void longPress(KAction action) {
		volumeControl.longPress(getType(action.getSource(), false, false));
	}

	public void releasedLong(KAction action) {
		// Both release kinds apply the change, so each short or long release toggles mute or moves
		// one step.
		volumeControl.releasedLong(getType(action.getSource(), true, true));
	}

	public void releasedShort(KAction action) {
		volumeControl.releasedShort(getType(action.getSource(), true, true));
	}
	
	// Maps the pressed button to its action type (0 minus, 1 plus, 2 unmuted, 3 muted),
	// optionally applying the mute toggle or volume step first
	private int getType(PComponent b, boolean toMute, boolean toVolume) {
		int volume;
		// Any source other than mute or minus falls through to the plus branch.
		if (b == muteButton) {
			if (toMute) {
				volumeControl.setMute(!volumeControl.isMute());
			}
			// Read after any toggle, so a release that mutes reports the new muted state.
			return volumeControl.isMute() ? 3 : 2;
		} else if (b == minusButton) {
			if (toVolume) {
				// Example: with volume 5 and step 2, minus calls setVolume(3), and plus below
				// would call setVolume(7).
				volume = volumeControl.getVolume() - volumeControl.getStep();
				volumeControl.setVolume(volume);
			}
			return 0;
		} else {
			if (toVolume) {
				volume = volumeControl.getVolume() + volumeControl.getStep();
				volumeControl.setVolume(volume);
			}
			return 1;
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt) {
		// Any property change, not only a volume or mute change, reruns setVolume to resync the
		// buttons.
		setVolume();
	}

}
