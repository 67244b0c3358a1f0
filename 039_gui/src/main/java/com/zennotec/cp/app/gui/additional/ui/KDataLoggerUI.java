/*
 * Paints a scrolling line chart: a value-range column on one side, a cached grid, start and end
 * timestamps along the bottom, and one polyline per channel. paint builds the grid pixmap once,
 * then calls paintRange, paintTimes and paintGraph in that order. paintGraph keeps the last chart
 * in oldGraph. When neither the channels nor the range changed, it shifts that chart by getOffset
 * pixels and draws only the newest points; otherwise it redraws every channel in full. The range
 * labels use a font shrunk to fit the column, rebuilt only when the min or max text changes. In
 * right-to-left layout the range column moves to the right and the newest data sits at the left
 * edge.
 */
package com.zennotec.cp.app.gui.additional.ui;

import com.zennotec.cp.app.gui.additional.KDataLogger;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KControlPanelUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPen;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QPolygon;

import java.util.Arrays;

public class KDataLoggerUI extends KControlPanelUI {

   /* ============================================================= */
   /* ====================== Constant fields ====================== */
   /* ============================================================= */

   private int RANGE_WIDTH = KUtils.is9Inch() ? 85 : 118;
   /**
    * Horizontal padding, shared by the range column and the time labels.
    */
   private int X_OFFSET = KUtils.is9Inch() ? 12 : 15;
   /**
    * Distances from the component bottom to the bottom of the min and max labels; the max label
    * sits much higher.
    */
   private int RANGE_MIN_BOTTOM_OFFSET = KUtils.is9Inch() ? 43 : 79;
   private int RANGE_MAX_BOTTOM_OFFSET = KUtils.is9Inch() ? 297 : 528;
   private int TIME_BOTTOM_OFFSET = KUtils.is9Inch() ? 10 : 24;
   private int DATE_BOTTOM_OFFSET = KUtils.is9Inch() ? 26 : 45;

   /**
    * Grid cell size. The mesh holds 12 columns of cells (504/42 and 888/74) and 11.5 rows.
    */
   private int MESH_CELL_WIDTH = KUtils.is9Inch() ? 42 : 74;
   private int MESH_CELL_HEIGHT = KUtils.is9Inch() ? 24 : 42;

   private int MESH_WIDTH = KUtils.is9Inch() ? 504 : 888;
   private int MESH_HEIGHT = KUtils.is9Inch() ? 276 : 483;

   /* ============================================================= */
   /* ====================== Local variables ====================== */
   /* ============================================================= */

   private QPixmap backgroundMesh;
   /**
    * The previous chart image, reused by paintOldGraph for the shifted copy and disposed whenever
    * it is replaced.
    */
   private QPixmap oldGraph;
   /**
    * Range used for the last chart; isRangeChanged compares against it to force a full redraw.
    */
   private double currentMin;
   private double currentMax;
   /**
    * Label texts last drawn; a change in either rebuilds rangeFont.
    */
   private String displayedMin;
   private String displayedMax;
   /**
    * Owned by this UI and disposed before each replacement.
    */
   private QFont rangeFont;

   /**
    * Per-channel fallback pens, indexed by channel, used when getGraphColor returns null.
    */
   private QPen[] defaultPens = {
         createDrawingPen(KSkinManager.getColor("ControlFrame", "Headline Activated")),
         createDrawingPen(KSkinManager.getColor("ControlFrame", "Headline Deactivated")),
         createDrawingPen(KSkinManager.getColor("ControlFrame", "Function Line Window")),
         createDrawingPen(KSkinManager.getColor("ControlFrame", "Function Line Scene"))
   };

   /* ============================================================= */
   /* ====================== Inner KComponentUI methods =========== */
   /* ============================================================= */

   /* ========================= Public methods ==================== */

   @Override
   public void installDefaults(KComponent c) {
      super.installDefaults(c);
      c.font = KSkinManager.getFont("DataLogger", "Information Font");
      c.foreground = KSkinManager.getColor("PushButton", "Foreground");
   }

   private static QPen createDrawingPen(QColor color) {
      return new QPen(color, 1.0);
   }

   @Override
   public void paint(QPainter painter, KComponent comp) {
      super.paint(painter, comp);

      KDataLogger dataLogger = (KDataLogger)comp;

      boolean rtl = dataLogger.isRTL();
      // The grid is built only when no grid pixmap exists yet and is then reused on every paint.
      if (backgroundMesh == null) {
         paintBackgroundMesh(dataLogger);
      }

      QPixmap bgMesh = backgroundMesh;
      painter.drawPixmap(rtl ? 0 : RANGE_WIDTH, 0, bgMesh);
      KUtils.refQObject(bgMesh);

      painter.setFont(dataLogger.getFont());
      painter.setPen(dataLogger.getForeground());

      // The graph is painted last, over the grid and labels; paintGraph also records the range
      // that isRangeChanged checks next time.
      paintRange(painter, dataLogger);
      paintTimes(painter, dataLogger);
      paintGraph(painter, dataLogger);
   }

