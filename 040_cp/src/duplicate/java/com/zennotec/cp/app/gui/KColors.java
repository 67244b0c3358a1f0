package com.zennotec.cp.app.gui;

/**
 * Declared all used colors.
 * <br><br>
 * 
 *
 */
public interface KColors
{
	/**
	 * A standard background color.
	 */
	public static final String BACKGROUND = "Background";
	
	/**
	 * A standard foreground color.
	 */
	public static final String FOREGROUND = "Foreground";
	
	/**
	 * A standard foreground, disabled, color.
	 */
	public static final String DISABLED_FOREGROUND = "Disabled text foreground";
	
	/**
	 * The background color to be used for highlighted fix items (pressed or when
	 * handled by pointer).
	 */
	public static final String HIGHLIGHT_BACKGROUND_FIX = "Highlight Background";
	
	/**
	 * The background color to be used for red highlighted fix items (pressed or when
	 * handled by pointer)
	 */
	public static final String HIGHLIGHT_BACKGROUND_FIX_RED = "Highlight Background Red";
	
	/**
	 * The foreground color to be used for highlighted items (pressed or when
	 * handled by pointer)
	 */
	public static final String HIGHLIGHT_FOREGROUND = "Highlight Foreground";
	

	/**
	 * The background color to be used for selected items.
	 */
	public static final String SELECTED_BACKGROUND = "Selected Background";
	
	/**
	 * Like every constant here, the value is a lookup key, not a color value; renaming a string
	 * breaks lookups keyed by the old text.
	 */
	public static final String BUTTON_HIGHLIGHT = "Button Highlight";

	/**
	 * Identifies the color used in separators and lines.
	 */
	public static final String LINE_COLOR = "Line Color";

	/**
	 * Identifies the color used for titles.
	 */
	public static final String TITLE_COLOR = "Title Color";

	/**
	 * Identifies the color used for texts.
	 */
	public static final String TEXT_COLOR = "Text Color";
	
	/**
	 * Identifies the color used for most labels, function lines, and similar small 
	 * GUI components.
	 */
	public static final String LABEL_COLOR = "Label Color";
	
	/**
	 * Identifies the color used for input fields
	 */
	public static final String INPUT_COLOR = "Data Input Color";

	/**
	 * Color to be used for Function lines by default. This color is fix and is not changing
         * depending on the system function it holds. 
	 */
	public static final String FUNCTION_LINE_DEFAULT = "Function Line Default";

	/**
	 * Color to be used for disabled Function lines. 
	 */
	public static final String FUNCTION_LINE_DISABLED = "Function Line Disabled";

	/**
	 * Color for scene function lines. 
	 */
	public static final String FUNCTION_LINE_SCENE = "Function Line Scene";

	/**
	 * Color for sequence function lines. 
	 */
	public static final String FUNCTION_LINE_SEQUENCE = "Function Line Sequence";

	/**
	 * Color for window function lines. 
	 */
	public static final String FUNCTION_LINE_WINDOW = "Function Line Window";

	/**
	 * Color for light function lines. 
	 */
	public static final String FUNCTION_LINE_LIGHT = "Function Line Light";

	/**
	 * Color for neutral function lines. 
	 */
	public static final String FUNCTION_LINE_NEUTRAL = "Function Line Neutral";
	
	/**
	 * Color for temperature function lines.      
	 */
	public static final String FUNCTION_LINE_TEMPERATURE = "Function Line Temperature";

	/**
	 * Color for the general function descriptions 
	 */
	public static final String FUNCTION_DESCRIPTION = "Function Description";

	/**
	 * Color for the function descriptions for the greyed-out buttons 
	 */
	public static final String FUNCTION_DESCRIPTION_DISABLED = "Function Description Disabled";
	
	// Other colors used in Screens    

	/** 
	 * Identifies the color used for headlines. 
	 */
	public static final String HEADLINE = "Headline Color";   
	 
	/** 
	 * Identifies the color used for short information texts. 
	 */
	public static final String INFORMATION = "Information Color";

