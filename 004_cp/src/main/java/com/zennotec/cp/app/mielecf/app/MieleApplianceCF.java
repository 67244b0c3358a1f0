package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.app.mielecf.Logger;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

public class MieleApplianceCF extends KControlFrame implements KImages, KSections, KColors, KActionListener {

	/**
	 * Both tables are indexed by applianceTypeIndex, which init() clamps to 0..14, so each must
	 * keep exactly 15 entries in the same order.
	 */
	public static String[] defaultWatermarks = { "", "CP_WM_washingmachine", "CP_WM_tumbledryer", "CP_WM_dishwasher", "CP_WM_oven", "CP_WM_steamoven", "CP_WM_steamoven", "CP_WM_microwave", "CP_WM_coffee", "CP_WM_hob", "CP_WM_hood", "CP_WM_fridge", "CP_WM_freezer", "CP_WM_fridge_freeze", "CP_WM_winecabinet" };
	public static String[] deviceIcons    = { "CP_META_mielelogo", "CP_META_washingmachine", "CP_META_tumbledryer", "CP_META_dishwasher", "CP_META_oven", "CP_META_steamoven", "CP_META_steamoven", "CP_META_microwave", "CP_META_coffee", "CP_META_hob", "CP_META_hood", "CP_META_fridge", "CP_META_freezer", "CP_META_fridge_freeze", "CP_META_winecabinet" };
	
	private static final int STATE1_ICON_OFF         = 1;
	private static final int STATE1_ICON_ON          = 2;
	private static final int STATE1_ICON_READY       = 3;
	private static final int STATE1_ICON_LAG         = 4;
	private static final int STATE1_ICON_COOL        = 5;
	private static final int STATE1_ICON_FREEZE      = 6;
	private static final int STATE1_ICON_COOL_FREEZE = 7;
	
	private static final int STATE1_ICON_COMBI_OFF = 8;
	private static final int STATE1_ICON_COMBI_ON  = 9;
	
	private static final int DEVICE_STATE_UNKNOWN             = 0x00;
	private static final int DEVICE_STATE_OFF                 = 0x01;
	private static final int DEVICE_STATE_STAND_BY            = 0x02;
	private static final int DEVICE_STATE_RUNNING             = 0x05;
	private static final int DEVICE_STATE_SUPERFREEZING       = 0x0D;
	private static final int DEVICE_STATE_SUPERCOOLING        = 0x0E;
	private static final int DEVICE_STATE_SUPERCOOLING_SUPERFREEZING        = 0x0F;
	
	private static final char DEVICE_STATUS_ONLINE 			= '0';
	private static final char DEVICE_STATUS_INITIALIZING	= '1';
	private static final char DEVICE_STATUS_OFFLINE			= '2';
	
	private static final byte APPLIANCE_TYPE_FRIDGE 		= 11;
	private static final byte APPLIANCE_TYPE_FREEZER 		= 12;
	private static final byte APPLIANCE_TYPE_FRIDGE_FREEZER = 13;
	
	/** This property is used to determine if the middle of the button
	 * shows text or an icon */
	protected static final String BUTTON_TEXT_ICON = "BUTTON_TEXT_ICON";
	/** This type is used to indicate that the middle of the button
	 * should show the given static text */
	protected static final byte TEXT = 1;
	/** This type is used to indicate that the middle of the button
	 * should show the static icon */
	protected static final byte ICON = 2;
	/** The default value of the button text/icon property */
	protected static final byte DEF_TEXT_ICON = 1;
	
	
	/** This property is used to store the text label text for the button */
	private static final String TEXT_STATIC = "BUTTON_TEXT_STATIC";
	
	/** This property is used to store the images for the button */
	private static final String ICON_STATIC = "BUTTON_ICON_STATIC";

	/** The watermark to use on this Miele appliance */
	protected Image watermark;

	/** The button UI instance of the appliance CF.*/
	private KPushButton1 applianceControlFrame;

	/** This is a wrapper which handles the connection to the  device */
	private MieleApplianceWrapper wrapper;
	
	/**
	 * Indexed by the STATE1_ICON_* codes 1..9; slot 0 is never selected because getStateCode never
	 * returns 0.
	 */
	private String[] stateToIcon = new String[] {null, "CP_SD2_step-off", "CP_SD2_step-on", "CP_SD2_act", "CP_SD2_contact-open", "CP_SD2_super-cool", "CP_SD2_super-freeze", "CP_SD2_super-cool-freeze", "CP_SD2_fridge-freeze-off", "CP_SD2_fridge-freeze-on"};
	
	/** This flag is used to determine whether the middle of the button
	 * should contain text or an image */
	private byte buttonTextIcon;

	private byte state1TextIcon;
	private boolean isStatusVisible;

