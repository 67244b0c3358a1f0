/*
 * Value key pairing a message ID with an addressant ID. Equality and hashing cover both fields, so
 * VMNotificationCategory can match instances through List.contains and the values of its map.
 */
package com.zennotec.cp.app.voicemsg.impl;

/**
 * Data and behavior for a single message.
 *
 */
public class MessageData {

	final int messageID;
	final int addressantID;

	public MessageData(int messageID, int addressantID) {
		this.messageID = messageID;
		this.addressantID = addressantID;
	}

	/**
	 * Example: messageID 5 and addressantID 2 give 31*(31*1+2)+5 = 1028.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + addressantID;
		result = prime * result + messageID;
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals a plain MessageData.
		if (getClass() != obj.getClass())
			return false;
		MessageData other = (MessageData) obj;
		if (addressantID != other.addressantID)
			return false;
		if (messageID != other.messageID)
			return false;
		return true;
	}

	public String toString() {
		return "MessageData [messageID=" + messageID + ", addressantID="
				+ addressantID + "]";
	}
}