   private void paintRange(QPainter painter, KDataLogger dataLogger) {
      boolean rtl = dataLogger.isRTL();
      int moveDown = (int)(dataLogger.getFontMetrics().descent() + 1);
      // In right-to-left layout the labels occupy the rightmost RANGE_WIDTH pixels, indented by
      // X_OFFSET; otherwise they start at x = 0.
      int textXOffset = rtl ? (int)(dataLogger.getWidth() - RANGE_WIDTH + X_OFFSET) : 0;
      int height = (int)dataLogger.getHeight();

      String totalMax = dataLogger.getDisplayMax();
      String totalMin = dataLogger.getDisplayMin();

      // No range labels are drawn until both texts are available.
      if (totalMin == null || totalMax == null)
         return;

      // Recomputes the shrunk font only when a label text differs from what was last drawn,
      // avoiding repeated measuring on each paint.
      if (displayedMin == null || !totalMin.equals(displayedMin) || displayedMax == null || !totalMax.equals(displayedMax)) {
         if (rangeFont != null)
            rangeFont.dispose();
         rangeFont = getSuitableFont(dataLogger, totalMax, totalMin, RANGE_WIDTH - X_OFFSET);
      }

      painter.save();
      painter.setFont(rangeFont);

      // Equal min and max are shown as a single label. Example (non-9-inch, height 600): the max
      // slot ends near 72, the min slot near 521, and the lone label near their midpoint, 296.
      if (!totalMin.equals(totalMax)) {
         painter.drawText(textXOffset, 0, RANGE_WIDTH - X_OFFSET, height - RANGE_MAX_BOTTOM_OFFSET + moveDown, (rtl ? KComponent.ALIGNMENT_LEFT : KComponent.ALIGNMENT_RIGHT) | KComponent.ALIGNMENT_BOTTOM, totalMax);
         painter.drawText(textXOffset, 0, RANGE_WIDTH - X_OFFSET, height - RANGE_MIN_BOTTOM_OFFSET + moveDown, (rtl ? KComponent.ALIGNMENT_LEFT : KComponent.ALIGNMENT_RIGHT) | KComponent.ALIGNMENT_BOTTOM, totalMin);
      }
      else {
         int textBottomOffset = ((height - RANGE_MAX_BOTTOM_OFFSET + moveDown) + (height - RANGE_MIN_BOTTOM_OFFSET + moveDown)) / 2;
         painter.drawText(textXOffset, 0, RANGE_WIDTH - X_OFFSET, textBottomOffset, (rtl ? KComponent.ALIGNMENT_LEFT : KComponent.ALIGNMENT_RIGHT) | KComponent.ALIGNMENT_BOTTOM, totalMin);
      }

      // Recorded after drawing so the next paint can skip the font rebuild.
      displayedMin = totalMin;
      displayedMax = totalMax;

      painter.restore();
   }

   /**
    * Works on clones of the component's font and metrics. Each round drops one point, keeps the
    * family and weight, and disposes the previous font and metrics before replacing them.
    */
   private QFont getSuitableFont(KDataLogger dataLogger, String totalMax, String totalMin, int maxWidth) {
      QFontMetricsF metricsF = dataLogger.getFontMetrics().clone();
      QFont font = dataLogger.getFont().clone();

      // Stops at one point, or at once for a font sized in pixels, even if the labels still do not fit.
      while(true) {
         // The wider of the two labels must be strictly narrower than maxWidth.
         double textWidth = Math.max(metricsF.width(totalMin), metricsF.width(totalMax));
         if (textWidth < maxWidth) {
            metricsF.dispose();
            return font;
         }

         String family = font.family();
         int pointSize = font.pointSize();
         int weight = font.weight();
         if (pointSize <= 1) {
            metricsF.dispose();
            return font;
         }
         font.dispose();
         
         metricsF.dispose();

         // Only the family, size and weight carry over to the smaller font.
         font = new QFont(family, pointSize - 1, weight);
         metricsF = new QFontMetricsF(font);
      }
   }

