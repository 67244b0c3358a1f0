package com.zennotec.cp.app.energy.core.comm;

import com.zennotec.cp.app.energy.core.config.ConfigManager;
import com.zennotec.cp.app.energy.core.error.ErrorFrame;
import com.zennotec.cp.app.energy.core.error.SQIErrorElementExtractor;
import com.zennotec.cp.app.energy.core.error.SQIInbandErrorElementExtractor;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Sends and receives SQI messages and provides them for the registrar.<br>
 */
public class SQIHandler extends ProtocolHandler {
  
  private final MyLogger logger;

  private final SQISender sender;
  
  private final Vector registrars;
  
  private SQIReceiver receiver;

  /**
   * Creates the ProtocolHandler using the given configuration.<br>
   * Creates a receiver and a sender.<br>
   *
   * @param configManager
   */
  public SQIHandler(ConfigManager configManager) {
    super();
    // we need them here, because sender and receiver need an observer
    registrars = new Vector();
    logger = MyLogger.getInstance();
    // The observer takes this handler, so the registrar list must exist before the observer is
    // built and the receiver starts.
    final SQIObserver observer =
        new SQIObserver(
            new SQIDataElementExtractor(), new SQIErrorElementExtractor(), new SQIInbandErrorElementExtractor(),
            this);

    logger.fine("SQIHandler", "Creating SQI receiver thread..."); //$NON-NLS-1$ //$NON-NLS-2$
    // The receiver thread starts before the sender is assigned, so messages can arrive before this
    // constructor ends.
    receiver = new SQIReceiver(observer);
    receiver.start();

    sender = new SQISender(observer, configManager);
  }

  /**
   * Creates the ProtocolHandler for the given MUC-C address and port.<br>
   * Creates a sender and a receiver.<br>
   * 
   * @param mucCaddress
   * @param mucCport
   */
  public SQIHandler(String mucCaddress, int mucCport) {
    super();
    // we need them here, because sender and receiver need an observer
    registrars = new Vector();
    logger = MyLogger.getInstance();
    // Here the sender is built first and without the observer.
    sender = new SQISender(mucCaddress, mucCport);
    final SQIObserver observer =
        new SQIObserver(
            new SQIDataElementExtractor(), new SQIErrorElementExtractor(), new SQIInbandErrorElementExtractor(),
            this);

    logger.fine("SQIHandler", "Creating SQI receiver thread..."); //$NON-NLS-1$ //$NON-NLS-2$
    receiver = new SQIReceiver(observer);
    receiver.start();
  }
  
  /**
   * Disposes the ProtocolHandler.
   */
  public void dispose() {
    // Stops accepting and reading connections before the sender stops.
    receiver.stopThread();
    sender.stopThread();
  }

  /**
   * notifies the registrars that a data frame has received.
   * 
   * @param dataFrame
   */
  public void notifyRegistrars_Data(DataFrame dataFrame) {
    // Runs on a reader thread under the SQIObserver lock. Registrars are called in registration
    // order, and an exception from one skips the rest.
    Iterator registrarsIterator = registrars.iterator();
    while (registrarsIterator.hasNext()) {
      ProtocolRegistrar registrar = (ProtocolRegistrar) registrarsIterator.next();

      registrar.notify_Data(dataFrame);
    }
  }

  /**
   * notifies the registrars that a error frame has received.
   * 
   * @param errorFrame
   */
  public void notifyRegistrars_Error(ErrorFrame errorFrame) {
    Iterator registrarsIterator = registrars.iterator();
    while (registrarsIterator.hasNext()) {
      ProtocolRegistrar registrar = (ProtocolRegistrar) registrarsIterator.next();
      registrar.notify_Error(
          errorFrame.getObisErrorNumber(),
          errorFrame.getObisErrorText(),
          errorFrame.getInternalErrorNumber(),
          errorFrame.getInternalErrorText());
    }
  }
  
  /**
   * notifies the registrars that a inband error frame has been received.
   */
  public void notifyRegistrars_InbandError(InbandErrorFrame inbandErrorFrame) {
    Iterator registrarsIterator = registrars.iterator();
    while (registrarsIterator.hasNext()) {
      ProtocolRegistrar registrar = (ProtocolRegistrar) registrarsIterator.next();
      registrar.notify_InbandError(
          inbandErrorFrame.getInternalErrorNumber(),
          inbandErrorFrame.getInternalErrorText());
    }
  }

  /**
   * Registers the given ProtocolRegistrar.<br>
   * 
   * @param registrar
   */
  public void register(ProtocolRegistrar registrar) {
    // Duplicates are not checked. A registrar added twice is notified twice, and unregister
    // removes one entry per call.
    registrars.add(registrar);
  }

  /**
   * Sends a frame with data.<br>
   * 
   * @param frameData
   */
  public void sendData(String frameData) {
    sender.sendData(frameData);
  }
  
  /**
   * Notifies registrars when new timer data will be transmitted.
   * 
   * @param mucTime
   */
  public void notifyRegistrars_Timer(String mucTime) {
    final Iterator registrarsIterator = registrars.iterator();
    while (registrarsIterator.hasNext()) {
      ProtocolRegistrar registrar = (ProtocolRegistrar) registrarsIterator.next();

      registrar.notify_MucTime(mucTime);
    }
  }

  /**
   * Removes the given registrar.<br>
   * 
   * @param registrar
   */
  public void unregister(ProtocolRegistrar registrar) {
    registrars.remove(registrar);
  }
  
  /**
   * Tells the sender that the connection was lost.
   * @param errMsg
   */
  public void connectionLost(String errMsg) {
    // The receiver can report before the ConfigManager constructor has assigned the sender, so it
    // may still be null here.
    if (sender!=null) {
      sender.connectionLost(errMsg);
    }
  }
}
