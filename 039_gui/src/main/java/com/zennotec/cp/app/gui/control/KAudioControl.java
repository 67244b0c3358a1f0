package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QTimer;

/**
 * Common part of the audio control frames ({@link KKNXAudioControl}, {@link KSonosAudioControl}):
 * a two-column frame with the song information below the headline, a row showing the selected
 * entry of a list (sources, favorites) and three rows of buttons.
 * <p>
 * Tapping the entry row expands the list: the information and the button rows are hidden and
 * the entries are shown one below the other under the entry row. Tapping an entry selects it and
 * collapses the list again. The rows line up with the separators the painters draw
 * ({@link com.zennotec.cp.app.gui.control.ui.KKNXAudioControlUI}).
 * <p>
 * The volume buttons report their action on press and on a short release; held longer, they
 * report {@link #ACTION_VOLUME_DOWN_REPEAT} or {@link #ACTION_VOLUME_UP_REPEAT} as rising edges
 * every step time until they are released.
 */
abstract class KAudioControl extends KControlFrame {

	/**
	 * The repeat types 100 and 101 are kept apart from the single-step types, so a receiver can
	 * tell a held button from a tap.
	 */
	static final int ACTION_VOLUME_DOWN = 8;
	static final int ACTION_VOLUME_UP = 11;
	static final int ACTION_VOLUME_DOWN_REPEAT = 100;
	static final int ACTION_VOLUME_UP_REPEAT = 101;

	/**
	 * Tops of the collapsed rows; the painters draw a separator at each of them.
	 */
	final int ROW_1 = is9Inch ? 106 : 154;
	/**
	 * Collapsed row tops on the 9-inch screen are 106, 160, 214 and 268, for a frame height of
	 * 322. Otherwise they are 154, 228, 305 and 382, for a height of 459. There the entry row is
	 * 74 high and the button rows 77.
	 */
	final int ROW_2 = ROW_1 + (is9Inch ? 54 : 74);
	final int ROW_3 = ROW_2 + (is9Inch ? 54 : 77);
	final int ROW_4 = ROW_3 + (is9Inch ? 54 : 77);
	final int ROW_HEIGHT = is9Inch ? 54 : 77;

	/**
	 * Top of the expanded list; the painters draw the one separator of the expanded frame here.
	 */
	final int LIST_TOP = is9Inch ? 75 : 105;
	final int ENTRY_HEIGHT = is9Inch ? 27 : 39;

	final KInsets TEXT_INSETS = new KInsets(0, HGAP, 0, HGAP);

	protected KLabel titleLabel;
	protected KLabel artistLabel;
	protected KLabel albumLabel;

	/**
	 * Shows the selected entry; tapping it expands or collapses the list.
	 */
	protected KPushButton entryButton;

	protected KPushButton volumeDown;
	protected KPushButton volumeUp;

	private KPushButton[] entries = new KPushButton[0];
	private String[] entryNames = new String[0];
	private int selectedEntry = -1;
	private String noEntryText;

	/**
	 * One slot per button row, at ROW_2, ROW_3 and ROW_4. A null slot is a row not yet set, and
	 * the layout skips it.
	 */
	private KComponent[][] rows = new KComponent[3][];

	private boolean isListExpanded;

	private int stepTime = 500;
	private QTimer volumeTimer;
	private int volumeRepeatAction;

	KAudioControl(String noEntryText) {
		super(2, false);
		this.noEntryText = noEntryText;

		// The size must be set before layoutComponents, which reads getHeight for the last button
		// row and to decide which entries fit.
		setSize(getWidth(), ROW_4 + ROW_HEIGHT);
		setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Neutral"));

		// The three info labels share the space between the headline and ROW_1. Integer division
		// may leave up to 2 pixels unused above ROW_1.
		int infoHeight = (ROW_1 - HEAD_HEIGHT) / 3;
		titleLabel = createInfoLabel(HEAD_HEIGHT, infoHeight);
		artistLabel = createInfoLabel(HEAD_HEIGHT + infoHeight, infoHeight);
		albumLabel = createInfoLabel(HEAD_HEIGHT + 2 * infoHeight, infoHeight);

		entryButton = new KPushButton(noEntryText);
		entryButton.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		entryButton.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		entryButton.setInsets(TEXT_INSETS);
		add(entryButton);

		volumeDown = createButton(null, KSkinManager.getImage("03", "051"));
		volumeUp = createButton(null, KSkinManager.getImage("03", "050"));

		// Until setRow is called, the entry button is the only touch component.
		comps = new KComponent[] {entryButton};
		layoutComponents();
	}

