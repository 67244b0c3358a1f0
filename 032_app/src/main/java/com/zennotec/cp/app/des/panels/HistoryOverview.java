package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.Constants;
import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.Logger;
import com.zennotec.cp.app.des.Util;
import com.zennotec.cp.app.des.ViewManager;
import com.zennotec.cp.app.des.data.OutdoorStation;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

/**
 * This panel presents the history event overview view. 
 */
public class HistoryOverview extends KPanel implements Constants, KActionListener {

	/**
	 * Resource to localize the title of the date column.
	 */
	private static final String RESOURCE_DATE = "HistoryEventList.DateTime";

	/**
	 * Resource to localize the title of the direction column.
	 */
	private static final String RESOURCE_DIRECTION = "HistoryEventList.Direction";

	/**
	 * Resource to localize the title of the last activity column.
	 */
	private static final String RESOURCE_LAST_ACTIVITY = "HistoryEventList.LastActivity";

	/**
	 * Resource to localize the text on the back button.
	 */
	private static final String RESOURCE_BACK = "Button.Back";

	/**
	 * Resource to localize the text on the delete entry button.
	 */
	private static final String RESOURCE_DELETE_ENTRY = "Button.DeleteEntry";

	/**
	 * Resource to localize the text on the details button.
	 */
	private static final String RESOURCE_DETAILS = "Button.Details";

	/**
	 * Resource to localize the direction column.
	 */
	private static final String RESOURCE_DIRECTION_STATION = "Label.DirectionStation";


	/**
	 * List with the history events.
	 */
	private KSelectionList historyEventsList;

	/**
	 * Button to return to the initial panel.
	 */
	private KPushButton backButton;

	/**
	 * Button to delete the currently selected event.
	 */
	private KPushButton deleteEntryButton;

	/**
	 * Button to open the details.
	 */
	private KPushButton detailsButton;

	/**
	 * The currently set history events.
	 */
	private DESHistoryEvent[] historyEvents;

	/**
	 * Interface to call the main methods.
	 */
	private GUIEventListener guiListener;

	/**
	 * The localizator to get the localized strings.
	 */
	private Localizator localizator;

