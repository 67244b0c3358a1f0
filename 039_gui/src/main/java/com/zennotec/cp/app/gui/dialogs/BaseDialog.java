/*
 * Builds a fixed-size dialog in three stacked bands (a header with title, info and optional status
 * icon; a content area; a footer of push buttons), sized for either a 9-inch or a larger screen.
 * initDialog builds the widgets once through initUI, which runs header, content and footer setup
 * in that order, and calls updateDialog on every call. Subclasses answer the abstract questions
 * (custom or common content, clock or text, button count, texts, icons) that steer the build. Skin
 * colours, fonts and gradients are looked up in the subclass's skin section first and then in the
 * "Dialog" section. Footer button presses are turned into push event codes and passed to every
 * listener in the shared listener list until release drops it.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QGradient;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseDialog extends KDialog implements KSections, KFonts, KColors,
		BaseDialogInterface {

	protected static final String BASE_DIALOG_SKIN_SECTION = "Dialog";

	/**
	 * These section indices are passed as contentpart to getContentType so a subclass can pick a
	 * Neutral, Positive or Negative skin variant per section; the base getContentType returns 0
	 * for all of them.
	 */
	protected static final int HEADER = 0;
	protected static final int CONTENT = 1;
	protected static final int FOOTER = 2;
	protected static final int SEPARATOR = 3;
	protected static final int BACKGROUND_FOG = 4;

	/**
	 * Instance fields initialise in textual order, so every size field below can read is9Inch only
	 * because it is declared after this one.
	 */
	protected final boolean is9Inch = KUtils.is9Inch();

	protected final QSizeF DIALOG_SIZE = is9Inch ? new QSizeF(446, 202) : new QSizeF(680, 320);

	protected final int ARC_RADE = is9Inch ? 6 : 12;
	protected final int SHADOW_XOFFSET = is9Inch ? 2 : 3;
	protected final int SHADOW_YOFFSET = is9Inch ? 2 : 3;
	protected final int SHADOW_BLUR = is9Inch ? 2 : 3;

	protected final int HEADER_HEIGHT = is9Inch ? 22 : 32;
	protected final int FOOTER_HEIGHT = is9Inch ? 46 : 65;
	protected final int FOOTER_FUNCTION_LINE_HEIGHT = is9Inch ? 2 : 2;
	/**
	 * Matches the content height that initContentUI derives: 202 - (22 + 46 + 2) = 132 on 9-inch,
	 * and 320 - (32 + 65 + 2) = 221 otherwise.
	 */
	protected final int MAIN_AREA_HEIGHT = is9Inch ? 132 : 221;

	protected final int HEADER_XOFFSET = is9Inch ? 12 : 15;
	protected final int HEADER_TITLE_MAX_WIDTH = is9Inch ? 300 : 480;
	protected final int HEADER_INFO_MAX_WIDTH = is9Inch ? 122 : 170;
	protected final QSize HEADER_STATUS_ICON_SIZE = is9Inch ? new QSize(20, 20) : new QSize(26, 26);

	protected final int CONTENT_ICON_X_OFFSET = is9Inch ? 20 : 40;
	protected final int CONTENT_ICON_Y_OFFSET = is9Inch ? 32 : 60;
	protected final int CONTENT_ICON_CLOCK_Y_OFFSET = is9Inch ? 40 : 60;
	protected final QSize CONTENT_ICON_SIZE = is9Inch ? new QSize(50, 50) : new QSize(70, 70);
	protected final int CONTENT_CLOCK_BOTTOM = is9Inch ? 43 : 76;
	protected final int CONTENT_ICON_TEXT_GAP = is9Inch ? 20 : 40;
	protected final int CONTENT_ICON_CLOCK_GAP = is9Inch ? 74 : 93;

	protected final int SINGLE_BUTTON_X_OFFSET = is9Inch ? 30 : 40;
	protected final int BUTTONS_X_OFFSET = is9Inch ? 20 : 40;
	protected final int BUTTONS_SEPARATOR_WIDTH = is9Inch ? 2 : 2;
	protected final int BUTTONS_BOTTOM_GAP = is9Inch ? 17 : 23;

	/**
	 * Holds KActionListener objects in registration order, without duplicates; it is set to null
	 * by release.
	 */
	private List listeners;

	protected KPanel headerPanel;
	protected KComponent footerPanel;
	protected KPanel mainAreaPanel;

	protected KLabel headerTitle;
	protected KLabel headerInfo;
	protected KLabel headerStatus;

	protected KLabel contentIcon;
	protected KLabel contentText;
	protected KLabel contentClock;

	protected KPushButton button1;
	protected KPushButton button2;

	/**
	 * Set by initDialog after the first build so that later calls only refresh content instead of
	 * adding a second set of widgets.
	 */
	protected boolean isUIInitted;

	protected BaseDialog(String title) {
		super(title);
		setShadow(KUtils.getShadowEffect(KSkinManager.getColor("Flyout", "Shadow"),
				SHADOW_XOFFSET, SHADOW_YOFFSET, SHADOW_BLUR));
		setRounded(ARC_RADE);
		this.listeners = new LinkedList();
	}

	protected String getSkinSection() {
		return BASE_DIALOG_SKIN_SECTION;
	}

	protected QSizeF getDialogSize() {
		return DIALOG_SIZE;
	}

	protected int getHeaderTitleMaxWidth() {
		return HEADER_TITLE_MAX_WIDTH;
	}

	protected int getHeaderInfoMaxWidth() {
		return HEADER_INFO_MAX_WIDTH;
	}

	protected int getHeaderHeight() {
		return HEADER_HEIGHT;
	}

	protected int getFooterHeight() {
		return FOOTER_HEIGHT;
	}

	protected void updateDialog() {
		// override me!
	}

	/**
	 * The first call sizes the dialog and builds all widgets before updateDialog fills them; later
	 * calls skip straight to updateDialog.
	 */
	protected void initDialog() {
		if (this.isUIInitted) {
			updateDialog();
			return;
		}
		setSize(getDialogSize());
		KPanel parent = this;
		initUI(parent);
		updateDialog();
		this.isUIInitted = true;
	}

	/**
	 * The order matters: initFooterUI positions the footer from mainAreaPanel's height, so the
	 * content band must exist first.
	 */
	protected void initUI(KPanel parent) {
		initHeaderUI(parent);
		initContentUI(parent);
		initFooterUI(parent);
	}

	protected void initHeaderUI(KPanel parent) {
		this.headerPanel = new KPanel("Dialog header panel", false);
		this.headerPanel.setBounds(0, 0, getDialogSize().width(), getHeaderHeight());
		this.headerPanel.setBackground(getSkinGradient("Header Background", HEADER,
				getHeaderHeight()));
		parent.add(this.headerPanel);

		initHeaderTitleUI(this.headerPanel);
		initHeaderInfoUI(this.headerPanel);
		if (hasStatusIcon()) {
			initHeaderStatusUI(this.headerPanel);
		}
	}

	protected void initHeaderTitleUI(KPanel parent) {
		this.headerTitle = new KLabel("");
		// In right-to-left layouts the title is pushed to the right edge, e.g. 680 - 480 - 15 =
		// 185 on the larger screen; otherwise it starts at HEADER_XOFFSET.
		this.headerTitle
				.setBounds(this.headerTitle.isRTL() ? parent.getWidth() - getHeaderTitleMaxWidth()
						- HEADER_XOFFSET : HEADER_XOFFSET, 0, getHeaderTitleMaxWidth(),
						getHeaderHeight());
		this.headerTitle.setHorizontalAlignment(ALIGNMENT_LEFT);
		this.headerTitle.setFont(getSkinFont("Header Title Font"));
		this.headerTitle.setForeground(getSkinColor("Header Foreground", HEADER));
		parent.add(this.headerTitle);
	}

	protected void initHeaderInfoUI(KPanel parent) {
		this.headerInfo = new KLabel("");
		// Left-to-right, the info label follows the title at 15 + 480 = 495; right-to-left, it
		// starts at 2 * 15 + 26 = 56 when a status icon takes the left corner, or at 15 without
		// one.
		this.headerInfo.setBounds(
				this.headerInfo.isRTL() ? hasStatusIcon() ? 2 * HEADER_XOFFSET
						+ HEADER_STATUS_ICON_SIZE.width() : HEADER_XOFFSET
						: HEADER_XOFFSET + getHeaderTitleMaxWidth(), 0, getHeaderInfoMaxWidth(),
				getHeaderHeight());
		this.headerInfo.setHorizontalAlignment(ALIGNMENT_RIGHT);
		this.headerInfo.setFont(getSkinFont("Header Info Font"));
		this.headerInfo.setForeground(getSkinColor("Header Foreground", HEADER));
		parent.add(this.headerInfo);
	}

	protected void initHeaderStatusUI(KPanel parent) {
		this.headerStatus = new KLabel("");
		// Right-to-left, the status icon takes the left corner; left-to-right, it goes after the
		// title and info widths plus two header offsets, one pixel below the top.
		this.headerStatus.setBounds(this.headerStatus.isRTL() ? HEADER_XOFFSET : 2
				* HEADER_XOFFSET + getHeaderTitleMaxWidth() + getHeaderInfoMaxWidth(), 1,
				HEADER_STATUS_ICON_SIZE.width(), HEADER_STATUS_ICON_SIZE.height());
		parent.add(this.headerStatus);
	}

	protected void initContentUI(KPanel parent) {
		this.mainAreaPanel = new KPanel("Content Area panel", false);
		// The height is what is left after header, footer and the footer's top line, e.g. 320 -
		// (32 + 65 + 2) = 221.
		this.mainAreaPanel.setBounds(0, getHeaderHeight(), getDialogSize().width(), getDialogSize()
				.height() - (getHeaderHeight() + getFooterHeight() + FOOTER_FUNCTION_LINE_HEIGHT));
		// The gradient is sized to the scene height rather than to the panel height.
		this.mainAreaPanel.setBackground(getSkinGradient("Content Background", CONTENT,
				(int) GUIConstants.getSceneBounds().height()));
		parent.add(this.mainAreaPanel);

		// Common dialogs get an icon plus either a clock or a text label; anything else is left to
		// initCustomContentUI.
		if (isCommonDialog()) {
			initContentIconUI(this.mainAreaPanel);
			if (isClock()) {
				initContentClockUI(this.mainAreaPanel);
			} else {
				initContentTextUI(this.mainAreaPanel);
			}
		} else {
			initCustomContentUI(this.mainAreaPanel);
		}
	}

	protected void initCustomContentUI(KPanel parent) {
		// override me!
	}

	protected void initContentIconUI(KPanel parent) {
		this.contentIcon = new KLabel();
		// Right-to-left, the icon is mirrored to the right side, e.g. 680 - 40 - 70 = 570.
		int contentIconXOffset = this.contentIcon.isRTL() ? (int) (parent.getWidth()
				- CONTENT_ICON_X_OFFSET - CONTENT_ICON_SIZE.width()) : CONTENT_ICON_X_OFFSET;
		this.contentIcon.setBounds(contentIconXOffset,
				isClock() ? CONTENT_ICON_CLOCK_Y_OFFSET : CONTENT_ICON_Y_OFFSET,
				CONTENT_ICON_SIZE.width(), CONTENT_ICON_SIZE.height());
		parent.add(this.contentIcon);
	}

	protected void initContentTextUI(KPanel parent) {
		this.contentText = new KLabel("");
		int contentTextXOffset = this.contentText.isRTL() ? CONTENT_ICON_TEXT_GAP
				: CONTENT_ICON_X_OFFSET + CONTENT_ICON_SIZE.width() + CONTENT_ICON_TEXT_GAP;
		// On the larger screen this gives x = 40 + 70 + 40 = 150, width 680 - (40 + 70 + 80) = 490
		// and height 221 - 120 + 1 = 102, wrapped to at most four lines.
		this.contentText.setBounds(
				contentTextXOffset,
				CONTENT_ICON_Y_OFFSET,
				parent.getWidth()
						- (CONTENT_ICON_X_OFFSET + CONTENT_ICON_SIZE.width() + 2 * CONTENT_ICON_TEXT_GAP),
				parent.getHeight() - 2 * CONTENT_ICON_Y_OFFSET + 1);
		this.contentText.setHorizontalAlignment(ALIGNMENT_LEFT);
		this.contentText.setVerticalAlignment(ALIGNMENT_TOP);
		this.contentText.setFont(getSkinFont("Content Text Font"));
		this.contentText.setForeground(getSkinColor("Content Foreground", CONTENT));
		this.contentText.setWordwrap(true);
		this.contentText.setWordwrapLines(4);
		parent.add(this.contentText);
		// Text and clock are alternatives: building the text label destroys any clock label, and
		// initContentClockUI does the reverse.
		if (this.contentClock != null) {
			this.contentClock.destroy();
			this.contentClock = null;
		}
	}

	protected void initContentClockUI(KPanel parent) {
		this.contentClock = new KLabel("00:00");
		// Left-to-right, the clock starts after the icon and gap, e.g. 40 + 70 + 93 = 203 with
		// width 680 - 203 = 477; the width is read from mainAreaPanel, so that field must already
		// be set.
		double clockX = this.contentClock.isRTL() ? 0
				: CONTENT_ICON_X_OFFSET + CONTENT_ICON_SIZE.width() + CONTENT_ICON_CLOCK_GAP;
		double clockW = this.mainAreaPanel.getWidth()
				- (CONTENT_ICON_X_OFFSET + CONTENT_ICON_SIZE.width() + CONTENT_ICON_CLOCK_GAP);
		this.contentClock.setBounds(clockX, 0, clockW, parent.getHeight());
		// The label fills the whole content height; the bottom inset together with bottom
		// alignment sets how far above the panel's lower edge the time sits.
		this.contentClock.setTextInsets(new KInsets(0, 0, CONTENT_CLOCK_BOTTOM, 0));
		this.contentClock.setHorizontalAlignment(ALIGNMENT_LEFT);
		this.contentClock.setVerticalAlignment(ALIGNMENT_BOTTOM);
		this.contentClock.setFont(getSkinFont("Content Time Font"));
		this.contentClock.setForeground(getSkinColor("Content Foreground", CONTENT));
		parent.add(this.contentClock);
		if (this.contentText != null) {
			this.contentText.destroy();
			this.contentText = null;
		}
	}

	protected void initFooterUI(KPanel parent) {
		this.footerPanel = new FooterPanel("footer panel", false, this);
		int footerHeight = getFooterHeight();
		// The footer sits directly below the content band, e.g. y = 32 + 221 = 253 with height 65
		// + 2 = 67, ending at the 320-pixel dialog height.
		this.footerPanel.setBounds(0, getHeaderHeight() + this.mainAreaPanel.getHeight(),
				getDialogSize().width(), footerHeight + FOOTER_FUNCTION_LINE_HEIGHT);
		this.footerPanel.setBackground(getSkinGradient("Footer Background", FOOTER, footerHeight
				+ FOOTER_FUNCTION_LINE_HEIGHT));
		parent.add(this.footerPanel);

		// Shared by all footer buttons: it maps the pressed button to a push event code and
		// re-dispatches through this dialog, so registered listeners receive actions whose source
		// is the dialog, not the button.
		KActionListener listener = new KActionListener() {

			public void risingEdge(KAction ka) {
				BaseDialog.this.risingEdge(getEventType(ka));
			}
			
			public void longPress(KAction ka) {
				BaseDialog.this.longPress(getEventType(ka));
			}
			
			public void releasedLong(KAction ka) {
				BaseDialog.this.releasedLong(getEventType(ka));
			}

			@Override
			public void releasedShort(KAction ka) {
				BaseDialog.this.releasedShort(getEventType(ka));
			}

		};

		int buttonsCount = getButtonsCount();
		if (buttonsCount > 0) {
			// Integer arithmetic splits the width plus one separator width evenly, e.g. (680 + 2)
			// / 2 = 341 for two buttons, so the buttons together are slightly wider than the
			// dialog.
			double buttonWidth = (getDialogSize().width() + BUTTONS_SEPARATOR_WIDTH) / buttonsCount;
			for (int i = 0; i < buttonsCount; i++) {
				KPushButton button = createDialogButton(getButtonText(i), getButtonIcon(i),
						buttonsCount == 1, i, listener);
				// Starting at FOOTER_FUNCTION_LINE_HEIGHT leaves the footer's top line uncovered
				// by the buttons.
				button.setBounds(buttonWidth * i, FOOTER_FUNCTION_LINE_HEIGHT, buttonWidth,
						footerHeight);
				this.footerPanel.add(button);
				// Only the first two buttons are kept in fields; getEventType compares the event
				// source against button1.
				if (i == 0) {
					this.button1 = button;
				} else if (i == 1) {
					this.button2 = button;
				}
			}
		}
	}

	protected KPushButton createDialogButton(String text, KMultipartImage image,
			boolean isSingleButton, int buttonIndex, KActionListener listener) {
		// Both branches apply the same insets; only buttons without an icon also align their
		// content to the bottom.
		KPushButton button = new KPushButton(text);
		if (image != null) {
			button.setIcon(image);
			button.setInsets(new KInsets(0, isSingleButton ? SINGLE_BUTTON_X_OFFSET
					: BUTTONS_X_OFFSET, BUTTONS_BOTTOM_GAP,
					isSingleButton ? SINGLE_BUTTON_X_OFFSET : BUTTONS_X_OFFSET));
		} else {
			button.setInsets(new KInsets(0, isSingleButton ? SINGLE_BUTTON_X_OFFSET
					: BUTTONS_X_OFFSET, BUTTONS_BOTTOM_GAP,
					isSingleButton ? SINGLE_BUTTON_X_OFFSET : BUTTONS_X_OFFSET));
			button.setVerticalAlignment(ALIGNMENT_BOTTOM);
		}
		button.addKActionListener(listener);
		button.setFont(getSkinFont("Footer Font"));
		button.setForeground(getSkinColor("Footer Foreground", FOOTER));
		button.setTransparent(false);
		// With no background brushes the footer gradient shows through, and only a pressed button
		// paints the highlight colour.
		button.setBackgroundBrush(null);
		button.setDisabledBackgroundBrush(null);
		button.setPressedBackground(getSkinColor("Footer Highlight Background", FOOTER));
		return button;
	}

	protected boolean hasStatusIcon() {
		return false;
	}

	public boolean enableMouseEventsDuringWaitCursor() {
		return true;
	}

	/**
	 * risingEdge, longPress, releasedLong and releasedShort share one pattern: a single KAction
	 * with this dialog as source goes to every listener in list order, and a listener that throws
	 * is logged without stopping the rest.
	 */
	public void risingEdge(int keycode) {
		KAction ka = new KAction(this, keycode);
		for (int i = 0; i < listeners.size(); i++) {
			KActionListener ksa = (KActionListener) listeners.get(i);
			try {
				ksa.risingEdge(ka);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}
	
	public void longPress(int keycode) {
		KAction ka = new KAction(this, keycode);
		for (int i = 0; i < listeners.size(); i++) {
			KActionListener ksa = (KActionListener) listeners.get(i);
			try {
				ksa.longPress(ka);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}
	
	public void releasedLong(int keycode) {
		KAction ka = new KAction(this, keycode);
		for (int i = 0; i < listeners.size(); i++) {
			KActionListener ksa = (KActionListener) listeners.get(i);
			try {
				ksa.releasedLong(ka);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}

	public void releasedShort(int keycode) {
		KAction ka = new KAction(this, keycode);
		for (int i = 0; i < listeners.size(); i++) {
			KActionListener ksa = (KActionListener) listeners.get(i);
			try {
				ksa.releasedShort(ka);
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}
		}
	}

	protected void addKActionListener(KActionListener listener) {
		// Null and already registered listeners are ignored, so each listener is notified at most
		// once per event.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	protected void removeKActionListener(KActionListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}

	// 6/7 for the first/second of two buttons, 5 for a single button
	private int getEventType(KAction ka) {
		// The two-button case is told apart by comparing the source's identity with button1; any
		// other button count reports the single push code.
		if (getButtonsCount() == 2) {
			return ka.getSource() == button1 ? KAction.ACTION_PUSH_LEFT : KAction.ACTION_PUSH_RIGHT;
		}
		return KAction.ACTION_PUSH;
	}

	protected int getContentType(int contentpart) {
		return 0;
	}

	/**
	 * Appends the variant for the section's content type, e.g. "Header Foreground" with type 0
	 * becomes "Header Foreground Neutral"; any type other than 0, 1 or 2 throws
	 * IllegalArgumentException.
	 */
	private String getKeyWithContentType(String key, int contentpart) {
		String contentType = "";
		switch (getContentType(contentpart)) {
		case 0:
			contentType = " Neutral";
			break;
		case 1:
			contentType = " Positive";
			break;
		case 2:
			contentType = " Negative";
			break;
		default:
			throw new IllegalArgumentException();
		}
		return key + contentType;
	}

	/**
	 * A null result from the subclass's section falls back to the same key in the base "Dialog"
	 * section.
	 */
	protected QColor getSkinColor(String key, int contentpart) {
		key = getKeyWithContentType(key, contentpart);
		QColor color = KSkinManager.getColor(getSkinSection(), key);
		if (color == null) {
			return KSkinManager.getColor(BASE_DIALOG_SKIN_SECTION, key);
		}
		return color;
	}

	protected QFont getSkinFont(String key) {
		QFont font = KSkinManager.getFont(getSkinSection(), key);
		if (font == null) {
			return KSkinManager.getFont(BASE_DIALOG_SKIN_SECTION, key);
		}
		return font;
	}

	protected QGradient getSkinGradient(String key, int contentpart, int height) {
		key = getKeyWithContentType(key, contentpart);
		// The subclass lookup builds a vertical linear gradient from 0 to height, while the
		// base-section fallback is fetched without that height.
		QGradient gradient = KSkinManager.getLinearGradient(getSkinSection(), key, 0, 0, 0, height);
		if (gradient == null) {
			return KSkinManager.getGradient(BASE_DIALOG_SKIN_SECTION, key);
		}
		return gradient;
	}

	/**
	 * Listeners are cleared and dropped and the footer reference released before the parent class
	 * releases its own resources.
	 */
	protected void release() {
		if (this.listeners != null) {
			this.listeners.clear();
			this.listeners = null;
		}
		this.footerPanel = null;
		super.release();
	}

	/**
	 * Method to be called when the close timer elapsed
	 * to process user inactivity in the dialog
	 */
	protected void inactivityTimerElapsed() {
		// inheritors override this method
		// so that the user inactivity is processed
		// in a different way for each of the standard dialogs
	}

	protected abstract boolean isCommonDialog();

	protected abstract boolean isClock();

	/**
	 * Read both while building the footer and by getEventType on every button event, so it should
	 * not change after initDialog.
	 */
	protected abstract int getButtonsCount();

	protected abstract String getButtonText(int index);

	protected abstract KMultipartImage getButtonIcon(int index);

}
