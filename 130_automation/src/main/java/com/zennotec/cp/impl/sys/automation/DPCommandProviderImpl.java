/*
 * Turns DP_COMMAND events into datapoint writes. For each application, setConfig stores an array
 * in the inherited configs table holding the DP_COMMANDS node, the DPCommunicator and an optional
 * output converter. runCommand splits the command id at "$" and looks up that array. It then
 * resolves a datapoint id, converts the value and sends it, optionally suppressing repeated
 * values. A ServiceTracker keeps eventAdmin current, so that conversion overflows can be posted as
 * events; without an entry from setConfig, runCommand throws for that application.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.DPCommandProvider;
import com.zennotec.cp.sys.automation.OutTypeConverter;
import com.zennotec.cp.sys.automation.OverflowException;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.util.EventCreator;
import com.zalnoren.util.hash.HashIntObjS;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Command provider for DP commands. It receives DP_COMMAND events, resolves the
 * datapoint of the command and sends the value through the DPCommunicator of the
 * application. Overflows reported by the output converter are posted as events.
 */
public class DPCommandProviderImpl extends ConfigManipulatorImpl implements DPCommandProvider, ServiceTrackerCustomizer {

    /**
     * Matches only services registered under the EventAdmin interface name; the outer "|" has a
     * single operand.
     */
    private static final String FILTER = "(|(objectClass=" + EventAdmin.class.getName() + ")" + ")";
    private ServiceRegistration dpReg;
    private BundleContext bc;
    private EventCreator eventCreator;

    private ServiceTracker serviceTracker;
    private EventAdmin eventAdmin;
    /**
     * Maps datapoint id to a Hashtable of application id to the last value sent; used only for
     * datapoints marked SEND_ON_CHANGE_ONLY.
     */
    private HashIntObjS lastValues = new HashIntObjS();

    public DPCommandProviderImpl(BundleContext bc) {
        this.bc = bc;
        try {
            // Loads the pooled EventCreator subclass by reflection; if it cannot be loaded or
            // instantiated, a plain EventCreator is used instead.
            this.eventCreator = (EventCreator) Class.forName("com.zalnoren.mbs.service.automation.util.EventCreatorPooled").newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            this.eventCreator = new EventCreator();
        }

        try {
            // The tracker's callbacks below set eventAdmin when an EventAdmin appears and clear it
            // when one is removed.
            serviceTracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            serviceTracker.open();
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }

        Dictionary props = new Hashtable(5);
        props.put("command_type", "DP_COMMAND");
        // Through this topic, EventAdmin delivers DP_COMMAND events to handleEvent.
        props.put(EventConstants.EVENT_TOPIC, new String[] { "com/zalnoren/mbs/automation/command/DP_COMMAND" });
        this.dpReg = bc.registerService(new String[]{CommandProvider.class.getName(), DPCommandProvider.class.getName(), EventHandler.class.getName()}, this, props);
    }

    public String[] listCommandIDs() {
        return null;
    }

    public void runCommand(String eventUniqId) throws Exception {
        // A null value means the value configured in the command's node is sent, unless the
        // command id names a datapoint directly.
        runCommand(eventUniqId, null);
    }

