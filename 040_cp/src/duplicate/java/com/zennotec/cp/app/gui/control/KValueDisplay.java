/*
 * Draws a value as a rotated picture: either a wind rose turned through 0 to 360 degrees or a
 * gauge needle turned through 0 to 180. The picture sits between the top and bottom panels
 * inherited from the text display. setType chooses the kind, loads the base images and resets the
 * value range, so it must come before setRange and setValue. setValue maps the value linearly to
 * whole degrees, and setAngleDegrees swaps in an image loaded for that angle in 3 degree steps,
 * placed at a fixed spot for gauges. With IMAGES_90_DEGREE on, only images up to 90 degrees are
 * read, and the others are built as mirrored copies that this class later disposes.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.ImageLoader;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.layout.BorderLayout;

/**
 * KControlFrameGUI with value display
 */
public class KValueDisplay extends KTextDisplay {

  // various types
  public static final int TYPE_WINDROSE = 0;
  public static final int TYPE_GAUGE = 1;

  public static final int DISPLAY_WINDROSE_MIN = 0;
  public static final int DISPLAY_WINDROSE_MAX = 360;

  public static final int DISPLAY_GAUGE_MIN = 0;
  public static final int DISPLAY_GAUGE_MAX = 180;

  protected Point [] locations;

  /**
   * Boolean.getBoolean gives true only when the system property holds "true". The flag decides
   * both whether images are mirrored copies and whether old icons get disposed.
   */
  public static boolean IMAGES_90_DEGREE = Boolean.getBoolean("bje.cp.images.rotated.90");

  protected KPanel valuePanel;
  protected KLabel value;
  protected Image windrose;
  protected Image gaugeBackground;
  protected Image gaugeArrow;

  public static int multiplier = 2;

  protected int displayType = TYPE_WINDROSE;
  protected double minValue;
  protected double maxValue;

  /**
   * Angle last applied; setAngleDegrees skips reloading when asked for this angle again.
   */
  private int displayedAngle = -1;
  private int background;

  public KValueDisplay(int numCols, int numLabs) {
    super(numCols, numLabs);

    // Drops what the parent constructors added and switches to absolute bounds: top panel at y 2
    // to 25, value panel 26 to 106, bottom panel 107 to 156, matching the 191 by 156 minimum size.
    removeAll();
    setLayout(null);

    setMinimumSize(191,156);

    topPanel1.setBounds(0,2,191,23);

    valuePanel = new KPanel(new BorderLayout());
    value = new KLabel();
    value.setOpaque(false);
    value.setSize(191,80);
    valuePanel.add(value,"Center");
    valuePanel.setBounds(0,26,191,80);

    bottomPanel.setBounds(0,107,191,49);

    add(topPanel1);
    add(valuePanel);
    add(bottomPanel);
  }

  /**
   * Set display type. One of TYPE_WINDROSE or TYPE_GAUGE
   */
  public void setType(int type) {
    if (type != TYPE_GAUGE && type != TYPE_WINDROSE) {
      throw new IllegalArgumentException("Type should be one of TYPE_GAUGE or TYPE_WINDROSE!");
    }
    this.displayType = type;
    if (displayType == TYPE_WINDROSE) {
      windrose = ImageManager.getImage("CP_CF_graphic", "CP_CF_windrose");
      minValue = DISPLAY_WINDROSE_MIN;
      maxValue = DISPLAY_WINDROSE_MAX;
      // Pixel (0,0) of the base image; a value of -1 is rejected with IllegalStateException.
      background = getMainColor(windrose);
      if (background == -1) {
        throw new IllegalStateException("Wrong image");
      }
    }
    else { // TYPE_GAUGE
      gaugeBackground = ImageManager.getImage("CP_CF_graphic", "CP_CF_gauge-bg");
      gaugeArrow = ImageManager.getImage("CP_CF_graphic", "CP_CF_gauge-arrow");
      value.setBackgroundImage(gaugeBackground);
      value.setBackgroundImageDrawStyle(3);

      minValue = DISPLAY_GAUGE_MIN;
      maxValue = DISPLAY_GAUGE_MAX;
      background = getMainColor(gaugeArrow);
      if (background == -1) {
        throw new IllegalStateException("Wrong image");
      }

      // Only the gauge builds the location table, so gauge angles cannot be positioned before this
      // call.
      initLocations();
    }
  }

