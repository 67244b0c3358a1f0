/*
 * Paints a page title split into segments by the separator characters, with a direction-specific
 * separator image between segments. The total width is measured first, so the row can be
 * right-aligned in RTL or left-aligned in LTR. Each segment is then drawn centred in a box of its
 * own width.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

import java.util.StringTokenizer;

/**
 * Paints a page title whose parts are separated by separator images.
 */
public class KPageTitleUI extends KLabelUI
{
	public void paint(QPainter painter, KComponent component) {
		//paint label in center mode
		KPageTitle comp = (KPageTitle)component;

		int w = (int)Math.round(comp.getWidth());
		int h = (int)Math.round(comp.getHeight());
        final String text = ((KPageTitle)component).getText();
        final QPixmap separator = component.isRTL() ? KSkinManager.getImage("61", "002").getFrame(0) : KSkinManager.getImage("61", "001").getFrame(0);
        final int y = (KUtils.is9Inch()?3:6);
        final int oh = separator.height();
        final int ow = separator.width();

        final int hgap = (KUtils.is9Inch()?8:10);
        
		QFont font = comp.getFont();
		painter.setFont(font);
		painter.setPen(comp.getForeground());
		
		QFontMetricsF metrix = new QFontMetricsF(font);
		
        String[] ar = null;
        // Each character of SEPARATOR acts as a delimiter, and empty segments are dropped, so
        // repeated separators produce no blank parts.
        StringTokenizer st = new StringTokenizer(text, KPageTitle.SEPARATOR, false);
        ar = new String[st.countTokens()];
        for(int i = 0; st.hasMoreTokens(); i++)
        {
            ar[i] = st.nextToken();
        }

        //calculate real width
        int width = 0;
        for(int i = 0; i < ar.length; i++)
        {
            width += metrix.width(ar[i]);
            if(i != ar.length - 1)
                width += KPageTitle.SEPARATOR_WIDTH;
        }
        
        // In RTL the measured width is pushed against the right edge; LTR starts at 0.
        int x = component.isRTL() ? w - width : 0;
        
        for(int i = 0; i < ar.length; i++)
        {
            final int l = (int)Math.round(metrix.width(ar[i]));
            painter.drawText(x, 0, l, h, KComponent.ALIGNMENT_HCENTER | KComponent.ALIGNMENT_VCENTER, ar[i]);
            x += l;
            
            if(i != ar.length - 1)
            {
                // Each separator takes its gap on both sides plus its own width. For example, a
                // 100-wide segment with a gap of 8 and a 12-wide image puts the image at x 108 and
                // the next segment at x 128.
                painter.drawPixmap(x + hgap, y, ow, oh, separator);
                x += hgap * 2;
                x += ow;
            }
        }

        KUtils.refQObject(separator);
        metrix.dispose();
	}
}
