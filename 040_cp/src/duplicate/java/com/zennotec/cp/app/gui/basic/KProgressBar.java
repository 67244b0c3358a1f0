package com.zennotec.cp.app.gui.basic;

/**
 * A component that displays some progress done as rectangle.
 * Contains two types:
 * <ul>
 *   <li>determinate (TYPE_DETERMINATE)</li>
 *   <li>indeterminate (TYPE_INDETERMINATE)</li>
 * </ul>
 * Two style types of progress bar are avaible:
 * <ul>
 *   <li>normal (STYLE_NORMAL)</li>
 *   <li>flatten (STYLE_FLATTEN)</li>
 * </ul>
 * The UI is looked up with the key 'ProgressBarUI'.
 */
public class KProgressBar extends KSlider {
	/** The constant representing the determinate type of the KProgressBar. */
	public static final byte TYPE_DETERMINATE = 0x0;
	/** The constant representing the indeterminate type  of the KProgressBar. */
	public static final byte TYPE_INDETERMINATE = 0x1;
	/** The constant representing the normal style  of the KProgressBar. */
	public static final byte STYLE_NORMAL = 0x0;
	/** The constant representing the flatten style  of the KProgressBar. */
	public static final byte STYLE_FLATTEN = 0x1;
	
	/** The type of the KProgressBar. */
	protected int type = TYPE_DETERMINATE;
	/** The style of the KProgressBar. */
	protected int style = STYLE_FLATTEN;
	
	/**
	 * Stays false while superclass constructors run, so their updateUI calls are skipped until
	 * type and style are set.
	 */
	private boolean created;
  
	/**
	 * Creates a progress bar of the specified aType. The KProgressBar
	 * is created with default style {@link #STYLE_FLATTEN}.
	 * 
	 * @param aType the type of the KProgressBar.
	 * @see #TYPE_DETERMINATE
	 * @see #TYPE_INDETERMINATE
	 */
	public KProgressBar(byte aType) {
		this(aType, STYLE_FLATTEN);
	}
  
	/**
	 * Creates a progress bar of the specified aType and style. 
	 * 
	 * @param aType the type of the KProgressBar.
	 * @param aStyle the style of the KProgressBar.
	 * @see #TYPE_DETERMINATE
	 * @see #TYPE_INDETERMINATE
	 * @see #STYLE_FLATTEN
	 * @see #STYLE_NORMAL
	 */
	public KProgressBar(byte aType, byte aStyle) {
		// Only the two TYPE constants are accepted; any other byte throws before any field is
		// assigned.
		if (aType != TYPE_DETERMINATE && aType != TYPE_INDETERMINATE) {
			throw new IllegalArgumentException("Illegal progress bar type");
		}
		this.type = aType;
		
		// Validated after type has been assigned, so a bad style throws with the type already set
		// on the partly built object.
		if (aStyle != STYLE_FLATTEN && aStyle != STYLE_NORMAL) {
			throw new IllegalArgumentException("Illegal progress bar style");
		}
		this.style = aStyle;
		
		// Must be set before updateUI, or the call below would be skipped by the guard.
		created = true;
		updateUI();
	}
	    
	/**
	 * Gets the current style of the KProgressBar.
	 * 
	 * @return one of the following:
	 * <ul>
	 *   <li>{@link #STYLE_NORMAL}</li>
	 *   <li>{@link #STYLE_FLATTEN}</li>
	 * </ul>
	 */
	public int getStyle() {
		return style;
	}
  
	/**
	 * Returns the type of this progress bar.
	 * 
	 * @return one of the following:
	 * <ul>
	 *   <li>{@link #TYPE_DETERMINATE}</li>
	 *   <li>{@link #TYPE_INDETERMINATE}</li>
	 * </ul>
	 */
	public int getType() {
		return type;
	}
	  
	/**
	 * Resets the UI property with a value from the current look and feel.
	  * @see com.zalnoren.mgui.PComponent#updateUI
	 */
	public void updateUI(){
		// Superclass constructors call this before type and style exist; the UI is installed once,
		// from this class's constructor.
		if(!created) return;
		super.updateUI();
	}
	
	/**
	 *
	 * Returns the key of the UI used by this component.
	 *
	 * @see com.zalnoren.mgui.PComponent#getUIKey
	 */
	public String getUIKey(){
        return uiKey="ProgressBarUI"; //$NON-NLS-1$
	}
	
	/**
	 * Always false, so no tick is played for any point.
	 */
	public boolean playTickAt(int x, int y) {
		return false;
	}
}