  private void initLocations() {
    // Holds 61 icon positions, one per 3 degree step from 0 to 180: index n serves angles rounded
    // to 3n.
    locations = new Point[] {
        Point.getPoint(40,47),
        Point.getPoint(40,46),
        Point.getPoint(40,45),
        Point.getPoint(40,44),
        Point.getPoint(40,43),
        Point.getPoint(40,42),
        Point.getPoint(40,41),
        Point.getPoint(40,40),
        Point.getPoint(40,39),
        Point.getPoint(40,37),
        Point.getPoint(41,36),
        Point.getPoint(41,34),
        Point.getPoint(42,32),
        Point.getPoint(43,31),
        Point.getPoint(44,30),
        Point.getPoint(45,29),
        Point.getPoint(46,28),
        Point.getPoint(47,27),
        Point.getPoint(48,26),
        Point.getPoint(49,25),
        Point.getPoint(50,24),
        Point.getPoint(51,24),
        Point.getPoint(52,23),
        Point.getPoint(53,22),
        Point.getPoint(55,22),
        Point.getPoint(56,21),
        Point.getPoint(58,20),
        Point.getPoint(60,20),
        Point.getPoint(62,20),
        Point.getPoint(64,20),
        Point.getPoint(65,20),
        Point.getPoint(66,20),
        Point.getPoint(68,20),
        Point.getPoint(70,20),
        Point.getPoint(72,20),
        Point.getPoint(74,21),
        Point.getPoint(75,22),
        Point.getPoint(77,22),
        Point.getPoint(78,23),
        Point.getPoint(79,24),
        Point.getPoint(80,24),
        Point.getPoint(81,25),
        Point.getPoint(82,26),
        Point.getPoint(83,27),
        Point.getPoint(84,28),
        Point.getPoint(85,29),
        Point.getPoint(86,30),
        Point.getPoint(87,31),
        Point.getPoint(88,32),
        Point.getPoint(89,34),
        Point.getPoint(89,36),
        Point.getPoint(90,37),
        Point.getPoint(90,39),
        Point.getPoint(90,40),
        Point.getPoint(90,41),
        Point.getPoint(90,42),
        Point.getPoint(90,43),
        Point.getPoint(90,44),
        Point.getPoint(90,45),
        Point.getPoint(90,46),
        Point.getPoint(90,47)
    };
  }

  /**
   * Wraps into 0..359 by whole turns, e.g. 725 becomes 5 and -30 becomes 330.
   */
  private int normalizeAngle(int angle) {
    int result = angle;
    while (result >= 360) {
      result -= 360;
    }
    while (result < 0) {
      result += 360;
    }
    return result;
  }

  /**
   * Load image file with needed angle
   */
  private Image getImage(int angle) {
    // Builds the file name from the skin suffix, a folder per type and the angle, zero-padded
    // below 10 (6 gives "06"). Before that the angle is normalized and rounded to a multiple of 3:
    // a remainder of 2 rounds up, so 47 gives 48, while 46 gives 45.
    boolean horizontal = false;
    boolean vertical = false;

    // normalize range:
    angle = normalizeAngle(angle);

    // With mirroring, the angle is folded into 0..90 and flags pick the flip. For example, 120
    // becomes 60 with rows reversed for the wind rose or columns reversed for the gauge, and 200
    // becomes 20 with both. 300 becomes 60 with the single flip opposite to the 90-180 case.
    if (IMAGES_90_DEGREE) { // only 0-90 degree images exist, the rest is
                            // obtained by mirroring them
      if (angle <= 90) {
        horizontal = false;
        vertical = false;
      }
      else if (angle <= 180) { // 90-180
        if (displayType == TYPE_WINDROSE) {
          horizontal = true;
          vertical = false;
        }
        else {
          horizontal = false;
          vertical = true;
        }
        angle = 180 - angle;
      }
      else if (angle <= 270) { // 180-270
        horizontal = true;
        vertical = true;
        angle = angle - 180;
      }
      else { // 270-360
        if (displayType == TYPE_WINDROSE) {
          horizontal = false;
          vertical = true;
        }
        else {
          horizontal = true;
          vertical = false;
        }
        angle = 360 - angle;
      }
    }

    // round the angle to a 3 degree step
    angle = (angle % 3) == 2 ? angle + 1 : (angle / 3) * 3;

    // load image for the angle
    Image image =
      ImageLoader.getZipImage(
          "CP_CF_graphic"  + ImageManager.getSkinSuffix() +
          (displayType == TYPE_WINDROSE ? "/wind-rotate/CP_CF_windrose_" : "/gauge-rotate/CP_CF_gauge-arrow_") +
          (angle < 10 ? "0"  : "") + angle +
          ImageManager.getSkinSuffix() +
          ".png");
    // Only mirrored images are new objects; without mirroring, the loader's image is returned as
    // is.
    if (IMAGES_90_DEGREE) { // mirror the loaded image as needed
      return getReversedImage(image, horizontal, vertical);
    }
    else {
      return image;
    }
  }

