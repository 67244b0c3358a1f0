/*
 * Paints one row of a multi-column list: an optional striped background, then separators between
 * visible columns, with spanned columns merged so no separator is drawn inside a span. Row height
 * is fixed when the object is built, from the screen variant and the size flag, and
 * installDefaults pushes it, with the skin font and colours, onto the row component. The column
 * array passed to the constructor is shared with the caller and read on every paint.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRow;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QPainter;

public class KListRowUI extends KComponentUI
{
	//default parameters========================================================
    public final QFont FONT = KSkinManager.getFont("SelectionList", "Font");

    public final QColor SEPARATOR_ROW1 = KSkinManager.getColor("Flyout", "Separator 1");
    public final QColor SEPARATOR_ROW2 = KSkinManager.getColor("Flyout", "Separator 2");

    public final QColor ROW_HIGHLIGHT_BACKGROUND = KSkinManager.getColor("SelectionList", "Highlight Background");

    public final QColor FOREGROUND = KSkinManager.getColor("SelectionList", "Foreground");
    public final QColor FOREGROUND_ACTIVE = KSkinManager.getColor("SelectionList", "Selection foreground");
    public final int ROW_HEIGHT;

	//UI init===================================================================
    public static int getRowHeight(boolean isSize3){
        // 9-inch screens use 46 when isSize3 is set and 36 otherwise; other screens use 70 and 46.
        return KUtils.is9Inch() ? (isSize3?46:36) : (isSize3?70:46);
    }

    public void installDefaults(KComponent component)
    {
        component.font = FONT;
        component.setHeight(ROW_HEIGHT);
        component.foreground = FOREGROUND;
        component.pressedForeground = FOREGROUND_ACTIVE;
    }

	//fields====================================================================
	private KListColumn[] columns;
	
	public void paint(QPainter painter, KComponent comp)
	{
		KListRow riv = (KListRow)comp;
		KList list = riv.getList();
		
		//table colors
		if(!list.isTransparentRows())
		{
			// Striping stays stable while scrolling: with first visible child index 3, oddOrEven
			// is 1, so the row with sort index 1 gives 2, which is even, and gets filled.
			int oddOrEven = list.getFirstChildIndex()%2 == 0?0:1;
			if((riv.getSortIndex() + oddOrEven)%2 == 0)
			{
				QRectF rr = riv.boundingRect();
				painter.fillRect((int)rr.x(), (int)rr.y(), (int)rr.width(), (int)rr.height(), ROW_HIGHLIGHT_BACKGROUND);
			}
		}

		//paint separators with span detection
		int lastColumnWidth = 0;
		int height = (int)riv.getHeight();
		// The last column never gets a separator after it, so the loop stops one short; an empty
		// array gives len -1 and draws nothing. getColumnsSpan must have an entry for every index
		// visited.
		for(int columnIndex = 0, len = columns.length - 1; columnIndex < len; columnIndex++)
		{
			KListColumn column = columns[columnIndex];
			KListColumn lastVisibleColumn = column;
			
			int colSpace = riv.getColumnsSpan()[columnIndex];
			// A span of n skips the next n-1 columns and adds their visible widths. For example,
			// span 3 at index 0 adds columns 1 and 2 and moves columnIndex to 2, so the separator
			// lands after column 2.
			if(colSpace > 1)
			{
				int spaceLen = colSpace - 1;
				if(columnIndex < len)
				{
					for(int i = 1; i <= spaceLen; i++)
					{
						lastVisibleColumn = columns[columnIndex + i];
						if(lastVisibleColumn.isVisibleInHeader())
							lastColumnWidth += lastVisibleColumn.getWidth();
					}
					columnIndex += spaceLen;
				}
				else
					return; //out of bound
			}
			
			// column is still the first column of the span, but columnIndex + 1 now points past
			// the span. A separator is drawn only when both sides are visible in the header.
			if(column.isVisibleInHeader() && columnIndex + 1 < columns.length && columns[columnIndex + 1].isVisibleInHeader())
			{
				lastColumnWidth += column.getWidth();
				
				// Each separator is a two-pixel line: the first colour sits just left of the
				// boundary and the second sits on it.
				painter.setPen(SEPARATOR_ROW1);
				painter.drawLine(lastColumnWidth - 1, 0, lastColumnWidth - 1, height);
				painter.setPen(SEPARATOR_ROW2);
				painter.drawLine(lastColumnWidth, 0, lastColumnWidth, height);
			}
		}
	}

    public double getRowHeight(){
        return ROW_HEIGHT;
    }
	
	//constructor===============================================================
	public KListRowUI(boolean isSize3, KListColumn[] columns)
	{
        this.ROW_HEIGHT = getRowHeight(isSize3);
		this.columns = columns;
	}
}
