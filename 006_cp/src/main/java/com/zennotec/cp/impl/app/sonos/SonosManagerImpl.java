/*
 * Connects bus data points to a set of Sonos rooms, and feeds room property changes back to data
 * points and OSGi events. configurationInitted reads the ROOMn nodes and the global settings.
 * activate then builds one RoomImpl per address, restarts the UPnP bundle with an IP filter and
 * registers the manager as a service. Incoming writes are queued through handleRequest and carried
 * out in handleRequestSync, which splits each DP id into a room index and a per-room function;
 * device changes come back through sendDPEvent. Volumes written by a DP are remembered per room
 * for a timeout so their echo is not sent back, and favorite mappings of four types live in lists
 * stored in a custom database.
 */
package com.zennotec.cp.impl.app.sonos;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.sonos.ConfiguredFavorite;
import com.zennotec.cp.app.sonos.Room;
import com.zennotec.cp.app.sonos.RoomConfiguration;
import com.zennotec.cp.app.sonos.SonosManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.utils.DPTaskRunner;
import com.zennotec.cp.sys.utils.DimmingUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Serves three roles: the SonosManager service API for callers, the task runner callback for
 * queued DP writes, and a timer listener whose event number is the zero-based index of a room
 * whose volume records expired.
 */
public class SonosManagerImpl extends ApplicationService implements SonosManager, DPTaskRunner.DPTaskCallback, TimerListener {
    private static final String TAG = "[SonosManager]: ";

    /**
     * Database holding the favorite mappings; each list is stored under its own path as a size
     * entry plus one entry per item.
     */
    private static final String CUSTOM_DB = "bje_sonos";

    // DP0 switches party mode (all rooms join the group master)
    // each room has 50 DPs starting at DP_OFFSET + room index * 50:
    // 0 - play
    // 1 - pause
    // 2 - stop
    // 3 - next
    // 4 - previous
    // 5 - playing state (on/off) (read-only)
    // 6 - connection state UPnP (on/off) (read-only)
    // 7 - volume
    // 8 - relative volume (dimming)
    // 9 - mute (on/off)
    // 10 - album (read-only)
    // 11 - artist (read-only)
    // 12 - title (read-only)
    // 13 - duration (read-only)
    // 14 - position
    // 15 - select favorite radio station
    // 16 - play favorite radio station
    // 17 - select favorite radio show
    // 18 - play favorite radio show
    // 19 - select Sonos favorite
    // 20 - play Sonos favorite
    // 21 - select Sonos playlist
    // 22 - play Sonos playlist
    // 23 - play ringtone 1
    // 24 - play ringtone 2
    // 25 - play ringtone 3
    // 26 - shuffle
    // 27 - repeat
    private static final int DP_OFFSET = 11;
    /**
     * Checked only when the DP id is below DP_OFFSET, so it does not clash with DP_PLAY, which is
     * an offset inside a room block.
     */
    private static final int DP_PARTY_MODE = 0;
    /**
     * The constants from here on are offsets within a room block that starts at DP_OFFSET + 50 *
     * zero-based room index.
     */
    private static final int DP_PLAY = 0;
    private static final int DP_PAUSE = 1;
    private static final int DP_STOP = 2;
    private static final int DP_NEXT = 3;
    private static final int DP_PREVIOUS = 4;
    private static final int DP_PLAYING_STATE = 5;
    private static final int DP_CONNECTION_STATE = 6;
    private static final int DP_VOLUME = 7;
    private static final int DP_VOLUME_RELATIVE = 8;
    private static final int DP_MUTE = 9;
    private static final int DP_ALBUM = 10;
    private static final int DP_ARTIST = 11;
    private static final int DP_TITLE = 12;
    private static final int DP_DURATION = 13;
    private static final int DP_POSITION = 14;
    private static final int DP_SELECT_FAVORITE_RADIO_STATION = 15;
    private static final int DP_PLAY_FAVORITE_RADIO_STATION = 16;
    private static final int DP_SELECT_FAVORITE_RADIO_SHOW = 17;
    private static final int DP_PLAY_FAVORITE_RADIO_SHOW = 18;
    private static final int DP_SELECT_SONOS_FAVORITES = 19;
    private static final int DP_PLAY_SONOS_FAVORITES = 20;
    private static final int DP_SELECT_SONOS_PLAYLISTS = 21;
    private static final int DP_PLAY_SONOS_PLAYLISTS = 22;
    private static final int DP_RINGTONE_1 = 23;
    private static final int DP_RINGTONE_2 = 24;
    private static final int DP_RINGTONE_3 = 25;
    private static final int DP_SHUFFLE = 26;
    /**
     * Writing true requests repeat mode 2 and false requests mode 0; feedback is true only when
     * the room reports mode 2.
     */
    private static final int DP_REPEAT_ALL = 27;

    /**
     * Values of the VOLUME_CONTROL setting. Start/stop ramps the volume through DimmingUtils while
     * a relative command is active; stepwise applies one fixed jump per command.
     */
    private static final byte VOLUME_CONTROL_START_STOP = 1;
    private static final byte VOLUME_CONTROL_STEPWISE = 2;

    // milliseconds per unit of the configured VOLUME_STEP_TIME
    private static final byte VOLUME_CONTROL_TIME_STEP = 100;

    private BundleContext bc;
    private Activator activator;

