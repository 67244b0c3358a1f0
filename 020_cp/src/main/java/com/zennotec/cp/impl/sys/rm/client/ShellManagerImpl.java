/*
 * Sends shell commands to a remote panel over the connection held by a CPConnectionImpl, one
 * message per call on the "SHELL" topic. Every public method takes the same steps: an optional
 * debug line through the static Logger, a new message from the current Connection, a one-byte
 * action code followed by that command's arguments, then a hand-off to the static
 * CPConnectionImpl.sendMessage. The three queries (getCurrentScreeen, calcWidth, getFreeSpace)
 * pass true to sendMessage, take the returned message and read its fields in a fixed order.
 * Failures while building a message become CPException code 0, and failures while reading a
 * response become code 10.
 */
package com.zennotec.cp.impl.sys.rm.client;

import com.zennotec.cp.sys.rm.client.CPConfigurationObject;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.ShellManager;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Implementation of the ShellManager class
 */
public class ShellManagerImpl implements ShellManager {

  /**
   * The message topic
   */
  public static final String MESSAGE_TOPIC = "SHELL";

  /**
   * The corresponding CP Connection object
   */
  private CPConnectionImpl cpConnection = null;

  /**
   * Constructor
   * 
   * @param cpConnection
   *            The Connection object
   */
  public ShellManagerImpl(CPConnectionImpl cpConnection) {
    // The wrapper is stored rather than its Connection, so each command asks it for the Connection
    // at the moment of the call.
    this.cpConnection = cpConnection;
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#showCPFrame()
   */
  public void showCPFrame() throws CPException {
    // Logger.isDebugOn returns false while no Logger has set up the static log, so this guard also
    // keeps Logger.debug from running before that log exists.
    if (Logger.isDebugOn()) {
      Logger.debug("showCPFrame()");
    }
    // Fetched fresh on every call, so each message is created from whatever Connection the wrapper
    // holds at that time.
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      // Every method except shutdown passes true as the second argument here.
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      // The first byte selects the command. Each public method writes its own code, from 0x01 to
      // 0x0e, with the two identifyPanel overloads on 0x0b and 0x0c, so a new command needs an
      // unused code.
      byte action = 0x01;
      out.writeByte(action);
    } catch (Exception e) {
      // Any exception from creating or writing the message, IOException included, is wrapped with
      // code 0, and nothing is sent.
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    // false means no reply is awaited, so whatever sendMessage returns is ignored.
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#goToWelcomeScreen()
   */
  public void goToWelcomeScreen() throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("goToWelcomeScreen()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x02;
      out.writeByte(action);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#goToScreen(com.zennotec.cp.sys.rm.client.CPConfigurationObject)
   */
  public void goToScreen(CPConfigurationObject conf) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("goToScreen()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x03;
      out.writeByte(action);
      // writeUTF puts a two-byte length before the modified UTF-8 bytes. A type longer than 65535
      // encoded bytes, or a null conf or null type, throws inside the try and so ends as
      // CPException code 0.
      out.writeUTF(conf.getConfigType());
      // The body is therefore 1 + (2 + n) + 4 bytes, where n is the encoded length of the type;
      // for "main" that is 11 bytes.
      out.writeInt(conf.getInstanceId());
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#getCurrentScreeen()
   */
  public CPConfigurationObject getCurrentScreeen() throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("getCurrentScreeen()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x04;
      out.writeByte(action);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    // true makes sendMessage hand back the reply, which is read below.
    Message responseMessage = CPConnectionImpl.sendMessage(message, true);
    try {
      DataInputStream in = responseMessage.getInput();
      // Fields are read in the same order the request side of this protocol writes a configuration
      // object: the UTF type, then the int id.
      String configType = in.readUTF();
      int configId = in.readInt();
      return new CPConfigurationObject(configType, configId);
    } catch (Exception e) {
      // Code 10 separates reply-reading failures from message-creation failures (code 0). This
      // includes a reply too short for the expected fields.
      throw new CPException("Failed to read response message! Reason: " + e.getMessage(),
          10);
    }
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#mousePress(int, int)
   */
  public void mousePress(int xpos, int ypos) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("mousePress()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x05;
      // DataOutputStream writes ints big-endian, so the body is 1 + 4 + 4 = 9 bytes.
      out.writeByte(action);
      out.writeInt(xpos);
      out.writeInt(ypos);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#mouseRelease(int, int)
   */
  public void mouseRelease(int xpos, int ypos) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("mouseRelease()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x06;
      out.writeByte(action);
      out.writeInt(xpos);
      out.writeInt(ypos);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#mouseTouch(int, int, int)
   */
  public void mouseTouch(int xpos, int ypos, int pressTime) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("mouseTouch()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      // pressTime is sent as the raw int given, with no unit conversion or range check on this
      // side.
      byte action = 0x07;
      out.writeByte(action);
      out.writeInt(xpos);
      out.writeInt(ypos);
      out.writeInt(pressTime);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#mouseMove(int, int, int, int, int)
   */
  public void mouseMove(int xpos1, int ypos1, int xpos2, int ypos2, int speed) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("mouseMove()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      // Both end points and the speed follow the code as five ints, giving a 21-byte body.
      byte action = 0x08;
      out.writeByte(action);
      out.writeInt(xpos1);
      out.writeInt(ypos1);
      out.writeInt(xpos2);
      out.writeInt(ypos2);
      out.writeInt(speed);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#calcWidth(String[])
   */
  public int calcWidth(String[] labels) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("calcWidth()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x09;
      out.writeByte(action);
      // The labels go as one UTF string, so the joined text must stay within writeUTF's 65535-byte
      // limit or the call fails with code 0.
      out.writeUTF(createLablesString(labels));
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }

    Message responseMessage = CPConnectionImpl.sendMessage(message, true);
    try {
      DataInputStream in = responseMessage.getInput();
      // The reply carries a single int and nothing else.
      return in.readInt();
    } catch (Exception e) {
      throw new CPException("Failed to read response message! Reason: " + e.getMessage(),
          10);
    }
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#setDateTimeLapse(int)
   */
  public void setDateTimeLapse(int factor) throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("setDateTimeLapse()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      // The factor is passed through unchanged; zero and negative values are not rejected here.
      byte action = 0x0a;
      out.writeByte(action);
      out.writeInt(factor);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#identifyPanel()
   */
  public void identifyPanel() throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("identifyPanel()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x0b;
      out.writeByte(action);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see ShellManager#identifyPanel(int)
   */
  public void identifyPanel(int duration) throws CPException {
    if (Logger.isDebugOn()) {
      // Unlike the other methods, this debug line includes the argument value.
      Logger.debug("identifyPanel(" + duration + ")");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      // Same command family as 0x0b, but with a four-byte duration after the code.
      byte action = 0x0c;
      out.writeByte(action);
      out.writeInt(duration);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#getFreeSpace()
   */
  public long getFreeSpace() throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("getFreeSpace()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      message = connection.createMessage(MESSAGE_TOPIC, true);
      DataOutputStream out = message.getOutput();
      byte action = 0x0d;
      out.writeByte(action);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    Message responseMessage = CPConnectionImpl.sendMessage(message, true);
    try {
      DataInputStream in = responseMessage.getInput();
      // The reply is one eight-byte long, read big-endian.
      return in.readLong();
    } catch (Exception e) {
      throw new CPException("Failed to read response message! Reason: " + e.getMessage(),
          10);
    }
  }

  /**
   * @see com.zennotec.cp.sys.rm.client.ShellManager#shutdown()
   */
  public void shutdown() throws CPException {
    if (Logger.isDebugOn()) {
      Logger.debug("shutdown()");
    }
    Connection connection = cpConnection.getConnection();
    Message message = null;
    try {
      // Unlike every other command, shutdown creates its message with false. Like the other
      // one-way commands, it then sends without awaiting a reply.
      message = connection.createMessage(MESSAGE_TOPIC, false);
      DataOutputStream out = message.getOutput();
      byte action = 0x0e;
      out.writeByte(action);
    } catch (Exception e) {
      throw new CPException("Failed to create message! Reason: " + e.getMessage(),
          0);
    }
    CPConnectionImpl.sendMessage(message, false);
  }

  /**
   * Create comma separated string from the labels array
   * 
   * @param labels
   *            The labels
   * @return Comma separated string of the labels
   */
  private String createLablesString(String[] labels) {
    // A null array gives the same empty string as an empty array, so the two cases cannot be told
    // apart once sent.
    if (labels == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    // A comma goes after every element but the last, so {"OK","Cancel"} becomes "OK,Cancel".
    // Commas inside a label are not escaped, so {"a,b"} and {"a","b"} produce the same string, and
    // a null element is appended as "null".
    for (int i = 0; i < labels.length; i++) {
      sb.append(labels[i]);
      if (i < labels.length - 1) {
        sb.append(",");
      }
    }
    return sb.toString();
  }
}
