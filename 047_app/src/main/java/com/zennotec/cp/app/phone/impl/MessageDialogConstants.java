/*
 * Holds the property keys for localized dialog and status texts; CallListenerImpl looks up
 * MESSAGE_OUTGOING_TERMINATED or MESSAGE_INCOMING_TERMINATED through getLocalizedProperty when a
 * call ends.
 */
package com.zennotec.cp.app.phone.impl;

public interface MessageDialogConstants {
	/**
	 * DialListenerImpl passes the literal "MESSAGE_1" and "ERROR_DIALING" instead of these
	 * constants, so changing either value here leaves it reading the old key.
	 */
	public static final String MESSAGE_DIAL_REJECTED = "MESSAGE_1";
	
	public static final String MESSAGE_OUTGOING_TERMINATED = "MESSAGE_2";
	
	public static final String MESSAGE_INCOMING_TERMINATED = "MESSAGE_3";
	
	public static final String ERROR_ACTIVATE = "ERROR_ACTIVATE";
	
	public static final String REGISTRATION_ERROR = "Label.NotRegistered";
	
	public static final String REGISTRATION_OK = "Label.Registered";	
	
	public static final String ERROR_DIALING = "ERROR_DIALING";
	
	public static final String ERROR_CONNECTION = "ERROR_CONNECTION";
	
	public static final String ERROR_INCOMING_ANSWER = "ERROR_INCOMING_ANSWER";
	
	public static final String ERROR_INCOMING_REJECT = "ERROR_INCOMING_REJECT";
	
	public static final String ERROR_INCOMING_HANGUP = "ERROR_INCOMING_HANGUP";
	
	public static final String ERROR_OUTGOING_HANGUP = "ERROR_OUTGOING_HANGUP";
}
