package com.zennotec.cp.app.energy.core.comm;

import com.zennotec.cp.app.energy.core.error.ErrorFrame;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.error.SQIErrorElementExtractor;
import com.zennotec.cp.app.energy.core.error.SQIInbandErrorElementExtractor;
import com.zennotec.cp.app.energy.core.util.MyLogger;

/**
 * All messages read from the socket are being handed in here to get passed on to the appropriate handling
 * methods
 */
public class SQIObserver {
  
  private MyLogger logger;
  
  private SQIDataElementExtractor dataExtractor;
  
  private SQIErrorElementExtractor errorExtractor;
  
  private SQIInbandErrorElementExtractor inbandErrorExtractor;
  
  private SQIHandler handler;

  /**
   * Current incoming message (just for debug)
   */
  public static String newestMessage="";
  
  /*
   * CONSTRUCTOR - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   */
  public SQIObserver(
      SQIDataElementExtractor dataExtractor,
      SQIErrorElementExtractor errorExtractor,
      SQIInbandErrorElementExtractor inbandErrorExtractor,
      SQIHandler handler
    ) {
    logger=MyLogger.getInstance();
    this.dataExtractor=dataExtractor;
    this.errorExtractor=errorExtractor;
    this.inbandErrorExtractor=inbandErrorExtractor;
    this.handler=handler;
  }
  
  /*
   * PUBLIC METHODS - - - - - - - - - - - - - - - - - - - - - - - - - - - -
   */
  /**
   * new inband message arrived.
   * inband messages other than test frames are passed on to the registrars.
   */
  public synchronized void handleInbandMessage(String message) {
    ErrorHandler.getInstance().reportWarning("MUC-C inband response received: "+message);
    logger.fine("SQIObserver","Seems to be an inband error message...");
    // TEST: frames are only logged as a warning and reach no registrar.
    if (!message.startsWith("TEST:")) {
      InbandErrorFrame iframe=inbandErrorExtractor.createErrorFrame(message);
      handler.notifyRegistrars_InbandError(iframe);
    } 
    newestMessage=message;
  }

  /**
   * new protocol message arrived.
   * this method is called by the SQIReader connections, which execute
   * in different threads than the main controller.
   * so, only one SQIReader can call this method at any time.
   */
  public synchronized void handleMessage(String message) {
    logger.finest("SQIObserver","Received message: \""+message+"\"");
    // Dispatch by prefix. The full message, prefix included, goes to the extractor or the
    // registrars.
    if (message.startsWith("DATA:")) {
      logger.fine("SQIObserver","Seems to be a data frame...");
      DataFrame df=dataExtractor.createDataFrame(message);
      handler.notifyRegistrars_Data(df);
    } else if (message.startsWith("ERR:")) {
      logger.fine("SQIObserver","Seems to be an error frame...");
      ErrorFrame ef=errorExtractor.createErrorFrame(message);
      handler.notifyRegistrars_Error(ef);
    } else if (message.startsWith("TIME:")) {
      logger.fine("SQIObserver","Seems to be a timer info...");
      handler.notifyRegistrars_Timer(message);
    } else {
      // Unknown messages reach no registrar but are still recorded in newestMessage.
      logger.warning("SQIObserver","Unknown message!");      
    }
    // for debug
    newestMessage=message;
  }

}