    /**
     * Set to true only as the last step of activate, so an exception earlier in activate leaves
     * the manager inactive.
     */
    private boolean active = false;

    /**
     * Indexed by zero-based room position, which fixes each room's DP block; null while inactive.
     */
    private RoomImpl[] rooms = null;
    /**
     * Maps a zero-based room index (Integer) to the list of volumes written through the DP and not
     * yet echoed by the device. It is also the lock that guards these records and their expiry
     * timers.
     */
    private Map roomsVolumesSet = new HashMap();
    private SonosEventListener listener = null;
    private DPTaskRunner dpTaskRunner;

    /**
     * Address of the room picked by GROUP_MASTER; enabling party mode makes this room the
     * coordinator that the other rooms join.
     */
    private String groupMasterIp = null;

    private String ringtone1 = null;
    private String ringtone2 = null;
    private String ringtone3 = null;

    protected byte textMode;
    protected byte textSpeed;
    protected String textStopped;

    private byte volumeControl;
    /**
     * Interval in milliseconds handed to DimmingUtils in start/stop mode; it is only assigned when
     * that mode is configured.
     */
    private long volumeStepTime;

    /**
     * Favorite mappings by type: 3 favorites, 4 playlists, 2 shows, 1 stations. The same numbering
     * is used by getConfiguredFavorites, setConfiguredFavorites and getMappedFavoriteId.
     */
    private List configuredFavorites = new LinkedList();
    private List configuredPlaylists = new LinkedList();
    private List configuredShows = new LinkedList();
    private List configuredStations = new LinkedList();

    /**
     * Maps a zero-based room index (Integer) to that room's running start/stop dimming callback;
     * the entry is removed when a stop command (relative value 0) arrives.
     */
    private Map dimmingCallbacks = new HashMap();

    private ServiceRegistration reg = null;

    /**
     * Only wires up collaborators; rooms, UPnP and the service registration are set up later by
     * activate.
     */
    public SonosManagerImpl(Activator activator) {
        super("CP-SONOS", -1, activator);
        this.bc = activator.getBc();
        this.activator = activator;

        this.dpTaskRunner = new DPTaskRunner(this, 1000, "Sonos Task Runner");
    }

    /**
     * Returns zero while inactive, because deactivate sets rooms to null.
     */
    public int getRoomCount() {
        return rooms != null ? rooms.length : 0;
    }

