/*
 * Paints a file-name row: an optional image at the leading edge, an optional arrow icon at the
 * trailing edge, and the title elided into the space left between them. In right-to-left layout
 * the image moves to the right edge and the arrow to the left. paint reads the image, title and
 * arrow flag from the FileNameComponent and narrows the text width by each drawn item plus one
 * column inset. It then takes the text color from getForeground and the arrow frame from getIcon,
 * both chosen by the enabled and highlighted state. installDefaults sets the three foreground
 * colors that getForeground chooses between.
 */
package com.zennotec.cp.app.gui.additional.ui;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.FileNameComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KPanelUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class FileNameComponentUI extends KPanelUI implements KSections, KFonts, KColors {

   /* ============================================================= */
   /* ====================== Constant fields ====================== */
   /* ============================================================= */

   private static final KInsets COLUMN_INSETS = KUtils.is9Inch() ? new KInsets(0, 12, 0, 12) : new KInsets(0, 15, 0, 15);

   /**
    * Loaded once per UI instance from the skin; getIcon uses frame 1 when highlighted, frame 2
    * when disabled and frame 0 otherwise or when the chosen frame is missing.
    */
   private KMultipartImage ARROW_ICON = KSkinManager.getImage("08", "012");
   /**
    * Mirrored arrow, picked by getIcon instead of ARROW_ICON when the component is right-to-left.
    */
   private KMultipartImage ARROW_ICON_RTL = KSkinManager.getImage("08", "034");

   /* ============================================================= */
   /* ========================= Public API ======================== */
   /* ============================================================= */

   /* ========================= Public methods ==================== */

   @Override
   public void installDefaults(KComponent c) {
      super.installDefaults(c);
      c.foreground = KSkinManager.getColor("Defaults", "Foreground");
      c.disabledForeground = KSkinManager.getColor("Defaults", "Disabled foreground");
      c.pressedForeground = KSkinManager.getColor("Defaults", "Highlight Foreground");
   }

   @Override
   public void paint(QPainter painter, KComponent c) {
      super.paint(painter, c);
      FileNameComponent component = (FileNameComponent)c;
      QPixmap image = component.getImage();

      String title = component.getTitle();
      boolean showArrow = component.shouldShowArrow();

      boolean rtl = component.isRTL();
      double componentWidth = component.getWidth();

      double textWidth = componentWidth;
      double componentHeight = component.getHeight();

      int imageLabelTotalWidth = image != null ? image.width() : 0;

      if (image != null) {
         // Only the left inset is subtracted, as the gap between image and text. Example: width
         // 300, image 40, inset 15 gives 245 for the text.
         textWidth -= imageLabelTotalWidth + COLUMN_INSETS.left;
      }

      if (image != null) {
         // Paint image
         int imageXOffset = rtl ? (int)(componentWidth - image.width()) : 0;
         // Centers the image vertically; the division is done in double before truncating to int.
         painter.drawPixmap(imageXOffset, (int)((componentHeight - image.height()) / 2.0), image);
      }

      int arrowLabelTotalWidth = 0;
      if (showArrow) {
         // Paint arrow
         QPixmap arrowIcon = getIcon(component);
         // The arrow's width also feeds the text offset in right-to-left layout. Continuing the
         // example, a 20-pixel arrow brings the text width from 245 to 210.
         arrowLabelTotalWidth = arrowIcon.width();
         // The arrow sits flush with the trailing edge: the right edge normally, x = 0 in
         // right-to-left layout.
         int arrowXOffset = rtl ? 0 : (int)(componentWidth - arrowIcon.width());

         painter.drawPixmap(arrowXOffset, (int)((componentHeight - arrowIcon.height()) / 2.0), arrowIcon);
         textWidth -= arrowLabelTotalWidth + COLUMN_INSETS.left;
      }

      // Paint text
      painter.setPen(getForeground(component));
      painter.setFont(component.getFont());
      // Elides at the start of the title in right-to-left layout and at the end otherwise, so the
      // title never exceeds the width left over after the image and arrow.
      String textToPaint = c.getFontMetrics().elidedText(title, c.isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight, textWidth);
      // Text starts after whichever item occupies the left side: the arrow plus inset in
      // right-to-left layout, the image plus inset otherwise. Example: image 40, inset 15 gives x
      // = 55.
      int textXOffset = rtl ? (showArrow ? (arrowLabelTotalWidth + COLUMN_INSETS.left) : 0) : (image != null ? (imageLabelTotalWidth + COLUMN_INSETS.left) : 0);
      painter.drawText(textXOffset, 0, (int)textWidth, (int)componentHeight,
            (rtl ? KComponent.ALIGNMENT_RIGHT : KComponent.ALIGNMENT_LEFT) | KComponent.ALIGNMENT_VCENTER, textToPaint);
   }

   /* ============================================================= */
   /* ======================== Inner methods ====================== */
   /* ============================================================= */


   private QColor getForeground(FileNameComponent component) {
      // A disabled component always uses the disabled color, even when it is highlighted.
      if (component.isEnabled())
         return component.isHighlighted() ? component.getPressedForeground() : component.getForeground();
      else
         return component.getDisabledForeground();
   }


   /**
    * Returns null only when the direction's arrow image is missing.
    */
   public QPixmap getIcon(FileNameComponent component) {
      QPixmap icon = null;
      KMultipartImage arrowImage = component.isRTL() ? ARROW_ICON_RTL : ARROW_ICON;
      if (arrowImage != null) {
         if (component.isEnabled() && component.isHighlighted()) {
            icon = arrowImage.getFrame(1);
         }
         else if (!component.isEnabled()) {
            icon = arrowImage.getFrame(2);
         }

         // Falls back to frame 0 when the state-specific frame is absent, and also in the normal
         // enabled, unhighlighted state.
         if (icon == null)
            icon = arrowImage.getFrame(0);
      }

      return icon;
   }
}
