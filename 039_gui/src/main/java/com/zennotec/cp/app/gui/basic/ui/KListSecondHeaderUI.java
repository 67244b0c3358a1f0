/*
 * Paints the list's second header as a double separator line along its bottom edge and sets the
 * skin's list font on the header. Background brushes are handed out on request rather than painted
 * here.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KListSecondHeader;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPainter;

public class KListSecondHeaderUI extends KComponentUI
{
	//default parameters=======================================================

	//fonts
	public final QFont FONT = KSkinManager.getFont("SelectionList", "Font");

	//colors
	public final QColor SEPARATOR_ROW1 = KSkinManager.getColor("Flyout", "Separator 1");
	public final QColor SEPARATOR_ROW2 = KSkinManager.getColor("Flyout", "Separator 2");

    private static final boolean HAS_SEPARATORS = false;
	
	//init=====================================================================
    public void installDefaults(KComponent component) {
        KListSecondHeader header = (KListSecondHeader)component;
        header.setFont(FONT);
    }

    //fields===================================================================
    private QBrush BACKGROUND;

    public QBrush getBG(int height){
        return BACKGROUND;
    }

    private QBrush BACKGROUND_PRESSED;
    public QBrush getPressedBG(int height){
        // The pressed brush is built from the skin on first request and then reused; the height
        // argument is ignored, so every caller gets the same brush.
        if(BACKGROUND_PRESSED == null) {
            BACKGROUND_PRESSED = new QBrush(KSkinManager.getColor("ControlFrame", "Highlight Background"));
        }
        return BACKGROUND_PRESSED;
    }

    public void paint(QPainter painter, KComponent component)
	{
		QRectF boundRect = component.boundingRect();
        int height = (int)boundRect.height();

        //double separator line at the bottom
        final int start = 0;
        final int end = (int)boundRect.width();

        // The two lines fill the last two pixel rows, height-2 and height-1, across the full
        // width. They need a height of at least 2 to stay inside the bounds.
        painter.setPen(SEPARATOR_ROW1);
        painter.drawLine(start, height-2, end, height-2);

        painter.setPen(SEPARATOR_ROW2);
        painter.drawLine(start, height-1, end, height-1);
	}  
}
