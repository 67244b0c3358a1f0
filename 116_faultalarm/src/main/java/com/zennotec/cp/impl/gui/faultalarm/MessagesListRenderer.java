/*
 * Renders the fault alarm message list for a KList. Each message row shows its text, a localized
 * current or not-current state, its cause time, an acknowledge checkbox and a delete button. A
 * second header holds a delete-all button, plus an export button when the application allows
 * export. Checkbox and delete actions record their effect in the FAMPanel's aknowledgedMessages
 * and deletedMessages collections and enable its accept control. getCellComponent must run before
 * the listeners or getInsetBetweenColumns, since they read messagesList. getSecondHeaderComponents
 * must run before setEnabledSecondHeader, which reads buttonDeleteAll.
 */
package com.zennotec.cp.impl.gui.faultalarm;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.sys.utils.DateUtils;

public class MessagesListRenderer extends KListRenderer {
	/**
	 * Frame 1 is the enabled export icon and frame 2 the disabled one, as setEnabledSecondHeader
	 * swaps them.
	 */
	public final KMultipartImage EXPORT_ICON = KSkinManager.getImage("08", "018");
	/**
	 * Frame 0 is the row delete button's normal icon, frame 1 its highlighted icon and the
	 * delete-all icon, and frame 2 the delete-all disabled icon.
	 */
	public final KMultipartImage DELETE_ICON = KSkinManager.getImage("08", "003");

	private ApplicationLocalizer localizer;
	FAMApplication app;
	/**
	 * Overwritten on every getCellComponent call; the delete listeners and getInsetBetweenColumns
	 * read it.
	 */
	KList messagesList;
	KPushButton buttonDeleteAll;
	private KPushButton buttonExport;
	FAMPanel famPanel;
	
	public MessagesListRenderer(ApplicationLocalizer localizer, FAMApplication app, FAMPanel famPanel) {
		this.localizer = localizer;
		this.app = app;
		this.famPanel = famPanel;
	}

	public KScrollableComponent getCellComponent(KList list, Object element, int column) {
		messagesList = list;
		
		final FAMMessage message = (FAMMessage)element;
		KScrollableComponent component = null;
		// Column 0 is text, 1 current state, 2 cause time and 3 the acknowledge checkbox; every
		// other column index gets the delete button.
		if (column == 0) {
			component = new KLabel(getMessage(message));
		} else if (column == 1) {
			component = new KLabel(localizer.getLocalizedProperty(message.isCurrent() ? "Default.Current" : "Default.NotCurrent"));
		} else if (column == 2) {
			component = new KLabel(DateUtils.getDateTimeStamp(message.getCauseTime(),true));
		} else if (column == 3) {
			// Edit mode is inferred from whether the delete column is visible, and an already
			// acknowledged message stays checked but locked.
			boolean editMode = list.getColumn(4).isVisible(); //editMode
		    KPushButton button = new KCheckBox(); 
		    button.setEnabled(editMode && !message.isAcknowledged());
		    ((KCheckBox)button).setChecked(message.isAcknowledged());
		    button.addKActionListener(new KActionAdapter() {
		        public void releasedLong(KAction action) {releasedShort(action);}
		        public void releasedShort(KAction action) {
		        	if (message != null) {
		        		famPanel.setAcceptEnabled(true);
		        		KCheckBox aknowledged = (KCheckBox)action.getSource();
		        		// Removing before the conditional add keeps at most one entry per message
		        		// however often it is toggled, and unchecking drops it.
		        		famPanel.aknowledgedMessages.remove(message);
		        		if (aknowledged.isChecked())
		        			famPanel.aknowledgedMessages.add(message);
		        	}
		        }
		      });
		    button.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
			button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = button;
		} else {
			KPushButton button = new KPushButton(DELETE_ICON.getFrame(0), false);
			button.setIcon(DELETE_ICON);
			button.setEnabled(!message.isCurrent());
			button.setHighlightedIcon(DELETE_ICON.getFrame(1));
		    button.addKActionListener(new KActionAdapter() {
		        public void releasedLong(KAction action) {releasedShort(action);}
		        public void releasedShort(KAction action) {
		        	if (message != null) {
		        		famPanel.setAcceptEnabled(true);
		        		// The row leaves the list at once, while the deletion itself is only
		        		// recorded in deletedMessages for the panel to act on.
		        		famPanel.deletedMessages.add(message);
		        		messagesList.removeElement(message,true); 
		        		Object[] messages = messagesList.getElements();
		        		boolean hasNotCurrent = false;
		        		// Rescans the remaining rows: with one current and one non-current left,
		        		// delete-all stays enabled; with only current rows it is disabled; with
		        		// none left, export is disabled too.
		        		for (int i = 0; i < messages.length; i++) {
		        			if (!((FAMMessage)messages[i]).isCurrent()) {
		        				hasNotCurrent = true;
		        				break;
		        			}
		        		}
		        		setEnabledSecondHeader(messages.length != 0, hasNotCurrent);
		        	}
		        }
		      });
			button.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
			button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = button;
		}
		return component;
	}
	
