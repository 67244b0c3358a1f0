package com.zennotec.cp.sys.dpe;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zalnoren.util.hash.HashIntObjNS;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The class aggregates the architecture for data points communication. It receives event when a DP group address was written
 * and lets sublcasses to handle these events. It intercepts a request to send a value for given data point and finds out if
 * the request will be actually send to computer peripheral.
 */
public abstract class DPCommunicator implements DPListener, DPProtocolListener
{
    /*
     * This map has key = dpId and value = byte[] representing the RAW value of a data point. 
     */
    protected HashIntObjNS dpValues = new HashIntObjNS(3);
    private DPListener dpListener;

    private ConfigNode config;
    private String appType;
    private int appId;

    // data point flags
    private static byte COMM_ENABLE = 0x04;
    private static byte READ_ENABLE = 0x08;
    private static byte WRITE_ENABLE = 0x10;
    private static byte READ_INIT = 0x20;
    private static byte TRANSMIT_ENABLE = 0x40;
    /**
     * -128 is the byte 0x80; widened to int it becomes 0xFFFFFF80, so flags & UPDATE_ENABLE also
     * tests bits above bit 7.
     */
    private static byte UPDATE_ENABLE = -128;
    private static byte PRIO = 0x03;

    /**
     * Returned by getFlags when no configuration node exists for the data point.
     */
    private static byte NO_DP = -1;
    /**
     * 87 is 0x57: priority bits 3, COMM_ENABLE and TRANSMIT_ENABLE set; READ_ENABLE and
     * WRITE_ENABLE clear.
     */
    private static byte DEFAULT_FLAG = 87;

    /**
     * Count of conversion failures, published as a system property after each failure.
     */
    int intInvalid = 0;
    private static final String KNX_INVALID_INT = "bje.cp.knx.invalid.int";

    public DPCommunicator(String appType, int appId)
    {
        this.appType = appType;
        this.appId = appId;
        if (SysLibLog.isDebugOn(2))
        {
            SysLibLog.debug("SYS_LIB", 2, new StringBuffer("New DPCommunicator IS CREATED for app type [")
                    .append(appType).append("] id[")
                    .append(appId).append("]").toString());
        }
    }

    public String getAppType()
    {
        return appType;
    }

    public int getAppId()
    {
        return appId;
    }

