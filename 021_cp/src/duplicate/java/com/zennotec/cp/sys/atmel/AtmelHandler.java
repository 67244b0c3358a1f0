/*
 * Declares control of a device's backlight and its display time, plus reads of room temperature,
 * serial number and version strings.
 */
package com.zennotec.cp.sys.atmel;

public
interface AtmelHandler
{
  void
  switchBacklight (boolean turnOn);

  void
  setBacklightDisplay (int millis);

  int
  getBacklightDisplay ();

  double
  getRoomTemperature ();

  String
  getSerialNumber ();

  String
  getAtmelVersion ();

  String
  getEEPROMVersion ();
}
