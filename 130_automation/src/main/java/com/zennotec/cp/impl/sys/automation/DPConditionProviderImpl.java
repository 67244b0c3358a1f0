/*
 * Registers itself in the constructor under both the ConditionProvider and the DPConditionProvider
 * interface, and tracks EventAdmin with itself as the tracker's customizer, so eventAdmin follows
 * that service arriving and leaving. setConfig keeps an {node, communicator} pair per application
 * in the inherited configs table and hangs a ConditionListener on the communicator. The listener
 * hands each incoming value to dpValueChanged, which turns it into a posted event. removeConfig
 * and release undo this by detaching those listeners, and release also closes the tracker and
 * withdraws the registration. getDPName and getDPValue read through the stored communicator.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.DPConditionProvider;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPCommunicator;
import com.zennotec.cp.sys.dpe.DPListener;
import com.zalnoren.mbs.service.automation.condition.ConditionProvider;
import com.zalnoren.mbs.service.automation.util.EventCreator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Condition provider for DP conditions. Each application's DP_CONDITIONS node names its
 * conditions after the data points ("DP3"); the provider listens to the DPCommunicator of the
 * application and, when a value of such a data point arrives and the condition is not disabled
 * ($ENABLED), posts a DP_CONDITION event with the condition id "appUniqId$DP3" and the value.
 */
public class DPConditionProviderImpl extends ConfigManipulatorImpl implements DPConditionProvider, ServiceTrackerCustomizer {

    private BundleContext bc;
    private ServiceRegistration dpReg;
    private ServiceTracker tracker;
    /**
     * Set by addingService and set to null by removedService; while it is null, dpValueChanged
     * posts nothing.
     */
    private EventAdmin eventAdmin;
    private EventCreator eventCreator = new EventCreator();

    public DPConditionProviderImpl(BundleContext bc) {
        this.bc = bc;
        tracker = new ServiceTracker(bc, EventAdmin.class.getName(), this);
        tracker.open();

        Dictionary props = new Hashtable(5);
        props.put("condition_type", "DP_CONDITION");
        // The condition_type property lets a consumer pick this provider from among the registered
        // ConditionProvider services.
        dpReg = bc.registerService(new String[]{ConditionProvider.class.getName(), DPConditionProvider.class.getName()}, this, props);
    }

    /**
     * Each entry of configs is an Object[] of {DP_CONDITIONS node, DPCommunicator}.
     */
    public void setConfig(ConfigNode cn, String appUniqueId, DPCommunicator dpCommunicator) {
        // A null node passes and is stored, and dpValueChanged then ignores the application; any
        // other node must be named DP_CONDITIONS, and the check throws before any state changes.
        if (cn != null && (cn.getName() == null || !cn.getName().equals("DP_CONDITIONS"))) {
            throw new IllegalArgumentException("The expected config node is:DP_CONDITIONS");
        }
        // Dropping the old entry first detaches the ConditionListener of a previous communicator,
        // so a replaced communicator stops feeding this application.
        removeConfig(appUniqueId);
        super.configs.put(appUniqueId, new Object[]{cn, dpCommunicator});
        if (dpCommunicator != null) {
            // The listener carries the communicator it was set on, and dpValueChanged compares
            // that with the stored one to ignore a listener left from an earlier config.
            dpCommunicator.setDPListener(new ConditionListener(appUniqueId, dpCommunicator));
        }
    }

    /**
     * Not allowed: the DPCommunicator of the application is needed.
     */
    public void setConfig(ConfigNode cn, String id) {
        // Always throws, so every configuration has to go through the three-argument overload.
        throw new IllegalArgumentException("Use the setConfig method with three paramenters!");
    }

    public void removeConfig(String appUniqueId) {
        Object[] dpData = (Object[]) super.configs.remove(appUniqueId);
        if (dpData != null && dpData[1] != null) {
            DPCommunicator dpComm = (DPCommunicator) dpData[1];
            // Only a listener installed by this provider is cleared; a listener set on the
            // communicator by other code stays.
            if (dpComm.getDPListener() instanceof ConditionListener) {
                dpComm.setDPListener(null);
            }
        }
    }

    public void release() {
        for (Enumeration e = super.configs.keys(); e.hasMoreElements();) {
            removeConfig((String) e.nextElement());
        }
        tracker.close();
        dpReg.unregister();
        dpReg = null;
    }

