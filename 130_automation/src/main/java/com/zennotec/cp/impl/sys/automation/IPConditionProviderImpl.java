/*
 * Publishes an OSGi condition provider of type IP_CONDITION and keeps, for each application id, a
 * table of listener servers built from an IP_CONDITIONS config node. setConfig builds one TCP or
 * UDP server per child node, and the servers report received data and errors back through
 * postEvent, which sends them to whatever EventAdmin the tracker currently holds. The per-server
 * getters resolve ids of the form appId$serverName against the same tables. release closes the
 * tracker, unregisters the service and releases every server.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.sys.automation.IPConditionProvider;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.service.automation.condition.ConditionProvider;
import com.zalnoren.mbs.service.automation.util.EventCreator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class IPConditionProviderImpl extends ConfigManipulatorImpl implements IPConditionProvider, ServiceTrackerCustomizer {

	private BundleContext bc;
	private ServiceTracker tracker;
	private ServiceRegistration ipReg;
	/**
	 * Static, so each new instance replaces the creator used by all instances.
	 */
	protected static EventCreator eventCreator;
	/**
	 * Set and cleared by the tracker callbacks; while it is null, postEvent builds events but
	 * drops them.
	 */
	protected static EventAdmin eventAdmin;

	// constructor
	public IPConditionProviderImpl(BundleContext bc) {
		this.bc = bc;
		try {
			// The pooled creator is loaded reflectively, so any failure (class absent,
			// instantiation error) falls back to the plain EventCreator instead of aborting
			// construction.
			eventCreator = (EventCreator) Class.forName("com.zalnoren.mbs.service.automation.util.EventCreatorPooled").newInstance();
		}catch(Throwable t) {
			if (DEBUG) {
				System.out.println("[RuleManipulator] Event Pool is not available");
				t.printStackTrace();
			}
			eventCreator = new EventCreator();
		}

		// open() calls addingService for an EventAdmin that is already registered, so eventAdmin
		// can be set before the provider is published.
		tracker = new ServiceTracker(bc, EventAdmin.class.getName(), this);
		tracker.open();

		Dictionary props = new Hashtable(5);
		props.put("condition_type", "IP_CONDITION");
		// The condition_type property carries the same value that postEvent puts into every event.
		ipReg = bc.registerService(new String[]{ ConditionProvider.class.getName(), IPConditionProvider.class.getName() }, this, props);
	}

	public void setConfig(ConfigNode cn, String appUniqueId) {
		if (cn == null || cn.getName() == null || !cn.getName().equals("IP_CONDITIONS"))
			throw new IllegalArgumentException("The expected config node is:IP_CONDITIONS");

		// Servers from a previous configuration are released before the new ones are built, so if
		// parsing then fails the application is left with no configuration at all.
		removeConfig(appUniqueId);

		int count = cn.getChildrenCount();
		// The capacity keeps the table under Hashtable's 0.75 load factor; for example, 10
		// children give capacity 14, which holds 10.5 entries without rehashing.
		Hashtable htServers = new Hashtable((int)(count*1.3+1));
		try {
		for(int i=0; i<count; i++) {
			ConfigNode serverCN = cn.getChildAt(i);
			// A missing PROTOCOL property yields 2 (UDP); any value other than 1 or 2 throws here.
			int protocol = getProtocol(serverCN);
			// 1 = TCP, 2 = UDP
			if (protocol == 1)
				htServers.put(serverCN.getName(), new TCPServer(appUniqueId, this, serverCN));
			else if (protocol == 2)
				htServers.put(serverCN.getName(), new UDPServer(appUniqueId, this, serverCN));
			else
				throw new IllegalArgumentException("Unsupported protocol of config node: "+serverCN.getName());

		}
		} catch (RuntimeException ex) {
			// Servers built before the failure are released so they do not outlive the failed
			// call.
			for(Enumeration e=htServers.elements(); e.hasMoreElements(); )
				((IPServer)e.nextElement()).release();
			throw ex;
		}
		// The new server table is only stored after every child parsed, so an unsupported protocol
		// throws before anything is registered, and servers created earlier in the loop are
		// released.
		super.configs.put(appUniqueId, htServers);
	}

	public void removeConfig(String id) {
		// An unknown id is a no-op.
		Hashtable servers = (Hashtable)super.configs.get(id);
		if (servers != null) {
			for(Enumeration e=servers.elements(); e.hasMoreElements(); )
				((IPServer)e.nextElement()).release();
			super.removeConfig(id);
		}
	}

	public void release() {
		// The tracker is closed first, so events posted while servers shut down find no
		// EventAdmin.
		tracker.close();
		ipReg.unregister();
		for(Enumeration e=super.configs.keys(); e.hasMoreElements(); ) {
			String appUniqId = (String)e.nextElement();
			removeConfig(appUniqId);
		}
	}

	/**
	 * Only application ids are returned, not the per-server appId$serverName ids.
	 */
	public String[] listConditionIDs() {
		Enumeration e = super.configs.keys();
		Vector v = new Vector();
		while(e.hasMoreElements()) {
			String appUniqId = (String)e.nextElement();
			v.addElement(appUniqId);
		}
		String[] res = new String[v.size()];
		v.copyInto(res);
		return res;
	}

	/**
	 * Called by servers with ids like appId$serverName or appId$IP10012; exceptions are printed
	 * rather than thrown, so a failed post does not stop the calling server.
	 */
	protected void postEvent(String conditionId, Object xmlDataType, Object value) {
		try {
			Dictionary d = eventCreator.newProperties();
			d.put("condition_type", "IP_CONDITION");
			d.put("condition_id", conditionId);
			d.put("datatype", xmlDataType);
			d.put("value", value);
			Event e = eventCreator.newEvent("com/zalnoren/mbs/automation/condition/IP_CONDITION", d);
			if (eventAdmin!=null) eventAdmin.postEvent(e);			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	// EventAdmin ServiceTrackerCustomizer
	public Object addingService(ServiceReference ref) {
		// If several EventAdmin services are tracked, the most recently added one is used.
		eventAdmin = (EventAdmin)bc.getService(ref);
		return eventAdmin;
	}
	public void modifiedService(ServiceReference ref, Object service) {
	}
	public void removedService(ServiceReference ref, Object serv) {
		// Clears the field whichever tracked service went away.
		eventAdmin = null;
	}
	// end of EventAdmin ServiceTrackerCustomizer

	// IP Server Configurational methods
	public int getDelimiterBlockSize(String id) {
		// Each getter below takes appId$serverName and returns a default when no such server
		// exists: 0, null, or -1 for the port.
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getDelimiterBlockSize(): 0;
	}
	public byte[] getDelimiterBytes(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getDelimiterBytes(): null;
	}
	public int getDelimiterType(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getDelimiterType(): 0;
	}
	public int getKNXDataType(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getKNXDataType(): 0;
	}
	public String getName(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getName(): null;
	}
	public int getPort(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getPort(): -1;
	}
	public int getPostambleByteSize(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getPostambleByteSize(): 0;
	}
	public int getPreambleByteSize(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getPreambleByteSize(): 0;
	}
	public int getProtocol(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getProtocol(): 0;
	}
	public int getValueFormat(String id) {
		IPServer ipServ = getIPServer(id);
		return (ipServ != null) ? ipServ.getValueFormat(): 0;
	}
	// end of IP Server Configurational methods

	private IPServer getIPServer(String id) {
		// The part before '$' selects the application's table and the part after it selects the
		// server.
		String[] arr = split(id, "$");
		String appId = arr[0];
		String servId = arr[1];
		Hashtable servers = (Hashtable)super.configs.get(appId);
		return (servers != null) ? (IPServer)servers.get(servId): null;
	}

	private int getProtocol(ConfigNode cnServer) {
		// The same default and validation as IPServer.getProtocol, applied to a node before any
		// server exists.
		int protocol = 2;
		Number n = (Number)cnServer.getProperty("PROTOCOL");
		if (n != null) {
			int prot = n.intValue();
			switch(prot) {
			case 1:
			case 2: protocol = prot; break;
			default:
				throw new IllegalArgumentException("Unsupported protocol of config node: "+cnServer.getName());
			}
		}
		return protocol;
	}
	
}
