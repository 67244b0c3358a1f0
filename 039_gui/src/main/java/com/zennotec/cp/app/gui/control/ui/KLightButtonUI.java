/*
 * Paints a light button as an optional glow whose opacity follows the button's value, then an icon
 * drawn from on and off pixmaps plus an optional colour overlay from the icon animation. The
 * inherited painting runs only for buttons that cannot be activated, so activatable buttons are
 * drawn wholly here.
 */
package com.zennotec.cp.app.gui.control.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KIconButton;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KIconButtonUI;
import com.zennotec.cp.app.gui.basic.ui.UIUtil;
import com.zennotec.cp.app.gui.control.KLightButton;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;

public class KLightButtonUI extends KIconButtonUI {


    @Override
    public void paint(QPainter painter, KComponent component) {
        KLightButton button = (KLightButton) component;

        if (!button.canBeActivated())
            super.paint(painter, component);

        int opacity = (int) button.getValue();
        // Since && binds tighter than ||, the glow shows for an activatable button that is
        // activated, or for any other button whose value exceeds 10; the value works as a
        // percentage, so 40 gives opacity 0.4.
        if (button.canBeActivated() && button.isActivated() || 
                !button.canBeActivated() && opacity > 10) {
            painter.setOpacity(opacity / 100.0);
            QRectF tmp = button.getGlowBoundingRect();
            int xx = (int)tmp.x();
            int yy = (int)tmp.y();
            painter.drawPixmap(xx, yy, button.getImageGlow());
            // Opacity goes back to full so the icon pixmaps below are not faded.
            painter.setOpacity(1);
        }
        KIconAnimation iconAnimation = ((KPushButton)button).getIconAnimation();
        if(iconAnimation != null){
            QRectF iconBounds  = ((KIconButton)button).getIconBoundingRect();
            int xx = (int)iconBounds.x();
            int yy = (int)iconBounds.y();
            // With colour on, the on pixmap is drawn only when activated, the overlay follows when
            // the animation has both colour and path, and the off pixmap is laid last over both;
            // without colour the on pixmap is always drawn.
            if(button.isEnableColor()){
                if (button.canBeActivated() && button.isActivated()) {
                    painter.drawPixmap(xx, yy, button.getImageLightOn());
                }
                QColor lightColor = iconAnimation.getLightColor();
                QPainterPath lightPath = iconAnimation.getLightPath();
                if(lightColor != null && lightPath != null){
                    QPointF pos = iconBounds.topLeft();
                    QSize size = iconBounds.size().toSize();
                    UIUtil.paintColorAddon( painter,  lightColor,  pos, size );
                    KUtils.refQObject(pos);
                    KUtils.refQObject(size);
                }
                painter.drawPixmap(xx, yy, button.getImageLightOff());
            }else{
                painter.drawPixmap(xx, yy, button.getImageLightOn());
            }
        }
    }
}