	/** The index of the appliance type */
	private byte applianceTypeIndex;

	/** The String representing the applianceType; used when showing details */
	private String applianceType;

	/** The Miele details popup where the user can interact with the Miele */
	private DetailsGUI detailsGUI;
	
	private Object lock;
	private boolean isDisposed;

	public MieleApplianceCF(String appname, int ownerID, MieleApplianceWrapper wrapper) {
		super(appname, ownerID);
		this.wrapper = wrapper;
		detailsGUI = null;
		// When a wrapper exists it doubles as the monitor, so this frame and the DetailsGUI built
		// on the same lock serialize their updates against it.
		lock = (wrapper == null) ? new Object() : wrapper;
		isDisposed = false;
	}
	
	public byte getApplianceTypeInt() {
		return applianceTypeIndex;
	}

	/**
	 * Method for component initialization.
	 */
	public void init() {
		super.init();

		// Range 0..14 matches the length of defaultWatermarks and deviceIcons; the default 1
		// selects the washing machine entries.
		applianceTypeIndex = getByte("APPLIANCE_TYPE", 0, 14, (byte) 1);
		applianceType = MieleManager.getTypeByTypeIndex(applianceTypeIndex);

		if (Boolean.getBoolean("bje.cp.watermarks"))
		{
			watermark = getImageDef("19_miele_watermark_CP_HCF", "WATERMARK_ICON", defaultWatermarks[applianceTypeIndex]);
		}
		else
			watermark = null;
		// Clamped to 1..2, TEXT or ICON; any other value leaves the middle of the button empty.
		buttonTextIcon = getByte(BUTTON_TEXT_ICON, DEF_TEXT_ICON, ICON, DEF_TEXT_ICON);
		
		debug(" buttonTextIcon: " + buttonTextIcon);
		
		state1TextIcon = getByte("STATE1_TYPE", 1, 3, (byte) 3);
		// Status text is shown only for STATE2_TYPE 2, which is also the default.
		isStatusVisible = getByte("STATE2_TYPE", 1, 2, (byte) 2) == 2;
	}

	/**
	 * Method for component activation.
	 */
	public void activate() {
		super.activate();
		synchronized (lock) {
			isDisposed = false;
		}
		initUI();
	}

	/**
	 * Creates the UI instance of this control frame.
	 *
	 * @return PComponent
	 */
	public PComponent createUIInstance() {
		return applianceControlFrame;
	}

	protected PComponent getMieleCFUI() {
		return applianceControlFrame;
	}

	/**
	 * Initializes the UI instance of the control frame.
	 */
	private void initUI() {
		// Built on every activation; setHomebusDevice and handleRequest skip UI work until this
		// exists.
		applianceControlFrame = new KPushButton1(frameSize);

		applyGeneralParams(applianceControlFrame);
		
		applianceControlFrame.addActionListener(this);
		applianceControlFrame.setWatermark(watermark);
		
		if (buttonTextIcon == TEXT) {
			String text = getLocalizedConfigProperty(TEXT_STATIC);
			applianceControlFrame.setText(text);
		} else if (buttonTextIcon == ICON) {
			applianceControlFrame.setIcon(getButtonImage(ICON_STATIC), getButtonImageDisabled(ICON_STATIC));
		}
		
		// Requires a non-null wrapper, and pushes the current device state right away so the
		// button does not start out blank.
		setHomebusDevice(wrapper.getHomebusDevice());
	}

	public void setHomebusDevice(HomebusDevice device) {
		synchronized (lock) {
			// After deactivate, late device updates are ignored instead of touching a disposed
			// button.
			if (isDisposed) {
				return;
			}
			
			if (applianceControlFrame != null) {
				updateApplianceControlFrameEnebled(device);
				setStatusInformation(device);
				setStateIcon(device);
			}
			
			if (detailsGUI != null) {
				detailsGUI.setDetails(device);
			}
		}
	}

	private void updateApplianceControlFrameEnebled(HomebusDevice device) {
		// The button is enabled only when a device is known and datapoint 15 is true; Boolean.TRUE
		// is passed as the fallback value.
		boolean isEnabled = (device != null) && ((Boolean) getDataPointValue(15, Boolean.TRUE)).booleanValue();
		
		applianceControlFrame.setEnabled(isEnabled);
	}

	private void setStatusInformation(HomebusDevice device) {
		if (isStatusVisible) {
			String status = null;
			
			if (device != null) {
				Vector infos = device.getInfoLines();
				int i = infos.size();
				// Lines are scanned from last to first. A "remtime" line ends the scan and wins;
				// otherwise a "temp" line is kept, and when there are several, the one nearest the
				// front wins because it is assigned last.
				while (i-- > 0) {
					InfoLine infoLine = (InfoLine) infos.elementAt(i);
					
					String type = infoLine.getType();
					if ("remtime".equals(type)) {
						status = infoLine.getValue();
						break;
					}
					else if ("temp".equals(type)) {
						status = infoLine.getValue();
					}
				}
			}

			// Null clears the status text when there is no device or no matching line.
			applianceControlFrame.setState(status);
		}
	}

