/*
 * Full-screen page showing one logger channel's graph with export and reset buttons, acting
 * through a LoggerWrapper. init lays everything out on a 788 by 352 panel. The channel is chosen
 * either from a select box or, when there are many channels, from a button that swaps mainPanel to
 * a separate list dialog with an OK button. The wrapper's channel list holds nulls for unused
 * slots while the widgets list only the non-null names, so two helpers convert between those
 * numberings. setArray pushes graph data and keeps a copy that getState reports together with the
 * axis labels and up to ten data point values.
 */
package com.zennotec.cp.app.logger.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KDataLogger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectBox;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;

import java.util.Vector;

public class LoggerFullScreenView extends KFullScreenApplication implements KImages, 
KSections, KColors, KActionListener, ChangeListener {

	private static final String LOGGER_TITLE = "TITLE";

    private static final String LOGGER_CHANNEL_SELECT = "Select.Channel";
    
    private static final String EXPORT_BUTTON = "Button.Export";
    
    private static final String RESET_BUTTON = "Button.Reset";


	private LoggerWrapper wrapper;
	
	/**
	 * Set on each activate from the "bje.cp.rtl.user" system property and passed to the graph with
	 * every data update.
	 */
	private boolean oppositeDirection = false;

	private KPanel mainPanel; 
	private KPanel loggerDialog;

	private KSelectBox channelSelectionControls = null;
	private KPushButton channelSelectionButton = null;
	private KPushButton exportBtn;
    private KPushButton resetBtn;
    
	private KDataLogger dataLoggerGraph;
	    
	private KPanel selectChannelDialog;
	private KSelectionList applicationsList;
	private KPushButton okButton;
	
	/**
	 * Last data and axis labels given to setArray, kept only so getState can report them.
	 */
	private short[] currentData;
	
	private String currentTop, currentBottom;
	
	public LoggerFullScreenView(LoggerWrapper listener, String appType) {
		super(appType);
		wrapper = listener;
	}

	public void init() {

		mainPanel = new KPanel(null, "Logger Main Panel");
		
		KPageTitle title = new KPageTitle(getLocalizedProperty(LOGGER_TITLE));
		
		int panelsHeight = 352;
		int panelsWidth  = 788;
		
		loggerDialog = new KPanel(null, "Data Logger ");
        loggerDialog.setSize(panelsWidth, panelsHeight);
        loggerDialog.setLocation(0,0);
        loggerDialog.add(title);
       
        //now if we can display the select box control - lets do it, else present a button with channel name        
		String[] list = wrapper.getSelectedChannelsList();

		Vector notNullList = new Vector();
		
		int notNullCount = 0;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				notNullCount++;
				notNullList.add(list[i]);
			}
		}
        
        // Five or fewer non-null names use a select box; six or more use a button that opens a
        // separate list dialog.
        if (notNullCount <= 5) {
        	//the title takes the top 27 pixels
        	channelSelectionControls = new KSelectBox("");
        	channelSelectionControls.setNormalCut(true);
              
        	channelSelectionControls.addSelectChangeListener(this);
        	// 597 + 191 = 788, so every control in the right column sits flush with the right edge
        	// of the 788-pixel panel.
        	channelSelectionControls.setSize(191, 49);
        	channelSelectionControls.setLocation(597,27);           

        	//now add the names to the select box
        	for (int i=0;i<notNullList.size();i++) {
        		channelSelectionControls.addEntry((String)notNullList.elementAt(i));
        	}
            loggerDialog.add(channelSelectionControls);

        } else {
        	channelSelectionButton = new KPushButton("", false, true);
        	channelSelectionButton.addKActionListener(this);
        	channelSelectionButton.setSize(191, 49);
        	channelSelectionButton.setLocation(597,27);
            loggerDialog.add(channelSelectionButton);
            
            
            //Create a panel Select Channel
            KPageTitle titleSelect = new KPageTitle(getLocalizedProperty(LOGGER_TITLE));
            titleSelect.appendTitle(getLocalizedProperty(LOGGER_CHANNEL_SELECT));
            titleSelect.setLocation(0,0);
            titleSelect.setSize(panelsWidth, 27);
            
            selectChannelDialog = new KPanel(null, "Data Logger Select Channel");
            selectChannelDialog.setSize(panelsWidth, panelsHeight);
            selectChannelDialog.setLocation(0,0);
            selectChannelDialog.add(titleSelect);
            selectChannelDialog.setVisible(true);
             
            //now add the selection control
            applicationsList = new KSelectionList(30);
            // 27 + 319 = 346, the same bottom edge as the OK button, which is placed where the
            // export button sits on the main dialog.
            applicationsList.setBounds(0, 27, 589, 319);
            applicationsList.setHeaders(new Object[]{"Channels"});
            for (int i=0;i<notNullList.size();i++) {
            	applicationsList.addRow(new Object[]{notNullList.elementAt(i)});
            }
            selectChannelDialog.add(applicationsList);
            
            //and the ok button
            okButton = new KPushButton("OK", false, true);
            okButton.setBounds(597, 297, 191, 49);
            okButton.addKActionListener(this);
            selectChannelDialog.add(okButton);            
        }
        
        exportBtn = new KPushButton(getLocalizedProperty(EXPORT_BUTTON), false, true);
        exportBtn.addKActionListener(this);
        exportBtn.setSize(191, 49);
        // The export button spans 297 to 346, and the reset button above it spans 243 to 292,
        // leaving 6 pixels at the bottom of the 352-pixel panel.
        exportBtn.setLocation(597,297);
        
        loggerDialog.add(exportBtn);
        
        resetBtn = new KPushButton(getLocalizedProperty(RESET_BUTTON), false, true);
        resetBtn.addKActionListener(this);
        resetBtn.setSize(191, 49);
        resetBtn.setLocation(597,243);
        
        loggerDialog.add(resetBtn);
                
		//add the graph
        dataLoggerGraph = new KDataLogger(wrapper.getTimeWindowInSeconds());
       	dataLoggerGraph.setLocation(0, 27);
       	loggerDialog.add(dataLoggerGraph);

       	mainPanel.add(loggerDialog);
	}

	/**
	 * Synchronized so the cached data and labels that getState reads are always replaced as one
	 * set.
	 */
	synchronized void setArray(short[] data, String min, String max, 
			boolean repaintRequired, int id) {
		
		currentData = data;
		currentTop = max;
		currentBottom = min;
				
		dataLoggerGraph.setData(data, min, max, oppositeDirection, 
				repaintRequired, id);
	}
	
	public PComponent getUI() {
		return mainPanel;
	}

	public void activate() {
		// Read again on each activation, so a change to the property takes effect the next time
		// the page is shown.
		oppositeDirection = "true".equals(System.getProperty("bje.cp.rtl.user"));
        setSelectedChannelName(wrapper.getSelectedChannel());
		dataLoggerGraph.setShouldRepaint();
	}

	public void deactivate() {
		Logger.debug("Full Screen Logger Application deactivate!");
	}

	public void dispose() {
		Logger.debug("Full Screen Logger Application dispose!");
		if (loggerDialog != null) {
			loggerDialog.setVisible(false);
			loggerDialog.dispose();
			loggerDialog = null;
		}
		
		if (selectChannelDialog != null) {
			// Exists only in button mode; in select-box mode it stays null and is skipped.
			selectChannelDialog.dispose();
			selectChannelDialog = null;
		}

		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}
	}

	/* KActionListener interface */
	public void longPress(KAction action) {
	
	}

	public void releasedLong(KAction action) {
		// A long press release acts exactly like a short one.
		releasedShort(action);
	}

	public void releasedShort(KAction action) {
		PComponent source = action.getSource();
		if (source == resetBtn) {
			wrapper.resetLogging();
		}
		else if (source == exportBtn) {
			wrapper.exportChannel();
		}
		else if (source == channelSelectionButton) {
			// Replaces the main dialog with the channel list; OK swaps it back.
			mainPanel.removeAll();
			mainPanel.add(selectChannelDialog);
		}
		else if (source == okButton){
			// The highlighted row is an index into the non-null list, so it is mapped to a raw
			// channel index first.
			setSelectedChannelName(getIndexInAllChannels(applicationsList.getHighlightedRow()));
			mainPanel.removeAll();
			mainPanel.add(loggerDialog);				
		}		
	}

	public void risingEdge(KAction action) {
	
	}

	public String getName() {
		return getLocalizedProperty("TITLE");
	}
	
	public void handleRequest(int handle, Object newValue) {}

	public StateNode getState() {
		
		StateNode node = new StateNode();
		
		node.setName(type);
		// The wrapper's channel index is 0-based, while the state reports it 1-based.
		node.setProperty("@DS_CHANNEL_ID", new Integer(wrapper.getSelectedChannel() + 1));
		node.setProperty("@DS_XAXIS_LEFT_LABEL",  dataLoggerGraph.getLeftLabel());
		node.setProperty("@DS_XAXIS_RIGHT_LABEL", dataLoggerGraph.getRightLabel());
		node.setProperty("@DS_YAXIS_TOP_LABEL", currentTop);
		node.setProperty("@DS_YAXIS_BOTTOM_LABEL", currentBottom);
		
		node.setProperty("@DS_DATA", currentData);
		
		StateNode dp = new StateNode();
		dp.setName("DATA_POINTS");
		
		// Indices 0 to 9 give ten slots; a slot that returns null or throws is left out without
		// stopping the rest.
		for (int i = 0; i <= 9; i++) {
			try {
				byte[] dpValue = getDataPointRawValue(i);
				if (dpValue != null) {
					dp.setProperty("@DS_VALUE" + i, dpValue);
				}
			} catch (Exception ignore) {
				
			}
		}
		
		node.addChild(dp);
		
		return node;
	}

	/**
	 * The wrapper switches channels before the null check, and the unit is read even when no name
	 * comes back. A null name leaves the headline, select box and button unchanged. The headline
	 * reads "name [unit]".
	 */
	private String setSelectedChannelName(int index) {
		
	    String name = wrapper.setChannelIndexAndGetName(index);
	    String unit = " [" + wrapper.getUnit() + "]";

	    if (name == null) return null;
	    
	    //and set it to the graph too
	    dataLoggerGraph.setHeadlineText(name + unit);
	    
	    //now check for the controls
	    if (channelSelectionControls != null) {
	    	// The select box only lists non-null names, so the raw index is converted first.
	    	channelSelectionControls.select(getIndexInNotNullChannels(index));
	    }
	     
	    if (channelSelectionButton != null) {
	    	String result = fitName(name);
	    	channelSelectionButton.setText(result);
	    }
		
		return name;
	}
	
	private String fitName(String name) {
		// Names up to 189 pixels wide are returned unchanged.
		int textLen = channelSelectionButton.getFont().getStringWidth(name);
		boolean isFitting = textLen <= 189;

		if (isFitting)
			return name;

		int len = channelSelectionButton.getFont().getStringWidth("...");
		int max = 189 - len;
		String sub = name;
		
		//cut characters until the text and the ellipsis fit
		while (textLen >= max) {
			sub = sub.substring(0, sub.length() - 1);
			textLen = channelSelectionButton.getFont().getStringWidth(sub);
		}
		
		if (channelSelectionButton.isRightToLeft())
			return "..." + sub;
		else
			return sub + "...";
	}
	
	

	/* ChangeListener interface */
	public void stateChanged(ChangeEvent event) {
		// The select box index counts only non-null names, so it is mapped back to a raw slot
		// first.
		setSelectedChannelName(getIndexInAllChannels(channelSelectionControls.getSelectedIndex()));
	}
	
	/**
	 * Returns the raw slot of the n-th non-null name: for {"A", null, "B"}, index 1 reaches the
	 * second non-null entry at slot 2. If no such entry exists, the input is returned unchanged.
	 */
	private int getIndexInAllChannels(int indexInNotNullChannels) {
		String[] list = wrapper.getSelectedChannelsList();
		int notNull = 0;
		
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				notNull++;
			}
			
			if (notNull == indexInNotNullChannels + 1) {
				return i;
			}
		}
		
		return indexInNotNullChannels;
	}
	
	/**
	 * Counts the non-null names up to and including the given slot, minus one: for {"A", null,
	 * "B"}, slot 2 gives 1. A null slot maps to the position of the last non-null name before it,
	 * or -1 if there is none. An index past the end is returned unchanged.
	 */
	private int getIndexInNotNullChannels(int indexInAllChannels) {
		String[] list = wrapper.getSelectedChannelsList();
		
		int notNull = 0;
		
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null) {
				notNull++;
			}

			if (i == indexInAllChannels) {
				return notNull - 1;
			}
		}

		return indexInAllChannels;
	}
}
