package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.IPCommandProvider;
import com.zennotec.cp.sys.automation.OutTypeConverter;
import com.zennotec.cp.sys.automation.OverflowException;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPConvert;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.util.EventCreator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This provides the functionality for executing IP commands received as events.
 * The converted values are sent over TCP or UDP; ERROR and OVERFLOW events are posted on failure.
 */
public class IPCommandProviderImpl extends ConfigManipulatorImpl implements 
        IPCommandProvider, ServiceTrackerCustomizer {
	private ServiceRegistration          ipReg;
    private BundleContext                bc;
    private OutTypeConverter             outTypeConverter;
    private Hashtable                    hSockets = new Hashtable();
    private EventCreator                 eventCreator;
    private ServiceTracker               serviceTracker;
    private EventAdmin                   eventAdmin;
    /**
     * Connection timeout in milliseconds for TCP connects, read once from a system property,
     * defaulting to 10000.
     */
    private static int                   socket_connect = Integer.getInteger("bje.cp.logic.socket.connect", 10000).intValue();
    private static final String          FILTER;
    private Hashtable               lastValues = new Hashtable();
    
    static {
        StringBuffer sb = new StringBuffer(0x40);
        sb.append("(|(objectClass=");
        // The filter matches only the EventAdmin service:
        // "(|(objectClass=org.osgi.service.event.EventAdmin))".
        sb.append(EventAdmin.class.getName());
        sb.append(')');
        sb.append(')');
        FILTER = sb.toString();
    }
    
    /**
     * Creates a new instance of this class with the given parameters.
     * 
     * @param bc
     *            the BundleContext of this bundle.
     * @param outTypeConverter
     *            the OutTypeConverter of this command provider.
     */
    public IPCommandProviderImpl(BundleContext bc, OutTypeConverter outTypeConverter) {
        this.bc = bc;
        this.outTypeConverter  = outTypeConverter;
        try {
            // The pooled creator is loaded by name so the bundle still works where that class is
            // absent.
            eventCreator = (EventCreator) Class.forName("com.zalnoren.mbs.service.automation.util.EventCreatorPooled").newInstance();
        } catch(Throwable t) {
            // fall back to the non-pooled event creator
            t.printStackTrace();
            eventCreator = new EventCreator();
        }
        //track the Event Admin service to be able to send ERROR/OVERFLOW events
        try {
            serviceTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            serviceTracker.open();
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
        
        //register this class as CommandProvider, IPCommandProvider and EventHandler
        Dictionary props = new Hashtable(5);
        props.put("command_type", "IP_COMMAND");
        props.put("event.topics", new String[] {"com/zalnoren/mbs/automation/condition/IP_COMMAND",
        		"com/zennotec/fwh/lan-up",
        		"com/zennotec/fwh/lan-down",
        		"com/zennotec/fwh/wlan-up",
        		"com/zennotec/fwh/wlan-down"});
        ipReg = bc.registerService( new String[] {CommandProvider.class.getName(), IPCommandProvider.class.getName(), EventHandler.class.getName()}, this, props);
    }

    /**
     * This returns always null.
     * @return always null
     */
    public String[] listCommandIDs() {
        // Command ids are not listed by this provider.
        return null;
    }
    /**
     * Runs the command with given id without a value.
     * @param eventUniqId the id of the event that has to be checked 
     */
    public void runCommand(String eventUniqId) throws Exception{
    	runCommand(eventUniqId, null);
    }
    /**
     * Runs the command with given id and value
     * @param eventUniqId the id of the event that has to be checked
     * @param value the value that has to be converted to KNX value.
     * @throws Exception if any error occur 
     */
    public void runCommand(String eventUniqId, Object value) throws Exception{
        DatagramSocket dgSocket = null;
        if (eventUniqId == null) {
            throw new IllegalArgumentException("The event unique id is not specified!");
        }
        // The id has the form appUniqueId$commandId; an id without "$" is expected to fail on
        // arr[1].
        String[] arr = split(eventUniqId, "$");
        String appUniqId = arr[0];
        String commandId = arr[1];
        ConfigNode ipCN = (ConfigNode)configs.get(appUniqId);
        if (ipCN == null) {
            throw new IllegalArgumentException("The IP configuraiton of application '" +
                    appUniqId + "' is not availabe!");
        }
        ipCN = ipCN.getChild(commandId);
        if (ipCN == null) {
            throw new IllegalArgumentException("The IP configuraiton of application '" +
                    appUniqId + "' doesn't contain ip command: " + commandId);
        }
        
        // do not send event if value is not changed when flag is set
        Boolean b = (Boolean)ipCN.getProperty("SEND_ON_CHANGE_ONLY");
        if (b != null) {
        	boolean sendOnChange = b.booleanValue(); 
        	if (sendOnChange) {
        		Object oldValue = lastValues.get(eventUniqId);
        		// With SEND_ON_CHANGE_ONLY true, a repeated value for the same id returns before
        		// anything is sent; a null value throws NullPointerException here, which
        		// propagates to the caller rather than becoming an ERROR event.
        		if (value.equals(oldValue)) return;
        	}
        	// The last value is stored whenever the flag is present, even if false, so turning the
        	// flag on later compares against the most recent value sent.
        	lastValues.put(eventUniqId, value);
        }
        
        if (outTypeConverter != null) {
            Number knxDataType = (Number)ipCN.getProperty("KNX_DATA_TYPE");
            // 127 is the string data type
            int type = (knxDataType != null ? knxDataType.intValue(): 127);
            try {
                Number valueFormat = (Number)ipCN.getProperty("VALUE_FORMAT");
                // -1 marks an absent VALUE_FORMAT for the converter; the type 5 switch below also
                // checks valueFormat itself.
                byte vformat = (valueFormat != null? valueFormat.byteValue() : (byte) -1);
                value = outTypeConverter.toExternalObject(value, type, vformat);
                int byteCount;
                if (type == 127)
                    byteCount = ((String)value).getBytes().length+1;
                else 
                    byteCount = getByteCount(type);
                byte[] raw = new byte[byteCount];
                // Data type 5 with an explicit VALUE_FORMAT is range checked per format: format 2
                // accepts 0 to 100 and format 3 accepts 0 to 360, anything outside posts OVERFLOW
                // instead of sending. Other formats leave raw all zeros.
                if (type == 5 && valueFormat != null) {
                    switch (vformat) {
                    case 1:
                        DPConvert.convertToBytes(type, vformat, raw, value);
                        break;
                    case 2:
                    {
                        // The value is narrowed to a byte before the range check, so 300 becomes
                        // 44 and passes; a wider check would need the int value.
                        byte bValue = ((Number)value).byteValue();
                        if (bValue < 0 || bValue > 100) {
                            throw new OverflowException();
                        } else {
                            DPConvert.convertToBytes(type, vformat, raw, value);
                            break;
                        }
                    }
                    case 3:
                    {
                        int iValue = ((Number)value).intValue();
                        if (iValue < 0 || iValue > 360) {
                            throw new OverflowException();
                        } else {
                            DPConvert.convertToBytes(type, vformat, raw, value);
                            break;
                        }
                    }
                    }
                } else if (type == 127) {
                    // zero terminated string
                    byte[] sa = ((String)value).getBytes();
                    System.arraycopy(sa, 0, raw, 0, sa.length);
                    raw[raw.length-1] = 0;
                } else {
                    DPConvert.convertToBytes(type, raw, value);
                }

                //send the data
                String ipAddr = (String)ipCN.getProperty("IP_ADDRESS");
                // PORT is required: a missing value throws NullPointerException, which ends up as
                // an ERROR event.
                int port = ((Number)ipCN.getProperty("PORT")).intValue();
                Number n = (Number)ipCN.getProperty("PROTOCOL");
                // PROTOCOL 1 selects TCP; any other value, including a missing one, sends UDP.
                if (n != null && n.intValue() == 1) {
                    String bytesProp = (String)ipCN.getProperty("DELIMITER_BYTES");
                    byte[] delimeterBytes = parseToBytes(bytesProp);
                    b = (Boolean)ipCN.getProperty("CLOSE_CONNECTION");
                    // Only an explicit CLOSE_CONNECTION of false keeps the socket open per event
                    // id; a missing flag behaves as true and opens a fresh connection for every
                    // send.
                    if (b != null && b.booleanValue() == false) {
                        Socket socket = (Socket)hSockets.get(eventUniqId);
                        if (socket == null) {
                            socket = new Socket();
                            // A new kept-alive connection starts with the PREAMBLE and no
                            // delimiter; the delimiter is written only before later values on the
                            // same connection, separating consecutive payloads.
                            socket.connect(new InetSocketAddress(ipAddr, port), socket_connect);
                            BufferedOutputStream bOut = new BufferedOutputStream(socket.getOutputStream());
                            writeProp("PREAMBLE", ipCN, bOut);
                            writeData(raw, bOut);
                            bOut.flush();
                        } else {
                            BufferedOutputStream bOut;
                            try {
                                bOut = new BufferedOutputStream(socket.getOutputStream());
                                if (delimeterBytes != null && delimeterBytes.length > 0) {
                                    writeData(delimeterBytes, bOut);
                                }
                                writeData(raw, bOut);
                                bOut.flush();
                            } catch(SocketException e) {
                                //connection lost, reconnect
                                socket = new Socket();
                                socket.connect(new InetSocketAddress(ipAddr, port), socket_connect);
                                bOut = new BufferedOutputStream(socket.getOutputStream());
                                writeProp("PREAMBLE", ipCN, bOut);
                                writeData(raw, bOut);
                                bOut.flush();
                            }
                        }
                        // The socket is stored under the full event id, so each command of each
                        // application owns at most one kept-alive connection.
                        hSockets.put(eventUniqId, socket);
                    } else {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(ipAddr, port), socket_connect);
                        BufferedOutputStream bOut = new BufferedOutputStream(socket.getOutputStream());
                        writeProp("PREAMBLE", ipCN, bOut);
                        writeData(raw, bOut);
                        // Closing connections frame a single payload with both PREAMBLE and
                        // POSTAMBLE; kept-alive connections send the POSTAMBLE only when released.
                        writeProp("POSTAMBLE", ipCN, bOut);
                        bOut.flush();
                        socket.close();
                    }
                } else {
                    String s = (String)ipCN.getProperty("PREAMBLE");
                    byte[] preambleBytes = null;
                    int preambleSize = 0;
                    if (s != null) {
                        preambleBytes = parseToBytes(s);
                        preambleSize = preambleBytes.length;
                    }
                    s = (String)ipCN.getProperty("POSTAMBLE");
                    byte[] postambleBytes = null;
                    int postambleSize = 0;
                    if (s != null) {
                        postambleBytes = parseToBytes(s);
                        postambleSize = postambleBytes.length;
                    }
                    // The UDP datagram is preamble, payload and postamble in one packet; for a
                    // 2-byte preamble, 4-byte payload and 1-byte postamble the packet holds 7
                    // bytes.
                    byte[] dgBytes = new byte[preambleSize + raw.length + postambleSize];
                    if (preambleBytes != null) {
                        System.arraycopy(preambleBytes, 0, dgBytes, 0, preambleSize);
                    }
                    System.arraycopy(raw, 0, dgBytes, preambleSize, raw.length);
                    if (postambleBytes != null) {
                        System.arraycopy(postambleBytes, 0, dgBytes, preambleSize + raw.length, postambleSize);
                    }
                    dgSocket = new DatagramSocket(); 
                    DatagramPacket packet = new DatagramPacket(dgBytes, dgBytes.length, InetAddress.getByName(ipAddr), port);
                    dgSocket.send(packet);
                    dgSocket.close();
                }
            } catch (OverflowException excep) {
                if (dgSocket != null) {
                    dgSocket.close();
                }
                sendOverflow(excep, eventUniqId);
            } catch (Exception excep){
                // Errors are reported only when the trailing digits of the id parse below 10000;
                // for "app$cmd12345" the number is 12345 and no ERROR event is posted, while an id
                // without trailing digits gives 0 and is reported.
                int lastDigit = getLastDigit(eventUniqId);
                if (lastDigit < 10000) {
                    sendError(excep, eventUniqId);
                }
            }
        } else {
            throw new RuntimeException("Out type converter is not available!");
        }
    }

    /*
     * Posts OVERFLOW event specified by parameter
     */
    private void sendOverflow(OverflowException excep, String eventUniqId) {
        if (eventAdmin != null) {
            Hashtable prop = eventCreator.newProperties();
            prop.put("command_type", "IP_COMMAND");
            prop.put("command_id", eventUniqId);
            Event e = eventCreator.newEvent("com/zalnoren/mbs/automation/command/OVERFLOW", prop);
            eventAdmin.postEvent(e);
            if (Logger.isDebugOn())
                Logger.error("CommandId= " + eventUniqId + " post OVERFLOW! ", excep);
        }
    }

    /*
     * Posts ERROR event specified by parameter
     */
    private void sendError(Exception excep, String eventUniqId) {
        if (eventAdmin != null) {
            Hashtable prop = eventCreator.newProperties();
            prop.put("command_type", "IP_COMMAND");
            prop.put("command_id", eventUniqId);
            Event e = eventCreator.newEvent("com/zalnoren/mbs/automation/command/ERROR", prop);
            eventAdmin.postEvent(e);
            if (Logger.isDebugOn())
                Logger.error("CommandId= " + eventUniqId + " post ERROR! ", excep);
        }
    }

    /*
     * Extracts last digit in given string
     */
    private int getLastDigit(String id) {
        int i = id.length()-1;
        for (; i >= 0; i--) {
            if (id.charAt(i) < '0' || id.charAt(i) > '9') {
                break;
            }
        }
        // i is the index of the last non-digit, so the trailing digits run from i+1 to the end;
        // an id without trailing digits yields 0.
        boolean hasDigit = (i < id.length() - 1 ?true:false);
        int lastDigit;
        if (hasDigit) {
            // The substring holds only the trailing digits.
            lastDigit = Integer.parseInt(id.substring(i + 1));
        } else {
            lastDigit = 0;
        }
        return lastDigit;
    }

    /*
     * Writes data to stream
     */
    private void writeData(byte[] raw, BufferedOutputStream bOut) throws IOException {
        bOut.write(raw);
    }

    /*
     * Writes property to stream
     */
    private void writeProp(String property, ConfigNode ipCN, BufferedOutputStream bOut) throws IOException {
        String propName = (String)ipCN.getProperty(property);
        // A missing property yields null from parseToBytes and nothing is written.
        byte[] propValue = parseToBytes(propName);
        if (propValue != null) {
            bOut.write(propValue);
        }
    }

    /**
     * Receives Events sent by other bundles, which subscribed as Event Listener.
     * There are five different Events handled:
     * <ol>
     * <li> com/zalnoren/mbs/automation/condition/IP_COMMAND with two properties value and command_id
     * <li> com/zennotec/fwh/lan-up for detect when the lan network is up
     * <li> com/zennotec/fwh/lan-down for detect when the lan network stop working
     * <li> com/zennotec/fwh/wlan-up for detect when the WLAN network is up
     * <li> com/zennotec/fwh/wlan-down for detect when the WLAN network stop working
     * </ol>
     * @param event The event received by the service. 
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        if (topic.equals("com/zalnoren/mbs/automation/condition/IP_COMMAND")) {
            // The tag reads DPCommandProvider though this class handles IP commands.
            if (DEBUG) System.out.println("[DPCommandProvider][receive event] TOPIC=" + event.getTopic() + " : commandId=" + event.getProperty("command_id"));
            String eventUniqId = (String)event.getProperty("command_id");
            Object value = event.getProperty("value");
            try {
                runCommand(eventUniqId, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (topic.equals("com/zennotec/fwh/lan-down") ||
        		topic.equals("com/zennotec/fwh/wlan-down")) {
        	setNetworkDown();
        } else if (topic.equals("com/zennotec/fwh/lan-up") ||
        		topic.equals("com/zennotec/fwh/wlan-up")) {
        	setNetworkUp();
        }
    }
    
    /*
     * Closes all open sockets when the network goes down
     */
    private void setNetworkDown() {
    	// release all the sockets
		releaseAppSockets(null);
		// clear the map with sockets
		hSockets.clear();
	}

    /*
     * Does nothing when the network comes up
     */
    private void setNetworkUp() {
    }

    /**
     * Sets the configuration, releasing the previous one first
     * @param cn to be set
     * @param appUniqueId the unique id of the application.
     */
    public void setConfig(ConfigNode cn, String appUniqueId) {
        // Removing first closes any kept-alive sockets of the application, so they are not left
        // pointing at the replaced configuration.
        removeConfig(appUniqueId);
        super.setConfig(cn, appUniqueId);
    }
    
    /**
     * Removes the configuration. If some IP connection is keep alive 
     * on this command it will be closed.
     */
    public void removeConfig(String appUniqueId) {
        // Sockets must be released before the configuration is removed, because releasing reads
        // the POSTAMBLE from that configuration.
        releaseAppSockets(appUniqueId);
        super.removeConfig(appUniqueId);
    }
    
    /**
     * Release the resources used for this class.
     * This mean all connections will be released
     *
     */
    public void release(){
        // Sockets are released once here for all applications, so the removeConfig calls below
        // find none left for their application.
        releaseAppSockets(null);
        hSockets.clear();
        Enumeration e = super.configs.keys();
        while (e.hasMoreElements()) {
            String appUniqId = (String)e.nextElement();
            removeConfig(appUniqId);
        }
        //close resources
        serviceTracker.close();
        ipReg.unregister();
        ipReg= null;
    }

    /*
     * Closes all the sockets of an application
     */
    private void releaseAppSockets(String app) {
        Enumeration e = hSockets.keys();
        while (e.hasMoreElements()){
            String eventUniqId = (String)e.nextElement();
            String[] arr = split(eventUniqId, "$");
            String appUniqId = arr[0];
            String commandId = arr[1];
            if(app != null && !app.equals(appUniqId)) continue;
            
            // Every socket key is assumed to still have its application and command configured;
            // this holds while removeConfig always releases sockets first.
            ConfigNode ipCN = ((ConfigNode)configs.get(appUniqId)).getChild(commandId);
            // The entry is removed while enumerating the Hashtable keys.
            Socket socket = (Socket)hSockets.remove(eventUniqId);
            BufferedOutputStream bOut;
            try {
                bOut = new BufferedOutputStream(socket.getOutputStream());
                // The POSTAMBLE is written before close so the peer receives the closing frame of
                // the kept-alive session.
                writeProp("POSTAMBLE", ipCN, bOut);
                bOut.flush();
                bOut.close();
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    // Helpful methods
    /**
     * Returns the execution time of given IP command.
     * @return always 0.
     */
    public long getExecutionTime(String id) {
        return 0;
    }
	/**
	 * Returns the configured delimiter block size of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured delimiter block size of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public int getDelimiterBlockSize(String id) {
        Number n = (Number)getCNProp(id, "DELIMITER_BLOCK_SIZE");
        return n != null ? n.intValue() : 0;
    }
	/**
	 * Returns the configured delimiter bytes of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured delimiter bytes of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public byte[] getDelimiterBytes(String id) {
        String bytes = (String)getCNProp(id, "DELIMITER_BYTES");
        return bytes != null? parseToBytes(bytes) : null;
    }
	/**
	 * Returns the configured KNX data type of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured KNX data type of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public int getKNXDataType(String id) {
        Number n = (Number)getCNProp(id, "KNX_DATA_TYPE");
        return n != null ? n.intValue() : 127;
    }
	/**
	 * Returns the configured name of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured name of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public String getName(String id) {
        String n = (String)getCNProp(id, "NAME");
        return n != null ? n : "";
    }

	/**
	 * Returns the configured port of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured port of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public int getPort(String id) {
        Number n = (Number)getCNProp(id, "PORT");
        return n != null ? n.intValue() : 0;
    }
	/**
	 * Returns the configured postamble bytes of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured postamble bytes of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public byte[] getPostamble(String id) {
        String s = (String)getCNProp(id, "POSTAMBLE");
        return s != null? parseToBytes(s) : null;
    }
	/**
	 * Returns the configured preamble bytes of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured preamble bytes of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public byte[] getPreamble(String id) {
        String s = (String)getCNProp(id, "PREAMBLE");
        return s != null? parseToBytes(s) : null;
    }
	/**
	 * Returns the configured protocol type of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured protocol type of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public int getProtocol(String id) {
        Number n = (Number)getCNProp(id, "PROTOCOL");
        return n != null ? n.intValue() : 2;
    }
	/**
	 * Returns the configured value format of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured value format of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public int getValueFormat(String id) {
        Number n = (Number)getCNProp(id, "VALUE_FORMAT");
        return n != null ? n.intValue() : 1;
    }
	/**
	 * Checks if the connection of IP command specified by parameter should be closed.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return true if the connection of IP command specified by parameter should be closed.
	 * @exception Exception if the id parameter is invalid.
	 */
    public boolean isCloseConnection(String id) {
        Boolean n = (Boolean)getCNProp(id, "CLOSE_CONNECTION");
        return n != null ? n.booleanValue() : true;
    }
	/**
	 * Returns the configured IP address of IP command specified by parameter.
	 * @param id the id of IP command in the format &lt;appuniqueid&gt;$&lt;commandid&gt;
	 * @return the configured IP address of IP command specified by parameter.
	 * @exception Exception if the id parameter is invalid.
	 */
    public String getIPAddress(String id) {
        return (String)getCNProp(id, "IP_ADDRESS");
    }
    
    /*
     * Searches for ConfigNode Property.
     */
    private Object getCNProp(String appUniqId, String propId) {
        String[] arr = split(appUniqId, "$");
        String appId = arr[0];
        String ipCmdId = arr[1];
        ConfigNode appCN = (ConfigNode)configs.get(appId);
        if (appCN != null) {
            ConfigNode ipCN = appCN.getChild(ipCmdId);
            if (ipCN != null) {
                return ipCN.getProperty(propId);
            } else {
                throw new IllegalArgumentException("The application " + appId 
                        + " doesn't contain ip command: " + ipCmdId);
            }
        } else {
            throw new IllegalArgumentException("The IP command provider doesn't " 
                    + "contain configuration of application:" + appId);
        }
    }
    
    /**
     * Returns the byte count for specified KNX data type.
     * @param knxType the KNX data type.
     * @return the byte count for specified KNX data type. 
     */
    private int getByteCount(int knxType){
        // Type 13 needs 14 bytes, types 14 and 15 need 3; unlisted types throw and, inside
        // runCommand, become an ERROR event.
        switch(knxType){
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 1;
            case 7:
            case 8:
            case 9:
                return 2;
            case 10:
            case 11:
            case 12:
            case 16:
                return 4;
            case 13:
                return 14;
            case 14:
            case 15:
                return 3;
            default:
                throw new IllegalArgumentException("Unsupported KNX data type: " + knxType);
        }
    }
    
    /*
     * Parse the given string into bytes. The input string must has byte values separated by ",".
     * For example the input string: "01,02" will produce byte[] {0x01,0x02}
     * 
     * @param prop the string to be parsed.
     * @return the bytes as result from prop parsing. 
     */
    public byte[] parseToBytes(String prop){
        if(prop != null) {
            StringTokenizer st = new StringTokenizer(prop, ",");
            // An empty string or one of only commas yields an empty array.
            int number = st.countTokens();
            byte[] result = new byte[number];
            for(int i = 0; i < number; i++) {
                // Each token is decoded as a Short, so "0x1F", "#1F", "017" (octal) and "255" are
                // accepted; values above 127 wrap into negative bytes, and 256 becomes 0.
                result[i] = Short.decode(st.nextToken().trim()).byteValue();
            }
            return result;
        }
        return null;
    }

	/**
	 * Is notified when the EvantAdmin service is available.
	 */
	public Object addingService(ServiceReference ref) {
		Object serv = bc.getService(ref);
		// The filter matches only EventAdmin, but the check keeps other objects from being
		// assigned if the filter changes.
		if (serv instanceof EventAdmin) {
			eventAdmin = (EventAdmin) serv;
		}
		return serv;
	}
	
	/**
	 * Is notified when the EvantAdmin service is modified.
	 */
	public void modifiedService(ServiceReference ref, Object serv) {
	}
	
	/**
	 * Is notified when the EvantAdmin service is unavailable.
	 */
	public void removedService(ServiceReference ref, Object serv) {
		if (serv instanceof EventAdmin) {
			// Without EventAdmin, OVERFLOW and ERROR events are dropped silently.
			eventAdmin = null;
		}
	}
}
