/*
 * Declares string keys for skin colours. As interface fields they are implicitly public static
 * final, so implementing classes can use them unqualified. The Java name and the string often
 * differ, so a search for a key must use the string value, and editing a value changes the key
 * that every user of the constant passes.
 */
package com.zennotec.cp.app.gui;

/**
 * This interface provides color names for the skin.
*/
public interface KColors {
    public static final String BACKGROUND = "Background";
    public static final String DISABLED_BACKGROUND = "Disabled Background";
    public static final String FOREGROUND = "Foreground";
    /**
     * Note the lower-case second word here and in SELECTED_FOREGROUND, whose value also says
     * "Selection" rather than "Selected".
     */
    public static final String DISABLED_FOREGROUND = "Disabled foreground";
    public static final String SELECTED_FOREGROUND = "Selection foreground";
    /**
     * The _FIX names carry no suffix in their values, so HIGHLIGHT_BACKGROUND_FIX is just
     * "Highlight Background".
     */
    public static final String HIGHLIGHT_BACKGROUND_FIX = "Highlight Background";
    public static final String HIGHLIGHT_BACKGROUND_FIX_RED = "Highlight Background Red";
    public static final String HIGHLIGHT_FOREGROUND = "Highlight Foreground";
    public static final String SELECTED_BACKGROUND = "Selected Background";

    public static final String BUTTON_HIGHLIGHT = "Button Highlight";
    public static final String LINE_COLOR = "Line Color";
    public static final String TITLE_COLOR = "Title Color";
    public static final String LABEL_COLOR = "Label Color";
    /**
     * INPUT_COLOR maps to "Data Input Color", not "Input Color".
     */
    public static final String INPUT_COLOR = "Data Input Color";
    public static final String FUNCTION_LINE_DEFAULT = "Function Line Default";
    public static final String FUNCTION_LINE_DISABLED = "Function Line Disabled";
    public static final String FUNCTION_LINE_SCENE = "Function Line Scene";
    public static final String FUNCTION_LINE_SEQUENCE = "Function Line Sequence";
    public static final String FUNCTION_LINE_WINDOW = "Function Line Window";
    public static final String FUNCTION_LINE_LIGHT = "Function Line Light";
    public static final String FUNCTION_LINE_NEUTRAL = "Function Line Neutral";
    public static final String FUNCTION_LINE_TEMPERATURE = "Function Line Temperature";
    public static final String FUNCTION_DESCRIPTION = "Function Description";
    public static final String FUNCTION_DESCRIPTION_DISABLED = "Function Description Disabled";

    /**
     * HEADLINE names the activated state; the value says so while the constant name does not.
     */
    public static final String HEADLINE = "Headline Activated";
    public static final String HEADLINE_DEACTIVATED = "Headline Deactivated";
    public static final String HEADLINE_DISABLED = "Headline Disabled";
    public static final String HEADLINE_BACKGROUND = "Headline Background";
    public static final String INFORMATION = "Information Color";
    /**
     * STATE_DISPLAY ends in "Color", unlike the font key "State Display Font" in KFonts, so the
     * two strings never coincide.
     */
    public static final String STATE_DISPLAY = "State Display Color";
    public static final String STATE_DISPLAY_DISABLED = "State Display Color Disabled";

    public static final String PROGRESS = "Progress Color";
    public static final String SEPARATOR_LEFT = "Separator Left";
    public static final String SEPARATOR_RIGHT = "Separator Right";

    /**
     * The ON and OFF pairs use "Enabled" and "Disabled" in their values, and the value of
     * FUNCTION_LINE_OFF_TOP differs from that of FUNCTION_LINE_DISABLED only by the trailing word.
     */
    public static final String FUNCTION_LINE_ON_TOP = "Function Line Enabled Top";
    public static final String FUNCTION_LINE_ON_BOTTOM = "Function Line Enabled Bottom";
    public static final String FUNCTION_LINE_OFF_TOP = "Function Line Disabled Top";
    public static final String FUNCTION_LINE_OFF_BOTTOM = "Function Line Disabled Bottom";
    
    public static final String FILLED_SLIDER_AREA = "Filled Slider Area";
    public static final String PROGRESS_SLIDER_AREA = "Progress Slider Area";
    public static final String HEATING_SLIDER_AREA1 = "Heating Slider Area1";
    public static final String HEATING_SLIDER_AREA2 = "Heating Slider Area2";
    public static final String COOLING_SLIDER_AREA1 = "Cooling Slider Area1";
    public static final String COOLING_SLIDER_AREA2 = "Cooling Slider Area2";
    public static final String ECO_SLIDER_AREA = "Eco Slider Area";
    
    /**
     * The value drops the scrollbar prefix and is just "Track Color".
     */
    public static final String SCROLLBAR_TRACK_COLOR = "Track Color";
    public static final String BUTTON_FOREGROUND = "Button Foreground";
    public static final String INFORMATION_FOREGROUND = "Information Foreground";
    public static final String SEPARATOR_LINE = "Separator Line";
    
    public static final String SHADOW = "Shadow";
    public static final String SHADOW_TOP = "Shadow Top";
    public static final String SHADOW_BOTTOM = "Shadow Bottom";
    public static final String CLOSING_LINE = "Closing Line";
    
    /**
     * Unlike the slider areas, these numbered keys have a space before the digit.
     */
    public static final String SEPARATOR1 = "Separator 1";
    public static final String SEPARATOR2 = "Separator 2";
    
    public static final String SAVED_STATE_FOREGROUND = "Saved State Foreground";
    
    public static final String FOG = "Fog";
    public static final String FOG_NEGATIVE = "Fog Negative";
}
