/*
 * Paints a menu button as a toggle whose selected look follows the menu's toggled state, and sets
 * the pressed background from the skin. In vertical arrangement, a menu without an icon gets a
 * shared, fully transparent placeholder pixmap.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KMenuUI extends KToggleButtonUI
{
	protected void paintRect(QPainter painter,
            KPushButton button, 
            QRectF boundingRect, 
            boolean isSelected)
	{
		// The selected state passed in is replaced by the menu's own toggled flag.
		super.paintRect(painter, button, boundingRect, ((KMenu)button).isToggled());
	}

    public void installBackgrounds(KPushButton button){
        ((KComponent)button).setPressedBackground(KSkinManager.getColor("ControlFrame", "Highlight Background"));
    }

    protected QPixmap getCurrentIcon(KPushButton button){
        QPixmap icon = super.getCurrentIcon(button);
        final boolean isVerticalArrangement = ((KMenu)button).isVerticalArrangement();
        if(icon==null && isVerticalArrangement){
            //shared transparent placeholder icon
            QPixmap EMPTY_ICON = (QPixmap)KUtils.getProperty("bje.cp.EMPTY_ICON");
            // The placeholder is created once, 40x40 on 9-inch screens and 64x64 otherwise, filled
            // with zero alpha, and stored as a global property so every menu reuses the same
            // pixmap.
            if(EMPTY_ICON==null){
                EMPTY_ICON = KUtils.is9Inch()?new QPixmap(40, 40):new QPixmap(64, 64);
                QColor black = new QColor(0, 0, 0, 0);
                EMPTY_ICON.fill(black);
                KUtils.refQObject(black);
                KUtils.setProperty("bje.cp.EMPTY_ICON", EMPTY_ICON);
            }
            return EMPTY_ICON;
        }else{
            return icon;
        }
    }
}
