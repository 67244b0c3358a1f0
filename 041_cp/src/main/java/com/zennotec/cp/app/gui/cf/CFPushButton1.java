/*
 * Configures and drives a push-button control frame whose behaviour depends on the name of the
 * first child config node: SWITCH, VALUE or SCENE. createUIInstance reads the configuration into
 * fields, builds a KPushButton1, registers it in uiCrossRefs and seeds its state display from
 * current data point values through handleRequest. Press and release events send values through
 * sendValue or sendRequest, and incoming values arrive through handleRequest, which either enables
 * or disables the buttons or passes on to processFeedback. State display changes go through
 * updateState, hideState and showSave, each of which touches every button in uiCrossRefs; showSave
 * can start a timer whose listener later calls stopSave to restore the normal look.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

public class CFPushButton1 extends CFPushButton{

	// Configuration properties
	private static final String TEXT_STATIC = "BUTTON_TEXT_STATIC";
	private static final String TEXT_SAVE = "BUTTON_TEXT_SAVE";
	private static final String ICON_STATIC = "BUTTON_ICON_STATIC";
	private static final String ICON_SAVE = "BUTTON_ICON_SAVE";
	private static final String FEEDBACK = "STATE1_FEEDBACK_TRIGGERED";
	private static final String STATE_TEXT1 = "STATE1_TEXT1";
	private static final String STATE_TEXT2 = "STATE1_TEXT2";
	private static final String STATE1_TEXT_SAVE = "STATE1_TEXT_SAVE";
	private static final String STATE1_ICON_SAVE = "STATE1_ICON_SAVE";
	private static final String STATE_ICON1 = "STATE1_ICON1";
	private static final String STATE_ICON2 = "STATE1_ICON2";
	private static final String STOREABLE = "SCENE_IS_STOREABLE";
	private static final String SAVE_DELAY = "SAVE_DELAY_TIME";
	private static final String OBJECTS_AMOUNT = "OBJECTS_AMOUNT";
	private static final String SWITCH = "SWITCH";
	private static final String VALUE = "VALUE";
	private static final String SCENE = "SCENE";
	
	/**
	 * Data point indices. DP0 carries the main value for every type. DP1 carries value2 when edge
	 * 4 uses two objects. DP2 is the feedback point for SWITCH and VALUE but the enable point for
	 * SCENE. DP3 is the enable point for SWITCH and VALUE.
	 */
	private static final int DP0 = 0;
	private static final int DP1 = 1;
	private static final int DP2 = 2;
	private static final int DP3 = 3;
	private static final String START = "Start";
	private static final String STOP = "Stop";
	private static final String SAVE = "Save";

	// image data
	private String text;
	private String textSave;
	private Image icon;
	private Image disabledImage;
	private Image iconSave;

	// state data
	private String state1;
	private String state2;
	private String stateSave;
	private Image stateIcon1;
	private Image stateIcon2;
	private Image stateSaveIcon;

	// function data
	private static final byte EDGE_1 = 1; // triggered on rising edge single DP
	private static final byte EDGE_2 = 2; // triggered on falling edge single DP
	private static final byte EDGE_3 = 3; // triggered on both edges single DP
	private static final byte EDGE_4 = 4; // value1 on rising edge, value2 on falling edge
	/**
	 * Read only for SWITCH and VALUE; for SCENE it stays 0, so no edge branch fires.
	 */
	private byte edge;

	// cached scene datatype
	private byte sceneDatatype = -1;
	private Object value1; // common switch or scene value
	private Object value2; // second value (edge 4)
	
	private boolean feedback;
	private String buttType;
	private boolean storeable;
	private int saveDelay;
	/**
	 * 1 or 2, and read from config only for edge 4; with 2, value2 is sent on DP1 instead of DP0.
	 */
	private byte dpObjectsAmmount = 1;

	private Timer timer;
	private TimerListener timerListener;

	public CFPushButton1(String id, int instance_id,Timer timer) {
		super(id, instance_id);
		this.timer = timer;

		// The timer id is ignored. showSave also calls this listener directly when the save delay
		// is zero.
		timerListener = new TimerListener() {
			public void timer(int timerId) {
				stopSave();
			}
		};
	}
	
	public void init() {
		debug("Initializing parameters");
		super.init();
	}
	
	public PComponent createUIInstance() {

		// Button-level properties such as BUTTON_TEXT_ICON are read from root; the reader switches
		// to the type node further down.
		setCurrentNode(root);

		// create UI object
		KPushButton1 pb1 = new KPushButton1(this.frameSize);
		uiCrossRefs.addElement(pb1);

		// add commons properties
		pb1.addActionListener(this);

		// get image properties
		textIcon = getByte("BUTTON_TEXT_ICON", ((byte)1));
		debug("  textIcon: " + textIcon );

		// get specific push button 1 params
		ConfigNode ft = (ConfigNode) root.getChildAt(0);
		buttType = ft.getName();
		debug("buttType: " + buttType);

		// set function color
		if (SCENE.equals(buttType)) {
			pb1.setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Scene"));
		} else if (SWITCH.equals(buttType)) {
			boolean neutral = getBoolean("SWITCH_IS_NEUTRAL", false);
			pb1.setFunctionColor(LookAndFeel.getLFColor("ControlFrame", neutral ? "Function Line Neutral" : "Function Line Light"));
		}

		// apply general params
		applyGeneralParams(pb1);

		// 1 = text, 2 = icon
		if (textIcon == 1) {
			text = getLocalizedConfigProperty(TEXT_STATIC );
			pb1.setText(text);
		}
		else if (textIcon == 2) {
			icon = getButtonImage( ICON_STATIC, "CP_CF_HCF_play");
			disabledImage = getButtonImageDisabled( ICON_STATIC, "CP_CF_HCF_play");
			pb1.setIcon(icon, disabledImage);
		}

		setCurrentNode(ft);

		// get state type
		stateType = getByte("STATE1_TYPE", ((byte)3));
		debug("  stateType: " + stateType);
		// get function type
		if(SWITCH.equals(buttType) || VALUE.equals(buttType)) {
			edge = getByte("EDGE", ((byte)2));
		}

		if(SWITCH.equals(buttType)) {
			value1 = getObject("VALUE1" ,Boolean.TRUE );
			if (edge == EDGE_4) {
				value2 = getObject("VALUE2", Boolean.FALSE );
			}
		} else if (SCENE.equals(buttType)) {
			sceneDatatype = getByte("$DP0_DATATYPE", ((byte)6));
			debug("  scene datatype: " + sceneDatatype );
			switch (sceneDatatype) {
			case 6:
				// The configured scene number is stored one lower, e.g. VALUE1 = 5 gives value1 =
				// Byte 4. That stored number is what goes into DPScene frames and is compared with
				// getSceneNumber.
				int pb1Value = getByte("VALUE1",((byte)1)) - 1;
				value1 = new Byte((byte) pb1Value);
				storeable = getBoolean(STOREABLE, false);
				if (storeable) {
					if (textIcon == 1) {
						textSave = getLocalizedConfigProperty(TEXT_SAVE );
					}
					else {
						iconSave = getButtonImage( ICON_SAVE, "CP_CF_HCF_save");
					}
				}
				break;
			case 1:
				value1 = getObject("VALUE1", Boolean.TRUE);
				break;
			default:
				Logger.error(this, "Unknown datatype " + sceneDatatype + " for PB1 scene id="+getInstanceId(),new IllegalArgumentException());
			}
		} else if (VALUE.equals(buttType)) {
			value1 = getObject("VALUE1", null);
			// A missing VALUE1 falls back to the getDataTypeMin result; VALUE2 likewise falls back
			// to getDataTypeMax.
			if (value1 == null) value1 = getDataTypeMin(currentNode, 0, 5);
			if (edge == EDGE_4) {
				value2 = getObject("VALUE2", null);
				if (value2 == null) value2 = getDataTypeMax(currentNode, 0, 5);
			}
		}
		debug("  PB1 value1: " + value1 );
		debug("  PB1 value2: " + value2 );
		// get feedback params
		if (SCENE.equals(buttType)) {
			feedback = true;
		} else {
			feedback = getBoolean(FEEDBACK ,false);
		}
		debug("  feedback: " + feedback );

		// get state params (1 = none, 2 = text, 3 = icon)
		if (stateType == 2) {
			state1 = getLocalizedConfigProperty(buttType + '.' + STATE_TEXT1 );
			debug("  state1: " + state1);
			state2 = getLocalizedConfigProperty(buttType + '.' + STATE_TEXT2 );
			debug("  state2: " + state2);
			if (SCENE.equals(buttType)) {
				stateSave = getLocalizedConfigProperty(buttType + '.' + STATE1_TEXT_SAVE );
				debug("  stateSave: " + stateSave);
			}
		}
		else if (stateType == 3) {
			// images
			String piDefault1 = SCENE.equals(buttType) ? "CP_SD2_scene-act" :  (VALUE.equals(buttType) ? "CP_SD2_scene-inact" : "CP_SD2_step-off");
			stateIcon1 = getStateImage(STATE_ICON1, piDefault1);
			debug("  stateIcon1: "+ stateIcon1);
			String piDefault2 = SCENE.equals(buttType) ? "CP_SD2_scene-inact" :  (VALUE.equals(buttType) ? "CP_SD2_scene-act" : "CP_SD2_step-on");
			stateIcon2 = getStateImage(STATE_ICON2, piDefault2);
			debug("  stateIcon2: "+ stateIcon2);
			if (SCENE.equals(buttType)) {
				stateSaveIcon = getStateImage(STATE1_ICON_SAVE, "CP_SD2_save");
				debug("  stateSaveIcon: "+ stateSaveIcon);
			}
		}

		// get save delay time in milliseconds
		saveDelay = 1000 * getByte(SAVE_DELAY, (byte) 0, 30, (byte) 3);

		if (edge == EDGE_4) {
			dpObjectsAmmount = getByte(OBJECTS_AMOUNT, (byte) 1, 2, (byte) 1);
		}

		// set params to UI for init
		if (textIcon == 1)
			pb1.setText(text);
		else
			pb1.setIcon(icon, disabledImage);
		// Seeds the state indicator from the data point that reflects state for this
		// configuration, using the same handleRequest path as live updates.
		if (stateType != 1) {
			if (SCENE.equals(buttType)) {
				Object as;
				if (sceneDatatype == 6) {
					as = getDataPointValue(DP0, new DPScene((byte) 0, (byte) 0));
				} else {
					as = getDataPointValue(DP0, Boolean.FALSE);
				}
				handleRequest(DP0, as);
			}
			else if (feedback) {
				Object as = getDataPointValue(DP2, Boolean.FALSE);
				handleRequest(DP2, as);
			}
			else if (edge != EDGE_4) {
				Object as = getDataPointValue(DP0, value1);
				handleRequest(DP0, as);
			}else if (edge == EDGE_4) {
				if (dpObjectsAmmount == 1) {
					Object as = getDataPointValue(DP0, value1);
					handleRequest(DP0, as);
				} 
				else {
					// DP1 defaults to value1 when it has no value, so an unknown DP1 does not
					// match value2 unless the two are equal; the DP0 value is used instead.
					if (equalsDPValues(getDataPointValue(DP1, value1), value2)) {
						handleRequest(DP1, value2);
					} else {
						Object as = getDataPointValue(DP0, value1);
						handleRequest(DP0, as);
					}
				}
			}
		}

		pb1.setWatermark(watermark);

		// Enablement defaults to true, and the button is only changed when the enable point reads
		// false.
		boolean enable = true;
		if (SWITCH.equals(buttType) || VALUE.equals(buttType)) {
			enable = ((Boolean) getDataPointValue(DP3, Boolean.TRUE)).booleanValue();
		} else if (SCENE.equals(buttType)) {
			enable = ((Boolean) getDataPointValue(DP2, Boolean.TRUE)).booleanValue();
		}
		if(!enable){
			pb1.setEnabled(enable);
		}

		return pb1;
	}

	public void dispose(){
		super.dispose();
	}
	
	/**
	 * Sends value1 on press for edges 1, 3 and 4. For SCENE, edge is 0, so nothing is sent here.
	 */
	public void risingEdge(KAction e) {
		debug("Short pressed");
		if (edge == EDGE_1 || edge == EDGE_3 || edge == EDGE_4) {
			sendValue(true);
		}
	}

	/**
	 * A short release of a scene button sends action type 0, which processFeedback treats as
	 * activation.
	 */
	public void releasedShort(KAction e) {
		debug("Released short");
		if (SCENE.equals(buttType)) {
			debug("  Scene type");
			if (sceneDatatype == 6) {
				sendRequest(DP0, new DPScene((Byte) value1, (byte) 0));
			} else {
				sendRequest(DP0, value1);
			}

		}
		// Edges 2, 3 and 4 act on release as well; for SCENE this does nothing because edge is 0.
		fallingEdge();
	}

	/**
	 * Edge 3 thus sends value1 on both press and release, while edge 4 sends value2 on release.
	 */
	private void fallingEdge() {
		if (edge == EDGE_2 || edge == EDGE_3) {
			debug("  edge 2, edge 3");
			sendValue(true);
		}
		else if (edge == EDGE_4) {
			debug("  edge 4");
			sendValue(false);
		}
	}

	public void releasedLong(KAction e) {
		debug("Released long");
		fallingEdge();
	}

	/**
	 * Action type 0x80 asks to store the scene; its echo, or the server's reply, reaches
	 * processFeedback as a saved frame, which calls showSave.
	 */
	public void longPress(KAction e) {
		debug("Long pressed");
		if (SCENE.equals(buttType) && storeable) {
			sendRequest(DP0, new DPScene((Byte) value1, (byte) (0x80)));
		} else {
			debug("  Will not save");
		}

	}

	/**
	 * Swaps every button's state indicator to the save text or icon, and swaps the face too when
	 * changeButtonText is set. The restore timer only runs for storeable scenes.
	 */
	private void showSave(boolean changeButtonText) {
		debug("Show save");

		for (int i = uiCrossRefs.size()- 1; i >= 0; i--) {
			KPushButton1 pb = (KPushButton1) uiCrossRefs.elementAt(i);
			if (stateType == 2) {
				pb.setStateIcon(stateSave);
			} else if (stateType == 3) {
				pb.setStateIcon(stateSaveIcon);
			}
			if (changeButtonText) {
				if (textIcon == 1) {
					pb.setText(textSave);
				}
				else if( textIcon == 2){
					pb.setIcon(iconSave, disabledImage);
				}
			}
		}
		
		debug("Starting timer");
		if (SCENE.equals(buttType) && storeable) {
			if (saveDelay > 0) {
				timer.addNotifyListener(timerListener, 5, 0, saveDelay, 0);
			} else {
				// A zero delay restores the normal look at once through the same listener.
				timerListener.timer(0);
			}
		}

	}

	/**
	 * updateState(false) puts scene buttons back to state2 or stateIcon2, their inactive look, and
	 * the loop restores the face that showSave replaced.
	 */
	protected void stopSave() {
		debug("Stop save");
		updateState(false); // reset state

		for (int i = uiCrossRefs.size()- 1; i >= 0; i--) {
			KPushButton1 pb = (KPushButton1) uiCrossRefs.elementAt(i);
			if (textIcon == 1) {
				pb.setText(text);
			}
			else if (textIcon == 2) {
				pb.setIcon(icon, disabledImage);
			}
		}
	}

	/**
	 * value1 always goes to DP0. value2 goes to DP0 with one object or DP1 with two, e.g. edge 4
	 * with two objects sends TRUE on DP0 at press and FALSE on DP1 at release.
	 */
	private void sendValue(boolean firstValue) {

		if (SCENE.equals(buttType))
			return;

		if (firstValue)
			sendRequest(DP0, value1);
		else {
			if (dpObjectsAmmount == 1) {
				sendRequest(DP0, value2);
			} else {
				sendRequest(DP1, value2);
			}

		}
	}

	/**
	 * For SCENE, or when no feedback point is used, the sent value is processed as if it had been
	 * received, so the state updates without a server reply. For example, a SWITCH with edge 1
	 * sends TRUE on DP0, and processFeedback calls updateState(false), showing state1.
	 */
	public void sendRequest(int dpId, Object a) {
		super.sendRequest(dpId, a);
		// handle click without server response
		if (SCENE.equals(buttType) || !feedback)
			processFeedback(dpId, a, true, false);
	}

	/**
	 * The enable data points must carry a Boolean, or the cast fails. Every other point goes to
	 * processFeedback.
	 */
	public void handleRequest(int dpId, Object a) {
		if (isDebugOn()) debug("Handle request DP: " + dpId + "=" + a);
		// there are some control frame specific DP
		if ((SWITCH.equals(buttType) || VALUE.equals(buttType)) && dpId == DP3) {
			boolean enabled = ((Boolean) a).booleanValue();
			setEnabled(enabled);
		} else if (SCENE.equals(buttType) && dpId == DP2) {
			boolean enabled = ((Boolean) a).booleanValue();
			setEnabled(enabled);
		} else {
			processFeedback(dpId, a, false, true);
		}
	}

	private void setEnabled(boolean enable) {
		for (int i = uiCrossRefs.size()- 1; i >= 0; i--) {
			KPushButton1 pb = (KPushButton1) uiCrossRefs.elementAt(i);
			pb.setEnabled(enable);
		}
	}

	private void processFeedback(int datapoint, Object a, boolean fromClick, boolean setValue1andValue2) {

		debug("---");

		debug("PB1 " + id + " feedbackEnabled: " + feedback + " handle: " + datapoint + " = " + a);

		// show current state
		if (SWITCH.equals(buttType) || VALUE.equals(buttType)) {
			// With stateType 1 there is no indicator, so incoming values change nothing.
			if (stateType == 1) {
				debug("stateType is 'none' cannot show it");
				return; // not stateType to show
			}
			// Without feedback, state is derived from the DP0 and DP1 values; with feedback, only
			// DP2 counts.
			if (datapoint == DP0 && !feedback) {
				debug("value1: " + value1 + ", value2: " + value2
				+ ", objAmmount: " + dpObjectsAmmount + ", edge: " + edge);
				if (edge != EDGE_4) {
					updateState(!equalsDPValues(a, value1));
				} else {
					// With edge 4 on one object, value1 shows the off state, value2 the on state
					// and anything else hides the indicator.
					if (equalsDPValues(a, value1)) {
						debug("received value1");
						updateState(false);
					} else if (dpObjectsAmmount == 1 && equalsDPValues(a, value2)) {
						debug("received value2");
						updateState(true);
					} else {
						debug("hide state");
						hideState();
					}
				}
			} else if (datapoint == DP1 && dpObjectsAmmount == 2 && !feedback) {
				// With two objects, DP1 matching value2 shows the on state, while any other DP1
				// value hides the indicator.
				if (equalsDPValues(a, value2)) {
					updateState(true);
				} else {
					hideState();
				}
			} else if (datapoint == DP2 && feedback) {
				boolean onOff = ((Boolean) a).booleanValue();
				debug("  feedback value: " + onOff);
				updateState(onOff);
			}

		} else if (SCENE.equals(buttType)) {
			if (datapoint == DP0 && sceneDatatype == 6) {
				DPScene scene = (DPScene) a;

				// ignore scene frames with extended control bits
				byte at = scene.getActionType();
				// Frames with bit 6 set in the action type, 0x40 or 0xC0, leave the display
				// unchanged.
				if(at == 0x40 || at == (byte)0xC0){
					debug(" ignore Extended Mode frames (bit6=1)");
					return;	
				}
				int scNumber = scene.getSceneNumber();
				// Only a frame for this button's scene can show active or saved. Any other scene
				// number marks it inactive, e.g. with value1 = 4, scene 4 with action 0 shows
				// state1, while scene 7 shows state2.
				if (scNumber == ((Byte) value1).byteValue()) {
					boolean saved = scene.getActionType() == (byte) 0x80; 
					if (saved && storeable) {
						debug(" Scene saved " + this);
						showSave(true); // show save state
					} else {
						boolean on = scene.getActionType() == (byte) 0x00;
						debug(" Scene " + (on ? "activated " : "deactivated ") + this);
						updateState(on);
					}
				} else {
					updateState(false);
				}
			} else if (datapoint == DP0 && sceneDatatype == 1) {
				updateState((value1 == a));
			}
		}
		debug("---");

	}

	/**
	 * The mapping is reversed for SCENE: true shows state2 or stateIcon2 for SWITCH and VALUE but
	 * state1 or stateIcon1 for scenes. With stateType 1, no button changes.
	 */
	private void updateState(boolean update) {
		debug("  state on: " + update);
		for (int i = uiCrossRefs.size()- 1; i >= 0; i--) {
			KPushButton1 pb = (KPushButton1) uiCrossRefs.elementAt(i);
			if (!SCENE.equals(buttType)) {
				if (stateType == 2) {
					pb.setStateIcon(update ? state2 : state1);
				} else if (stateType == 3) {
					pb.setStateIcon(update ? stateIcon2 : stateIcon1);
				}
			} else {
				if (stateType == 2) {
					pb.setStateIcon(update ? state1 : state2);
				} else if (stateType == 3) {
					pb.setStateIcon(update ? stateIcon1 : stateIcon2);
				}
			}
		}
	}

	/**
	 * Clears both the state text and the state icon on every button.
	 */
	private void hideState() {
		for (int i = uiCrossRefs.size()- 1; i >= 0; i--) {
			KPushButton1 pb = (KPushButton1) uiCrossRefs.elementAt(i);
			pb.setState("");
			pb.setStateIcon(null);
		}
	}

	/**
	 * Create state subtree for pb1
	 */
	public StateNode getState() {
		// Reads from the first registered button only, so createUIInstance must have run at least
		// once.
		KPushButton1 pb = (KPushButton1) uiCrossRefs.elementAt(0);
		StateNode pbNode = new StateNode();
		pbNode.setName("CP-PB1");
		pbNode.setProperty("@DS_HEADLINE_TEXT", pb.getHeadlineText());
		if (textIcon == 1) {
			pbNode.setProperty("@DS_BUTTON_TEXT_STATIC", pb.getText());
		} else {
			pbNode.setProperty("@DS_BUTTON_ICON_STATIC", getImagePath(pb.getIcon()));
		}

		Rectangle bounds = pb.getButtonBounds();
		Point center = getButtonCenter(pb, bounds);
		pbNode.setProperty("@DS_X", new Integer(center.x));
		pbNode.setProperty("@DS_Y", new Integer(center.y));

		// Any stateType other than 2, including 1, is exported as an icon path.
		if (stateType == 2) {
			pbNode.setProperty("@DS_STATE1_TEXT", pb.getState1());
		} else {
			pbNode.setProperty("@DS_STATE1_ICON", getImagePath(pb.getStateIcon()));
		}

		StateNode type = new StateNode();
		pbNode.addChild(type);
		type.setName(buttType);
		StateNode dpsNode = new StateNode();
		type.addChild(dpsNode);
		dpsNode.setName("DATA_POINTS");
		// put only used DPs
		for (int dpId = 0; dpId < 4; dpId++) {
			// DP1 is not used for scene
			if ((dpId == 1 && (SCENE.equals (buttType))))
				continue;
			// DP3 is not used for scene
			if (dpId == 3 && (SCENE.equals (buttType)))
				break;
			// For SCENE the loop covers DP0 and DP2 only, and a data point without a raw value is
			// left out of the subtree.
			byte[] value = getDataPointRawValue(dpId);
			if (value != null) {
				dpsNode.setProperty("@DS_VALUE"+ dpId, value);
			}
		}

		return pbNode;
	}

}
// end of class CFPushButton1