	/**
	 * Image showing that an event is new (not viewed).
	 */
	private Image newEvent;

	
	/**
	 * Creates the history view.
	 * @param guiListener Interface to call the main methods.
	 * @param localizator The localizator to get the localized strings.
	 */
	public HistoryOverview(GUIEventListener guiListener, Localizator localizator) {
		// The panel is 788 by 346 pixels; the list and buttons below are placed inside that area.
		super(null, "History Overview");
		this.guiListener = guiListener;
		this.localizator = localizator;
		setBounds(0, 0, 788, 346);

		// A single image is shared by every row that is marked as new; clearEventList never
		// disposes it because it only frees column 1.
		newEvent = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_new");
		historyEventsList = new KSelectionList(61);
		historyEventsList.setBounds(0, 27, 589, 319);
		// The first two columns have no title; they hold the new-event marker and the event image.
		historyEventsList.setHeaders(new String[] { "", "",
				localizator.getLocalizationText(RESOURCE_DATE),
				localizator.getLocalizationText(RESOURCE_DIRECTION),
				localizator.getLocalizationText(RESOURCE_LAST_ACTIVITY) });
		add(historyEventsList);

		backButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BACK), false, true);
		backButton.setBounds(597, 189, 191, 49);
		backButton.addKActionListener(this);
		add(backButton);

		deleteEntryButton = new KPushButton(localizator.getLocalizationText(RESOURCE_DELETE_ENTRY), false, true);
		deleteEntryButton.setBounds(597, 243, 191, 49);
		deleteEntryButton.addKActionListener(this);
		add(deleteEntryButton);

		detailsButton = new KPushButton(localizator.getLocalizationText(RESOURCE_DETAILS), false, true);
		detailsButton.setBounds(597, 297, 191, 49);
		detailsButton.setLinkButton();
		detailsButton.addKActionListener(this);
		detailsButton.setEnabled(false);
		add(detailsButton);
	}

	/**
	 * Returns the resources.
	 */
	public void dispose() {
		if (historyEventsList != null) {
			// The rows are cleared before the list is disposed, so the per-row images are freed
			// while their rows can still be read.
			clearEventList();
			historyEventsList.dispose();
			historyEventsList = null;
		}

		if (backButton != null) {
			backButton.dispose();
			backButton = null;
		}
		if (deleteEntryButton != null) {
			deleteEntryButton.dispose();
			deleteEntryButton = null;
		}
		if (detailsButton != null) {
			detailsButton.dispose();
			detailsButton = null;
		}

		guiListener = null;
		localizator = null;
		historyEvents = null;
		super.dispose();
	}

	/**
	 * Sets the history events.
	 * @param events The history events.
	 */
	public void setEventInfo(DESHistoryEvent[] events) {
		if (Logger.isDebugOn()) {
			Logger.debug("set history events: " + ((events != null) ? events.length : 0));
		}
		// Old rows are cleared first so their images are disposed before the rows are replaced.
		clearEventList();
		historyEvents = events;
		// events must be non-null here; an empty array leaves the list empty and both buttons
		// disabled.
		for (int i = 0; i < events.length; i++) {
			if (Logger.isDebugOn()) {
				Logger.debug("event " + (i+1) + ": " + Util.eventToString(events[i], localizator));
			}
			String stationName = events[i].getStation();
			//guard unit addresses are shown with the localized guard unit name
			if (stationName.startsWith("300000001@")) {
				stationName = localizator.getLocalizationText(InitialView.RESOURCE_GUARD);
			} else {
				OutdoorStation station = ViewManager.getManager().getStation(events[i].getStation());
				if (station != null) {
					stationName = station.getName();
				}
			}
			// Column order is new marker, event image, date, direction with station, and last
			// activity; the image in column 1 is created per row and freed in clearEventList.
			historyEventsList.addRow(new Object[] { (events[i].isNew() ? newEvent : null),
					Util.getImage(events[i]),
					Util.getDateTime(events[i]),
					localizator.getLocalizationText(RESOURCE_DIRECTION_STATION, 
							new String[] { Util.getDirection(events[i], localizator, false),
							stationName}),
					Util.getLastActivity(events[i], localizator) });
		}
		// Details and delete are only available while at least one row exists.
		detailsButton.setEnabled(events.length > 0);
		deleteEntryButton.setEnabled(events.length > 0);
	}

	/**
	 * Updates the currently set history events.
	 */
	public void updateEventInfo() {
		// Row i must still belong to historyEvents[i]; only the new-marker column is refreshed,
		// for example after an event has been viewed.
		for (int i = 0; i < historyEvents.length; i++) {
			if (Logger.isDebugOn()) {
				Logger.debug("update event " + (i+1) + ": " + Util.eventToString(historyEvents[i], localizator));
			}
			Object[] row = historyEventsList.getRow(i);
			row[0] = historyEvents[i].isNew() ? newEvent : null;
			historyEventsList.updateRow(row, i, false);
		}
	}

	/**
	 * Marks a history event as selected.
	 * @param number The event number, starting with zero.
	 */
	public void setSelectedEvent(int number) {
		// Numbers outside the current row range are ignored and leave the highlight unchanged.
		if ((number >= 0) && (number < historyEventsList.size())) {
			historyEventsList.setHighlightedRow(number);
		}
	}

	/**
	 * Clears the list with the events.
	 */
	private void clearEventList() {
		for (int i = 0; i < historyEventsList.size(); i++) {
			Object[] row = historyEventsList.getRow(i);
			// Only column 1 is disposed; column 0 holds the shared newEvent image, which other
			// rows still use.
			if ((row != null) && (row[1] != null) && (row[1] instanceof Image)) {
				((Image)row[1]).dispose();
			}
		}
		historyEventsList.removeAllData(false);
	}

	/**
	 * Method invoked when a button was released after a short or a long press.
	 * @param e The KAction object representing the button that was pressed.
	 */
	private void buttonPressed(KAction e) {
		PComponent component = e.getSource();
		if (component == backButton) {
			guiListener.backToInitialView();
		} else if (component == detailsButton) {
			int idx = historyEventsList.getHighlightedRow();
			// The highlighted row may be -1 or out of range, so it is checked against the event
			// array first.
			if ((idx >= 0) && (idx < historyEvents.length)) {
				guiListener.openDetailsHistory(idx);
			}
		} else if (component == deleteEntryButton) {
			int idx = historyEventsList.getHighlightedRow();
			if (Logger.isDebugOn()) {
				Logger.debug("delete entry: " + idx);
			}
			if ((idx >= 0) && (idx < historyEvents.length)) {
			    // The listener handles the deletion; this panel's array only shrinks through
			    // removeEvent.
			    guiListener.deleteHistoryEvent(historyEvents[idx]);
				if (historyEvents.length == 0) {
					deleteEntryButton.setEnabled(false);
					detailsButton.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Removes a single event from being shown.
	 * @param eventRow The number of the event (starting with 0).
	 */
	private void removeEvent(int eventRow) {
		// The row and the array entry are removed together so list indices stay aligned, e.g.
		// removing index 1 of 4 copies entries 0, 2 and 3 to positions 0, 1 and 2.
		historyEventsList.removeRow(eventRow);
		// eventRow must be a valid index, which also means the array is not empty.
		DESHistoryEvent[] tempEvents = new DESHistoryEvent[historyEvents.length-1];
		for (int i = 0; i < eventRow; i++) {
			tempEvents[i] = historyEvents[i];
		}
		for (int i = eventRow+1; i < historyEvents.length; i++) {
			tempEvents[i-1] = historyEvents[i];
		}
		historyEvents = tempEvents;
	}

	/**
	 * Removes the given event from being shown, if it is currently set.
	 * @param event The event to remove.
	 */
	public void removeEvent( DESHistoryEvent event ){
	    int eventRow = -1;
	    
	    for( int i=0; i<historyEvents.length; i++ ){
	        // Events are matched by identity rather than equals, and only the first match is
	        // removed.
	        if( event == historyEvents[i] ){
	            eventRow = i;
	            break;
	        }
	    }
	    
	    if( eventRow != -1 ){
	        removeEvent(eventRow);
	    }
	}
	
	/**
	 * Called when the rising edge of the hardware keyboard press occurs.
	 * This method is not used.
	 * @param e The KAction object representing the button that was pressed.
	 */
	public void risingEdge(KAction e) {
	}

	/**
	 * Method invoked while a button is kept pressed. This will happen only
	 * on longPress, thus we do not need this functionality in this case.
	 * @param e The KAction object representing the button that was pressed.
	 */
	public void longPress(KAction e) {
	}

	/**
	 * Method invoked when a button was released after a long press.
	 * @param e The KAction object representing the button that was pressed.
	 */
	public void releasedLong(KAction e) {
		// Long and short releases both run the same handling.
		buttonPressed(e);
	}

	/**
	 * Method invoked when a button was released after a short press.
	 * @param e The KAction object representing the button that was pressed.
	 */
	public void releasedShort(KAction e) {
		buttonPressed(e);
	}

}