    /**
     * Called for every group telegram; apci 0 is a read, 64 a response and 128 a write.
     * Synchronized on this, while the send paths lock dpValues.
     */
    public synchronized void handleGroupValue(String commType, String address, byte[] data, int apci, Object sender, Object sendInfo)
    {
        String fullAddress = new StringBuffer(15).append(commType).append("://").append(address).toString();

        Vector dpList = getDataPoints(fullAddress);
        for (int j = 0; j < dpList.size(); j++)
        {
            int dpId = ((Integer)dpList.elementAt(j)).intValue();
            // Skips the data point that sent this telegram itself, identified by the sender and
            // the dpId passed as sendInfo in sendRequest0.
            if (equals(sender) && dpId == ((Integer)sendInfo).intValue())
                continue;
            
            int flags = getFlags(dpId);
            if (flags==NO_DP || ((flags & COMM_ENABLE) == 0))
                continue;

            switch (apci)
            {
            case 0:
                if ((flags & READ_ENABLE) == 0)
                    continue;
                // read request received: answer with the current value
                sendResponse(dpId, address);
                // no further processing
                continue;

            // A response is taken only when UPDATE_ENABLE is set; it then falls through into the
            // write handling.
            case 64:
                if ((flags & UPDATE_ENABLE) == 0)
                    continue;

                // fall through!!!!
            case 128:
                {
                    // Writes need WRITE_ENABLE; responses that reached here have already passed
                    // the update check.
                    if (!(apci==128 && (flags & WRITE_ENABLE) == 0))
                    {
                        // Cloned so the cache does not share the caller's buffer.
                        byte[] value = KnxUtil.clone(data);
                        // The value is cached before the handlers run, so it stays cached even if
                        // conversion fails.
                        synchronized(dpValues)
                        {
                            dpValues.put(dpId, value);
                        }
                        try
                        {
                            // A subclass returning true consumes the raw value and no conversion
                            // or listener call follows.
                            if (handleRequest(dpId, value))
                            {
                                if (SysLibLog.isDebugOn(3))
                                    SysLibLog.debug("SYS_LIB", 3, 
                                            new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                                            .append(".EVENT for DP id[")
                                            .append(dpId).append("] address[")
                                            .append(address).append("] with raw value[")
                                            .append(KnxUtil.toHex(value)).append("] was FIRED!!!").toString());
                            }
                            else
                            {
                                Object fineValue=null;
                                try
                                {
                                    fineValue = DPConvert.convertFromBytes(dpId, config, getType(dpId), value);
                                }
                                catch(RuntimeException re) 
                                {
                                    SysLibLog.error("SYS_LIB", 3, 
                                     new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                                        .append(". Cannot handle event for DP id[")
                                        .append(dpId).append("]").toString(), re);
                                    synchronized(dpValues)
                                    {
                                        intInvalid++;
                                        System.setProperty(KNX_INVALID_INT, String.valueOf(intInvalid));
                                    }
                                    // Rethrown into the outer catch, which logs again and moves on
                                    // to the next data point.
                                    throw re;
                                }
                                if (SysLibLog.isDebugOn(3))
                                    SysLibLog.debug("SYS_LIB", 3, 
                                            new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                                            .append(".EVENT for DP id[")
                                            .append(dpId).append("] address[")
                                            .append(address).append("] with fine value[")
                                            .append(fineValue).append("] was RECEIVED!!!").toString());
    
                                // The subclass is notified first, then the optional external
                                // listener with the same converted value.
                                handleRequest(dpId, fineValue);
                                
                                if (dpListener != null)
                                    dpListener.handleRequest(dpId, fineValue);
                            }
                        }
                        catch(Exception e)
                        {
                            SysLibLog.error("SYS_LIB", 3, 
                                    new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                                    .append(".Problem when notifying listener for EVENT for DP id[")
                                    .append(dpId).append("] address[")
                                    .append(address).append("] with value[")
                                    .append(KnxUtil.toHex(value)).append("]. Exception message: ").append(e.getMessage()).toString(), e);
                        }
                    }
                }
            break;
            }
        }
    }
    
    /**
     * Subclasses must override this method in order to handle notifications about changes on the DP group address.
     * @param dpId the id of the data point the notification arrives for.
     * @param value value converted according to the data point's type.
     */
    public abstract void handleRequest(int dpId, Object value);

    /**
     * Override this method if the listener will handle the raw data. Returns true if the raw data from the event group address will be treated as event,
     * false - if the raw data will be converted to fine value, based on the data point's type, and then an event with the fine value will be fired.
     */
    public boolean handleRequest(int dpId, byte[] raw)
    {
        return false;
    }
    
