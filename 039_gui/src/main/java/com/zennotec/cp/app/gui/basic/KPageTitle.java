/*
 * Shows a breadcrumb-style page title by joining a list of title segments with a one-character
 * separator into the label text. The list's first entry comes from the constructor or from
 * setText. appendTitle, removeLastTitle and fixTitle change the list and then call setTitle, which
 * orders the segments by text direction and, once there are four or more, trims the middle ones to
 * fit a pixel budget. getFont, getHorizontalAlignment and getForeground let system settings
 * override the skin values: they return the override at once and queue a setter through
 * invokeLater so the stored property catches up.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KPageTitleUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;

import java.util.Vector;

public class KPageTitle extends KLabel {

	/** The separate char to separate the titles. */
	public static final char SEPARATOR_CHAR = 1;

	public static final String SEPARATOR = String.valueOf(SEPARATOR_CHAR);

	/** Hold the current page title. */
	private Vector title;

	private static final KInsets DEFAULT_INSETS = new KInsets(0, 0, 0, 0);

	/**
	 * Pixel budget that setTitle applies to the tail, the middle segments and their separators;
	 * the head's own width is not counted against it.
	 */
	private static final int MAX_WIDTH = KUtils.is9Inch() ? 588 : 1260;

	/**
	 * Fixed pixel width that setTitle charges for each separator instead of measuring the
	 * separator glyph.
	 */
	public static final int SEPARATOR_WIDTH = KUtils.is9Inch() ? 36 : 46;

	private KPageTitleUI pageTitleUI;

	private boolean supportsLowerCase;

	public KPageTitle(String title) {
		this(title, DEFAULT_INSETS);
	}

	public KPageTitle(String title, boolean supportsLowerCase) {
		this(title, DEFAULT_INSETS, supportsLowerCase);
	}

	public KPageTitle(String title, KInsets insets) {
		this(title, insets, false);
	}

	public KPageTitle(String title, KInsets insets, boolean supportsLowerCase) {
		// The initial title is always upper-cased here, even when supportsLowerCase is true, and
		// the list's first entry is then taken from getText().
		super(title.toUpperCase(), insets, KComponent.ALIGNMENT_LEFT);
		this.supportsLowerCase = supportsLowerCase;
		setLocation(0D, 0D);
		setSize(GUIConstants.getPageTitleSize());
		setForeground(KSkinManager.getColor("PageTitle", "Foreground"));
		setFont(KSkinManager.getFont("PageTitle", "Font"));
		this.title = new Vector(4);
		this.title.addElement(getText());
	}

	protected void release() {
		if (title != null) {
			title.clear();
			title = null;
		}
		super.release();
	}

	public KComponentUI getComponentUI() {
		if (pageTitleUI == null) {
			pageTitleUI = new KPageTitleUI();
		}
		return pageTitleUI;
	}

	public void setText(String text) {
		setText(text, false);
	}

	/**
	 * Set page title.
	 * 
	 * @param text
	 *            the tile
	 * @param isLowerCase
	 *            true means this title can have lower case.
	 */
	public void setText(String text, boolean isLowerCase) {
		// Lower case survives only when both the caller and the instance allow it; for example,
		// setText("Home", true) on an instance built with false shows "HOME".
		if (!(isLowerCase && supportsLowerCase)) {
			text = text.toUpperCase();
		}
		super.setText(text);
		// This replaces the whole segment list with a single entry; after release() the list is
		// null, so only the label text changes.
		if (title != null) {
			title.clear();
			title.addElement(text);
		}
	}

	public QFont getFont() {
		final QFont font = super.getFont();
		SystemSettings systemSettings = Activator.getSystemSettings();
		if (systemSettings != null) {
			int size = systemSettings.getTitleFontSize();
			// A size of zero or less means no override, and a matching size skips the clone and
			// the queued setter.
			if (size <= 0 || size == font.pixelSize()) {
				return font;
			}
			final QFont clone = font.clone();
			clone.setPixelSize(size);
			// setFont is deferred to the event loop, so until it runs callers get the clone while
			// the stored font is still the old one.
			QCoreApplication
					.invokeLater(new com.zennotec.cp.app.gui.util.QTRunnable() {

						public void safeRun() {
							setFont(clone);
						}
					});

			return clone;
		}
		return font;
	}

	public int getHorizontalAlignment() {
		int defaultAlignment = super.getHorizontalAlignment();
		SystemSettings systemSettings = Activator.getSystemSettings();
		if (systemSettings != null) {
			final int alignment = parseAlignment(systemSettings
					.getTitleAlignment());
			// Settings codes outside 1..3 become -1 in parseAlignment and keep the inherited
			// alignment.
			if (alignment == -1)
				return defaultAlignment;
			// Unlike getFont, a setter is queued on every call with a valid code, even when the
			// alignment already matches.
			QCoreApplication
					.invokeLater(new com.zennotec.cp.app.gui.util.QTRunnable() {
						public void safeRun() {
							setHorizontalAlignment(alignment);
						}
					});
			return alignment;
		}
		return defaultAlignment;
	}

	private static int parseAlignment(int alignment) {
		switch (alignment) {
		case 1:
			return KComponent.ALIGNMENT_LEFT;
		case 2:
			return KComponent.ALIGNMENT_HCENTER;
		case 3:
			return KComponent.ALIGNMENT_RIGHT;
		default:
			return -1;
		}
	}

	public QColor getForeground() {
		QColor defaultColor = super.getForeground();
		SystemSettings systemSettings = Activator.getSystemSettings();
		if (systemSettings != null) {
			String key = systemSettings.getTitleTextColor();
			if (key != null) {
				// The setting holds a skin key rather than a color, and a key that resolves to
				// null falls back to the inherited color.
				QColor color = KSkinManager.getColor(key);
				if (color != null) {
					final QColor titleColor = color;
					QCoreApplication
							.invokeLater(new com.zennotec.cp.app.gui.util.QTRunnable() {
								public void safeRun() {
									setForeground(titleColor);
								}
							});
					return titleColor;
				}
			}
		}
		return defaultColor;
	}

	/**
	 * Append a title into page title area.
	 * 
	 * @param newTitle
	 */
	public void appendTitle(String newTitle) {
		appendTitle(newTitle, false);
	}

	public void appendTitle(String newTitle, boolean isLowerCase) {
		title.addElement((isLowerCase && supportsLowerCase) ? newTitle
				: newTitle.toUpperCase());
		setTitle();
	}

	/**
	 * Remove the last title.
	 */
	public void removeLastTitle() {
		// The list must not be empty; removing the head leaves no entries, and setTitle then shows
		// an empty string.
		title.removeElementAt(title.size() - 1);
		setTitle();
	}

	/**
	 * Rebuild the displayed title from the stored titles.
	 */
	public void fixTitle() {
		setTitle();
	}

	/**
	 * Set the pagetitle according to it's own orientation.
	 */
	private void setTitle() {
		StringBuffer buf = new StringBuffer(64);
		int size = title.size();
		if (size > 0) {
			// In right-to-left mode each segment is inserted in front of the head, so the display
			// order is reversed.
			boolean left2right = !isRTL();
			buf.append(title.elementAt(0));
			// With four or more segments, the head and the last two are always shown; segments
			// 1..size-3 are added only while the width budget allows.
			if (size >= 4) {
				int start = buf.length(); // mark head's end
				String tail = (String) title.elementAt(size - 2)
						+ title.elementAt(size - 1);
				if (left2right) {
					buf.append(SEPARATOR).append(title.elementAt(size - 2));
					buf.append(SEPARATOR).append(title.elementAt(size - 1));
				} else {
					buf.insert(0, SEPARATOR).insert(0,
							title.elementAt(size - 2));
					buf.insert(0, SEPARATOR).insert(0,
							title.elementAt(size - 1));
					// Right-to-left leaves the head at the end of the buffer, so start becomes the
					// head's first index and middle segments go just before it.
					start = buf.length() - start; // mark head's begin
				}
				size -= 2;
				QFontMetrics fm = new QFontMetrics(this.getFont());
				int sepLength = SEPARATOR_WIDTH;
				// The count starts from the tail text plus two separators; for example, a
				// 200-pixel tail on a 9-inch device gives 200+36+36=272.
				int length = sepLength + sepLength
						+ fm.width(tail);
				for (int i = 1; i < size; i++) {
					String str = (String) title.elementAt(i);
					int prefixLength = fm.width(str);
					// Continuing the example, a 300-pixel segment would need 272+36+300=608, which
					// exceeds 588, so only its leading characters that fit are shown and every
					// later middle segment is dropped.
					if (length + sepLength + prefixLength > MAX_WIDTH) {
						// out of the max width and need display tail.
						if (str.length() > 0) {
							char c = str.charAt(0);
							int cl = fm.width(c);
							// If not even the first character and its separator fit, the
							// overflowing segment is left out entirely.
							if (length + sepLength + cl <= MAX_WIDTH) {
								// yes, we can display 1 char in prefix, so
								// display it
								buf.insert(start, SEPARATOR);
								if (left2right) {
									start += SEPARATOR.length();
								}
								// start advances in both directions here, so in right-to-left mode
								// the characters stay in order just before the separator.
								buf.insert(start++, c);
								length = length + sepLength + cl;
								for (int j = 1; j < str.length(); j++) {
									c = str.charAt(j);
									cl = fm.width(c);
									if ((length + cl) <= MAX_WIDTH) {
										buf.insert(start++, c);
										length += cl;
									} else {
										break;
									}
								}
							} 
						}
						break;
					} else {
						buf.insert(start, SEPARATOR);
						if (left2right) {
							start += SEPARATOR.length();
						}
						buf.insert(start, str);
						if (left2right)
							start += str.length();
						length = length + sepLength + prefixLength;
					}
				}
				// When lower case is unsupported the whole text is upper-cased, so segments added
				// with isLowerCase=true still appear in capitals.
				super.setText(supportsLowerCase ? buf.toString() : buf.toString().toUpperCase());
				
				return;
			} else {
				for (int i = 1; i < size; i++) {
					if (left2right) {
						buf.append(SEPARATOR);
						buf.append(title.elementAt(i));
					} else {
						buf.insert(0, SEPARATOR);
						buf.insert(0, title.elementAt(i));
					}

				}
			}
		}
		super.setText(supportsLowerCase ? buf.toString() : buf.toString().toUpperCase());
	}
}
