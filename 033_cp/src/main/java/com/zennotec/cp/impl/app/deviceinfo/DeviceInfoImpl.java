/*
 * Answers the CP-DEVICE-INFO application with two dictionaries. Device properties hold localized
 * customer fields, hot-key button names and version numbers; system info holds firmware-handler
 * status, the UPnP friendly name and the KNX address, taken through the DeviceInfoFactory. A
 * source that yields null leaves its key out. Setting a non-null listener starts one background
 * read through the factory's exec, and run uses the running flag so only one read and callback is
 * in progress at a time.
 */
package com.zennotec.cp.impl.app.deviceinfo;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.deviceinfo.DeviceInfo;
import com.zennotec.cp.app.deviceinfo.DeviceInfoListener;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Dictionary;
import java.util.Hashtable;

public class DeviceInfoImpl extends ApplicationService implements DeviceInfo, Runnable
{
    /**
     * Application-type list passed to the localizer when hot-key names are resolved.
     */
    private static final String[] CP_SYS_HKEY = new String[] { "CP-SYS-HKEY" };

    /**
     * Read once per run. It is cleared by stopApp and by setDeviceInfoListener(null).
     */
    private DeviceInfoListener listener;
    /**
     * True from the start of a read until after the listener returns. It is set and reset under
     * this object's monitor in run.
     */
    private boolean running;
    
    
    /**
     * Constructs an application service.
     *
     * @param applicationType    the type of the application.
     * @param instanceId         the id of the service's instance.
     * @param deviceInfoFactory  the application factory
     */
    public DeviceInfoImpl(String applicationType, int instanceId, DeviceInfoFactory deviceInfoFactory)
    {
        super(applicationType, instanceId, deviceInfoFactory);
    }
    
    public void stopApp()
    {
        super.stopApp();
        // A run already under way that has not yet copied the listener delivers nothing after
        // this.
        listener = null;
    }

    public void handleRequest(int dpId, Object value) { /* not implemented for the DeviceProperties */ }

    public StateNode getState()
    {
        return null; // not used
    }

    public Dictionary getDeviceProperties()
    {
        // Each call builds a fresh table and makes fresh service calls; nothing is cached between
        // calls.
        Hashtable result = new Hashtable();
        setCustomerInfo(result);
        setHotKeyInfo(result);
        setVersionInfo(result);
        return result;
    }

    public Dictionary getSystemInfo()
    {
        Hashtable result = new Hashtable();
        setFirmwareInfo(result);
        setProperty(result, FRIENDLY_NAME, ((DeviceInfoFactory)super.factory).readPanelFriendlyName());
        setProperty(result, KNX_ADDRESS, ((DeviceInfoFactory)super.factory).readKnxAddress());
        return result;
    }
    
    private void setCustomerInfo (Dictionary result)
    {
        setProperty(result, CUSTOMER_NAME,   getProperty("$NAME"));
        setProperty(result, CUSTOMER_STREET, getProperty("$STREET"));
        setProperty(result, CUSTOMER_STREET_NUMBER, getProperty("$STREET_NUMBER"));
        setProperty(result, CUSTOMER_CITY,   getProperty("$CITY"));
        setProperty(result, CUSTOMER_POST_CODE, getProperty("$POST_CODE"));
        setProperty(result, CUSTOMER_TELEPHONE, getProperty("$TELEPHONE"));
        setProperty(result, CUSTOMER_FAX,    getProperty("$FAX"));
    }