    /**
     * Call this method in order to set data type configurations for data points of given application type and id.
     * @param dpTypes the config node holding the data points configuration.
     */
    public void setDataTypesConfigurations(ConfigNode dpTypes)
    {
        // Passing null clears cached values but does not unregister from Activator; release() does
        // that.
        config = dpTypes;
        if (config==null)
        {
            dpValues.removeAll();
            return;
        }

        try
        {
            // Unregistered first so registering again does not add the same communicator twice.
            Activator.unregister(this);
            Vector temp = new Vector(10);
            // enlist the address with flag COMM_ENABLE and READ_INIT
            ConfigNode dps = getDataPoints();
            if (dps == null)
            {
                // Returning here leaves the communicator unregistered.
                return;
            }
            for (int i=0;i<dps.getChildrenCount();i++){
                ConfigNode dp = dps.getChildAt(i);
                Enumeration keys = dp.propertyKeys();
                if (keys!=null){
                    while (keys.hasMoreElements()){
                        String key = (String) keys.nextElement();
                        // Every $ADDR property is collected, so one data point can listen on
                        // several group addresses.
                        if (key.startsWith("$ADDR"))
                        {
                            temp.addElement(dp.getProperty(key));
                        }
                        else
                        if ("$FLAGS".equals(key))
                        {
                            int flags = ((Integer)dp.getProperty("$FLAGS")).intValue();
                            // A data point with COMM_ENABLE and READ_INIT sends a group read for
                            // $ADDR0 at configuration time; the answer reaches handleGroupValue as
                            // a response.
                            if ((flags & COMM_ENABLE) == COMM_ENABLE && 
                                (flags & READ_INIT) == READ_INIT)
                            {
                                // just send read request for the group address
                                String address = (String)dp.getProperty("$ADDR0");
                                if (address != null)
                                {
                                    int colInd = address.indexOf(':');
                                    String addr = address.substring(colInd + 3);
                                    DPProtocolCommunicator comm = getProtocolCommunicator(NO_DP);
                                    if (comm != null)
                                        comm.sendGroupValueRead(addr, flags & PRIO);
                                }
                            }
                            
                        }
                    }
                }
            }

            String[] addresses = new String[temp.size()];
            temp.copyInto(addresses);
            // An exception while reading the configuration skips this call, so the communicator
            // then gets no events.
            Activator.register(this, addresses);
        }
        catch (Exception ex)
        {
            SysLibLog.error("SYS_LIB", 2, 
                    new StringBuffer("Error with parsing data-points of appType: ").append(appType).append(" appId: ")
                    .append(appId).toString(), ex);
        }
    }

    public ConfigNode getConfig()
    {
        return config;
    }

