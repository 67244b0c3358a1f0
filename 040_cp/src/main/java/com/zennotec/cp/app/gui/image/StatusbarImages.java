/*
 * Serves status bar icon paths for the 20 and 44 sizes, with a disabled variant of 44. The type
 * constants double as subfolder names under "01a_statusbar-CP_SB<suffix>". Each subfolder's
 * files.ini is loaded in init(), and getFileLocation() maps a key to the file at the same index.
 * Unknown types raise IllegalArgumentException instead of returning null.
 */
package com.zennotec.cp.app.gui.image;

import java.io.IOException;

public class StatusbarImages extends ImageProvider implements ImageGroups, ImageTypes {
  String[][] small;
  String[][] big;
  String[][] big_dis;

  public String getFileLocation(String imageKey, String imageType) {
    String[] keys = getImageKeys(imageType);
    for (int i = 0; i < keys.length; i++) {
      if (imageKey.equals(keys[i])) {
        String file = getImageFiles(imageType)[i];
        String folder = "01a_statusbar-CP_SB" + this.getSkinSuffix() + "/" + imageType + this.getSkinSuffix();
        return folder + "/" + file;
      }
    }
    // A key that is not found is reported on standard output and then yields null.
    System.out.println("missing statusbar image " + imageKey + " of type " + imageType);
    return null;
  }

  public String getGroup() {
    return "01a_statusbar-CP_SB";
  }

  public String[] getImageKeys(String imageType) {
    if (imageType.equals(TYPE_SB_20)) {
      return small[1];
    }
    if (imageType.equals(TYPE_SB_44)) {
      return big[1];
    }
    if (imageType.equals(TYPE_SB_44_DISABLED)) {
      return big_dis[1];
    }
    // Unsupported types fail fast here, before getFileLocation() ever reads keys.length.
    throw new IllegalArgumentException("Statusbar doesnot support images of type: " + imageType);
  }

  public String[] getImageFiles(String imageType) {
    if (imageType.equals(TYPE_SB_20)) {
      return small[0];
    }
    if (imageType.equals(TYPE_SB_44)) {
      return big[0];
    }
    if (imageType.equals(TYPE_SB_44_DISABLED)) {
      return big_dis[0];
    }
    throw new IllegalArgumentException("Statusbar doesnot support images of type: " + imageType);
  }

  public String[] getImageTypes() {
    return new String[] { TYPE_SB_20, TYPE_SB_44, TYPE_SB_44_DISABLED };
  }

  public void init() {
    try {
      // Each table stays null if its files.ini is absent, and an IOException leaves the later
      // tables unset.
      small = ImageProvider.loadIniFile("01a_statusbar-CP_SB" + this.getSkinSuffix() + "/" + TYPE_SB_20 + this.getSkinSuffix());
      big = ImageProvider.loadIniFile("01a_statusbar-CP_SB" + this.getSkinSuffix() + "/" + TYPE_SB_44 + this.getSkinSuffix());
      big_dis = ImageProvider.loadIniFile("01a_statusbar-CP_SB" + this.getSkinSuffix() + "/" + TYPE_SB_44_DISABLED + this.getSkinSuffix());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
