/*
 * Fills a list's background and sets the skin's list font on it. The component's own brush is
 * preferred. Without one, a vertical skin gradient is built once and cached until reloadBg clears
 * it.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPainter;

public class KListUI extends KPanelUI
{
	//default parameters=======================================================
	
	//fonts
	public final QFont FONT = KSkinManager.getFont("SelectionList", "Font");

	public final QColor SEPARATOR_ROW1 = KSkinManager.getColor("Flyout", "Separator 1");
	public final QColor SEPARATOR_ROW2 = KSkinManager.getColor("Flyout", "Separator 2");
	
	//init=====================================================================
	public void installDefaults(KComponent comp)
	{
        KList list = (KList)comp;
        list.setFont(FONT);
	}

	//fields===================================================================
    private QBrush BACKGROUND;
    private KListColumn[] columns;
	
	public KListUI()
	{
	}
	
	public void setColumns(KListColumn[] columns)
	{
		this.columns = columns;
	}

	public void paint(QPainter painter, KComponent comp)
	{
        QBrush compBg = comp.getBackgroundBrush();
        // A brush equal to NoBrush counts as unset, so the skin gradient is used instead.
        if(compBg != null && !compBg.equals(QBrush.NoBrush)){
            QRectF br = comp.boundingRect();
            int xx = (int)br.x();
            int yy = (int)br.y();
            int ww = (int)br.width();
            int hh = (int)br.height();
            painter.fillRect(
                xx, yy, ww, hh,
                compBg
            );
        }else{
            // The gradient runs from 0 to the component height at the moment it is first built. If
            // the height changes later, the cached brush keeps the old span until reloadBg is
            // called.
            if(BACKGROUND == null){
                int alen = (int)comp.getHeight();
                BACKGROUND = new QBrush(KSkinManager.getLinearGradient("SelectionList", "Background", 0,0,0, alen));
            }

            QRectF br = comp.boundingRect();
            painter.fillRect(
                (int)br.x(), (int)br.y(), (int)br.width(), (int)br.height(),
                BACKGROUND
            );
        }
	}

    //drops the cached background so it is rebuilt on the next paint
    public void reloadBg(){
        BACKGROUND = null;
    }
}
