/*
 * Serves images of one group from a single files.ini, whose third column holds each row's type
 * suffix.
 */
package com.zennotec.cp.app.gui.image;

import java.io.IOException;

public class SimpleProvider extends ImageProvider implements ImageGroups, ImageTypes {
  String[][] def;

  private String group;

  public SimpleProvider(String group) {
    this.group = group;
  }

  public String getFileLocation(String imageKey, String imageType) {
    String[] files = def[0], keys = def[1], types = def[2];
    // A type such as "act" becomes "_act" to match the third column. An empty type matches only
    // rows that have no third column, which loadIniFile stores as "".
    if (imageType.length() > 0) {
      imageType = "_" + imageType;
    }
    for (int i = 0; i < keys.length; i++) {
      if (imageKey.equals(keys[i]) && imageType.equals(types[i])) {
        String file = files[i];
        // Files sit directly in the group folder, with no per-type subfolder.
        String folder = group + this.getSkinSuffix();
        return folder + "/" + file;
      }
    }
    return null;
  }

  public String getGroup() {
    return group;
  }

  public String[] getImageKeys(String imageType) {
    return def[1];
  }

  public String[] getImageFiles(String imageType) {
    return def[0];
  }

  public String[] getImageTypes() {
    return new String[] { TYPE_DEFAULT };
  }

  public void init() {
    try {
      // The group is supplied by the caller, so the files.ini lookup depends entirely on it.
      def = ImageProvider.loadIniFile(group + this.getSkinSuffix());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