    public void runCommand(String eventUniqId, Object value) throws Exception {
        if (eventUniqId == null) {
            throw new IllegalArgumentException("The event unique id is not specified!");
        }
        
        // Example: "app1$DP12" gives appUniqId "app1" and commandId "DP12"; split cuts at the
        // first "$" and throws IllegalArgumentException when none exists.
        String[] arr = split(eventUniqId, "$");
        
        String appUniqId = arr[0];
        String commandId = arr[1];
        
        // Array layout as stored by setConfig: [0] the DP_COMMANDS node, [1] the DPCommunicator,
        // [2] the OutTypeConverter or null.
        Object[] dpData = (Object[])configs.get(appUniqId);
        if (dpData==null) {
            throw new IllegalArgumentException("The DP configuraiton of application '" + appUniqId + "' is not availabe!");
        }
        DPCommunicator dpCommunicator = (DPCommunicator)dpData[1];
        
        String dpName;
        // Ids beginning with "DP" in any case name the datapoint directly, for example "DP12".
        // Other ids are looked up as a child node, whose first property key starting with "$DP",
        // such as "$DP12", names the datapoint.
        if (commandId.toUpperCase().startsWith("DP")) {
            dpName = commandId;
        } else {
            ConfigNode commandCN = ((ConfigNode)dpData[0]).getChild(commandId);
            if (commandCN==null) {
                throw new IllegalArgumentException("The DP commend '" + commandId + "' of application '" + appUniqId + "' is not available!");
            }
            
            Enumeration e = commandCN.propertyKeys();
            dpName = (String)e.nextElement();
            while (!dpName.startsWith("$DP")) {
                dpName = (String)e.nextElement();
            }
            if (dpName==null) {
                throw new IllegalArgumentException("Expect command '" + commandId + "' to have a property defining DP action!");
            }
            if (value==null) {
            	// The configured property value is used only when the caller passed no value; a
            	// value carried by the event wins.
            	value = commandCN.getProperty(dpName);
            }
            if (DEBUG) {
                System.out.println("[DPCommandProvider][runCommand] dpId=" + dpName.substring(3) + " : " + value);
            }
        }
        
        if (dpCommunicator==null) {
            throw new IllegalArgumentException("The DPComunicatior corresponding to '" + dpData[0] + "' is not available!");
        }
        // A communicator without a config makes the command a silent no-op.
        ConfigNode config = dpCommunicator.getConfig();
        if (config==null) {
            return;
        }
        
        // take the dpID from dpName
        String sNum = dpName.charAt(0)=='$'? dpName.substring(3): dpName.substring(2);
        int dpId = Integer.parseInt(sNum);
        
        OutTypeConverter converter = (OutTypeConverter)dpData[2];
        if (converter!=null) {  // in case that an outputConverter is set, use it
            // Property names are built from the id, for example "$DP12_DATATYPE" and
            // "$DP12_VALUE_FORMAT"; a missing datatype defaults to 1 and a missing value format to
            // -1.
            String dpTypeProp = "$DP" + dpId + "_DATATYPE";
            String dpValueFormatProp = "$DP" + dpId + "_VALUE_FORMAT";
            Byte b = (Byte)config.getProperty(dpTypeProp);
            int type = b!=null? b.intValue(): 1;

            try {
                Object o = config.getProperty(dpValueFormatProp);
                int vf = o!=null? ((Byte)o).byteValue(): -1;
                value = converter.toExternalObject(value, type, vf);
            } catch (OverflowException e) {
                // check for an OVERFLOW notification
                dpTypeProp = "$DP" + (dpId + 10000) + "_DATATYPE";
                // On overflow nothing is sent. An OVERFLOW event is posted only if the config has
                // a datatype for the id offset by 10000, for example "$DP10012_DATATYPE" for
                // datapoint 12.
                b = (Byte)config.getProperty(dpTypeProp);
                if (b!=null) {
                    sendOverflow(e, eventUniqId);
                } // otherwise no overflow datapoint is configured
                return;
            }
        }
        
        // A missing DP<id> node under DATA_POINTS ends the command without sending; only ids below
        // 10000 print the message.
        ConfigNode cn = config.getChild("DATA_POINTS").getChild("DP"+dpId);
        if (cn==null) {
            if (dpId<10000) System.out.println("Eror in datapoint configuration #"+dpId);
            return;
        }
        // Without this property, or with it false, every value is sent.
        Boolean b = (Boolean)cn.getProperty("SEND_ON_CHANGE_ONLY");
        if (b!=null) {
            boolean sendOnChange = b.booleanValue();
            if (sendOnChange) {
                // The last value is stored only after a successful send, so repeated equal values
                // are suppressed per application and datapoint id. A null value here
                // throws NullPointerException.
                Hashtable appValues = (Hashtable)lastValues.get(dpId);
                Object oldValue = appValues!=null? appValues.get(appUniqId): null;
                if (!value.equals(oldValue)) {
                    dpCommunicator.sendRequest(dpId, value);
                    if (appValues==null) {
                        appValues = new Hashtable();
                        lastValues.put(dpId, appValues);
                    }
                    appValues.put(appUniqId, value);
                } 
            } else {
                dpCommunicator.sendRequest(dpId, value);
            }
        } else {  // no SEND_ON_CHANGE_ONLY property defined
            dpCommunicator.sendRequest(dpId, value);
        }
    }

    private void sendOverflow(OverflowException excep, String eventUniqId) {
        // Without a tracked EventAdmin the overflow notice is dropped silently.
        if (eventAdmin!=null) {
        	Hashtable prop = eventCreator.newProperties();
        	prop.put("command_type", "DP_COMMAND");
        	prop.put("command_id", eventUniqId);
        	// The event carries the command type and the full app$command id, not the overflowing
        	// value; posting is asynchronous.
        	Event e = eventCreator.newEvent("com/zalnoren/mbs/automation/command/OVERFLOW", prop);
			eventAdmin.postEvent(e);
		}
    }

