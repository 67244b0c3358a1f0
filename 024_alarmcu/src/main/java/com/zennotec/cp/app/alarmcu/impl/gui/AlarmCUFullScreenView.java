package com.zennotec.cp.app.alarmcu.impl.gui;

import com.zennotec.cp.app.alarmcu.impl.Circuit;
import com.zennotec.cp.app.alarmcu.impl.Logger;
import com.zennotec.cp.app.alarmcu.impl.Logic;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.PComponent;

public class AlarmCUFullScreenView
	extends KFullScreenApplication
{
	public static final int PANEL_WIDTH = 788;
	public static final int PANEL_HEIGHT = 319;
	
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_SPACE_H = 5;
	/**
	 * Buttons are right-aligned in the panel: 788 - 191 = 597.
	 */
	public static final int BUTTON_X = PANEL_WIDTH - BUTTON_WIDTH;
	public static final int BUTTON_Y_6 = PANEL_HEIGHT - BUTTON_HEIGHT;
	/**
	 * Each button row sits one button height plus a 5 pixel gap above the next, counted up from
	 * the panel bottom: row 6 at 319 - 49 = 270, row 5 at 216, row 4 at 162, row 3 at 108, row 2
	 * at 54, row 1 at 0.
	 */
	public static final int BUTTON_Y_5 = BUTTON_Y_6 - BUTTON_HEIGHT - BUTTON_SPACE_H;
	public static final int BUTTON_Y_4 = BUTTON_Y_5 - BUTTON_HEIGHT - BUTTON_SPACE_H;
	public static final int BUTTON_Y_3 = BUTTON_Y_4 - BUTTON_HEIGHT - BUTTON_SPACE_H;
	public static final int BUTTON_Y_2 = BUTTON_Y_3 - BUTTON_HEIGHT - BUTTON_SPACE_H;
	public static final int BUTTON_Y_1 = BUTTON_Y_2 - BUTTON_HEIGHT - BUTTON_SPACE_H;
	
	private KPanel					applicationPanel;
	private KPageTitle				pageTitle;
	
	private OverviewGUI				overviewGUI;
	private EditGUI					editGUI;
	
	private String					name;
	private Logic					logic;
	private int						editCircuitId;
	
	/**
	 * One monitor shared with both sub GUIs and the pin manager, so list callbacks, button presses
	 * and refresh never interleave.
	 */
	private Object 					lock;
	
	private boolean					isDisposed;
	
	public AlarmCUFullScreenView(String appType, Logic logic)
	{
		super(appType);
		
		this.logic = logic;
		lock = new Object();
		
		isDisposed = false;
	}
	
	/** {@inheritDoc} */
	public String getName()
	{
		// The title is looked up once and cached until dispose clears it.
		if(name == null)
		{
			name = getLocalizedProperty("TITLE");
		}
		return name;
	}

	/** {@inheritDoc} */
	public PComponent getUI()
	{
		return applicationPanel;
	}

	/**
	 * Creates the default button.
	 * 
	 * @param property the property for the label
	 * @param y the y coordinate
	 * @param isLink indicates the button look
	 * @param listener the button listener
	 * 
	 * @return the newly created button
	 */
	public KPushButton createButtonProperty(String property, int y, boolean isLink, KActionListener listener)
	{
		return createButton(getLocalizedProperty(property), y, isLink, listener);
	}
	
	/**
	 * Creates the default button.
	 * 
	 * @param text the button's label
	 * @param y the y coordinate
	 * @param isLink indicates the button look
	 * @param listener the button listener
	 * 
	 * @return the newly created button
	 */
	public KPushButton createButton(String text, int y, boolean isLink, KActionListener listener)
	{
		KPushButton button = new KPushButton(text, false, true);
		button.setBounds(BUTTON_X, y, BUTTON_WIDTH, BUTTON_HEIGHT);
		button.addKActionListener(listener);
		button.setWordwrap(true);
		button.setHorizontalAlignment(0);
		if(isLink)
		{
			button.setLinkButton();
		}
		return button;
	}

	/** {@inheritDoc} */
	public void activate()
	{
		// do nothing
	}

	/** {@inheritDoc} */
	public void deactivate()
	{
		// do nothing
	}

	/** {@inheritDoc} */
	public void init()
	{
		Logger.debug("Init GUI!");
		try
		{
			// Building under the shared lock keeps refresh and list callbacks from seeing the
			// half-built panels.
			synchronized(lock)
			{
				// Reset first so a view disposed earlier can be built again.
				isDisposed = false;
				
				pageTitle = new KPageTitle(getName());
				int titleHeight = pageTitle.getHeight();
				
				// create the overview gui
				overviewGUI = new OverviewGUI(this, logic, lock);
				KPanel overviewGUIPanel = overviewGUI.getUI();
				overviewGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
				
				// create the edit gui
				editGUI = new EditGUI(this, lock);
				KPanel editGUIPanel = editGUI.getUI();
				editGUIPanel.setBounds(0, titleHeight, PANEL_WIDTH, PANEL_HEIGHT);
				// Both sub panels share the same bounds below the title; only one is visible at a
				// time, starting with the overview.
				editGUIPanel.setVisible(false);
				
				applicationPanel = new KPanel(null, "Alarm CU - FullScreenView");
				applicationPanel.add(pageTitle);
				applicationPanel.add(overviewGUIPanel);
				applicationPanel.add(editGUIPanel);
				
				// Passing null makes setCircuits fetch the circuits from the logic; the edit GUI
				// must already exist, since the overview callbacks may reach it.
				setCircuits(null, false);
				// -1 means no circuit is being edited; refresh and backPerformed rely on this
				// value.
				editCircuitId = -1;
			}
		}
		catch(Throwable th)
		{
			Logger.error("Error initing GUI!", th);
		}
	}
	
	/** {@inheritDoc} */
	public void dispose()
	{
		Logger.debug("Dispose GUI!");
		try
		{
			synchronized(lock)
			{
				// A second dispose returns at once, because the sub GUIs and the panel are already
				// null.
				if(isDisposed)
				{
					return;
				}
				isDisposed = true;
				
				// The super call comes first, so a failure there skips the sub GUI cleanup and is
				// only logged by the catch below.
				super.dispose();
				
				overviewGUI.dispose();
				overviewGUI = null;
				
				editGUI.dispose();
				editGUI = null;
				
				applicationPanel.dispose();
				applicationPanel = null;
				
				name = null;
			}
		}
		catch(Throwable th)
		{
			Logger.error("Error disposing GUI!", th);
		}
	}

	/** {@inheritDoc} */
	public void handleRequest(int dpId, Object value)
	{
		// do nothing
	}

	/** {@inheritDoc} */
	public StateNode getState()
	{
		return null;
	}
	
	/** {@inheritDoc} */
	public void getState(StateNode rootState)
	{
		// Reads the overview button states under the lock; after dispose the state node is left
		// unchanged.
		synchronized(lock)
		{
			if(isDisposed)
			{
				return;
			}
			overviewGUI.getState(rootState);
		}
	}

	/**
	 * Indicates, whether the gui is already disposed.
	 * 
	 * @return <code>true</code> if and only if the gui is not valid any more
	 */
	public boolean isDisposed()
	{
		return isDisposed;
	}
	
	/**
	 * To be called after pressing the edit button.
	 * 
	 * @param circuit the circuit to be shown
	 * @param title the circuit's title
	 */
	public void editCircuitPerformed(Circuit circuit, String title)
	{
		// The circuit title is appended here and removed again by backPerformed, so the two calls
		// must stay paired.
		pageTitle.appendTitle(title);
		editGUI.setCircuit(circuit, false);
		
		overviewGUI.getUI().setVisible(false);
		editGUI.getUI().setVisible(true);
		// Remembered so refresh can find this circuit again by id after the circuit array is
		// replaced.
		editCircuitId = circuit.getId();
	}
	
	/**
	 * To be called after pressing the back button.
	 * 
	 * @param circuits the circuits to refresh the highlighted
	 * 			selection, or {@code null} to fetch them from the logic
	 */
	public void backPerformed(Circuit[] circuits)
	{
		pageTitle.removeLastTitle();
		// Keeps the overview's highlighted row so the user returns to the circuit they left.
		setCircuits(circuits, true);
		
		editGUI.getUI().setVisible(false);
		overviewGUI.getUI().setVisible(true);
		editCircuitId = -1;
	}
	
	/**
	 * Refreshes the circuit information.
	 * 
	 * @param circuits the circuits to be shown, or {@code null}
	 * @param toHoldHighlighted indicates, whether to keep the highlighted row
	 */
	private void setCircuits(Circuit[] circuits, boolean toHoldHighlighted)
	{
		// Null means the caller has no fresh array, so the current one comes from the logic.
		circuits = circuits != null ? circuits : logic.getCircuits();
		overviewGUI.setCircuits(circuits, toHoldHighlighted, logic.isArmed());
	}

	/** {@inheritDoc} */
	public void refresh()
	{
		synchronized(lock)
		{
			if(isDisposed)
			{
				return;
			}
			// refresh can arrive before init has built the panels; in that case there is nothing
			// to update.
			if(applicationPanel == null)
			{
				// not inited
				return;
			}
			Circuit[] circuits = logic.getCircuits();
			setCircuits(circuits, true);
			// While editing, the edit page is refilled from the new array by matching the stored
			// id.
			if(editCircuitId != -1)
			{
				for(int i = 0; i < circuits.length; i++)
				{
					if(editCircuitId == circuits[i].getId())
					{
						editGUI.setCircuit(circuits[i], true);
						return;
					}
				}
				// The edited circuit is no longer in the new array, so the view falls back to the
				// overview, reusing the array just fetched.
				backPerformed(circuits);
			}
		}
	}
}
