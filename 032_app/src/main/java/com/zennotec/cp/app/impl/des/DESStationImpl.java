package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.des.DESCamera;
import com.zennotec.cp.app.des.DESStation;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.pac.PhoneApplicationContext;

import java.util.Vector;

/**
 * A DES outdoor station built from configuration. Its system-wide settings, such as type, IP and
 * codes, come from the DESn node, and per-station settings come from its STATIONn node.
 */
public class DESStationImpl implements DESStation {
    /** Maximal number of DES systems in the configuration. */
    public static final int MAX_DES_SYSTEMS = 5;
    /** Maximal number of DES outdoor stations supported by one DES system. */
    public static final int MAX_OUTDOOR_STATIONS = 12;
    /** Maximal number of additional cameras for each DES system. */
    public static final int MAX_CAMERAS_PER_SYSTEM = 3;
    /** Camera number meaning that no camera is configured. */
    public static final int NO_CAMERA = 0;
    /** The first light is disabled. */
    public static final int LIGHT1_DISABLED = 1;
    /** The hall lights are switched by the second door button. */
    public static final int LIGHT1_2NDDOOR = 2;
    /** The hall lights are switched by a relay. */
    public static final int LIGHT1_RELAY = 3;

    /** IP address to place a call to this station in the current DES system. */
    private String ipAddress;
    /** SIP-address to place a call to this station in the current DES system. */
    private String sipAddress;
    /** The unique station ID (only for Welcome M stations) */
    private String id = "0";
    /** Video port of the station; -1 if not configured. */
    private int port = -1;
    /** The DES station type: -1 - T24, 1 - Welcome, 2 - Welcome M, 3 - Welcome 8; other values use generic settings. */
    private int type = GENERIC_STATION_TYPE;
    /** This will be set true if DES system that contains this station is analog. */
    private boolean isAnalog = false;
    /** A unique sequence number for the station within the pool of stations. */
    private int sequenceNumber = 0;
    /** Station address as indices for the current system (i) and station (j) within the system. */
    private int i_ind = 0, j_ind = 0;
    /** DTMF code for open door button. */
    private String openDoorCode = null;
    /** DTMF code for switch lightes button. */
    private String switchLightCode = null;
    /** Whether the connection is established automatically. */
    private boolean doAutoConnect = false;
    /** Shows whether DES station can show busy screen */
    private boolean hasBusyImage = false;
    /** Shows whether guard unit has elevator button */
    private boolean hasRequestElevator = false;
    /** Shows whether the full screen view is used while ringing. */
    private boolean hasFullScreenOnRinging = true;
    /** Shows wheter DES station has SOS button configured */
    private boolean showSOS = false;
    /** DTMF code for initiating video and audio communication. */
    private String initCode = null;
    /** Timeout before sending DTMF code for initiating video and audio communication. */
    private int initCodeTimeout = 1000;
    /** Contains an array of additional cameras. */
    private DESCamera[] cameras;
    /** Maximal timeout for a DES connection. */
    private int callTimeout = 120;
    /** Timeout from accepting the call till stopping the connection if idle. */
    private int monitoringTimeout = 30;
    /** Time allowed for accepting an incoming call. */
    private int ringingTimeout = 20;
    /** Number of seconds to keep enabled level button before resetting it. */
    private int welcomeLevelButtonResetTimer;
    /** The ringtone associated with this station. */
    private String ringTone;
    /** Number of times to play the ringtone associated with this station. */
    private int ringToneReplay;
    /** A static image URL, if a video stream is not available. */
    private String staticImage;
    /** Configured value for the method to be used when the call is being received from this DES system. */
    private int incomingVideoMode;
    /** Unit identifier of the second camera. Default is null. */
    private String secondCameraId;

    /** Configured mode to control first light on the welcome M stations. */
    private int light1;
    /** Relay Id to turn of the outdoor station hall lights. */
    private String relayId;    

    /** A reference to the the PhoneApplicationContext that is used to get localized property names */
    public PhoneApplicationContext pacContext;    