	private void setStateIcon(HomebusDevice device) {
		Object stateIcon = null;
		// STATE1_TYPE 1 means no state indicator, so a null icon is set; a missing device also
		// clears it.
		if (state1TextIcon != 1 && device != null) {
			String status = null;
			int state = 0x00;
			
			Vector infos = device.getInfoLines();
			int i = infos.size();
			// Same backward scan, so the "status" and "state" lines nearest the front of the
			// vector take effect.
			while (i-- > 0) {
				InfoLine infoLine = (InfoLine) infos.elementAt(i);

				String type = infoLine.getType();
				if ("status".equals(type)) {
					status = infoLine.getRaw();
				}
				else
				if ("state".equals(type)) {
					try {
						// If the raw value does not parse, state stays 0x00, which getStateCode
						// maps to the plain "on" icon.
						state = Integer.parseInt(infoLine.getRaw());
					} catch (Exception e) {
					}
				}
			}
			
			int statusIcon;
			// A device without a status line, or one whose status is offline or any other code, is
			// shown with the lag icon.
			if (status == null) {
				statusIcon = STATE1_ICON_LAG;
			} else {
				switch (status.charAt(0)) {
				case DEVICE_STATUS_ONLINE:
				case DEVICE_STATUS_INITIALIZING:
					state = getFridgeFreezerState(state, device);
					
					statusIcon = getStateCode(state);
					break;
				default:
					statusIcon = STATE1_ICON_LAG;
				}
			}

			if (state1TextIcon == 3) {
				// Config key suffix is the icon code, for example "STATE1_ICON4", with stateToIcon
				// as the fallback image name.
				stateIcon = getStateImage("STATE1_ICON" + statusIcon, stateToIcon[statusIcon]);
			}
			else
			if (state1TextIcon == 2) {
				// Text mode reads a localized key built the same way, for example "STATE1_TEXT7".
				stateIcon = getLocalizedConfigProperty("STATE1_TEXT" + statusIcon);
			}
		}

		applianceControlFrame.setStateIcon(stateIcon);
	}

	private int getFridgeFreezerState(int state, HomebusDevice device) {
		// Only combined fridge freezers are affected. The reported state is replaced only when a
		// stop-super command is offered; otherwise it passes through unchanged.
		if (applianceTypeIndex == APPLIANCE_TYPE_FRIDGE_FREEZER) {
			// Fridge freezer can be in either super cooling or super freezing mode.
			// The reported state is inferred from the available stop commands.
			Vector actions = device.getActions();
			boolean hasSuperFreeze = false;
			boolean hasSuperCool = false;
			for (int i = 0; i < actions.size(); i++) {
				String type = ((ActionInfo) actions.elementAt(i)).getType();
				
				if ("stopsuperfreeze".equals(type)) {
					hasSuperFreeze = true;
				}
				else 
				if ("stopsupercool".equals(type)) {
					hasSuperCool = true;
				}
			}

			// Both stop commands present gives 0x0F, super-cool alone gives 0x0E, and super-freeze
			// alone gives 0x0D.
			if (hasSuperCool) {
				if (hasSuperFreeze) {
					state = DEVICE_STATE_SUPERCOOLING_SUPERFREEZING;
				} else {
					state = DEVICE_STATE_SUPERCOOLING;
				}
			} else if (hasSuperFreeze) {
				state = DEVICE_STATE_SUPERFREEZING;
			}
		}
		return state;
	}

	/**
	 * Maps a device state to a STATE1_ICON_* code. A super mode the appliance type cannot have
	 * falls back to the lag icon, and any unlisted state, including 0x00, shows "on".
	 */
	private int getStateCode(int status) {
		switch (status) {
		case DEVICE_STATE_OFF:
			switch (applianceTypeIndex) {
			case APPLIANCE_TYPE_FRIDGE_FREEZER:
				return STATE1_ICON_COMBI_OFF;
			default:
				return STATE1_ICON_OFF;
			}
		case DEVICE_STATE_STAND_BY:
			return STATE1_ICON_READY;
		case DEVICE_STATE_RUNNING:
			switch (applianceTypeIndex) {
			case APPLIANCE_TYPE_FRIDGE_FREEZER:
				return STATE1_ICON_COMBI_ON;
			default:
				return STATE1_ICON_ON;
			}
		case DEVICE_STATE_SUPERFREEZING:
			return applianceTypeIndex == APPLIANCE_TYPE_FREEZER || applianceTypeIndex == APPLIANCE_TYPE_FRIDGE_FREEZER ? STATE1_ICON_FREEZE : STATE1_ICON_LAG;
		case DEVICE_STATE_SUPERCOOLING:
			return applianceTypeIndex == APPLIANCE_TYPE_FRIDGE || applianceTypeIndex == APPLIANCE_TYPE_FRIDGE_FREEZER ? STATE1_ICON_COOL : STATE1_ICON_LAG;
		case DEVICE_STATE_SUPERCOOLING_SUPERFREEZING:
			return applianceTypeIndex == APPLIANCE_TYPE_FRIDGE_FREEZER ? STATE1_ICON_COOL_FREEZE : STATE1_ICON_LAG;
		default:
			return STATE1_ICON_ON;
		}
	}

