/*
 * Shows a blind control frame as a KBlindSwitch bubble and links it both ways to the
 * CFBlindControl service. initConfigProperties must run before createBubble, because the frame
 * type, feedback flag and state type shape the switch. initBubble then restores the wind alarm,
 * position, state and movement from the service. Service callbacks may arrive on any thread and
 * are passed to their ...0 counterparts on the Qt application thread. Button actions from the
 * switch call moveUp, moveDown, stepUp, stepDown or stopMovement depending on the frame type.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFBlindControl;
import com.zennotec.cp.app.cf.CFBlindControlListener;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KBlindSwitch;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Blind control frame shown as a bubble switch.
 */
public class CFBlindControlBubble extends CFControlFrameBubble implements CFBlindControlListener, KActionListener
{

	private byte frameType;

	private boolean feedback;

	private CFBlindControl blind;

	private KBlindSwitch blindControl;

	public CFBlindControlBubble(ApplicationContext appContext, CFApplicationGUIFactory factory)
	{
		super(appContext, factory);
	}

	public void initConfigProperties()
	{
		super.initConfigProperties();
		// Type 1 is stored as type 2, so later code only has to tell BLINDS_TYPE_2_BUTTONS_EDGE
		// from BLINDS_TYPE_3_BUTTONS.
		frameType = getByte(CTRL_FRAME_TYPE, BLINDS_TYPE_2_BUTTONS, BLINDS_TYPE_3_BUTTONS,
				BLINDS_TYPE_3_BUTTONS);
		if (frameType == BLINDS_TYPE_2_BUTTONS) // type 1 is handled as type 2
			frameType = BLINDS_TYPE_2_BUTTONS_EDGE;
		feedback = getBoolean(STATE_FEEDBACK_TRIGGERED, false);
	}

	protected KAbstractSwitch createBubble()
	{
		boolean iconAnimaiton = this.buttonIconType == BUTTON_ICON_DEFAULT;
		// The fourth argument is true for the two-button type, and the state text is shown only
		// with STATE_TYPE_SHOW.
		blindControl = new KBlindSwitch(0, 100, 1, frameType != BLINDS_TYPE_3_BUTTONS,
				this.stateType == STATE_TYPE_SHOW, getButtonImage(BUTTON_ICON_ANIMATION, "021"));
		blindControl.setManualMode(true);
		this.applyGeneralParams(blindControl);

		if (stateType == STATE_TYPE_SHOW) {
			blindControl.setUnit(getString(STATE_DISPLAY_UNIT, "%"));
		}

		blindControl.setPlusIcon(this.getButtonImage(ICON_UP, "052"));
		blindControl.setMinusIcon(this.getButtonImage(ICON_DOWN, "053"));
		byte raisePosition = getByte(RAISE_POSITION, (byte) RAISE_POSITION_NORMAL);
		// Any raise position other than RAISE_POSITION_NORMAL lays the switch out right to left.
		blindControl.setRTL(raisePosition != RAISE_POSITION_NORMAL);
		
		// Only a non-default icon type replaces the animation with the three configured state
		// icons.
		if (!iconAnimaiton) {
			blindControl.setIcons(this.getButtonImage(BUTTON_ICON_STATE_ON), this
					.getButtonImage(BUTTON_ICON_STATE_OFF), this.getButtonImage(BUTTON_ICON_STATE_INTERMEDIATE));
		}


		return blindControl;
	}

	protected void initBubble()
	{
		// appService must be a CFBlindControl here, and the blind field set here is the one that
		// setEnabled and all action handlers use.
		blind = (CFBlindControl) this.appService;

		boolean windAlarm = blind.getWindAlarm();
		boolean isEnabled = blind.isEnabled();
		blindControl.setWindAlarm(windAlarm);
		// A wind alarm disables the switch even when the service reports it as enabled.
		blindControl.setEnabled(!windAlarm && isEnabled);

		positionUpdated(blind, blind.getBlindPosition());

		// restore current blind state on the init step
		int state = blind.getBlindState();
		if (state != 4) {
			blindControl.stopAnimation(mapBlindState(state), true);
		}

		// restore moving up/down state on the init step
		int direction = blind.getMovingDirection();
		if (direction == 1) {
			movementStarted0(blind, true);
		}
		else {
			// show the last movement
			int lastDirection = blind.getLastMovingDirection();
			// Replays a start and an immediate stop of the last direction; for example, last
			// direction 1 calls both with true, so the switch is left showing that movement.
			if (lastDirection != 0) {
				movementStarted0(blind, lastDirection == 1);
				movementStopped0(blind, lastDirection == 1);
			}
		}
	}

	public void setEnabled(CFControlFrame cf, boolean enabled)
	{

		blindControl.setEnabled(enabled && !blind.getWindAlarm());
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.cf.CFBlindControlListener#windAlarmUpdated(com.zennotec.cp.app.cf.CFBlindControl,
	 * boolean)
	 */
	public void windAlarmUpdated(final CFBlindControl blind, final boolean windAlarm)
	{
		// Runs directly on the Qt application thread, and otherwise queues the update with
		// invokeLater so that widget calls stay on that thread.
		if (AbstractControlFrameGUI.isQApplicationThread())
			windAlarmUpdated0(blind, windAlarm);
		else
			QCoreApplication.invokeLater(new QTRunnable()
			{

				public void safeRun()
				{
					windAlarmUpdated0(blind, windAlarm);
				}
			});
	}

	final void windAlarmUpdated0(CFBlindControl blind, boolean windAlarm)
	{
		blindControl.setWindAlarm(windAlarm);
		blindControl.setEnabled(!windAlarm && blind.isEnabled());
	}