    /**
     * Expects a zero-based index below getRoomCount(). An index outside that range throws
     * ArrayIndexOutOfBoundsException, and a call while inactive throws NullPointerException.
     */
    public Room getRoom(int room) {
        return rooms[room];
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Must be called while inactive and with at least one room; configurationInitted calls
     * deactivate first for that reason. The favorite lists are reloaded from the database on every
     * activation.
     */
    public void activate(RoomConfiguration[] rooms) {
        if (active)
            throw new IllegalStateException("Sonos manager is already active!");
        if (rooms == null || rooms.length == 0)
            throw new IllegalArgumentException("RoomConfiguration array must not be null or empty!");

        loadConfiguredFavorites();

        // The order of the configurations decides each room's DP block, so reordering them moves
        // the DP numbers.
        String[] ips = new String[rooms.length];
        this.rooms = new RoomImpl[rooms.length];
        for (int i = 0; i < rooms.length; i++) {
            this.rooms[i] = new RoomImpl(rooms[i].getIpAddress());
            ips[i] = rooms[i].getIpAddress();

            // Config children are one-based, so room index 0 is ROOM1. When the stored ADDRESS
            // differs from the given address, the new address is written back to the
            // configuration.
            ConfigNode cn = root.getChild(new StringBuffer()
                .append("ROOM")
                .append(i + 1)
                .toString());

            if (cn != null && !rooms[i].getIpAddress().equals(cn.getProperty("ADDRESS")))
                saveConfigProperty(new String[] { root.getName(), cn.getName() }, "ADDRESS", rooms[i].getIpAddress());
        }

        // These properties are set before the UPnP bundle is stopped and started below. The filter
        // is each address followed by a comma; rooms A and B give "A,B," including the trailing
        // comma.
        System.setProperty("mbs.upnp.cp.disable", Boolean.toString(false));
        StringBuffer filter = new StringBuffer();
        for (int i = 0; i < rooms.length; i++) {
            filter.append(rooms[i].getIpAddress()).append(",");
        }
        System.setProperty("mbs.upnp.cp.ipFilter", filter.toString());

        stopUpnp();

        // os.name falls back to linux when it is absent. On Linux, UPnP stays stopped while
        // isSystemUpdating() is true; on any other system it is always started again.
        boolean isLinux = System.getProperty("os.name","linux").toLowerCase().indexOf("linux") != -1;
        if (!isLinux || !isSystemUpdating())
            startUpnp();

        Logger.info(2, new StringBuffer()
            .append(TAG)
            .append("upnp ip filter updated: ")
            .append(filter.toString())
            .toString());

        // The listener receives the addresses in the same room order as the rooms array.
        listener = new SonosEventListener(ips, this, bc);

        // Registered only after the rooms and the listener exist, so service users never get a
        // manager without rooms.
        reg = bc.registerService(SonosManager.class.getName(), this, null);

        Logger.info(2, TAG + "sonos manager activated!");

        active = true;
    }

    /**
     * Stops the first bundle with the UPnP core symbolic name and does nothing if no such bundle
     * is installed; a BundleException is only logged.
     */
    private void stopUpnp() {
        Bundle[] bundles = bc.getBundles();

        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getSymbolicName().equals("com.zalnoren.mbs.upnp.core")) {
                try {
                    bundles[i].stop();

                    Logger.info(2, TAG + "upnp stopped");
                }
                catch (BundleException e) {
                    Logger.error(2, TAG + "error stopping upnp", e);
                }
                break;
            }
        }
    }

    /**
     * Counterpart of stopUpnp, with the same bundle lookup and the same error handling.
     */
    private void startUpnp() {
        Bundle[] bundles = bc.getBundles();

        for (int i = 0; i < bundles.length; i++) {
            if (bundles[i].getSymbolicName().equals("com.zalnoren.mbs.upnp.core")) {
                try {
                    bundles[i].start();

                    Logger.info(2, TAG + "upnp started");
                }
                catch (BundleException e) {
                    Logger.error(2, TAG + "error starting upnp", e);
                }
                break;
            }
        }
    }

    /**
     * Reverses activate in order: the service registration, then the volume records and their
     * timers, then the listener, and finally the rooms. Throws if the manager is not active.
     */
    public void deactivate() {
        if (!active)
            throw new IllegalStateException("Sonos manager is not active!");

        if (reg != null) {
            reg.unregister();
            reg = null;
        }

        // The recorded volumes are cleared and any pending expiry timers are removed.
        synchronized (roomsVolumesSet) {
            // Timers are keyed by zero-based room index, matching what handleRequestSync and
            // sendDPEvent register.
            for (int i = 0; rooms != null && i < rooms.length; i++)
                TimerRef.removeListener(this, i);
            roomsVolumesSet.clear();
        }

        if (listener != null) {
            listener.close();
            listener = null;
        }

        // After this, getRoomCount returns 0 and timer() returns before sending anything.
        rooms = null;

        active = false;

        Logger.info(2, TAG + "sonos manager deactivated!");
    }

    /**
     * Linear search by address; returns null when no room has that address.
     */
    protected RoomImpl getRoom(String ip) {
        for (int i = 0; i < rooms.length; i++) {
            if (rooms[i].getIpAddress().equals(ip))
                return rooms[i];
        }
        return null;
    }

    /**
     * Only queues the write on the task runner created in the constructor, which was given this
     * object as its callback; the work itself happens in handleRequestSync.
     */
    public void handleRequest(int dpId, Object value) {
        dpTaskRunner.addDPTask(dpId, value);
    }

    public StateNode getState() {
        return null;
    }

    /**
     * Rebuilds the whole manager from configuration; deactivate must run first because activate
     * throws when already active. Missing properties default to group master ROOM1, text mode 2,
     * text speed 1 and start/stop volume control.
     */
    protected void configurationInitted() {
        if (isActive())
            deactivate();

        super.configurationInitted();

        Byte groupMasterObj = (Byte) root.getProperty("GROUP_MASTER");
        byte groupMaster = groupMasterObj == null ? (byte) 1 : groupMasterObj.byteValue();

        ringtone1 = (String) root.getProperty("RINGTONE1");
        ringtone2 = (String) root.getProperty("RINGTONE2");
        ringtone3 = (String) root.getProperty("RINGTONE3");

        Byte b = (Byte) root.getProperty("TEXT_MODE");
        textMode = b != null ? b.byteValue() : (byte) 2;

        b = (Byte) root.getProperty("TEXT_SPEED");
        textSpeed = b != null ? b.byteValue() : (byte) 1;

        // A missing localized stop text becomes an empty string.
        textStopped = getLocalizer().checkLocalizedProperty("TEXT_STOPPED", null);
        if (textStopped == null)
            textStopped = "";

        b = (Byte) root.getProperty("VOLUME_CONTROL");
        volumeControl = b != null ? b.byteValue() : (byte) 1;
        // The step time is configured in units of VOLUME_CONTROL_TIME_STEP: a stored 3 gives 300
        // ms, and an absent value gives 200 ms. In stepwise mode volumeStepTime keeps whatever
        // value it already had.
        if (volumeControl == VOLUME_CONTROL_START_STOP) {
            b = (Byte) root.getProperty("VOLUME_STEP_TIME");
            volumeStepTime = b != null ? b.byteValue() * VOLUME_CONTROL_TIME_STEP : 200;
        }

        List configs = new LinkedList();

        // Every child whose name starts with ROOM becomes a room, in child order, and that order
        // sets the DP blocks. The group master is the child named ROOM plus the configured number;
        // GROUP_MASTER 2 matches ROOM2.
        for (int i = 0; i < root.getChildrenCount(); i++) {
            ConfigNode child = root.getChildAt(i);
            if (child.getName().startsWith("ROOM")) {
                // check if child is group master
                if (child.getName().equals(new StringBuffer().append("ROOM").append(groupMaster).toString()))
                    groupMasterIp = (String) child.getProperty("ADDRESS");

                String address = (String) child.getProperty("ADDRESS");
                configs.add(new RoomConfiguration(null, address));
            }
        }

        // activate throws IllegalArgumentException when no ROOM child exists.
        activate((RoomConfiguration[]) configs.toArray(new RoomConfiguration[0]));
    }

    /**
     * Deactivates only when active, because deactivate throws otherwise.
     */
    public void stopApp() {
        super.stopApp();

        if (isActive())
            deactivate();
        activator.unregCommands();
    }

    /**
     * Disables the UPnP control point, clears the filter and stops the bundle; the bundle is
     * started again only when not running on Linux.
     */
    public void deleteApp() {
        super.deleteApp();
        System.setProperty("mbs.upnp.cp.disable", Boolean.toString(true));
        System.setProperty("mbs.upnp.cp.ipFilter", "");
        stopUpnp();
        boolean isLinux = System.getProperty("os.name","linux").toLowerCase().indexOf("linux") != -1;

        if (!isLinux)
            startUpnp();
    }

    /**
     * DP ids below DP_OFFSET address the manager as a whole, and only party mode is acted on among
     * them. From DP_OFFSET on, each room owns a block of 50 ids.
     */
    public void handleRequestSync(int dpId, Object value) {
        if (dpId < DP_OFFSET) {
            // group master DPs
            switch (dpId) {
                case DP_PARTY_MODE:
                    // Enabling first makes the group master the coordinator if it is not already,
                    // then every other room joins it by the master's uid. A failure in one room is
                    // logged and the loop moves on to the next room.
                    if (((Boolean) value).booleanValue()) {
                        String uid = getRoom(groupMasterIp).getUid();

                        // make the group master room the coordinator
                        for (int i = 0; i < rooms.length; i++) {
                            if (rooms[i].getIpAddress().equals(groupMasterIp)) {
                                if (!rooms[i].isCoordinator()) {
                                    try {
                                        rooms[i].becomeCoordinator();
                                    }
                                    catch (Exception e) {
                                        Logger.error(2, new StringBuffer()
                                            .append(TAG)
                                            .append("Could not become coordinator room: ")
                                            .append(rooms[i])
                                            .toString(), e);
                                    }
                                }
                                break;
                            }
                        }

                        // join into party mode
                        for (int i = 0; i < rooms.length; i++) {
                            if (!rooms[i].getIpAddress().equals(groupMasterIp)) {
                                try {
                                    rooms[i].join(uid);
                                }
                                catch (Exception e) {
                                    Logger.error(2, new StringBuffer()
                                        .append(TAG)
                                        .append("Could not join room: ")
                                        .append(rooms[i])
                                        .toString(), e);
                                }
                            }
                        }
                    }
                    else {
                        // Disabling makes every room except the group master its own coordinator;
                        // the master room is left unchanged.
                        for (int i = 0; i < rooms.length; i++) {
                            if (!rooms[i].getIpAddress().equals(groupMasterIp)) {
                                try {
                                    rooms[i].becomeCoordinator();
                                }
                                catch (Exception e) {
                                    Logger.error(2, new StringBuffer()
                                        .append(TAG)
                                        .append("Could not unjoin room: ")
                                        .append(rooms[i])
                                        .toString(), e);
                                }
                            }
                        }
                    }
                    break;
            }
        }
        else {
            // room DPs
            int roomId = (dpId - DP_OFFSET) / 50;
            int dp = (dpId - DP_OFFSET) % 50;

            // Any exception from a room call, or a value of the wrong type, is logged and the
            // request is dropped.
            try {
                switch (dp) {
                    // Button-like DPs act only on true; a false value is ignored.
                    case DP_PLAY:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].play();
                        break;
    
                    case DP_PAUSE:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].pause();
                        break;
    
                    case DP_STOP:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].stop();
                        break;
    
                    case DP_NEXT:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].next();
                        break;
    
                    case DP_PREVIOUS:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].previous();
                        break;
    
                    // The written volume is recorded under the lock so sendDPEvent can recognize
                    // the device's echo of the same value. Repeated writes append to the list: 20
                    // then 25 leaves [20, 25].
                    case DP_VOLUME:
                        int v = ((Number) value).intValue();
                        synchronized (roomsVolumesSet) {
                            rooms[roomId].setVolume(v);
    
                            Integer key = new Integer(roomId);
                            List values = (List) roomsVolumesSet.get(key);
                            if (values == null) {
                                values = new LinkedList();
                                roomsVolumesSet.put(key, values);
                            }
                            values.add(new Integer(v));
    
                            if (Logger.isDebugOn(2))
                                Logger.debug(2, new StringBuffer()
                                    .append(TAG)
                                    .append("DP set volume: ")
                                    .append(v)
                                    .append(" for room: ")
                                    .append(roomId)
                                    .toString());
    
                            // remove any previously set listeners and set new listener
                            // to remove set volumes after timeout
                            TimerRef.removeListener(this, roomId);
                            // Restarting the timer keeps the records until the timeout after the
                            // last write. The timeout comes from the system property
                            // bje.cp.sonos.dpsetvolumes.timeout (default 5000 ms), and the room
                            // index is the event number handed back to timer().
                            TimerRef.addNotifyListener(this,
                                5,
                                2,
                                Long.getLong("bje.cp.sonos.dpsetvolumes.timeout", 5000).longValue(),
                                roomId);
                        }
                        break;
    
                    case DP_VOLUME_RELATIVE:
                        DPDimming dim = (DPDimming) value;
                        // Step codes 1 to 7 map to a change of 100, 50, 25, 12, 6, 3 or 2,
                        // positive when getControl() is true; any other code gives 0. For example,
                        // code 3 with control false gives -25.
                        byte adj = dim.getValue();
                        int volume = 0;
                        switch (adj) {
                            case 1: volume = dim.getControl() ? 100 : -100; break;
                            case 2: volume = dim.getControl() ?  50 :  -50; break;
                            case 3: volume = dim.getControl() ?  25 :  -25; break;
                            case 4: volume = dim.getControl() ?  12 :  -12; break;
                            case 5: volume = dim.getControl() ?   6 :   -6; break;
                            case 6: volume = dim.getControl() ?   3 :   -3; break;
                            case 7: volume = dim.getControl() ?   2 :   -2; break;
                        }
    
                        // Stepwise mode applies the jump once, even a jump of 0. Start/stop mode
                        // ignores the size: 0 stops the room's ramp, and any other value starts
                        // one from the current volume using the same control flag, reusing the
                        // room's callback if one exists.
                        if (volumeControl == VOLUME_CONTROL_STEPWISE)
                            rooms[roomId].setVolumeRelative(volume);
                        else if (volumeControl == VOLUME_CONTROL_START_STOP) {
                            if (volume == 0) {
                                DimmingCallbackImpl callback = (DimmingCallbackImpl) dimmingCallbacks.remove(new Integer(roomId));
                                if (callback != null)
                                    DimmingUtils.stopDimming(callback);
                            }
                            else {
                                DimmingCallbackImpl callback = (DimmingCallbackImpl) dimmingCallbacks.get(new Integer(roomId));
                                if (callback == null) {
                                    // create new callback and register it
                                    callback = new DimmingCallbackImpl(rooms[roomId], new DPDimming(dim.getControl(), (byte) 8));
                                    dimmingCallbacks.put(new Integer(roomId), callback);
                                }
                                
                                DimmingUtils.startDimming(rooms[roomId].getVolume(),
                                    new DPDimming(dim.getControl(), (byte) 8),
                                    callback,
                                    (int) volumeStepTime);
                            }
                        }
                        break;
    
                    case DP_MUTE:
                        // Mute and shuffle follow the boolean value directly, unlike the button
                        // DPs.
                        rooms[roomId].setMute(((Boolean) value).booleanValue());
                        break;
    
                    case DP_SELECT_FAVORITE_RADIO_STATION:
                        // The select and play favorite DPs pass the number narrowed with
                        // byteValue(), so it arrives unchanged only within -128..127.
                        rooms[roomId].selectFavoriteRadioStation(((Number) value).byteValue());
                        break;
    
                    case DP_PLAY_FAVORITE_RADIO_STATION:
                        rooms[roomId].playFavoriteRadioStation(((Number) value).byteValue());
                        break;
    
                    case DP_SELECT_FAVORITE_RADIO_SHOW:
                        rooms[roomId].selectFavoriteRadioShow(((Number) value).byteValue());
                        break;
    
                    case DP_PLAY_FAVORITE_RADIO_SHOW:
                        rooms[roomId].playFavoriteRadioShow(((Number) value).byteValue());
                        break;
    
                    case DP_SELECT_SONOS_FAVORITES:
                        rooms[roomId].selectSonosFavorites(((Number) value).byteValue());
                        break;
    
                    case DP_PLAY_SONOS_FAVORITES:
                        rooms[roomId].playSonosFavorites(((Number) value).byteValue());
                        break;
    
                    case DP_SELECT_SONOS_PLAYLISTS:
                        rooms[roomId].selectSonosPlaylists(((Number) value).byteValue());
                        break;
    
                    case DP_PLAY_SONOS_PLAYLISTS:
                        rooms[roomId].playSonosPlaylists(((Number) value).byteValue());
                        break;
    
                    case DP_RINGTONE_1:
                        // Plays the resource configured as RINGTONE1, resolved through the
                        // activator; the three ringtone DPs differ only in which setting they use.
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].playRingtone(activator.getResourceUrl(ringtone1));
                        break;
    
                    case DP_RINGTONE_2:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].playRingtone(activator.getResourceUrl(ringtone2));
                        break;
    
                    case DP_RINGTONE_3:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].playRingtone(activator.getResourceUrl(ringtone3));
                        break;
    
                    case DP_SHUFFLE:
                        rooms[roomId].setShuffle(((Boolean) value).booleanValue());
                        break;
    
                    case DP_REPEAT_ALL:
                        if (((Boolean) value).booleanValue())
                            rooms[roomId].setRepeat(2);
                        else
                            rooms[roomId].setRepeat(0);
                        break;
                }
            }
            catch (Exception e) {
                Logger.error(2, TAG + "error handling knx", e);
            }
        }
    }

    /**
     * Runs when a room's volume-record timeout expires. The room's records are dropped under the
     * lock, then the room's current volume is sent to its volume DP, so the bus gets the value the
     * device ended on even when echoes were suppressed.
     */
    public void timer(int event) {
        synchronized (roomsVolumesSet) {
            if (Logger.isDebugOn(2))
                Logger.debug(2, new StringBuffer()
                    .append(TAG)
                    .append("remove volumes set by DP for room: ")
                    .append(event)
                    .toString());
    
            roomsVolumesSet.remove(new Integer(event));
        }

        // get DP for volume feedback
        int dpId = event * 50 + DP_OFFSET + DP_VOLUME;
        // A local copy of rooms is checked because deactivate may have set the field to null, or a
        // newer activation may hold fewer rooms.
        RoomImpl[] current = rooms;
        if (current == null || event >= current.length)
            return;
        sendRequest(dpId, new Integer(current[event].getVolume()));
    }

    /**
     * Maps a room property change to its DP, sends it and posts an OSGi event. roomId here is
     * one-based (i + 1) and stays -1 when the address matches no room; the posted event carries
     * this one-based value.
     */
    protected void sendDPEvent(String roomIp, int propId, Object value) {
        int roomId = -1;
        int dpId = DP_OFFSET;
        for (int i = 0; i < rooms.length; i++) {
            if (rooms[i].getIpAddress().equals(roomIp)) {
                dpId += 50 * i;
                roomId = i + 1;
                break;
            }
        }

        switch (propId) {
            case Room.POSITION: dpId += DP_POSITION; break;
            case Room.DURATION: dpId += DP_DURATION; break;
            case Room.STATE: dpId += DP_PLAYING_STATE; break;
            case Room.STATUS: dpId += DP_CONNECTION_STATE; break;
            case Room.VOLUME:
                dpId += DP_VOLUME;

                synchronized (roomsVolumesSet) {
                    // DP set volumes are kept per zero-based room index
                    Integer key = new Integer(roomId - 1);

                    // test if volume was set by setting a DP. If so, don't send the event
                    List values = (List) roomsVolumesSet.get(key);
                    // A reported volume equal to one recorded from a DP write is removed from the
                    // list and not sent, and the timer restarts. remove uses equals, so it matches
                    // only an Integer of the same value. Any other reported volume discards all of
                    // the room's records and is sent.
                    if (values != null) {
                        if (values.remove(value)) {
                            if (Logger.isDebugOn(2))
                                Logger.debug(2, new StringBuffer()
                                    .append(TAG)
                                    .append("skip volume: ")
                                    .append(value)
                                    .append(" because it was set by DP")
                                    .toString());

                            // remove any previously set listeners and set new listener
                            // to remove set volumes after timeout
                            TimerRef.removeListener(this, roomId - 1);
                            TimerRef.addNotifyListener(this,
                                5,
                                2,
                                Long.getLong("bje.cp.sonos.dpsetvolumes.timeout", 5000).longValue(),
                                roomId - 1);

                            return;
                        }
                        else {
                            // volume was not set by DP, so drop the DP set volumes of this room
                            if (Logger.isDebugOn(2))
                                Logger.debug(2, new StringBuffer()
                                    .append(TAG)
                                    .append("remove volumes set by DP for room: ")
                                    .append(roomId)
                                    .append(" because new volume came: ")
                                    .append(value)
                                    .toString());
                            TimerRef.removeListener(this, roomId - 1);
                            roomsVolumesSet.remove(key);
                        }
                    }
                }
                break;
            case Room.MUTE: dpId += DP_MUTE; break;
            case Room.TITLE: dpId += DP_TITLE; break;
            case Room.ARTIST: dpId += DP_ARTIST; break;
            case Room.ALBUM: dpId += DP_ALBUM; break;
            case Room.REPEAT: dpId += DP_REPEAT_ALL; break;
            case Room.SHUFFLE: dpId += DP_SHUFFLE; break;
            default:
                break;
        }

        // Repeat mode is reported as an int but the DP is boolean: 2 becomes true and any other
        // mode becomes false.
        if (propId == Room.REPEAT) {
            int val = ((Integer) value).intValue();
            sendRequest(dpId, new Boolean(val == 2));
        }
        else {
            sendRequest(dpId, value);
        }

        if (Logger.isDebugOn(4))
            Logger.debug(4, new StringBuffer()
                .append(TAG)
                .append("send dp event: ")
                .append(dpId)
                .append(" - ")
                .append(value)
                .toString());

        // Position changes go only to the DP and are not posted as OSGi events.
        if (propId != Room.POSITION) {
            Hashtable props = new Hashtable();
            props.put("roomId", new Integer(roomId));
            props.put("roomPropId", new Integer(propId));
            props.put("value", value);
            Activator.postEvent("com/zennotec/sonos/room/event", props);
        }
    }

    /**
     * Posts an event telling subscribers that the favorites changed; it carries no list data.
     */
    protected void favoritesUpdated() {
        Hashtable props = new Hashtable();
        props.put("sonos.event.type", "favoritesUpdated");
        Activator.postEvent("com/zennotec/sonos/event", props);
    }

    /**
     * Returns the live list for the type, or null for an unknown type. Changes made to the
     * returned list change the manager's state but are not saved to the database.
     */
    public List getConfiguredFavorites(int type) {
        switch (type) {
            case 4: return configuredPlaylists;
            case 3: return configuredFavorites;
            case 2: return configuredShows;
            case 1: return configuredStations;
            default: return null;
        }
    }

    /**
     * Replaces the list for the type and writes it to the database at once; unknown types are
     * ignored. The given list itself is kept, not copied.
     */
    public void setConfiguredFavorites(int type, List configuredFavorites) {
        switch (type) {
            case 4:
                configuredPlaylists = configuredFavorites;
                saveConfiguredFavorites("configuredPlaylists", configuredPlaylists);
                break;
            case 2:
                configuredShows = configuredFavorites;
                saveConfiguredFavorites("configuredShows", configuredShows);
                break;
            case 1:
                configuredStations = configuredFavorites;
                saveConfiguredFavorites("configuredStations", configuredStations);
                break;
            case 3:
                this.configuredFavorites = configuredFavorites;
                saveConfiguredFavorites("configuredFavorites", this.configuredFavorites);
                break;
        }
    }

    /**
     * Replaces everything stored under path: the subtree is deleted, then the size and one entry
     * per item are written under path_i, such as configuredShows_0. Errors are only logged. The
     * service reference is released whether or not the service was obtained.
     */
    private void saveConfiguredFavorites(String path, List favs) {
        ServiceReference ref = bc.getServiceReference(DBManager.class.getName());
        if (ref != null) {
            DBManager dbman = (DBManager) bc.getService(ref);
            if (dbman != null) {
                try {
                    DB customDB = dbman.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));

                    customDB.delete(new String[] { path });
                    int size = favs.size();
                    customDB.setValue(new String[] { path, "size" }, size);

                    for (int i = 0; i < size; i++) {
                        ConfiguredFavorite fav = (ConfiguredFavorite) favs.get(i);
                        customDB.setValue(new String[] { path, new StringBuffer().append(path).append("_").append(i).toString() }, fav, (byte) 20);
                    }

                    dbman.ungetCustomDB(customDB);

                    if (Logger.isDebugOn(2))
                        Logger.debug(2, new StringBuffer()
                            .append(TAG)
                            .append("configuredFavorites saved")
                            .toString());
                }
                catch (Exception e) {
                    Logger.error(2, new StringBuffer()
                        .append(TAG)
                        .append("could not save favorites in db")
                        .toString(), e);
                }
            }
            else {
                Logger.error(2, new StringBuffer()
                    .append(TAG)
                    .append("DBManager missing")
                    .toString(), null);
            }
            bc.ungetService(ref);
        }
        else {
            Logger.error(2, new StringBuffer()
                .append(TAG)
                .append("DBManager missing")
                .toString(), null);
        }
    }

    /**
     * Clears all four lists first, so they stay empty when the database is missing or fails. Reads
     * the layout written by saveConfiguredFavorites; a list with no size entry stays empty.
     */
    private void loadConfiguredFavorites() {
        configuredFavorites.clear();
        configuredPlaylists.clear();
        configuredShows.clear();
        configuredStations.clear();

        ServiceReference ref = bc.getServiceReference(DBManager.class.getName());
        if (ref != null) {
            DBManager dbman = (DBManager) bc.getService(ref);
            if (dbman != null) {
                try {
                    DB customDB = dbman.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));

                    if (customDB.isPresent(new String[] { "configuredFavorites", "size" })) {
                        int size = customDB.getIntValue(new String[] { "configuredFavorites", "size" });
                        for (int i = 0; i < size; i++) {
                            ConfiguredFavorite fav = new ConfiguredFavorite();
                            customDB.getValue(new String[] { "configuredFavorites", new StringBuffer().append("configuredFavorites").append("_").append(i).toString() }, fav);

                            configuredFavorites.add(fav);
                        }
                    }

                    if (customDB.isPresent(new String[] { "configuredPlaylists", "size" })) {
                        int size = customDB.getIntValue(new String[] { "configuredPlaylists", "size" });
                        for (int i = 0; i < size; i++) {
                            ConfiguredFavorite fav = new ConfiguredFavorite();
                            customDB.getValue(new String[] { "configuredPlaylists", new StringBuffer().append("configuredPlaylists").append("_").append(i).toString() }, fav);

                            configuredPlaylists.add(fav);
                        }
                    }

                    if (customDB.isPresent(new String[] { "configuredShows", "size" })) {
                        int size = customDB.getIntValue(new String[] { "configuredShows", "size" });
                        for (int i = 0; i < size; i++) {
                            ConfiguredFavorite fav = new ConfiguredFavorite();
                            customDB.getValue(new String[] { "configuredShows", new StringBuffer().append("configuredShows").append("_").append(i).toString() }, fav);

                            configuredShows.add(fav);
                        }
                    }

                    if (customDB.isPresent(new String[] { "configuredStations", "size" })) {
                        int size = customDB.getIntValue(new String[] { "configuredStations", "size" });
                        for (int i = 0; i < size; i++) {
                            ConfiguredFavorite fav = new ConfiguredFavorite();
                            customDB.getValue(new String[] { "configuredStations", new StringBuffer().append("configuredStations").append("_").append(i).toString() }, fav);

                            configuredStations.add(fav);
                        }
                    }

                    dbman.ungetCustomDB(customDB);

                    if (Logger.isDebugOn(2))
                        Logger.debug(2, new StringBuffer()
                            .append(TAG)
                            .append("configuredFavorites loaded")
                            .toString());
                }
                catch (Exception e) {
                    Logger.error(2, new StringBuffer()
                        .append(TAG)
                        .append("could not load favorites from db")
                        .toString(), e);
                }
            }
            else {
                Logger.error(2, new StringBuffer()
                    .append(TAG)
                    .append("DBManager missing")
                    .toString(), null);
            }
            bc.ungetService(ref);
        }
        else {
            Logger.error(2, new StringBuffer()
                .append(TAG)
                .append("DBManager missing")
                .toString(), null);
        }
    }

    /**
     * The in-memory lists are cleared even when the database cannot be reached.
     */
    protected void deleteConfiguredFavorites() {
        configuredFavorites.clear();
        configuredPlaylists.clear();
        configuredShows.clear();
        configuredStations.clear();

        ServiceReference ref = bc.getServiceReference(DBManager.class.getName());
        if (ref != null) {
            DBManager dbman = (DBManager) bc.getService(ref);
            if (dbman != null) {
                try {
                    DB customDB = dbman.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));

                    customDB.delete(new String[] { "configuredFavorites" });
                    customDB.delete(new String[] { "configuredPlaylists" });
                    customDB.delete(new String[] { "configuredShows" });
                    customDB.delete(new String[] { "configuredStations" });

                    dbman.ungetCustomDB(customDB);

                    if (Logger.isDebugOn(2))
                        Logger.debug(2, new StringBuffer()
                            .append(TAG)
                            .append("configuredFavorites deleted")
                            .toString());
                }
                catch (Exception e) {
                    Logger.error(2, new StringBuffer()
                        .append(TAG)
                        .append("could not delete favorites from db")
                        .toString(), e);
                }
            }
            else {
                Logger.error(2, new StringBuffer()
                    .append(TAG)
                    .append("DBManager missing")
                    .toString(), null);
            }
            bc.ungetService(ref);
        }
        else {
            Logger.error(2, new StringBuffer()
                .append(TAG)
                .append("DBManager missing")
                .toString(), null);
        }
    }

    /**
     * KEEP_MAPPINGS defaults to true; only an explicit false wipes the favorite mappings.
     */
    protected void handleKeepMappings() {
        boolean keepMappings = getBoolean("KEEP_MAPPINGS", true);
        if (Logger.isDebugOn(2))
            Logger.debug(2, new StringBuffer()
                .append("Handle KEEP_MAPPINGS: ")
                .append(keepMappings)
                .toString());

        if (!keepMappings)
            deleteConfiguredFavorites();
    }

    /**
     * Asks the rooms in order for the children of the container matching the type and returns
     * title-to-URI pairs in document order. The first room that answers and parses provides the
     * result; later rooms are tried only after an error. An unknown type, or failure on every
     * room, returns an empty map.
     */
    public Map browseFavorites(int type) {
        Map favs = new LinkedHashMap();

        String id = null;

        switch (type) {
            case 4: id = "SQ:"; break;
            case 3: id = "FV:2"; break;
            case 2: id = "R:0/1"; break;
            case 1: id = "R:0/0"; break;
        }

        if (id != null) {
            for (int i = 0; i < rooms.length; i++) {
                try {
                    String xml = rooms[i].browse(id, "BrowseDirectChildren", 0, 255);

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    try {
                        // reject DOCTYPE declarations so no external entities are resolved
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    }
                    catch (ParserConfigurationException e) {
                        // Fallback used when the parser does not support the feature: entity
                        // references are left unexpanded.
                        factory.setExpandEntityReferences(false);
                    }
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document doc = builder.parse(new InputSource(new StringReader(xml)));

                    // Entries are read from item elements, or from container elements when no item
                    // element exists.
                    NodeList items = doc.getElementsByTagName("item");
                    if (items == null || items.getLength() == 0)
                        items = doc.getElementsByTagName("container");

                    for (int j = 0; items != null && j < items.getLength(); j++) {
                        Node item = items.item(j);
                        NodeList children = item.getChildNodes();

                        String title = null;
                        String uri = null;
                        for (int k = 0; children != null && k < children.getLength(); k++) {
                            Node child = children.item(k);

                            if ("dc:title".equals(child.getNodeName()))
                                title = child.getTextContent();
                            if ("res".equals(child.getNodeName()))
                                uri = child.getTextContent();
                        }

                        // Within an entry the last dc:title and res children win. Entries without
                        // a title are skipped and an entry without res maps to null. A repeated
                        // title overwrites the earlier URI but keeps its first position in the
                        // map.
                        if (title != null)
                            favs.put(title, uri);
                    }
                    // Stops after the first room that parsed successfully, even if that room
                    // returned no entries.
                    break;
                }
                catch (Exception e) {
                    Logger.error(2, new StringBuffer()
                        .append(TAG)
                        .append("error browsing favorites using room: ")
                        .append(rooms[i].getIpAddress())
                        .toString(), e);
                }
            }
        }

        return favs;
    }

    /**
     * Negative numbers map to ids directly: -1 gives 0 and -5 gives 4. Otherwise the list for the
     * type is searched for an entry with matching type and number, and its id is returned; no
     * match or an unknown type gives -1.
     */
    protected int getMappedFavoriteId(int number, int type) {
        if (number < 0)
            return -number - 1; // negative numbers encode the id directly

        List favs = null;

        switch (type) {
            case 4: favs = configuredPlaylists; break;
            case 3: favs = configuredFavorites; break;
            case 2: favs = configuredShows; break;
            case 1: favs = configuredStations; break;
        }

        if (favs != null) {
            for (int i = 0; i < favs.size(); i++) {
                ConfiguredFavorite fav = (ConfiguredFavorite) favs.get(i);
                if (fav.getType() == type && fav.getNumber() == number)
                    return fav.getId();
            }
        }
        return -1;
    }

    protected void deleteEventsFromQueue(String serviceId) {

    }
}
