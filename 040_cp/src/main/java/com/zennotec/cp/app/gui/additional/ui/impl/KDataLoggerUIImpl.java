package com.zennotec.cp.app.gui.additional.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KDataLogger;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.PanelUIImpl;

import java.util.Date;

/**
 * User interface for KDataLogger component.
 *
 */
public class KDataLoggerUIImpl extends PanelUIImpl implements KSections, KFonts, KColors {
    /** Boolean property which enables anti-aliasing for datalogger.                                                                   */
    public final static boolean USE_ANTI_ALIASING = Boolean.getBoolean("bje.cp.logger.aliasing");

    /** Boolean property that enables printing debug info for datalogger.                                                                                 */
    private final static boolean DEBUG_GRAPHIC = Boolean.getBoolean("cp.logger.debug");

    // common
    protected KDataLogger logger;
    protected Color background;
    protected Color axisLine;
    protected Color lineGrid;
    protected Color lineCurve;

    protected Image backgroundImage;
    protected Image graphicsImage;
    protected Dimension graphicsSize = Dimension.getDimension(461, 211);
    protected Point graphicsLoc = Point.getPoint(63, 52);
    protected Color transparent = new Color(0, 0, 0, 0);

    protected String[] result = new String[4];
    
    protected int[] xValues = new int[461];
    protected int[] reverseXValues = new int[461];
    /**
     * These are the x positions of the three newest samples in left-to-right mode: 458, 457 and
     * 456. They match xValues[0..2].
     */
    int[] xPoints = new int[]{graphicsSize.width - 2 - 1, graphicsSize.width - 2 - 2, graphicsSize.width - 2 -
        3};
    /**
     * The right-to-left counterparts of xPoints match reverseXValues[0..2].
     */
    int[] rxPoints = new int[]{2, 3, 4};
    /**
     * The y points start at the image height, and fillNewGraphicsImage subtracts each value from
     * that. They must be reset to the height after every use.
     */
    int[] yPoints = new int[]{graphicsSize.height, graphicsSize.height, graphicsSize.height};

    protected boolean shouldRepaintFull = true;
    protected boolean isRTL = false;     

    
	/**
	* Returns new user interface implementation for the given component.
	* 
	* component -  the PComponent for which a user interface implementation
	* 				should be created.
	*/
    
    public static ComponentUI createUI(PComponent component) {
    	return new KDataLoggerUIImpl();
    }
    
	/**
	 * This method is called to initialize the given component.
	 * It should be used to initialize all necessary state for the
	 * component. Usually it is called when the component
	 * is added to UI hierarchy tree.
	 * 
	 * component -  the PComponent that will be initialize.
	 */
    
    public void installUI(PComponent component) {
      super.installUI(component);
      installDefaults(component);
    }    
    
	/**
	 * The method is called to uninitialize the given component.
	 * It should be used to remove any initialization made in the 
	 * installUI method.
	 * 
	 * component - the component for which will be called the
	 * uninstallUI method.
	 */    

    public void uninstallUI(PComponent component) {
      super.uninstallUI(component);
      uninstallDefaults(component);
    }
    
    protected void installDefaults(PComponent comp) {
      background = LookAndFeel.getLFColor("DataLogger", "Background");
      axisLine = LookAndFeel.getLFColor("DataLogger", "Axis Line Color");
      lineGrid = LookAndFeel.getLFColor("DataLogger", "Line Grid Color");
      lineCurve = LookAndFeel.getLFColor("DataLogger", "Curve Color 1");

      comp.setBackground(background);
      comp.setBorder(new LineBorder(lineGrid));

      // Transparent keeps the background's RGB with zero alpha, so blended anti-aliased pixels
      // fade toward the background color and not toward black.
      transparent = new Color(
              background.getRed(),
              background.getGreen(),
              background.getBlue(),
              0);

      logger = (KDataLogger)comp;

      for (int i=0; i<461; i++) {
          // In left-to-right mode sample i is placed at x = 458 - i, so the newest sample, index
          // 0, sits just left of the right-hand axis: for example i = 0 gives 458 and i = 460
          // gives -2. In right-to-left mode reverseXValues gives x = i + 2, just right of the left
          // axis.
          xValues[i] = 461 - i - 3;
          reverseXValues[i] = i + 2;
      }
    }
    
