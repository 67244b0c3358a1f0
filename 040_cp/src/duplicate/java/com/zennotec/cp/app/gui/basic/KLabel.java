package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Label with text insets, a maximum number of word wrap lines and a
 * modified icon size and position.
 */
public class KLabel extends PLabel {
	
	/**
	 * Shared and mutable instance returned by getModifiedIconSize; callers must not modify it.
	 */
	public static Dimension NO_SIZE = new Dimension(0, 0);
	
	protected Insets insets;

	protected int iconWidth;

	protected int iconHeight;

	protected int iconX;

	protected int iconY;

	protected int wordwrapLines;

	protected Point iconLocation;
	
	private int accessLevel = 0;
	
	/**
	 * Flag raised when the cursor should be drawn.
	 */
	private boolean isCursorVisible;
	
	/**
	 * Default constructor
	 */
	public KLabel() {
		this("");
	}

	/**
	 * Creates a new instance of KLabel
	 * 
	 * @param s
	 *            String - the text of the label
	 */
	public KLabel(String s) {
		this(s, null, 0);
	}

	/**
	 * Creates a new instance of KLabel
	 * 
	 * @param s
	 *            String - the text of the label
	 * @param insets
	 *            Insets - the insets of the text from the top, left, bottom and
	 *            right border of the label
	 * @param align
	 *            int - the alignment of the text
	 */
	public KLabel(String s, Insets insets, int align) {
		super(s);
		// Set the default alignment of the text
		setHorizontalAlignment(align);
		this.insets = insets;
		// Word wrapping defaults to at most two lines.
		setWordwrapLines(2);
	}

	public void updateUI() {
		//property that indicates that the content direction should be rtl
		setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));		
		
		isCursorVisible = false;
		super.updateUI();
	}
	
	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getAccessLevel() {
		return accessLevel;
	}
	
	/**
	 * Get the insets of the text (from top, left, bottom and right border of the
	 * component).
	 * 
	 * @return Insets the insets of the text
	 */
	public Insets getTextInsets() {
		return insets;
	}

	/**
	 * Set the insets of the text (from top, left, bottom and right border of the
	 * component).
	 * 
	 * @param insets
	 *            Insets into to be set
	 */
	public void setTextInsets(Insets insets) {
		this.insets = insets;
	}

	/**
	 * Set the width and height of the icon associated with this label
	 * 
	 * @param w
	 *            int - the width of the icon
	 * @param h
	 *            int - the height of the icon
	 */
	public void setIconSize(int w, int h) {
		iconWidth = w;
		iconHeight = h;
	}

	/**
	 * Get the modified size of the icon associated with this label
	 * 
	 * @return Dimension with width and height of the icon
	 */
	public Dimension getModifiedIconSize() {
		// A missing icon or a zero width or height yields NO_SIZE instead of a new Dimension.
		return getIcon() == null || iconWidth == 0 || iconHeight == 0
				? NO_SIZE
				: new Dimension(iconWidth, iconHeight);
	}

	/**
	 * Set the modified position of the icon according to the local label space
	 * 
	 * @param x
	 *            int - the x coordinate of the icon in the label
	 * @param y
	 *            int - the y coordinate of the icon in the label
	 */
	public void setIconPosition(int x, int y) {
		if (iconLocation == null) {
			// The Point is created once and then updated in place, so a caller holding the result
			// sees later changes.
			iconLocation = Point.getPoint(x, y);
		} else {
			iconLocation.x = x;
			iconLocation.y = y;
		}
	}

	/**
	 * Get the modified position of the icon
	 * 
	 * @return Point with the modified position
	 */
	public Point getModifiedIconPosition() {
		// Null until setIconPosition has been called.
		return iconLocation;
	}

	/**
	 * Set the maximum number of lines to be used for word wrapping.
	 * 
	 * @param lines
	 *            int - the maximum number of lines for the label text
	 */
	public void setWordwrapLines(int lines) {
		wordwrapLines = lines;
	}

	/**
	 * Retrieves the maximum number of lines to be used for word wrapping.
	 * 
	 * @return int - the maximum number of lines
	 */
	public int getWordwrapLines() {
		return wordwrapLines;
	}

	/** Return the UI key */
	public String getUIKey() {
		return uiKey == null ? uiKey = "LabelUI" : uiKey;
	}

	public String toString() {
		return super.toString() + ", #" + hashCode() 
			+ ", icon: " + getIcon() + ", disposed: " + disposed
			+ ", bounds: " + Rectangle.dumpRect(_bounds);
	}
	
	public int getWidth() {
		if (disposed) {
			// Fails fast when a disposed label is measured, naming the label and its parent.
			throw new RuntimeException("Already disposed label: " + this.toString() + ", in parent: " + parent);
		}
		return super.getWidth();
	}	
	
	public void setText(String s) {
		
		// nothing to do when the text is unchanged
		if (s == super.text) {
			return;
		}
		if (s != null && s.equals(super.text)) {
			return;
		}

		super.setText(s);
	}
	
	/**
	 * Checks if the cursor should be drawn.
	 * @return <code>true</code> if cursor should be drawn
	 */
	public boolean isCursorVisible() {
		return isCursorVisible;
	}

	/**
	 * @param isCursorVisible <code>true</code> if cursor should be drawn
	 */
	public void setCursorVisible(boolean isCursorVisible) {
		this.isCursorVisible = isCursorVisible;
	}

}
