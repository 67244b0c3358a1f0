package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.Constants;
import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.Logger;
import com.zennotec.cp.app.des.Util;
import com.zennotec.cp.app.des.ViewManager;
import com.zennotec.cp.app.des.controls.TwoButtonControl;
import com.zennotec.cp.app.des.data.OutdoorStation;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Image;

/**
 * This panel presents the view for the event details.
 */
public class EventDetailsView extends KPanel implements Constants, KActionListener {

	/**
	 * Resource to localize the title of the change snapshot.
	 */
	private static final String RESOURCE_CHANGE_SNAPSHOT = "Label.ChangeSnapshot";

	/**
	 * Resource to localize the text on the previous entry button.
	 */
	private static final String RESOURCE_PREVIOUS_ENTRY = "Button.PreviousEntry";

	/**
	 * Resource to localize the text on the next entry button.
	 */
	private static final String RESOURCE_NEXT_ENTRY = "Button.NextEntry";

	/**
	 * Resource to localize the text on the delete entry button.
	 */
	private static final String RESOURCE_DELETE_ENTRY = "Button.DeleteEntry";

	/**
	 * Resource to localize the text on the back button.
	 */
	private static final String RESOURCE_BACK = "Button.Back";

	/**
	 * Resource to localize the text if there are no snapshots.
	 */
	private static final String RESOURCE_NO_SNAPSHOTS = "Label.NoSnapshots";

	/**
	 * Resource to localize the title of the current snapshot.
	 */
	private static final String RESOURCE_CURRENT_SNAPSHOT = "Label.CurrentSnapshot";

	/**
	 * Resource to localize the info text of the current snapshot.
	 */
	private static final String RESOURCE_SNAPSHOT_INFO = "Label.SnapshotInfo";


	/**
	 * Interface to call the main methods.
	 */
	private GUIEventListener guiListener;

	/**
	 * The localizator to get the localized strings.
	 */
	private Localizator localizator;

	/**
	 * The label with the change snapshot text.
	 */
	private KLabel changeSnapshotLabel;

	/**
	 * The two button control to change snapshots.
	 */
	private TwoButtonControl changeSnapshotButton;

	/**
	 * The label for the snapshot title.
	 */
	private KLabel snapshotTitleLabel;

	/**
	 * The label for the snapshot image.
	 */
	private KLabel snapshotImageLabel;

	/**
	 * The button to switch to the previous entry.
	 */
	private KPushButton previousEntryButton;

	/**
	 * The button to switch to the next entry.
	 */
	private KPushButton nextEntryButton;

	/**
	 * The label with the snapshot info.
	 */
	private KLabel infoLabel;

	/**
	 * Button to return to the event list.
	 */
	private KPushButton backButton;

	/**
	 * Button to delete the currently selected event.
	 */
	private KPushButton deleteButton;

	/**
	 * Current snapshot iteration.
	 */
	private int currentSnapshot = 0;
	
	/**
	 * The currently shown history event.
	 */
	private DESHistoryEvent event;


