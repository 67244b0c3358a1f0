/*
 * Holds the font sizes and alignments for the energy statistics and main screens, each taken from
 * a system property or a built-in default. Every VALUE_ field is computed once, during class
 * initialisation, by calling loadAlignment or loadFont with one of the PROPERTY_ names. Properties
 * must therefore be set before the class is first used; later changes to them are not seen. A
 * property that is missing or not an integer falls back to the default, and the parse failure is
 * printed to standard output.
 */
package com.zennotec.cp.app.energy.impl;

public class GUIProperties {
    
    
        
    /**
     * Default font sizes passed to loadFont: LARGE for the main actual and total values, NORMAL
     * for the main tariff, STATS for the three statistics values.
     */
    private final static int           FONTSIZELARGE         = 28;
    private final static int           FONTSIZENORMAL        = 18;
    private final static int           FONTSIZESTATS         = 16;
      

    /**
     * Used by loadAlignment when a property is absent or unparsable; since 2 is not matched in
     * alignmentSysToMGUI, this default becomes MGUI alignment 0.
     */
    public final static int            DEFAULT_ALIGNMENT_SYS = 2;
    public final static int            DEFAULT_ALIGNMENT_MGUI= 0; 
    
    public final static String         PROPERTY_STATS_PREV_ALIGNMENT = "bje.energy.statistics.prev.alignment";
    public final static String         PROPERTY_STATS_PREV_FONT      = "bje.energy.statistics.prev.fontsize";
    public final static String         PROPERTY_STATS_SET_ALIGNMENT  = "bje.energy.statistics.set.alignment"; 
    public final static String         PROPERTY_STATS_SET_FONT       = "bje.energy.statistics.set.fontsize";     
    public final static String         PROPERTY_STATS_ACTUAL_ALIGNMENT  = "bje.energy.statistics.actual.alignment";     
    public final static String         PROPERTY_STATS_ACTUAL_FONT       = "bje.energy.statistics.actual.fontsize";
    public final static String         PROPERTY_MAIN_TARIFF_ALIGNMENT  = "bje.energy.main.tariff.alignment"; 
    public final static String         PROPERTY_MAIN_TARIFF_FONT       = "bje.energy.main.tariff.fontsize"; 
    public final static String         PROPERTY_MAIN_ACTUAL_ALIGNMENT  = "bje.energy.main.actual.alignment"; 
    public final static String         PROPERTY_MAIN_ACTUAL_FONT       = "bje.energy.main.actual.fontsize"; 
    public final static String         PROPERTY_MAIN_TOTAL_ALIGNMENT  = "bje.energy.main.total.alignment"; 
    public final static String         PROPERTY_MAIN_TOTAL_FONT       = "bje.energy.main.total.fontsize";
  
    
    /**
     * Maps an alignment value read from the system properties to the
     * corresponding MGUI alignment value.
     * 
     * @param systemValue alignment value from the system properties
     * @return 0 if systemValue is not recognized
     */
    private static int alignmentSysToMGUI(int systemValue) {
        // Only system values 1 and 3 are translated (1 to 2, 3 to 4); any other value, including
        // the default 2 and negatives, yields 0.
        int m_gui;
        switch (systemValue) {
            case 1                 : m_gui = 2;
                break;
            case 3                 : m_gui = 4;
                break;
            default                : m_gui = 0;
                break;
        }
        
        return m_gui;
    }
    
    
    /**
     * Reads an alignment system property and maps it to the MGUI alignment.
     * 
     * @param propName name of the system property
     * @return the MGUI alignment value
     */
    private static int loadAlignment(String propName) {
        String alignmentStr = System.getProperty(propName);
        // The default is kept unless parsing succeeds, so a value such as "abc" logs the error and
        // still returns alignmentSysToMGUI(2), which is 0.
        int alignmentSys = DEFAULT_ALIGNMENT_SYS;

        if(alignmentStr != null) {
            try{
                alignmentSys = Integer.parseInt(alignmentStr);
            }catch(Throwable t) {
                System.out.println("wrong system property '" + propName + "'="  + alignmentStr);
                t.printStackTrace();
            }
        }
        
        return alignmentSysToMGUI(alignmentSys);                
    }
    
    
    /**
     * Reads an integer font size from the named system property, returning DEFAULT when the
     * property is absent or not an integer; a parsed value is returned as-is with no range check,
     * so "0" or "-5" passes through.
     */
    private static int loadFont(String propName, int DEFAULT) {
        String fontStr = System.getProperty(propName);
        int fontSize = DEFAULT;
        if(fontStr != null) {
            try{
                fontSize = Integer.parseInt(fontStr);
            }catch(Throwable t) {
                System.out.println("wrong system property '" + propName + "'="  + fontStr);
                t.printStackTrace();
                
            }
        }
        return fontSize;   
    }
    
    /**
     * These initialisers run in the order written, after the constants they use; each reads its
     * property only once, when the class is loaded.
     */
    public final static int            VALUE_STATS_PREV_ALIGNMENT    = loadAlignment(PROPERTY_STATS_PREV_ALIGNMENT);
    public final static int            VALUE_STATS_PREV_FONT         = loadFont(PROPERTY_STATS_PREV_FONT, FONTSIZESTATS);
    
    public final static int            VALUE_STATS_SET_ALIGNMENT     = loadAlignment(PROPERTY_STATS_SET_ALIGNMENT);
    public final static int            VALUE_STATS_SET_FONT          = loadFont(PROPERTY_STATS_SET_FONT, FONTSIZESTATS);   
    
    public final static int            VALUE_STATS_ACTUAL_ALIGNMENT  = loadAlignment(PROPERTY_STATS_ACTUAL_ALIGNMENT);
    public final static int            VALUE_STATS_ACTUAL_FONT       = loadFont(PROPERTY_STATS_ACTUAL_FONT, FONTSIZESTATS);    
    
    
    public final static int            VALUE_MAIN_TARIFF_ALIGNMENT   = loadAlignment(PROPERTY_MAIN_TARIFF_ALIGNMENT);
    public final static int            VALUE_MAIN_TARIFF_FONT        = loadFont(PROPERTY_MAIN_TARIFF_FONT, FONTSIZENORMAL);
    
    public final static int            VALUE_MAIN_ACTUAL_ALIGNMENT   = loadAlignment(PROPERTY_MAIN_ACTUAL_ALIGNMENT);
    public final static int            VALUE_MAIN_ACTUAL_FONT        = loadFont(PROPERTY_MAIN_ACTUAL_FONT, FONTSIZELARGE);
    
    public final static int            VALUE_MAIN_TOTAL_ALIGNMENT    = loadAlignment(PROPERTY_MAIN_TOTAL_ALIGNMENT);
    public final static int            VALUE_MAIN_TOTAL_FONT         = loadFont(PROPERTY_MAIN_TOTAL_FONT, FONTSIZELARGE);     
    
}