    /**
     * DES configuration parser. Empty objects are created if they are
     * not present in the original config.
     *
     * @param node
     *            root configuration node
     * @param serv
     *            the DESApplicationImpl that this config belongs to
     * @param orig
     *            existing config object to be updated or null
     */
    public static DESConfig getConfig(final ConfigNode node,
            final DESApplicationImpl serv, DESConfig orig) {
        // Systems are numbered from DES1 up and stop at the first missing one; the result holds at
        // most 5 systems of 12 stations each.
        Vector systems = new Vector(1); // temporary DES systems / will use if
                                        // orig is null
        Vector allStations = new Vector(1); // temporary stations / will use if
                                            // orig is null
        int count = 0;
        for (int i = 1; i <= MAX_DES_SYSTEMS; i++) {
            ConfigNode sysNode = node.getChild("DES" + i);
            if (sysNode == null) {
                break;
            }

            Vector subStations = new Vector(1); // temporary stations / will use
                                                // if orig is null

            for (int j = 1; j <= MAX_OUTDOOR_STATIONS; j++) {
                // STATION1 is processed even when its node is missing, so every existing system
                // yields at least one station; later stations stop at the first gap.
                ConfigNode stNode = sysNode.getChild("STATION" + j);
                if (j != 1 && stNode == null) {
                    // there is no station j in the config file
                    break;
                }
                // create or update the station j in the system i
                DESStationImpl station = (orig == null
                        || i > orig.systems.length
                        || j > orig.systems[i - 1].stations.length) ? new DESStationImpl()
                        : (DESStationImpl) orig.systems[i - 1].stations[j - 1];
                count++;

                // Type is read from the system node, so all stations of one system share it; types
                // 1, 2 and 3 count as analog.
                station.type = serv.getInt(sysNode, "TYPE", 1);
                station.isAnalog = station.type == WELCOME8_STATION_TYPE
                        || station.type == WELCOME_STATION_TYPE
                        || station.type == WELCOMEM_STATION_TYPE;
                station.ipAddress = serv.getString(sysNode, "IP", "");
                // This is the default; the Welcome types below replace it with "id@ip".
                station.sipAddress = station.ipAddress;
                station.port = serv.getInt(sysNode, "PORT", -1);
                station.openDoorCode = serv.getString(sysNode,
                        "OPEN_DOOR_CODE", null);
                station.switchLightCode = serv.getString(sysNode,
                        "SWITCH_LIGHT_CODE", null);
                station.ringTone = serv.getString(stNode, "RINGTONE", null);
                station.ringToneReplay = serv.getInt(stNode,
                        "RINGTONE_REPLAY", 1);
                station.hasFullScreenOnRinging = serv.getBoolean(sysNode,
                        "FULLSCREEN_ON_RINGING", false);
                // give each station an incrementing number so the (2D)
                // location is reflected with a unique station number
                station.sequenceNumber = ((i - 1) * MAX_OUTDOOR_STATIONS)
                        + (j - 1);
                station.i_ind = i;
                station.j_ind = j;

                Vector tempCamera = new Vector(3);
                // A camera number of 0 (NO_CAMERA) is skipped, so the array holds only the
                // configured cameras and may be empty.
                for (int k = 1; k <= MAX_CAMERAS_PER_SYSTEM; k++) {
                    int camNumber = serv.getInt(sysNode, "CAM" + k, 0);
                    if (camNumber != 0) {
                        tempCamera.addElement(new DESCameraImpl(camNumber));
                    }
                }
                station.cameras = new DESCamera[tempCamera.size()];
                tempCamera.copyInto(station.cameras);

                station.staticImage = serv.getString(stNode, "INCOMING_IMAGE",
                        null);
                station.incomingVideoMode = serv.getInt(stNode,
                        "INCOMING_VIDEO", 1);
                station.showSOS = serv
                        .getBoolean(sysNode, "SHOW_SOS", false);

                /* timers */
                switch (station.type) {
                // The timers are read from global keys chosen by station type, not from the system
                // node.
                case MOBOTIX_T24_STATION_TYPE:
                    station.callTimeout = serv.getInt(
                            "T24_EXTRA_LONG_RESET_TIMER", 120);
                    station.monitoringTimeout = serv.getInt(
                            "T24_LONG_RESET_TIMER", 30);
                    station.ringingTimeout = serv.getInt(
                            "T24_RINGING_TIMER", 20);
                    station.hasBusyImage = serv.getBoolean(sysNode,
                            "SHOW_BUSY_SCREEN", false);
                    station.doAutoConnect = serv.getBoolean(sysNode,
                            "AUTO_CONNECT", false);
                    station.initCode = serv.getString(sysNode, "INIT_CODE",
                            null);
                    station.initCodeTimeout = serv.getInt(sysNode,
                            "INIT_CODE_TIMEOUT", 1000);
                    break;

                case WELCOME_STATION_TYPE:
                    station.callTimeout = serv.getInt(
                            "WELCOME_EXTRA_LONG_RESET_TIMER", 120);
                    station.monitoringTimeout = serv.getInt(
                            "WELCOME_LONG_RESET_TIMER", 120);
                    station.ringingTimeout = serv.getInt(
                            "WELCOME_RINGING_TIMER", 30);
                    station.id = serv.getString(stNode, "ID", "100000001");
                    station.sipAddress = station.id + "@" + station.ipAddress;
                    break;

                case WELCOMEM_STATION_TYPE:
                    station.callTimeout = serv.getInt(
                            "WELCOMEM_EXTRA_LONG_RESET_TIMER", 120);
                    station.monitoringTimeout = serv.getInt(
                            "WELCOMEM_LONG_RESET_TIMER", 15);
                    station.ringingTimeout = serv.getInt(
                            "WELCOMEM_RINGING_TIMER", 30);
                    station.welcomeLevelButtonResetTimer = serv.getInt(
                            "WELCOMEM_LEVELBUTTON_RESET_TIMER", 5);
                    station.hasRequestElevator = serv.getBoolean(sysNode,
                            "SHOW_ELEVATOR_BUTTON", false);
                    station.id = serv.getString(stNode, "ID", "100000001");
                    station.sipAddress = station.id + "@" + station.ipAddress;
                    /* Additional settings for Welcome M -- first relay */
                    /*  Defaults to LIGHT1_DISABLED if not specified. */
                    station.light1 = serv.getInt(stNode, "ENABLE_LIGHT",
                            LIGHT1_DISABLED);
                    /* Relay id */
                    station.relayId = serv.getString(stNode, "RELAY_ID", null);
                    /* Set switchLightCode per status of first relay. */
                    switch (station.light1) {
                    // No switch light code if first light is entirely disabled.
                    case LIGHT1_DISABLED:
                        station.switchLightCode = null;
                        break;

                    // The second door button switches the hall lights.
                    case LIGHT1_2NDDOOR:
                        station.switchLightCode = "a";
                        break;

                    // The relay switches the hall lights; the code carries
                    // the relay id.
                    case LIGHT1_RELAY:
                        // The code carries the relay id, for example relayId "7" gives "b:7"; a
                        // missing relay id gives "b:null".
                        station.switchLightCode = "b" + ':' + station.relayId;
                        break;
                    }
                    station.secondCameraId = serv.getString(stNode,
                            "2ND_CAM_ID", null);
                    break;

                case WELCOME8_STATION_TYPE:
                    station.callTimeout = serv.getInt(
                            "WELCOME8_EXTRA_LONG_RESET_TIMER", 120);
                    station.monitoringTimeout = serv.getInt(
                            "WELCOME8_LONG_RESET_TIMER", 15);
                    station.ringingTimeout = serv.getInt(
                            "WELCOME8_RINGING_TIMER", 30);
                    station.welcomeLevelButtonResetTimer = serv.getInt(
                            "WELCOME8_LEVELBUTTON_RESET_TIMER", 5);
                    station.hasRequestElevator = serv.getBoolean(sysNode,
                            "SHOW_ELEVATOR_BUTTON", false);
                    station.id = serv.getString(stNode, "ID", "100000001");
                    station.sipAddress = station.id + "@" + station.ipAddress;
                    break;

                default:
                    station.callTimeout = serv.getInt(
                            "GENERIC_EXTRA_LONG_RESET_TIMER", 120);
                    station.monitoringTimeout = serv.getInt(
                            "GENERIC_LONG_RESET_TIMER", 30);
                    station.ringingTimeout = serv.getInt(
                            "GENERIC_RINGING_TIMER", 20);
                    station.doAutoConnect = serv.getBoolean(sysNode,
                            "AUTO_CONNECT", false);
                    station.initCode = serv.getString(sysNode, "INIT_CODE",
                            null);
                    station.initCodeTimeout = serv.getInt(sysNode,
                            "INIT_CODE_TIMEOUT", 1000);
                    break;
                }

                allStations.add(station);
                subStations.add(station);
            }

            // New DESSystem and DESConfig objects are built only on first load; on an update orig
            // is returned with its stations changed in place.
            if (orig == null) {
                DESStation[] array = new DESStation[subStations.size()];
                subStations.copyInto(array);
                int type = serv.getInt(sysNode, "TYPE", 1);
                boolean hasAnalogStation = ((type == WELCOME8_STATION_TYPE)
                        || (type == WELCOME_STATION_TYPE) || (type == WELCOMEM_STATION_TYPE));
                DESSystem system = new DESSystem(array, serv, serv.getString(
                        sysNode, "IP", ""), serv.getString(sysNode, "USER", ""),
                        serv.getString(sysNode, "PASS", ""), hasAnalogStation);
                systems.add(system);
            }
        }

        if (orig == null) {
            DESStation[] stationsArray = new DESStation[allStations.size()];
            allStations.copyInto(stationsArray);
            DESSystem[] systemsArray = new DESSystem[systems.size()];
            systems.copyInto(systemsArray);
            orig = new DESConfig(stationsArray, systemsArray);
        }
        return orig;
    }

