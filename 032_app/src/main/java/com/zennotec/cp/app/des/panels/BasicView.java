/*
 * Builds a 788x346 panel with a left column of controls, 191 pixels wide, and a camera label to
 * its right. The column holds, from the top, a change-camera label with a TwoButtonControl, an
 * optional SOS button, up to three action buttons stacked from the bottom slot upward, and a
 * snapshot button at the very bottom. Button callbacks arrive through KActionListener: a long
 * press on SOS calls sosActivated, and every release goes through buttonClicked to the matching
 * GUIEventListener method. The constructor is protected, and getNetworkCamera returns null here.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.Constants;
import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.controls.TwoButtonControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Rectangle;

public class BasicView extends KPanel implements Constants, KActionListener, ActionListener {
	
	private static final String RESOURCE_CHANGE_CAMERA = "Label.ChangeCamera"; // NOI18N
	private static final String RESOURCE_OPEN_DOOR = "Button.OpenDoor"; // NOI18N
	private static final String RESOURCE_SWITCH_LIGHT = "Button.SwitchLight"; // NOI18N
	private static final String RESOURCE_REQUEST_ELEVATOR = "Button.RequestElevator"; // NOI18N
	private static final String RESOURCE_SOS = "Button.SOS"; // NOI18N
	
	private static final String RESOURCE_CAMERA_LABEL = "Label.CameraLabel"; // NOI18N
	
	/**
	 * The slots sit at y 135, 189 and 243. Each is 49 high with 5-pixel gaps between them
	 * (135+49=184, and 189-184=5). The offset 54 is the y of the change-camera control.
	 */
	private static final Rectangle TOP_BUTTON_BOUNDS = Rectangle.getRectangle(0, 54+81, 191, 49); 
	private static final Rectangle MIDDLE_BUTTON_BOUNDS = Rectangle.getRectangle(0, 54+135, 191, 49); 
	private static final Rectangle BOTTOM_BUTTON_BOUNDS = Rectangle.getRectangle(0, 54+189, 191, 49);
	
	/**
	 * The slots are ordered bottom first, so showButtons fills the column from the lowest slot
	 * upward.
	 */
	private static final Rectangle[] positions =
		new Rectangle[]{BOTTOM_BUTTON_BOUNDS, MIDDLE_BUTTON_BOUNDS, TOP_BUTTON_BOUNDS};

	
	// If you add fields here you need to free their memory in the dispose method of this class!
	
	// Change camera button
	protected KLabel changeCameraLabel;
	protected TwoButtonControl changeCameraButton;
	
	// Open door button
	protected KPushButton openDoor;
	
	// Switch light button
	protected KPushButton switchLight;
	
	// Request elevator button
	protected KPushButton requestElevator;
	
	// Take snapshot button
	protected KPushButton snapshotButton;
	
	// SOS button
	protected KPushButton sosButton;
	
	// Name of the currently used camera
	protected KLabel cameraLabel;
	
	
	protected GUIEventListener guiListener;
	
	protected Localizator localizator;
	
	
	protected BasicView(GUIEventListener listener, Localizator localizator) {
		super(null, "Initial DES view"); // NOI18N
		this.guiListener = listener;
		this.localizator = localizator;
		
		// listener and localizator are used as given. localizator must be non-null, because the
		// constructor calls it right away.
		this.setBounds(0, 0, 788, 346);
		
		final String changeCameraString = localizator.getLocalizationText(RESOURCE_CHANGE_CAMERA);
		changeCameraLabel = new KLabel(changeCameraString);
		changeCameraLabel.setHorizontalAlignment(2);
		changeCameraLabel.setBounds(0, 27, 191, 27);
		// The change-camera label and control start hidden and disabled until
		// setSwitchCameraButtonVisible and setSwitchCameraButtonEnabled are called.
		changeCameraLabel.setVisible(false);
		this.add(changeCameraLabel);	
		
		changeCameraButton = new TwoButtonControl();
		changeCameraButton.setLocation(0, 54);
		changeCameraButton.addKActionListener(this);
		changeCameraButton.setVisible(false);
		changeCameraButton.setEnabled(false);
		this.add(changeCameraButton);
		
		
		// These constant flags pick the first layout. With switch light on and elevator off, open
		// door takes the middle slot and switch light the bottom one, and request elevator is
		// created but not added.
		final boolean addSwitchLightButton = true;
		final boolean addRequestElevatorButton = false;
		final String openDoorString = localizator.getLocalizationText(RESOURCE_OPEN_DOOR);
		openDoor = new KPushButton(openDoorString, false, true);
		if (addSwitchLightButton && addRequestElevatorButton) {
			openDoor.setBounds(TOP_BUTTON_BOUNDS);
		}
		else if (!addSwitchLightButton && !addRequestElevatorButton) {
			openDoor.setBounds(BOTTOM_BUTTON_BOUNDS);
		}
		else {
			openDoor.setBounds(MIDDLE_BUTTON_BOUNDS);	
		}
		openDoor.addKActionListener(this);
		this.add(openDoor);
		
		
		final String switchLightString = localizator.getLocalizationText(RESOURCE_SWITCH_LIGHT);
		switchLight = new KPushButton(switchLightString, false, true);
		if (addRequestElevatorButton) {
			switchLight.setBounds(MIDDLE_BUTTON_BOUNDS);
		}
		else {
			switchLight.setBounds(BOTTOM_BUTTON_BOUNDS);
		}
		switchLight.addKActionListener(this);
		// Both optional buttons are always created and listened to, even when they are not added,
		// so showButtons can add them later.
		if (addSwitchLightButton) {
			this.add(switchLight);
		}
		
		final String requestElevatorString = localizator.getLocalizationText(RESOURCE_REQUEST_ELEVATOR);
		requestElevator = new KPushButton(requestElevatorString, false, true);
		requestElevator.setBounds(BOTTOM_BUTTON_BOUNDS);
		requestElevator.addKActionListener(this);
		if (addRequestElevatorButton) {
			this.add(requestElevator);
		}
		
		
		snapshotButton = new KPushButton("", false, true); // NOI18N
		snapshotButton.setBounds(0, 297, 191, 49);
		snapshotButton.addKActionListener(this);
		snapshotButton.setIcons("09_control-frames-CP_CF_HCF", "CP_CF_HCF_save"); // NOI18N
		// The snapshot button stays disabled until setTakeSnapshotButtonEnabled(true) is called.
		snapshotButton.setEnabled(false);
		this.add(snapshotButton);
		
		
		// This fixed initial text stays until setOutdoorStation or setCamera replaces it.
		cameraLabel = new KLabel("Main Entrance > Front Door"); // NOI18N
		cameraLabel.setHorizontalAlignment(2);
		cameraLabel.setBounds(199, 27, 390, 27);
		this.add(cameraLabel);
		
		final String sosString = localizator.getLocalizationText(RESOURCE_SOS);
		sosButton = new KPushButton(sosString, false, true);
		// SOS covers y 27–75, which is the same top as the change-camera label. For that reason it
		// starts hidden, and setSOSButtonVisible moves the change-camera controls when it is
		// shown.
		sosButton.setBounds(0, 27, 191, 49);
		sosButton.addKActionListener(this);
		sosButton.setVisible(false);
		sosButton.setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app_red")); // NOI18N
    	sosButton.setPressedBackground(LookAndFeel.getLFColor("PushButton", "Highlight Background Red")); // NOI18N
		this.add(sosButton);
	}
	
	public void setSwitchCameraButtonVisible(boolean visible) {
		changeCameraLabel.setVisible(visible);
		changeCameraButton.setVisible(visible);
	}
	
	public void setSwitchCameraButtonEnabled(boolean enabled) {
		// Change camera button
		changeCameraButton.setEnabled(enabled);
	}
	
	public void setTakeSnapshotButtonEnabled(boolean enabled) {
		snapshotButton.setEnabled(enabled);
	}
	
	public void setSOSButtonVisible(boolean visible) {
		// Shows or hides SOS and moves the change-camera controls by 54 pixels (the 49-pixel SOS
		// height plus a 5-pixel gap). The current visibility is checked first, so repeating the
		// same value never shifts them twice. For example, showing SOS moves the label from 27 to
		// 81 and the control from 54 to 108.
		if (visible && !sosButton.isVisible()) {
			// Shift top buttons down
			changeCameraLabel.setY(changeCameraLabel.getY() + 49 + 5);
			changeCameraButton.setY(changeCameraButton.getY() + 49 + 5);
		} else if (!visible && sosButton.isVisible()) {
			// Shift top buttons up
			changeCameraLabel.setY(changeCameraLabel.getY() - 54);
			changeCameraButton.setY(changeCameraButton.getY() - 54);
		}
		sosButton.setVisible(visible);
	}
	
	/**
	 * The snapshot and change-camera buttons are not affected by this method.
	 */
	public void setActionButtonsEnabled(boolean enable) {
		// Switch light button
		switchLight.setEnabled(enable);
		// Open door button
		openDoor.setEnabled(enable);
		// Request elevator button
		requestElevator.setEnabled(enable);
		// SOS button
		sosButton.setEnabled(enable);
	} 
	
	public void showButtons(boolean showOpenDoor, boolean showSwitchLight, boolean showRequestElevator) {
		// All three buttons are removed first so that any button not chosen drops out of the
		// panel. The chosen ones fill slots in the order elevator, switch light, open door,
		// starting at the bottom. For example, showing open door and switch light puts switch
		// light at y 243 and open door at y 189.
		this.remove(openDoor);
		this.remove(switchLight);
		this.remove(requestElevator);
		
		final KPushButton[] buttons = 
			new KPushButton[(showOpenDoor ? 1 : 0) + (showSwitchLight ? 1 : 0) + (showRequestElevator ? 1 : 0)];
		
		int index = 0;
		if (showRequestElevator) {
			buttons[index++] = requestElevator;
		}
		if (showSwitchLight) {
			buttons[index++] = switchLight;
		}
		if (showOpenDoor) {
			buttons[index++] = openDoor;
		}		
		
		
		for (int i=0; i<buttons.length; i++) {
			buttons[i].setBounds(positions[i]);
			
			this.add(buttons[i]);
		}
	}
	
	
	/**
	 * After dispose, no setter of this view may be called, because they all use the fields that
	 * are now null.
	 */
	public void dispose() {
		if (changeCameraLabel != null) {
			changeCameraLabel.dispose();
			changeCameraLabel = null;
		}
		
		if (changeCameraButton != null) {
			changeCameraButton.dispose();
			changeCameraButton = null;
		}
		
		if (openDoor != null) {
			openDoor.dispose();
			openDoor = null;
		}
		
		if (switchLight != null) {
			switchLight.dispose();
			switchLight = null;
		}
		
		if (requestElevator != null) {
			requestElevator.dispose();
			requestElevator = null;
		}
		
		if (snapshotButton != null) {
			snapshotButton.dispose();
			snapshotButton = null;
		}
		
		if (cameraLabel != null) {
			cameraLabel.dispose();
			cameraLabel = null;
		}
		
		if (sosButton != null) {
			sosButton.dispose();
			sosButton = null;
		}
		
		guiListener = null;
		localizator = null;
		
		super.dispose();
	}
	
	
	public void setOutdoorStation(String outdoorStation) {
		// This replaces the whole label text, and setCamera overwrites it again.
		cameraLabel.setText(outdoorStation);
	}
	
	public String getOutdoorStation() {
		return cameraLabel.getText();
	}
	
	public void setCamera(String station, String camera) {
		// station and camera are passed as arguments to the localized Label.CameraLabel text.
		cameraLabel.setText(localizator.getLocalizationText(RESOURCE_CAMERA_LABEL, new String[] { station, camera }));
	}
	

    // ------------------------------------------------------
    //  Event handlers
    // ------------------------------------------------------
	
	protected void buttonClicked(KAction kAction) {
		PComponent source = kAction.getSource();
		// The branches compare identity, because the sources are these exact component instances.
		// The two-button control reports itself as the source with type 6 (left), sent as 0, or 7
		// (right), sent as 1. This is the same 0/1 encoding that OutdoorStation.changeCamera uses.
		if (source == changeCameraButton) {
			// 6 = left button, 7 = right button of the two button control
			if (kAction.getActionType() == 6) {
				guiListener.changeCamera(0);
			}
			else if (kAction.getActionType() == 7) {
				guiListener.changeCamera(1);
			}
		}
		else if (source == openDoor) {
			guiListener.openDoor();
		}
		else if (source == switchLight) {
			guiListener.switchLight();
		}
		else if (source == requestElevator) {
			guiListener.requestElevator();
		}
		else if (source == snapshotButton) {
			// The argument comes from getNetworkCamera, which returns null in this class.
			guiListener.takeSnapshot(getNetworkCamera());
		}
	}
	
	// ------------------------------------------------------
    //  KActionListener implementation
    // ------------------------------------------------------
    
    public void risingEdge(KAction kAction) {
        // Not handled here
    }
    
    public void longPress(KAction kAction) {
    	// SOS acts only on a long press. A short release of SOS reaches buttonClicked, which has
    	// no branch for it, so nothing happens.
    	if (kAction.getSource() == sosButton) {
    		guiListener.sosActivated();
    	}
    }
    
    /**
     * Long and short releases are handled the same way.
     */
    public void releasedLong(KAction kAction) {
        buttonClicked(kAction);
    }
    
    public void releasedShort(KAction kAction) {
        buttonClicked(kAction);
    }


	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Not used
	}
	
	/**
	 * This class has no camera to return.
	 */
	public NetworkCameraControl getNetworkCamera() {
		return null;
	}
}
