/*
 * Runs the panel side of a baby-minder link: it watches local sound peaks and broadcasts alarms,
 * remembers which client panels are subscribed, and serves remote requests to speak or to change
 * the capture microphone. The constructor reads the microphone settings and opens a
 * ServiceTracker, so addingService and removedService attach and detach the BroadcastManager and
 * replay subscribe or unsubscribe for every remembered panel. startMonitoring starts the
 * SoundMonitor and registers this object for sound peak events, and handleEvent turns each peak
 * into an "alarmon" broadcast. Incoming broadcasts are dispatched in broadcastMessageReceived,
 * with at most one SpeakingClient open at a time. The clients list, the listener list, the cached
 * microphone values and the current speaking client are shared by all these callbacks, and destroy
 * must be the last call because it nulls them.
 */
package com.zennotec.cp.app.babyminder.impl;

import com.zennotec.cp.app.babyminder.BabyMinderServer;
import com.zennotec.cp.app.babyminder.BabyMinderServerListener;
import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.BroadcastEvent;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.snd.SoundMonitor;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Acts as its own tracker customizer, OSGi event handler and broadcast listener, so every callback
 * works on the same fields below.
 */
public class BabyMinderServerImpl implements BabyMinderServer,
        EventHandler, ServiceTrackerCustomizer, BroadcastListener {
    
    /**
     * Level passed to every Logger.isDebugOn and Logger.debug call in this class.
     */
    public static final int LOG_LEVEL = 3;
    
    /**
     * LDAP filter that matches services registered under the BroadcastManager interface name, so
     * the tracker reports only those to addingService.
     */
    public static final String SERVICES_FILTER = "(objectClass=" + BroadcastManager.class.getName() + ")";

    /**
     * Topic of every message sent through broadcastMessage; replies sent by broadcastResultMessage
     * go under "RES" instead.
     */
    public static final String BROADCAST_TOPIC = "CP-BABY-SERVER";
    /**
     * Returned by getTopic and passed to searchLivePanels.
     */
    public static final String LISTENER_TOPIC = "CP-BABY-CLIENT";
    
    /**
     * Set in the constructor and nulled by destroy; getSoundMonitor and registerSoundHandler
     * dereference it, so monitoring calls must come before destroy.
     */
    private BundleContext bc = null;
    
    /**
     * Set by addingService and cleared by removedService. While it is null every broadcast helper
     * throws and searchActivePanels answers with an empty array.
     */
    private BroadcastManager broadcastManager = null;
    /**
     * Non-null only between registerSoundHandler and unregisterSoundHandler.
     */
    private ServiceRegistration soundHandlerReg = null;
            
    /**
     * Guard that makes repeated startMonitoring or stopMonitoring calls do nothing.
     */
    private boolean monitoring = false;
    
    private ServiceTracker tracker;
    
    /**
     * Panel names passed to subscribe, kept even while no BroadcastManager is present so
     * subscribeAll0 can resend them later. A name subscribed twice is stored twice, and one
     * unsubscribe removes only one copy.
     */
    private Vector clients = null;
        
    /**
     * Cached capture level, compared in getMicLevel with the mixer value to spot changes made
     * outside this API.
     */
    private int localMicLevel;
    /**
     * Cached mute flag, compared in isMicMuted the same way.
     */
    private boolean localMicMuted;
    
    /**
     * The one open speaking session; startSpeaking refuses a second one while this is set.
     */
    private SpeakingClient currentSpeakingClient = null;
    
    /**
     * Tick of the last search sent; 0 means no search yet.
     */
    private long lastSearchOperation;
    
    private Vector listeners = null;

    /**
     * Lists are created before the tracker opens because ServiceTracker.open calls addingService
     * at once for a manager already registered, and that call reads clients.
     */
    public BabyMinderServerImpl(BundleContext bc) {
        
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Create");
        }
        
        this.bc = bc;

        monitoring = false;

        clients = new Vector(2);
        
        listeners = new Vector(2);
        
        // If the mixer classes cannot be loaded the read helpers return level 0 and muted true.
        localMicLevel = readMicrophoneLevel();
        localMicMuted = readMicrophoneMute();
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Current microphone settings (" + localMicLevel
                    + "," + localMicMuted + ")");
        }

         // Track the broadcaster's presence
        try {
            // A filter or tracker failure is only printed, which leaves tracker null and
            // broadcastManager never set.
            tracker = new ServiceTracker(bc, bc.createFilter(SERVICES_FILTER), this);
            tracker.open();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void destroy() {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Destroy");
        }
        // Monitoring is stopped first, while bc is still set, because getSoundMonitor needs it.
        stopMonitoring();
        if (currentSpeakingClient != null) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Destroy speaking client");
            }
            currentSpeakingClient.destroy();
            currentSpeakingClient = null;
        }
        if (tracker != null) {
            // Closing the tracker calls removedService for the tracked manager, which sends
            // unsubscribe for each panel, so this must happen before clients is nulled.
            tracker.close();
            tracker = null;
        }
        // After this, subscribe, unsubscribe and the listener methods throw NullPointerException.
        clients = null;
        
        listeners = null;
        
        bc = null;
    }

    /**
     * Returning the service keeps it tracked; returning null tells the tracker to ignore it. A
     * later matching service replaces the field and gets the subscriptions replayed.
     */
    public Object addingService(ServiceReference reference) {
        Object service = bc.getService(reference);
        if (service instanceof BroadcastManager) {
            broadcastManager = (BroadcastManager) service;
            broadcastManager.addBroadcastListener(this);
            subscribeAll0();
            return service;
        }
        return null;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    /**
     * Unsubscribe messages go out while the manager is still referenced; the clients list is kept
     * so a manager that appears later receives subscribe again for each panel.
     */
    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof BroadcastManager) {
            broadcastManager.removeBroadcastListener(this);
            unsbuscribeAll0();
            broadcastManager = null;
        }
    }
    
    /**
     * The handler is registered and the flag set even when no SoundMonitor service is found, and a
     * monitor that is already running is left as it is.
     */
    public void startMonitoring() {
        if (monitoring) return;
        
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Start monitoring");
        }
        
        SoundMonitor soundMonitor = getSoundMonitor();
        
        if (soundMonitor != null && !soundMonitor.isMonitoring()) {
            soundMonitor.startMonitoring();
        }
        
        registerSoundHandler();
        
        monitoring = true;
    }
    
    /**
     * Stops the SoundMonitor whenever it is present, even if another user started it.
     */
    public void stopMonitoring() {
        if (!monitoring) return;
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Stop monitoring");
        }
        
        SoundMonitor soundMonitor = getSoundMonitor();
        
        if (soundMonitor != null) {
            soundMonitor.stopMonitoring();
        }
        
        unregisterSoundHandler();
        
        monitoring = false;
    }
    
    public boolean isMonitoring() {
        return this.monitoring;
    }
    
    /**
     * No range check here; the value goes straight to the SoundMonitor and is dropped silently
     * when that service is absent.
     */
    public void setLocalThreshold(int threshold) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Set local threshold level(" + threshold + ")");
        }

        SoundMonitor soundMonitor = getSoundMonitor();
        
        if (soundMonitor != null) {
            soundMonitor.setThreshold(threshold);
        }
    }
    
    /**
     * Searches are throttled to one per 2000 ticks, and a skipped call never invokes the callback.
     * Example: a search at tick 10000 blocks one at 11500 (difference 1500), while one at 12500
     * (difference 2500) goes out.
     */
    public void searchActivePanels(ActivePanelsCallback callback) throws Exception {
        if (broadcastManager == null) {
            callback.activePanels(new RemoteCP[0]);
            return;
        }
        long now = Time.getTick();
        if (lastSearchOperation == 0 || (now - lastSearchOperation) > 2000) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Search active panels");
            }
            broadcastManager.searchLivePanels(LISTENER_TOPIC, callback);
            lastSearchOperation = now;
        }
    }
    
    /**
     * The name is stored before broadcasting, so if the broadcast throws it stays in clients and
     * subscribeAll0 resends it when a manager appears.
     */
    public void subscribe(String panel) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Subscribe(" + panel + ")");
        }       
        clients.addElement(panel);
        
        Properties props = new Properties();
        props.put("panel", panel);
        broadcastMessage("subscribe", props);
    }
    
    /**
     * The name is removed even if the broadcast then throws.
     */
    public void unsubscribe(String panel) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Unsubscribe(" + panel + ")");
        }
        clients.removeElement(panel);
        
        Properties props = new Properties();
        props.put("panel", panel);
        broadcastMessage("unsubscribe", props);
    }

    /**
     * Stops at the first failing panel: earlier panels stay subscribed and later ones are never
     * added.
     */
    public void subscribePanels(String[] panels) throws Exception {
        for (int i=0; i<panels.length; i++) {
            subscribe(panels[i]);
        }
    }
    
    /**
     * One "unsubscribeall" message with property "mlp" set to "2" replaces the per-panel
     * unsubscribe messages.
     */
    public void unsubscribeAll() throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Unsubsribe all");
        }
        clients.clear();
        
        Properties props = new Properties();
        props.put("mlp", "2");
        broadcastMessage("unsubscribeall", props);
    }
    
    /**
     * The mixer is set first, so if it throws the cache keeps its old value and nothing is
     * broadcast; a broadcast failure happens after the mixer and cache are already updated.
     */
    public void setMicLevel(int level) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Set Microphone level(" + level + "," + localMicMuted + ")");
        }
        setMicrophoneLevel0(level);
        localMicLevel = level;
        
        micSettingsChanged();
    }
    
    /**
     * setMicrophoneMute0 posts the MIC_CHANGED event before touching the mixer, then the cache and
     * the "micchanged" broadcast follow.
     */
    public void setMicMuted(boolean mute) throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Set Microphone muted(" + localMicLevel + "," + mute + ")");
        }
        setMicrophoneMute0(mute);
        localMicMuted = mute;
        
        micSettingsChanged();
    }
    
    /**
     * Reads the mixer on each call and broadcasts "micchanged" whenever the value differs from the
     * cache.
     */
    public int getMicLevel() throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Get Microphone level");
        }
        int level = readMicrophoneLevel();
        // just double check if user changed settings not through the API
        if (level != localMicLevel) {
            localMicLevel = level;
            micSettingsChanged();
        }
        return level;
    }
    
    public boolean isMicMuted() throws Exception {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Get Microphone muted");
        }
        boolean mute = readMicrophoneMute();
        // just double check if user changed settings not through the API
        if (mute != localMicMuted) {
            localMicMuted = mute;
            micSettingsChanged();
        }
        return mute;
    }
    
    /**
     * No duplicate check; a listener added twice is notified twice.
     */
    public void addListener(BabyMinderServerListener listener) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Add BabyMinderServerListener " + listener.getClass().getName());
        }
        listeners.addElement(listener);
    }
    
    public void removeListener(BabyMinderServerListener listener) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Remove BabyMinderServerListener " + listener.getClass().getName());
        }
        listeners.removeElement(listener);
    }
    
     /**
     * Method derived from EventHandler interface.
     * Calibrated noise level is exceeded.
     */
    public void handleEvent(Event event) {
        // A missing "level" property or one that is not an Integer throws, and the catch below
        // logs it. Example: a peak event with level 85 becomes an "alarmon" broadcast with level
        // "85".
        try {
            int peakLevel = ((Integer) event.getProperty("level")).intValue();
            
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Received sound event level (" + peakLevel
                        + "). Send alert activated.");
            }
            
            triggerEvent(peakLevel);
        }
        catch(Exception e) {
            Logger.error("Failed to triger event! Reason: " + e.getMessage(), e);
        }
    }
    
    //BroadcastListener
    
    public void broadcastMessageReceived(BroadcastEvent event) {
        // Unknown commands are ignored, and any exception from a branch ends up in the catch at
        // the bottom.
        String ip = event.getSenderAddress();
        String cmd = event.getCommand();
        try {
            // The asking panel is confirmed by re-sending subscribe only when its name is in
            // clients; a failed send is dropped.
            if (cmd.equals("issubscribed")) {
                String panel = getRemotePanelName(event);
                if (clients.contains(panel)) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Client [" + ip + "] is subscribed");
                    }
                    try {
                        Properties props = new Properties();
                        props.put("panel", panel);
                        broadcastMessage("subscribe", props);
                    }
                    catch (Exception e) {
                        // sorry not subsribed now
                    }
                }
            }
            else if (cmd.equals("startspeaking")) {
                // Each command after this point acts only when isForMyPanel accepts the event's
                // "panel" property.
                if (isForMyPanel(event)) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Client [" + ip + "] start speaking");
                    }
                    RemoteCP remoteCP = createRemoteCP(event);
                    startSpeaking(remoteCP);
                }
            }
            else if (cmd.equals("stopspeaking")) {
                if (isForMyPanel(event)) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Client [" + ip + "] stop speaking");
                    }
                    RemoteCP remoteCP = createRemoteCP(event);
                    stopSpeaking(remoteCP);
                }
            }
            else if (cmd.equals("setmiclevel")) {
                if (isForMyPanel(event)) {
                    // A missing or non-numeric "level" throws NumberFormatException, which the
                    // outer catch logs.
                    int level = Integer.parseInt(event.getProperty("level"));
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Client [" + ip + "] set microphone level("
                            + level + ")");
                    }
                    setMicLevel(level);
                    
                    // Listeners hear only changes made by remote commands; setMicLevel called
                    // locally does not notify them.
                    notifyListeners();
                }
            }
            else if (cmd.equals("setmicmuted")) {
                if (isForMyPanel(event)) {
                    // The Boolean string constructor gives true only for "true" in any letter
                    // case, so a missing or other value means unmuted.
                    boolean muted = (new Boolean(event.getProperty("muted"))).booleanValue();
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Client [" + ip + "] set microphone muted("
                            + muted + ")");
                    }
                    setMicMuted(muted);
                    
                    notifyListeners();
                }
            }
            else if (cmd.equals("getmicinfo")) {
                if (isForMyPanel(event)) {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "Client [" + ip + "] request current microphone settings");
                    }
                    createRemoteCP(event);
                    String panel = getRemotePanelName(event);
                    // Each read may first broadcast "micchanged" if the mixer differs from the
                    // cache, and then the reply goes out under "RES" carrying the sender's panel
                    // name.
                    int level = getMicLevel();
                    boolean muted = isMicMuted();

                    Properties props = new Properties();
                    props.put("panel", panel);
                    props.put("level", "" + level);
                    props.put("muted", "" + muted);
                    broadcastResultMessage("getmicinfo", props);
                }
            }
        }
        catch(Exception ex) {
            Logger.error("[BabyMinderClient] Failed to proccess broadcast event: "
                    + event + ". Reason: " +  ex.getMessage(), ex);
        }
    }
    
    /**
     * The topic this listener reports to the BroadcastManager.
     */
    public String getTopic() {
        return LISTENER_TOPIC;
    }
    
    private void triggerEvent(int level) throws Exception {
        Properties props = new Properties();
        props.put("level", "" + level);
        broadcastMessage("alarmon", props);
    }
    
    /**
     * Sends the cached values as strings, for example level 60 unmuted as "60" and "false".
     */
    private void micSettingsChanged() throws Exception {
        Properties props = new Properties();
        props.put("level", "" + localMicLevel);
        props.put("muted", "" + localMicMuted);
        broadcastMessage("micchanged", props);
    }
    
    /**
     * One failing listener is logged and the rest are still notified.
     */
    private void notifyListeners() {
        BabyMinderServerListener tl = null;
        for (int i=0; i<listeners.size(); i++) {
            try {
                tl = (BabyMinderServerListener) listeners.elementAt(i);
                tl.localMicLevelChanged(localMicLevel, localMicMuted);
            }
            catch (Exception ex) {
                Logger.error("Failed to notify listener. " + tl, ex);
            }
        }
    }
    
    /**
     * Looks the service up on every call; null is logged and returned when it is not registered.
     */
    private SoundMonitor getSoundMonitor() {
        ServiceReference ref = bc.getServiceReference(SoundMonitor.class.getName());
        if (ref == null) {
            Logger.error("[BabyMinderServer] SoundMonitor service is not available");
            return null;
        }
        return (SoundMonitor) bc.getService(ref);
    }
    
    /**
     * The "event.topics" property makes the OSGi Event Admin deliver sound peak events to
     * handleEvent.
     */
    private void registerSoundHandler() {
        Hashtable props = new Hashtable(2);
        props.put("event.topics", new String[] {"com/zennotec/sound/peak"});
        soundHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
    }
    
    private void unregisterSoundHandler() {
        if (soundHandlerReg != null) {
            soundHandlerReg.unregister();
            soundHandlerReg = null;
        }
    }
    
    /**
     * The original failure is logged here and rethrown as a new Exception carrying only its
     * message.
     */
    private void broadcastMessage(String cmd, Properties props) throws Exception {
        if (broadcastManager == null) {
            throw new Exception("FAILED to broadcast message. BroadcastManager service not available");
        }
        
        try {
            broadcastManager.broadcastMessage(BROADCAST_TOPIC, cmd, props);
        }
        catch (Exception e) {
            Logger.error("[BabyMinderServer] FAILED to broadcast message. Reason: "
                    + e.getMessage(), e);
            throw new Exception("FAILED to broadcast message. Reason: " + e.getMessage());
        }
    }
    
    /**
     * Sends a numeric result for a panel under "RES"; startSpeaking uses 0 for ready, 1 for failed
     * and 2 for busy.
     */
    private void broadcastResultMessage(String cmd, String panel, int result) throws Exception {
        if (broadcastManager == null) {
            throw new Exception("FAILED to broadcast message. BroadcastManager service not available");
        }
        
        try {
            Properties props = new Properties();
            props.put("panel", panel);
            props.put("code", "" + result);
            
            broadcastManager.broadcastMessage("RES", cmd, props);
        }
        catch (Exception e) {
            Logger.error("[BabyMinderServer] FAILED to broadcast message. Reason: "
                    + e.getMessage(), e);
            throw new Exception("FAILED to broadcast message. Reason: " + e.getMessage());
        }
    }
    
    /**
     * Same as the overload above, but the caller builds the properties.
     */
    private void broadcastResultMessage(String cmd, Properties props) throws Exception {
        if (broadcastManager == null) {
            throw new Exception("FAILED to broadcast message. BroadcastManager service not available");
        }
        
        try {
            broadcastManager.broadcastMessage("RES", cmd, props);
        }
        catch (Exception e) {
            Logger.error("[BabyMinderServer] FAILED to broadcast message. Reason: "
                    + e.getMessage(), e);
            throw new Exception("FAILED to broadcast message. Reason: " + e.getMessage());
        }
    }

    private String getRemotePanelName(BroadcastEvent event) {
        return event.getPanelName();
    }
    
    /**
     * Return true if the event is addressed for that panel
     */
    private boolean isForMyPanel(BroadcastEvent event) throws Exception {
        String panel = event.getProperty("panel");
        if (broadcastManager == null) {
            throw new Exception("BroadcastManager service not available");
        }
        return broadcastManager.isMyPanel(panel);
    }
        
    /**
     * A busy server answers code 2 and keeps the current session. Otherwise a new SpeakingClient
     * is started and the result is 0 on success or 1 on failure.
     */
    private void startSpeaking(RemoteCP remotePanel) {
        String panel = remotePanel.getFriendlyName();
        String ip = remotePanel.getIp();
        int resultCode = 0;
        if (currentSpeakingClient != null) {
            Logger.error("[BabyMinderServer] can not start speaking with " + remotePanel
                    + ". Already speaking with " + currentSpeakingClient.getRemoteCP());
            resultCode = 2;
            try {
                if (Logger.isDebugOn(LOG_LEVEL)) {
                    Logger.debug(LOG_LEVEL, "Client [" + ip + "] Broadcast start speaking result " + resultCode);
                }
                broadcastResultMessage("startspeaking", panel, resultCode);
            }
            catch (Exception ex) {
                Logger.error(ex.getMessage(), ex);
            }
            return;
        }
        // The client is created with this server and is only kept if startSpeaking succeeds.
        currentSpeakingClient = new SpeakingClient(bc, remotePanel, this);
        try {
            currentSpeakingClient.startSpeaking();
            resultCode = 0;
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Client [" + ip + "] READY start speaking with " + remotePanel);
            }
        }
        catch (Exception ex) {
            // Clearing the failed session here stops it from making later requests get code 2.
            currentSpeakingClient.destroy();
            currentSpeakingClient = null;
            Logger.error("[BabyMinderServer] FAILED start speaking with " + remotePanel + ". Reason: "
                    + ex.getMessage(), ex);
            resultCode = 1;
        }
        
        try {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Client [" + ip + "] Broadcast start speaking result " + resultCode);
            }
            broadcastResultMessage("startspeaking", panel, resultCode);
        }
        catch (Exception ex) {
            Logger.error(ex.getMessage(), ex);
        }
    }
    
    /**
     * Sends no result message. The sender is matched by IP only, and a stop from another IP is
     * just logged.
     */
    private void stopSpeaking(RemoteCP remotePanel) {
        if (currentSpeakingClient == null) return;
        
        String ip = remotePanel.getIp();
        
        RemoteCP speakingPanel = currentSpeakingClient.getRemoteCP();
        if (remotePanel.getIp().equals(speakingPanel.getIp())) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Client [" + ip + "] Stop speaking with " + remotePanel);
            }
            currentSpeakingClient.destroy();
            currentSpeakingClient = null;
        }
        else {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "!!!!!!!!! Received stop speaking for panel "
                    + remotePanel + ". But speaking with " + speakingPanel);
            }
        }
    }
    
    /**
     * Called when the speaking client is disconnected.
     * @param remotePanel
     */
    protected void speakingClientDisconnected(RemoteCP remotePanel) {
        if (currentSpeakingClient != null) {
            String ip = remotePanel.getIp();
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "Client [" + ip + "] Speaking client " + remotePanel + " DISCONNECTED.");
            }
            currentSpeakingClient.destroy();
            currentSpeakingClient = null;
        }
    }
    
    /**
     * Writes the mixer's "Capture" control with no range check.
     */
    private void setMicrophoneLevel0(int level) throws Exception {
        AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
        mixerControl.setVolume("Capture", level);
    }
    
    /**
     * The MIC_CHANGED event is posted even if the mixer call that follows throws.
     */
    private void setMicrophoneMute0(boolean mute) throws Exception {
            fireMicMutedEvent(mute);
        AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
        mixerControl.setMute("Capture", mute);
    }
    
    /**
     * Only NoClassDefFoundError is caught; other runtime failures reach the caller.
     */
    private int readMicrophoneLevel() {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            return mixerControl.getVolume("Capture");
        } catch (java.lang.NoClassDefFoundError ex){
            // mixer classes not available
            return 0;
        }
    }
    
    private boolean readMicrophoneMute() {
        try {
            AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
            return mixerControl.isMuted("Capture");
        } catch (java.lang.NoClassDefFoundError ex){
            // mixer classes not available
            return true;
        }
    }
    
    /**
     * Builds the peer from the sender address, panel name and serial number carried by the event.
     */
    private RemoteCP createRemoteCP(BroadcastEvent event) {
        String ip = event.getSenderAddress();       
        String panelName = event.getPanelName();
        String serialNumber = event.getSerialNumber();
        return new RemoteCP(ip, panelName, serialNumber);
    }
    
    /**
     * Fires mute changed event into the OSGi environment.
     */
    private void fireMicMutedEvent(boolean muted) {
            // Posts "MIC_CHANGED" with the new state as a Boolean under "value".
            Dictionary eventProps = new Hashtable();
            eventProps.put("value", muted ? Boolean.TRUE : Boolean.FALSE);
            Event event = new Event("MIC_CHANGED", eventProps);
            ConfigDBUtils.postEvent(event);
    }
    
    /**
     * A failed send for one panel is skipped so the rest are still resubscribed.
     */
    private void subscribeAll0() {
        if (clients != null) {
            String panel = null;
            for (int i=0; i<clients.size(); i++) {
                panel = (String) clients.elementAt(i);
                try {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "* Subscribe(" + panel + ")");
                    }
                    Properties props = new Properties();
                    props.put("panel", panel);
                    broadcastMessage("subscribe", props);
                }
                catch (Exception ex) {
                    // sorry not subscribed now
                }
            }
        }
    }
    
    /**
     * A failed send for one panel is skipped so the rest are still unsubscribed.
     */
    private void unsbuscribeAll0() {
        if (clients != null) {
            String panel = null;
            for (int i=0; i<clients.size(); i++) {
                panel = (String) clients.elementAt(i);
                try {
                    if (Logger.isDebugOn(LOG_LEVEL)) {
                        Logger.debug(LOG_LEVEL, "* Unsubscribe(" + panel + ")");
                    }
                    Properties props = new Properties();
                    props.put("panel", panel);
                    broadcastMessage("unsubscribe", props);
                }
                catch (Exception ex) {
                    // sorry not subscribed now
                }
            }
        }
    }
}
