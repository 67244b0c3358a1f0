package com.zennotec.cp.app.energy.core.comm;

import com.zennotec.cp.app.energy.core.error.ErrorFrame;

/**
 * Abstract class to encapsulate the basic methods of the SQI communication.<br>
 * The ProtocolHandler is responsible to send data to the MUC-C, have a registrar, receive data from the
 * MUC-C and notify the registrars about the received data.<br>
 * Whenever the MUC-C sends an UTC time info to the Energy Manager, the new MUC-C UTC time is send to the
 * registrar.
 */
public abstract class ProtocolHandler {
  public abstract void sendData(String data);

  public abstract void register(ProtocolRegistrar registrar);

  public abstract void unregister(ProtocolRegistrar registrar);

  public abstract void notifyRegistrars_Data(DataFrame dataFrame);

  public abstract void notifyRegistrars_Error(ErrorFrame errorFrame);

  public abstract void notifyRegistrars_InbandError(InbandErrorFrame inbandErrorFrame);

  /**
   * Receives the whole timer message. SQIHandler passes it on unchanged, including its "TIME:"
   * prefix.
   */
  public abstract void notifyRegistrars_Timer(String utcTime);

  public abstract void dispose();

  /**
   * Reports a lost connection. SQIHandler forwards it only to its sender.
   */
  public abstract void connectionLost(String errMsg);
}