    /**
     * Posts the condition event of the data point, when the application has a condition for it.
     */
    protected void dpValueChanged(String appUniqueId, DPCommunicator dpComm, int dpId, Object value) {
        Object[] dpData = (Object[]) super.configs.get(appUniqueId);
        // Drops the value when the application is no longer configured, when it comes from a
        // communicator other than the stored one, or when the application has no DP_CONDITIONS
        // node.
        if (dpData == null || dpData[1] != dpComm || dpData[0] == null) {
            return;
        }
        // For dpId 3 the condition is the child "DP3", and the condition id becomes "app1$DP3" for
        // application "app1"; a data point without such a child raises nothing.
        String conditionName = "DP" + dpId;
        ConfigNode conditionCN = ((ConfigNode) dpData[0]).getChild(conditionName);
        if (conditionCN == null) {
            return;
        }
        Boolean enabled = (Boolean) conditionCN.getProperty("$ENABLED");
        // A missing $ENABLED counts as enabled; only an explicit false suppresses the event.
        if (enabled != null && !enabled.booleanValue()) {
            return;
        }
        // For dpId 3 the datatype comes from the communicator's config as "$DP3_DATATYPE" and
        // falls back to the condition node's "datatype"; with neither, the event has no datatype
        // property.
        Object datatype = null;
        ConfigNode config = dpComm.getConfig();
        if (config != null) {
            datatype = config.getProperty("$DP" + dpId + "_DATATYPE");
        }
        if (datatype == null) {
            datatype = conditionCN.getProperty("datatype");
        }
        String conditionId = appUniqueId + "$" + conditionName;
        if (DEBUG) {
            System.out.println("[DPConditionProvider] conditionId=" + conditionId + " : " + value);
        }
        // Read once into a local, since removedService may set the field to null between the check
        // and the post.
        EventAdmin ea = eventAdmin;
        if (ea != null) {
            Hashtable props = eventCreator.newProperties();
            props.put("condition_type", "DP_CONDITION");
            props.put("condition_id", conditionId);
            if (datatype != null) {
                props.put("datatype", datatype);
            }
            // A null value is left out, because a Hashtable cannot hold null values.
            if (value != null) {
                props.put("value", value);
            }
            ea.postEvent(eventCreator.newEvent("com/zalnoren/mbs/automation/condition/DP_CONDITION", props));
        }
    }

    private DPCommunicator getDPCommunicator(String appId) {
        Object[] oArr = (Object[]) super.configs.get(appId);
        return oArr != null ? (DPCommunicator) oArr[1] : null;
    }

    /**
     * Returns the NAME property of the node named dpId under the communicator's DATA_POINTS, or
     * dpId itself when NAME is missing; any failed lookup throws.
     */
    public String getDPName(String appId, String dpId) {
        DPCommunicator dpComm = getDPCommunicator(appId);
        if (dpComm != null && dpComm.getConfig() != null) {
            ConfigNode cn = dpComm.getConfig().getChild("DATA_POINTS");
            cn = cn != null ? cn.getChild(dpId) : null;
            if (cn != null) {
                String friendlyName = (String) cn.getProperty("NAME");
                return friendlyName != null ? friendlyName : dpId;
            }
        }
        throw new IllegalArgumentException("The application " + appId + " hasn't a condition connected to " + dpId);
    }

    public Object getDPValue(String appId, int dpId) {
        DPCommunicator dpComm = getDPCommunicator(appId);
        if (dpComm != null) {
            return dpComm.getValue(dpId);
        }
        throw new IllegalArgumentException("The application " + appId + " hasn't a condition connected to " + dpId);
    }

    public Object addingService(ServiceReference ref) {
        eventAdmin = (EventAdmin) bc.getService(ref);
        return eventAdmin;
    }

    public void modifiedService(ServiceReference ref, Object serv) {
    }

    public void removedService(ServiceReference ref, Object serv) {
        eventAdmin = null;
    }

    /**
     * The DPListener set on an application's DPCommunicator.
     */
    private class ConditionListener implements DPListener {
        private String appUniqueId;
        private DPCommunicator dpComm;

        ConditionListener(String appUniqueId, DPCommunicator dpComm) {
            this.appUniqueId = appUniqueId;
            this.dpComm = dpComm;
        }

        public void handleRequest(int dpId, Object value) {
            dpValueChanged(appUniqueId, dpComm, dpId, value);
        }
    }
}
