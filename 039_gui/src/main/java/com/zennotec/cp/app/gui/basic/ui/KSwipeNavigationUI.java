/*
 * Sets up and paints a row of page-indicator dots for a swipe navigation component.
 * installDefaults gives the component a font, a 100 by 40 size, the plain and selected dot images
 * and the dot spacing. paint reads those values back and draws one dot per page, using the
 * selected look for the current page.
 */
package com.zennotec.cp.app.gui.basic.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KSwipeNavigation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

public class KSwipeNavigationUI extends KComponentUI
{
	private static final double WIDTH = 100;
	private static final double HEIGHT = 40;
	public static final double DOT_SIZE = 3;
	/**
	 * Set in the constructor: 4 on a 9-inch screen, otherwise 8.
	 */
	public final int DOT_SPACE;
	private final QColor DOT_BG = new QColor(0, 0, 0);
	private final QColor DOT_SEL_BG = new QColor(255, 255, 255);
	/**
	 * Frame 0 and frame 1 of the same skin image are the plain and selected dots.
	 */
	private final QPixmap DOT_ICON = KSkinManager.getImage("03", "065").getFrame(0);
	private final QPixmap DOT_ICON_SEL = KSkinManager.getImage("03", "065").getFrame(1);
	
	public KSwipeNavigationUI(){
		super();
		if (KUtils.is9Inch()){
			DOT_SPACE = 4;
		}
		else{
			DOT_SPACE = 8;
		}
	}
	
	public void installDefaults(KComponent c)
	{
		final KSwipeNavigation nav = (KSwipeNavigation)c;
		nav.setFont(KSkinManager.getFont("Defaults","Font"));
		nav.setSize(WIDTH,HEIGHT);
		nav.setIcon(DOT_ICON);
		nav.setIconSelected(DOT_ICON_SEL);
		nav.setDotSpace(DOT_SPACE);
	}
	
	public void paint(QPainter p, KComponent c)
	{
		final KSwipeNavigation nav = (KSwipeNavigation)c;
		final int pages = nav.getPagesCount();
		final int curpage = nav.getCurrentPage();
		final int space = nav.getDotSpace();
		final QPixmap iconBg = nav.getIcon();
		final QPixmap iconSel = nav.getIconSelected();
		for (int i=0; i < pages; i++ )
		{	
			// If either image is missing, small filled squares are drawn instead.
			if( iconBg == null  || iconSel == null)
			{	
				final QColor dotBg = (i == curpage)?DOT_SEL_BG:DOT_BG;
				// This uses the DOT_SPACE field rather than the component's spacing, so with 8 the
				// third dot (i=2) starts at x=(3+8)*2=22.
				p.fillRect((int)((KSwipeNavigationUI.DOT_SIZE + DOT_SPACE) * i),0,(int)KSwipeNavigationUI.DOT_SIZE, (int)KSwipeNavigationUI.DOT_SIZE,dotBg);
			}	
			else
			{
				final QPixmap pp = (i == curpage)?iconSel:iconBg;
				// The stride comes from the plain icon's width, so if it is 10 wide with spacing
				// 8, the fourth dot (i=3) starts at x=54.
				p.drawPixmap((iconBg.width()+ space)*i,0,pp);
				KUtils.refQObject(pp);
			}
		}
	}
}
