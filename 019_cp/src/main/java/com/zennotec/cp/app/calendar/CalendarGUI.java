/*
 * Shows days that have events, either as one month or as the whole year.
 */
package com.zennotec.cp.app.calendar;

public interface CalendarGUI
{
	public void showMonth(int monthInYear, CalendarDay[] daysWithEvents);
	public void showOverview(CalendarDay[] daysWithEvents);
}