    protected void uninstallDefaults(PComponent comp) {
      logger = null;
      graphicsSize = null;
      graphicsLoc  = null;
    }
	/**
	* This method do the actual painting of the component. It is used
	* in display composition.
	*
    * @param comp The PComponent that should be displayed.
    * @param g The <code>Graphics</code> that is used for painting.
    */
 
    public void paint(Graphics g, PComponent comp) {

      try {
        Object lock = logger.getPaintLock();

        // All image updates and drawing happen under the logger's paint lock, so the sample array
        // is not changed in the middle of a paint.
        synchronized (lock) {
          super.paint(g, comp);

          // change curve color
          String line = "Curve Color 1";
          // The trailing "1" is stripped and replaced with id + 1. For example, a logger id of 2
          // selects the "Curve Color 3" key.
          line = line.substring(0, line.length()-1);
          line = line + (logger.getId()+1);
          lineCurve = LookAndFeel.getLFColor("DataLogger", line);

          // if should repaint datalogger - in fact it is set to true when value is added  
          boolean needPaint = logger.shouldRepaint();
          boolean fullRepaintProp = false;

          // paint datalogger value in screensaver mode, by checking if the corresponding property is set
          // if so set need paint to true and reset property 
          if (!needPaint && System.getProperty("logger.repaint") != null) {
              System.getProperties().remove("logger.repaint");
              fullRepaintProp = true;
              needPaint = true;
              if (DEBUG_GRAPHIC) {
                  System.out.println("dataloger repaint from screensaver");
              }
          }

          if (needPaint) {
              // if should repaint whole background and dotted lines - set by logger when axis changed, reset, or when direction changed
              shouldRepaintFull = fullRepaintProp || logger.isRangeChanged() || backgroundImage == null ||
                  graphicsImage == null;

              // direction changed since the last paint
              boolean changeDirection = isRTL != logger.isRightToLeft();

              if (changeDirection) {
                  shouldRepaintFull = true;
                  isRTL = logger.isRightToLeft();
              }

              if (shouldRepaintFull) {
                  if (DEBUG_GRAPHIC) {
                      System.out.println("datalogger full repaint" + getClipString(g));
                  }
                  fillBackgroundImage(changeDirection);
                  fillGraphicsImage();
              }
              else {
                  if (DEBUG_GRAPHIC) {
                      System.out.println("datalogger partial repaint" + getClipString(g));
                  }
                  // A partial repaint assumes that graphicsImage already holds the previous frame
                  // shifted by exactly one sample. It is only correct when exactly one value was
                  // added since the last paint.
                  fillNewGraphicsImage();
              }
          }
          else {
              if (DEBUG_GRAPHIC) {
                  System.out.println("datalogger no graph paint");
              }
          }

          if (backgroundImage != null) {
              g.drawImage(backgroundImage, graphicsLoc.x+2, graphicsLoc.y, graphicsSize.width, graphicsSize.height);
          }
          if (graphicsImage != null) {
              // in RTL mode move image 2 pixels
              g.drawImage(graphicsImage, isRTL ? graphicsLoc.x+2 : graphicsLoc.x, graphicsLoc.y-2, graphicsSize.width, graphicsSize.height);
          }
        }
      }
      catch (Throwable t) {
          t.printStackTrace();
      }
    }

    private String getClipString(Graphics g) {
        Rectangle r = g.getClipBounds();
        // The Rectangle class name prefix is cut from toString, which leaves only the coordinates.
        String clipString = ", clip: " + r.toString().substring("com.zalnoren.mgui.gfx.Rectangle".length());
        return clipString + ", date: " + new Date();
    }