   private void paintTimes(QPainter painter, KDataLogger dataLogger) {
      boolean rtl = dataLogger.isRTL();
      int moveDown = (int)(dataLogger.getFontMetrics().descent() + 1);
      long totalStart = dataLogger.getTotalStart();
      long totalEnd = dataLogger.getTotalEnd();

      // If either bound is not positive, shows a window ending now. Example: time window 60 gives
      // a start 60 000 ms earlier.
      if (totalStart <= 0 || totalEnd <= 0) {
         totalEnd = System.currentTimeMillis();
         totalStart = totalEnd - dataLogger.getTimeWindow() * 1000;
      }

      // Each result holds the date at index 0, drawn on the upper row, and the time at index 1,
      // drawn below it.
      String[] startTime = formatDate(totalStart);
      String[] endTime = formatDate(totalEnd);
      int startTimeXOffset = rtl ? X_OFFSET : RANGE_WIDTH;
      // Start and end share one box; only the opposite alignment puts the start at the leading
      // edge and the end at the trailing edge.
      int endTimeXOffset = startTimeXOffset;
      int width = (int)(dataLogger.getWidth() - RANGE_WIDTH - X_OFFSET);
      int height = (int)dataLogger.getHeight();

      painter.drawText(startTimeXOffset, 0, width, height - DATE_BOTTOM_OFFSET + moveDown, (rtl ? KComponent.ALIGNMENT_RIGHT : KComponent.ALIGNMENT_LEFT) | KComponent.ALIGNMENT_BOTTOM, startTime[0]);
      painter.drawText(startTimeXOffset, 0, width, height - TIME_BOTTOM_OFFSET + moveDown, (rtl ? KComponent.ALIGNMENT_RIGHT : KComponent.ALIGNMENT_LEFT) | KComponent.ALIGNMENT_BOTTOM, startTime[1]);
      painter.drawText(endTimeXOffset, 0, width, height - DATE_BOTTOM_OFFSET + moveDown, (rtl ? KComponent.ALIGNMENT_LEFT : KComponent.ALIGNMENT_RIGHT) | KComponent.ALIGNMENT_BOTTOM, endTime[0]);
      painter.drawText(endTimeXOffset, 0, width, height - TIME_BOTTOM_OFFSET + moveDown, (rtl ? KComponent.ALIGNMENT_LEFT : KComponent.ALIGNMENT_RIGHT) | KComponent.ALIGNMENT_BOTTOM, endTime[1]);
   }

   private static final String[] formatDate(long date) {
      return new String[] {
         DateUtils.getDateString(date).toString(),
         DateUtils.getTimeOnlyStamp(date, false)
      };
   }

   private void paintBackgroundMesh(KDataLogger dataLogger) {
      // Filled transparent so the panel background shows between the grid lines.
      backgroundMesh = new QPixmap(MESH_WIDTH, MESH_HEIGHT);

      backgroundMesh.fill(QColor.transparent);
      QPainter painter = new QPainter(backgroundMesh);

      //draw mesh
      painter.setPen(KSkinManager.getColor("DataLogger", "Grig Color"));
      // Draws MESH_WIDTH / MESH_CELL_WIDTH − 1 = 11 lines in each direction. For 9-inch, the
      // horizontal lines run from y = 252 up to y = 12.
      for (int i = 0; i < MESH_WIDTH / MESH_CELL_WIDTH - 1; i++) {
         painter.drawLine(0, MESH_HEIGHT - (i + 1) * MESH_CELL_HEIGHT, MESH_WIDTH, MESH_HEIGHT - (i + 1) * MESH_CELL_HEIGHT);
         painter.drawLine((i + 1) * MESH_CELL_WIDTH, 0, (i + 1) * MESH_CELL_WIDTH, MESH_HEIGHT);
      }

      painter.end();
   }

   private void paintGraph(QPainter painter, KDataLogger dataLogger) {
      // A full redraw happens on a channel change, a range change or the first paint. Otherwise
      // the cheaper shift-and-append path is taken.
      if (dataLogger.isChannelChanged() || isRangeChanged(dataLogger) || oldGraph == null) {
         if (oldGraph != null)
            oldGraph.dispose();

         oldGraph = new QPixmap(MESH_WIDTH, MESH_HEIGHT);

         oldGraph.fill(QColor.transparent);
         QPainter graphPainter = new QPainter(oldGraph);

         int channelsCount = dataLogger.getChannelsCount();
         for (int i = 0; i < channelsCount; i++) {
            // −1 paints every stored value of the channel.
            doPaintGraph(graphPainter, dataLogger, i, -1);
         }

         graphPainter.end();

         painter.drawPixmap(dataLogger.isRTL() ? 0 : RANGE_WIDTH, 0, oldGraph);
         KUtils.refQObject(oldGraph);
      }
      else {
         QPixmap newGraph = new QPixmap(MESH_WIDTH, MESH_HEIGHT);

         newGraph.fill(QColor.transparent);
         QPainter graphPainter = new QPainter(newGraph);

         // Shifting the old graph and painting the new part
         paintOldGraph(graphPainter, dataLogger);
         // Draws the newest 3 + offset points of each channel, covering the strip freed by the
         // shift and overlapping three points into the shifted part.
         paintNewPart(graphPainter, dataLogger);

         graphPainter.end();

         if (oldGraph != null)
            oldGraph.dispose();

         oldGraph = newGraph;

         painter.drawPixmap(dataLogger.isRTL() ? 0 : RANGE_WIDTH, 0, oldGraph);
         KUtils.refQObject(oldGraph);
      }

      // Saved after painting so the next call to isRangeChanged compares against the range just
      // drawn.
      currentMin = dataLogger.getTotalMin();
      currentMax = dataLogger.getTotalMax();
   }

