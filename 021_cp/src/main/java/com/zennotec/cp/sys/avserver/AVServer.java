/*
 * Declares a camera-presence check and a snapshot capture that returns raw bytes.
 */
package com.zennotec.cp.sys.avserver;

public
interface AVServer
{
  boolean
  isCameraInstalled ();

  byte []
  captureSnapshot () throws Exception;
}