    protected void fillBackgroundImage(boolean changeDirection) {
        // The background is rebuilt only on its first creation or when the direction changes. A
        // range change alone reuses the existing grid.
        if (!changeDirection && backgroundImage != null) {
            return;
        }
        // draw background image
        backgroundImage = logger.getBackgroundGraphic();
        Graphics bgImageGraphics = backgroundImage.getGraphics();

        // fill image background
        bgImageGraphics.setColor(background);
        bgImageGraphics.fillRect(0, 0, graphicsSize.width, graphicsSize.height);

        // draw axis lines
        drawAxisLines(bgImageGraphics);

        // draw dotted grid
        try {
            drawDottedMatrix(bgImageGraphics);
        }
        catch (Exception e) {
        }
    }

    /**
     * Draw axis lines on image.
     *
     * @param g
     */
    protected void drawAxisLines(Graphics g) {
        // draw axis lines
        g.setColor(axisLine);
        // draw horizontal
        g.fillRect(0, 209, 461, 2);
        // draw vertical on the left edge in RTL mode, on the right edge otherwise
        if (isRTL) {
          g.fillRect(0, 0, 2, 211);
        }
        else {
          g.fillRect(459, 0, 2, 211);
        }
    }

    /**
     * Draws dotted matrix on image.
     *
     * @param g
     */
    protected void drawDottedMatrix(Graphics g) {
        final int step = 1;

        int x = step;
        int y = step;

        // draw lines as a single polyline
        g.setColor(lineGrid);

        // There are 11 vertical lines, each 40 pixels apart, and 9 horizontal lines, each 22
        // pixels apart. The ends of each line are chained, alternating direction, into one
        // 41-point polyline. Endpoints at -2 and 213, or 463, lie outside the image, so the joins
        // are clipped away.
        int[] xValues = new int[41]; // 11 vertical and 9 horizontal lines, two points each, plus one joining point
        int[] yValues = new int[41];

        if (isRTL) {
          for (int i=0; i<11; i++) {
              // first in incrementing order draw vertical lines, from left to right
              int xX = 41+i*40;
              xValues[2*i] = xX;
              xValues[2*i+1] = xX;
              if (i == 0) {
                  // from top to bottom, paint from out to in
                  yValues[0] = -2; // above view
                  yValues[1] = 213; // below view
              }
              else {
                  // continue from the end of the previous line
                  yValues[2*i] = yValues[2*i-1];
                  // Every other vertical line runs upward: 211 - 213 = -2, and 211 - (-2) = 213,
                  // which makes the polyline zigzag.
                  yValues[2*i+1] = 211-yValues[2*i]; // symetrical position (based on x axis)
              }
          }

          xValues[22] = 463;
          yValues[22] = 213;

          for (int i=0; i<9; i++) {
              // then revert order and draw horizontals
              int yY = 187-i*22;
              yValues[23+2*i] = yY;
              yValues[24+2*i] = yY;
              if (i == 0) {
                  // from right to left
                  xValues[23] = 463; // outside pattern
                  xValues[24] = -2; // outside pattern
              }
              else {
                  xValues[23+2*i] = xValues[22+2*i]; // continue from the end of the previous line
                  xValues[24+2*i] = 461-xValues[23+2*i]; // symetrical position (based on y axis)
              }
          }
        }
        else {
          for (int i=0; i<11; i++) {
              // first in incrementing order draw vertical lines, from right to left
              int xX = 419-i*40;
              xValues[2*i] = xX;
              xValues[2*i+1] = xX;
              if (i == 0) {
                  // from top to bottom, paint from out to in
                  yValues[0] = -2; // above view
                  yValues[1] = 213; // below view
              }
              else {
                  // continue from the end of the previous line
                  yValues[2*i] = yValues[2*i-1];
                  yValues[2*i+1] = 211-yValues[2*i]; // symetrical position (based on x axis)
              }
          }

          xValues[22] = -2;
          yValues[22] = 213;

          for (int i=0; i<9; i++) {
              // then revert order and draw horizontals
              int yY = 187-i*22;
              yValues[23+2*i] = yY;
              yValues[24+2*i] = yY;
              if (i == 0) {
                  // from left to right
                  xValues[23] = -2; // outside pattern
                  xValues[24] = 463; // outside pattern
              }
              else {
                  xValues[23+2*i] = xValues[22+2*i]; // continue from the end of the previous line
                  xValues[24+2*i] = 461-xValues[23+2*i]; // symetrical position (based on y axis)
              }
          }
        }

        g.drawPolyline(xValues, yValues, xValues.length);

        // draw small dots by breaking the grid lines with background color
        g.setColor(background);

        if (isRTL) {
          // break vertical lines on every second column
          for (x = step; x < graphicsSize.width - step; x++) {
              // Background-colored lines are drawn over every even column that is not a 40-pixel
              // grid line, which turns the solid lines into dots.
              if ((x & 1) == 0) {
                  if (x % 40 != 0) {
                      g.drawLine(x + 1, 0, x + 1, 208);
                  }
              }
          }
          // break horizontal lines on every second row
          for (y = step; y < graphicsSize.height - step; y++) {
              if ((y & 1) == 0) {
                  if (y % 22 != 0) {
                      g.drawLine(2, 209 - y, 458, 209 - y);
                  }
              }
          }
          // draw crosslines
          for (x = 20*2; x < graphicsSize.width - step; x+=40) {
              for (y = 11*2; y < graphicsSize.height - step; y+=22) {
                  // The crossing points of the grid are erased to background color. Here 263 - y -
                  // 54 equals 209 - y, which matches the row breaks above.
                  g.drawLine(x+1, 263-y-54, x+1, 263-y-54);
              }
          }
        }
        else {
          // break vertical lines on every second column, from right to left
          for (x = step; x < graphicsSize.width - step; x++) {
              if ((x & 1) == 0) {
                  if (x % 40 != 0) {
                      g.drawLine(459 - x, 0, 459 - x, 208);
                  }
              }
          }
          // break horizontal lines on every second row, from bottom to top
          for (y = step; y < graphicsSize.height - step; y++) {
              if ((y & 1) == 0) {
                  if (y % 22 != 0) {
                      g.drawLine(0, 209 - y, 458, 209 - y);
                  }
              }
          }
          // draw crosslines
          for (x = 20*2; x < graphicsSize.width - step; x+=40) {
              for (y = 11*2; y < graphicsSize.height - step; y+=22) {
                  // 524 - x - 65 equals 459 - x, which mirrors the right-to-left crosslines
                  // against the right axis.
                  g.drawLine(524 - x -65, 263-y-54, 524- x -65, 263-y-54);
              }
          }
        }
    }