	/** 
	 * Identifies the color used for state displays. 
	 */
	public static final String STATE_DISPLAY = "State Display Color";   

	/** 
	 * Identifies the color used for slider labels. 
	 */
	public static final String SLIDER_LABEL = "Slider Label Color";

	/** 
	 * Identifies the color used for the filled area of sliders. 
	 */
	public static final String FILLED_SLIDER_AREA = "Filled Slider Area";

	/** 
	 * Identifies the color used for the empty area of sliders. 
	 */
	public static final String EMPTY_SLIDER_AREA = "Empty Slider Area";

	/** 
	 * Identifies the color used for the area below a threshold. 
	 */
	public static final String BELOW_THRESHOLD = "Below Threshold Area";

	/** 
	 * Identifies the color used for the area above a threshold. 
	 */
	public static final String ABOVE_THRESHOLD = "Above Threshold Area";

    /** 
     * Identifies the color used for the scroll bar track. 
     */
    public static final String SCROLLBAR_TRACK_COLOR = "Track Color";    

	/**
	 * Color for menu background
	 */
	public static final String MENU_BACKGROUND = "Menu Background";
	
	/**
	 * Color for menu item text
	 */
	public static final String MENU_FOREGROUND = "Menu Foreground";
	
	/**
	 * Color for menu item highlighting (when the item is selected).
	 */
	public static final String MENU_HIGHLIGHT = "Menu Highlight";
	
	/**
	 * Color for menu function line
	 */
	public static final String MENU_FUNCTION_LINE = "Menu Function Line";
	
	/**
	 * Names must be unique across this interface, since they serve as keys for looking up colors.
	 */
	public static final String MENU_SEPARATOR = "Menu Separator";
	
	/**
	 * Color for button text
	 */
	public static final String BUTTON_FOREGROUND = "Button Foreground";
	
	/**
	 * Color for separator lines
	 */
	public static final String SEPARATOR_LINE = "Separator Line";
	
	/**
	 * Color for area when no camera is associated with the channel
	 */
	public static final String NO_CAMERA_BACKGROUND = "No Camera Background";
	
        /**
         * Color for analogue clocks rendering.
         */
	public static final String CLOCK_COLOR = "Clock Color";
    
    
  /**
   * Color that will be used for drawing outlines in chart controls. 
   */ 
  public static final String OUTLINE = "Outline Color";

  /**
   * Color that will be used for drawing axle lines in chart controls. 
   */ 
  public static final String AXIS_LINE = "Axis Line Color";


  /**
   * Color that will be used for drawing lines that are parallel to axle lines in chart controls. 
   */ 
  public static final String LINE_GRID = "Line Grid Color";

  /**
   * Color for drawing first curve in chart controls.
   */ 
  public static final String CURVE_COLOR_1 = "Curve Color 1";

  /**
   * Color for drawing second curve in chart controls.
   */ 
  public static final String CURVE_COLOR_2 = "Curve Color 2";

  /**
   * Color for drawing third curve in chart controls.
   */ 
  public static final String CURVE_COLOR_3 = "Curve Color 3";

  /**
   * Color for drawing fourth curve in chart controls.
   */ 
  public static final String CURVE_COLOR_4 = "Curve Color 4";

  /**
   * Color for drawing fifth curve in chart controls.
   */ 
  public static final String CURVE_COLOR_5 = "Curve Color 5";

  /**
   * Color for drawing sixth curve in chart controls.
   */ 
  public static final String CURVE_COLOR_6 = "Curve Color 6";

  /**
   * Color for drawing seventh curve in chart controls.
   */ 
  public static final String CURVE_COLOR_7 = "Curve Color 7";

  /**
   * Color for drawing eighth curve in chart controls.
   */ 
  public static final String CURVE_COLOR_8 = "Curve Color 8";


  /**
   * Color for non-selected week days.
   */ 
  
  public static final String DAY_DEFAULT = "Day Default";
  /**
   * Color for selected week days frame and marking area.
   */  
  public static final String DAY_MARKED = "Day Marked";
}
