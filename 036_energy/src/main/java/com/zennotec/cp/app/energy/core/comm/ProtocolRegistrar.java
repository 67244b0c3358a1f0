package com.zennotec.cp.app.energy.core.comm;

/**
 * Observer pattern.<br>
 * The Registrar registers at the ProtocolHandler for receiving data, errors, inband errors
 * and the MUC-C time.<br>
 */
public interface ProtocolRegistrar {

  /**
   * With SQIHandler these callbacks run on a socket reader thread, one at a time, under the
   * SQIObserver lock.
   */
  public abstract void notify_InbandError(String inbandErrorNumber, String inbandErrorText);

  public abstract void notify_Data(DataFrame dataFrame);

  public abstract void notify_Error(String obisErrorNumber, String obisErrorText,
      String internalErrorNumber, String internalErrorText);

  public abstract void notify_MucTime(String mucTime);

}