    public String getName() {
        // This default is used when no localized name is configured, for example "<Station3>".
        String defValue = "<Station" + j_ind + ">";
        return DESApplicationImpl.localizer
                .getLocalizedConfigProperty("DES" + i_ind + ".STATION" + j_ind
                        + ".NAME", "Default", new Object[] { new Integer(j_ind) }, defValue);
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getSIPAddress() {
        return sipAddress;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    public boolean hasBusyImage() {
        return hasBusyImage;
    }

    public boolean hasOpenDoor() {
        return openDoorCode != null && openDoorCode.length() > 0;
    }

    public boolean hasSwitchLight() {
        return switchLightCode != null && switchLightCode.length() > 0;
    }

    public boolean hasRequestElevator() {
        return hasRequestElevator;
    }

    /**
     * Only types 2 and 3 have a guard unit ID; for all other types this returns null.
     */
    public String getGuardUnitID() {
        String guardID = null;
        switch (type) {
        case WELCOMEM_STATION_TYPE:
            guardID = "200000001";
            break;

        case WELCOME8_STATION_TYPE:
            guardID = "300000001";
            break;
        }
        return guardID;
    }

    public boolean isGuardUnit() {
        boolean isGuardUnit = false;
        switch (type) {
        case WELCOMEM_STATION_TYPE:
            // The guard unit is recognized by the first character of the SIP address, which starts
            // with the station ID for these types.
            isGuardUnit = (sipAddress.charAt(0) == '2');
            break;

        case WELCOME8_STATION_TYPE:
            isGuardUnit = (sipAddress.charAt(0) == '3');
            break;
        }
        return isGuardUnit;
    }

    public boolean hasSOS() {
        return showSOS;
    }

    public boolean hasFullScreenOnRinging() {
        return hasFullScreenOnRinging;
    }

    public DESCamera[] getAdditionalCameras() {
        return cameras;
    }

    public int getCallTimeout() {
        return callTimeout;
    }

    /** Returns the actual monitoring time, depending on the type of the station (WelcomeM). */
    public int getMonitoringTimeout() {
        // Indoor Welcome M stations use the ringing timeout as their monitoring time.
        return isIndoorWelcomeM() ? ringingTimeout : monitoringTimeout;
    }

    public boolean isIndoorWelcomeM() {
        // Welcome M IDs beginning with '4' are treated as indoor stations, and those beginning
        // with '1' as outdoor stations.
        return type == WELCOMEM_STATION_TYPE && getID() != null
                && getID().length() > 0 && getID().charAt(0) == '4';
    }

    public boolean isOutdoorWelcomeM() {
        return type == WELCOMEM_STATION_TYPE && getID() != null
                && getID().length() > 0 && getID().charAt(0) == '1';
    }

    public int getRingingTimeout() {
        return ringingTimeout;
    }

    public int getWelcomeLevelButtonResetTimer() {
        return welcomeLevelButtonResetTimer;
    }

    public int getInitCodeTimeout() {
        return initCodeTimeout;
    }

    public String getInitCode() {
        return initCode;
    }

    public String getSwitchLightCode() {
        return switchLightCode;
    }

    public String getOpenDoorCode() {
        return openDoorCode;
    }

    public String getID() {
        return id;
    }

    public boolean doAutoConnect() {
        return doAutoConnect;
    }

    public boolean isAnalog() {
        return isAnalog;
    }

    public String getRingtone() {
        return ringTone;
    }

    public int getRingtoneReplay() {
        return ringToneReplay;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getStaticImage() {
        return staticImage;
    }

    public int getIncomingVideoMode() {
        return incomingVideoMode;
    }

    public String get2ndCameraId() {
        return secondCameraId;
    }
}
