/*
 * Declares the contract between the fault-alarm application and its helpers: shared property keys
 * and default texts, GUI activation, the current and old message lists, channel lookup, deletion
 * and export. FAMMessage calls getChannel to find its type and text, and calls
 * sendMessageAcknowledgedDPs from acknowledge.
 */
package com.zennotec.cp.app.faultalarm;

import java.util.Vector;

public interface FAMApplication
{
    public static final String PROPERTY_TEXT_MESSAGE = "TXT_MSG";
    public static final String PROPERTY_CURRENT = "TXT_RQST";
    public static final String PROPERTY_NOT_CURRENT = "TXT_NORQST";
    public static final String PROPERTY_EMAIL_ADD_TXT = "EMAIL_ADD_TEXT";
    /**
     * Suffix of a channel's name key; FAMChannel.getName builds e.g. "CHANNEL3.NAME_ALARM" from
     * it.
     */
    public static final String PROPERTY_NAME_ALARM = "NAME_ALARM";
    public static final String PROPERTY_LEVEL_ALARM = "Level.Alarm";
    public static final String PROPERTY_LEVEL_HINT = "Level.Hint";
    public static final String PROPERTY_LEVEL_FAULT = "Level.Fault";
    /**
     * FAMEmailSender passes this key and DEFAULT_VALUE_TEXT as the fallback when it looks up a
     * channel's localized name or default message.
     */
    public static final String PROPERTY_DEFAULT_KEY_TEXT = "Default.Text";
    public static final String PROPERTY_DEFAULT_KEY_CURRENT = "Default.Current";
    public static final String PROPERTY_DEFAULT_KEY_NOT_CURRENT = "Default.NotCurrent";
    public static final String DEFAULT_VALUE_TEXT = "<Text>";
    public static final String DEFAULT_VALUE_CURRENT = "Current";
    public static final String DEFAULT_VALUE_NOT_CURRENT = "Not current";
    /**
     * Tag that FAMExporter passes to each of its USB, SD card and network share mount calls.
     */
    public static final String CP_MSGCNTR = "CP-MSGCNTR";
    
    void activateGUI();
    void deactivateGUI();
    
    Vector getMessages();
    Vector getOldMessages();    
    
    void export();
    
    FAMChannel[] getChannels();
    FAMChannel getChannel(int channelID);

    void delete(FAMMessage msg);
    void deleteAll();
    
    boolean exportEnabled();
    /**
     * FAMMessage.acknowledge calls this only on a message's first acknowledgement.
     */
    public void sendMessageAcknowledgedDPs(FAMMessage msg);

    public FAMFeedbackGUI getApplicationFeedback();
    
    public void setApplicationFeedback(FAMFeedbackGUI feedback);
}
