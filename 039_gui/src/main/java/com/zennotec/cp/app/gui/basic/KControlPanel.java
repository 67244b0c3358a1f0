package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KControlPanelUI;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLine;

/**
 * KControlPanel
 * <p>
 * A panel in the control frame look: skinned background, optional shadow and round corners, a
 * progress fill and one- or two-tone separator lines, all painted by {@link KControlPanelUI}.
 * The separators are a single line ({@link #setSeparator(QLine)}) or an array of lines
 * ({@link #setSeparators(QLine[])}); the single line takes precedence when painting.
 */
public class KControlPanel extends KPanel {

	// UI for this component
	private static final KControlPanelUI UI = new KControlPanelUI();

	/*
	 * No field here has an initializer: the UI's installDefaults runs from the KComponent
	 * constructor, before the fields of this class would be initialised, and sets the separator
	 * colours.
	 */

	/**
	 * Width of the progress fill in pixels; zero or less draws nothing. Animating subclasses set it
	 * directly and repaint only the changed area.
	 */
	protected int progress;

	/**
	 * A null colour draws no progress.
	 */
	private QColor progressFill;

	/**
	 * Area of the progress fill; null fills below the function line over the full height.
	 */
	private QRectF progressRect;

	/**
	 * False grows the fill from the left edge.
	 */
	private boolean progressRTL;

	/**
	 * When this is non-null, it is painted instead of the separators array.
	 */
	protected QLine separator;

	protected QLine[] separators;

	/**
	 * An initializer on this field would run after installDefaults and overwrite the colour set
	 * there.
	 */
	private QColor separator1;

	private QColor separator2;

	/**
	 * Creates a panel with shadow and round corners.
	 *
	 * @param name The name for the panel
	 */
	public KControlPanel(String name) {
		this(name, true);
	}

	/**
	 * Constructor
	 *
	 * @param name          The name for the panel
	 * @param hasShadeRound if true panel will have shadow and round corners
	 */
	public KControlPanel(String name, boolean hasShadeRound) {
		super(name);
		if (hasShadeRound) {
			// Runs after the superclass constructor, so the defaults are already installed when
			// shadow and corners are set.
			KControlPanelUI.setRoundedAndShadow(this);
		}
	}

	/**
	 * @see com.zennotec.cp.app.gui.basic.KComponent#getComponentUI()
	 */
	public KComponentUI getComponentUI() {
		// All panels share this one UI instance; each panel's paint state lives in its own fields.
		return UI;
	}

	/**
	 * Drops the progress and separator state before the superclass releases the rest.
	 */
	protected void release() {
		progressFill = null;
		progressRect = null;
		separator = null;
		separators = null;
		separator1 = null;
		separator2 = null;
		super.release();
	}

	/**
	 * Gets the width of the progress fill.
	 *
	 * @return the progress in pixels.
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * Sets the width of the progress fill in pixels, measured from the left edge (or from the right
	 * edge of the progress rect when {@link #isProgressRTL()}).
	 *
	 * @param progress the progress in pixels; zero or less hides the fill.
	 */
	public void setProgress(int progress) {
		// An unchanged value skips the repaint. Subclasses that write the field directly bypass
		// both the check and this repaint.
		if (this.progress == progress)
			return;
		this.progress = progress;
		repaint();
	}

	/**
	 * @return the colour of the progress fill, may be null.
	 */
	public QColor getProgressFill() {
		return progressFill;
	}

	/**
	 * Sets the colour of the progress fill; null draws no progress.
	 *
	 * @param progressFill the colour.
	 */
	public void setProgressFill(QColor progressFill) {
		// No equality check here, so every call repaints, even with the same colour.
		this.progressFill = progressFill;
		repaint();
	}

	/**
	 * @return the area of the progress fill, may be null.
	 */
	public QRectF getProgressRect() {
		return progressRect;
	}

	/**
	 * Sets the area the progress fill is drawn in; null uses the area below the function line.
	 *
	 * @param progressRect the area in item coordinates.
	 */
	public void setProgressRect(QRectF progressRect) {
		this.progressRect = progressRect;
		repaint();
	}

	/**
	 * @return true if the progress grows from the right.
	 */
	public boolean isProgressRTL() {
		return progressRTL;
	}

	/**
	 * Sets whether the progress grows from the right edge of the progress rect.
	 *
	 * @param progressRTL true for right to left.
	 */
	public void setProgressRTL(boolean progressRTL) {
		// An unchanged direction skips the repaint.
		if (this.progressRTL == progressRTL)
			return;
		this.progressRTL = progressRTL;
		repaint();
	}

	/**
	 * @return the single separator line, may be null.
	 */
	public QLine getSeparator() {
		return separator;
	}

	/**
	 * Sets a single separator line. Only vertical or horizontal lines are painted.
	 *
	 * @param separator the line in item coordinates, null for none.
	 */
	public void setSeparator(QLine separator) {
		this.separator = separator;
		repaint();
	}

	/**
	 * @return the separator lines, may be null.
	 */
	public QLine[] getSeparators() {
		return separators;
	}

	/**
	 * Sets several separator lines; used when no single separator is set. Null entries are
	 * skipped.
	 *
	 * @param separators the lines in item coordinates, null for none.
	 */
	public void setSeparators(QLine[] separators) {
		// The array is stored as given; later changes to its entries show only after the next
		// repaint.
		this.separators = separators;
		repaint();
	}

	/**
	 * @return the colour of the first (left or upper) separator line.
	 */
	public QColor getSeparator1() {
		return separator1;
	}

	/**
	 * @param separator1 the colour of the first (left or upper) separator line.
	 */
	public void setSeparator1(QColor separator1) {
		this.separator1 = separator1;
		repaint();
	}

	/**
	 * @return the colour of the second (right or lower) separator line.
	 */
	public QColor getSeparator2() {
		return separator2;
	}

	/**
	 * @param separator2 the colour of the second (right or lower) separator line.
	 */
	public void setSeparator2(QColor separator2) {
		this.separator2 = separator2;
		repaint();
	}
}
