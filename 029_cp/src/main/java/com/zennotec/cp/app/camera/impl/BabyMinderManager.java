/*
 * Coordinates a panel's BM roles through OSGi services. As a client, it handles broadcast messages
 * passed to messageReceived, keeps the IPs of servers that subscribed this panel, and notifies
 * registered listeners. As a server, it sends subscribe, unsubscribe and alert messages to panels
 * and turns sound-peak events into alerts. The constructor starts the client; activateServer must
 * succeed before the subscribe and alert calls, which otherwise throw. Services such as the sound
 * monitor, serial-number source and camera handler are looked up from the bundle context on each
 * use rather than held.
 */
package com.zennotec.cp.app.camera.impl;

import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraHanlder;
import com.zennotec.cp.sys.snd.SoundMonitor;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Implements BM client-server logic.
 */
public class BabyMinderManager implements EventHandler
{
    public static final int LOG_LEVEL = 4;
    
    /**
     * Bundle context used for every service lookup and for the event-handler registration; it is
     * passed on to the client and server.
     */
    private BundleContext                    bc             = null;
    private BMBroadcastClient                  client         = null;
    private BMBroadcastServer                  server         = null;
    private byte                       mode;
    
    /**
     * IPs of BM servers that have subscribed this panel, without duplicates; ALERT_ON and
     * DEACTIVATE are acted on only for senders in this list.
     */
    private Vector                           bmServers      = null;
    
    private Vector                           listeners;

    /**
     * Non-null only while the sound-peak handler is registered; unregisterSoundHandler uses it to
     * decide whether to stop monitoring.
     */
    private ServiceRegistration              soundHandlerReg = null;

    
    public BabyMinderManager(BundleContext bc)
    {
        this.bc = bc;
        bmServers = new Vector();
        listeners = new Vector();

        // A failed client start is only absorbed here; activateClient has already reset client to
        // null, so a later activateClient call can retry.
        try {
            activateClient();
        } catch (Exception e) {
        }
    }
    
    public void release()
    {
        // The client is stopped before the server, and each side is skipped when it is not
        // reported active.
        if (isClientActivated())
            deactivateClient();
        
        if (isServerActivated())
            deactivateServer();
        
        listeners = null;
        bmServers = null;
    }
    
    public void addBabyMinderListener(BabyMinderListener listener)
    {
	listeners.addElement(listener);
    }
    
    public void removeBabyMinderListener(BabyMinderListener listener)
    {
	listeners.removeElement(listener);
    }

