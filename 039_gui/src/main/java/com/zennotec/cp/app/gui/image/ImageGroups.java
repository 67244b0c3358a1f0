/*
 * Names for image groups, so callers need not repeat the raw folder strings. ImageManager.getImage
 * looks up a provider by exact string match on the group. A value only resolves if a registered
 * provider reports exactly that group name.
 */
package com.zennotec.cp.app.gui.image;

public interface ImageGroups{
	/**
	 * Most values here are the same literals that ImageManager.initDefaultProviders passes to
	 * SimpleProvider or DisabledImages, so editing one side alone breaks the lookup.
	 */
	String GROUP_STATUS_BAR = "01a_statusbar-CP_SB";
	String GROUP_NAV_BAR = "02_navigationbar-CP_NB";
	String GROUP_CF_CS = "03_control_frame_control_screen";
	String GROUP_FLYOUTS_WM = "04_flyout_watermark-CP_WM";
	String GROUP_SCENES_WM = "07_scene_watermark-CP_WM";
	/**
	 * ImageManager.getImage compares against this literal to log missing "dis" images of certain
	 * keys at debug level instead of as errors.
	 */
	String GROUP_CF_BUTTONS = "09_control-frames-CP_CF_HCF";
	String GROUP_APP_BUTTONS = "10_applicationfunctions-CP_APP";
	String GROUP_LISTS = "11_listicons-CP_LIST";
	String GROUP_CF_SD = "13_state-display-CP_SD2";
	String GROUP_DIALOGS = "14_dialogues-CP-MC_DIA";
	String GROUP_CF_SD_MC = "15_state-display-CP-MC_SD2";
	String GROUP_COMPACT = "16_compact-watermark-CP_WM_COMPACT";
	String GROUP_MIELE_WM = "19_miele_watermark_CP_HCF";
	String GROUP_MIELE_INFO = "20_miele_metainfo_CP";
	String GROUP_FLOORPLAN_SD = "21_state-display-floorplan-CP_SDF";
	String GROUP_MULTIMEDIA = "22_multimedia-info-CP-MC";
	String GROUP_SCREENSAVER_23 = "23_screensaver_CP";
	String GROUP_DES = "24_des_CP";
	String GROUP_PEAK = "CP-MC_peak";
	String GROUP_PROGRESS_BAR = "CP-MC_progressbar_multimedia";
	String GROUP_PIN = "CP_APP_PIN";
	String GROUP_SLIDER = "CP_CF_APP_slider";
	String GROUP_CF_BITMAP = "CP_CF";
	String GROUP_CF_BUBBLES = "CP_CF_bubbles";
	String GROUP_CF_GRAPHIC = "CP_CF_graphic";
	String GROUP_CHECKBOX = "CP_LIST_checkbox";
	String GROUP_RADIOBUTTON = "CP_LIST_radiobutton";
	String GROUP_SCROLL_BAR = "CP_LIST_scrollbar";
	String GROUP_SELECT_BOX = "CP_LIST_selectbox";
	String GROUP_NAV_BAR_BG = "CP_NB";
	String GROUP_SCREENSAVER = "CP_screensaver";

}