    public void handleEvent(Event event) {
        if (DEBUG) {
            System.out.println("[DPCommandProvider][receive event] TOPIC="+event.getTopic()+" : commandId=" + event.getProperty("command_id"));
        }
    	// Exceptions from runCommand are printed and not rethrown, so one failing command does not
    	// reach the event dispatcher.
    	String eventUniqId = (String)event.getProperty("command_id");
    	Object value = event.getProperty("value");
        try {
            runCommand(eventUniqId, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A special setConfig() where the DPCommunicator is specified in addition
     * to the DP_COMMANDS type ConfigNode.
     * 
     * @param cn should be of DP_COMMANDS type
     * @param appUniqueId
     * @param dpCommunicator
     */
    public void setConfig(ConfigNode cn, String appUniqueId, DPCommunicator dpCommunicator) {
        setConfig(cn, appUniqueId, dpCommunicator, null);
    }
    
    public void setConfig(ConfigNode cn, String appUniqueId, DPCommunicator dpCommunicator, OutTypeConverter outConverter) {
        // A null node passes this check and is stored as is; a non-null node must be named
        // DP_COMMANDS.
        if (cn!=null && (cn.getName()==null || !cn.getName().equals("DP_COMMANDS"))) {
            throw new IllegalArgumentException("The expected config node is:DP_COMMANDS");
        }
        super.configs.remove(appUniqueId);
        // Replaces any earlier entry for the same application id.
        super.configs.put(appUniqueId, new Object[]{cn, dpCommunicator, outConverter});
    }
    
    private DPCommunicator getDPCommunicator(String appId) {
        Object[] oArr = (Object[])super.configs.get(appId);
        if (oArr!=null) {
            return (DPCommunicator)oArr[1];
        }
        return null;
    }
    
    /**
     * Not allowed to use this setConfig.
     * Use method setConfig(ConfigNode, appUniqId, DPCommunicator) in order to pass also the 
     * DPCommunicator. 
     */
    public void setConfig(ConfigNode cn, String id) {
        // Blocks the inherited two-argument form, which would store a bare ConfigNode where
        // runCommand and getDPCommunicator cast each entry to Object[].
        throw new IllegalArgumentException("Use the setConfig method with three paramenters!");
    }
    

    /**
     * Closes the tracker, which stops the EventAdmin updates, and unregisters all three provider
     * interfaces at once.
     */
    public void release() {
        serviceTracker.close();
        dpReg.unregister();
        dpReg = null;
    }

    public long getExecutionTime(String commandId) {
        return 0;
    }

	/**
	 * Returning the service object keeps it tracked, so removedService is later called with it.
	 */
	public Object addingService(ServiceReference ref) {
		Object serv = bc.getService(ref);
		if (serv instanceof EventAdmin) {
			eventAdmin = (EventAdmin)serv;
		}
		return serv;
	}

	public void modifiedService(ServiceReference ref, Object serv) {
	}

	/**
	 * After removal, overflow notices are dropped until an EventAdmin is added again.
	 */
	public void removedService(ServiceReference ref, Object serv) {
		if (serv instanceof EventAdmin) {
			eventAdmin = null;
		}
	}

	/**
	 * dpId is the node name, such as "DP12". Returns that node's NAME property, or dpId itself
	 * when NAME is absent, and throws when the application or node is unknown.
	 */
	public String getDPName(String appId, String dpId) {
		DPCommunicator dpComm = getDPCommunicator(appId);
		if (dpComm!=null) {
			ConfigNode cn = dpComm.getConfig().getChild("DATA_POINTS").getChild(dpId);
			if (cn!=null) {
				String friendlyName = (String)cn.getProperty("NAME");
				return friendlyName!=null? friendlyName:dpId;
			}
		}
		throw new IllegalArgumentException("The application " + appId + " hasn't a command connected to " + dpId);
	}

	/**
	 * Reads the current value through the application's communicator; an unknown application
	 * throws IllegalArgumentException.
	 */
	public Object getDPValue(String appId, int dpId) {
		DPCommunicator dpComm = getDPCommunicator(appId);
		if (dpComm!=null) {
			return dpComm.getValue(dpId);
		}
		throw new IllegalArgumentException("The application " + appId + " hasn't a command connected to " + dpId);
	}
}