    public void setThreshold(int thresholdPercents)
    {
        // Does nothing when no SoundMonitor is registered, and passes the value through without a
        // range check. Activating the server resets the threshold to 75.
        SoundMonitor soundMonitor = getSoundMonitor();
        if (soundMonitor != null) {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "Set threshold level("+thresholdPercents+")");
            soundMonitor.setThreshold(thresholdPercents);
        }
    }
    
    public Camera getRemoteCamera(String ip)
    {
	// Port -1 and null credentials are passed unchanged with the "INTERNAL" type; only the IP
	// varies between calls.
	int port = -1;
        String user = null;
        String password = null;
        
        NetworkCameraHanlder networkHandler = getNetworkCameraHanlder();
        if (networkHandler == null) {
            return null;
        }
        
        NetworkCameraControl cameraControl = networkHandler.getNetworkCameraControl("INTERNAL", ip, port, user, password);
        
        return new CameraImpl(cameraControl);
    }
    
    void messageReceived(String senderIp, String message)
    {
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "Received broadcast message [" + senderIp + "] " + message);
        try {
            // Prefixes are tested in a fixed order, and none of them is a prefix of a later one.
            // For example, "DEACTIVATE" does not start with "ACTIVATE", and "UNSUBSCRIBE" does not
            // start with "SUBSCRIBE", so each message reaches exactly one branch.
            if(message.startsWith("ACTIVATE")) {
                // ACTIVATE needs no action on the client side
            } else {
                if(message.startsWith("DEACTIVATE")) {
                    if(isSubscribedTo(senderIp)) {
                        unsubscribedFrom(senderIp);
                        for (int i = 0; i < listeners.size(); i++) {
                            ((BabyMinderListener)listeners.elementAt(i)).deactivated(senderIp);
                        }
                    }
                } else {
                    if(message.startsWith("SUBSCRIBE")) {
                        // The panel name starts one character after the keyword. For "SUBSCRIBE
                        // ABC1", 9 + 1 = 10 yields "ABC1". A bare "SUBSCRIBE" throws
                        // StringIndexOutOfBoundsException, and the catch below reports it.
                        String panelName = message.substring("SUBSCRIBE".length() + 1);
                        if(isMyPanel(panelName)) {
                            subscribedFrom(senderIp);
                            for (int i = 0; i < listeners.size(); i++) {
                                ((BabyMinderListener)listeners.elementAt(i)).subscribedFrom(senderIp);
                            }
                        }
                    } else {
                        if(message.startsWith("UNSUBSCRIBE")) {
                            String panelName = message.substring("UNSUBSCRIBE".length() + 1);
                            // A subscription addressed to this panel's serial number is removed,
                            // and listeners get the same deactivated callback as for DEACTIVATE.
                            if(isMyPanel(panelName)) {
                                unsubscribedFrom(senderIp);
                                for (int i = 0; i < listeners.size(); i++) {
                                    ((BabyMinderListener)listeners.elementAt(i)).deactivated(senderIp);
                                }
                            }
                        } else {
                            if(message.startsWith("ALERT_ON")) {
                                // Alerts from servers that never subscribed this panel are
                                // ignored.
                                if(isSubscribedTo(senderIp)) {
                                    if (Logger.isDebugOn(LOG_LEVEL))
                                        Logger.debug(LOG_LEVEL, "ALARM ON from [" + senderIp + "]");
                                    for (int i = 0; i < listeners.size(); i++) {
                                        ((BabyMinderListener)listeners.elementAt(i)).peakLevelReachead(senderIp);
                                    }
                                }
                            } else {
                                // ALERT_OFF from a subscribed server is only logged; listeners
                                // receive no callback.
                                if(message.startsWith("ALERT_OFF")) {
                                    if(isSubscribedTo(senderIp)) {
                                        if (Logger.isDebugOn(LOG_LEVEL))
                                            Logger.debug(LOG_LEVEL, "ALARM OFF from [" + senderIp + "]");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("FAILED to proccess message '" + message + "' from [" + senderIp + "]");
            e.printStackTrace();
        }
    }
    
    public void activateServer() throws Exception
    {
	// Calling this again while a server object exists has no effect, even if that server is not
	// active.
	if (server != null)
	    return;
	
        try {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "Activate BM server.");
            
            server = new BMBroadcastServer(bc);
            server.activate();
            
            // The sound handler is registered only after the server is active. When the server
            // fails to start, server is reset to null so a later call can retry, and the exception
            // is rethrown.
            registerSoundHandler();
        } catch (Exception e) {
            Logger.error("Failed to activate BM server.", e);
            server = null;
            throw e;
        }
    }
    
    public void deactivateServer()
    {
        if (server == null) {
            return;
        }
        
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "Deactivate BM server.");
        
        server.deactivate();
        // Once server is null, any peak event that arrives before the handler is unregistered
        // makes alertActivated throw, and handleEvent logs it.
        server = null;

        unregisterSoundHandler();
    }
    
    public boolean isServerActivated()
    {
        if (server == null) {
            return false;
        }
        
	return server.isActive();
    }
    
    public void activateClient() throws Exception
    {
	if (client != null)
	    return;
	
        try {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "Activate BM client.");
            
            // The client receives this manager, so it can reach messageReceived.
            client = new BMBroadcastClient(bc, this);
            client.activate();
        } catch (Exception e) {
            Logger.error("Failed to activate BM client.", e);
            client = null;
            throw e;
        }
    }
    
    public void deactivateClient()
    {
        if (client == null) {
            return;
        }
        
        if (Logger.isDebugOn(LOG_LEVEL))
            Logger.debug(LOG_LEVEL, "Deactivate BM client.");
        
        client.deactivate();
        client = null;
    }
    
    public boolean isClientActivated()
    {
        if (client == null) {
            return false;
        }
        
	return client.isActive();
    }
    
    public void subscribePanels(String[] panels) throws Exception
    {
        if (server == null) {
            throw new Exception("Server is not active");
        }
        
	// Panels are subscribed in array order. If one call throws, the earlier panels stay subscribed
	// and the later ones are not attempted.
	for (int i = 0; i < panels.length; i++) {
	    server.subscribePanel(panels[i]);
	}
    }
    
    public void subcribePanel(String panel) throws Exception
    {
        if (server == null) {
            throw new Exception("Server is not active");
        }
        
	server.subscribePanel(panel);
    }
    
    public void unsubcribePanel(String panel) throws Exception
    {
        if (server == null) {
            throw new Exception("Server is not active");
        }
        
	server.unsubscribePanel(panel);
    }
    
    private void alertActivated() throws Exception
    {
        if (server == null) {
            throw new Exception("Server is not active");
        }
        
	// Called from handleEvent on each sound peak.
	server.sendAlertToPannels(true);
    }

    private void alertDeactivated() throws Exception
    {
        if (server == null) {
            throw new Exception("Server is not active");
        }
        
	server.sendAlertToPannels(false);
    }

    private boolean isMyPanel(String panel)
    {
        String myPanel = getPanelSerialNumber();        
        System.out.println("MY PANNEL: '" + myPanel + "'");
        // When no serial-number service exists, myPanel is null and equals returns false, so the
        // message is ignored.
        return  panel.equals(myPanel);
    }

    private String getPanelSerialNumber()
    {
        // Uses the service reference chosen by getServiceReference, which is the highest-ranked
        // one when several are registered.
        ServiceReference ref = bc.getServiceReference(AtmelHandler.class.getName()); 
        if (ref == null) {
            return null;
        }

        AtmelHandler atmelHandler = (AtmelHandler) bc.getService(ref);
        return atmelHandler.getSerialNumber();
    }

    private String getPanelFriendlyName()
    {
        try {
            // LDAP-style filter that selects the configurable registered with appType CP-UPNP; the
            // first matching reference is used.
            String filter = "(appType=CP-UPNP)";
        
            ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter); 
            if (refs == null || refs.length == 0) {
                return null;
            }
            
            CPConfigurable configurable = (CPConfigurable) bc.getService(refs[0]);
            if (configurable == null) {
                return null;
            }
        
            ConfigNode configNode = configurable.getConfig();  
            if (configNode == null) {
                return null;
            }
            
            return (String) configNode.getProperty("FRIENDLY_NAME");
        } catch (Exception e) {
            // Any failure during the lookup yields null, the same result as a missing service or
            // config.
            return null;
        }
    }
    
    private void subscribedFrom(String bmServer)
    {
        // A repeated SUBSCRIBE from the same server leaves the list unchanged.
        if (!bmServers.contains(bmServer)) {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "BM server [" + bmServer + "] subscribed me as a BM client!");
            bmServers.addElement(bmServer);
        }
    }
    
    private void unsubscribedFrom(String bmServer)
    {
        if (bmServers.contains(bmServer)) {
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "BM server [" + bmServer + "] unsubscribed me as a BM client!");
            bmServers.removeElement(bmServer);
        }
    }
    
    private boolean isSubscribedTo(String bmServer)
    {
        return bmServers.contains(bmServer);
    }
    
    private SoundMonitor getSoundMonitor()
    {
        ServiceReference ref = bc.getServiceReference(SoundMonitor.class.getName()); 
        if (ref == null) {
            return null;
        }

        return (SoundMonitor) bc.getService(ref);
    }
    
    /**
     * Starts monitoring if needed, fixes the threshold at 75 percent, and registers this object
     * for "com/zennotec/sound/peak" events. If no SoundMonitor is present, no handler is registered and
     * the server runs without alerts.
     */
    private void registerSoundHandler()
    {
	SoundMonitor soundMonitor = getSoundMonitor();
        if (soundMonitor != null) {
            if(!soundMonitor.isMonitoring()) {
                soundMonitor.startMonitoring();
            }
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "Set threshold level(75)");
            soundMonitor.setThreshold(75);

            // Holds the single event.topics entry that makes the Event Admin deliver matching
            // events to handleEvent.
            Hashtable props = new Hashtable(2);
            props.put("event.topics", new String[] { "com/zennotec/sound/peak" });
            soundHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
        } else {
            System.out.println("Sound monitor service is not available");
        }
    }
    
    private void unregisterSoundHandler()
    {
        if (soundHandlerReg != null) {
            SoundMonitor soundMonitor = getSoundMonitor();
            if (soundMonitor != null) {
                // Monitoring is stopped whenever a handler was registered, including when it was
                // already running before registerSoundHandler.
                soundMonitor.stopMonitoring();
            }
            
            soundHandlerReg.unregister();
            soundHandlerReg = null;
        }
    }

    public void handleEvent(Event event)
    {
	try {
            // A missing or non-Integer level property throws here, and the catch logs it. The
            // level is only logged and never compared, so every delivered peak event sends an
            // alert.
            int peakLevel = ((Integer) event.getProperty("level")).intValue();
    
            if (Logger.isDebugOn(LOG_LEVEL))
                Logger.debug(LOG_LEVEL, "Received sound event level (" + peakLevel + "). Send alert activated.");
            
            alertActivated();
        } catch (Exception e) {
            Logger.error("Failed to send alert acrivated! Reason: " + e.getMessage(), e);
        }
    }
    
    private NetworkCameraHanlder getNetworkCameraHanlder()
    {
        ServiceReference ref = bc.getServiceReference(NetworkCameraHanlder.class.getName());
        // Returns null when no handler is registered, and getRemoteCamera then returns null too.
        if (ref != null) {
            return (NetworkCameraHanlder) bc.getService(ref);
        }
        
        return null;
    }
}
