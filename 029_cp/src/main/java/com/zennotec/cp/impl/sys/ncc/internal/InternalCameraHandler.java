/*
 * Dispatches remote camera messages by their leading action byte to a shared camera control,
 * writing any reply into the response packet. Each action first claims control for the sender's
 * address and confirms access with a ping; stop-transmitting claims control without the ping.
 * Successful replies go out under RMCAM_RES. Failures are logged and answered with an ERROR_RES
 * message carrying a one-byte code. A closed connection, or a failed ping, tells the control that
 * the client has disconnected, and release drops the control reference, so it must come after the
 * last message or close callback.
 */
package com.zennotec.cp.impl.sys.ncc.internal;

import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Handles remote camera control messages.
 */
public class InternalCameraHandler implements MessageHandler, CloseListener {
  
  public static final int LOG_LEVEL         = 3;
  public static final String MESSAGE_TOPIC      = "RMCAM";
  public static final String MESSAGE_RESP_TOPIC   = "RMCAM_RES";
  public static final String ERROR_RESPONSE_TOPIC   = "ERROR_RES";

  /**
   * Set once by the constructor and nulled by release; every handler path goes through it.
   */
  private InternalCameraControl cameraControl;

  /**
   * 
   * @param cameraControl -
   *            The camera control the messages are delegated to
   */
  public InternalCameraHandler(InternalCameraControl cameraControl) {
    this.cameraControl = cameraControl;
  }
  
  public void release() {
  
    // After this, processMessage fails inside its try and answers with error code 0, while
    // connectionClosed would throw.
    cameraControl = null;
  }

  public void openChannel(Connection connection, Channel chann) {
    // nothing to do
  }

  public void processMessage(
      Connection connection, 
      Message message, 
      Packet response) {
    
    String messageType = message.getType();
    
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, 
          "[" + connection.getURL() + "]"
          + " Proccess NEW message with topic [" + messageType + "]...");
    }
    
    String address = connection.getAddress();
    DataInputStream in = message.getInput();
    
    try {
      // The first payload byte selects the action; the stream is handed on to the helpers, but
      // they read nothing more from it.
      byte action = in.readByte();
      switch (action) {
      case InternalCameraManager.ping_ACTION: {
        gainControl(address);
        break;
      }
      case InternalCameraManager.captureSnapshot_ACTION: {
        gainControl(address);
        snapshot(address, in, response);
        break;
      }
      case InternalCameraManager.getVideoURL_ACTION: {
        gainControl(address);
        getVideoURL(address, in, response);
        break;
      }
      case InternalCameraManager.getAudioURL_ACTION: {
        gainControl(address);
        getAudioURL(address, in, response);
        break;
      }
      // Skips the ping check, so a denied client is not handed back here, and no RMCAM_RES message
      // is begun.
      case InternalCameraManager. stopTransmitting_ACTION: {
        cameraControl.gainControl(address);
        cameraControl.stopTransmitting(address);
        break;
      }
      // Any unknown action byte is answered with error code 6 through the NetworkCameraException
      // branch.
      default:
        throw new NetworkCameraException
          ("Not supported action: " + action, 
              (byte) 6);
      }
      
    } 
    catch (NetworkCameraException nce) {
      Logger.error(LOG_LEVEL, 
          "[" + connection.getURL() + "]"
          + " Failed to handle message with topic [" + messageType  + "]! " +
          "Reason: " + nce.getMessage() + ". Error code " + nce.getErrorCode(), 
          nce);
      
      // Sends the exception's own code, for example 6 for an unsupported action.
      sendErrorResponse(response, nce);
    }
    catch (Exception e) {
      Logger.error(LOG_LEVEL, 
          "[" + connection.getURL() + "]"
          + " Failed to handle message with topic [" + messageType  + "]! " +
          "Reason: " + e.getMessage(), 
          e);
      
        
      // Any other failure, such as an I/O error reading the action byte, is reported with code 0.
      sendErrorResponse(response);
    }
    
  }
  /**
   * Gives the client control; a client that is then denied access gives it back.
   */
  private void gainControl(String address) throws NetworkCameraException {
    cameraControl.gainControl(address);
    try {
      cameraControl.ping(address);
    }
    catch (NetworkCameraException nce) {
      // Hands control back before rethrowing, so a denied address does not keep holding control.
      cameraControl.clientDisconnected(address);
      throw nce;
    }
  }
  
  private void snapshot(
      String clientAddress, 
      DataInputStream in, 
      Packet response) throws Exception {
    
    byte[] snapshot = cameraControl.captureSnapshot(clientAddress);
    
    Message responseMessage = null;
    try {
      responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
      
      DataOutputStream out = responseMessage.getOutput();
      
      // The length prefix tells the reader how many bytes follow: a 1200-byte snapshot becomes the
      // int 1200 followed by those 1200 bytes.
      out.writeInt(snapshot.length);
      out.write(snapshot);
    }
    catch (Exception e) {
     
      // Rethrown so that processMessage logs it and sends an error response.
      throw e;
    }
  }
  
  private void getVideoURL(
      String clientAddress, 
      DataInputStream in, 
      Packet response) throws Exception {
    
    String url = cameraControl.getVideoURL(clientAddress);
    
    Message responseMessage = null;
    try {
      responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
      
      DataOutputStream out = responseMessage.getOutput();
      // writeUTF writes a two-byte length and then modified UTF-8; a URL longer than 65535 encoded
      // bytes throws and is reported as code 0.
      out.writeUTF(url);
    }
    catch (Exception e) {
     
      throw e;
    }
  }
  
  private void getAudioURL(
      String clientAddress, 
      DataInputStream in, 
      Packet response) throws Exception {
    
    String url = cameraControl.getAudioURL(clientAddress);
    
    Message responseMessage = null;
    try {
      responseMessage = response.beginMessage(MESSAGE_RESP_TOPIC);
      DataOutputStream out = responseMessage.getOutput();
      out.writeUTF(url);
    }
    catch (Exception e) {
      throw e;
    }
  }
  
  private void sendErrorResponse(Packet response, NetworkCameraException nce) {
    // A null exception falls back to code 0, the same code the generic overload sends.
    byte errorCode = 0;
    if (nce != null) {
      errorCode = nce.getErrorCode();
    }
    sendErrorResponse(response, errorCode);
  }
  
  private void sendErrorResponse(Packet response) {
    byte errorCode = 0;
    sendErrorResponse(response, errorCode);
  }
  
  private void sendErrorResponse(Packet response, byte errorCode) {
    try {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Send error response " + errorCode);
      }
      Message responseMessage = response.beginMessage(ERROR_RESPONSE_TOPIC);
      DataOutputStream out = responseMessage.getOutput();
      out.writeByte(errorCode);
    }
    catch (Exception e) {
      // Swallowed after logging, so a failure while reporting an error never escapes
      // processMessage.
      Logger.error(LOG_LEVEL, "Failed to send error response message", e);
    }
  }
  
  public void connectionClosed(Connection connection, int reason) {
    // Releases whatever control the closing client's address held.
    cameraControl.clientDisconnected(connection.getAddress());
  }
  

}
