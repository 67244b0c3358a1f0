/*
 * Serves navigation bar image paths for the pin, active, default and disabled states. init() fills
 * one table per state from "02_navigationbar-CP_NB<suffix>/CP_NB_<type><suffix>/files.ini".
 * getFileLocation() finds the key in that state's key row and returns the file at the same index,
 * under the same folder. init() must run before any lookup, because until then the tables are
 * null.
 */
package com.zennotec.cp.app.gui.image;

import java.io.IOException;

public class NavbarImages extends ImageProvider implements ImageGroups, ImageTypes {
  String[][] def;
  String[][] act;
  String[][] dis;
  String[][] pin;

  public String getFileLocation(String imageKey, String imageType) {
    // Unknown types give null here, so callers must pass one of the four types that
    // getImageTypes() returns.
    String[] keys = getImageKeys(imageType);
    for (int i = 0; i < keys.length; i++) {
      if (imageKey.equals(keys[i])) {
        String file = getImageFiles(imageType)[i];
        // The folder is built with the same literal that getGroup() returns, so it matches the
        // paths init() reads from.
        String folder = "02_navigationbar-CP_NB" + this.getSkinSuffix() + "/" + "CP_NB_" + imageType + this.getSkinSuffix();
        return folder + "/" + file;
      }
    }
    return null;
  }

  public String getGroup() {
    return "02_navigationbar-CP_NB";
  }

  public String[] getImageKeys(String imageType) {
    if (imageType.equals(TYPE_DEFAULT)) {
      return def[1];
    }
    if (imageType.equals(TYPE_ACTIVE)) {
      return act[1];
    }
    if (imageType.equals(TYPE_DISABLED)) {
      return dis[1];
    }
    if (imageType.equals(TYPE_PIN)) {
      return pin[1];
    }
    // This method returns null, and does not fall back, for any type it does not support.
    return null;
  }

  public String[] getImageFiles(String imageType) {
    if (imageType.equals(TYPE_DEFAULT)) {
      return def[0];
    }
    if (imageType.equals(TYPE_ACTIVE)) {
      return act[0];
    }
    if (imageType.equals(TYPE_DISABLED)) {
      return dis[0];
    }
    if (imageType.equals(TYPE_PIN)) {
      return pin[0];
    }
    return null;
  }

  public String[] getImageTypes() {
    return new String[] { TYPE_PIN, TYPE_ACTIVE, TYPE_DEFAULT, TYPE_DISABLED };
  }

  public void init() {
    try {
      // A table stays null when its files.ini is absent, and an IOException leaves the later
      // tables unset.
      def = ImageProvider.loadIniFile("02_navigationbar-CP_NB" + this.getSkinSuffix() + "/" + "CP_NB_" + TYPE_DEFAULT + this.getSkinSuffix());
      act = ImageProvider.loadIniFile("02_navigationbar-CP_NB" + this.getSkinSuffix() + "/" + "CP_NB_" + TYPE_ACTIVE + this.getSkinSuffix());
      dis = ImageProvider.loadIniFile("02_navigationbar-CP_NB" + this.getSkinSuffix() + "/" + "CP_NB_" + TYPE_DISABLED + this.getSkinSuffix());
      pin = ImageProvider.loadIniFile("02_navigationbar-CP_NB" + this.getSkinSuffix() + "/" + "CP_NB_" + TYPE_PIN + this.getSkinSuffix());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