  /**
   * Copies pixels into a new image of the same size. Horizontal reverses the row order, vertical
   * reverses each row, both together turn the picture half a turn, and neither makes a plain copy.
   * A null image passes through as null.
   */
  private Image getReversedImage(Image image, boolean horizontal, boolean vertical) {
    if (image == null) { // the image may be missing
      return null;
    }
    Image result = Env.getShared().createImage(image.getWidth(),image.getHeight());

    int oldImgData[] = image.getImageData();
    int newImgData[] = result.getImageData();

    int i = 0,j = 0,width = image.getWidth(), height = image.getHeight();

    if (horizontal && vertical) {
      for (j = 0;j < height;j++) {
        for (i = 0;i < width;i++) {
          // In row-major data, pixel (i,j) takes the value from (width-1-i, height-1-j).
          newImgData[j * width + i] = oldImgData[(height-j-1) * width + width - i - 1];
        }
      }
    }
    else if (horizontal) {
      for (j = 0;j < height;j++) {
        for (i = 0;i < width;i++) {
          newImgData[j * width + i] = oldImgData[(height-j-1) * width + i];
        }
      }
    }
    else if (vertical) {
      for (j = 0;j < height;j++) {
        for (i = 0;i < width;i++) {
          newImgData[j * width + i] = oldImgData[j * width + width - i - 1];
        }
      }
    }
    else {
      for (j = 0;j < height;j++) {
        for (i = 0;i < width;i++) {
          newImgData[j * width + i] = oldImgData[j * width + i];
        }
      }
    }

    result.setImageData(newImgData, 32);
    return result;
  }

  private Point getImageCorrectLocation(int angle) {
    // must use the same 3 degree step as getImage()
    angle = (angle % 3) == 2 ? (angle + 1) / 3 : angle / 3;
    return locations[angle];
  }

  /**
   * Get image's color of pixel (0,0) - it is regarded as main color of
   * this image
   */
  private int getMainColor(Image image) {
    // A null image would throw NullPointerException here; setType passes freshly loaded images.
    int imgData[] = image.getImageData();
    return imgData[0];
  }

  public void dispose() {
    super.dispose();
    // Icons are created by this class only in mirroring mode, so only then are they disposed;
    // loader images are left alone.
    if (IMAGES_90_DEGREE && value != null) {
      Image oldIcon = value.getIcon();
      if (oldIcon != null) {
        oldIcon.dispose();
      }
      value.dispose();
    }
    gaugeArrow = null;
    gaugeBackground = null;
    windrose = null;
    topPanel1 = null;
    valuePanel = null;
    bottomPanel = null;
    value = null;
    locations = null;
  }

  public int getType() {
    return displayType;
  }

  public void setValue(double value) {
    if (displayType == TYPE_WINDROSE) {
      // Linear map from the current range onto 0..360; with setRange(0,100), 50 gives 180 and 25
      // gives 90.
      int degreesAngle = (int) Math.round(DISPLAY_WINDROSE_MIN +
        (value - minValue) * (DISPLAY_WINDROSE_MAX-DISPLAY_WINDROSE_MIN) /
        (maxValue-minValue));
      setAngleDegrees(degreesAngle);
    }
    else if (displayType == TYPE_GAUGE) {
      // Same map onto 0..180; with the default gauge range the value passes through unchanged, and
      // with setRange(0,100), 25 gives 45.
      int degreesAngle = (int) Math.round(DISPLAY_GAUGE_MIN +
          (value - minValue) * (DISPLAY_GAUGE_MAX-DISPLAY_GAUGE_MIN) /
          (maxValue-minValue));
      setAngleDegrees(degreesAngle);
    }
  }

  private void setAngleDegrees(int degreesAngle) {
    if (degreesAngle == displayedAngle) {
      // image is set already
      return;
    }
    Image image = null;
    // Any failure in loading or positioning is swallowed. In mirroring mode the loaded image is
    // then disposed; otherwise a loaded image is still shown.
    try {
      image = getImage(degreesAngle);
      if (displayType == TYPE_GAUGE) {
        Point location = getImageCorrectLocation(degreesAngle);
        value.setIconPosition(location.x, location.y);
      }
    } catch (Throwable t) {
      if (IMAGES_90_DEGREE && image != null) {
        image.dispose();
        image = null;
      }
    }
    if (image != null) {
      setValueIcon(image);
    }

    // Recorded even when no image was set, so a failed angle is not retried until a different
    // angle has been shown in between.
    displayedAngle = degreesAngle;
  }

  /**
   * Not checked, and setType overwrites these values, so call this after setType.
   */
  public void setRange(double min, double max) {
    this.minValue = min;
    this.maxValue = max;
  }

  /**
   * Swaps the icon and, in mirroring mode, disposes the previous copy even if setIcon throws.
   */
  private void setValueIcon(Image newIcon) {
    Image oldIcon = null;
    try {
      oldIcon = value.getIcon();
      value.setIcon(newIcon);
    }
    finally {
      if (IMAGES_90_DEGREE && oldIcon != null) {
        oldIcon.dispose();
      }
    }
  }

  // KActions
  public void longPressed(KAction action) {
    // not used, this type shouldn't have buttons
  }

  public void released(KAction action) {
    // not used, this type shouldn't have buttons
  }

  public void shortPressed(KAction action) {
    // not used, this type shouldn't have buttons
  }

  public String toString() {
    return
      super.toString() +
      ", type: " + (displayType == TYPE_WINDROSE ? "windrose" : "gauge") +
      ", angle:" + displayedAngle;
  }

}
