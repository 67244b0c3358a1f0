/*
 * Holds the request ID and the vector of DataBlock objects parsed from one SQI data frame, handed
 * to each registrar as one unit.
 */
package com.zennotec.cp.app.energy.core.comm;

import java.util.Vector;

/**
 * This class represents a SQI Data Frame.<br>
 */
public class DataFrame {

  private Vector dataBlocks;

  private int requestID;

  public DataFrame(int versionID, int requestID, Vector dataBlocks) {
    this.requestID = requestID;
    this.dataBlocks = dataBlocks;
  }

  public Vector getDataBlocks() {
    return dataBlocks;
  }

  public int getRequestID() {
    return requestID;
  }

}
