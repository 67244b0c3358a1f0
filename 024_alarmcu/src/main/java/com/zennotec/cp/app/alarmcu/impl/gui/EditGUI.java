package com.zennotec.cp.app.alarmcu.impl.gui;

import com.zennotec.cp.app.alarmcu.impl.Circuit;
import com.zennotec.cp.app.alarmcu.impl.SensorInfo;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Insets;

/**
 * This class manages plug-in GUI for editing a circuit.
 */
public class EditGUI
	implements KListActionListener, KActionListener
{
	/**
	 * Height of the advice text block, which sits above the ignore button on row 5.
	 */
	private static final int ADVICE_HEIGHT = 211;
	private static final String DEFAULT_KEY = "Default";
	private static final String DEFAULT_VALUE = "<Text>";
	
	private KPanel mainPanel;
	
	private KSelectionList selectionList;
	private KPushButton ignoreButton;
	private KPushButton overviewButton;
	
	private AlarmCUFullScreenView view;
	
	private Object lock;
	
	private String statusOK;
	private String statusTriggered;
	private String statusFault;
	
	private Circuit circuit;
	private SensorInfo[] sensors;
	
	public EditGUI(AlarmCUFullScreenView view, Object lock)
	{
		this.view = view;
		this.lock = lock;
		
		init();
	}
	
	/**
	 * Creates all necessary gui elements
	 */
	private void init()
	{
		// create the selection list
		selectionList = new KSelectionList(25);
		String headers[] = new String[]
		{
			view.getLocalizedProperty("List.Edit.Header.Sensor"),
			view.getLocalizedProperty("List.Header.Status"),
			view.getLocalizedProperty("List.Header.Monitored")
		};
		selectionList.setHeaders(headers);
		selectionList.setKListActionListener(this);

		// create the advice label for the edit gui
		KLabel adviceLabel = new KLabel(view.getLocalizedProperty("Advice.Text"), new Insets(4, 0, 0, 0), 2);
		adviceLabel.setWordwrap(true);
		adviceLabel.setWordwrapLines(9);
		adviceLabel.setFont(LookAndFeel.getLFFont("Metainformation", "Font"));
		adviceLabel.setForeground(LookAndFeel.getLFColor("Metainformation", "Text Color"));
		// Placed so its bottom edge ends one gap above the ignore button: 216 - 5 - 211 = 0, so it
		// spans from the top of the panel.
		adviceLabel.setBounds(AlarmCUFullScreenView.BUTTON_X, AlarmCUFullScreenView.BUTTON_Y_5 - AlarmCUFullScreenView.BUTTON_SPACE_H - ADVICE_HEIGHT, AlarmCUFullScreenView.BUTTON_WIDTH, ADVICE_HEIGHT);
		adviceLabel.setVerticalAlignment(1);
		adviceLabel.setLineInterleave(2);
		
		// create the buttons for the edit gui
		ignoreButton = view.createButtonProperty("Button.Ignore", AlarmCUFullScreenView.BUTTON_Y_5, false, this);
		overviewButton = view.createButtonProperty("Button.Overview", AlarmCUFullScreenView.BUTTON_Y_6, true, this);
	
		// create the main panel and add all elements
		mainPanel = new KPanel(null, "Alarm CU - Edit Panel");
		mainPanel.add(selectionList);
		mainPanel.add(adviceLabel);
		mainPanel.add(ignoreButton);
		mainPanel.add(overviewButton);
		
		// set all fixed values for a new circuit
		highlightChanged(null, -1);
		
		// set the constant strings
		statusOK = view.getLocalizedProperty("Status.OK");
		statusTriggered = view.getLocalizedProperty("Status.Triggered");
		statusFault = view.getLocalizedProperty("Status.Fault");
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
	
	/**
	 * To be called when the object is no longer used.
	 */
	public void dispose()
	{
		// Clears the rows and drops the circuit references; the panel itself is disposed by the
		// view's application panel.
		selectionList.removeAllData();
		circuit = null;
		sensors = null;
	}

	/** {@inheritDoc} */
	public void highlightChanged(KSelectionList source, int row)
	{
		// nothing to do
	}

	/** {@inheritDoc} */
	public void selectionChanged(KSelectionList source, int state, int data, boolean selected)
	{
		synchronized(lock)
		{
			if(view.isDisposed())
			{
				return;
			}
			
			// The list's row index matches the sensors array index, because setCircuit adds one
			// row per sensor in array order.
			circuit.setMonitoredSensor(sensors[state].getId(), selected, true);
		}
	}

	/** {@inheritDoc} */
	public void risingEdge(KAction me)
	{
		// nothing to do
	}

	/** {@inheritDoc} */
	public void longPress(KAction me)
	{
		// nothing to do
	}

	/** {@inheritDoc} */
	public void releasedLong(KAction me)
	{
		releasedShort(me);
	}

	/** {@inheritDoc} */
	public void releasedShort(KAction me)
	{
		Object button = me.getSource();
		synchronized(lock)
		{
			if(view.isDisposed())
			{
				return;
			}
			
			if(button == ignoreButton)
			{
				// Ignoring clears monitoring for every sensor that is faulted or triggered and
				// still monitored, leaving healthy sensors unchanged.
				for(int i = 0; i < sensors.length; i++)
				{
					if((sensors[i].getFault() || sensors[i].getOn()) && sensors[i].isMonitored())
					{
						circuit.setMonitoredSensor(sensors[i].getId(), false, false);
					}
				}
			}
			else if(button == overviewButton)
			{
				// Null makes the view fetch the circuits from the logic again before showing the
				// overview.
				view.backPerformed(null);
			}
		}
	}
	
	/**
	 * Refresh the gui for changing the edited circuit.
	 * 
	 * @param circuit the circuit to be edited
	 * @param toHoldHighlighted indicates, whether to keep the highlighted row
	 */
	public void setCircuit(Circuit circuit, boolean toHoldHighlighted)
	{
		this.circuit = circuit;
		
		// get the highlighted row if selection is old
		int row = toHoldHighlighted ? selectionList.getHighlightedRow() : 0;
		
		// remove the current data
		selectionList.removeAllData();
		boolean ignoreEnabled = false;
		
		// state 2 means the circuit is armed
		boolean isArmed = circuit.getState() == 2;
		sensors = circuit.getSensors();
		for(int i = 0; i < sensors.length; i++)
		{
			// get the name
			String name = view.getLocalizedConfigProperty("INPUT" + sensors[i].getId() + ".IN_DSC", DEFAULT_KEY, DEFAULT_VALUE);
			// The fourth cell of each row says whether its monitored checkbox may be toggled.
			Boolean isMonitorEnabled = Boolean.TRUE;
			
			// get the status and check
			String status;
			if(sensors[i].getFault())
			{
				status = statusFault;
				// While armed, a faulted or triggered sensor is locked; while disarmed, a
				// monitored one makes the ignore button available.
				if(isArmed)
				{
					isMonitorEnabled = Boolean.FALSE;
				}
				else
				{
					ignoreEnabled = ignoreEnabled || sensors[i].isMonitored();
				}
			}
			else if(sensors[i].getOn())
			{
				status = statusTriggered;
				if(isArmed)
				{
					isMonitorEnabled = Boolean.FALSE;
				}
				else
				{
					ignoreEnabled = ignoreEnabled || sensors[i].isMonitored();
				}
			}
			else
			{
				status = statusOK;
				// A healthy monitored sensor is locked while armed, so monitoring cannot be
				// dropped then; an unmonitored one stays editable.
				if(isArmed && sensors[i].isMonitored())
				{
					isMonitorEnabled = Boolean.FALSE;
				}
			}
			
			Object[] data = new Object[] { name, status, sensors[i].isMonitored() ? Boolean.TRUE : Boolean.FALSE, isMonitorEnabled };
			selectionList.addRow(data);
		}
		
		// highlight previous selected row
		row = row >= 0 && row < selectionList.size() ? row : 0;
		selectionList.setHighlightedRow(row);
		ignoreButton.setEnabled(ignoreEnabled);
	}
}