	public void stateUpdated(final CFBlindControl blind, final int state)
	{
		// The moving direction is read on the calling thread before any hand-off, so a queued
		// update uses the direction from the time of the notification.
		final int direction = blind.getMovingDirection();
		if (AbstractControlFrameGUI.isQApplicationThread())
			stateUpdated0(blind, state, direction);
		else
			QCoreApplication.invokeLater(new QTRunnable()
			{

				public void safeRun()
				{
					stateUpdated0(blind, state, direction);
				}
			});
	}

	final void stateUpdated0(CFBlindControl blind, int state, int direction)
	{
		if (state == 4) // suspended state?
				return; // TODO: remove workaround
		// animate according to state (it's received even when blind is moving)
		if (frameType == BLINDS_TYPE_3_BUTTONS) {
			// For three-button frames, a state received while the blind is moving ends the running
			// animation through movementStopped0 instead of setting the icon directly.
			if (direction == 0) { // blind is not moving
				blindControl.stopAnimation(mapBlindState(state), true); // icon set according to the received state
			}
			else {
				movementStopped0(blind, direction == 1);
			}
		}
		else {
			// For two-button frames only state 3 during movement is ignored; for example, state 1
			// while moving still sets icon 1.
			if ((state != 3) || (direction == 0)) {
				blindControl.stopAnimation(mapBlindState(state), true); // icon set according to the received state
			}
		}
	}

	public void positionUpdated(final CFBlindControl blind, final int position)
	{
		if (AbstractControlFrameGUI.isQApplicationThread())
			positionUpdated0(blind, position);
		else
			QCoreApplication.invokeLater(new QTRunnable()
			{

				public void safeRun()
				{
					positionUpdated0(blind, position);
				}
			});
	}

	final void positionUpdated0(CFBlindControl blind, final int position)
	{
		if (stateType == STATE_TYPE_SHOW) {
			String str = String.valueOf(position);
			String unit = blindControl.getUnit();
			// A null unit shows the bare number; for example, position 40 with unit % gives 40%.
			blindControl.setText(unit == null ? str : (str + unit));
		}
	}

	public void movementStarted(final CFBlindControl blind, final boolean direction)
	{
		if (AbstractControlFrameGUI.isQApplicationThread())
			movementStarted0(blind, direction);
		else
			QCoreApplication.invokeLater(new QTRunnable()
			{

				public void safeRun()
				{
					movementStarted0(blind, direction);
				}
			});
	}

	/**
	 * The second argument is false only when feedback is on and custom icons are used.
	 */
	final void movementStarted0(CFBlindControl blind, final boolean direction)
	{
		// -1 animates downwards, 1 upwards
		blindControl.startAnimation(direction ? -1 : 1,
				!feedback || buttonIconType == BUTTON_ICON_DEFAULT);
	}

	public void movementStopped(final CFBlindControl blind, final boolean direction)
	{
		if (AbstractControlFrameGUI.isQApplicationThread())
			movementStopped0(blind, direction);
		else
			QCoreApplication.invokeLater(new QTRunnable()
			{

				public void safeRun()
				{
					movementStopped0(blind, direction);
				}
			});
	}

	public void movementStopped0(CFBlindControl blind, final boolean direction)
	{
		// With feedback the final icon follows the blind's current state, and otherwise it is
		// reset to 0.
		blindControl.stopAnimation(feedback ? mapBlindState(blind.getBlindState()) : 0, false);
	}

	// maps the blind state to the switch state
	private static int mapBlindState(int state)
	{
		// State 2 gives -1, state 1 gives 1, and any other state, including 3 and 4, gives 0.
		if (state == 2)
			return -1;
		else if (state == 1)
			return 1;
		else
			return 0;
	}

	public StateNode getState()
	{
		return null;
	}

	public void risingEdge(KAction action)
	{
		int actionType = action.getActionType();
		// In the edge type a press starts movement (action 0 down, action 1 up), and fallingEdge
		// sends the matching step on release.
		if (frameType == BLINDS_TYPE_2_BUTTONS_EDGE) {
			if (actionType == 0)
				blind.moveDown();
			else if (actionType == 1)
				blind.moveUp();
		}
	}

	public void longPress(KAction action)
	{
		int actionType = action.getActionType();
		// In the three-button type only a long press starts continuous movement.
		if (frameType == BLINDS_TYPE_3_BUTTONS) {
			if (actionType == 0)
				blind.moveDown();
			else if (actionType == 1)
				blind.moveUp();
		}
	}

	public void releasedLong(KAction action)
	{
		fallingEdge(action);
	}

	public void releasedShort(KAction action)
	{
		fallingEdge(action);

		if (frameType == BLINDS_TYPE_3_BUTTONS) {
			int actionType = action.getActionType();
			// Actions 2 and 3 toggle, starting movement when the blind is idle and stopping it
			// when it is moving, while short taps on actions 0 and 1 only step.
			if (actionType == 2) {
				if (blind.getMovingDirection() == 0)
					blind.moveUp();
				else
					blind.stopMovement();
			}
			else if (actionType == 3) {
				if (blind.getMovingDirection() == 0)
					blind.moveDown();
				else
					blind.stopMovement();
			}
			else if (actionType == 0)
				blind.stepDown();
			else if (actionType == 1)
				blind.stepUp();
		}
	}

	private void fallingEdge(KAction action)
	{
		int actionType = action.getActionType();
		if (frameType == BLINDS_TYPE_3_BUTTONS) {
			// In the three-button type, releasing the intermediate action stops any movement.
			if (actionType == KAction.ACTION_INTERMEDIATE)
				blind.stopMovement();
		}
		else if (frameType == BLINDS_TYPE_2_BUTTONS_EDGE) {
			if (actionType == 0)
				blind.stepDown();
			else if (actionType == 1)
				blind.stepUp();
		}
	}

}
