/*
 * Contract of the fault alarm logic as used by channels, messages and the full-screen view. It
 * hands out channels by id; the current, status-bar and old message lists; deletion and export;
 * and the acknowledgement callback that FAMMessage.acknowledge invokes.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.faultalarm.impl.gui.FAMFullScreenView;

import java.util.Vector;

public interface FAMLogic {

	/**
	 * Suffixes for per-channel property names, which FAMChannel joins as CHANNEL<id>.<suffix>, for
	 * example CHANNEL1.TXT_MSG or CHANNEL1.NAME_ALARM.
	 */
	public static final String PROPERTY_TEXT_MESSAGE = "TXT_MSG";
	public static final String PROPERTY_CURRENT = "TXT_RQST";
	public static final String PROPERTY_NOT_CURRENT = "TXT_NORQST";
	public static final String PROPERTY_EMAIL_ADD_TXT = "EMAIL_ADD_TEXT";
	public static final String PROPERTY_NAME_ALARM = "NAME_ALARM";
	public static final String PROPERTY_LEVEL_ALARM = "Level.Alarm";
	public static final String PROPERTY_LEVEL_HINT = "Level.Hint";
	public static final String PROPERTY_LEVEL_FAULT = "Level.Fault";
	
	/**
	 * Keys for default texts, paired with the fallback values declared below them.
	 */
	public static final String PROPERTY_DEFAULT_KEY_TEXT = "Default.Text";
	public static final String PROPERTY_DEFAULT_KEY_CURRENT = "Default.Current";
	public static final String PROPERTY_DEFAULT_KEY_NOT_CURRENT = "Default.NotCurrent";
	
	public static final String DEFAULT_VALUE_TEXT = "<Text>";
	public static final String DEFAULT_VALUE_CURRENT = "Current";
	public static final String DEFAULT_VALUE_NOT_CURRENT = "Not current";
	
	String getEmail();

	Vector getMessages();

	Vector getStatusBarMessages();

	Vector getOldMessages();

	void export();

	FAMChannel[] getChannels();

	FAMChannel getChannel(int channelID);

	void delete(FAMMessage famMessage);

	boolean exportEnabled();

	void sendMessageAcknowledgedDPs(FAMMessage famMessage);
	
	void setView(FAMFullScreenView view);
}
