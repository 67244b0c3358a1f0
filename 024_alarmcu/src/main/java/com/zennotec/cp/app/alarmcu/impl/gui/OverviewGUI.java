package com.zennotec.cp.app.alarmcu.impl.gui;

import com.zennotec.cp.app.alarmcu.impl.Circuit;
import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zennotec.cp.app.alarmcu.impl.Logic;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;

public class OverviewGUI
	implements KActionListener, KListActionListener
{
	/**
	 * Pin-change dialog steps: ones for the main pin, tens for the silent-alarm pin.
	 */
	private static final byte STATE_PIN1_OLD = 1;
	private static final byte STATE_PIN1_NEW = 2;
	private static final byte STATE_PIN1_CONFIRM = 3;
	private static final byte STATE_PIN2_OLD = 11;
	private static final byte STATE_PIN2_NEW = 12;
	private static final byte STATE_PIN2_CONFIRM = 13;
	private static final Integer INT_1 = new Integer(1);
	private static final Integer INT_2 = new Integer(2);
	
	private PinManager pinManager;
	private KPanel mainPanel;
	
	private KSelectionList selectionList;
	private KPushButton editButton;
	private KPushButton pin1Button;
	private KPushButton pin2Button;
	private KPushButton armButton;
	
	private AlarmCUFullScreenView view;
	private Logic logic;
	
	private Object lock;
	
	private String armText;
	private String disarmText;
	private String[] circuitName;
	
	private String statusReady;
	private String statusNotReady;
	private String statusArmed;
	
	private Circuit[] circuits;
	
	private byte pinState;
	private int oldPin;
	private int newPin;
	private String oldPinText;
	private String newPinText;
	private String confirmPinText;
	
	/**
	 * Creates a new object managing the GUI.
	 * 
	 * @param view the FullScreenView to create the GUI
	 * @param logic the logic for reacting
	 * @param lock the lock object for synchronization
	 */
	public OverviewGUI(AlarmCUFullScreenView view, Logic logic, Object lock)
	{
		this.view = view;
		this.logic = logic;
		this.lock = lock;
		
		init();
	}
	
	/**
	 * Creates all objects for the GUI.
	 */
	private void init()
	{
		pinManager = new PinManager(view, logic, lock);
		
		// get the arm/disarm text
		armText = view.getLocalizedProperty("Button.Arm");
		disarmText = view.getLocalizedProperty("Button.Disarm");
		
		// create the selection list
		selectionList = new KSelectionList(25);
		String headers[] = new String[]
		{
			view.getLocalizedProperty("List.Overview.Header.Circuit"),
			view.getLocalizedProperty("List.Header.Status"),
			view.getLocalizedProperty("List.Header.Monitored")
		};
		selectionList.setHeaders(headers);
		selectionList.setKListActionListener(this);
		
		// create the buttons for the overview gui
		editButton = view.createButtonProperty("Button.Edit", AlarmCUFullScreenView.BUTTON_Y_1, true, this);
		pin1Button = view.createButtonProperty("Button.ChangePin1", AlarmCUFullScreenView.BUTTON_Y_2, true, this);
		pin2Button = view.createButtonProperty("Button.ChangePin2", AlarmCUFullScreenView.BUTTON_Y_3, true, this);
		armButton = view.createButton(armText, AlarmCUFullScreenView.BUTTON_Y_6, false, this);
		
		// create the main panel and add all elements
		mainPanel = new KPanel(null, "AlarmCU - Overview Panel");
		mainPanel.add(selectionList);
		mainPanel.add(editButton);
		mainPanel.add(pin1Button);
		mainPanel.add(pin2Button);
		mainPanel.add(armButton);
		
		// set all fixed values for a new circuit
		highlightChanged(null, -1);
		
		// get the circuit names
		circuitName = new String[8];
		for(int i = 0; i < circuitName.length; i++)
		{
			circuitName[i] = view.getLocalizedProperty("Circuit" + (i+1) + ".Name");
		}
		
		// set the constant strings
		statusReady = view.getLocalizedProperty("Status.Ready");
		statusNotReady = view.getLocalizedProperty("Status.NotReady");
		statusArmed = view.getLocalizedProperty("Status.Armed");
		
		oldPinText = view.getLocalizedProperty("Old.Pin.Message");
		newPinText = view.getLocalizedProperty("New.Pin.Message");
		confirmPinText = view.getLocalizedProperty("Confirm.Pin.Message");
	}
	
	/**
	 * To be called when the object is no longer used.
	 */
	public void dispose()
	{
		selectionList.removeAllData();
		pinManager.dispose();
		pinManager = null;
		logic = null;
		circuits = null;
	}

	/**
	 * Returns the plug-in's gui.
	 * 
	 * @return the plug-in's gui
	 */
	public KPanel getUI()
	{
		return mainPanel;
	}

	/** {@inheritDoc} */
	public void highlightChanged(KSelectionList source, int row)
	{
		synchronized(lock)
		{
			if(view.isDisposed())
			{
				return;
			}

			// Edit is only possible while a row is highlighted; -1 means none is.
			editButton.setEnabled(row != -1);
		}
	}

	/** {@inheritDoc} */
	public void selectionChanged(KSelectionList source, int row, int column, boolean isSelected)
	{
		synchronized(lock)
		{
			if(view.isDisposed())
			{
				return;
			}

			// List rows skip circuits without sensors, so the row must be mapped back to an array
			// index.
			int id = getCircuitIdByListRow(row);
			circuits[id].setCircuitMonitored(isSelected);
		}
	}

	/** {@inheritDoc} */
	public void risingEdge(KAction action)
	{
		// nothing to do
	}

	/** {@inheritDoc} */
	public void longPress(KAction action)
	{
		// nothing to do
	}

	/** {@inheritDoc} */
	public void releasedLong(KAction action)
	{
		releasedShort(action);
	}

	/** {@inheritDoc} */
	public void releasedShort(KAction action)
	{
		Object button = action.getSource();
		synchronized(lock)
		{
			if(view.isDisposed())
			{
				return;
			}
			
			if(button == editButton)
			{
				int row = selectionList.getHighlightedRow();
				Object[] data = selectionList.getRow(row);
				// The circuit's title is taken from the first column of the highlighted row.
				view.editCircuitPerformed(circuits[getCircuitIdByListRow(row)], (String) data[0]);
			}
			else if(button == pin1Button)
			{
				pinState = STATE_PIN1_OLD;
				pinManager.showPinDialog(this, oldPinText);
			}
			else if(button == pin2Button)
			{
				pinState = STATE_PIN2_OLD;
				pinManager.showPinDialog(this, oldPinText);
			}
			else if(button == armButton)
			{
				pinManager.armPerformed();
			}
			// action type 7 is sent by the pin dialog
			else if(action.getActionType() == 7)
			{
				int pin = pinManager.getDialogPin();
				switch(pinState)
				{
					case STATE_PIN1_OLD:
						oldPin = pin;
						pinState = STATE_PIN1_NEW;
						pinManager.showPinDialog(this, newPinText);
						break;
					case STATE_PIN1_NEW:
						newPin = pin;
						pinState = STATE_PIN1_CONFIRM;
						pinManager.showPinDialog(this, confirmPinText);
						break;
					case STATE_PIN1_CONFIRM:
						// The new pin must be entered twice to match, and the old pin must equal
						// the stored one, before anything is changed.
						if(pinManager.checkPin(pin, newPin, true) &&
							pinManager.checkPin(oldPin, logic.getGeneralConfig().getPin(), true))
						{
							logic.changePin(pin);
						}
						break;
					case STATE_PIN2_OLD:
						oldPin = pin;
						pinState = STATE_PIN2_NEW;
						pinManager.showPinDialog(this, newPinText);
						break;
					case STATE_PIN2_NEW:
						newPin = pin;
						pinState = STATE_PIN2_CONFIRM;
						pinManager.showPinDialog(this, confirmPinText);
						break;
					case STATE_PIN2_CONFIRM:
						if(pinManager.checkPin(pin, newPin, true) &&
							pinManager.checkPin(oldPin, logic.getGeneralConfig().getSilentPin(), true))
						{
							logic.changePinSilentAlarm(pin);
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Refreshes the state of all circuits.
	 *
	 * @param circuits all circuits to be shown
	 * @param toHoldHighlighted indicates, whether to keep the highlighted row
	 * @param isArmed indicates, whether the control unit is armed
	 */
	public void setCircuits(Circuit[] circuits, boolean toHoldHighlighted, boolean isArmed)
	{
		this.circuits = circuits;
		
		// get the highlighted row if selection is old
		int row = toHoldHighlighted ? selectionList.getHighlightedRow() : 0;
		
		// remove the current data
		selectionList.removeAllData();
		boolean isArmEnabled = true;
		
		// Circuits with no sensors still count toward the arming check, but they get no list row.
		for(int i = 0; i < circuits.length; i++)
		{
			Boolean isMonitorEnabled = Boolean.TRUE;
			
			// get the status: 0 not ready, 1 ready, otherwise armed
			String status;
			switch(circuits[i].getState())
			{
				case 0:
					status = statusNotReady;
					if(isArmed)
					{
						if(!circuits[i].isCircuitMonitored())
						{
							isMonitorEnabled = Boolean.FALSE;
						}
					}
					else
					{
						// Arming is blocked while any monitored circuit is not ready.
						isArmEnabled = isArmEnabled && !circuits[i].isCircuitMonitored();
					}
					break;
				case 1:
					status = statusReady;
					break;
				default:
					status = statusArmed;
					// While armed, a monitored armed circuit is locked; a not-ready circuit is
					// locked only if it is unmonitored.
					if(isArmed && circuits[i].isCircuitMonitored())
					{
						isMonitorEnabled = Boolean.FALSE;
					}
					break;
			}
			
			// add the strings
			if(circuits[i].getSensors().length > 0)
			{
				// The name is picked by array index i, not by list row, so circuit names stay
				// fixed when empty circuits are skipped.
				Object[] data = new Object[] { circuitName[i], status, circuits[i].isCircuitMonitored() ? Boolean.TRUE : Boolean.FALSE, isMonitorEnabled };
				selectionList.addRow(data);
			}
		}
		
		// highlight previous selected row
		row = row >= 0 && row < selectionList.size() ? row : 0;
		selectionList.setHighlightedRow(row);
		armButton.setText(isArmed ? disarmText : armText);
		armButton.setEnabled(isArmEnabled);
		// Pins can only be changed while disarmed.
		pin1Button.setEnabled(!isArmed);
		pin2Button.setEnabled(!isArmed);
	}
	
	/** {@inheritDoc} */
	public void getState(StateNode rootState)
	{
		ConfigNode state = (ConfigNode) rootState;
		state.setProperty("@DS_EDITB_PRESSED", isPressed(editButton));
		state.setProperty("@DS_PINB_PRESSED", isPressed(pin1Button));
		state.setProperty("@DS_SILENTPINB_PRESSED", isPressed(pin2Button));
		state.setProperty("@DS_ARMB_STATE", armButton.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
		// The arm action is 2 while armed and 1 otherwise.
		state.setProperty("@DS_ARMB_ACTION", logic.isArmed() ? INT_2 : INT_1);
	}
	
	/**
	 * Indicates, whether the component is enabled and pressed.
	 * 
	 * @return <code>true</code> if and only if the
	 *			component is enabled and is pressed
	 */
	private static Boolean isPressed(KPushButton button)
	{
		return button.isEnabled() && button.getModel().isPressed() ? Boolean.TRUE : Boolean.FALSE; 
	}
	
	/**
	 * Returns the index of the circuit, which is shown in the given
	 * list row.
	 * 
	 * @param row the row in the selection list
	 * 
	 * @return the circuit's index or 0 if circuit at given index is invisible
	 */
	private int getCircuitIdByListRow(int row)
	{
		int notEmptyCount = 0;
		for(int i = 0; i < circuits.length; i++)
		{
			if(circuits[i].getSensors().length > 0)
			{
				// Counts only circuits that have sensors, matching which rows setCircuits added.
				// For example, with circuit 0 empty, row 0 maps to index 1.
				if(row == notEmptyCount)
				{
					return i;
				}
				notEmptyCount++;
			}
		}
		Logger.error("Editing empty circuit!!!");
		// An unmatched row falls back to index 0 after logging, so the caller always gets a valid
		// index.
		return 0;
	}
}
