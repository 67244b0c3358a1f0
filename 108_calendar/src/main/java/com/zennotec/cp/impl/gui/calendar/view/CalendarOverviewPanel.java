/*
 * Shows a year overview as twelve month tiles laid out in a four-column, three-row grid, and keeps
 * their marked days in step with the application. The constructor must publish the localized month
 * names before the tiles are built, because each tile reads its label from that shared list when
 * its month is set. It then builds the tiles and loads the marked days from the application's
 * scene days. Every tile forwards clicks to the listener passed in, which release detaches again.
 */
package com.zennotec.cp.impl.gui.calendar.view;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.calendar.CalendarApplication;
import com.zennotec.cp.app.calendar.CalendarDay;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;

import java.util.Vector;

public class CalendarOverviewPanel extends KPanel
{
	/**
	 * Gaps between tiles are smaller on the 9-inch display so the 4x3 grid still fits the page.
	 */
	private final int PADDING_X = KUtils.is9Inch() ? 8: 12;
	private final int PADDING_Y = KUtils.is9Inch() ? 5: 8;

	private KAnnualView[]				months;

	private CalendarApplication			calendarApplication;
	private KActionListener				monthsActionListener;

	public CalendarOverviewPanel( CalendarApplication calendarApplication, ApplicationLocalizer localizer, KActionListener monthsActionListener )
	{
		super( CalendarOverviewPanel.class.getSimpleName() );

		this.monthsActionListener = monthsActionListener;
		this.calendarApplication = calendarApplication;

		KAnnualView.setNames( calendarApplication.getLocalizedMonthNames() );

		setSize( GUIConstants.getApplicationPageSize() );
		initMonths();
		setMarkedDays();
	}

	protected void release()
	{
		// Each tile's listener is removed before the reference is dropped, so the shared listener
		// is not left attached to released tiles.
		for( int i = 0; i < months.length; i++ )
		{
			months[i].removeKActionListener( monthsActionListener );
			months[i] = null;
		}

		months = null;
		calendarApplication = null;
		monthsActionListener = null;

		super.release();
	}

	private void initMonths()
	{
		months = new KAnnualView[12];
		for( int i = 0; i < 12; i++ )
		{
			months[i] = new KAnnualView();
			months[i].setMonth( i );
			// Tile i goes to column i % 4 and row i / 4, so i = 5 lands in column 1, row 1;
			// right-to-left layout mirrors the column to 3 - 1 = 2.
			double x = isRTL() ? ( 3 - i % 4 ) * ( months[i].getWidth() + PADDING_X ): i % 4 * ( months[i].getWidth() + PADDING_X );
			double y = ( i / 4 ) * ( months[i].getHeight() + PADDING_Y );
			months[i].setLocation( x, y );
			months[i].addKActionListener( monthsActionListener );
			add( months[i] );
		}
	}

	/**
	 * Groups the scene days by month and hands each tile zero-based day indexes; a month with no
	 * days gets null, which clears its old marks. Example: day 5 of month 2 becomes index 4 on the
	 * third tile. Month values are used directly as indexes, so they must lie in 0..11.
	 */
	public void setMarkedDays()
	{
		CalendarDay[] days = calendarApplication.getSceneDays();
		Vector[] marked = new Vector[12];
		for( int i = 0; i < days.length; i++ )
		{
			int month = days[i].getMonth();
			if( marked[month] == null ) marked[month] = new Vector();
			marked[month].add( new Integer( days[i].getDayInMonth() - 1 ) );
		}
		for( int i = 0; i < marked.length; i++ )
		{
			if( marked[i] != null )
			{
				int[] tmp = new int[marked[i].size()];
				for( int j = 0; j < marked[i].size(); j++ )
				{
					tmp[j] = ( ( Integer )marked[i].elementAt( j ) ).intValue();
				}
				months[i].setMarkedDays( tmp );
			}
			else
			{
				months[i].setMarkedDays( null );
			}
		}
	}

}
