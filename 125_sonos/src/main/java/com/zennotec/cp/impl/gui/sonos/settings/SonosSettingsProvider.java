/*
 * Describes the Sonos node of the settings tree: one root entry and five children (stations,
 * shows, favorites, playlists and IP configuration), with display names resolved through the
 * localizer. When the tree asks for a child's panel, createPanel builds a SonosIPConfigPanel for
 * the IP configuration id and a SonosSettingsPanel for every other id; that panel then picks its
 * item kind from the id. Tree enter, exit and row callbacks do nothing.
 */
package com.zennotec.cp.impl.gui.sonos.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.gui.settings.MultipleEntries;
import com.zennotec.cp.gui.settings.TreeRow;

import org.osgi.framework.BundleContext;

public class SonosSettingsProvider implements MultipleEntries { 

  private static final String ROOT_ID = "SonosSettings";
  
  /**
   * Child ids; SonosSettingsPanel compares these to choose which kind of Sonos item it edits.
   */
  public static final String STATIONS_ID = "StationsSettings";
  public static final String SHOWS_ID = "ShowsSettings";
  public static final String FAVORITES_ID = "FavoritesSettings";
  public static final String PLAYLISTS_ID = "PlaylistsSettings";
  private static final String IP_CONFIGS_ID = "SonosIPConfigs";
  
  private static final String ROOT_DISPLAY_NAME = "SonosSettings.display_name";
  
  /**
   * Localization keys; the four item keys also serve as the list column titles in
   * SonosSettingsPanel.
   */
  public static final String STATIONS_DISPLAY_NAME = "Stations.display_name";
  public static final String SHOWS_DISPLAY_NAME = "Shows.display_name";
  public static final String FAVORITES_DISPLAY_NAME = "Favorites.display_name";
  public static final String PLAYLISTS_DISPLAY_NAME = "Playlists.display_name";
  public static final String IP_CONFIG_DISPLAY_NAME = "SonosIPConfig.display_name";
  
  private ApplicationLocalizer localizer = null;  
  private BundleContext bc = null;  
  private ApplicationService service = null;
  private ApplicationContext ctx = null;
  
  public SonosSettingsProvider(BundleContext bc, ApplicationService service, ApplicationContext appCtx) {
    this.localizer = service.getLocalizer();
    this.bc = bc;
    this.service = service;
    this.ctx = appCtx;
  }
  
  public String[] getRootPath() {
    return new String[] { ROOT_ID };
  }

  public String[] getRootDisplayNames() {
    return new String[] { localizer.getLocalizedProperty(ROOT_DISPLAY_NAME) };
  }

  /**
   * Positions line up with getChildrenDisplayNames, which returns the localized names in the same
   * order.
   */
  public String[] getChildrenIDs() {
    return new String[] { STATIONS_ID, SHOWS_ID, FAVORITES_ID, PLAYLISTS_ID, IP_CONFIGS_ID };
  }

  public String[] getChildrenDisplayNames() {
    return new String[] { localizer.getLocalizedProperty(STATIONS_DISPLAY_NAME),
                          localizer.getLocalizedProperty(SHOWS_DISPLAY_NAME),
                          localizer.getLocalizedProperty(FAVORITES_DISPLAY_NAME),
                          localizer.getLocalizedProperty(PLAYLISTS_DISPLAY_NAME),
                          localizer.getLocalizedProperty(IP_CONFIG_DISPLAY_NAME) };
  }

  public void onTreeEnter() {
  }

  public void onTreeExit() {
  }

  /**
   * Any id other than the IP configuration id yields a SonosSettingsPanel, which treats unknown
   * ids as stations.
   */
  public KComponent createPanel(String childID) {
    if (childID.equals(IP_CONFIGS_ID)) {
      return new SonosIPConfigPanel(bc, service, localizer, ctx);
    }
    return new SonosSettingsPanel(bc, service, localizer, childID, ctx);
  }

  public void setTreeRow(String childID, TreeRow row) {
  }

  /**
   * Panels are not kept here; each one is destroyed when the tree hands it back.
   */
  public void destroyPanel(String childID, KComponent panel) {
    panel.destroy();
  }

}
