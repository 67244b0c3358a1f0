/*
 * Reads the application-wide settings from a config node once, in init, and exposes them through
 * getters. These cover export on/off and target, acknowledgement modes, default volume, blip
 * sounds per level, channel count, and buffer sizes for alarms and faults. Absent values fall back
 * to fixed defaults, so init must run before the getters give configured values.
 */
package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.sys.config.ConfigNode;

public class FAMConfig
{
    private boolean exportEnabled = false;
    private String sharePath;
    private String shareFileName;
    private String shareExt;
    private boolean implicitAck = false;
    private boolean forceAck = false;
    private int defaultVolume = 50;
    private String alarmBlip;
    private String hintBlip;
    private String faultBlip;
    private int channelsCount;
    private int alarmBuffer = 100;
    private int faultBuffer = 100;
    
    /**
     * Numeric properties are cast to Number, so any numeric wrapper type is accepted. Boolean and
     * String properties must match their cast.
     */
    void init(ConfigNode cfNode)
    {
        Boolean tempBoolean = (Boolean)cfNode.getProperty("EXPORT_ENABLE");
        if (tempBoolean != null)
            exportEnabled = tempBoolean.booleanValue();
        else
            exportEnabled = false;
        
        sharePath = (String)cfNode.getProperty("EXPORT_PATH");
        shareFileName = (String)cfNode.getProperty("FILENAME");
        shareExt = (String)cfNode.getProperty("FILENAME_EXTENSION");
        // Extension is normalized to start with a dot: absent gives ".DAT", and " csv " gives
        // ".csv". FAMExporter appends it directly to the file name.
        if (shareExt == null)
            shareExt = ".DAT";
        shareExt = shareExt.trim();
        if (!shareExt.startsWith("."))
            shareExt = "." + shareExt;

        tempBoolean = (Boolean)cfNode.getProperty("IMPL_ACK_FAM");
        if (tempBoolean != null)
            implicitAck = tempBoolean.booleanValue();
        else
            implicitAck = false;

        tempBoolean = (Boolean)cfNode.getProperty("FORCE_ACK_FAM");
        if (tempBoolean != null)
            forceAck = tempBoolean.booleanValue();
        else
            forceAck = false;
        
        Number tempInt = (Number)cfNode.getProperty("DEFAULT_VOL_FAM");
        if (tempInt != null)
            defaultVolume = tempInt.intValue();
        else
            defaultVolume = 50;
        
        alarmBlip = (String)cfNode.getProperty("ALARM_BLIP");
        hintBlip = (String)cfNode.getProperty("HINT_BLIP");
        faultBlip = (String)cfNode.getProperty("FAULT_BLIP");
        
        // With CHANNELS absent the count is 0.
        tempInt = (Number)cfNode.getProperty("CHANNELS");
        if (tempInt != null)
            channelsCount = tempInt.intValue();
        else
            channelsCount = 0;
        
        // Both buffer sizes default to 100 when their property is absent.
        tempInt = (Number)cfNode.getProperty("BUFFER_COUNT_ALARM");
        if (tempInt != null)
            alarmBuffer = tempInt.intValue();
        else
            alarmBuffer = 100;
        
        tempInt = (Number)cfNode.getProperty("BUFFER_COUNT_FAULT");
        if (tempInt != null)
            faultBuffer = tempInt.intValue();
        else
            faultBuffer = 100;
    }

    public String getAlarmBlip()
    {
        return alarmBlip;
    }

    public int getChannelsCount()
    {
        return channelsCount;
    }

    public int getDefaultVolume()
    {
        return defaultVolume;
    }

    public boolean isExportEnabled()
    {
        return exportEnabled;
    }

    public String getFaultBlip()
    {
        return faultBlip;
    }

    public boolean isForceAck()
    {
        return forceAck;
    }

    public String getHintBlip()
    {
        return hintBlip;
    }

    public boolean isImplicitAck()
    {
        return implicitAck;
    }

    public String getSharePath()
    {
        return sharePath;
    }

    public String getShareFileName()
    {
        return shareFileName;
    }

    public String getShareExt()
    {
        return shareExt;
    }

    public int getAlarmBuffer()
    {
        return alarmBuffer;
    }

    public int getFaultBuffer()
    {
        return faultBuffer;
    }


}
