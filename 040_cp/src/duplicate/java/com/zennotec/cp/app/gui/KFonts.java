package com.zennotec.cp.app.gui;

/**
 * Declared all used fonts.
 *
 */
public interface KFonts
{
	/**
	 * Identifies a shared font used in forms, popup menu items.
	 */
	public static final String FONT = "Font";

	/** 
	 * Identifies a font used in forms, especially in main menu items - heading.
	 */
	public static final String HEADLINE_FONT = "Headline Font";

	/** 
	 * Identifies a font used in state forms.
	 */
	public static final String STATE_DISPLAY_FONT = "State Display Font";

  /** 
   * Identifies a font used in display containers of forms.
   */
  public static final String DISPLAY_FRAME_FONT = "Display Frame Font";

  /** 
   * Identifies a font used in spinners of display containers of forms.
   */
  public static final String DISPLAY_SPIN_FONT = "Display Spin Font";

  /** 
   * Identifies a font used in descriptions of function lines.
   */
  public static final String FUNCTION_DESCRIPTION_FONT = "Function Description Font";

  /** 
   * Identifies a font used in slider container labels.
   */
  public static final String SLIDER_LABEL_FONT = "Slider Label";   

	/** 
	 * Identifies a font used in short information.
	 */
	public static final String INFORMATION_FONT = "Information Font";                         

	/** 
	 * Identifies a font used in segmented display.
	 */
	public static final String DIGITS = "Digits Font";

	/** 
	 * Identifies a font used in inputs and texts.
	 */
	public static final String TEXT = "Text Font";   

 /** 
	 * Identifies a font used in inputs to show hidden text, ex. PIN.
	 */
	public static final String ASTERISK_FONT = "Asterisk Font";
	
	 /** 
	 * Identifies a font used to show caller name, number.
	 */	
	public static final String CALLER_FONT = "Caller Font";
}
