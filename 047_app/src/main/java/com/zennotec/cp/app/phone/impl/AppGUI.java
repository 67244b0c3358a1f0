/*
 * Builds and drives the full-screen phone UI, with an overview page (dial pad, contacts and SIP
 * status), a call history page and a call page, and forwards user actions to the AppWrapper. init
 * creates every panel once, then registers with the wrapper, which afterwards pushes contacts,
 * history, registration state and call states back through the public setters and show methods.
 * mainPanel always holds the title as child 0 and the visible page as child 1. Each show method
 * swaps child 1 under showPanelsLock. Dial and answer actions lock on the wrapper so that the page
 * switch and the call command happen as one step.
 */
package com.zennotec.cp.app.phone.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.PageCoordinates;
import com.zennotec.cp.app.gui.additional.KDialpadControl;
import com.zennotec.cp.app.gui.additional.MicrophoneControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Date;
import java.util.Vector;

/**
 * Implementation of the GUI for VoIP application.
 * 
 * 
 */
public class AppGUI extends KFullScreenApplication implements PageCoordinates,
		KActionListener, KListActionListener
{
	/**
	 * Microphone gain applied whenever the call panel is shown or the volume slider is attached.
	 * It is read once from a system property and falls back to 20 when the property is unset or
	 * not an integer.
	 */
	static final int CALL_MICROPHONE_LEVEL = Integer.getInteger(
			"cp.linphone.micgain.default", 20).intValue();

	/**
	 * Keys resolved through getLocalizedProperty; the displayed text comes from the localized
	 * properties, not from these literals.
	 */
	private static final String TITLE = "TITLE";

	protected static final String BUTTON_SOS = "Button.SOS";
	private static final String BUTTON_DEL = "Button.DEL";
	private static final String BUTTON_REDIAL = "Button.Redial";

	private static final String HEADER_Name = "Header.Name";
	private static final String HEADER_Phone_Number = "Header.Number";
	private static final String BUTTON_History = "Button.CallHistory";
	private static final String BUTTON_Dial = "Button.Dial";

	private static final String LABEL_SIP_STATUS = "Label.SIP_Status";
	private static final String LABEL_SIP_REGISTERED = "Label.Registered";
	private static final String LABEL_SIP_UNREGISTERED = "Label.NotRegistered";

	private static final String LABEL_Dialed_Number = "Label.DialedNumber";
	private static final String LABEL_Microphone = "Label.Microphone";
	private static final String LABEL_Volume = "Label.Volume";
	private static final String BUTTON_Hang_Up = "Button.Hangup";

	private static final String LABEL_Incoming_Call = "Label.IncomingCall";
	private static final String LABEL_Unknown_Sender = "Label.UnknownSender";
	private static final String BUTTON_Refuse = "Button.Reject";
	private static final String BUTTON_Accept = "Button.Accept";

	private static final String BUTTON_Back = "Button.Back";
	private static final String BUTTON_Delete = "Button.Delete";
	private static final String BUTTON_Call_Back = "Button.Callback";

	private static final String HEADER_Caller = "Header.Caller";
	private static final String HEADER_Date = "Header.Date";
	private static final String HEADER_Time = "Header.Time";
	private static final String HEADER_Status = "Header.Status";

	private static final String STATUS_Accepted = "Status.Accepted";
	private static final String STATUS_Rejected = "Status.Rejected";
	private static final String STATUS_Missed = "Status.Missed";
	private static final String STATUS_Dialed = "Status.Dialed";

	final public static int TYPE_MICROPHONE = 0;
	final public static int TYPE_PLAYBACK = 1;

	/**
	 * Values passed to showCallPanel and kept in currentPanelType; any other value still swaps in
	 * the call panel but changes none of its buttons or labels.
	 */
	public static final int CALL_PANEL_DIALING = 0, CALL_PANEL_RINGING = 1,
			CALL_PANEL_SPEAKING = 2;

	/**
	 * Read per instance from a system property; it only gates the console output in debug().
	 */
	private final boolean GUI_DEBUG = Boolean
			.getBoolean("bje.cp.phone.gui.debug");

	/**
	 * Holds the title at index 0 and exactly one page at index 1; the show methods rely on this
	 * when they call remove(1).
	 */
	protected KPanel mainPanel;

	protected KPanel overviewPanel;

	protected KPanel historyPanel;

	protected KPanel volumePanel;

	protected KPanel callingPanel;

	protected KPageTitle title;

	protected KSelectionList contactsList;

	protected KPushButton showHistory;

	protected KPushButton dialButton;

	protected KLabel sipStatusLabel;

	protected KSelectionList historyList;

	protected KPushButton historyBack;

	protected KPushButton historyDeleteCall;

	protected KPushButton historyCallback;

	KLabel dialingLabel;

	KLabel incomingCallLabel;

	KLabel callNameLabel;

	protected KPushButton hangupButton;

	protected KPushButton acceptButton;

	protected KPushButton rejectButton;

	MicrophoneControl volumeSlider;

	/**
	 * Stays -1 until showCallPanel runs first, so getCurrentState reports -1 before any call.
	 */
	private int currentPanelType = -1;

	private KDialpadControl keypad;

	final AppWrapper wrapper;

	/**
	 * Number and name of the last highlighted contact; getDialingContactName uses the name only
	 * while the keypad still shows this number.
	 */
	private String selectedContactNumber;

	private String selectedContactName;

	/**
	 * False until sipRegistered is called. It gates the Dial and Callback buttons for numbers that
	 * are not IP numbers.
	 */
	private boolean sipRegistered;
	/**
	 * Static so the static localizeHistoryStatus can read them. They are filled in
	 * initCallHistoryPanel and stay null before init, so history added earlier would get null
	 * status text.
	 */
	private static String localizedAccepted;
	private static String localizedRejected;
	private static String localizedMissed;
	private static String localizedDialed;

	/**
	 * Serializes page swaps so two threads cannot both remove index 1 and leave mainPanel with no
	 * page or two pages.
	 */
	private Object showPanelsLock = new Object();

	public AppGUI(String appType, AppWrapper wrapper) {
		super(appType);
		this.wrapper = wrapper;
	}

	/**
	 * Detaches from the wrapper first so no callbacks reach the panels being disposed. The three
	 * call buttons are disposed on their own because showCallPanel may have detached them from
	 * callingPanel. They are dereferenced without a null check, so init must have run.
	 */
	public void dispose() {
		super.dispose();
		wrapper.setGUI(null);
		if (mainPanel != null) {
			mainPanel.dispose();
			mainPanel = null;
		}
		if (historyPanel != null) {
			historyPanel.dispose();
			historyPanel = null;
		}

		if (overviewPanel != null) {
			overviewPanel.dispose();
			overviewPanel = null;
		}

		if (callingPanel != null) {
			callingPanel.dispose();
			callingPanel = null;
		}

		hangupButton.dispose();
		rejectButton.dispose();
		acceptButton.dispose();

	}

	public void activate() {
	}

	public void deactivate() {
	}

	public void handleRequest(final int dpId, final Object value) {
	}

	public String getName() {
		return "Intercom";
	}

	public PComponent getUI() {
		return mainPanel;
	}

	/**
	 * Order matters: the title is added first to become child 0, the overview is added last as
	 * child 1, and setGUI runs only after every widget exists.
	 */
	public void init() {
		mainPanel = new KPanel(null, "Phone VoIP panel");
		mainPanel.setBounds(0, 0, 788, 346);

		this.title = new KPageTitle(this.getLocalizedProperty(TITLE), Insets
				.getInsets(2, 0, 9, 4));
		mainPanel.add(title);

		initOverviewPanel();
		initCallHistoryPanel();
		initVolumePanels();

		// Passing -1 disables Delete and sets the Callback button from the current history
		// highlight before any history is loaded.
		highlightChanged(historyList, -1);
		mainPanel.add(overviewPanel);
		this.wrapper.setGUI(this);
	}

	private void initOverviewPanel() {
		overviewPanel = new KPanel(null, "Contacts panel");
		overviewPanel.setBounds(0, 27, 788, 319);

		keypad = new KDialpadControl();
		keypad.setLocalizedStrings(new String[] { this
				.getLocalizedProperty(BUTTON_SOS), this
				.getLocalizedProperty(BUTTON_DEL), null });
		// Redial is offered only when the wrapper has a non-empty last dialed number; the Dial
		// action turns it on later.
		String dialNumber = this.wrapper.getLastDialedNumber();
		keypad.enableRedial(dialNumber != null && dialNumber.length() > 0);

		KPanel keypadPanel = keypad.getPanel();
		keypadPanel.setLocation(0, 0);
		keypad.addKActionListener(this);
		overviewPanel.add(keypadPanel);

		contactsList = new KSelectionList(50);
		contactsList.setLocation(199, 0);
		contactsList.setKListActionListener(this);
		contactsList.setHeaders(new Object[] {
				this.getLocalizedProperty(HEADER_Name),
				this.getLocalizedProperty(HEADER_Phone_Number) });
		overviewPanel.add(contactsList);

		showHistory = new KPushButton(
				this.getLocalizedProperty(BUTTON_History), false, true);
		showHistory.setBounds(597, 0, 191, 49);
		showHistory.addKActionListener(this);
		overviewPanel.add(showHistory);

		dialButton = new KPushButton(this.getLocalizedProperty(BUTTON_Dial),
				false, true);
		dialButton.setBounds(597, 270, 191, 49);
		dialButton.addKActionListener(this);
		overviewPanel.add(dialButton);

		// Label indicating SIP state
		final Font metaFont = LookAndFeel.getLFFont("Metainformation", "Font");
		final Color metaColor = LookAndFeel.getLFColor("Metainformation",
				"Text Color");

		KLabel sipTextLabel = new KLabel(this
				.getLocalizedProperty(LABEL_SIP_STATUS), null, 2);
		sipTextLabel.setBounds(603, 162, 185, 22);
		sipTextLabel.setFont(metaFont);
		sipTextLabel.setForeground(metaColor);
		overviewPanel.add(sipTextLabel);

		// Starts with the unregistered text until the wrapper reports registration through
		// sipRegistered.
		sipStatusLabel = new KLabel(this
				.getLocalizedProperty(LABEL_SIP_UNREGISTERED), null, 2);
		sipStatusLabel.setBounds(603, 184, 185, 49);
		sipStatusLabel.setFont(metaFont);
		sipStatusLabel.setForeground(metaColor);
		sipStatusLabel.setWordwrap(true);
		sipStatusLabel.setVerticalAlignment(1);
		overviewPanel.add(sipStatusLabel);
	}

	private void initCallHistoryPanel() {
		historyPanel = new KPanel(null, "Call history panel");
		historyPanel.setBounds(0, 27, 788, 319);

		historyList = new KSelectionList(52);
		historyList.setLocation(0, 0);
		historyList.setHeaders(new Object[] {
				this.getLocalizedProperty(HEADER_Caller),
				this.getLocalizedProperty(HEADER_Date),
				this.getLocalizedProperty(HEADER_Time),
				this.getLocalizedProperty(HEADER_Status) });
		historyList.setKListActionListener(this);
		localizedAccepted = getLocalizedProperty(STATUS_Accepted);
		localizedRejected = getLocalizedProperty(STATUS_Rejected);
		localizedMissed = getLocalizedProperty(STATUS_Missed);
		localizedDialed = getLocalizedProperty(STATUS_Dialed);
		historyPanel.add(historyList);

		historyBack = new KPushButton(this.getLocalizedProperty(BUTTON_Back),
				false, true);
		historyBack.setBounds(597, 162, 191, 49);
		historyBack.addKActionListener(this);
		historyPanel.add(historyBack);

		historyDeleteCall = new KPushButton(this
				.getLocalizedProperty(BUTTON_Delete), false, true);
		historyDeleteCall.setBounds(597, 216, 191, 49);
		historyDeleteCall.addKActionListener(this);
		historyPanel.add(historyDeleteCall);

		historyCallback = new KPushButton(this
				.getLocalizedProperty(BUTTON_Call_Back), false, true);
		historyCallback.setBounds(597, 270, 191, 49);
		historyCallback.addKActionListener(this);
		historyPanel.add(historyCallback);

	}

	private void initVolumePanels() {

		callingPanel = new KPanel(null, "Calling Panel");
		callingPanel.setBounds(0, 27, 788, 319);

		// A system property selects right-to-left layout, which swaps the label alignment constant
		// (2 instead of 4) and mirrors the x positions used below.
		final boolean isRTL = Boolean.getBoolean("bje.cp.rtl.user");

		int alignment = isRTL ? 2 : 4;
		KLabel volumeLabel = new KLabel(this.getLocalizedProperty(LABEL_Volume),
				null, alignment);
		volumeLabel.setBounds(0, 62, 191, 22);

		// Each time the slider is attached, it writes the wrapper's stored playback level back to
		// the wrapper and to the slider and resets the microphone gain, so the slider never shows
		// a stale level. It refers to the volumeSlider field, which has been assigned by the time
		// addNotify runs.
		volumeSlider = new MicrophoneControl(true, wrapper) {
			public void addNotify() {
				super.addNotify();
				int playbackLevel = wrapper.getPlaybackLevel();
				wrapper.setPlaybackLevel(playbackLevel);
				volumeSlider.setLevel(playbackLevel);

				wrapper.setMicrophoneLevel(CALL_MICROPHONE_LEVEL);
			}
		};

		volumeSlider.setLocation(199, 54);

		volumePanel = new KPanel(null, "Volume Panel");
		volumePanel.add(volumeLabel);
		volumePanel.add(volumeSlider);
		volumePanel.setBounds(0, 216, 589, 103);

		callingPanel.add(volumePanel);

		int x = isRTL ? 597 : 0;
		// The dialing and incoming-call labels share the same bounds; showCallPanel keeps at most
		// one of them in callingPanel.
		dialingLabel = new KLabel(this
				.getLocalizedProperty(LABEL_Dialed_Number), null, 4);
		dialingLabel.setBounds(x, 116, 191, 22);

		incomingCallLabel = new KLabel(this
				.getLocalizedProperty(LABEL_Incoming_Call), null, 4);
		incomingCallLabel.setBounds(x, 116, 191, 22);

		x = isRTL ? 0 : 199;
		callNameLabel = new KLabel(this
				.getLocalizedProperty(LABEL_Unknown_Sender), null, 2);
		Font callerFont = LookAndFeel.getLFFont("VoIPApplication",
				"Caller Font");
		callNameLabel.setFont(callerFont);
		callNameLabel.setBounds(x, 86, 589, 113);
		callNameLabel.setWordwrapLines(2);
		callNameLabel.setWordwrap(true);
		callNameLabel.setVerticalAlignment(1);
		callingPanel.add(callNameLabel);

		// Hang-up and Accept share the same bounds at 597,270; showCallPanel never attaches both
		// at once. These buttons are not added here but by showCallPanel.
		hangupButton = new KPushButton(this
				.getLocalizedProperty(BUTTON_Hang_Up), false, true);
		hangupButton.setBounds(597, 270, 191, 49);
		hangupButton.addKActionListener(this);

		rejectButton = new KPushButton(this.getLocalizedProperty(BUTTON_Refuse),
				false, true);
		rejectButton.setBounds(597, 216, 191, 49);
		rejectButton.addKActionListener(this);

		acceptButton = new KPushButton(this.getLocalizedProperty(BUTTON_Accept),
				false, true);
		acceptButton.setBounds(597, 270, 191, 49);
		acceptButton.addKActionListener(this);
	}

	/**
	 * Replaces the contacts list with the given name/number pairs.
	 */
	public void setContacts(final Vector contacts) {
		// The vector is flat, with name and number alternating. The size is halved with integer
		// division, so a trailing odd element is ignored; a size of 5 gives 2 rows.
		debug("Phone set contacts " + contacts);
		contactsList.removeAllData();
		for (int i = 0, size = contacts.size() / 2; i < size; i++) {
			String name = (String) contacts.elementAt(i * 2);
			String number = (String) contacts.elementAt(i * 2 + 1);
			contactsList.addRow(new Object[] { name, number });
		}
	}

	/**
	 * Rebuilds the list from scratch, so row indexes match the order of the vector, and
	 * deleteHistoryCall later relies on that.
	 */
	public void setHistory(final Vector historyCalls) {
		historyList.removeAllData();

		for (int i = 0, size = historyCalls.size(); i < size; i++) {
			HistoryCall call = (HistoryCall) historyCalls.elementAt(i);
			addInHistory(call);
		}
	}

	/**
	 * Column 0 stores the HistoryCall object itself, so getSelectedHistoryCall can cast it back to
	 * get the number and display name.
	 */
	private void addHistoryRow(final HistoryCall call, final long time,
			final String statusText) {
		Date date = new Date(time);

		historyList.addRow(new Object[] { call,
				DateUtils.localizeDate(date, true, 3),
				DateUtils.getTimeOnlyStamp(date, true), statusText });
	}

	public void addInHistory(HistoryCall call) {
		String statusTxt = localizeHistoryStatus(call.callStatus);
		debug("add in history " + call + " -> " + statusTxt);
		addHistoryRow(call, call.time, statusTxt);
	}

	/**
	 * Codes 1 to 4 map to dialed, accepted, rejected and missed; any other code shows an empty
	 * status.
	 */
	private static String localizeHistoryStatus(final int callStatus) {
		String statusTxt;
		switch (callStatus) {
		case 1:
			statusTxt = localizedDialed;
			break;
		case 2:
			statusTxt = localizedAccepted;
			break;
		case 3:
			statusTxt = localizedRejected;
			break;
		case 4:
			statusTxt = localizedMissed;
			break;
		default:
			statusTxt = "";
		}
		return statusTxt;
	}

	/**
	 * Leaves the call sound level before swapping, and this step runs outside the panel lock.
	 */
	public void showHistoryPage() {
		((ApplicationWrapper) wrapper).exitSoundLevel();
		synchronized (showPanelsLock) {
			mainPanel.remove(1);
			mainPanel.add(historyPanel);
		}
	}

	public void showOverviewPage() {
		Logger.debug("Phone GUI: show overview page", new Throwable());
		((ApplicationWrapper) wrapper).exitSoundLevel();
		synchronized (showPanelsLock) {
			mainPanel.remove(1);
			mainPanel.add(overviewPanel);
		}
	}

	/**
	 * Enters the call sound level, then sets up the buttons for the panel type. Dialing shows
	 * Hang-up with the dialing label, and ringing shows Reject and Accept with the incoming label.
	 * Speaking swaps only the buttons, so whichever label the earlier state left stays on screen.
	 * Every type then restores the stored playback level, resets the microphone gain and unmutes
	 * playback.
	 */
	public void showCallPanel(final int panelType, final String callName) {
		((ApplicationWrapper) wrapper).enterSoundLevel();
		synchronized (showPanelsLock) {
			callNameLabel.setText(callName);
			currentPanelType = panelType;
			if (panelType == CALL_PANEL_DIALING) {
				Logger.debug("Phone GUI: show page for dialing " + callName,
						new Throwable());
				callingPanel.remove(rejectButton);
				callingPanel.remove(acceptButton);
				tryAdd(hangupButton);
				callingPanel.remove(incomingCallLabel);
				tryAdd(dialingLabel);
			} else if (panelType == CALL_PANEL_RINGING) {
				Logger.debug("Phone GUI: show page for ringing " + callName,
						new Throwable());
				callingPanel.remove(hangupButton);
				tryAdd(rejectButton);
				tryAdd(acceptButton);
				callingPanel.remove(dialingLabel);
				tryAdd(incomingCallLabel);
			} else if (panelType == CALL_PANEL_SPEAKING) {
				Logger.debug("Phone GUI: show page for speaking " + callName,
						new Throwable());
				callingPanel.remove(rejectButton);
				callingPanel.remove(acceptButton);
				tryAdd(hangupButton);
			}
			int playbackLevel = wrapper.getPlaybackLevel();
			wrapper.setPlaybackLevel(playbackLevel);
			volumeSlider.setLevel(playbackLevel);

			wrapper.setMicrophoneLevel(CALL_MICROPHONE_LEVEL);

			wrapper.setPlaybackMute(false);
			volumeSlider.setMuted(false);

			mainPanel.remove(1);
			mainPanel.add(callingPanel);
		}
	}

	int getCurrentState() {
		return currentPanelType;
	}

	/**
	 * Skips components that already have a parent, so repeated calls for the same state do not add
	 * a button twice.
	 */
	private void tryAdd(PComponent comp) {
		if (comp.getParent() == null)
			callingPanel.add(comp);
	}

	/**
	 * Long and short releases do the same thing.
	 */
	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	/**
	 * Dispatches on the source component through the if-else chain. The keypad check is a separate
	 * if, so keypad actions are still handled after the chain finds no button.
	 */
	public void releasedShort(KAction action) {
		Object source = action.getSource();
		int actionType = action.getActionType();

		if (source.equals(showHistory)) {
			showHistoryPage();
		} else if (source.equals(historyBack)) {
			showOverviewPage();
		} else if (source.equals(historyDeleteCall)) {
			debug("delete call from history");
			// Removes the highlighted row from the list and the same index from the wrapper, which
			// keeps both in step. This relies on Delete being disabled when the highlight is -1.
			final int selectedRow = historyList.getHighlightedRow();
			historyList.removeRow(selectedRow);
			this.wrapper.deleteHistoryCall(selectedRow);
		} else if (source.equals(dialButton)) {
			final String dialNumber = keypad.getNumber();

			// get the text displayed in the call panel (for internal numbers
			// that is the contact's name, else the number itself)
			String name = getDialingContactName();
			if (name == null)
				name = dialNumber;

			// Locking on the wrapper keeps the switch to the dialing panel and the dial command
			// together relative to other code that locks the wrapper.
			synchronized (wrapper) {
				showCallPanel(CALL_PANEL_DIALING, name);
				keypad.enableRedial(true);
				this.wrapper.dial(dialNumber);
			}
		} else if (source.equals(historyCallback)) {
			final HistoryCall historyCall = getSelectedHistoryCall();
			String number = historyCall.callerNumber;
			String displayName = historyCall.displayName;
			// A history entry without a number aborts the callback with an exception before any
			// panel change.
			if (number == null)
				throw new RuntimeException("missing number for contact '"
						+ displayName + "'");

			synchronized (wrapper) {
				showCallPanel(CALL_PANEL_DIALING, displayName);
				this.wrapper.dial(number);
			}
		} else if (source.equals(acceptButton)) {
			// userAction(true) and userAction(false) bracket each wrapper call made for an accept,
			// hang-up or reject.
			synchronized (wrapper) {
				wrapper.userAction(true);
				this.wrapper.answerIncomingCall(true);
				wrapper.userAction(false);
			}
		} else if (source.equals(hangupButton)) {
			synchronized (wrapper) {
				wrapper.userAction(true);
				this.wrapper.hangup();
				wrapper.userAction(false);
				showOverviewPage();
			}
		} else if (source.equals(rejectButton)) {
			synchronized (wrapper) {
				wrapper.userAction(true);
				this.wrapper.answerIncomingCall(false);
				wrapper.userAction(false);
				showOverviewPage();
			}
		}

		if (source.equals(keypad)) {
			keypadAction(actionType);
		}
	}

	private void keypadAction(int actionType) {
		debug("KeyPad action: " + actionType);
		// 17: SOS key, 18: redial key
		if (actionType == 17) {
			// The SOS and redial keys replace the keypad content; every keypad action then
			// re-checks the Dial button and highlights the contact that matches the number.
			String sosNumber = wrapper.getSOSNumber();
			keypad.setNumber(sosNumber);
		} else if (actionType == 18) {
			String lastNumber = wrapper.getLastDialedNumber();
			keypad.setNumber(lastNumber);
		}

		final String keypadNumber = keypad.getNumber();
		updateDialButtonState(keypadNumber);
		final int contactIndex = wrapper.findContactIndex(keypadNumber);

		debug("entered new number: " + keypadNumber
				+ ", change list selection to " + contactIndex);

		contactsList.setHighlightedRow(contactIndex);
	}

	/**
	 * Enabled only when the wrapper is ready and the number is either an IP number or non-empty
	 * while registered. For example, while unregistered, "123" leaves Dial disabled, but an IP
	 * number enables it.
	 */
	private void updateDialButtonState(String keypadNumber) {
		boolean isIP = AppWrapper.isIPNumber(keypadNumber);
		boolean isValidNumber = keypadNumber != null
				&& keypadNumber.length() > 0;
		dialButton.setEnabled(wrapper.isReady()
				&& (isIP || sipRegistered && isValidNumber));
	}

	public void longPress(final KAction e) {
	}

	public void risingEdge(final KAction e) {
	}

	public StateNode getState() {
		return null;
	}

	/**
	 * A contact row copies its number into the keypad and refreshes Dial. An empty or missing row
	 * clears the selection but leaves the keypad and the Dial button unchanged.
	 */
	public void highlightChanged(KSelectionList source, int row) {
		if (source == this.contactsList) {
			debug("contact list highligted: " + row);
			// enable 'Dial' button when a contact is selected
			Object[] contact = contactsList.getRow(row);
			if (contact == null || contact.length == 0) {
				selectedContactNumber = null;
				selectedContactName = null;
			} else {
				String name = contact[0].toString();
				String number = contact[1].toString();
				selectedContactNumber = number;
				selectedContactName = name;
				keypad.setNumber(number);

				updateDialButtonState(number);
			}
		} else if (source == historyList) {
			// Delete is enabled only when a history row is highlighted.
			historyDeleteCall.setEnabled(row != -1);
			checkHistoryCallButton();
		}
	}

	/**
	 * Callback needs a highlighted call, and either SIP registration or an IP number.
	 */
	private void checkHistoryCallButton() {
		final HistoryCall historyCall = getSelectedHistoryCall();
		if (historyCall != null) {
			final String number = historyCall.callerNumber;
			final boolean isIP = AppWrapper.isIPNumber(number);
			historyCallback.setEnabled(sipRegistered || isIP);
		} else {
			historyCallback.setEnabled(false);
		}
	}

	private String getDialingContactName() {
		if (selectedContactNumber != null
				&& selectedContactNumber.equals(keypad.getNumber()))
			return selectedContactName;
		else
			return null;
	}

	private HistoryCall getSelectedHistoryCall() {
		int row = historyList.getHighlightedRow();
		if (row != -1) {
			final Object[] rowData = historyList.getRow(row);
			if (rowData != null && rowData.length > 0) {
				final HistoryCall historyCall = (HistoryCall) rowData[0];
				return historyCall;
			}
		}

		return null;
	}

	public void selectionChanged(KSelectionList source, int row, int column,
			boolean selected) {
	}

	/**
	 * Writes to standard output only when the debug system property is set.
	 */
	private void debug(String message) {
		if (GUI_DEBUG) {
			System.out.println(message);
		}
	}

	/**
	 * Logs an error only when the caller asks for it and registration failed. It then refreshes
	 * both call buttons and the status text from the new state.
	 */
	public void sipRegistered(boolean sipOK, boolean logError) {
		if (logError && !sipOK)
			Logger.error("Phone unregistered", new RuntimeException(
					"Phone unregistered"));

		this.sipRegistered = sipOK;

		updateDialButtonState(keypad.getNumber());
		checkHistoryCallButton();

		final String statusText = getLocalizedProperty(sipOK ? LABEL_SIP_REGISTERED
				: LABEL_SIP_UNREGISTERED);
		sipStatusLabel.setText(statusText);

	}

	/**
	 * Moves only the slider; the wrapper's playback level is not changed here.
	 */
	public void setVolume(int volume) {
		this.volumeSlider.setLevel(volume);
	}
}
