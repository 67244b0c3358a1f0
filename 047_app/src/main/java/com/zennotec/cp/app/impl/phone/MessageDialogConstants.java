/*
 * Message keys posted through the system notifications service, some of them with arguments, such
 * as ERROR_DIALING with the peer's name.
 */
package com.zennotec.cp.app.impl.phone;

public interface MessageDialogConstants
{
    String MESSAGE_DIAL_REJECTED = "MESSAGE_1";
    String MESSAGE_OUTGOING_TERMINATED = "MESSAGE_2";
    String MESSAGE_INCOMING_TERMINATED = "MESSAGE_3";
    String MSG_REGISTRATION_ERROR = "Message.NotRegistered";
    String MSG_REGISTRATION_OK = "Message.Registered";
    String ERROR_DIALING = "ERROR_DIALING";
    String ERROR_INCOMING_ANSWER = "ERROR_INCOMING_ANSWER";
}
