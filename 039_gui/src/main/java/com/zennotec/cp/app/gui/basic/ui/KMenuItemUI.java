/*
 * Styles and paints flyout menu items on top of the push-button painter. The constructor picks the
 * item size, icon gap and insets for the screen variant. installDefaults applies them with skin
 * colours and also caches the separator colours that paintFunctionLine draws with, so it must run
 * before any painting. paintText shrinks the main text area to leave room for the additional text,
 * and paintAdditionalText draws that text in the reserved corner. resizeRect keeps an attached
 * submenu panel as wide as the item.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;

public class KMenuItemUI extends KPushButtonUI
{
	//init
	private final int MENU_ITEM_HEIGHT;
	private final int MENU_ITEM_WIDTH;
	private final int LOCK_GAP;
	private final KInsets INSETS;

	//colors
	private QColor SEPARATOR_BG1, SEPARATOR_BG2;

	public KMenuItemUI()
	{
		// 9-inch screens use 191x53 items with a gap of 4; other screens use 244x70 with a gap of
		// 5, each with its own insets.
		if(KUtils.is9Inch())
		{
			//9"
			MENU_ITEM_HEIGHT = 53;
			MENU_ITEM_WIDTH = 191;
			LOCK_GAP = 4;
			INSETS = new KInsets(0, 12, 19, 12);
		}
		else
		{
			MENU_ITEM_HEIGHT = 70;
			MENU_ITEM_WIDTH = 244;
			LOCK_GAP = 5;
			INSETS = new KInsets(0, 15, 26, 15);
		}
	}

	public void installDefaults(KComponent comp)
	{
		KMenuItem mi = (KMenuItem)comp;
		mi.setFont(KSkinManager.getFont("Flyout", "Font"));
		mi.setPressedBackground(KSkinManager.getColor("Flyout", "Highlight Background"));
		mi.setForeground(KSkinManager.getColor("Flyout", "Foreground"));
		mi.setDisabledForeground(KSkinManager.getColor("Defaults", "Disabled foreground"));
		mi.setSize(MENU_ITEM_WIDTH, MENU_ITEM_HEIGHT);
		mi.setIconGap(LOCK_GAP);
		mi.setInsets(INSETS);
		// These colours are only set here; paintFunctionLine uses them as pens, so it depends on
		// this call having run.
		SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
		SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");
	}
	
	protected QColor getCurrentForeground(KPushButton button)
	{
		KMenuItem mi = (KMenuItem)button;

		// An enabled item that is highlighted or selected uses the pressed foreground, falling
		// back to the normal one when that is null. A disabled item uses the disabled foreground,
		// with the same fallback.
		if(button.isEnabled())
			//selected items use the pressed colors as well
			return button.isHighlighted() || mi.isSelectedItem()?
					button.getPressedForeground() == null?
							button.getForeground():
							button.getPressedForeground():

							button.getForeground();
		else
			return button.getDisabledForeground() == null?
					button.getForeground():
					button.getDisabledForeground();
	}

	protected void paintFunctionLine(QPainter painter,
			KPushButton button, 
			double boundWidth)
	{
		// Draws a two-pixel separator across the top edge, at y 0 and y 1, each row in its own
		// skin colour.
		painter.setPen(SEPARATOR_BG1);
		painter.drawLine(0, 0, (int)boundWidth, 0);
		painter.setPen(SEPARATOR_BG2);
		painter.drawLine(0, 1, (int)boundWidth, 1);
	}

	protected void paintRect(QPainter painter,
            KPushButton button, 
            QRectF boundingRect, 
            boolean isSelected)
	{
		KMenuItem menuItem = ((KMenuItem)button);

		//selection state comes from the menu item
		super.paintRect(painter, button, boundingRect, menuItem.isSelectedItem());

		// The watermark is right-aligned at the top of the item: for a 244-wide item and a 30-wide
		// pixmap it starts at x 214.
		if(menuItem.getWatermark() != null)
        {
            int xx = ((int)(boundingRect.width()) - menuItem.getWatermark().width());
			painter.drawPixmap(xx, 0, menuItem.getWatermark());
        }

		//clean up
		KUtils.refQObject(boundingRect);
    }

    protected void paintText(QPainter painter, KPushButton button, QRect boundingText, String text, boolean hasIcon)
    {
        final String addText = button.getAdditionalText();

        // The space reserved is the additional text width plus the right inset. For example, 40 +
        // 15 gives 55, so a 200-wide LTR text box shrinks to 145.
        if (addText != null && addText.length() != 0)
        {
            final QFontMetricsF fontMetrics = button.getActualFontMetrics();
            final int rightInset = (button.getInsets() == null) ? 0 : button.getInsets().right;
            final int textWidth = (int)fontMetrics.width(addText) + rightInset;

            if (((KComponent)button).isRTL())
            {
                // In RTL the reserved space is on the left, so the left edge moves to textWidth
                // plus the right inset again: 55 + 15 gives 70. The right edge stays where it was.
                boundingText.setX(textWidth + rightInset);
            }
            else
            {
                boundingText.setWidth(boundingText.width() - textWidth);
            }

            // Text is cut on the side facing the additional text: the right side in LTR and the
            // left side in RTL.
            final Qt.TextElideMode containingEdge = ((KComponent)button).isRTL() ? Qt.TextElideMode.ElideLeft : Qt.TextElideMode.ElideRight;

            // Do eliding explicitly, because we've effectively shrunk the bounding rectangle of the text.
            text = fontMetrics.elidedText(text, containingEdge, boundingText.width());
        }

        super.paintText(painter, button, boundingText, text, hasIcon);
    }

    protected void paintAdditionalText(QPainter painter, KPushButton button)
    {
        // additional text is drawn at the bottom edge
        final String addText = button.getAdditionalText();

        if (addText != null && addText.length() != 0)
        {
            final QFontMetricsF fontMetrics = button.getActualFontMetrics();
            final double textWidth = fontMetrics.width(addText);

            double xx, yy;

            final KInsets insets = button.getInsets();
            if (insets != null)
            {
                // drawText with a point treats y as the baseline, so the text sits with its
                // baseline bottom-inset pixels above the item's lower edge.
                yy = (((KComponent)button).getHeight() - insets.bottom);

                if (((KComponent)button).isRTL())
                {
                    xx = insets.right;
                }
                else
                {
                    // In LTR the text is right-aligned: width minus right inset minus text width.
                    // In RTL it starts at the right inset from the left edge.
                    xx = (((KComponent)button).getWidth() - insets.right - textWidth);
                }
            }
            else
            {
                // With no insets, the baseline is the bottom edge and the text touches the left or
                // right side.
                yy = ((KComponent)button).getHeight();

                if (((KComponent)button).isRTL())
                {
                    xx = 0;
                }
                else
                {
                    xx = (((KComponent)button).getWidth() - textWidth);
                }
            }

            painter.drawText((int)xx, (int)yy, addText);
        }
    }

	public boolean resizeRect(KPushButton button)
	{
		// Follow-up work runs only when the parent reports that the size changed, and that result
		// is passed back unchanged.
		if(super.resizeRect(button))
		{
			((KComponent)button).repaintGeometry();
			
			//resize the child flyout to match
			KMenu menu = ((KMenuItem)button).getMenu();
			if(menu != null)
			    menu.resizeMenuPanel(((KComponent)button).getWidth());

			return true;
		}
		
		return false;
	}
}