	/**
	 * This method is called if UI instance of this CF was clicked with pressing. This method if fired when pressing started(rising edge).
	 *
	 * @param act
	 */
	public void risingEdge(KAction act) {
	}
	
	/**
	 * This method is called if UI instance of this CF was clicked with pressing. This method if fired when pressing lasted some time
	 *
	 * @param action
	 */
	public void longPress(KAction action) {
	}

	/**
	 * This method is called if UI instance of this CF was clicked with pressing. This method if fired when releasing after long pressing.
	 *
	 * @param action
	 */
	public void releasedLong(KAction action) {
		// A long press opens the details popup just like a short press.
		releasedShort(action);
	}

	/**
	 * This method is called if UI instance of this CF was clicked with pressing. This method if fired when releasing after short pressing.
	 *
	 * @param action
	 */
	public void releasedShort(KAction action) {
		try {
			PComponent source = action.getSource();
			if (source == applianceControlFrame) {
				// The image is loaded before the lock is taken, to keep the locked section short.
				Image deviceIcon = getImageDef("20_miele_metainfo_CP", "WATERMARK_META", deviceIcons[applianceTypeIndex]);
				
				DetailsGUI detailsGUI;
				synchronized (lock) {
					if (isDisposed) {
						return;
					}
					
					// Creation and registration happen under the lock so a concurrent deactivate
					// either prevents them or finds and disposes this popup.
					detailsGUI = new DetailsGUI(wrapper, this, lock);
					detailsGUI.setWatermark(deviceIcon);
					detailsGUI.setDetails(wrapper.getHomebusDevice());
					
					this.detailsGUI = detailsGUI;
				}
				
				// The dialog is shown outside the lock so that device updates and deactivate can
				// still acquire it while the popup is open.
				detailsGUI.showDialog();
			}
		} catch (Throwable e) {
			Logger.error("Cannot open details GUI for device " + applianceType, e);
		}
	}

	/**
	 * This method handles incoming requests aimed for this CF.
	 *
	 * @param opCode
	 * @param data
	 */
	public void handleRequest(int opCode, Object data) {
		if (Logger.isDebugOn())
			Logger.debug(this, "Receiving datapoint " + opCode + "=" + data);

		switch (opCode) {
		case 15:
			synchronized (lock) {
				if (isDisposed) {
					return;
				}
				
				// Only datapoint 15, the enable flag, is handled; all other opcodes are ignored.
				if (applianceControlFrame != null) {
					updateApplianceControlFrameEnebled(wrapper.getHomebusDevice());
				}
			}
			break;
			
		default:
			return;
		}
	}

	/**
	 * Returns the state values of a component.
	 *
	 * @param rtcNode
	 */
	public void getState(StateNode rtcNode) {

	}

	public void deactivate() {
		synchronized (lock) {
			if (isDisposed) {
				return;
			}
			// Set first so that repeated deactivate calls and any later callbacks return early.
			isDisposed = true;
			
			removeDetails();
			
			// Not null-checked, so deactivate assumes activate has already built the button.
			applianceControlFrame.setVisible(false);
			applianceControlFrame.dispose();
			applianceControlFrame = null;
		}
	}

	/**
	 * Callers are expected to hold the lock, as deactivate does.
	 */
	public void removeDetails() {
		if (detailsGUI != null) {
			detailsGUI.dispose();
			detailsGUI = null;
		}
	}
	
	/**
	 * Returns the state values of a component.
	 */
	public StateNode getState() {
		StateNode stateNode = new StateNode();
		stateNode.setName("CP-MIELE");
		StateNode dp = new StateNode();
		stateNode.addChild(dp);
		dp.setName("DATA_POINTS");
		getState(stateNode);
		return stateNode;
	}

	protected void debug(String msg) {
		if (Logger.isDebugOn()) {
			Logger.debug(this, msg);
		}
	}

	protected boolean isDebugOn() {
		return Logger.isDebugOn();
	}
}