	/**
	 * Creates the event details view.
	 * @param guiListener Interface to call the main methods.
	 * @param localizator The localizator to get the localized strings.
	 */
	public EventDetailsView(GUIEventListener guiListener, Localizator localizator) {
		// The panel is 788 by 346 pixels; the child bounds below assume that size, and the image
		// label height is derived from 346.
		super(null, "Event Details View");
		setBounds(0, 0, 788, 346);
		this.guiListener = guiListener;
		this.localizator = localizator;

		changeSnapshotLabel = new KLabel(localizator.getLocalizationText(RESOURCE_CHANGE_SNAPSHOT));
		((PLabel)changeSnapshotLabel).setHorizontalAlignment(2);
		changeSnapshotLabel.setBounds(0, 27, 191, 27);
		add(changeSnapshotLabel);

		changeSnapshotButton = new TwoButtonControl();
		changeSnapshotButton.setLocation(0, 54);
		changeSnapshotButton.addKActionListener(this);
		// Stays disabled until setEventInfo finds more than one snapshot, so snapshot stepping
		// cannot start on an empty or single-entry list.
		changeSnapshotButton.setEnabled(false);
		add(changeSnapshotButton);

		// Placeholder text only; setEventInfo replaces it in both of its branches.
		snapshotTitleLabel = new KLabel("Main Entrance > Snapshot 1/3");
		((PLabel)snapshotTitleLabel).setHorizontalAlignment(2);
		snapshotTitleLabel.setBounds(199, 27, 390, 27);
		add(snapshotTitleLabel);

		snapshotImageLabel = new KLabel();
		// The image fills the area under the title: y = 27 + 27 = 54 and height = 346 - 27 - 27 =
		// 292.
		snapshotImageLabel.setBounds(199, snapshotTitleLabel.getY()+snapshotTitleLabel.getHeight(), 390,
				346-snapshotTitleLabel.getY()-snapshotTitleLabel.getHeight());
		snapshotImageLabel.setBackgroundImageDrawStyle(5);
		add(snapshotImageLabel);

		previousEntryButton = new KPushButton(localizator.getLocalizationText(RESOURCE_PREVIOUS_ENTRY), false, true);
		previousEntryButton.setBounds(597, 27, 191, 49);
		previousEntryButton.addKActionListener(this);
		add(previousEntryButton);

		nextEntryButton = new KPushButton(localizator.getLocalizationText(RESOURCE_NEXT_ENTRY), false, true);
		nextEntryButton.setBounds(597, 81, 191, 49);
		nextEntryButton.addKActionListener(this);
		add(nextEntryButton);

		infoLabel = new KLabel();
		infoLabel.setBounds(597, 135, 191, 98);
		((PLabel)infoLabel).setHorizontalAlignment(2);
		((PLabel)infoLabel).setVerticalAlignment(1);
		((PLabel)infoLabel).setWordwrap(true);
		add(infoLabel);

		backButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BACK), false, true);
		backButton.setBounds(597, 243, 191, 49);
		backButton.addKActionListener(this);
		add(backButton);

		deleteButton = new KPushButton(localizator.getLocalizationText(RESOURCE_DELETE_ENTRY), false, true);
		deleteButton.setBounds(597, 297, 191, 49);
		deleteButton.addKActionListener(this);
		add(deleteButton);
	}

	/**
	 * Returns all resources.
	 */
	public void dispose() {
		// Each field is set to null after disposal, so a second call to dispose skips what was
		// already released.
		if (changeSnapshotLabel != null) {
			changeSnapshotLabel.dispose();
			changeSnapshotLabel = null;
		}
		if (changeSnapshotButton != null) {
			changeSnapshotButton.dispose();
			changeSnapshotButton = null;
		}
		if (snapshotImageLabel != null) {
			snapshotImageLabel.dispose();
			snapshotImageLabel = null;
		}
		if (snapshotTitleLabel != null) {
			snapshotTitleLabel.dispose();
			snapshotTitleLabel = null;
		}
		if (previousEntryButton != null) {
			previousEntryButton.dispose();
			previousEntryButton = null;
		}
		if (nextEntryButton != null) {
			nextEntryButton.dispose();
			nextEntryButton = null;
		}
		if (infoLabel != null) {
			infoLabel.dispose();
			infoLabel = null;
		}
		if (backButton != null) {
			backButton.dispose();
			backButton = null;
		}
		if (deleteButton != null) {
			deleteButton.dispose();
			deleteButton = null;
		}
		// References to the listener, localizator and event are dropped so this panel keeps none
		// of them alive after disposal.
		guiListener = null;
		localizator = null;
		event = null;
		// The parent panel is disposed last, after all child controls have been released.
		super.dispose();
	}

	/**
	 * Sets the history event information.
	 * @param event The event to show.
	 * @param hasNext True if there is a next event.
	 * @param hasPrevious True if there is a previous event.
	 */
	public void setEventInfo(DESHistoryEvent event, boolean hasNext, boolean hasPrevious) {
		// The guard avoids building the log string when debug output is off.
		if (Logger.isDebugOn()) {
			Logger.debug("set history event: " + event);
		}
		this.event = event;
		// Every newly set event starts at its first snapshot, which matches the "1" passed into
		// the title below.
		currentSnapshot = 0;

		// The event must be non-null; its snapshot array may be null or empty, and both cases take
		// the else branch.
		String[] allSnapshots = event.getAllSnapshots();
		// The previous background image is disposed before either branch replaces it, so switching
		// events releases the image created for the last one.
		Image oldImage = snapshotImageLabel.getBackgroundImage();
		if (oldImage != null) {
			oldImage.dispose();
		}
		if ((allSnapshots != null) && (allSnapshots.length != 0)) {
			// Enabled only for two or more snapshots, which also keeps the modulo in buttonPressed
			// from dividing by zero.
			changeSnapshotButton.setEnabled(allSnapshots.length > 1);
			String stationName = event.getStation();
			//guard unit addresses are shown with the localized guard unit name
			if (stationName.startsWith("300000001@")) {
				stationName = localizator.getLocalizationText(InitialView.RESOURCE_GUARD);
			} else {
				// Other stations are looked up by address; if none is found, the raw station
				// string is shown.
				OutdoorStation station = ViewManager.getManager().getStation(event.getStation());
				if (station != null) {
					stationName = station.getName();
				}
			}
			// Arguments are the station name, the one-based snapshot number and the total, e.g.
			// "1" and "3" for the first of three snapshots.
			snapshotTitleLabel.setText(localizator.getLocalizationText(RESOURCE_CURRENT_SNAPSHOT,
															new String[] { stationName,
																			"1",
																			String.valueOf(allSnapshots.length) }));
			snapshotImageLabel.setBackgroundImage(Util.getImage(event));
		} else {
			changeSnapshotButton.setEnabled(false);
			snapshotTitleLabel.setText(localizator.getLocalizationText(RESOURCE_NO_SNAPSHOTS));
			// With no snapshots the label keeps no image; the old one was already disposed above.
			snapshotImageLabel.setBackgroundImage(null);
		}

		// Entry navigation does not depend on the snapshots; the caller decides whether a
		// neighbouring event exists.
		nextEntryButton.setEnabled(hasNext);
		previousEntryButton.setEnabled(hasPrevious);

		// The info text is set even when the event has no snapshots.
		infoLabel.setText(localizator.getLocalizationText(RESOURCE_SNAPSHOT_INFO,
				new String[] { Util.getDirection(event, localizator, true),
						Util.getLastActivity(event, localizator) }));
	}

	/**
	 * Method invoked when a button was released after a short or a long press.
	 * @param e The KAction object representing the button that was pressed.
	 */
	private void buttonPressed(KAction e) {
		// Controls are told apart by the identity of the action source.
		PComponent component = e.getSource();
		if (component == changeSnapshotButton) {
			// The snapshot control is only enabled when there are at least two snapshots, so this
			// count is never zero here.
			int allSnapshotsCount = event.getAllSnapshots().length;
			//step through the snapshots, wrapping around at both ends
			if (e.getActionType() == 6) {
				// Adding the count before subtracting keeps the value non-negative: with 3
				// snapshots, going back from 0 gives (0 + 3 - 1) % 3 = 2.
				currentSnapshot = (currentSnapshot + allSnapshotsCount - 1)%allSnapshotsCount;
			} else if (e.getActionType() == 7) {
				// Forward from the last index wraps to the first: with 3 snapshots, (2 + 1) % 3 =
				// 0.
				currentSnapshot = (currentSnapshot+1)%allSnapshotsCount;
			}
			// The image currently shown is disposed before the one for the new index is loaded.
			Image oldImage = snapshotImageLabel.getBackgroundImage();
			if (oldImage != null) {
				oldImage.dispose();
			}
			snapshotImageLabel.setBackgroundImage(Util.getImage(event, currentSnapshot));
			String stationName = event.getStation();
			//guard unit addresses are shown with the localized guard unit name
			if (stationName.startsWith("300000001@")) {
				stationName = localizator.getLocalizationText(InitialView.RESOURCE_GUARD);
			} else {
				OutdoorStation station = ViewManager.getManager().getStation(event.getStation());
				if (station != null) {
					stationName = station.getName();
				}
			}
			// currentSnapshot is zero-based, so one is added for display: index 1 of 3 is shown as
			// "2" of "3".
			snapshotTitleLabel.setText(localizator.getLocalizationText(RESOURCE_CURRENT_SNAPSHOT,
						new String[] { stationName,
								String.valueOf(currentSnapshot + 1),
								String.valueOf(event.getAllSnapshots().length) }));
		} else if (component == previousEntryButton) {
			// The argument selects the direction: 0 for the previous entry, 1 for the next.
			guiListener.changeEntry(0);
		} else if (component == nextEntryButton) {
			guiListener.changeEntry(1);
		} else if (component == backButton) {
			guiListener.showHistory(true);
		} else if (component == deleteButton) {
			// The deletion is requested first and the list is shown afterwards; the event field
			// keeps the deleted event until the next setEventInfo.
			guiListener.deleteHistoryEvent(event);
			guiListener.showHistory(true);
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
