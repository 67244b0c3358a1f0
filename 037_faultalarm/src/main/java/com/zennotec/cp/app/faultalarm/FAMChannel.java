/*
 * Holds one channel's settings, read from the "CHANNEL<id>" child of a config node, with range
 * checks and defaults for absent values. Messages look up their channel to get their level (alarm,
 * hint or fault) and to decide whether their own text is shown. The blip, email and scene flags
 * can be changed at runtime, and each change is written back through the owning application.
 * Several getters build localization keys from the channel id rather than returning stored text.
 */
package com.zennotec.cp.app.faultalarm;

import com.zennotec.cp.app.faultalarm.impl.FAMApplicationImpl;
import com.zennotec.cp.app.faultalarm.impl.Logger;
import com.zennotec.cp.sys.config.ConfigNode;

public class FAMChannel
{
    private int id;
    /**
     * One of TYPE_ALARM, TYPE_HINT or TYPE_FAULT; the constructor forces any other value to
     * TYPE_ALARM.
     */
    private int type;
    private boolean emailEnable;
    private boolean blipEnable;
    /**
     * A value of 1 makes FAMMessage.getMessageText return null, so the channel's default message
     * is shown instead.
     */
    private int dataType;
    private int sendAck;
    private boolean alarmEnabled;
    private int alarmDuration;
    private boolean sceneEnable;
    private String emailAddress;
    private ConfigNode cfNode;
    private FAMApplicationImpl app;
    
    public static final int TYPE_ALARM = 0;
    public static final int TYPE_HINT = 1;
    public static final int TYPE_FAULT = 2;
    
    /**
     * The defaults below are set first because the method returns early when the channel node is
     * missing. In that case emailAddress stays null and sceneEnable stays true.
     */
    public FAMChannel(int number, ConfigNode root, FAMApplicationImpl app)
    {
        type = TYPE_ALARM; // alarm is default
        emailEnable = false;
        blipEnable = false;
        dataType = 1;
        sendAck = 1;
        alarmEnabled = false;
        alarmDuration = 1;
        sceneEnable = true;
                
        id = number;
        this.app = app;
        // For number 4 the child node looked up is "CHANNEL4".
        cfNode = root.getChild("CHANNEL" + id);
        if (cfNode == null)
        {
            Logger.error("Missing channel " + id + " configuration");
            return;
        }

        // Each property must hold the wrapper type it is cast to (Byte, Boolean, Integer or
        // String), or the cast throws ClassCastException.
        Byte tempByte = (Byte)cfNode.getProperty("MSG_TYPE");
        if (tempByte != null)
        {
            // MSG_TYPE counts from 1: 1 gives alarm, 2 hint, 3 fault. A stored 0 or 4 gives -1 or
            // 3, and both fall back to alarm.
            type = tempByte.intValue() - 1;
            if (type < 0 || type > TYPE_FAULT)
                type = TYPE_ALARM;
        }
        else
            type = TYPE_ALARM;
        
        Boolean tempBoolean;
        tempBoolean = (Boolean)cfNode.getProperty("EMAIL_ENABLE");
        if (tempBoolean != null)
            emailEnable = tempBoolean.booleanValue();
        else
            emailEnable = false;

        tempBoolean = (Boolean)cfNode.getProperty("BLIP_ENABLE");
        if (tempBoolean != null)
            blipEnable = tempBoolean.booleanValue();
        else
            blipEnable = false;

        tempByte = (Byte)cfNode.getProperty("MSG_DATATYPE");
        if (tempByte != null)
            dataType = tempByte.intValue();
        else
            dataType = 1;

        tempByte = (Byte)cfNode.getProperty("SEND_ACK");
        if (tempByte != null)
            sendAck = tempByte.intValue();
        else
            sendAck = 1;

        tempBoolean = (Boolean)cfNode.getProperty("ALARM_SOUND");
        if (tempBoolean != null)
            alarmEnabled = tempBoolean.booleanValue();
        else
            alarmEnabled = false;
        Integer tempInt = (Integer)cfNode.getProperty("ALARM_DURATION");
        if (tempInt != null)
        {
            alarmDuration = tempInt.intValue();
            // Only 0 to 5 is accepted; for example, a stored 9 becomes 1.
            if (alarmDuration < 0 || alarmDuration > 5)
                alarmDuration = 1;
        }
        else
            alarmDuration = 1;

        // Unlike the constructor default of true, an absent SCENE_ENABLE in a present node gives
        // false.
        tempBoolean = (Boolean)cfNode.getProperty("SCENE_ENABLE");
        if (tempBoolean != null)
            sceneEnable = tempBoolean.booleanValue();
        else
            sceneEnable = false;
        
        
        // Stays null when not configured; FAMEmailSender then aborts sending.
        emailAddress = (String)cfNode.getProperty("EMAIL_ADDR");
        Logger.debug("Channel " + id + " initialized! blipEnable=" + blipEnable +
                     ";emailEnable=" + emailEnable + ";sceneEnable=" + sceneEnable +
                     ";sceneID=" + id + ";sendAck=" + sendAck);

    }
    
    public int getType()
    {
        return type;
    }
    
    public int getId()
    {
        return id;
    }
    
    public String getName()
    {
        // Localization key for the channel name, e.g. "CHANNEL2.NAME_ALARM" for id 2.
        return "CHANNEL" + id + "." + FAMApplication.PROPERTY_NAME_ALARM;
    }
    
    public boolean isBlipEnabled()
    {
        return blipEnable;
    }
    
    public boolean isAcousticAlarmEnabled()
    {
        return alarmEnabled;
    }
    
    public boolean isEmailEnabled()
    {
        return emailEnable;
    }
    
    public boolean isSceneEnabled()
    {
        return sceneEnable;
    }
    
    public String getEmailAddress()
    {
        return emailAddress;
    }
    
    /**
     * Persists only on an actual change, under this channel's id. Setting the same value again
     * writes nothing.
     */
    public void setBlipEnable(boolean bEnabled)
    {
        if (blipEnable == bEnabled)
            return;
        
        blipEnable = bEnabled;
        app.saveConfigProperty(id, "BLIP_ENABLE", new Boolean(blipEnable));
    }
    
    public void setEmailEnabled(boolean emailEnabled)
    {
        if (this.emailEnable == emailEnabled)
            return;

        this.emailEnable = emailEnabled;
        app.saveConfigProperty(id, "EMAIL_ENABLE", new Boolean(emailEnable));
    }

    
    public void setSceneEnabled(boolean sceneEnabled)
    {
        if (this.sceneEnable == sceneEnabled)
            return;

        this.sceneEnable = sceneEnabled;
        app.saveConfigProperty(id, "SCENE_ENABLE", new Boolean(sceneEnable));
    }

    /**
     * Returns a String representing the ACK checkbox text key:
     * "CHANNEL" + id + "." + "SEND_TXT"
     * @return
     */
    public String getAckText()
    {
        return "CHANNEL" + id + "." + "SEND_TXT";
    }

    public int getAlarmDuration()
    {
        return alarmDuration;
    }

    public int getDataType()
    {
        return dataType;
    }

    public String getDefaultMessage()
    {
        // Localization key for the channel's default text, used when a message's own text is
        // hidden.
        return "CHANNEL" + id + "." + "TXT_MSG";
    }

    public int getSendAck()
    {
        return sendAck;
    }

    public int getStandardSceneNumber()
    {
        // The scene number is simply the channel id.
        return id;
    }
}
