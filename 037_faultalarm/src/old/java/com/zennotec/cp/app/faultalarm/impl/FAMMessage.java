/*
 * Records one alarm occurrence for a channel and tracks its lifecycle through three timestamps,
 * where zero means the step has not happened. Type and text visibility are looked up through
 * FAMLogic from the channel's current settings on each call.
 */
package com.zennotec.cp.app.faultalarm.impl;

public class FAMMessage {

	private String messageText;
	private String details;
	private long causeTime = 0;
	private long ackTime = 0;
	private long eliminateTime = 0;
	private int channelId;
	private FAMLogic logic;
	
	private FAMMessage() {}
	
	public FAMMessage(int channelId, String message, String details, FAMLogic logic) {
		this.logic = logic;
		this.messageText = message;
		this.channelId = channelId;
		this.details = details;
		causeTime = System.currentTimeMillis();
	}

	public FAMMessage(int channelId, String message, String details,
			long causeTime, long ackTime, long eliminateTime, FAMLogic logic) {
		this.logic = logic;
		this.messageText = message;
		this.channelId = channelId;
		this.details = details;
		this.causeTime = causeTime;
		this.ackTime = ackTime;
		this.eliminateTime = eliminateTime;
	}

	public int getType() {
		return logic.getChannel(channelId).getType();
	}
	
	public int getChannelID() {
		return channelId;
	}

	public long getCauseTime() {
		return causeTime;
	}

	public long getAckTime() {
		return ackTime;
	}

	public long getEliminateTime() {
		return eliminateTime;
	}

	/**
	 * A channel data type of 1 hides the text and returns null; any other data type returns the
	 * stored text.
	 */
	public String getMessageText() {
		if (logic.getChannel(channelId).getDataType() == 1)
			return null;
		return this.messageText;
	}

	public String getDetails() {
		return this.details;
	}

	/**
	 * A message stays current until it is eliminated, and counts as old only once it is both
	 * eliminated and acknowledged. An eliminated but unacknowledged message is neither.
	 */
	public boolean isCurrent() {
		return eliminateTime == 0;
	}

	public boolean isOld() {
		return eliminateTime != 0 && ackTime != 0;
	}

	public boolean isAcknowledged() {
		return ackTime != 0;
	}

	/**
	 * Only the first call records the time and notifies the logic through
	 * sendMessageAcknowledgedDPs; later calls return at once.
	 */
	public void acknowledge() {
		if (ackTime != 0)
			return;
		Logger.debug("Messages for channel: " + channelId + " acknowledged!");
		ackTime = System.currentTimeMillis();
		logic.sendMessageAcknowledgedDPs(this);
	}

	public void eliminate() {
		if (eliminateTime != 0)
			return;
		Logger.debug("Messages for channel: " + channelId + " cause eliminated!");
		eliminateTime = System.currentTimeMillis();
	}
	
	/**
	 * The export copy carries the same field values and shares the same FAMLogic reference.
	 */
	public FAMMessage cloneFAMMessageForExport() {
		FAMMessage result = new FAMMessage();
		result.messageText = messageText;
		result.details = details;
		result.causeTime = causeTime;
		result.ackTime = ackTime;
		result.eliminateTime = eliminateTime;
		result.channelId = channelId;
		result.logic = logic;
		return result;
	}
}
