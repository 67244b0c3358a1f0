/*
 * Serves list icon paths for the header, default and disabled variants, each loaded from its own
 * files.ini in init(). A key's column index in the key row also indexes the file row.
 */
package com.zennotec.cp.app.gui.image;

import java.io.IOException;

public class ListImages extends ImageProvider implements ImageGroups, ImageTypes {
  String[][] def;
  String[][] dis;
  String[][] header;

  public String getFileLocation(String imageKey, String imageType) {
    String[] keys = getImageKeys(imageType);
    for (int i = 0; i < keys.length; i++) {
      if (imageKey.equals(keys[i])) {
        String file = getImageFiles(imageType)[i];
        String folder = getGroup() + this.getSkinSuffix() + "/" + "CP_LIST_" + imageType + this.getSkinSuffix();
        return folder + "/" + file;
      }
    }
    return null;
  }

  public String getGroup() {
    return "11_listicons-CP_LIST";
  }

  public String[] getImageKeys(String imageType) {
    // Any type other than dis or header falls back to the default table.
    if (imageType.equals(TYPE_DEFAULT))
      return def[1];
    if (imageType.equals(TYPE_DISABLED))
      return dis[1];
    if (imageType.equals(TYPE_HEADER))
      return header[1];
    return def[1];
  }

  public String[] getImageFiles(String imageType) {
    if (imageType.equals(TYPE_DEFAULT))
      return def[0];
    if (imageType.equals(TYPE_DISABLED))
      return dis[0];
    if (imageType.equals(TYPE_HEADER))
      return header[0];
    return def[0];
  }

  public String[] getImageTypes() {
    return new String[] { TYPE_HEADER, TYPE_DEFAULT, TYPE_DISABLED };
  }

  public void init() {
    try {
      // Each field stays null if its files.ini is absent. After an IOException, only the fields
      // read before it are set.
      def = ImageProvider.loadIniFile(this.getGroup() + this.getSkinSuffix() + "/" + "CP_LIST_" + TYPE_DEFAULT + this.getSkinSuffix());
      dis = ImageProvider.loadIniFile(this.getGroup() + this.getSkinSuffix() + "/" + "CP_LIST_" + TYPE_DISABLED + this.getSkinSuffix());
      header = ImageProvider.loadIniFile(this.getGroup() + this.getSkinSuffix() + "/" + "CP_LIST_" + TYPE_HEADER + this.getSkinSuffix());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
