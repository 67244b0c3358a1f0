/*
 * Draws the header of a drop-down bubble for a coloured light, split by a vertical separator into
 * an icon column and a text area. The icon column shows either a confirmation icon or a layered
 * light icon: colour frame, animated activated glow, tint computed from hue, saturation and
 * lightness, on-frame and colour frame again. The text area shows right-aligned state text or a
 * centred expand image. installDefaults narrows the text bounds to the area right of the
 * separator.
 */
package com.zennotec.cp.app.gui.bubbles.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.UIUtil;
import com.zennotec.cp.app.gui.bubbles.KDropDownControl;
import com.zennotec.cp.app.gui.bubbles.KRGBLightControl;
import com.zennotec.cp.app.gui.bubbles.KSceneControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KRGBLightControlUI extends KDropDownControlUI {
    public final QPixmap IMAGE_GLOW;
    public final QPixmap IMAGE_LIGHT_COLOR;
    public final QPixmap IMAGE_LIGHT_ON;
    
    /**
     * Both are mutated in place on every paint, so the last painted control's colour stays in them
     * until the next paint.
     */
    public final QBrush HUE_BRUSH;
    public final QColor HUE_BRUSH_COLOR;
    
    /**
     * Right edge of the header text, 10 or 13 pixels inside the border.
     */
    private final int HEADER_TEXT_RIGHT;
    
    public KRGBLightControlUI() {
        super(false);
        
        this.IMAGE_GLOW = KSkinManager.getImage("05", "005").getFrame(0);
        
        final KMultipartImage IMAGE_LIGHT = KSkinManager.getImage("05", "036");     
        // Frame 2 is the colour outline drawn below and above the tint, frame 0 the lit overlay.
        this.IMAGE_LIGHT_COLOR = IMAGE_LIGHT.getFrame(2);
        this.IMAGE_LIGHT_ON = IMAGE_LIGHT.getFrame(0);
        
        if (KUtils.is9Inch()) {
            this.HEADER_TEXT_RIGHT = this.BOUNDS_WIDTH - BORDER_SIZE - 10;
            // Separator at 61 or 92 pixels; icons are centred left of it and text starts 2 pixels
            // right of it.
            this.VERTICAL_SEPARATOR_X = 61;
        } else {
            this.HEADER_TEXT_RIGHT = this.BOUNDS_WIDTH - BORDER_SIZE - 13;
            this.VERTICAL_SEPARATOR_X = 92;
        }
        
        // Color of the light, updated from hue, saturation and lightness
        this.HUE_BRUSH_COLOR = new QColor();
        this.HUE_BRUSH = new QBrush(HUE_BRUSH_COLOR);
    }

    @Override
    public void installDefaults(KComponent comp) {
        // Runs after the superclass defaults so these text bounds replace its values.
        super.installDefaults(comp);
        
        final KDropDownControl dd = (KDropDownControl)comp;
        final QRectF textBounds = dd.getTextBounds();
        
        textBounds.setX(VERTICAL_SEPARATOR_X + 2);
        // Width makes the right edge land on HEADER_TEXT_RIGHT, for example BOUNDS_WIDTH -
        // BORDER_SIZE - 10 on 9-inch.
        textBounds.setWidth(HEADER_TEXT_RIGHT - (VERTICAL_SEPARATOR_X + 2));
    }
    
    @Override
    public void paintHeaderIcon(QPainter painter, KDropDownControl compoment) {
        final KRGBLightControl rgbControl = (KRGBLightControl)compoment;
        
        // While a confirmation is active it replaces the whole light icon and nothing else is
        // painted.
        if (((KSceneControl)rgbControl).isActiveConfirmation()) {
            final QPixmap confirmIcon = ((KSceneControl)rgbControl).getConfirmIcon();
            painter.drawPixmap(getIconX(confirmIcon), HEADER_MODE_ICON_Y, confirmIcon);
        } else {
            painter.drawPixmap(getIconX(IMAGE_LIGHT_COLOR), HEADER_MODE_ICON_Y, IMAGE_LIGHT_COLOR);
            
            final KIconAnimation iconAnimation = rgbControl.getIconAnimation();
            // White mode and RGB mode track activation separately; the current mode picks which
            // flag counts.
            final boolean isActivated = rgbControl.isWhite() ? rgbControl.isWhiteActivated() : rgbControl.isRGBActivated();
        
            // Draw mode icon
            // Use animation for drawing activated icon
            
            final double opacity = iconAnimation.getIconOpacity();

            if (isActivated) {
                // Draw the activated icon with the animation's current opacity
                painter.setOpacity(opacity / 100.0);

                final QRectF rect = iconAnimation.getIconBounds();
                // Bounds are truncated to whole pixels for drawPixmap.
                final int xx = (int)rect.x();
                final int yy = (int)rect.y();
                final int ww = (int)rect.width();
                final int hh = (int)rect.height();
                
                painter.drawPixmap(xx, yy, ww, hh, iconAnimation.getOpacityIcons()[1]);
                
                painter.setOpacity(1.0); // Return to full opacity.
            }

            // Set color brush graphic.
            UIUtil.updateColor(HUE_BRUSH_COLOR, rgbControl.getHue(), rgbControl.getSaturation(), rgbControl.getLightness());
            HUE_BRUSH.setColor(HUE_BRUSH_COLOR);

            if (isActivated) {
                painter.drawPixmap(getIconX(IMAGE_LIGHT_ON), HEADER_MODE_ICON_Y, IMAGE_LIGHT_ON);
            }
            
            // The tint is applied at the on-frame's position and size even when the light is not
            // activated.
            UIUtil.paintColorAddon(painter, HUE_BRUSH_COLOR, 
                    new QPointF(getIconX(IMAGE_LIGHT_ON), HEADER_MODE_ICON_Y), IMAGE_LIGHT_ON.size());

            // Draw the light image again on top
            painter.drawPixmap(getIconX(IMAGE_LIGHT_COLOR), HEADER_MODE_ICON_Y, IMAGE_LIGHT_COLOR);
        }
    }
    
    private int getIconX(QPixmap icon) {
        // Centres the icon between X and the separator using integer division: with X 5, separator
        // 92 and a 40-pixel icon, 5 + 47 / 2 = 28.
        return X + (VERTICAL_SEPARATOR_X - X - icon.width()) / 2;
    }
    
    @Override
    public void paintHeaderText(QPainter painter, KDropDownControl component) {
        final KRGBLightControl rgbControl = (KRGBLightControl)component;
        
        if (rgbControl.isStateDisplayVisible()) {
            final String text = component.getText();

            // A null text draws nothing.
            if (text != null) {
                painter.setPen(FOREGROUND_INACTIVE);
                painter.setFont(FONT);
                // Aligned to the bottom right of the bounds set in installDefaults.
                painter.drawText(component.getTextBounds(), KComponent.ALIGNMENT_BOTTOM | KComponent.ALIGNMENT_RIGHT, text);
            }
        } else {
            // Expand image, centered in the area after the separator
            int xOffset = VERTICAL_SEPARATOR_X + 2;
            int yOffset = this.BORDER_SIZE;
            // The area is as wide as the separator's distance from the border and as tall as the
            // closed bubble.
            int width = VERTICAL_SEPARATOR_X - BORDER_SIZE;
            int height = BUBBLE_HEIGHT_CLOSED;
            
            // Loaded from the skin on every paint in this branch.
            final QPixmap expandImage = KSkinManager.getImage("03", "070").getFrame(0);
            
            // Integer division centres the image, rounding an odd leftover down.
            painter.drawPixmap(xOffset + (width - expandImage.width()) / 2, 
                               yOffset + (height - expandImage.height()) / 2, expandImage);
        }
    }
}