    private void setFirmwareInfo (Dictionary result)
    {
        DeviceInfoFactory factory = (DeviceInfoFactory)super.factory;
        FirmwareHandler fwHandler = factory.getFirmwareHandler();
        // With no firmware handler, an empty table is used, so each flag below takes its
        // missing-value result: LOW_SPACE, BAD_SECTORS and NO_NETWORK become true and KNX_STATE
        // false.
        Dictionary info = fwHandler != null ? fwHandler.getCurrentSystemInfo() : new Hashtable(1);
        
        Object value = info.get("dynamic.free.space.perc");
        setProperty(result, FREE_SPACE, value);
        // A missing value counts as low space. For example, 4 gives true and 5 gives false.
        setProperty(result, LOW_SPACE,  value == null || ((Integer)value).intValue() < 5 ? Boolean.TRUE : Boolean.FALSE);

        value = info.get("flash.card.state");
        // A flash card state of 79 or a missing value gives true; 80 gives false.
        setProperty(result, BAD_SECTORS, value == null || ((Integer)value).intValue() < 80 ? Boolean.TRUE : Boolean.FALSE);
        
        value = info.get("network.state");
        setProperty(result, NO_NETWORK, value == null || !((Boolean)value).booleanValue() ? Boolean.TRUE : Boolean.FALSE);

        value = info.get("knx.state");
        // True only when knx.state is present and true.
        setProperty(result, KNX_STATE,  value == null || !((Boolean)value).booleanValue() ? Boolean.FALSE : Boolean.TRUE);
        
        setProperty(result, IP_ADDRESS, info.get("IP"));
        setProperty(result, MAC_ADDRESS, info.get("MAC"));

        
        // WLAN_Q is either a bare number, scaled against 70, or "raw/total"; both are rescaled to
        // 0..5 and rounded. For example, "35" gives 35/70*5 = 2.5, which rounds to 3, and "40/100"
        // gives 2. A parse failure leaves WLAN_QUALITY unset.
        String wlanq = (String) info.get("WLAN_Q");
        if (wlanq != null)
        {
            try
            {
                int slashInd = wlanq.indexOf('/');
                if (slashInd < 0)
                {
                    int raw = Integer.parseInt(wlanq);
                    setProperty(result, WLAN_QUALITY, new Integer((int)Math.round(((double)raw) / 70 * 5)));
                }
                else 
                {
                    int raw = Integer.parseInt(wlanq.substring(0, slashInd));
                    double tot = Integer.parseInt(wlanq.substring(slashInd + 1));
                    setProperty(result, WLAN_QUALITY, new Integer((int)Math.round(((double)raw) / tot * 5)));
                }
            }
            catch(Exception e) {}
        }
    }

    
    private void setVersionInfo (Dictionary result)
    {
        // A missing firmware property stores "" rather than omitting the key. A missing serial
        // property stores the fixed default string.
        setProperty(result, DeviceInfo.FIRMWARE_VERSION, System.getProperty("bje.cp.fwversion", ""));
        setProperty(result, DeviceInfo.SERIAL_NUMBER, System.getProperty("bje.cp.atmel.serial", "3412.bebafeca"));
        
        DeviceInfoFactory factory = (DeviceInfoFactory)super.factory;
        AtmelHandler atmel = factory.getAtmelHandler();
        if(atmel != null) setProperty(result, ATMEL_NUMBER, atmel.getAtmelVersion());
    }
    
    private void setHotKeyInfo (Dictionary result)
    {
        DeviceInfoFactory factory = (DeviceInfoFactory)super.factory;
        CPConfigurable hkey = factory.getHotKeyConfig();
        ConfigNode root = hkey != null ? hkey.getConfig() : null;
        if(root != null)
        {
            Object value = root.getProperty("$NUM_HKEYS");
            // Six buttons unless $NUM_HKEYS is numerically 4, so a missing count also gives six.
            boolean are6Buttons = value == null || ((Number)value).byteValue() != 4;
            
            String[] buttons = new String[are6Buttons ? 6 : 4];
            for(int i = 0; i < buttons.length; i++)
            {
                buttons[i] = getTextButton(root, i + 1);
            }
            // Stored whenever the root config exists. Entries are null for buttons with no KEYn
            // child.
            setProperty(result, HKEYS, buttons);
        }
    }
    
    
    private void setProperty (Dictionary dict, String key, Object value)
    {
        // Hashtable rejects null values, so skipping them here keeps absent sources out without
        // throwing.
        if(value != null) dict.put(key, value);
    }

    private String getProperty(String key)
    {
        ApplicationLocalizer localizer = getLocalizer();
        // Resolves the key in the Default.Customer section through this instance's localizer, with
        // "" as the fallback.
        return localizer.getLocalizedConfigProperty(key, "Default.Customer", null, "");
    }

    private String getTextButton(ConfigNode root, int id)
    {
        String key = "KEY" + id;
        // Null when no KEYn child exists; otherwise KEYn.NAME is localized with "<Hotkey>" as the
        // fallback.
        if(root.getChild(key) == null) return null;
        
        key = key + ".NAME";
        return ApplicationLocalizer.getLocalizedConfigProperty(key, "Default", null, "<Hotkey>", root, ApplicationLocalizer.getResourceProvider(), CP_SYS_HKEY);
    }
    
    

    public void setDeviceInfoListener(DeviceInfoListener listener)
    {
        this.listener = listener;
        // Each non-null call starts at most one read, and only when none is running. A listener
        // set during a read is picked up only if that read has not yet copied the field.
        if (listener!=null && !running) {
            ((DeviceInfoFactory)super.factory).exec(this, "Device System Info Reader");
        }
    }

    /**
     * Reads the system info and passes it to the listener.
     * See DeviceInfoFactory.exec for threads/thread-pool.
     */
    public void run()
    {
        synchronized (this) 
        {
            // The check and set happen together under the monitor, so two concurrent runs cannot
            // both go on to read.
            if(running) return;
            running = true;
        }
        try
        {
            Dictionary properties = getSystemInfo();
            
            // The local copy keeps a concurrent reset to null from causing a null call between the
            // check and the callback.
            DeviceInfoListener l = listener;
            if(l != null) l.systemInfoUpdated(properties);
        }
        finally
        {
            // Because running stays true until the callback returns, a listener that calls
            // setDeviceInfoListener from inside systemInfoUpdated starts no second read.
            synchronized(this) { running = false; } // After the callback!
        }
    }
}
