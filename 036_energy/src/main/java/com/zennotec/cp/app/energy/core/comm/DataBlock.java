package com.zennotec.cp.app.energy.core.comm;

import java.util.Date;
import java.util.Vector;

/**
 * The SQI data frame contains multiple data blocks.<br>
 * Each data block has an UTC time.<br>
 */
public class DataBlock {

  private final Vector dataElements;

  private Date utcTime;

  /**
   * Stores the given vector itself, not a copy. utcTime is null when the block string had no time
   * token.
   */
  public DataBlock(Date theUTCTime, Vector theElements) {
    utcTime = theUTCTime;
    dataElements = theElements;
  }

  public Vector getDataElements() {
    return dataElements;
  }

  public Date getUtcTime() {
    return utcTime;
  }
}
