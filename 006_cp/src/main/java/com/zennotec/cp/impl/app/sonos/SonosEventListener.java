/*
 * Tracks the UPnP devices at a given set of IPs, turns their UPnP events into per-room updates and
 * delivers them on one background thread. The constructor starts the EventThread and opens a
 * ServiceTracker. Each device UDN first seen in addingService is recorded in idToIp and triggers
 * register, which rebuilds the listener filter over every known UDN. notifyUPnPEvent maps a device
 * to its room through idToIp and the manager, then queues the payload, and the thread drains the
 * queue in order into the room's handleEvent. close undoes all of this and ends the thread.
 */
package com.zennotec.cp.impl.app.sonos;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class SonosEventListener implements UPnPEventListener,
                                           ServiceTrackerCustomizer {
    private static final String TAG = "[SonosEventListener]: ";
    
    /**
     * Used to resolve rooms by IP and to report favourites changes; close sets it to null, so no
     * callbacks should follow close.
     */
    private SonosManagerImpl sonosManager = null;
    
    // These need to be unregistered when we finish
    private ServiceRegistration reg = null; // upnp listener registration
    /**
     * Stays null if the tracker filter fails to parse; close checks for that.
     */
    private ServiceTracker tracker = null; // device tracker
    
    private BundleContext bc = null;
    
    // maps upnp device ids to IP addresses
    private Map idToIp = new Hashtable();
    
    // maps upnp devices ids to actual upnp device objects
    private Map upnpDevicesId = new Hashtable();
    
    // maps upnp devices IPs to lists of actual upnp device objects
    private static Map upnpDevicesIp = new Hashtable();
    
    /**
     * Created in the constructor and set to null by close; notifyUPnPEvent and
     * deleteEventsFromQueue dereference it.
     */
    private EventThread eventThread = null;
    /**
     * Holds the last FavoritesUpdateID that caused a favoritesUpdated call, so repeated events
     * carrying the same ID are ignored.
     */
    private String lastFavoritesUpdate = "";
    

    
    public SonosEventListener(String[] ips, SonosManagerImpl sonosManager,
            BundleContext bc) {
        this.bc = bc;
        this.sonosManager = sonosManager;
        
        // The thread has to exist before tracker.open, because ServiceTracker.open calls
        // addingService synchronously for devices already registered, which registers the UPnP
        // listener and lets events start arriving.
        eventThread = new EventThread(this, "Sonos event thread");
        eventThread.startRunning();
        
        // first register the tracker; the upnp listener is registered once devices are tracked
        String filter = createTrackerFilter(ips);
        
        if (Logger.isDebugOn(2))
            Logger.debug(2, TAG + "tracker filter: " + filter);
        
        try {
            // track the UPnPDevices at the given IPs
            tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
            tracker.open();
        }
        catch (InvalidSyntaxException e) {
            Logger.error(2, TAG + "error creating tracker", e);
        }
    }
    
    
    /**
     * Builds an LDAP filter matching any of the IPs and the UPnPDevice interface; for ips {a, b}
     * the result is
     * (&(|(UPnP.device.IP=a)(UPnP.device.IP=b))(objectClass=org.osgi.service.upnp.UPnPDevice)).
     */
    private String createTrackerFilter(String[] ips) {
        StringBuffer buff = new StringBuffer();
        
        buff.append("(&(|");
        
        for (int i=0; i<ips.length; i++) {
            String s = "(UPnP.device.IP=" + ips[i] + ")";
            buff.append(s);
        }
        
        buff.append(")(objectClass=" + UPnPDevice.class.getName() + "))");
        
        return buff.toString();
    }
    
    
    /**
     * Replaces any earlier registration, so only one listener registration exists, and its filter
     * always covers every UDN in idToIp at the time of the call.
     */
    private void register() {
        if (reg != null)
            reg.unregister();
        
        String filter = createEventFilter();
        
        if (Logger.isDebugOn(2))
            Logger.debug(2, TAG + "upnp filter: " + filter);
        
        Dictionary props = new Hashtable(1);
        try {
            // upnp.filter is the OSGi UPnP listener property; the UPnP base driver only delivers
            // events that match this filter.
            props.put("upnp.filter", bc.createFilter(filter));
            reg = bc.registerService(UPnPEventListener.class.getName(), this, props);
            Logger.info(2, TAG + "upnp listener registered");
        }
        catch (InvalidSyntaxException e) {
            Logger.error(2, TAG + "error registering upnp listener", e);
        }
    }
    
    
    /**
     * An event must come from one of the known UDNs and from one of four services; with UDNs u1
     * and u2 the filter reads (&(|(UPnP.device.UDN=u1)(UPnP.device.UDN=u2))(|...four service
     * ids...)).
     */
    private String createEventFilter() {
        StringBuffer buff = new StringBuffer();
        
        buff.append("(&(|");
        
        Iterator it = idToIp.keySet().iterator();
        while (it.hasNext()) {
            String s = "(UPnP.device.UDN=" + it.next() + ")";
            buff.append(s);
        }
        
        buff.append(")(|");
        buff.append("(UPnP.service.id=urn:upnp-org:serviceId:AVTransport)");     // media transport
        buff.append("(UPnP.service.id=urn:upnp-org:serviceId:RenderingControl)"); // media rendering (e.g. volume)
        buff.append("(UPnP.service.id=urn:upnp-org:serviceId:ZoneGroupTopology)");// zone groups
        buff.append("(UPnP.service.id=urn:upnp-org:serviceId:ContentDirectory)");// favourites
        buff.append(")");
        
        buff.append(")");
        
        return buff.toString();
    }
    
    
    /**
     * The listener is unregistered and the tracker closed before the thread is joined, so no new
     * events are queued while it shuts down.
     */
    protected void close() {
        if (reg != null) {
            reg.unregister();
            reg = null;
        }
            
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        
        eventThread.stopRunning();
        eventThread = null;
        
        sonosManager = null;
    }
    
    
    /* UPnPEventListener */
    public void notifyUPnPEvent(String deviceId, String serviceId, Dictionary events) {
        // The room is resolved when the event arrives, so each queued event carries the room it
        // will be handled by.
        try {
            String ip = (String)idToIp.get(deviceId);
            RoomImpl room = sonosManager.getRoom(ip);
            
            String data = null;
            if (serviceId.equals("urn:upnp-org:serviceId:AVTransport"))
                data = (String)events.get("LastChange");
            else if (serviceId.equals("urn:upnp-org:serviceId:RenderingControl"))
                data = (String)events.get("LastChange");
            else if (serviceId.equals("urn:upnp-org:serviceId:ZoneGroupTopology"))
                data = (String)events.get("ZoneGroupState");
            else if (serviceId.equals("urn:upnp-org:serviceId:ContentDirectory")) {
                // Favourites changes bypass the queue and call the manager directly on the
                // notifying thread, but only when the ID differs from the last one seen.
                data = (String)events.get("FavoritesUpdateID");
                
                // If favourites updated, notify the manager.
                // These events are not queued.
                if (data != null && !data.equals(lastFavoritesUpdate)) {
                    lastFavoritesUpdate = data;
                    sonosManager.favoritesUpdated();
                }
                
                // Returning here means ContentDirectory events are never queued.
                return;
            }
            
            // Services other than the three matched above leave data null, and null or empty
            // payloads are dropped rather than queued.
            if (data != null && data.length() > 0) {
                EventObject eo = new EventObject(room, serviceId, data);
                eventThread.addEvent(eo);
            }
        }
        catch (Exception e) {
            // Any failure, such as an unknown device ID, is logged per event so later events are
            // still processed.
            Logger.error(3, TAG + "error processing upnp event for service " +
                    serviceId, e);
        }
    }
    
    
    /* ServiceTracker Customizer */
    public Object addingService(ServiceReference ref) {
        // The matching ungetService call is made in removedService.
        Object service = bc.getService(ref);
        
        String id = (String)ref.getProperty("UPnP.device.UDN");
        String ip = (String)ref.getProperty("UPnP.device.IP");
        
        // we need to register if this is a new device
        if (!idToIp.containsKey(id)) {
            Logger.info(2, TAG + "tracked new device with id: " + id);
            idToIp.put(id, ip);
            register();
        }
        
        UPnPDevice dev = (UPnPDevice)service;
        // Several devices can share one IP, so the per-IP map holds a list, while the per-UDN map
        // keeps one device for each UDN.
        upnpDevicesId.put(id, dev);
        List devices = (List)upnpDevicesIp.get(ip);
        if (devices == null) {
            devices = new LinkedList();
            upnpDevicesIp.put(ip, devices);
        }
        devices.add(dev);
        
        RoomImpl room = sonosManager.getRoom(ip);
        
        // if the id has an underscore after position 12, drop the first 5 characters
        // and everything from that underscore on
        String uid;
        // The underscore search starts at index 12, so an underscore before that index is ignored.
        // For example, "uuid:ABCDEFGHIJKL_MR" has its underscore at 17, which gives uid
        // "ABCDEFGHIJKL". An id with no later underscore is passed on whole.
        if (id.indexOf('_', 12) != -1)
            uid = id.substring(5, id.indexOf('_', 12));
        else
            uid = id;
        
        room.setOnline(uid);
        
        return service;
    }
    
    
    /**
     * Writes every service with its actions (input, output and return argument names) and its
     * state variable types into one text block, which is logged only when debug level 2 is on.
     */
    private void dumpDevice(UPnPDevice device) {
        StringBuffer buff = new StringBuffer();
        
        UPnPService[] services = device.getServices();
            
        // list all services, actions and variables
        buff.append("SERVICES\n");
        for (int i=0; i<services.length; i++) {
            buff.append(services[i].getId()).append("\n");
            
            UPnPAction[] actions = services[i].getActions();
            buff.append("ACTIONS\n");
            for (int j=0; j<actions.length; j++) {
                String[] inputArgs = actions[j].getInputArgumentNames();
                if (inputArgs != null) {
                    buff.append(actions[j].getName()).append(" input args: ");
                    for (int k=0; k<inputArgs.length; k++)
                        buff.append(inputArgs[k]).append(", ");
                }
                
                String[] outputArgs = actions[j].getOutputArgumentNames();
                if (outputArgs != null) {
                    buff.append("outputArgs: ");
                    for (int k=0; k<outputArgs.length; k++)
                        buff.append(outputArgs[k]).append(", ");
                }
                
                String returnArg = actions[j].getReturnArgumentName();
                if (returnArg != null) {
                    buff.append("returnArg: ");
                    buff.append(returnArg);
                }
                
                buff.append("\n");
            }
            
            UPnPStateVariable[] vars = services[i].getStateVariables();
            buff.append("VARIABLES\n");
            for (int j=0; j<vars.length; j++)
                buff.append(vars[j].getName()).append(": ").append(vars[j].getJavaDataType()).append("\n");
        }
        
        if (Logger.isDebugOn(2))
            Logger.debug(2, TAG + "dumpDevice: " + buff.toString());
    }
    
    
    /**
     * Property changes on a tracked device, including its IP, are not reflected in the maps or the
     * listener filter.
     */
    public void modifiedService(ServiceReference ref, Object service) {
    }


    public void removedService(ServiceReference ref, Object service) {
        // get the IP and use this to get the room and remove the service
        String id = (String)ref.getProperty("UPnP.device.UDN");
        String ip = (String)ref.getProperty("UPnP.device.IP");
        
        // idToIp keeps the UDN, so the event filter still includes it, and tracking the same UDN
        // again does not re-register the listener.
        upnpDevicesId.remove(id);
        List devices = (List)upnpDevicesIp.get(ip);
        if (devices != null)
            devices.remove(service);
        
        RoomImpl room = sonosManager.getRoom(ip);
        // The room goes offline when any device at its IP is removed, even if other devices at
        // that IP are still listed.
        room.setOffline();
        bc.ungetService(ref);
    }
    
    
    /**
     * Returns the list held in the static per-IP map, or null when no device at that IP has been
     * tracked.
     */
    protected static List getDevicesIp(String ip) {
        return (List)upnpDevicesIp.get(ip);
    }
    
    
    /**
     * A null or empty serviceId clears the whole queue; otherwise only events for that service are
     * removed, under the same lock the event thread uses.
     */
    protected void deleteEventsFromQueue(String serviceId) {
        synchronized (eventThread.eventQueue) {
            if (serviceId == null || serviceId.equals("")) {
                eventThread.eventQueue.clear();
            }
            else {
                for (int i=0; i<eventThread.eventQueue.size(); i++) {
                    EventObject eo = (EventObject)eventThread.eventQueue.get(i);
                    if (eo.serviceId.equals(serviceId)) {
                        eventThread.eventQueue.remove(i);
                        // Stepping back re-checks the element that shifted into slot i; with two
                        // matching entries [A, B], A is removed, i goes to -1, then to 0, and B is
                        // checked next.
                        i--;
                    }
                }
            }
        }
    }
    
    /**
     * One queued event, holding the room, the service ID and the raw payload (LastChange or
     * ZoneGroupState XML).
     */
    private class EventObject {
        RoomImpl room;
        String serviceId;
        String data;
        
        EventObject(RoomImpl room, String serviceId, String data) {
            this.room = room;
            this.serviceId = serviceId;
            this.data = data;
        }
    }
    
    
    /**
     * A static nested class with an explicit outer reference; eventQueue is its only shared state,
     * and every access to it is synchronized on the list itself.
     */
    private static class EventThread extends Thread {
        private volatile boolean running;
        private List eventQueue;
        private final SonosEventListener outer;
        
        EventThread(SonosEventListener listener, String name) {
            super(name);
            
            this.outer = listener;
            
            running = false;
            eventQueue = new LinkedList();
        }
        
        /**
         * running is set before start so that run does not exit its loop at once.
         */
        void startRunning() {
            running = true;
            start();
        }
        
        /**
         * Pending events are discarded, and the notify wakes a thread waiting on an empty queue so
         * it sees running as false and ends before join returns.
         */
        void stopRunning() {
            synchronized (eventQueue) {
                    running = false;
                    eventQueue.clear();
                    eventQueue.notify();
            }
            
            try {
                join();
            }
            catch (Exception e) {
                Logger.error(2, "[SonosEventListener]: error joining eventThread", e);
            }
        }
        
        void addEvent(EventObject eo) {
            synchronized (eventQueue) {
                if (Logger.isDebugOn(2))
                    Logger.debug(2, "[SonosEventListener]: add entry to eventQueue");
                eventQueue.add(eo);
                
                // The consumer only waits while the queue is empty, so only the change from empty
                // to one entry can find it waiting.
                if (eventQueue.size() == 1) {
                    eventQueue.notify();     
                }
            }
        }

        public void run() {
            while (running) {
                try {
                    synchronized (eventQueue) {
                        // wait for entries
                        if (eventQueue.size() == 0 && running) {
                            try {
                                if (Logger.isDebugOn(2))
                                    Logger.debug(2, "[SonosEventListener]: eventQueue empty. wait...");
                                eventQueue.wait();
                            }
                            catch (Exception e) {
                                Logger.error(2, "[SonosEventListener]: error waiting eventQueue", e);
                            }
                        }
                        
                        // process the queued entries
                        while (eventQueue.size() > 0) {
                            if (Logger.isDebugOn(2))
                                Logger.debug(2, "[SonosEventListener]: process eventQueue entry");
                            EventObject eo = (EventObject)eventQueue.remove(0);
                            // handleEvent runs while the queue lock is held, so addEvent and
                            // deleteEventsFromQueue block until the current batch is drained.
                            eo.room.handleEvent(eo.serviceId, eo.data);
                        }
                    }
                }
                catch (Exception e) {
                    // Exceptions from a handler are logged and the loop continues with the next
                    // round.
                    Logger.error(2, "[SonosEventListener]: error in eventQueue thread", e);
                }
            }
        }
    }
}
