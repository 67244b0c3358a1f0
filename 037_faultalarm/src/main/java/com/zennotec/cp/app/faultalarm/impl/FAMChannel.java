/*
 * Holds the settings of one message-center channel, read once in the constructor from the
 * CHANNEL<id> child of the given configuration node. Missing or out-of-range values fall back to
 * defaults. Getters return the cached values and build configuration key names. The three setters
 * change a cached flag and write it back through the ApplicationWrapper, but only when the value
 * really changes.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.sys.config.ConfigNode;

public class FAMChannel {

	public static final int TYPE_ALARM = 0;
	public static final int TYPE_HINT = 1;
	public static final int TYPE_FAULT = 2;
	
	private int id;
	private int type = TYPE_ALARM;
	private boolean emailEnable = false;
	private boolean blipEnable = false;
	private int dataType = 1;
	private int sendAck = 1;
	private boolean alarmEnabled = false;
	private int alarmDuration = 1;
	private boolean sceneEnable = true;
	private ConfigNode cfNode;
	private ApplicationWrapper wrapper;
	
	public FAMChannel(int id, ConfigNode cfNode, ApplicationWrapper wrapper) {
		Byte tempByte;
		Boolean tempBoolean;
		Integer tempInt;
		
		this.id = id;
		this.wrapper = wrapper;
		// If the CHANNEL<id> child is absent, the constructor returns early and every field keeps
		// its declared initial value, including sceneEnable true. A present node that has no
		// SCENE_ENABLE gives false instead.
		this.cfNode = cfNode.getChild("CHANNEL" + this.id);
		if (this.cfNode == null) {
			Logger.error("Missing channel " + this.id + " configuration");
			return;
		}
		// MSG_TYPE is read as a Byte and counted from 1, so stored 1, 2 and 3 become TYPE_ALARM,
		// TYPE_HINT and TYPE_FAULT. Stored 0 gives -1 and 7 gives 6, and both are reset to
		// TYPE_ALARM, as is a missing value.
		tempByte = (Byte) this.cfNode.getProperty("MSG_TYPE");
		if (tempByte != null) {
			this.type = tempByte.intValue() - 1;
			if (this.type < 0 || this.type > 2)
				this.type = 0;
		}
		else
			this.type = 0;
		tempBoolean = (Boolean) this.cfNode.getProperty("EMAIL_ENABLE");
		if (tempBoolean != null)
			this.emailEnable = tempBoolean.booleanValue();
		else
			this.emailEnable = false;
		tempBoolean = (Boolean) this.cfNode.getProperty("BLIP_ENABLE");
		if (tempBoolean != null)
			this.blipEnable = tempBoolean.booleanValue();
		else
			this.blipEnable = false;
		tempByte = (Byte) this.cfNode.getProperty("MSG_DATATYPE");
		if (tempByte != null)
			this.dataType = tempByte.intValue();
		else
			this.dataType = 1;
		tempByte = (Byte) this.cfNode.getProperty("SEND_ACK");
		if (tempByte != null)
			this.sendAck = tempByte.intValue();
		else
			this.sendAck = 1;
		tempBoolean = (Boolean) this.cfNode.getProperty("ALARM_SOUND");
		if (tempBoolean != null)
			this.alarmEnabled = tempBoolean.booleanValue();
		else
			this.alarmEnabled = false;
		// ALARM_DURATION is accepted from 0 to 5 inclusive; a missing value or one outside that
		// range, such as 9 or -1, becomes 1.
		tempInt = (Integer) this.cfNode.getProperty("ALARM_DURATION");
		if (tempInt != null) {
      this.alarmDuration = tempInt.intValue();
      if (this.alarmDuration < 0 || this.alarmDuration > 5)
      	this.alarmDuration = 1;
    }
		else
			this.alarmDuration = 1;
		tempBoolean = (Boolean) this.cfNode.getProperty("SCENE_ENABLE");
		if (tempBoolean != null)
			this.sceneEnable = tempBoolean.booleanValue();
		else
			this.sceneEnable = false;
		Logger.debug("Channel " + id + " initialized! blipEnable=" + blipEnable + ";" +
				"emailEnable=" + emailEnable + ";sceneEnable=" + sceneEnable + ";" +
						"sceneID=" + id + ";sendAck=" + sendAck);
	}

	public int getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return "CHANNEL" + this.id + "." + FAMLogic.PROPERTY_NAME_ALARM;
	}

	public boolean isBlipEnabled() {
		return this.blipEnable;
	}

	public boolean isAcousticAlarmEnabled() {
		return this.alarmEnabled;
	}

	public boolean isEmailEnabled() {
		return emailEnable;
	}
	
	public boolean isSceneEnabled() {
		return sceneEnable;
	}

	/**
	 * Each setter returns without writing when the value is unchanged, so repeated calls cause no
	 * configuration save. Otherwise it saves under CP-MSGCNTR / CHANNEL<id>, with the same
	 * property name the constructor reads.
	 */
	public void setBlipEnable(boolean bEnabled) {
		if (this.blipEnable == bEnabled)
			return;
		this.blipEnable = bEnabled;
		wrapper.saveConfigProperty(new String[] {"CP-MSGCNTR", "CHANNEL" + this.id}, 
				"BLIP_ENABLE", new Boolean(this.blipEnable));
	}
	
	public void setEmailEnabled(boolean emailEnabled) {
		if (this.emailEnable == emailEnabled)
			return;
		this.emailEnable = emailEnabled;
		wrapper.saveConfigProperty(new String[] {"CP-MSGCNTR", "CHANNEL" + this.id}, 
				"EMAIL_ENABLE", new Boolean(this.emailEnable));
	}
	
	public void setSceneEnabled(boolean sceneEnabled) {
		if (this.sceneEnable == sceneEnabled)
			return;
		this.sceneEnable = sceneEnabled;
		wrapper.saveConfigProperty(new String[] {"CP-MSGCNTR", "CHANNEL" + this.id}, 
				"SCENE_ENABLE", new Boolean(this.sceneEnable));
	}
	
	/**
	 * These builders return property names, not texts: for channel 4, getAckText gives
	 * CHANNEL4.SEND_TXT and getDefaultMessage gives CHANNEL4.TXT_MSG.
	 */
	public String getAckText() {
		return "CHANNEL" + this.id + ".SEND_TXT";
	}
	
	public int getAlarmDuration() {
		return alarmDuration;
	}

	public int getDataType() {
		return dataType;
	}

	public String getDefaultMessage() {
		return "CHANNEL" + this.id + "." + FAMLogic.PROPERTY_TEXT_MESSAGE;
	}

	public int getSendAck() {
		return sendAck;
	}

	/**
	 * The standard scene number is the channel id itself.
	 */
	public int getStandardSceneNumber() {
		return this.id;
	}
}
