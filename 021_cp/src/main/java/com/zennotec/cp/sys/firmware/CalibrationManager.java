/*
 * Declares calibration operations: entering calibration mode, loading settings, and accepting or
 * cancelling them, each of which may throw IOException.
 */
package com.zennotec.cp.sys.firmware;

import java.io.IOException;

public
interface CalibrationManager
{
  void
  enterCalibrationMode () throws IOException;

  void
  loadCalibration () throws IOException;

  void
  cancelCalibrationSettings () throws IOException;

  void
  acceptCalibrationSettings () throws IOException;
}