   private void paintNewPart(QPainter painter, KDataLogger dataLogger) {
      int channelsCount = dataLogger.getChannelsCount();
      for (int i = 0; i < channelsCount; i++) {
         doPaintGraph(painter, dataLogger, i, 3 + getOffset(dataLogger));
      }
   }

   private void paintOldGraph(QPainter painter, KDataLogger dataLogger) {
      boolean rtl = dataLogger.isRTL();
      int offset = getOffset(dataLogger);
      // Example (9-inch, time window 60): offset 8. Left to right copies source x 8..503 to
      // 0..495, freeing the rightmost 8 pixels; right to left shifts the chart right instead.
      painter.drawPixmap(rtl ? offset : 0, 0, oldGraph, rtl ? 0 : offset, 0, MESH_WIDTH - offset, MESH_HEIGHT);
   }

   private int getOffset(KDataLogger dataLogger) {
      // Integer pixels per time unit, clamped to at least 1 when the window is wider than the
      // mesh.
      return Math.max(MESH_WIDTH / dataLogger.getTimeWindow(), 1);
   }

   private void doPaintGraph(QPainter painter, KDataLogger dataLogger, int channelIdx, int pointsCountToPaint) {
      boolean rtl = dataLogger.isRTL();
      double min = dataLogger.getTotalMin(); // Getting current range
      double max = dataLogger.getTotalMax();

      double[] values = dataLogger.getValues(channelIdx);
      QColor graphColor = dataLogger.getGraphColor(channelIdx);

      // Creating a point set to connect
      int maxValues = pointsCountToPaint > 0 ? Math.min(pointsCountToPaint, values.length) : values.length;
      int[] xValues = new int[maxValues];
      int[] yValues = getYValues(values, min, max, maxValues);

      if (rtl) {
         for (int i = 0; i < xValues.length; i++) {
            xValues[i] = i;
         }
      }
      else {
         for (int i = 0; i < xValues.length; i++) {
            // Newest value at the rightmost pixel, older values one pixel further left each.
            xValues[i] = MESH_WIDTH - i - 1;
         }
      }

      boolean isAntialiasing = painter.renderHints().isSet(QPainter.RenderHint.Antialiasing);
      // Lines are drawn with antialiasing off; the previous setting is restored after drawing.
      painter.setRenderHints(new QPainter.RenderHints(QPainter.RenderHint.Antialiasing.value()), false);

      QPolygon path = createPolygon(xValues, yValues);
      painter.setPen(graphColor != null ? createDrawingPen(graphColor) : defaultPens[channelIdx]);

      // Connecting dots by lines
      painter.drawPolyline(path);
      // The second copy, one pixel lower, makes each 1.0-wide line two pixels thick.
      path.translate(0, 1);
      painter.drawPolyline(path);

      painter.setRenderHints(new QPainter.RenderHints(QPainter.RenderHint.Antialiasing.value()), isAntialiasing);
   }

   private int[] getYValues(double[] values, double min, double max, int maxValuesToPaint) {
      int[] yValues = new int[maxValuesToPaint];

      // Equal bounds would divide by zero, so every point goes to mid-height instead.
      if (min != max) {
         int graphicsHeight = MESH_HEIGHT - 2 - (MESH_HEIGHT - 11 * MESH_CELL_HEIGHT);

         for (int i = 0; i < yValues.length; i++) {
            // Values are read newest first. Example (9-inch): the usable height is 11·24 − 2 =
            // 262, so min maps to y = 274 and max to y = 12, the top grid line.
            yValues[i] = MESH_HEIGHT - 2 - (int)Math.round(graphicsHeight * (values[values.length - i - 1] - min) / (max - min));
         }
      }
      else {
         Arrays.fill(yValues, MESH_HEIGHT / 2);
      }

      return yValues;
   }

   private QPolygon createPolygon(int[] xValues, int[] yValues) {
      QPolygon polygon = new QPolygon();
      for (int i = 0; i < yValues.length; i++) {
         polygon.add(xValues[i], yValues[i]);
      }

      return polygon;
   }

   private boolean isRangeChanged(KDataLogger dataLogger) {
      // Compares exact double values; any difference in either bound counts as a change.
      return currentMin != dataLogger.getTotalMin() || currentMax != dataLogger.getTotalMax();
   }
}