    /**
     * Method for filling graphics image that is displayed on background.
     *
     */
    protected void fillGraphicsImage() {
      if (graphicsImage == null) {
        graphicsImage = logger.getGraphicImage();
      }

      Graphics ig = graphicsImage.getGraphics();

      // let the image be transparent
      int color = transparent.getRGB();
      // Every pixel is cleared to the transparent color before the whole curve is redrawn, so
      // older strokes do not remain.
      int[] imgData = graphicsImage.getImageData();
      for (int i = 0; i < imgData.length; i++) {
        imgData[i] = color;
      }
      graphicsImage.setImageData(imgData, 32);

      /*
       * Draw cumulated logger values on graphics
       */

      short[] values = logger.getYValues();

      // prevent array null pointer
      if (values == null || values.length == 0) {
        return;
      }

      // Find the last index whose value is set (not -1)
      int number = -1;
      // This scan assumes that values holds at least 461 entries. Unset samples are -1, and the
      // last set index gives the length of the polyline.
      for (int i=460; i >= 0; i--) {
        if (values[i] == -1) {
          continue;
        }
        else {
          number = i;
          if (DEBUG_GRAPHIC) {
              System.out.println("paint positive value at number " + number);
          }
          break;
        }
      }

      ig.setColor(lineCurve);

      // With a single sample, a one-pixel line is drawn, because a polyline needs two points. If
      // no sample is set, number stays at -1, and the branch below then draws zero points.
      if (number == 0) {
        // paint first value only
          ig.drawLine(isRTL ? reverseXValues[0] : xValues[0], graphicsSize.height - values[0] - 1,
            isRTL ? reverseXValues[0] : xValues[0], graphicsSize.height - values[0] - 1);
      } else {
          if (DEBUG_GRAPHIC) {
              System.out.println("paint logger, first=" + values[0] + ", last=" + values[460]);
          }
          int[] yValues = new int[461];

          for (int i=0; i<yValues.length; i++) {
              // The y axis is flipped so that value 0 lands on row 210 and larger values are drawn
              // higher.
              yValues[i] = graphicsSize.height - values[i] - 1;
              if (DEBUG_GRAPHIC && i<5) {
                  System.out.print("[" + i + "]=" + values[i] + "->" + yValues[i] + "   ");
              }
          }
          if (DEBUG_GRAPHIC) {
              System.out.println("---");
          }

          ig.drawPolyline(isRTL ? reverseXValues : xValues, yValues, number+1);

          if (USE_ANTI_ALIASING) {
              // apply antialiasing
              imgData = antialiase(graphicsImage.getImageData(), 0, 0, graphicsSize.width-2-1,
                      graphicsSize.height, graphicsSize.width-2, graphicsSize.height);
              graphicsImage.setImageData(imgData, 32);
          }
      }
    }

