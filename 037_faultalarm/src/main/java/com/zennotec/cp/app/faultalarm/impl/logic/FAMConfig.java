/*
 * Holds the fault alarm configuration read from a ConfigNode: email address, export target and
 * file name, acknowledgement flags, default volume, blip names, channel count and buffer sizes.
 * init must run before the getters are used; until then they return the field initializers (volume
 * 50, buffers 100, flags false), or null for strings and zero for the channel count. init is
 * package-private, so only code in this package can load the configuration.
 */
package com.zennotec.cp.app.faultalarm.impl.logic;

import com.zennotec.cp.sys.config.ConfigNode;

public class FAMConfig {

    private String      email;

    private boolean     exportEnabled = false;
    private String      sharePath;
    private String      shareFileName;
    private String      shareExt;
    
    private boolean     implicitAck = false;
    private boolean     forceAck = false;
    private int         defaultVolume = 50;
    private String      alarmBlip;
    private String      hintBlip;
    private String      faultBlip;
    private int         channelsCount;
    private int alarmBuffer = 100;
    private int faultBuffer = 100;

    /**
     * Each value is cast to its expected type, so a property stored with another type throws
     * ClassCastException. Missing boolean and number properties fall back to defaults, while
     * missing strings other than the extension stay null.
     */
    void init(ConfigNode root) {
        Boolean tempBoolean;
        Number tempInt;

        // Email Properties
        email              = (String)root.getProperty("EMAIL_ADDR");
        tempBoolean = (Boolean)root.getProperty("EXPORT_ENABLE");
        if (tempBoolean != null) {
            exportEnabled = tempBoolean.booleanValue();
        } else {
            exportEnabled = false;
        }
        sharePath          = (String)root.getProperty("EXPORT_PATH");
        shareFileName      = (String)root.getProperty("FILENAME");

        // The extension is normalized to start with a dot: a missing value gives ".DAT", " csv "
        // becomes ".csv", and ".txt" stays unchanged.
        shareExt           = (String)root.getProperty("FILENAME_EXTENSION");
        if(shareExt == null) {
            shareExt = ".DAT";
        }
        shareExt = shareExt.trim();
        if(!shareExt.startsWith(".")) {
            shareExt = "." + shareExt;
        }
        
        // General Properties
        tempBoolean = (Boolean)root.getProperty("IMPL_ACK_FAM");
        if (tempBoolean != null) {
            implicitAck = tempBoolean.booleanValue();
        } else {
            implicitAck = false;
        }
        tempBoolean = (Boolean)root.getProperty("FORCE_ACK_FAM");
        if (tempBoolean != null) {
            forceAck = tempBoolean.booleanValue();
        } else {
            forceAck = false;
        }
        // Any Number type is accepted and truncated by intValue; for example, 42.9 gives 42.
        tempInt = (Number)root.getProperty("DEFAULT_VOL_FAM");
        if (tempInt != null) {
            defaultVolume = tempInt.intValue();
        } else {
            defaultVolume = 50;
        }
        
        // Channel Properties
        alarmBlip          = (String)root.getProperty("ALARM_BLIP");
        hintBlip           = (String)root.getProperty("HINT_BLIP");
        faultBlip          = (String)root.getProperty("FAULT_BLIP");
        
        tempInt = (Number)root.getProperty("CHANNELS");
        if (tempInt != null) {
            channelsCount = tempInt.intValue();
        } else {
           	// Without a CHANNELS entry, the count comes from the bje.cp.release system property,
           	// which defaults to "R1". A value containing "R2" gives 0 channels, and any other
           	// value gives 1.
           	String value = System.getProperty("bje.cp.release", "R1");
        	if(value.indexOf("R2") != -1) {
        		channelsCount = 0;  //R2
        	} else {
        		channelsCount = 1;  //R1
        	}
        }
        
        // Both buffer counts default to 100 when absent.
        tempInt = (Number)root.getProperty("BUFFER_COUNT_ALARM");
        if (tempInt != null) {
            alarmBuffer = tempInt.intValue();
        } else {
            alarmBuffer = 100;
        }
        tempInt = (Number)root.getProperty("BUFFER_COUNT_FAULT");
        if (tempInt != null) {
            faultBuffer = tempInt.intValue();
        } else {
            faultBuffer = 100;
        }
    }

    public String getAlarmBlip() {
        return alarmBlip;
    }

    public int getChannelsCount() {
        return channelsCount;
    }

    public int getDefaultVolume() {
        return defaultVolume;
    }

    public String getEmail() {
        return email;
    }

    public boolean isExportEnabled() {
        return exportEnabled;        
    }
    
    public String getFaultBlip() {
        return faultBlip;
    }

    public boolean isForceAck() {
        return forceAck;
    }

    public String getHintBlip() {
        return hintBlip;
    }

    public boolean isImplicitAck() {
        return implicitAck;
    }

    public String getSharePath() {
        return sharePath;
    }

    public String getShareFileName() {
        return shareFileName;
    }
    
    public String getShareExt() {
        return shareExt;
    }

    public int getAlarmBuffer() {
    	return alarmBuffer;
    }
    
    public int getFaultBuffer() {
    	return faultBuffer;
    }

}