	private KLabel createInfoLabel(int y, int height) {
		KLabel label = new KLabel("");
		label.setTextInsets(TEXT_INSETS);
		label.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		label.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		label.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		label.setBounds(0, y, getWidth(), height);
		add(label);
		return label;
	}

	/**
	 * Creates a button of a button row, with a text or an icon.
	 */
	protected KPushButton createButton(String text, KMultipartImage icon) {
		KPushButton button = new KPushButton(text);
		if (icon != null) {
			button.setIcon(icon);
		}
		button.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		button.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		return button;
	}

	/**
	 * Sets the buttons of a button row; they share the row width equally.
	 *
	 * @param row 0, 1 or 2 for the rows from top to bottom
	 */
	protected void setRow(int row, KComponent[] buttons) {
		// row must be 0, 1 or 2; any other index throws ArrayIndexOutOfBoundsException. An empty
		// array makes layoutComponents divide by zero.
		rows[row] = buttons;
		for (int i = 0; i < buttons.length; i++) {
			add(buttons[i]);
		}
		// the buttons of all rows are touch components: enabling and access levels reach them
		int count = 1;
		for (int r = 0; r < rows.length; r++) {
			count += rows[r] != null ? rows[r].length : 0;
		}
		// The entry button comes first, then the rows from top to bottom.
		KComponent[] all = new KComponent[count];
		all[0] = entryButton;
		int index = 1;
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] != null) {
				System.arraycopy(rows[r], 0, all, index, rows[r].length);
				index += rows[r].length;
			}
		}
		comps = all;
		layoutComponents();
	}

	private void layoutComponents() {
		int width = (int) getWidth();
		boolean collapsed = !isListExpanded;

		titleLabel.setVisible(collapsed);
		artistLabel.setVisible(collapsed);
		albumLabel.setVisible(collapsed);

		if (collapsed) {
			entryButton.setBounds(0, ROW_1, width, ROW_2 - ROW_1);
		} else {
			// Expanded, the entry button moves up to fill the gap between the headline and the
			// list top.
			entryButton.setBounds(0, HEAD_HEIGHT, width, LIST_TOP - HEAD_HEIGHT);
		}

		int[] tops = {ROW_2, ROW_3, ROW_4};
		for (int r = 0; r < rows.length; r++) {
			KComponent[] row = rows[r];
			if (row == null) {
				continue;
			}
			// Example: a width of 301 and five buttons give 60 each, and 61 for the last one.
			int buttonWidth = width / row.length;
			for (int i = 0; i < row.length; i++) {
				// the last button takes the remainder of the width
				int w = i == row.length - 1 ? width - i * buttonWidth : buttonWidth;
				// The bottom row reaches down to the frame bottom; the others end at the next row
				// top.
				int h = r == rows.length - 1 ? (int) getHeight() - tops[r] : tops[r + 1] - tops[r];
				row[i].setBounds(i * buttonWidth, tops[r], w, h);
				row[i].setVisible(collapsed);
			}
		}

		for (int i = 0; i < entries.length; i++) {
			// Nine entries reach 75 + 9 * 27 = 318 of 322 on the 9-inch frame, and 105 + 9 * 39 =
			// 456 of 459 otherwise. A tenth entry stays hidden.
			double y = LIST_TOP + i * ENTRY_HEIGHT;
			// entries below the frame are not shown
			boolean fits = y + ENTRY_HEIGHT <= getHeight();
			entries[i].setBounds(0, y, width, ENTRY_HEIGHT);
			entries[i].setVisible(!collapsed && fits);
		}
		repaint();
	}

	/**
	 * Sets the names of the list entries; the selection is kept if its index is still in the list.
	 */
	protected void setEntries(String[] names) {
		for (int i = 0; i < entries.length; i++) {
			remove(entries[i]);
		}
		// null is taken as an empty list.
		entryNames = names != null ? names : new String[0];
		entries = new KPushButton[entryNames.length];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new KPushButton(entryNames[i]);
			entries[i].setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
			entries[i].setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
			entries[i].setInsets(TEXT_INSETS);
			entries[i].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			add(entries[i]);
		}
		// The selection is kept by index, so after a new list the same index may show another
		// name.
		if (selectedEntry >= entryNames.length) {
			selectedEntry = -1;
		}
		// Refreshes the entry button text from the new names.
		setSelectedEntry(selectedEntry);
		layoutComponents();
	}

	/**
	 * Shows the entry of the given index in the entry row; -1 for none.
	 */
	protected void setSelectedEntry(int index) {
		// Any index outside the list, including a stale one, shows noEntryText.
		selectedEntry = (index >= 0 && index < entryNames.length) ? index : -1;
		entryButton.setText(selectedEntry >= 0 ? entryNames[selectedEntry] : noEntryText);
	}

	protected int getSelectedEntry() {
		return selectedEntry;
	}

	protected String[] getEntryNames() {
		return entryNames;
	}

	protected boolean isListExpanded() {
		return isListExpanded;
	}

	/**
	 * Expands or collapses the list of entries.
	 */
	protected void setListExpanded(boolean expanded) {
		if (isListExpanded != expanded) {
			isListExpanded = expanded;
			layoutComponents();
		}
	}

	/**
	 * Called when the user selected an entry of the list.
	 */
	protected abstract void entrySelected(int index);

	/**
	 * Returns the action type a release of the given button reports, or -1 if it reports none.
	 */
	protected abstract int getButtonAction(KComponent button);

	public void setArtist(String artist) {
		artistLabel.setText(artist != null ? artist : "");
	}

	public void setAlbum(String album) {
		albumLabel.setText(album != null ? album : "");
	}

	public void setSongTitle(String title) {
		titleLabel.setText(title != null ? title : "");
	}

	/**
	 * Sets the time in ms between two repeated volume steps while a volume button is held.
	 */
	public void setStepTime(int stepTime) {
		// Zero or a negative value falls back to the 500 ms default.
		this.stepTime = stepTime > 0 ? stepTime : 500;
		if (volumeTimer != null) {
			volumeTimer.setInterval(this.stepTime);
		}
	}

	public void setVolumeEnabled(boolean enabled) {
		volumeDown.setEnabled(enabled);
		volumeUp.setEnabled(enabled);
	}

	protected KAction mapActionEvent(int kType, KAction event) {
		KComponent source = event.getSource();
		// an action this control made itself (volume repeat) goes out as it is
		if (source == this) {
			return event;
		}
		// Types 2 and 3 are the two kinds of release. Only a release toggles or selects, so a
		// press alone changes nothing.
		boolean released = kType == 2 || kType == 3;
		if (source == entryButton) {
			if (released) {
				setListExpanded(!isListExpanded);
			}
			return null;
		}
		for (int i = 0; i < entries.length; i++) {
			if (source == entries[i]) {
				if (released) {
					// Select and collapse before notifying, so entrySelected sees the new
					// selection and the collapsed list.
					setSelectedEntry(i);
					setListExpanded(false);
					entrySelected(i);
				}
				return null;
			}
		}
		if (source == volumeDown || source == volumeUp) {
			int action = source == volumeDown ? ACTION_VOLUME_DOWN : ACTION_VOLUME_UP;
			switch (kType) {
			case 0:
				// The rising edge reports one step at once.
				return new KAction(this, action);
			case 1:
				// A long press starts the repeat; the press already reported its step.
				startVolumeRepeat(source == volumeDown ? ACTION_VOLUME_DOWN_REPEAT : ACTION_VOLUME_UP_REPEAT);
				return null;
			case 2:
				// the held button already stepped while it was held
				stopVolumeRepeat();
				return null;
			default:
				// A short release reports one more step. Stopping here also ends a repeat if one
				// is running.
				stopVolumeRepeat();
				return new KAction(this, action);
			}
		}
		int action = getButtonAction(source);
		// Other buttons report only on release, and only when the subclass maps them.
		return (released && action >= 0) ? new KAction(this, action) : null;
	}

	private void startVolumeRepeat(int action) {
		volumeRepeatAction = action;
		// The timer is created and connected once and then reused, so its slot is never connected
		// twice.
		if (volumeTimer == null) {
			volumeTimer = new QTimer();
			volumeTimer.setInterval(stepTime);
			volumeTimer.timeout.connect(this, "repeatVolumeStep()");
		}
		// The first repeat step fires at once, not one step time after the long press.
		repeatVolumeStep();
		volumeTimer.start();
	}

	private void stopVolumeRepeat() {
		if (volumeTimer != null) {
			volumeTimer.stop();
		}
	}

	// Qt slot
	void repeatVolumeStep() {
		// Sent as type 0, a rising edge, with this control as source; mapActionEvent passes events
		// from this control on unchanged.
		fireKActionEvent(0, new KAction(this, volumeRepeatAction));
	}

	protected void release() {
		// The timer is stopped and disposed first, so no timeout reaches a released control.
		if (volumeTimer != null) {
			volumeTimer.stop();
			volumeTimer.dispose();
			volumeTimer = null;
		}
		titleLabel = null;
		artistLabel = null;
		albumLabel = null;
		entryButton = null;
		volumeDown = null;
		volumeUp = null;
		entries = null;
		rows = null;
		super.release();
	}
}