    private void fillNewGraphicsImage() {
        short[] values = logger.getYValues();
        Graphics imageGraphics = graphicsImage.getGraphics();

        // shift graphics by one pixel
        if (isRTL) {
          // move right one pixel
          imageGraphics.copyArea(0, 0, graphicsSize.width, graphicsSize.height, 1, 0);
        }
        else {
          // move left one pixel
          imageGraphics.copyArea(1, 0, graphicsSize.width-2, graphicsSize.height, -1, 0);
        }

        // clear the column freed by the shift
        int color = transparent.getRGB();
        int[] imgData = graphicsImage.getImageData();
        int width = graphicsImage.getWidth();

        // transparent column on left or right
        if (isRTL) {
          for (int i=0; i<imgData.length; i+=width) {
              // transparent column on left
              imgData[i] = color;
          }
        }
        else {
          // The last pixel of each row, meaning the column freed on the right, is cleared. In
          // right-to-left mode index 0 of each row is cleared instead.
          for (int i=width-1; i<imgData.length; i+=width) {
              // transparent column on right
              imgData[i] = color;
          }
        }

        graphicsImage.setImageData(imgData, 32);

        // paint only last 3 points

        imageGraphics.setColor(lineCurve);

        // The newest set samples, up to three, are redrawn so that the new segment joins the shifted curve.
        // For example, a value of 10 gives 211 - 11 = 200.
        yPoints[0] -= values[0] + 1;
        yPoints[1] -= values[1] + 1;
        yPoints[2] -= values[2] + 1;

        // repaint latest set points, at most three
        int count = 0;
        while (count < xPoints.length && values[count] != -1) {
            count++;
        }
        if (count == 1) {
            imageGraphics.drawLine(isRTL ? rxPoints[0] : xPoints[0], yPoints[0],
                isRTL ? rxPoints[0] : xPoints[0], yPoints[0]);
        }
        else {
            imageGraphics.drawPolyline(isRTL ? rxPoints : xPoints, yPoints, count);
        }

        yPoints[0] = graphicsSize.height;
        yPoints[1] = graphicsSize.height;
        yPoints[2] = graphicsSize.height;

        if (USE_ANTI_ALIASING) {
            // apply antialiasing on the last three columns
            if (isRTL) {
              imgData = antialiase(graphicsImage.getImageData(), 2, 0, 3, graphicsSize.height, graphicsSize.width-2, graphicsSize.height);
            }
            else {
              imgData = antialiase(graphicsImage.getImageData(), graphicsSize.width-5, 0, 3, graphicsSize.height, graphicsSize.width-2, graphicsSize.height);
            }

            graphicsImage.setImageData(imgData, 32);
        }
    }

