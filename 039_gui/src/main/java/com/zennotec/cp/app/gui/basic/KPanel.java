package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KPanelUI;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

/**
 * This class represents a panel. Panel is a container which contains
 * components. A panel can have functional line at the top end. Using the line
 * can distinguish different areas in panel without borders.
 */
public class KPanel extends KScrollableComponent {
	/**
	 * Null until set; release() clears it again.
	 */
	private QColor functionLineColor;

	/**
	 * Two pixels unless changed; the setter accepts any value without checking it.
	 */
	private int functionLineHeight = 2;

	private QPixmap watermark;

	/**
	 * Panels are painted while the system is locked unless this is turned off.
	 */
	private boolean shouldPaintIfLocked = true;

	private KPanelUI panelUI;
	/**
	 * Name of the panel, shown by toString().
	 */
	private final String name;

	/**
	 * Creates a panel with an empty name.
	 */
	public KPanel() {
		this("");
	}

	public KPanel(String nm) {
		this(nm, false);
	}

	/**
	 * When noContent is true the item is flagged as drawing nothing itself and its caching is
	 * turned off, so only its children are drawn.
	 */
	public KPanel(String nm, boolean noContent) {
		// The scrollable superclass is given null.
		super(null);
		this.name = nm;
		if (noContent) {
			setFlag(QGraphicsItem.GraphicsItemFlag.ItemHasNoContents);
			setCacheMode(QGraphicsItem.CacheMode.NoCache, KUtils.DEFAULT_QSIZE);
		}
	}

	/**
	 * Drops references to the watermark and line colour before the superclass releases the rest.
	 */
	protected void release() {
		watermark = null;
		functionLineColor = null;
		super.release();
	}

	/**
	 * Gets the user interface of this component. It returns the UI according to
	 * the interface of the panel.
	 * 
	 * @return the user interface of this component.
	 */
	public KComponentUI getComponentUI() {
		if (panelUI == null) {
			panelUI = new KPanelUI();
		}
		return panelUI;
	}

	/**
	 * Gets the foreground color of function line of this panel. The function
	 * line is located at the top end of panel.
	 * 
	 * @return the foreground color of function line of this panel.
	 */
	public QColor getFunctionLineColor() {
		return functionLineColor;
	}

	/**
	 * Sets the foreground color of function line.
	 * 
	 * @param color
	 *            the color.
	 */
	public void setFunctionLineColor(QColor color) {
		functionLineColor = color;
	}

	/**
	 * Gets the height of the function line.
	 * 
	 * @return the height of the function line.
	 */
	public int getFunctionLineHeight() {
		return functionLineHeight;
	}

	/**
	 * Sets the height of the function line.
	 * 
	 * @param height
	 *            the height.
	 */
	public void setFunctionLineHeight(int height) {
		functionLineHeight = height;
	}

	/**
	 * Gets the watermark of this panel.
	 * 
	 * @return the watermark of this panel.
	 */
	public QPixmap getWatermark() {
		return watermark;
	}

	/**
	 * Sets the watermark of this panel.
	 * 
	 * @param pixmap
	 *            the pixmap.
	 */
	public void setWatermark(QPixmap pixmap) {
		watermark = pixmap;
	}

	/**
	 * Gets whether or not this panel should be painted if the system is locked.
	 * 
	 * @return true if this panel should be painted if the system is locked;
	 *         otherwise, false.
	 */
	public boolean shouldPaintIfLocked() {
		return shouldPaintIfLocked;
	}

	/**
	 * Sets whether or not this panel should be painted if the system is locked.
	 * 
	 * @param b
	 *            true if this panel should be painted if the system is locked;
	 *            otherwise, false.
	 */
	public void setShouldPaintIfLocked(boolean b) {
		shouldPaintIfLocked = b;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		// A null or empty name falls back to the superclass text.
		if (name != null && name.length() > 0) {
			return new StringBuffer().append("KPanel [name=").append(name)
					.append("]").toString();
		}
		return super.toString();
	}

}
