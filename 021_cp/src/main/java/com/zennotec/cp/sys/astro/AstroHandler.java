/*
 * Declares sunrise, sunset and target-time queries for a day, using the location and time zone
 * given to setAstroConfiguration.
 */
package com.zennotec.cp.sys.astro;

import java.util.TimeZone;

public
interface AstroHandler
{
  void
  setAstroConfiguration (double latitude, double longitude, TimeZone timeZone);

  int
  getSunriseTime (int day);

  int
  getSunsetTime (int day);

  int
  getTargetTime (int day, int time, int turn);
}
