package com.zennotec.cp.app.faultalarm.impl.gui;

import com.zennotec.cp.app.faultalarm.impl.FAMLogic;
import com.zennotec.cp.app.faultalarm.impl.FAMMessage;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Implementation of the overview of the Fault Alarm Application.
 *
 */
public class OverviewGUI
implements KListActionListener, KActionListener {
	
	// Start positions of the buttons in the application.
	private static final int BUTTON_LINE1_Y = 0;
	/**
	 * The rows are 54 apart. The gap between the second and third rows leaves one slot free, and
	 * the last button sits at FAMFullScreenView.BUTTON_LAST_Y.
	 */
	private static final int BUTTON_LINE2_Y = 54;
	private static final int BUTTON_LINE3_Y = 162;

	private static final int BUTTON_LINE4_Y = 216;
	
	private FAMFullScreenView view;
	private FAMLogic logic;
	
	// Components of the panel.
	private KPanel mainPanel;
	private KSelectionList selectionList;
	private KPushButton oldButton;
	private KPushButton settingsButton;
	private KPushButton acknowButton;
	private KPushButton deleteButton;
	private KPushButton exportButton;
	
	// Status variables
	private boolean isOldMessages;
	/**
	 * The formatter, buffer, position and both Dates are reused for every row, so rebuilding the
	 * list allocates nothing per message. This only works while calls come from one thread at a
	 * time.
	 */
	private SimpleDateFormat timeFormat;
	private StringBuffer timeBuffer;
	private FieldPosition fieldPosition;
	private Date date;
	private Date time;
	private String buttonOldMessages;
	private String buttonLatestMessages;
	private String headerOldMessages;
	private String headerLatestMessages;
	/**
	 * This points to whichever list the logic returned for the current mode. Row indexes of the
	 * selection list index into this vector directly.
	 */
	private Vector messages;
	private Integer currentState;
	private Integer notCurrentState;
	
    /**
     * Constructs a new instance of this {@link OverviewGUI}.
     * 
     * @param view
     *            The {@link FAMFullScreenView} which forwards user interactions to this
     *            overview.
     * @param logic
     *            The {@link FAMLogic} which has the currently active messages.
     */
	public OverviewGUI(FAMFullScreenView view, FAMLogic logic) {
		
		this.view = view;
		this.logic = logic;
		
		init();
	}
	
	/**
	 * Initialize all components of this class.
	 */
	private void init() {
		// The list is created before the buttons because highlightChanged, which runs at the end
		// of init, expects the buttons to exist.
		this.selectionList = new KSelectionList(22);
		this.selectionList.setHeaders(new String[]{"", this.view.getLocalizedProperty("Overview.Header.Date"),
              this.view.getLocalizedProperty("Overview.Header.Time"),
              this.view.getLocalizedProperty("Overview.Header.State"),
              this.view.getLocalizedProperty("Overview.Header.Acknowledged") });
		this.selectionList.setKListActionListener(this);
		// Create the action buttons.
		this.oldButton = createButton("", BUTTON_LINE1_Y, true);
		this.settingsButton = createButton(this.view.getLocalizedProperty("Button.Settings"), BUTTON_LINE2_Y, true);
		this.acknowButton = createButton(this.view.getLocalizedProperty("Button.Acknowledge"), BUTTON_LINE3_Y, false);
		this.deleteButton = createButton(this.view.getLocalizedProperty("Button.Delete"), BUTTON_LINE4_Y, false);
		this.exportButton = createButton(this.view.getLocalizedProperty("Button.Export"), FAMFullScreenView.BUTTON_LAST_Y, false);
		// Add all components to the main panel.
		this.mainPanel = new KPanel(null, "FaultAlarm - Overview Panel");
		this.mainPanel.add(this.selectionList);
		this.mainPanel.add(this.oldButton);
		this.mainPanel.add(this.settingsButton);
		this.mainPanel.add(this.acknowButton);
		this.mainPanel.add(this.deleteButton);
		this.mainPanel.add(this.exportButton);
		// create the time stamp.
		this.timeFormat = new SimpleDateFormat("HH:mm");
		this.timeBuffer = new StringBuffer(5);
		this.fieldPosition = new FieldPosition(0);
		this.date = new Date(1);
		this.time = new Date(1);
		
		this.buttonOldMessages = this.view.getLocalizedProperty("Button.Old.Messages");
		this.buttonLatestMessages = this.view.getLocalizedProperty("Button.Latest.Messages");
		this.headerOldMessages = this.view.getLocalizedProperty("Overview.Header.OldMsgs");
		this.headerLatestMessages = this.view.getLocalizedProperty("Overview.Header.LatestMsgs");
		
		// Initialize the buttons for the very first time.
		highlightChanged(null, -1);
	}
	
	private KPushButton createButton(String text, int y, boolean isLinkButton) {
		KPushButton button = new KPushButton(text, false, true);
		button.setBounds(FAMFullScreenView.BUTTON_X, y, FAMFullScreenView.BUTTON_WIDTH, FAMFullScreenView.BUTTON_HEIGHT);
		button.addKActionListener(this);
		button.setWordwrap(true);
		button.setHorizontalAlignment(0);
		if (isLinkButton) {
			button.setLinkButton();
		}
		return button;
	}
	/**
	 * Returns the {@link KPanel} of this {@link OverviewGUI}.
	 * 
	 * @return The {@link KPanel} of this {@link OverviewGUI}.
	 */
	public KPanel getUI() {
		return this.mainPanel;
	}
	
	/**
	 * Disposes this {@link OverviewGUI}.
	 */
	public void dispose() {
		this.selectionList.removeAllData();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.list.KListActionListener#highlightChanged(com.zennotec.cp.app.gui.basic.list.KSelectionList, int)
	 */
	public void highlightChanged(KSelectionList source, int highlitedRow) {
		// Update the buttons
		if (highlitedRow != -1) {
			// A message is highlighted.
			FAMMessage message = (FAMMessage)this.messages.elementAt(highlitedRow);
			// Acknowledge is enabled only for an unacknowledged message. Delete is enabled only
			// for a message that is no longer current.
			this.acknowButton.setEnabled(!message.isAcknowledged());
			this.deleteButton.setEnabled(!message.isCurrent());
		} else {
			// No message is highlighted.
			// Set the buttons not enabled.
			this.acknowButton.setEnabled(false);
			this.deleteButton.setEnabled(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.list.KListActionListener#selectionChanged(com.zennotec.cp.app.gui.basic.list.KSelectionList, int, int, boolean)
	 */
	public void selectionChanged(KSelectionList list, int row, int dataIndex,
			boolean state) {
		// Not interested in current selection.
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void risingEdge(KAction action) {
		// Not interested in rising edge.
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void longPress(KAction action) {
		// Not interested in long pressing
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedLong(KAction action) {
		// Interested in any pressing
		releasedShort(action);
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
	 */
	public void releasedShort(KAction action) {
		Object source = action.getSource();
		// Get the source and check it.
		if (source == this.oldButton) {
			// Toggles between old and latest messages and resets the highlight to the first row.
			setOldMessages(!this.isOldMessages, false);
		} else if (source == this.settingsButton) {
			this.view.settingsPerformed();
		} else if (source == this.acknowButton) {
			((FAMMessage)this.messages.elementAt(this.selectionList.getHighlightedRow())).acknowledge();
		} else if (source == this.deleteButton) {
			this.logic.delete((FAMMessage)this.messages.elementAt(this.selectionList.getHighlightedRow()));
		} else if (source == this.exportButton) {
			this.logic.export();
		}
	}
	
	/**
	 * Shows the latest or old messages (depending on the argument).
	 * 
	 * @param showOld
	 *            Indicates whether old or latest messages should be shown in this
	 *            selection list. <code>true</code> shows old messages.
	 * @param keepHighlight
	 *            Indicates whether the previously highlighted row of the selection
	 *            list should be kept. <code>true</code> keeps the highlight.
	 */
	public void setOldMessages(boolean showOld, boolean keepHighlight) {
		this.isOldMessages = showOld;
		// Get the right list of messages.
		this.messages = this.isOldMessages ? this.logic.getOldMessages() : this.logic
				.getMessages();
		// When the highlight is not kept, row 0 is used, so the first message becomes highlighted.
		int oldRow = keepHighlight ? this.selectionList.getHighlightedRow() : 0;
		// Remove all old data.
		this.selectionList.removeAllData();
		// Update the GUI for the right type of messages.
		this.oldButton.setText(this.isOldMessages ? this.buttonLatestMessages
				: this.buttonOldMessages);
		
		this.selectionList.updateHeader(this.isOldMessages ? this.headerOldMessages
				: this.headerLatestMessages, 0);
		// Enable the export option, if the logic allows it
		this.exportButton.setEnabled(this.logic.exportEnabled());
		
		String current = this.view.getLocalizedConfigProperty("TXT_RQST", "Default.Current", "Current");
		String notCurrent = this.view.getLocalizedConfigProperty("TXT_NORQST", "Default.NotCurrent", "Not current");
		for (int m = 0; m < this.messages.size(); m++) {
			FAMMessage message = (FAMMessage)this.messages.elementAt(m);
			// Get the text of the current message.
			String text = message.getMessageText();
			if (text == null) {
				// Get the message from the properties
				text = this.view.getLocalizedConfigProperty("CHANNEL" + message.getChannelID() + "." + "NAME_ALARM",
						"Default.Text", "<Text>");					
			}
			// Date and time information
			this.date.setTime(message.getCauseTime());
			this.time.setTime(message.getCauseTime());
			String dateStr = DateUtils.localizeDate(this.date, false, 0);
			
			// The time is appended to the reused buffer, e.g. "14:05". The buffer is cleared after
			// each row so the next row starts empty.
			this.timeFormat.format(this.time, this.timeBuffer, this.fieldPosition);

			String status = message.isCurrent() ? current : notCurrent;
			// The row order matters to getState, which reads column 0 as text, 1 as date, 2 as
			// time and 4 as the acknowledged flag.
			this.selectionList.addRow(new Object[]{text, dateStr, this.timeBuffer.toString(), 
					status, message.isAcknowledged()? Boolean.TRUE : Boolean.FALSE});
			this.timeBuffer.setLength(0);
		}
		// Check whether the row is still present, else set it to the first.
		int newRow = (oldRow == -1 || oldRow >= this.selectionList.size()) ? 0 : oldRow;
		this.selectionList.setHighlightedRow(newRow);
	}
	
	/**
	 * Refreshes the messages depending on type displayed.
	 */
	public void refreshMessages() {
		setOldMessages(this.isOldMessages, true);
	}
	
	/**
	 * Records the state of the overview GUI.
	 * 
	 * @param appNode
	 *            The {@link StateNode} to which the state has to be recorded.
	 * @param screenMode
	 *            <code>true</code> if the overview panel is visible.
	 */
	public void getState(StateNode appNode, boolean screenMode) {
		appNode.setProperty("@DS_OLDB_PRESSED", isPressed(screenMode, this.oldButton));
		appNode.setProperty("@DS_SETB_PRESSED", isPressed(screenMode, this.settingsButton));
		appNode.setProperty("@DS_ACKB_PRESSED", isPressed(screenMode, this.acknowButton));
		appNode.setProperty("@DS_DELB_PRESSED", isPressed(screenMode, this.deleteButton));
        appNode.setProperty("@DS_EXPB_PRESSED", isPressed(screenMode, this.exportButton));
        
        // The boxed state values are created once on first use. Current is 0 and not current is 1.
        if (this.currentState == null) {
        	this.currentState = new Integer(0);
        	this.notCurrentState = new Integer(1);
        }
        int size = this.selectionList.size();
        for (int row = 0; row < size; row++) {
        	Object[] messageData = this.selectionList.getRow(row);
        	StateNode stateNode = new StateNode();
        	stateNode.setName("MESSAGE" + row);
        	stateNode.setProperty("@DS_TEXT", messageData[0]);
        	stateNode.setProperty("@DS_DATE", messageData[1]);
        	stateNode.setProperty("@DS_TIME", messageData[2]);
        	// The state is read from the messages vector using the same row index, which relies on
        	// the list rows having been added in vector order.
        	boolean isCurrent = ((FAMMessage)this.messages.elementAt(row)).isCurrent(); 
        	stateNode.setProperty("@DS_STATE", isCurrent ? this.currentState : this.notCurrentState);
        	stateNode.setProperty("@DS_IS_ACK", messageData[4]);
        	appNode.addChild(stateNode);
        }
	}
	
    private static Boolean isPressed(boolean isScreenMode, KPushButton button) {
		// A button counts as pressed only when the overview is visible and the button is enabled.
		return (isScreenMode && button.isEnabled() && button.getModel().isPressed()) ? Boolean.TRUE : Boolean.FALSE;
    }
}
