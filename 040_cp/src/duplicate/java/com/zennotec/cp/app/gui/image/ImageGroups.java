/*
 * Holds the names of the image groups in a skin as string constants. ImageManager registers one
 * provider per group in its lookup table, keyed by these strings. Providers such as CFButtonImages
 * and DisabledImages add the skin suffix to a group name to get that group's top folder in the
 * skin zip. For example, GROUP_CF_BUTTONS with the suffix _BK gives
 * 09_control-frames-CP_CF_HCF_BK.
 */
package com.zennotec.cp.app.gui.image;

/** Public class providing constants for various images groups. */
public interface ImageGroups {
	public static final String GROUP_STATUS_BAR = "01a_statusbar-CP_SB"; //$NON-NLS-1$

	public static final String GROUP_NAV_BAR = "02_navigationbar-CP_NB"; //$NON-NLS-1$

	public static final String GROUP_FLYOUTS_WM = "04_flyout_watermark-CP_WM"; //$NON-NLS-1$
    
	public static final String GROUP_SCENES_WM = "07_scene_watermark-CP_WM"; //$NON-NLS-1$
    
	/**
	 * Besides being a folder prefix, this group is checked by ImageManager.getImage, which logs a
	 * missing disabled big RTC image at debug level instead of as an error.
	 */
	public static final String GROUP_CF_BUTTONS = "09_control-frames-CP_CF_HCF"; //$NON-NLS-1$
    
	/**
	 * Registered through DisabledImages with the sub folder CP_APP, so its images come from the
	 * CP_APP_def and CP_APP_dis folders under the group folder.
	 */
	public static final String GROUP_APP_BUTTONS = "10_applicationfunctions-CP_APP"; //$NON-NLS-1$
    
	public static final String GROUP_LISTS = "11_listicons-CP_LIST"; //$NON-NLS-1$
    
	public static final String GROUP_CF_SD ="13_state-display-CP_SD2"; //$NON-NLS-1$
    
	public static final String GROUP_DIALOGS = "14_dialogues-CP-MC_DIA"; //$NON-NLS-1$
    
	public static final String GROUP_CF_SD_MC = "15_state-display-CP-MC_SD2"; //$NON-NLS-1$
    
	public static final String GROUP_COMPACT = "16_compact-watermark-CP_WM_COMPACT"; //$NON-NLS-1$
    
	public static final String GROUP_MIELE_WM = "19_miele_watermark_CP_HCF"; //$NON-NLS-1$
    
	public static final String GROUP_MIELE_INFO = "20_miele_metainfo_CP"; //$NON-NLS-1$
    
	public static final String GROUP_FLOORPLAN_SD = "21_state-display-floorplan-CP_SDF"; //$NON-NLS-1$
	
	public static final String GROUP_MULTIMEDIA = "22_multimedia-info-CP-MC"; //$NON-NLS-1$
	
	public static final String GROUP_SCREENSAVER_23 = "23_screensaver_CP";//$NON-NLS-1$
  
	public static final String GROUP_DES = "24_des_CP";//$NON-NLS-1$
    
	public static final String GROUP_PEAK = "CP-MC_peak"; //$NON-NLS-1$
    
	public static final String GROUP_PROGRESS_BAR = "CP-MC_progressbar_multimedia"; //$NON-NLS-1$
    
	public static final String GROUP_PIN = "CP_APP_PIN"; //$NON-NLS-1$
    
	public static final String GROUP_SLIDER = "CP_CF_APP_slider"; //$NON-NLS-1$
    
	public static final String GROUP_CF_BITMAP = "CP_CF"; //$NON-NLS-1$
    
	public static final String GROUP_CF_BUBBLES = "CP_CF_bubbles"; //$NON-NLS-1$
	/**
	 * ImageManager looks in this group's skin folder for a 360-degree wind rose image, and the
	 * result sets KValueDisplay.IMAGES_90_DEGREE.
	 */
	public static final String GROUP_CF_GRAPHIC = "CP_CF_graphic"; //$NON-NLS-1$
    
	/**
	 * The checkbox and radio button groups use DisabledImages with no sub folder, so both of their
	 * states come from one ini file and are told apart by its type column.
	 */
	public static final String GROUP_CHECKBOX = "CP_LIST_checkbox"; //$NON-NLS-1$
    
	public static final String GROUP_RADIOBUTTON = "CP_LIST_radiobutton"; //$NON-NLS-1$
    
	public static final String GROUP_SCROLL_BAR = "CP_LIST_scrollbar"; //$NON-NLS-1$
    
	public static final String GROUP_SELECT_BOX = "CP_LIST_selectbox"; //$NON-NLS-1$
    
	public static final String GROUP_NAV_BAR_BG = "CP_NB"; //$NON-NLS-1$
    
	public static final String GROUP_SCREENSAVER = "CP_screensaver"; //$NON-NLS-1$
}