    /**
     * Call this method in order to set the value to a local variable only. Typically this method is called when the work with a data point is at init state
     * and there is no setup for communication.
     * @param dpId the DP id
     * @param data value in the format that the DP accepts.
     */
    public void setRequest(int dpId, Object data)
    {
        String address0 = getDPAddress0(dpId);
        if (address0==null)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType)
                            .append(" appId=").append(appId).append(".DataPoint[")
                                .append(dpId).append("] has not set configuration!").toString());
            return;
        }

        DPProtocolCommunicator comm = getProtocolCommunicator(dpId);
        if (comm==null)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".DataPoint[")
                                .append(dpId).append("]: No DP Communicator found for address:")
                                .append(address0).toString());
            return;
        }

		byte[] raw = getRawValue(dpId);
        String type = getType(dpId);
        if (type == null || raw==null)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType)
                            .append(" appId=").append(appId).append(".DataPoint[")
                                .append(dpId).append("] has not set configuration!").toString());
            return;
        }
        
        // convert to bytes and set them to the buffer
        try 
        {
        	// Writes into raw in place, so the cached array or the array from getInitialRawValue
        	// is changed directly.
        	DPConvert.convertToBytes(dpId, config, type, raw, data);
        }
        catch(RuntimeException re) 
        {
            SysLibLog.error("SYS_LIB", 3, 
                    new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                            .append(". Cannot set request for DP id[")
                            .append(dpId).append("]").toString(), re);
            synchronized(dpValues)
            {
                intInvalid++;
                System.setProperty(KNX_INVALID_INT, String.valueOf(intInvalid));
            }
            throw re;
        }
        
		synchronized(dpValues)
		{
			dpValues.put(dpId, raw);
		}
    }

    
    /**
     * Requests sending of data point value to the peripheral device. Note that there are conditions to be met
     * which are determined by the flags of the DP.
     * @param dpId the DP id
     * @param data value in the format that the DP accepts. 
     * @throws DPCommunicatorException declared for callers; conversion failures are rethrown as RuntimeException.
     */
    public void sendRequest(int dpId, Object data) throws DPCommunicatorException
    {
        byte[] rawdata;
        // The lock covers conversion and caching only, so the network send runs outside it on a
        // copy.
        synchronized(dpValues)
        {
            String type = getType(dpId);
            byte[] raw = getRawValue(dpId);
            if (type == null || raw==null)
            {
                if (SysLibLog.isDebugOn(4))
                    SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType)
                                .append(" appId=").append(appId).append(".DataPoint[")
                                .append(dpId).append("] has not set configuration!").toString());
                return;
            }

	        // convert to bytes and set them to the buffer
            try 
            {
            	DPConvert.convertToBytes(dpId, config, type, raw, data);
            }
            catch(RuntimeException re) 
            {
                SysLibLog.error("SYS_LIB", 3, 
                     new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                        .append(". Cannot send request for DP id[")
                        .append(dpId).append("]").toString(), re);
                intInvalid++;
                System.setProperty(KNX_INVALID_INT, String.valueOf(intInvalid));
                throw re;
            }
            if (SysLibLog.isDebugOn(3))
                SysLibLog.debug("SYS_LIB", 3, new StringBuffer("appType=").append(appType)
                        .append(" appId=").append(appId)
                            .append(".Sending transmit request for DP id[")
                            .append(dpId).append("] with fine value[")
                            .append(data).append("].").toString());

            dpValues.put(dpId, raw);
            // A copy is sent so later changes to the cached array do not change the data being
            // sent.
            rawdata = KnxUtil.clone(raw);
        } 
        sendRequest0(dpId, rawdata);  
    }
    
    /**
     * Requests sending of data point value to the peripheral device. Note that there are conditions to be met
     * which are determined by the flags of the DP.
     * @param dpId the DP id
     * @param raw value in RAW format everything is already converted and checked outside of the 
     * synchronized block 
     * @throws DPCommunicatorException declared for callers.
     */
    public void sendRequest(int dpId, byte[] raw) throws DPCommunicatorException
    {
        byte[] rawdata=null;

        synchronized(dpValues)
        {
            dpValues.put(dpId, raw);
            rawdata = KnxUtil.clone(raw);
        }
        sendRequest0(dpId, rawdata);  
    }
    
    /**
     * Sends only when the data point has an $ADDR0 address, a protocol communicator, and both
     * COMM_ENABLE and TRANSMIT_ENABLE.
     */
    private void sendRequest0(int dpId, byte[] rawdata) throws DPCommunicatorException
    {
        String address0 = getDPAddress0(dpId);
        if (address0==null)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType)
                            .append(" appId=").append(appId).append(".DataPoint[")
                                .append(dpId).append("] has not set configuration!").toString());
            return;
        }

        DPProtocolCommunicator comm = getProtocolCommunicator(dpId);
        if (comm==null)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".DataPoint[")
                                .append(dpId).append("]: No DP Communicator found for address:")
                                .append(address0).toString());
            return;
        }

        int flags = getFlags(dpId);
        if (flags==NO_DP || ((flags & TRANSMIT_ENABLE) == 0 || (flags & COMM_ENABLE) == 0))
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".DataPoint[")
                                .append(dpId).append("]: Value will not be sent. ")
                                .append("COMM_ENABLE=").append((flags & COMM_ENABLE) != 0)
                                .append(" TRANSMIT_ENABLE=").append((flags & TRANSMIT_ENABLE) != 0).toString());
            return;
        }

        try
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".Sending transmit request for DP id[")
                                .append(dpId).append("] address[")
                                .append(address0).append("] with raw value[")
                                .append(KnxUtil.toHex(rawdata)).append("].").toString());

            // The dpId is passed as sendInfo so the echo of this write is skipped in
            // handleGroupValue.
            comm.sendGroupValueWrite(address0.substring(address0.indexOf(':') + 3), rawdata, (flags & PRIO), this, new Integer(dpId));
        }
        catch(Exception e)
        {
            SysLibLog.error("SYS_LIB", 3, 
                    new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                    .append(".Problem when sending request for DP id[")
                    .append(dpId).append("] address[")
                    .append(address0).append("] with raw value[")
                    .append(KnxUtil.toHex(rawdata)).append("]. Exception message: ").append(e.getMessage()).toString(), e);
        }
    }

    /**
     * Sends a group read request for the data point's first address; the answer arrives in
     * handleGroupValue as a response. Nothing is sent without an address, a protocol communicator
     * or COMM_ENABLE.
     * @param dpId the DP id
     */
    public void sendReadRequest(int dpId)
    {
        String address0 = getDPAddress0(dpId);
        DPProtocolCommunicator comm = getProtocolCommunicator(dpId);
        int flags = getFlags(dpId);
        if (address0 == null || comm == null || flags == NO_DP || (flags & COMM_ENABLE) == 0)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".DataPoint[")
                                .append(dpId).append("]: read request not sent.").toString());
            return;
        }
        comm.sendGroupValueRead(address0.substring(address0.indexOf(':') + 3), flags & PRIO);
    }

    /**
     * Tells whether a value of the data point is kept in the data points DB (see DPDBUtils), under
     * the path appType_appId.
     * @param dpId the DP id
     */
    public boolean hasPersistentStore(int dpId)
    {
        return DPDBUtils.loadDPValues(new String[] { appType + "_" + appId }).get(dpId) != null;
    }

    private void sendResponse(int dpId, String address)
    {
        sendResponse(dpId, null, address);              
    }

    /**
     * Answers a group read with the given bytes, or with the cached or initial value when data is
     * null; a null raw is passed on unchanged.
     */
    private void sendResponse(int dpId, byte[] data, String address)
    {
        byte[] raw;
        if (data==null)
            raw = getRawValue(dpId);
        else
            raw = data;            
        
        DPProtocolCommunicator comm = getProtocolCommunicator(dpId);
        if (comm==null)
        {
            if (SysLibLog.isDebugOn(4))
                SysLibLog.debug("SYS_LIB", 4, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".DataPoint[")
                                .append(dpId).append("]: No DP Communicator found for address:")
                                .append(address).toString());
            return;
        }

        try
        {
            if (SysLibLog.isDebugOn(3))
                SysLibLog.debug("SYS_LIB", 3, new StringBuffer("appType=").append(appType).append(" appId=")
                            .append(appId).append(".Sending response request for DP id[")
                                .append(dpId).append("] address[")
                                .append(address).append("] with raw value[")
                                .append(KnxUtil.toHex(raw)).append("].").toString());

            int flags = getFlags(dpId);
            comm.sendGroupValueResponse(address, KnxUtil.clone(raw), (flags & PRIO));
        }
        catch(Exception e)
        {
            SysLibLog.error("SYS_LIB", 3, 
                    new StringBuffer("appType=").append(appType).append(" appId=").append(appId)
                    .append(".Problem when sending request for DP id[")
                    .append(dpId).append("] address[")
                    .append(address).append("] with raw value[")
                    .append(KnxUtil.toHex(raw)).append("]. Exception message: ").append(e.getMessage()).toString(), e);
        }
    }


    /**
     * Call this method to receive the raw value of the given data point. If there is no such raw value then the method will try to get
     * initial value from the peripheral side. The returned value should be an array of bytes or null if there is no such data.
     * @param dpId the data point id
     * @return the raw value or null if the raw value could not be determined.
     */
    public byte[] getRawValue(int dpId)
    {
        byte[] res = (byte[])dpValues.get(dpId);
        if (res == null)
        {
            String address = getDPAddress0(dpId);
            if (address==null)
                return null;
            // try to receive a value from peripheral
            address = address.substring(address.indexOf(':') + 3);
            // Without a protocol communicator no initial value can be obtained.
            DPProtocolCommunicator comm = getProtocolCommunicator(dpId);
            if (comm == null)
                return null;
            res = comm.getInitialRawValue(address);
        }
        return res;
    }

    /**
     * Call this method to receive the value of the given data point. If there is no cached raw data
     * the return value will be the passed default value. 
     * @param dpId the data point id
     * @param def default value if the value cannot be obtained.
     * @return the value in correct data point type or the given defualt value
     */
    public Object getValue(int dpId, Object def)
    {
		byte[] res = (byte[])dpValues.get(dpId);
        if (res == null)
            return def;
        Object o = getValue(dpId);
        if (o==null)
        	o = def;
        return o;
    }
    
    /**
     * Call this method to receive the value of the given data point. If there is no such raw data the method will try
     * to get it using getRawVAlue() method. If there is no raw data then the method will return null.
     * @param dpId the data point id
     * @return the value in correct data point type or null if the value cannot be obtained
     */
    public Object getValue(int dpId)
    {
        byte[] data = getRawValue(dpId);
        if (data==null)
            return null;
		return DPConvert.convertFromBytes(dpId, config, getType(dpId), data);
    }

    public String getType(int dpId)
    {
        String address = getDPAddress0(dpId);
        if (address==null)
            return null;
        address = address.substring(address.indexOf(':') + 3);
        DPProtocolCommunicator comm =  getProtocolCommunicator(dpId);
        if (comm!=null)
            return comm.getType(address);
        return null;
    }

    private String getDPAddress0(int dpId)
    {
        ConfigNode dps = getDataPoints();
        if (dps==null)
        {
            return null;
        }
        // Data point nodes are named "DP" followed by the id, e.g. "DP12".
        String dpStr = new StringBuffer(6).append("DP").append(dpId).toString();
        ConfigNode dpn = dps.getChild(dpStr);
        if (dpn == null)
        {
            return null;
        }
        return (String)dpn.getProperty("$ADDR0");
    }

    private DPProtocolCommunicator getProtocolCommunicator(int dpId)
    {
        // All data points share the communicator from Activator; dpId is not used.
        return Activator.getProtocolCommunicator();        
    }

    private ConfigNode getDataPoints()
    {
        if (config==null)
            return null;
        for(int i=0;i<config.getChildrenCount();i++)
        {
            ConfigNode child = config.getChildAt(i);
            if ("DATA_POINTS".equals(child.getName()))
                return child;
        }
        return null;
    }
    
    private Vector getDataPoints(String fullAddress)
    {
        Vector dpIds = new Vector(1);
        ConfigNode dps = getDataPoints();
        if (dps == null)
        {
            return dpIds;
        }
        for (int i=0;i<dps.getChildrenCount();i++){
            ConfigNode dp = dps.getChildAt(i);
            String nodeName = dp.getName();
            // Assumes every node under DATA_POINTS is named "DP<number>"; any other name throws
            // NumberFormatException.
            Integer dpId = Integer.valueOf(nodeName.substring(2));
            Enumeration keys = dp.propertyKeys();
            if (keys!=null){
                while (keys.hasMoreElements()){
                    String key = (String) keys.nextElement();
                    if (key.startsWith("$ADDR") && fullAddress.equals(dp.getProperty(key)))
                        dpIds.addElement(dpId);
                }
            }
        }

        return dpIds;
    }

    private int getFlags(int dpId){
        ConfigNode dps = getDataPoints();
        if (dps==null)
        {
            return NO_DP;
        }
        String dpStr = new StringBuffer(6).append("DP").append(dpId).toString();
        ConfigNode dpn = dps.getChild(dpStr);
        if (dpn == null)
        {
            return NO_DP;
        }
        Integer flags = (Integer)dpn.getProperty("$FLAGS");
        // A data point without $FLAGS gets DEFAULT_FLAG.
        if (flags==null)
        	return DEFAULT_FLAG;
        
        return flags.intValue();
    }

    /**
     * Releases the configuration and the cached values and unregisters this communicator.
     * Subclasses must call this method when the device is deleted. Otherwise the communicator stays
     * registered and receives events that will not be handled.
     * WARNING: Subclasses must not override this method without a good reason!
     */
    public void release()
    {
        // Returns at once when there is no configuration, so a second call does nothing.
        if (config == null)
            return;
        config = null;
        dpValues.removeAll();
        Activator.unregister(this);
        if (SysLibLog.isDebugOn(2))
           SysLibLog.debug("SYS_LIB", 2, new StringBuffer("DPCommunicator IS DESTROYED for app type [").append(appType).append("] id[")
                   .append(appId).append("]").toString());
    }
	
	public void destroy()
	{
        release();
	}

    public void setDPConfiguration(ConfigNode dots) throws IOException
    {
        // just ignore
    }

    /**
     * The current DP listener.
     */
    public DPListener getDPListener()
    {
        return dpListener;
    }

    public void setDPListener(DPListener dlistener)
    {
        dpListener = dlistener;
    }

    public String toString()
    {
        return new StringBuffer("DPCommunicator #").append(hashCode()).append(" for AppType=").append(appType)
                .append(" AppId=").append(appId).toString();
    }
    
}
