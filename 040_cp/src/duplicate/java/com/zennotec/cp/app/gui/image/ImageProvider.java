/*
 * Reads skin image tables and gives subclasses the shared parts of an image provider. Each
 * subclass names its types, keys and group, fills its tables in init() by calling loadIniFile(),
 * and then answers getFileLocation() from those tables. The skin name and suffix come from
 * ImageManager, so every provider builds its paths from the same current skin.
 */
package com.zennotec.cp.app.gui.image;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class ImageProvider {

  public abstract String[] getImageTypes();

  public abstract String[] getImageKeys(String imageType);

  public abstract String getFileLocation(String imageKey, String imageType);

  public abstract void init();

  public abstract String getGroup();

  public String getCurrentSkin() {
    return ImageManager.getCurrentSkin();
  }

  public String getSkinSuffix() {
    return ImageManager.getSkinSuffix();
  }

  /**
   * Reads "<imagePath>/files.ini" from the zip and returns a 3-row table: row 0 holds file names,
   * row 1 holds keys and row 2 holds types. It returns null when no such entry exists. The number
   * of columns comes from a "# total N" first line; for N = 3 that gives 4 slots, so at most 4
   * data lines are read. Without that header the table has a single slot, and any slot left unread
   * stays null.
   */
  public static String[][] loadIniFile(String imagePath) throws IOException {

    InputStream iniFile = ImageManager.getZipStream(imagePath + "/files.ini");
    if (iniFile == null) {
      return null;
    }
    BufferedReader reader =
      new BufferedReader(new InputStreamReader(iniFile));
    String line = reader.readLine();
    int totalImages = 0;
    if (null != line && line.startsWith("# total"))
      totalImages = Integer.parseInt(line.substring("# total".length()).trim());
    String[][] images = new String[3][totalImages + 1];
    int i = 0;
    // Comment lines are skipped and not counted. A missing key is left null and only logged, and a
    // missing type becomes "".
    while (null != (line = reader.readLine()) && i <= totalImages) {
      if (line.startsWith("#"))
        continue;
      StringTokenizer tokenizer = new StringTokenizer(line, "\t");
      images[0][i] = tokenizer.nextToken();
      if (tokenizer.hasMoreTokens())
        images[1][i] = tokenizer.nextToken();
      else if (LoggerEx.isDebugOn())
        LoggerEx.debug("SkinImages: missing constant for file " + images[0][i] + " in " + imagePath);
      if (tokenizer.hasMoreTokens())
        images[2][i] = tokenizer.nextToken();
      else
        images[2][i] = "";
      i++;
    }
    return images;
  }

}