    /**
     * Softens the curve edges inside the given area by blending curve pixels
     * and their neighbouring background pixels.
     *
     * @param imgData image pixels
     * @param x left of the area
     * @param y top of the area
     * @param width width of the area
     * @param height height of the area
     * @param realW width of the image data rows
     * @param realH height of the image data
     * @return new pixel array with the smoothed area
     */
    protected int[] antialiase(int[] imgData, int x, int y, int width, int height, int realW, int realH) {
        // The neighbour counts read from the unmodified input, so shading one pixel does not
        // affect the count for the next one.
        int[] result = new int[imgData.length];

        int line = lineCurve.getRGB();
        int back = transparent.getRGB();

        int i = 0; int j = 0;
        double count = 0;

        for (i=0; i<imgData.length; i++) {
            result[i] = imgData[i];
        }

        // define the pixels from which to check for colored pixels
        for (i=y; i<y + height; i++) {
            for  (j=x; j<x + width; j++) {
                // A curve pixel next to any transparent pixel is toned to 90%. A transparent pixel
                // next to n curve pixels gets n/6 intensity, capped at 1 by getColor.
                if (result[i*realW + j] == line && coloredNeighboursCount(imgData, j, i, realW, realH, back) > 0) {
                    result[i*realW + j] = getColor(line,back, 0.9); /* shade the pixel weakly */
                }
                else if (result[i*realW + j] == back && (count = coloredNeighboursCount(imgData,j,i, realW, realH, line)) > 0) {
                    result[i*realW + j] = getColor(line,back, count / 6); /* shade the pixel weakly */
                }
            }
        }

        return result;
    }

    /**
     * Method that returns count of neighbours of pixels in x,y in imgData which have specified color
     *
     * @param imgData
     * @param x
     * @param y
     * @param color
     * @return
     */
    private int coloredNeighboursCount(int imgData[], int x, int y, int width, int height,
            int color) {
        // The 3x3 window is clamped to the image. Because of the > 1 test, x = 1 starts at 0
        // rather than 0 too. The pixel's own color is included in the count.
        int startX  = (x > 1) ? (x-1) : 0;
        int startY  = (y > 1) ? (y-1) : 0;

        int endX = (x < width - 2) ? (x+1) : width -  1;
        int endY = (y < height - 2) ? (y+1) : height - 1;

        int counter = 0;
        for (int i = startY; i <= endY; i++) {
            for (int j = startX; j <= endX; j++) {
                if (imgData[i * width + j] == color) {
                    counter++;
                }
            }
        }

        return counter;
    }

    // returns blend color of inColor with intensity and outColor with 1 - intensity
    private int getColor(int in, int out, double percent) {
        // Intensity is capped at 1. For example, count 6 or more gives a pure line color. The
        // result is always fully opaque, whatever the input alpha.
        percent = percent > 1 ? 1 : percent;

        int redIn = (in >> 16) & 0xFF;
        int greenIn = (in >> 8) & 0xFF;
        int blueIn = in & 0xFF;

        int redOut = (out >> 16) & 0xFF;
        int greenOut = (out >> 8) & 0xFF;
        int blueOut = out & 0xFF;

        redIn = (int)Math.round(redIn*percent + redOut*(1-percent));
        greenIn = (int)Math.round(greenIn*percent + greenOut*(1-percent));
        blueIn = (int)Math.round(blueIn*percent + blueOut*(1-percent));

        return 0xFF000000 | (redIn << 16) | (greenIn << 8) | blueIn;
    }    
 

}
