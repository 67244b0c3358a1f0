/*
 * Connects a blind-control application service to a KBlindControl widget. Configuration sets frame
 * size, frame type, state display and feedback mode, createKControlFrame builds and styles the
 * widget, and initKControlFrame then copies the service's wind alarm, state, position and movement
 * onto it. The wind-alarm, state, position and movement callbacks run directly on the Qt
 * application thread or are queued onto it with invokeLater. Widget button actions flow back the
 * other way: presses, long presses and releases become moveUp, moveDown, stepUp, stepDown or
 * stopMovement calls, with the mapping chosen by frameType.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFBlindControl;
import com.zennotec.cp.app.cf.CFBlindControlListener;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KBlindControl;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QPixmap;

public class CFBlindControlGUI extends CFControlFrameGUI implements CFBlindControlListener {

	/**
	 * A configured value of 1 is folded into 2, so only 2 and 3 are tested below; 3 enables the
	 * main button and the press-and-hold handling.
	 */
	private byte					frameType;
	/**
	 * When true, a stopped movement can show the position derived from the reported state, and an
	 * intermediate release always sends stopMovement.
	 */
	private boolean					feedback;
	private CFBlindControl			blind;
	private KBlindControl			blindControl;
	
	public CFBlindControlGUI(ApplicationContext appContext, CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}
	
	@Override
	public void initConfigProperties() {
		super.initConfigProperties();
		super.frameSize = getByte("CTRL_FRAME_SIZE", 1, 2, (byte) 1);
		frameType = getByte("CTRL_FRAME_TYPE", 1, 3, (byte) 3);
		// frame type 1 is handled like frame type 2
		if(frameType == 1) {
			frameType = 2;
		}
		feedback = getBoolean("STATE_FEEDBACK_TRIGGERED", false);
	}
	
	@Override
	protected KControlFrame createKControlFrame() {
		// Animated icons replace the three static state icons, which are set further down only
		// when buttonIconType is not 1.
		boolean iconAnimaiton = buttonIconType == 1;
		blindControl = new KBlindControl(super.frameSize, iconAnimaiton, 
				getButtonImage("BUTTON_ICON_ANIMATION", "021"));
		applyGeneralParams(blindControl);
		blindControl.setMainButtonEnabled(frameType == 3);
		blindControl.setMinusButtonIcon(getButtonImage("ICON_UP", "052"));
		blindControl.setPlusButtonIcon(getButtonImage("ICON_DOWN", "053"));
		byte raisePosition = getByte("RAISE_POSITION", (byte) 2);
		// The configured default is 2, so raise position is on unless configuration says
		// otherwise.
		blindControl.setRaisePosition(raisePosition == 2);
		// stateType 2 shows numeric text with a unit, "%" by default; stateType values other than
		// 1 or 2 leave the widget's own state type.
		switch(stateType) {
		case 1:
			blindControl.setStateType(0);
			break;
		case 2:
			blindControl.setStateType(1);
			blindControl.setStateUnit(getString("STATE_DISPLAY_UNIT", "%"));
			break;
		default:
		}
		if(!iconAnimaiton) {
			blindControl.setIcon(0, getButtonImage("BUTTON_ICON_STATE1"));
			blindControl.setIcon(1, getButtonImage("BUTTON_ICON_STATE2"));
			blindControl.setIcon(2, getButtonImage("BUTTON_ICON_STATE3"));
		}
		return blindControl;
	}
	
	@Override
	protected void initKControlFrame() {
		// appService must be a CFBlindControl or the cast throws; this runs after
		// createKControlFrame, which set blindControl.
		blind = (CFBlindControl) appService;
		boolean windAlarm = blind.getWindAlarm();
		boolean isEnabled = ((CFControlFrame)blind).isEnabled();
		blindControl.showWindAlarm(windAlarm);
		// An active wind alarm disables the widget even when the frame itself is enabled.
		blindControl.setEnabled(!windAlarm && isEnabled);
		positionUpdated(blind, blind.getBlindPosition());
		int state = blind.getBlindState();
		// State 4 leaves the widget value unchanged, as in stateUpdated0.
		if(state != 4) {
			blindControl.setValue(getPositionFromState(state));
		}
		int direction = blind.getMovingDirection();
		if(direction != 0) {
			movementStarted0(blind, direction == 1);
		} else {
			// When idle, starting and then stopping in the last direction puts the widget into the
			// stopped look for that direction.
			int lastDirection = blind.getLastMovingDirection();
			if(lastDirection != 0) {
				movementStarted0(blind, lastDirection == 1);
				movementStopped0(blind, lastDirection == 1);
			}
		}
	}
	
	@Override
	public void setEnabled(CFControlFrame cf, boolean enabled) {
		blindControl.setEnabled(enabled);
	}

	@Override
	public void windAlarmUpdated(final CFBlindControl blind, final boolean windAlarm) {
		if(isQApplicationThread()) {
			windAlarmUpdated0(blind, windAlarm);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				@Override public void safeRun() {
					windAlarmUpdated0(blind, windAlarm);
				}});
		}
	}
	
	final void windAlarmUpdated0(CFBlindControl blind, boolean windAlarm) {
		blindControl.showWindAlarm(windAlarm);
	}

	@Override
	public void stateUpdated(final CFBlindControl blind, final int state) {
		// The direction is read on the calling thread, so a queued update uses the direction at
		// event time rather than when it runs.
		final int direction = blind.getMovingDirection();
		if(isQApplicationThread()) {
			stateUpdated0(blind, state, direction);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				@Override public void safeRun() {
					stateUpdated0(blind, state, direction);
				}});
		}
	}
	
	final void stateUpdated0(CFBlindControl blind, int state, int direction) {
		if(state == 4) {
			return;
		}
		// With a main button, a state update during movement is treated as the end of that
		// movement.
		if(frameType == 3) {
			if(direction == 0) {
				blindControl.setValue(getPositionFromState(state));
			} else {
				movementStopped0(blind, direction == 1);
			}
		} else {
			// In frame type 2, state 3 arriving during movement does not overwrite the value.
			if(state != 3 || direction == 0) {
				blindControl.setValue(getPositionFromState(state));
			}
		}
	}

	@Override
	public void positionUpdated(final CFBlindControl blind, final int position) {
		if(isQApplicationThread()) {
			positionUpdated0(blind, position);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				@Override public void safeRun() {
					positionUpdated0(blind, position);
				}});
		}
	}
	
	final void positionUpdated0(CFBlindControl blind, int position) {
		// Position text is only shown for numeric state display.
		if(stateType == 2) {
			blindControl.setStateText(String.valueOf(position));
		}
	}
		
	@Override
	public void movementStarted(final CFBlindControl blind, final boolean direction) {
		if(isQApplicationThread()) {
			movementStarted0(blind, direction);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				@Override public void safeRun() {
					movementStarted0(blind, direction);
				}});
		}
	}
	
	final void movementStarted0(CFBlindControl blind, boolean direction) {
		blindControl.startMovement(direction);
	}

	@Override
	public void movementStopped(final CFBlindControl blind, final boolean direction) {
		if(isQApplicationThread()) {
			movementStopped0(blind, direction);
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				@Override public void safeRun() {
					movementStopped0(blind, direction);
				}});
		}
	}
	
	public void movementStopped0(CFBlindControl blind, boolean direction) {
		boolean hasMainButton = frameType == 3;
		// Example: feedback on, frameType 3, buttonIconType 0 and state 2 give position 100; with
		// animated icons the position stays 50.
		int position = feedback && !(hasMainButton && buttonIconType == 1) ?
				getPositionFromState(blind.getBlindState()) : 50;
		// Frame type 3 passes 1 for direction true and -1 for false; frame type 2 passes 0.
		int dir = hasMainButton ? direction ? 1 : -1 : 0;
		blindControl.stopMovement(position, dir);
	}
	
	/**
	 * Maps state 2 to 100, state 1 to 0, and any other state, including 3 and 4, to 50.
	 */
	private static int getPositionFromState(int state) {
		if(state == 2) {
			return 100;
		} else if(state == 1) {
			return 0;
		} else {
			return 50;
		}
	}

	@Override
	public StateNode getState() {
		StateNode blindsNode = new StateNode();
		blindsNode.setName(getType());
		blindsNode.setProperty("@DS_HEADLINE_TEXT", blindControl.getHeadlineText());
		blindsNode.setProperty("@DS_LEFTB_ICON", getIconPath(blindControl.getLeftButtonIcon()));
		setStateXY(blindsNode, blindControl.getLeftButtonBounds(), "@DS_LEFTB");
		blindsNode.setProperty("@DS_RIGHTB_ICON", getIconPath(blindControl.getRightButtonIcon()));
		setStateXY(blindsNode, blindControl.getRightButtonBounds(), "@DS_RIGHTB");
		QPixmap icon = blindControl.getMainButtonIcon();
		// The main button is only exported when it has an icon, which is the case when the main
		// button is enabled.
		if(icon != null) {
			blindsNode.setProperty("@DS_BUTTON_ICON_STATIC", getIconPath(blindControl.getMainButtonIcon()));
			setStateXY(blindsNode, blindControl.getMainButtonBounds(), "@DS_BUTTON");
		}
		String text = blindControl.getState();
		if(text != null) {
			blindsNode.setProperty("@DS_STATE1_TEXT", text);
		}
		return blindsNode;
	}

	@Override
	public void risingEdge(KAction action) {
		int actionType = action.getActionType();
		// In frame type 2, pressing starts the movement and the release handled in fallingEdge
		// sends a step.
		if(frameType == 2) {
			if(actionType == 0) {
				blind.moveUp();
			} else if(actionType == 1) {
				blind.moveDown();
			}
		}
	}

	@Override
	public void longPress(KAction action) {
		int actionType = action.getActionType();
		// In frame type 3, holding starts a full movement; a short release instead steps for types
		// 0 and 1 or moves fully for types 2 and 3.
		if(frameType == 3) {
			if(actionType == 0) {
				blind.moveUp();
			} else if(actionType == 1) {
				blind.moveDown();
			}
		}
	}

	@Override
	public void releasedLong(KAction action) {
		// In frame type 3 only an intermediate long release is passed on, so movements started by
		// longPress keep running after other releases.
		if(frameType != 3 ||
			action.getActionType() == KAction.ACTION_INTERMEDIATE) {
			fallingEdge(action);
		}
	}

	@Override
	public void releasedShort(KAction action) {
		// The falling edge is handled before the frame type 3 short-press commands.
		fallingEdge(action);
		if(frameType == 3) {
			int actionType = action.getActionType();
			if(actionType == 2) {
				blind.moveDown();
			} else if(actionType == 3) {
				blind.moveUp();
			} else if(actionType == 0) {
				blind.stepUp();
			} else if(actionType == 1) {
				blind.stepDown();
			}
		}
	}
	
	private void fallingEdge(KAction action) {
		// Masking to the low byte lets an intermediate action with extra data in its upper byte
		// still match ACTION_INTERMEDIATE.
		int actionType = action.getActionType() & 0xFF;
		if(frameType == 3) {
			if(actionType == KAction.ACTION_INTERMEDIATE) {
				int direction = blind.getMovingDirection();
				// With feedback or while moving, an intermediate press stops; otherwise it moves
				// opposite to the last direction, 1 giving moveDown and -1 moveUp.
				if(feedback || direction != 0) {
					blind.stopMovement();
				} else {
					int lastMovement = blind.getLastMovingDirection();
					if(lastMovement == 1) {
						blind.moveDown();
					} else if(lastMovement == -1){
						blind.moveUp();
					}
				}
			}
		} else if(frameType == 2) {
			if(actionType == KAction.ACTION_INTERMEDIATE) {
				// the original action type is carried in the upper byte
				actionType = (action.getActionType() >> 8) - 1;
			}
			if(actionType == 0) {
				blind.stepUp();
			} else if(actionType == 1) {
				blind.stepDown();
			}
		}
	}

}
