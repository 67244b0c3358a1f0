/*
 * Paints a month tile: a background, a grid of day squares, and the month name above them. Colours
 * and font come from the AnnualView skin section when defaults are installed. Days fill eight
 * columns and up to four rows that sit on the tile's bottom edge; the label baseline sits a top
 * inset above that grid. Right-to-left tiles mirror both the day columns and the label.
 */
package com.zennotec.cp.impl.gui.calendar.view;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KActionPanelUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;

public class KAnnualViewUIImpl extends KActionPanelUI implements KSections, KFonts, KColors
{
	private final static String	DAY_DEFAULT			= "Day Default";
	private final static String	DAY_MARKED			= "Day Marked";

	private QColor				dayColorNormal;
	private QColor				dayColorMarked;

	protected final int			HORIZONTAL_GAP		= KUtils.is9Inch() ? 3: 6;
	protected final int			VERTICAL_GAP		= KUtils.is9Inch() ? 3: 6;
	protected final int			INSETS_LEFT			= KUtils.is9Inch() ? 5: 12;
	protected final int			INSETS_RIGHT		= KUtils.is9Inch() ? 5: 12;
	protected final int			INSETS_TOP			= KUtils.is9Inch() ? 7: 19;
	protected final int			INSETS_BOTTOM		= KUtils.is9Inch() ? 5: 15;

	/**
	 * Size of one day square; the gaps and insets above set the spacing around it.
	 */
	protected final QSize		DAY_RECT			= KUtils.is9Inch() ? new QSize( 20, 16 ): new QSize( 30, 25 );

	public KAnnualViewUIImpl()
	{
	}

	public void installDefaults( KComponent view )
	{
		super.installDefaults( view );

		dayColorNormal = KSkinManager.getColor( "AnnualView", DAY_DEFAULT );
		dayColorMarked = KSkinManager.getColor( "AnnualView", DAY_MARKED );

		QColor foreground = KSkinManager.getColor( "AnnualView", "Foreground" );
		QFont font = KSkinManager.getFont( "AnnualView", "Font" );

		view.setFont( font );
		view.setForeground( foreground );
	}

	public void installListeners( KComponent view )
	{
		super.installListeners( view );
	}

	public void paint( QPainter painter, KComponent component )
	{
		super.paint( painter, component );

		KAnnualView view = (KAnnualView) component;
		int width = (int) view.getWidth();
		int height = (int) view.getHeight();

		// While the tile is pressed it uses the pressed brush, so the mouse handlers' repaint
		// shows the press.
		painter.fillRect( 0, 0, width, height, view.isHighlighted() ? view.getPressedBackgroundBrush() : view.getBackgroundBrush() );

		QFontMetricsF metrics = view.getFontMetrics();

		int max = view.getDayCount();
		int[] marked = view.getMarkedDays();

		boolean rtl = view.isRTL();
		// days are drawn as a grid of 8 columns and 4 rows aligned to the bottom
		int paddingTop = height - ( 4 * DAY_RECT.height() + 3 * VERTICAL_GAP + INSETS_BOTTOM );
		for( int i = 0; i < max; i++ )
		{
			boolean isMarked = false;
			// Searches the marked indexes once per day; marks are zero-based, matching i.
			for( int j = 0; j < marked.length; j++ )
				if( i == marked[j] )
				{
					isMarked = true;
					break;
				}

			// Day i uses column i % 8 and row i / 8; with 12-inch sizes, i = 9 gives x = 12 + 36 =
			// 48 and y = 49 + 31 = 80. In right-to-left mode the same x is measured from the right
			// edge.
			int x = INSETS_LEFT + ( i % 8 ) * ( DAY_RECT.width() + HORIZONTAL_GAP );
			x = rtl ? width - x - DAY_RECT.width() : x;
			QColor color = isMarked ? dayColorMarked : dayColorNormal;
			painter.fillRect( x, paddingTop + ( i / 8 ) * ( DAY_RECT.height() + VERTICAL_GAP ), DAY_RECT.width(), DAY_RECT.height(), color );
		}

		String name = view.getName();
		if( name != null && name.length() > 0 )
		{
			QFont font = view.getFont();

			int x = INSETS_LEFT;
			if( rtl )
			{
				// The label is right-aligned with the right inset but never starts left of the
				// left inset, even if the name is wide.
				x = (int) ( width - ( INSETS_RIGHT + metrics.width( name ) ) );
				x = ( x < INSETS_LEFT ) ? INSETS_LEFT : x;
			}

			// The y value is the text baseline: on the 12-inch tile 182 - (100 + 18 + 19 + 15) =
			// 30.
			int y = height - ( 4 * DAY_RECT.height() + 3 * VERTICAL_GAP + INSETS_TOP + INSETS_BOTTOM );

			painter.setPen( view.getForeground() );
			painter.setFont( font );
			painter.drawText( x, y, name );
		}
	}

}