	public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component) {
		FAMMessage message = (FAMMessage)element;
		// Only columns 1, 3 and 4 are refreshed; the text and time in columns 0 and 2 stay as
		// built.
		if (column == 1) {
			KLabel label = (KLabel)component;
			label.setText(localizer.getLocalizedProperty(message.isCurrent() ? "Default.Current" : "Default.NotCurrent"));
		} else if (column == 3) {
			boolean editMode = list.getColumn(4).isVisible(); //editMode
			KCheckBox button = (KCheckBox)component; 
			boolean isAcknowledged = message.isAcknowledged();
		    button.setEnabled(editMode && !isAcknowledged);
		    // The checkbox is only ever set to checked here, so a tick that is not yet
		    // acknowledged survives a refresh.
		    if (isAcknowledged)
		    	button.setChecked(true);
		} else if (column == 4) {
			KPushButton button = (KPushButton)component; 
			button.setEnabled(!message.isCurrent());
			// Each refreshed delete cell sets the header from its own row, so the row updated last
			// decides whether delete-all is enabled.
			setEnabledSecondHeader(true, !message.isCurrent());
		}
	}
	
	public KScrollableComponent[] getSecondHeaderComponents(KList list) {
		// The header buttons are rebuilt on each call and kept in fields so setEnabledSecondHeader
		// can toggle them later.
		buttonDeleteAll = new KPushButton(localizer.getLocalizedProperty("Button.DeleteAll"), DELETE_ICON.getFrame(1),false);
		buttonDeleteAll.setRTL(true);
		buttonDeleteAll.setHighlighted(true);
		buttonDeleteAll.setDisabledIcon(DELETE_ICON.getFrame(2));
		buttonDeleteAll.addKActionListener(new KActionAdapter() {
	        public void releasedLong(KAction action) {releasedShort(action);}
	        public void releasedShort(KAction action) {
	        	// The loop runs over an array taken before any removal and removes and records
	        	// only non-current messages.
	        	Object[] messages = messagesList.getElements();
	        	for (int i = 0; i < messages.length; i++) {
	        		FAMMessage message = (FAMMessage)messages[i];
	        		if (!message.isCurrent()) {
	        			famPanel.setAcceptEnabled(true);
	        			famPanel.deletedMessages.add(message);
	        			messagesList.removeElement(message); 
	        		}
	        	}
	        	// Afterwards only current messages remain, so there is nothing left for this
	        	// button to delete.
	        	buttonDeleteAll.setEnabled(false);
	        }
		});
		buttonDeleteAll.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
		buttonDeleteAll.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		
		if (app.exportEnabled()) {
			buttonExport = new KPushButton(localizer.getLocalizedProperty("Button.Export"), EXPORT_ICON.getFrame(1),false);
			buttonExport.setRTL(true);
			buttonExport.setHighlighted(true);
			buttonExport.addKActionListener(new KActionAdapter() {
		        public void releasedLong(KAction action) {releasedShort(action);}
		        public void releasedShort(KAction action) {
		        	app.export();
		        }
			});
			buttonExport.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
			buttonExport.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

			// Export comes first, matching the first of the two widths from getSecondHeaderWidths.
			return new KScrollableComponent[] {buttonExport,buttonDeleteAll};
		}
		return new KScrollableComponent[] {buttonDeleteAll};
	}
	
	public int[] getSecondHeaderWidths(KList list) {
		// Gives one width per header component, and both cases sum to 100.
		return app.exportEnabled() ? new int[]{50, 50} : new int[]{100};
	}
	
	private String getMessage(FAMMessage message) {
		String messageText = message.getMessageText();
		if (messageText != null) {
			return messageText;
		}
		// Without stored text, the lookup key is built from the channel, e.g. channel 7 gives
		// "CHANNEL7.TXT_MSG"; "Default.Text" and "<Text>" go along as the further arguments.
		return localizer.getLocalizedConfigProperty("CHANNEL"+message.getChannelID()+"."+"TXT_MSG",
			"Default.Text", "<Text>");
	}

	public int getInsetBetweenColumns(int column) {
		// Column 0 in right-to-left lists, and column 4 otherwise, get no inset; every other
		// column uses the left column inset.
		if (messagesList.isRTL()) {
			if (column == 0) 
				return 0;
		} else {
			if (column == 4) 
				return 0; 
		}
		return super.COLUMN_INSETS.left;
	}
	
	public void setEnabledSecondHeader(boolean enabled, boolean hasNotCurrent) {

		// delete
		boolean deleteEnabled = enabled && hasNotCurrent; // needs at least one non-current message
		// The setter runs only when the state actually changes.
		if (deleteEnabled != buttonDeleteAll.isEnabled()) {
			buttonDeleteAll.setEnabled(deleteEnabled);
		}
		
		// export 
		if ((buttonExport != null) && (enabled != buttonExport.isEnabled())) {
			// The export icon is swapped by hand between frames 1 and 2, since no disabled icon is
			// set on this button.
			buttonExport.setIcon(EXPORT_ICON.getFrame(enabled ? 1 : 2));
			buttonExport.setEnabled(enabled);
		}
	}
}
