/*
 * Draws a round scene control: a background circle, an optional saving-progress fill clipped to an
 * ellipse, then the control's icon centered in the bubble. The constructor fixes every size from
 * the screen variant and loads skin images once. installDefaults sizes the component and gives it
 * its icons, and paint reads its pressed, enabled, saving and icon state on each repaint.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.bubbles.KSingleSceneControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;

public class KSingleSceneControlUI extends KComponentUI {

   /**
    * Sizes in pixels, set once per screen variant; the bubble sits inset by the border on every
    * side.
    */
   private final int BORDER_SIZE;
   private final int X;
   private final int Y;
   
   private final int BUBBLE_HEIGHT;
   private final int BUBBLE_WIDTH;
   
   private final int BOUNDS_HEIGHT;
   private final int BOUNDS_WIDTH;

   private final QPixmap CIRCLE;
   private final QPixmap CIRCLE_SELECTED;


   private final int IMAGE_X, IMAGE_Y;

   private final int SAVING_RECT_WIDTH;
   private final KMultipartImage SCENE_ICON;
   private final QColor SAVING_BACKGOUND;

   private final QPixmap CONFIRMATION_ICON;

   // values that get updated and reused to keep the garbage collector happy

   private final QRectF savingRect;
   private final QPainterPath savingClip;

   public KSingleSceneControlUI() {
      if (KUtils.is9Inch()) {
    	  BORDER_SIZE = 4;
    	  X =  BORDER_SIZE;
    	  Y =  BORDER_SIZE;
	      BUBBLE_HEIGHT = 46;
	      BUBBLE_WIDTH = 46;
      } else {
    	  BORDER_SIZE = 5;
    	  X =  BORDER_SIZE;
    	  Y =  BORDER_SIZE;
	      BUBBLE_HEIGHT = 70;
	      BUBBLE_WIDTH = 70;
      }
      // Bounds add the border on both sides, so 46 + 2*4 = 54 on the 9-inch layout and 70 + 2*5 =
      // 80 otherwise.
      BOUNDS_HEIGHT = BUBBLE_HEIGHT + (BORDER_SIZE * 2);
      BOUNDS_WIDTH = BUBBLE_WIDTH + (BORDER_SIZE * 2);
      CIRCLE = KSkinManager.getImage("51", "001").getFrame(0);
      CIRCLE_SELECTED = KSkinManager.getImage("51", "001").getFrame(1);

      SAVING_BACKGOUND = KSkinManager.getColor("RoomView", "Saving Background");
      SCENE_ICON = KSkinManager.getImage("05","100");
      CONFIRMATION_ICON = KSkinManager.getImage("05","101").getFrame(1);
      SAVING_RECT_WIDTH = BUBBLE_WIDTH + 1;
      // The rectangle starts one pixel up and left and is one pixel larger, so the clip ellipse
      // slightly overlaps the bubble's edge.
      savingRect = new QRectF(X - 1, Y - 1, SAVING_RECT_WIDTH, BUBBLE_HEIGHT + 1);
      savingClip = new QPainterPath();
      // The ellipse is added before paint ever changes savingRect's width, so the clip keeps the
      // full circle while the fill narrows.
      savingClip.addEllipse(savingRect);

      // Centers the confirmation icon inside the bubble; other icons are drawn at the same offset.
      IMAGE_X = X + ((BUBBLE_WIDTH - CONFIRMATION_ICON.width()) /2);
      IMAGE_Y = Y + ((BUBBLE_HEIGHT - CONFIRMATION_ICON.height()) / 2);
   }

   @Override
   public void installDefaults(KComponent comp) {
      comp.setBounds(0, 0, BOUNDS_WIDTH, BOUNDS_HEIGHT);
      // The cast requires the component to be a KSingleSceneControl, or a ClassCastException is
      // thrown.
      KSingleSceneControl sceneControl = (KSingleSceneControl) comp;
      sceneControl.setActiveIcon(SCENE_ICON.getFrame(0));
      sceneControl.setInactiveIcon(SCENE_ICON.getFrame(2));
      sceneControl.setConfirmIcon(CONFIRMATION_ICON);
   }

   @Override
   public void paint(QPainter painter, KComponent comp) {

      KSingleSceneControl sceneControl = (KSingleSceneControl) comp;
      boolean enabled = comp.isEnabled();
      if (enabled) {
         painter.setOpacity(0.9);
      } else {
         painter.setOpacity(0.5);
      }
      // paint the background circle on which the image will appear
      painter.drawPixmap(0,0, sceneControl.isMousePressed() ? CIRCLE_SELECTED : CIRCLE);

      // Opacity goes back to full so the saving fill is not faded.
      painter.setOpacity(1);
      
      if (sceneControl.isSavingState()) {
         if (KTest.DEBUG_PATH) {
            System.out.println("paint: " + this + " setClipPath(savingClip): QPainterPath@" + savingClip.nativeId());
         }
         painter.setClipPath(savingClip);
         // savingRect is reused across paints, so its width is reset from SAVING_RECT_WIDTH each
         // time rather than shrinking from the last value.
         savingRect.setWidth(SAVING_RECT_WIDTH * (sceneControl.getSavingProgress() / 100));
         painter.fillRect((int) savingRect.x(), (int) savingRect.y(), (int) savingRect.width(), (int) savingRect.height(), SAVING_BACKGOUND);
         // Clipping is turned off so the icon drawn next is not cut to the ellipse.
         painter.setClipping(false);
      }
      QPixmap active = sceneControl.getIcon();
      if (active != null) {

         // paint the image of the scene that it represents
         if (!enabled) {
            painter.setOpacity(0.5);
         }
         painter.drawPixmap(IMAGE_X, IMAGE_Y, active);
         KUtils.refQObject(active);
         // Restores full opacity so a disabled control does not leave later painting faded.
         if (!enabled) {
            painter.setOpacity(1);
         }
      }
   }
}
