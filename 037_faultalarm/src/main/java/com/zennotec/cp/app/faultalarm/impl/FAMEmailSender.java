/*
 * Builds and sends the email for one fault-alarm message on a background task, so the caller does
 * not wait on localization or delivery. sendEmail snapshots the message and runs sendEmailInThread
 * on the application's thread pool, or on a new thread when no pool exists. That method composes
 * subject and body from localized templates with the level, channel name, message text and extra
 * text, then hands them to the platform email service. Any failure is logged, not thrown.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMChannel;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zalnoren.util.threadpool.ThreadPoolManager;

public class FAMEmailSender
{
    private FAMApplicationImpl app;
    
    public FAMEmailSender(FAMApplicationImpl app)
    {
        this.app = app;
    }
    
    public void sendEmail(String address, String additionalText, FAMMessage msg, FAMChannel channel)
    {
        final String address1 = address;
        final String additionalText1 = additionalText;
        // The clone keeps the times, text and application reference, so the worker reads a fixed
        // snapshot.
        final FAMMessage msg1 = msg.cloneFAMMessageForExport();
        final FAMChannel channel1 = channel;
        
        Runnable sender = new Runnable()
        {
            public void run()
            {
                try
                {
                    sendEmailInThread(address1, additionalText1, msg1, channel1);
                }
                catch (Exception ex)
                {
                    Logger.error("Error sending e-mail", ex);
                }
            }
        };
        // Falls back to a plain thread when the application has no pool manager.
        ThreadPoolManager tpManager = app.getTPManager();
        if (tpManager != null)
            tpManager.execute(sender, "FAM Email Sender Thread");
        else
            new Thread(sender, "FAM Email Sender Thread").start();
    }
    
    
    public void sendEmailInThread(String address, String additionalText, FAMMessage msg, FAMChannel channel)
    {
        // A channel without EMAIL_ADDR gives a null address here, and nothing is sent.
        if (address == null)
        {
            Logger.error("Email not configured. Sending e-mail aborted!");
            return;
        }
        
        // This cast relies on the application object also being an ApplicationService.
        ApplicationLocalizer localizer = ((ApplicationService)app).getLocalizer();
        
        // here we'll compose the e-mail
        if (additionalText == null)
            additionalText = "";

        String channelName = localizer.getLocalizedConfigProperty(channel.getName(),
                                                                  FAMApplication.PROPERTY_DEFAULT_KEY_TEXT,
                                                                  FAMApplication.DEFAULT_VALUE_TEXT);
        String defaultMessage = localizer.getLocalizedConfigProperty(channel.getDefaultMessage(),
                                                                     FAMApplication.PROPERTY_DEFAULT_KEY_TEXT,
                                                                     FAMApplication.DEFAULT_VALUE_TEXT);
        String realMessage = msg.getMessageText();
        if (realMessage == null)
        {
            // Channels with data type 1 return null text, so their default message is used
            // instead.
            realMessage = defaultMessage;
        }
        
        int type = msg.getType();
        // Alarm is the starting level; fault and hint replace it, and any other type stays alarm.
        String typeStr = localizer.getLocalizedProperty(FAMApplication.PROPERTY_LEVEL_ALARM);
        if (type == FAMChannel.TYPE_FAULT)
            typeStr = localizer.getLocalizedProperty(FAMApplication.PROPERTY_LEVEL_FAULT);
        if (type == FAMChannel.TYPE_HINT)
            typeStr = localizer.getLocalizedProperty(FAMApplication.PROPERTY_LEVEL_HINT);
        // Argument order is fixed for both templates: 0 level, 1 channel name, 2 message text, 3
        // additional text.
        Object[] arguments = { typeStr, channelName, realMessage, additionalText };
        
        String subject  = localizer.getLocalizedProperty("EMAILSUBJECT", arguments);

        String emailBody  = localizer.getLocalizedProperty("EMAILBODY", arguments);
        
        sendEmail(address, subject, emailBody);
    }
    
    
    /**
     * Sends as plain text in UTF-8. An absent email service is only logged at debug level, and
     * send errors are logged.
     */
    private void sendEmail(String address, String subject, String body)
    {
        EMailApplication email = (EMailApplication)app.activator.getEMail();
        if (email != null)
        {
            try
            {
                Logger.debug("Sending email to:'" + address + "' Subject:'" + subject +
                             "' Body:'" + body + "'");
                email.sendEmail(address, subject, body, "text/plain", "UTF-8");
            }
            catch (Exception ex)
            {
                Logger.error("Cannot send e-mail!", ex);
            }
        }
        else
            Logger.debug("Email sender not available!");
    }
    
}
