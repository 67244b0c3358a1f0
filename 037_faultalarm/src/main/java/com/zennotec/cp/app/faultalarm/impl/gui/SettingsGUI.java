/*
 * Builds the fault alarm settings screen: a five-column selection list of channels, a label with
 * the email recipient, and an overview button, all placed on the panel that getUI returns.
 * setSettings fills the list from the logic's channels and the label from its email address.
 * Clicks in the three checkbox columns write straight back to the matching channel by row index.
 * The button hands control back to the view's overview. selectionChanged finds each channel
 * through the row order that setSettings creates, so the list must be refilled whenever the
 * channel set changes.
 */
package com.zennotec.cp.app.faultalarm.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.faultalarm.impl.FAMChannel;
import com.zennotec.cp.app.faultalarm.impl.FAMLogic;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;

public class SettingsGUI implements KListActionListener,
        KActionListener {

    /**
     * The email label and the overview button share this column to the right of the list; the
     * button sits 5 pixels below the label's 265-pixel height, at y 270.
     */
    private static final int EMAIL_X = 447 + 150;
    private static final int EMAIL_Y = 0;
    private static final int EMAIL_WIDTH = 143 + 48;
    private static final int EMAIL_HEIGHT = 265;

	/**
	 * Column indices follow the header order set in init (sensor 0, level 1, display 2, email 3,
	 * scene 4); only these three columns change a channel.
	 */
	private static final int COLUMN_BLIP = 2;
	private static final int COLUMN_EMAIL = 3;
	private static final int COLUMN_SCENE = 4; 

    private static final String PROPERTY_EMAIL_RECIPIENT =
            "Email.Recipient";

    // Injected members
    private FAMFullScreenView view;
    private FAMLogic logic;

    // Own members 
    private KPanel mainPanel;
    private KSelectionList selectionList;
    private KLabel emailLabel;
    
    // Localized strings for alarm levels, etc
    private String textAlarm;
    private String textNote;
    private String textWarning;
       
    private String emailRecipient;
        
    public SettingsGUI(FAMFullScreenView view, FAMLogic logic) {
        this.view = view;
        this.logic = logic;
        init();
    }
    
    private void init() {
    	selectionList = new KSelectionList(23);
    	// All localized strings come through the view, which must also be a KApplication or these
    	// casts fail during construction.
    	selectionList.setHeaders(new String[] {
    		((KApplication)view).getLocalizedProperty("Settings.Header.Sensor"),
    		((KApplication)view).getLocalizedProperty("Settings.Header.Level"),
    		((KApplication)view).getLocalizedProperty("Settings.Header.Display"),
    		((KApplication)view).getLocalizedProperty("Settings.Header.Email"),
    		((KApplication)view).getLocalizedProperty("Settings.Header.Scene")
    	});
    	selectionList.setKListActionListener(this);

        emailLabel = new KLabel(null, null, 2);
        emailLabel.setFont(LookAndFeel.getLFFont(
            "Metainformation", "Font"));
        emailLabel.setForeground(LookAndFeel.getLFColor(
            "Metainformation", "Text Color"));
        emailLabel.setWordwrap(true);
        emailLabel.setWordwrapLines(10);
        emailLabel.setVerticalAlignment(1);
        emailLabel.setBounds(EMAIL_X, EMAIL_Y, EMAIL_WIDTH, EMAIL_HEIGHT);
        
        KPushButton overviewButton = new KPushButton(
            ((KApplication)view).getLocalizedProperty("Button.Overview"), false, true);
        overviewButton.setBounds(EMAIL_X, EMAIL_Y + EMAIL_HEIGHT + 5, EMAIL_WIDTH, 49);
        overviewButton.setHorizontalAlignment(0);
        overviewButton.addKActionListener(this);        
            
        mainPanel = new KPanel(null, "FaultAlarm - Settings Panel");
        mainPanel.add(selectionList);
        mainPanel.add(emailLabel);
        mainPanel.add(overviewButton);
        
        // The level texts are fetched once here and reused on every setSettings call.
        textAlarm = ((KApplication)view).getLocalizedProperty("Level.Alarm");
        textNote = ((KApplication)view).getLocalizedProperty("Level.Hint");
        textWarning = ((KApplication)view).getLocalizedProperty("Level.Fault");
        
        emailRecipient = ((KApplication)view).getLocalizedProperty(PROPERTY_EMAIL_RECIPIENT);
	}

	public KPanel getUI() {
		return mainPanel;
	}

	/**
	 * Only the list rows are cleared; the panel and its components remain, and setSettings can
	 * refill them.
	 */
	public void dispose() {
		selectionList.removeAllData();
	}
			
	public void highlightChanged(KSelectionList source, int row) {
	}

	/**
	 * The row is used as the channel index, which holds because setSettings adds one row per
	 * channel in getChannels order. A row of -1, a row without a channel, or a click on column 0
	 * or 1 changes nothing; otherwise the toggle value is written to the channel as it is.
	 */
	public void selectionChanged(KSelectionList source, int row, int column, boolean toggle) {
		if (row != -1) {
			FAMChannel channel = logic.getChannel(row);
			
			if (channel == null) {
				return;
			}
			
			switch (column) {
				case COLUMN_BLIP:
					channel.setBlipEnable(toggle);
					break;
				
				case COLUMN_EMAIL:
					channel.setEmailEnabled(toggle);
					break;
									
				case COLUMN_SCENE:
					channel.setSceneEnabled(toggle);
					break;
			}
		}
	}
	
    public void risingEdge(KAction a) {
    }
    public void longPress(KAction a) {
    }    
    public void releasedLong(KAction a) {
        releasedShort(a);
    }    
    /**
     * Long and short releases both return to the overview; rising edge and long press do nothing.
     */
    public void releasedShort(KAction a) {
        view.overviewPerformed();
    }
    
    public void setSettings() {
    	String email = logic.getEmail();
    	// With no email address only the recipient caption is shown; otherwise the address follows
    	// on a new line.
    	emailLabel.setText(emailRecipient + (email == null ? "" : "\n" + email));
    	
    	// Save current highlighted row from list
    	int row = selectionList.getHighlightedRow();
		selectionList.removeAllData();

		FAMChannel[] data = logic.getChannels();
        for (int d = 0; d < data.length; d++) {
        	// Set type of sensor type as string for list
        	String name = ((KApplication)view).getLocalizedConfigProperty(data[d].getName(), "Default.Text", "<Text>");
        	String level;
        	// Type 0 shows the alarm text and type 2 the warning text; any other code falls back
        	// to the note text.
        	switch (data[d].getType()) {
        	case 0:
        		level = textAlarm;
        		break;
        	case 2:
        		level = textWarning;
        		break;
        	default:
        		level = textNote;
        		break;
        	}
            // Cell order must match the headers and the COLUMN_ constants that selectionChanged
            // checks.
            selectionList.addRow(new Object[] {
            	name,
            	level,
                data[d].isBlipEnabled() ? Boolean.TRUE : Boolean.FALSE, 
                data[d].isEmailEnabled() ? Boolean.TRUE : Boolean.FALSE,
                data[d].isSceneEnabled() ? Boolean.TRUE : Boolean.FALSE
            });
        }
            
        // Highlight current selection if valid
        row = row != -1 && row < selectionList.size() ?
        		row : 0;
        // Keeps the previous highlight when it still lies inside the rebuilt list. For example,
        // row 5 with only 3 channels falls back to row 0, and so does -1.
        selectionList.setHighlightedRow(row);
    }
}
