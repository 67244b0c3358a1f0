/*
 * Draws a legend of sub-channel names, each preceded by a short colored bar, in fixed rows above
 * the bottom of the component. Rows are placed as if four entries were always present, so with
 * fewer names the lower slots stay empty. Names come from getSubChannelNames and colors from
 * getSubChannelColors, with a skin color per row used when an entry is null. Every size switches
 * between two sets according to KUtils.is9Inch, and right-to-left layout swaps the bar and the
 * text horizontally.
 */
package com.zennotec.cp.app.gui.additional.ui;

import com.zennotec.cp.app.gui.additional.KDataLoggerExplanation;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KControlPanelUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;

public class KDataLoggerExplanationUI extends KControlPanelUI {

   /* ============================================================= */
   /* ====================== Constant fields ====================== */
   /* ============================================================= */

   private int MAX_EXPLANATIONS = 4;

   /**
    * Read once per instance; every size below is chosen from it.
    */
   private boolean is9Inch = KUtils.is9Inch();

   private int IMAGE_WIDTH = is9Inch ? 15 : 20;
   private int IMAGE_HEIGHT = is9Inch ? 3 : 4;
   private int IMAGE_BOTTOM_OFFSET = is9Inch ? 3 : 5;
   private int X_OFFSET = is9Inch ? 12 : 15;
   private int BOTTOM_OFFSET = is9Inch ? 19 : 29;
   private int LINE_HEIGHT = is9Inch ? 36 : 46;

   /**
    * Fallback bar colors indexed by row, used when the component supplies no color name for that
    * row.
    */
   private QColor[] DEFAULT_COLORS = {
      KSkinManager.getColor("ControlFrame", "Headline Activated"),
      KSkinManager.getColor("ControlFrame", "Headline Deactivated"),
      KSkinManager.getColor("ControlFrame", "Function Line Window"),
      KSkinManager.getColor("ControlFrame", "Function Line Scene")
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

   @Override
   public void paint(QPainter painter, KComponent c) {
      super.paint(painter, c);

      KDataLoggerExplanation component = (KDataLoggerExplanation)c;
      String[] explanations = component.getSubChannelNames();
      String[] colors = component.getSubChannelColors();
      // Nothing is drawn beyond the base panel when there are no names.
      if (explanations == null || explanations.length == 0)
         return;

      painter.setFont(component.getFont());
      painter.setPen(component.getForeground());
      boolean rtl = component.isRTL();
      int width = (int)component.getWidth();
      int height = (int)component.getHeight();

      for (int i = 0; i < explanations.length; i++) {
         // Bottom edge of row i, measured from the top. Example (non-9-inch, height 220): i = 0
         // gives 220 − 29 − 3·46 = 53, and i = 3 gives 191, so the first name takes the highest
         // slot.
         int textBottomOffset = height - BOTTOM_OFFSET - (MAX_EXPLANATIONS - i - 1) * LINE_HEIGHT;
         // The bar ends IMAGE_BOTTOM_OFFSET pixels above the text bottom.
         int imageYOffset = textBottomOffset - IMAGE_BOTTOM_OFFSET - IMAGE_HEIGHT;
         // In right-to-left layout the bar sits near the right edge. Example: width 200 gives x =
         // 150, leaving 30 pixels to the edge.
         int imageXOffset = rtl ? width - 2 * X_OFFSET - IMAGE_WIDTH : X_OFFSET;
         // A null color name falls back to the default at the same row index.
         QColor color = colors[i] != null ? KSkinManager.getColor(colors[i]) : DEFAULT_COLORS[i];

         painter.fillRect(imageXOffset, imageYOffset, IMAGE_WIDTH, IMAGE_HEIGHT, color);

         // Extends the text box by the font descent plus one, so the baseline rather than the
         // descender lands near textBottomOffset.
         int moveDown = (int)(c.getFontMetrics().descent() + 1);
         // In left-to-right layout the text starts after the padding, the bar and the padding
         // again (50 for non-9-inch). In right-to-left layout it starts at X_OFFSET and
         // right-aligns against the bar.
         int textXOffset = rtl ? X_OFFSET : 2 * X_OFFSET + IMAGE_WIDTH;
         // Leaves room for three paddings and the bar. Example: width 200 gives 200 − 45 − 20 =
         // 135.
         int textMaxWidth = width - 3 * X_OFFSET - IMAGE_WIDTH;

         String textToPaint = component.getFontMetrics().elidedText(explanations[i], rtl ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, textMaxWidth);
         painter.drawText(textXOffset, 0, textMaxWidth, textBottomOffset + moveDown, (rtl ? KComponent.ALIGNMENT_RIGHT : KComponent.ALIGNMENT_LEFT) | KComponent.ALIGNMENT_BOTTOM, textToPaint);
      }
   }
}
