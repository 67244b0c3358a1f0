/*
 * Drives a sun-blind plus/minus control whose main button is either an animated KBlindButton or a
 * three-state KMultiStateButton, chosen by the constructor's animation flag. Positions arrive
 * through setMainButtonValue, startMovement and stopMovement, and a wind alarm blocks them and
 * replaces the icon until cleared. mapActionEvent turns presses into action ids based on whether
 * the blind is moving and which way it last moved.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;

/**
 * KBlindControl is a control with an animated sun blind display.
 *
 * 
 */
public class KBlindControl extends KPlusMinusControl {
	private boolean windAlarm;
	private static KMultipartImage ICON_WIND_ALARM;
	/**
	 * Non-null only inside the constructor's animation block, where createMainButton reads it.
	 */
	private KMultipartImage imageAnimation;
	
	private static final KMultipartImage getWindAlarmIcon() {
		if(ICON_WIND_ALARM == null || ICON_WIND_ALARM.isDisposed())
			ICON_WIND_ALARM = KSkinManager.getImage("03", "056");  //$NON-NLS-1$//$NON-NLS-2$
		return ICON_WIND_ALARM;
	}

	public KBlindControl(int numCols, boolean animation, KMultipartImage animationIcons) {
		super(numCols, animation, KSkinManager.getColor("ControlFrame", "Function Line Window"), !animation); //$NON-NLS-1$ //$NON-NLS-2$
		// Reset to null afterwards; with null icons KBlindButton falls back to a skin image.
		if(animation) {
			imageAnimation = animationIcons;
			createTouchButtons();
			addTouchButtons();
			imageAnimation = null;
		}
		setRaisePosition(false);
		isIncreaseRight = true;
		setActivated0(true);
	}
	
	protected KMultipartImage getMinusIcon() {
		return KSkinManager.getImage("03", "052"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected KMultipartImage getPlusIcon() {
		return KSkinManager.getImage("03", "053"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected KPushButton createMainButton() {
		return iconAnimation ? new KBlindButton(imageAnimation) : new KMultiStateButton(3);
	}

	/**
	 * Ignored during a wind alarm; the stored value is restored when the alarm clears.
	 */
	public void setMainButtonValue(double value) {
		if(!windAlarm) {
			if(iconAnimation) ((KBlindButton)button).stopAnimation((int)value, 0, true);
			else setStateNoAnimation(value);
		}
	}
	
	protected void setStateNoAnimation(double value) {
		final KMultiStateButton b = (KMultiStateButton)button;
		// With min 0 and max 100, a value of 5 gives state 0, 95 gives state 1, and 50 gives state
		// 2.
		if((value-minValue) < 10)
			b.setState(0);
		else if((maxValue-value) < 10)
			b.setState(1);
		else
			b.setState(2);
	}

	public int getType() {
		return 4;
	}
	
	public void showWindAlarm(boolean visible) {
		if(windAlarm != visible) {
			windAlarm = visible;
			// Passing false to stopAnimation halts movement without redrawing the frame, since the
			// wind icon replaces it next.
			if(windAlarm) {
				minus.setEnabled(false);
				plus.setEnabled(false);
				stateDisplay.setVisible(false);
				if(iconAnimation)
					((KBlindButton)button).stopAnimation((int)value, 0, false);
				button.setEnabled(false);
				button.setIcon(getWindAlarmIcon());
			} else {
				KPushButton b = button;
				b.setEnabled(true);
				// Restores the icon or state from the value kept while the alarm was shown.
				super.setValue(value);
				stateDisplay.setVisible(true);
			}
		}
	}
	
	public boolean getWindAlarm() {
		return windAlarm;
	}
	
	/**
	 * The argument is ignored; the control always stays activated.
	 */
	public void setActivated(boolean activated) {
		setActivated0(true);
	}
	
	protected void setActivated0(boolean activated) {
		super.setActivated0(true); // ignore the parameter
	}
	
	public void enablePlusButton(boolean b) {
		super.enablePlusButton(true);
	}
	
	public void enableMinusButton(boolean b) {
		super.enableMinusButton(true);
	}
	
	public void setStateValue(double value) {
	}
	
	public void startMovement(boolean down) {
		if(iconAnimation) {
			((KBlindButton)button).startAnimation(down);
			// 50 is a mid value, so the button later maps it to its intermediate frame rather than
			// open or closed.
			value = 50;
		}
	}
	
	public void stopMovement(int position, int dir) {
		if(iconAnimation) {
			((KBlindButton)button).stopAnimation(position, dir, false);
			value = position;
		} else {
			super.setValue(position);
		}
	}
	
	protected KAction mapActionEvent(int type, KAction evt) {
		Object source = evt.getSource();
		if(type == 1 || type == 2) {
			if(source != button) return super.mapActionEvent(type, evt);
			if(iconAnimation) {
				KBlindButton blindButton = (KBlindButton)button;
				// Up is checked first, so it wins when both tests hold.
				if(blindButton.isLastMovementUp())
					return new KAction(this, 0);
				if(blindButton.isLastMovementDown())
					return new KAction(this, 1);
			}
		}
		if(iconAnimation) {
			KBlindButton blindButton = (KBlindButton)button;
			if(blindButton.isAnimationActive()) {
				// While moving, 0x100 marks a minus press and 0x200 a plus press.
				int id = KAction.ACTION_INTERMEDIATE;
				if(source == minus)
					id |= 0x100;
				else if(source == plus)
					id |= 0x200;
				return new KAction(this, id);
			} else if(source == button) {
				if(blindButton.isLastMovementUp())
					return new KAction(this, 3);
				if(blindButton.isLastMovementDown())
					return new KAction(this, 2);
				// An idle button with no known direction produces no action.
				return null;
			}
		} else {
			if(source == button)
				return new KAction(this, KAction.ACTION_INTERMEDIATE);
		}
		return super.mapActionEvent(type, evt);
	}
}
