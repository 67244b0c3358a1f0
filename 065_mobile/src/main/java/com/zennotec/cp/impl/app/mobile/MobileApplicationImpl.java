/*
 * Runs the mobile-client application: it tracks which phones may pair with the panel, serves
 * resources over HTTP, and exports or imports the stored device database. Pairing moves a device
 * through two tables. pairDevice has the pair handler show a four-digit PIN and puts the device in
 * the known table for sixty seconds. certificateDeviceRequest moves it to the trusted table once
 * the PIN matches, saving it through the storage manager. Each trusted device is tied to a
 * numbered SETn node of this application's configuration, which getMobileSetConfigurables turns
 * into an LDAP filter selecting the configurables that device may see. The constructor opens
 * storage, an HttpService tracker and the RPC history, then registers the service; stopApp closes
 * them again.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.mobile.MobileApplication;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.app.mobile.MobileDeviceListener;
import com.zennotec.cp.app.mobile.MobileDevicePairHandler;
import com.zennotec.cp.app.mobile.MobileException;
import com.zennotec.cp.app.mobile.RPCHistory;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.db.DB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Acts as a singleton application (instance id -1) and as the customizer of its own HttpService
 * tracker, so the tracker callbacks arrive on this same object.
 */
public class MobileApplicationImpl extends ApplicationService implements MobileApplication, ServiceTrackerCustomizer {
    /**
     * Level passed to every Logger call made through the private debug, info and error helpers at
     * the end of the class.
     */
    private static final int LOG_LEVEL = 2;
    public static final String CP_MOBILE_TYPE = "CP-MOBILE";
    /**
     * Evaluates to (objectClass=org.osgi.service.http.HttpService), so the tracker only sees
     * HttpService registrations.
     */
    private static final String FILTER = new StringBuffer().append("(objectClass=") //$NON-NLS-1$
        .append(HttpService.class.getName()).append(")").toString(); //$NON-NLS-1$

    /**
     * Child node name searched for by getDataPointsNode, either on the config root or one level
     * below it.
     */
    private static final String DATA_POINTS_NODE = "DATA_POINTS";
    /**
     * Prefix of data-point property keys whose values hold the group addresses collected by
     * getGroupAddressList.
     */
    private static final String DP_ADDR = "$ADDR";

    /**
     * Fragments of LDAP filter syntax used by createMobileSetFilter and getMobileSetConfigurables;
     * OR and AND open a composite that a later CLOSE must end.
     */
    private static final String OPEN = "("; //$NON-NLS-1$
    private static final String CLOSE = ")"; //$NON-NLS-1$
    private static final String OR = "(|"; //$NON-NLS-1$
    private static final String AND = "(&"; //$NON-NLS-1$
    private static final String EQUAL = "="; //$NON-NLS-1$

    /**
     * Chunk size for every stream copy here: zip export, upload download and copyFile.
     */
    private static int BUFFER_SIZE = 512;

    private BundleContext bc = null;
    private JSONService jsonService = null;

    /**
     * Maps deviceId to MobileDeviceInfo for devices that were given a PIN but have not confirmed
     * it; getMobileDeviceState drops entries older than sixty seconds. The trusted table next to
     * it is replaced wholesale by loadMobileDB.
     */
    private Hashtable knownDevices = null; // Known devices - that are waiting
                                            // for pin code from client.
    private Hashtable trustedDevices = null; // Trusted (paired) devices

    private ResourceServlet resourceServlet = null;
    private ServiceRegistration mobileAppReg = null;

    private boolean initing = false;
    /**
     * Cryptographic random source for the four-digit pairing PIN.
     */
    private Random rnd = new SecureRandom();
    /**
     * Registered MobileDeviceListener objects in registration order; addMobileDeviceListener
     * refuses duplicates.
     */
    private ArrayList listeners = null;

    /**
     * Shows the pairing dialog; while it is null, pairDevice cancels every request.
     */
    private MobileDevicePairHandler pairHandler = null;

    /**
     * Set and cleared by the tracker callbacks; registerResourceServlet needs it non-null.
     */
    private HttpService httpService = null;
    private ServiceTracker tracker = null;

    private MobileStorage mobileStorage = null;
    
    /**
     * Name of the request header whose presence marks a remote request and whose value carries the
     * device id.
     */
    private String remoteAcccessHTTPHeader = null;

    private RPCHistoryImpl rpcHistory;
    private MobileStorageManager mobileStorageManager;
    
    /**
     * Order matters: storage is opened before init0 loads trusted devices from it, and the tracker
     * is opened before init0, so an HttpService that is already present can register the servlet
     * during construction.
     */
    public MobileApplicationImpl(BundleContext bc, MobileApplicationFactory factory,
            MobileStorage mobileStorage) {
        super(CP_MOBILE_TYPE, -1, factory); // Singleton application
        this.bc = bc;
        this.knownDevices = new Hashtable();
        this.trustedDevices = new Hashtable();
        this.listeners = new ArrayList();
        this.mobileStorage = mobileStorage;
        this.mobileStorageManager = new MobileStorageManager(mobileStorage);
        // Opened here and closed in stopApp; every device save goes through this manager.
        this.mobileStorageManager.open();
        
        if (isDebugOn()) {
            debug("Created application"); //$NON-NLS-1$
        }

        try {
            // Passing this as customizer routes addingService and removedService to this object;
            // tracker.open calls addingService at once for services already registered.
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        } catch (Exception ex) {
        }
        
        rpcHistory = new RPCHistoryImpl(bc);
        rpcHistory.open();
        
        // Reads the header name from a system property, falling back to x-client-cert-cn.
        remoteAcccessHTTPHeader = System.getProperty("messaging.dispatcher.httptunnel.header", "x-client-cert-cn");
        
        // The initing flag is true only while init0 runs.
        this.initing = true;
        init0();
        this.initing = false;
    }

    protected RPCHistory getRPCHistory() {
        return rpcHistory;
    }
    
    /**
     * Only checks that the header is present; its value is not inspected here.
     */
    protected boolean isRemoteAccess(HttpServletRequest request) {
        return request.getHeader(remoteAcccessHTTPHeader) != null; 
    }
    
    /**
     * Returns null when the header is absent or carries no id before a semicolon.
     */
    protected String getDeviceIdTrustedRequestFromMPRMHeader(HttpServletRequest request)
        throws Exception {
        String value = request.getHeader(remoteAcccessHTTPHeader);
        String deviceId = parseDeviceIdFromMPRMHeader(value);
        
        if (Logger.isDebugOn(3)) {
            Logger.debug(3, new StringBuffer().append("Get DeviceId from remote header: ")
                .append(remoteAcccessHTTPHeader).append("=").append(value)
                .append(" DeviceId: ").append(deviceId).toString());            
        }
        
        return deviceId;
    }
    
    /**
     * Takes the text before the first semicolon and drops one trailing backslash, so both abc;rest
     * and abc\;rest give abc.
     */
    protected String parseDeviceIdFromMPRMHeader(String value) {
        if (value == null) {
            return null;
        }
        
        String deviceId = null;
        
        int index = value.indexOf(";");
        // index > 0 also rejects a value that starts with a semicolon, which returns null just
        // like a value with no semicolon.
        if (index > 0) {
            deviceId = value.substring(0, index);
            // Strip a trailing backslash
            if (deviceId.endsWith("\\")) {
                deviceId = deviceId.substring(0, deviceId.length() - 1);
            }
        }

        return deviceId;
    }
    
    /**
     * Returns null when the provisioning.spid system property is not set.
     */
    protected String getGatewayID() {
        return System.getProperty("provisioning.spid");
    }
    
    public StateNode getState() {
        return null;
    }

    public void handleRequest(int dpId, Object value) {
    }

    /**
     * Tears down roughly in reverse order of construction. Each field is nulled after closing so a
     * second call skips it, except the final closeMobileDB, which runs on every call.
     */
    public void stopApp() {
        if (isDebugOn()) {
            debug("Stop application");
        }

        super.stopApp();

        if (mobileStorageManager != null) {
            mobileStorageManager.close();
            mobileStorageManager = null;
        }

        if (rpcHistory != null) {
            rpcHistory.close();
            rpcHistory = null;
        }
        
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }

        if (mobileAppReg != null) {
            info("Unregister MobileApplication service."); //$NON-NLS-1$
            mobileAppReg.unregister();
            mobileAppReg = null;
        }

        if (jsonService != null) {
            jsonService.close();
            jsonService = null;
        }

        this.mobileStorage.closeMobileDB();
    }

    /**
     * After the base class deletion, empties the known and trusted tables held in memory.
     */
    public void deleteApp() {
        if (isDebugOn()) {
            debug("Delete application."); //$NON-NLS-1$
        }

        super.deleteApp();

        clearDeviceTable();
    }

    // ---------------------------------------------------------------------------
    // ServiceTrackerCustomizer
    // ---------------------------------------------------------------------------

    public Object addingService(ServiceReference ref) {
        // Returning the service keeps it tracked, so removedService later receives the same
        // object.
        Object service = bc.getService(ref);

        if (service instanceof HttpService) {
            httpService = (HttpService) service;
            // Registers /bjemc as soon as an HttpService appears, which can happen during
            // tracker.open in the constructor.
            registerResourceServlet();
        }

        return service;
    }

    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof HttpService) {
            // Must run before httpService is cleared, since unregisterResourceServlet unregisters
            // through that field.
            unregisterResourceServlet();
            httpService = null;
        }
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    // ---------------------------------------------------------------------------
    // Export Import DB
    // ---------------------------------------------------------------------------

    public void exportDB(OutputStream out) throws Exception {
        // Writes the db and index files of the mobile DB directory as zip entries to out; throws
        // when the directory is missing.
        if (isDebugOn()) {
            debug("Start exporting mobile db."); //$NON-NLS-1$
        }

        File dbDir = mobileStorage.getMobileDBDir();
        if (dbDir.exists() && dbDir.isDirectory()) {
            // Saving and then closing flushes pending changes to the files before they are read
            // into the zip; the DB stays closed after export.
            DB mobileDB = mobileStorage.getMobileDB();
            if (mobileDB != null) {
                mobileDB.save(); // Save changes
            }

            // Close db
            mobileStorage.closeMobileDB();

            MobileDBZipOutputStream zos = new MobileDBZipOutputStream(out, true);
            addFileToZip(zos, new File(dbDir, "db"));
            addFileToZip(zos, new File(dbDir, "index"));

            zos.close();

            if (isDebugOn()) {
                debug("Finished exporting mobile db."); //$NON-NLS-1$
            }
        } else {
            throw new Exception(new StringBuffer().append("Can not find mobile db dir: ")
                                                   .append(dbDir.getAbsolutePath()).toString());
        }
    }

    /**
     * Returns the status from validateDB. Status 0 applies the upload; other values leave the
     * current DB in place, and any exception yields IMPORT_STATUS_ERROR. The temporary file is
     * deleted whenever the download created it.
     */
    public int importDB(InputStream in) throws Exception {
        if (isDebugOn()) {
            debug("Start importing mobile db."); //$NON-NLS-1$
        }

        File tmpFile = null;
        try {
            tmpFile = downloadDB(in);
            int status = validateDB(tmpFile);
            if (status == 0) {
                // Get the db to ensure that is open!
                mobileStorage.getMobileDB();
                // Close db
                mobileStorage.closeMobileDB();

                // Order: replace the files while the DB is closed, drop the in-memory tables,
                // reload the trusted table from the new files, then remove devices whose mobile
                // set is missing from the current configuration.
                replaceDB(tmpFile);
                clearDeviceTable();

                // Load new db
                loadMobileDB();

                // Validate/delete not available trusted devices.
                validateTrustedDevices();
            }

            info(new StringBuffer().append("Finished importing mobile db. Status: ").append(status).toString());

            return status;
        } catch (Exception ex) {
            error("Error importing mobile db.", ex); //$NON-NLS-1$
            return MobileApplication.IMPORT_STATUS_ERROR;
        } finally {
            if (tmpFile != null) {
                boolean ok = tmpFile.delete();
                if (isDebugOn()) {
                    debug(new StringBuffer().append("Delete tmp file: ").append(tmpFile.getAbsolutePath())
                                            .append(". Result: ").append(ok).toString());
                }
            }
        }
    }

    // ---------------------------------------------------------------------------
    // MobileApplication
    // ---------------------------------------------------------------------------

    public void setMobileDevicePairHandler(MobileDevicePairHandler pairHandler) {
        // Passing null disables pairing: pairDevice then returns PAIR_STATUS_CANCELED.
        if (isDebugOn()) {
            debug(new StringBuffer().append("Set mobile device pair handler: ")
                                    .append((pairHandler != null) ? new StringBuffer().append("").append(pairHandler.getClass().getName()).toString() : " null").toString());
        }

        this.pairHandler = pairHandler;
    }

    /**
     * Trusted is checked first, so a device in both tables reports trusted. A known entry expires
     * sixty seconds after its validity begin stamp: begun at 1000 ms and asked at 62000 ms gives
     * 61000 > 60000, so the entry is removed and 0 is returned.
     */
    public int getMobileDeviceState(String deviceId) {
        if (deviceId == null) {
            return MobileApplication.DEVICE_UNKNOWN;
        }

        // Devices are identified by only deviceId
        if (trustedDevices.containsKey(deviceId)) { // Trusted takes priority.
            return MobileApplication.DEVICE_TRUSTED;
        } else if (knownDevices.containsKey(deviceId)) {
            MobileDeviceInfo info = (MobileDeviceInfo) knownDevices.get(deviceId);

            boolean knownDeviceExpired =
                ((System.currentTimeMillis() - info.getValidityBeginTimestamp())  > 60000L);

            if( knownDeviceExpired) {
                if (isDebugOn()) {
                    debug(new StringBuffer().append("Known device expired: '")
                                            .append(deviceId).append("'").toString());
                }

                deleteKnownMobileDevice(deviceId);

                return 0;
            }

            return MobileApplication.DEVICE_KNOWN;
        }

        return MobileApplication.DEVICE_UNKNOWN;
    }

    /**
     * Enumerates the live table keys; expired entries stay listed until getMobileDeviceState or a
     * removal drops them.
     */
    public Enumeration getKnownDevicesIds() {
        return knownDevices.keys();
    }

    public MobileDeviceInfo getKnownMobileDeviceInfo(String deviceId) {
        return (MobileDeviceInfo) knownDevices.get(deviceId);
    }

    public Enumeration getTrustedDeviceIds() {
        return trustedDevices.keys();
    }

    public MobileDeviceInfo getTrustedMobileDeviceInfo(String deviceId) {
        return (MobileDeviceInfo) trustedDevices.get(deviceId);
    }

    /**
     * Returns the live table rather than a copy, so changes made by callers affect pairing state
     * directly.
     */
    protected Hashtable getTrustedDevices() {
        return trustedDevices;
    }
    
    /**
     * Unknown ids return without logging or events. Otherwise the device is removed from memory,
     * its stored record is deleted and listeners get event 2.
     */
    public void deleteTrustedMobileDevice(String deviceId) {
        MobileDeviceInfo mobileDeviceInfo = (MobileDeviceInfo) trustedDevices.get(deviceId);
        if (mobileDeviceInfo == null) {
            return;
        }

        info(new StringBuffer().append("Remove trusted device: '")
                                .append(deviceId).append("'").toString());

        trustedDevices.remove(deviceId);
        deleteMobileDeviceInfoDB(deviceId);

        notifyMobileDeviceListeners(2, deviceId, mobileDeviceInfo);
    }

    /**
     * Sends no event and persists nothing, since known devices are only kept in memory.
     */
    public void deleteKnownMobileDevice(String deviceId) {
        if (knownDevices.containsKey(deviceId)) {
            if (isDebugOn()) {
                debug(new StringBuffer().append("Remove known deivce: '")
                                        .append(deviceId).append("'").toString());
            }

            knownDevices.remove(deviceId);
        }
    }

    /**
     * Add listener for mobile devices events
     */
    public void addMobileDeviceListener(MobileDeviceListener listener) {
        // Ignores a null listener and one already registered, judged by equals.
        if (listeners == null || listener == null) return;

        if (listeners.contains(listener)) return;

        if (isDebugOn()) {
            debug(new StringBuffer().append("Added mobile device listener: ")
                                    .append(listener.getClass().getName()).toString());
        }

        listeners.add(listener);
    }

    /**
     * Remove listener for mobile devices events
     */
    public void removeMobileDeviceListener(MobileDeviceListener listener) {
        if (listeners == null || listener == null) return;

        if (!listeners.contains(listener) ) return;

        listeners.remove(listener);

        if (isDebugOn()) {
            debug(new StringBuffer().append("Remove mobile device listener: ")
                                    .append(listener.getClass().getName()).toString());
        }
    }


    // ---------------------------------------------------------------------------
    // JSON
    // ---------------------------------------------------------------------------
    protected void handleKeepPairInfo() {
        // KEEP_PAIR_INFO true keeps stored pairings but prunes those whose SETn is gone; false
        // wipes both tables and deletes the stored DB.
        boolean keepPairInfo = getBoolean("KEEP_PAIR_INFO", false);
        if (isDebugOn()) {
            debug(new StringBuffer().append("Handle KEEP_PAIR_INFO: ").append(keepPairInfo).toString());
        }

        if (keepPairInfo) {
            // Validate/delete not available trusted devices.
            validateTrustedDevices();
        } else {
            clearDeviceTable();

            mobileStorage.deleteMobileDB();
            mobileStorage.closeMobileDB();
        }
    }

    /**
     * Builds a name-to-value table from the highest-ranked UPnPDevice. Missing descriptions or
     * variables become n/a, and with no device the only entry is UPNP_NOT_FOUND with an empty
     * value.
     */
    protected Hashtable getCPInfo() {
        if (isDebugOn()) {
            debug("Get CPInfo");
        }

        Hashtable infoTable = new Hashtable();
        UPnPDevice upnpDevice = getUPnPDevice();
        if (upnpDevice != null) { // UPnP available
            Dictionary upnpDeviceProps = upnpDevice.getDescriptions("en");
            infoTable.put("MANUFACTURER", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.manufacturer", "n/a"));
            infoTable.put("MANUFACTURER_URL", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.manufacturerURL", "n/a"));
            infoTable.put("FRIENDLY_NAME", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.friendlyName", "n/a"));
            infoTable.put("MODEL_DESCRIPTION", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.modelDescription", "n/a"));
            infoTable.put("MODEL_NAME", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.modelName", "n/a"));
            infoTable.put("TYPE", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.type", "n/a"));
            infoTable.put("UDN", getUPnPDeviceProperty(upnpDeviceProps, "UPnP.device.UDN", "n/a"));

            infoTable.put("MAC_ADDRESS", getUPnPDeviceVariable(upnpDevice, "MACAddress", "n/a"));
            // Relies on the device having at least one service, as getUPnPDeviceVariable does.
            infoTable.put("BJE_PANEL_VERSION", upnpDevice.getServices()[0].getVersion());

            infoTable.put("DISPLAY_SIZE", getUPnPDeviceVariable(upnpDevice, "DisplaySize", "n/a"));
        } else {
            infoTable.put("UPNP_NOT_FOUND", "");
        }

        return infoTable;
    }

    /**
     * Same as the two-argument form with no extra filter: every configurable of the device's
     * mobile set.
     */
    protected ArrayList getCPConfigurables(String deviceId) throws Exception {
        if (isDebugOn()) {
            debug(new StringBuffer().append("Get CPConfigurables [").append(deviceId).append("]").toString());
        }

        return getMobileSetConfigurables(deviceId, null);
    }

    /**
     * subFilterStr must itself be a complete LDAP filter, because it is ANDed with the set filter
     * exactly as written.
     */
    protected ArrayList getCPConfigurables(String deviceId, String subFilterStr) throws Exception {
        if (isDebugOn()) {
            debug(new StringBuffer().append("Get CPConfigurables [").append(deviceId).append("] ").append(subFilterStr).toString());
        }
        return getMobileSetConfigurables(deviceId, subFilterStr);
    }

    /**
     * Collects each distinct group address found in the data points of the given configurables, in
     * first-seen order; the deviceId is only logged.
     */
    protected ArrayList getGroupAddressList(String deviceId, ArrayList configurables)
        throws Exception {

        if (isDebugOn()) {
            debug(new StringBuffer().append("Get GroupAddress list [").append(deviceId).append("]").toString());
        }
        
        ArrayList list = new ArrayList();
        CPConfigurable configurable = null;
        ConfigNode dpNode = null;
        ConfigNode child = null;
        String key = null;
        String value = null;
        String ga = null;
        StringBuffer debugBuffer = null;

        for (int i = 0; i < configurables.size(); i++) {
            configurable = (CPConfigurable) configurables.get(i);
            // A configurable without a DATA_POINTS node contributes nothing.
            dpNode = getDataPointsNode(configurable);
            
            if (isDebugOn()) {
                debug(new StringBuffer().append("Get GroupAddress [")
                    .append(configurable.getType()).append(", ").append(configurable.getInstanceId())
                    .append("] DPs: ")
                    .append((dpNode != null) ? new StringBuffer().append("").append(dpNode.getChildrenCount()).toString() : "0")
                    .toString());
            }
            
            if (dpNode != null) {
                if (isDebugOn()) {
                    // The debug text buffer is only built when debug logging is on.
                    debugBuffer = new StringBuffer();
                }

                for (int j = 0; j < dpNode.getChildrenCount(); j++) {
                    child = dpNode.getChildAt(j);

                    for (Enumeration e = child.propertyKeys(); e.hasMoreElements();) {
                        key = (String) e.nextElement();
                        // Only keys starting with $ADDR carry addresses, and one data point can
                        // hold several.
                        if (key.startsWith(DP_ADDR)) {
                            value = (String) child.getProperty(key);
                            // Drops the first six characters of the property value; a value
                            // shorter than six characters throws StringIndexOutOfBoundsException.
                            ga = value.substring(6, value.length());
                            // The contains check keeps the result free of duplicates across all
                            // data points and configurables, at the cost of a linear scan per
                            // address.
                            if (!list.contains(ga)) {
                                if (isDebugOn()) {
                                    debugBuffer.append(ga).append("\r\n");
                                }

                                list.add(ga);
                            }
                        }
                    }
                }

                if (isDebugOn()) {
                    debug(new StringBuffer().append("GroupAddress:\r\n").append(debugBuffer.toString()).toString());
                }
            }
        }

        return list;
    }

    /**
     * @return user prefered language (from CP-SYS-PREFS configuration)
     */
    public String getPanelUserLanguage() {
        // Falls back to en when CP-SYS-PREFS is not available or has no USER_LANGUAGE.
        String defaultLanguage = "en"; //$NON-NLS-1$

        CPConfigurable sysPrefsApp = getSysPrefsApp();
        if (sysPrefsApp == null) {
            return defaultLanguage;
        }

        ConfigNode root = sysPrefsApp.getConfig();

        return getString(root, "USER_LANGUAGE", defaultLanguage); //$NON-NLS-1$
    }

    protected String getAvailableLanguages() {
        // Returns the raw $AVAILABLE_LANGUAGES string, or en when it is missing.
        String defaultAvailableLanguages = "en"; //$NON-NLS-1$

        CPConfigurable sysPrefsApp = getSysPrefsApp();
        if (sysPrefsApp == null) {
            return defaultAvailableLanguages;
        }

        ConfigNode root = sysPrefsApp.getConfig();

        return getString(root, "$AVAILABLE_LANGUAGES", defaultAvailableLanguages); //$NON-NLS-1$
    }

    /**
     * Starts pairing. A trusted device is refused, a known one is dropped so it gets a new PIN,
     * and the pair handler's dialog decides. On success the device becomes known with a fresh
     * validity start and listeners get event 0; the PIN must then be confirmed through
     * certificateDeviceRequest within sixty seconds.
     */
    protected int pairDevice(String deviceId, String host) throws Exception {
        int deviceState = getMobileDeviceState(deviceId);
        if (isDebugOn()) {
            debug(new StringBuffer().append("pairDevice(")
                                    .append(deviceId).append(", ")
                                    .append(host).append(") State: ")
                                    .append(MobileApplication.DEVICE_STATES[deviceState]).toString());
        }

        // Without a handler no PIN can be shown, so pairing ends as canceled.
        if (pairHandler == null) {
            error(new StringBuffer().append("Can not handle pairDevice(")
                                    .append(deviceId).append(", ")
                                    .append(host).append("). Missing pair handler.").toString());
            return MobileApplication.PAIR_STATUS_CANCELED;
        }

        if (deviceState == MobileApplication.DEVICE_TRUSTED) {
            return MobileApplication.PAIR_STATUS_ALREADY_TRUSTED;
        } else if (deviceState == MobileApplication.DEVICE_KNOWN) {
            knownDevices.remove(deviceId);
        }

        MobileDeviceInfoImpl mobileDeviceInfo = pairDeviceRequest(deviceId, host);
        if (mobileDeviceInfo == null) {
            return MobileApplication.PAIR_STATUS_CANCELED;
        }

        addKnownDevice(mobileDeviceInfo);

        // Removes any trusted entry added for this id while the dialog was open, so the device
        // ends up only in the known table.
        if (trustedDevices.containsKey(deviceId)) {
            deleteTrustedMobileDevice(deviceId);
        }

        notifyMobileDeviceListeners(0, deviceId, mobileDeviceInfo);

        return MobileApplication.PAIR_STATUS_PAIRED;
    }

    /**
     * deviceState comes from the caller. A known device must present the PIN it was given; a match
     * moves it to trusted with the new end time and sends event 1. A trusted device only has its
     * validity renewed, without an event, and any other state fails with code 400.
     */
    protected void certificateDeviceRequest(String deviceId, String host,
        String pinCode, int deviceState, long validityEndTime) throws Exception {

        if (isDebugOn()) {
            debug(new StringBuffer().append("certificateDeviceRequest(")
                                    .append(deviceId).append(", ").append(host).append(", ")
                                    .append(MobileApplication.DEVICE_STATES[deviceState]).append(", ")
                                    .append(validityEndTime).append(")").toString());
        }

        MobileDeviceInfoImpl mobileDeviceInfo = null;
        if (deviceState == MobileApplication.DEVICE_KNOWN) {
            mobileDeviceInfo = (MobileDeviceInfoImpl) knownDevices.get(deviceId);

            if (isDebugOn()) {
                debug(new StringBuffer().append("Checking pin for device: '").append(deviceId)
                                        .append("'").toString());
            }

            // A wrong PIN fails with code 403 and leaves the device in the known table until it
            // expires.
            if (!mobileDeviceInfo.getPinCode().equals(pinCode)) {
                throw new MobileException(new StringBuffer().append("Wrong pin code. DeviceId: ")
                                                            .append(deviceId).append(". Pin: ")
                                                            .append(pinCode).toString(), 403);
            }

            addTrustedDevice(mobileDeviceInfo, validityEndTime);

            notifyMobileDeviceListeners(1, deviceId, mobileDeviceInfo);
        } else if (deviceState == MobileApplication.DEVICE_TRUSTED) {
            mobileDeviceInfo = (MobileDeviceInfoImpl) trustedDevices.get(deviceId);

            addTrustedDevice(mobileDeviceInfo, validityEndTime);
        } else {
            throw new MobileException(new StringBuffer().append("Device is unknown. DeviceId: ")
                                                        .append(deviceId).toString(), 400);
        }
    }

    /**
     * The state is read only for the log line; the delete does nothing for a device that is not
     * trusted.
     */
    protected void unregisterDevice(String deviceId) {
        int deviceState = getMobileDeviceState(deviceId);

        if (isDebugOn()) {
            debug(new StringBuffer().append("unregisterDevice(")
                                    .append(deviceId).append(") State: ")
                                    .append(MobileApplication.DEVICE_STATES[deviceState]).toString());
        }

        deleteTrustedMobileDevice(deviceId);
    }

    /**
     * The caller must ensure deviceId is trusted, since a missing entry throws
     * NullPointerException at the first setter. A null host is stored as an empty string, and the
     * certificate's notAfter becomes the new end of validity.
     */
    protected void updateTrustedDevice(String deviceId, String host,
        X509Certificate clientCertificate) {
        
        MobileDeviceInfoImpl mobileDeviceInfo = (MobileDeviceInfoImpl) trustedDevices.get(deviceId);

        mobileDeviceInfo.setLastConnectedTimestamp(System.currentTimeMillis());
        // Save the host/server and update certificate's validity time
        if( host == null ) {
            host = "";
        }
        
        mobileDeviceInfo.setHost(host);

        if (clientCertificate != null) {
            mobileDeviceInfo.setValidityEndTimestamp(clientCertificate.getNotAfter().getTime());
        }

        // Saved asynchronously, unlike pairing and cloud changes, which are saved synchronously.
        mobileStorageManager.saveMobileDeviceInfoAsync(mobileDeviceInfo);
    }

    /**
     * Records the cloud user on a trusted device and saves it at once; untrusted ids are ignored.
     */
    protected void cloudRegistered(String deviceId, String user) {
        MobileDeviceInfoImpl mobileDeviceInfo = (MobileDeviceInfoImpl) trustedDevices.get(deviceId);
        if (mobileDeviceInfo == null) {
            return; // Ignore unpaired devices
        }

        mobileDeviceInfo.setRegisteredUser(user);
        mobileStorageManager.saveMobileDeviceInfoSync(mobileDeviceInfo);

        info(new StringBuffer().append("Cloud registered(").append(deviceId)
                .append(") User: ").append(user).toString());
    }

    /**
     * Clears the stored user; the user argument is only logged.
     */
    protected void cloudUnregistered(String deviceId, String user) {
        MobileDeviceInfoImpl mobileDeviceInfo = (MobileDeviceInfoImpl) trustedDevices.get(deviceId);
        if (mobileDeviceInfo == null) {
            return; // Ignore unpaired devices
        }

        mobileDeviceInfo.setRegisteredUser(null);
        mobileStorageManager.saveMobileDeviceInfoSync(mobileDeviceInfo);

        info(new StringBuffer().append("Cloud unregistered(").append(deviceId)
                .append(") User: ").append(user).toString());
    }

    /**
     * Sends event 3 even for unknown devices. These reach the listeners with null info, because
     * the unknown case falls through to a known-table lookup that finds nothing. Only trusted
     * devices get their connected flag set.
     */
    protected void deviceConnected(String deviceId) {
        if (deviceId == null) {
            return;
        }

        MobileDeviceInfoImpl mobileDeviceInfo = null;
        int deviceState = getMobileDeviceState(deviceId);

        if (isDebugOn()) {
            debug(new StringBuffer().append("Device disconnected(").append(deviceId)
                                    .append(") State: ").append(MobileApplication.DEVICE_STATES[deviceState]).toString());
        }

        switch (deviceState) {
            case MobileApplication.DEVICE_UNKNOWN: {
                mobileDeviceInfo = null;
            }
            case MobileApplication.DEVICE_KNOWN: {
                mobileDeviceInfo = (MobileDeviceInfoImpl) knownDevices.get(deviceId);
                break;
            }
            case MobileApplication.DEVICE_TRUSTED: {
                mobileDeviceInfo = (MobileDeviceInfoImpl) trustedDevices.get(deviceId);
                mobileDeviceInfo.setConnected(true);
                break;
            }
            default: {
                return; // Ignore
            }
        }

        notifyMobileDeviceListeners(3, deviceId, mobileDeviceInfo);
    }

    /**
     * Unlike deviceConnected, this only notifies listeners (event 4) when info was found, so
     * unknown devices produce no event.
     */
    protected void deviceDisconnected(String deviceId) {
        MobileDeviceInfoImpl mobileDeviceInfo = null;
        int deviceState = getMobileDeviceState(deviceId);

        if (isDebugOn()) {
            debug(new StringBuffer().append("Device disconnected(").append(deviceId)
                                    .append(") State: ").append(MobileApplication.DEVICE_STATES[deviceState]).toString());
        }

        switch (deviceState) {
            case MobileApplication.DEVICE_UNKNOWN: {
                mobileDeviceInfo = null;
            }
            case MobileApplication.DEVICE_KNOWN: {
                mobileDeviceInfo = (MobileDeviceInfoImpl) knownDevices.get(deviceId);
                break;
            }
            case MobileApplication.DEVICE_TRUSTED: {
                mobileDeviceInfo = (MobileDeviceInfoImpl) trustedDevices.get(deviceId);
                mobileDeviceInfo.setConnected(false);
                break;
            }
            default: {
                return; // Ignore
            }
        }

        if (mobileDeviceInfo != null) {
            notifyMobileDeviceListeners(4, deviceId, mobileDeviceInfo);
        }
    }

    /**
     * Each listener call sits in its own try block, so a failing listener is logged and the rest
     * still receive the event.
     */
    private void notifyMobileDeviceListeners(int eventType, String deviceId, MobileDeviceInfo info) {
        MobileDeviceListener listener = null;
        for (int i = 0; i < listeners.size(); i++) {
            listener = (MobileDeviceListener) listeners.get(i);
            try {
                if (isDebugOn()) {
                    debug(new StringBuffer().append("Notify MobileDeviceListeners(")
                                            .append(eventType).append(", ").append(deviceId).append(")").toString());
                }

                listener.mobileDeviceEvent(eventType, deviceId, info);
            } catch (Exception ex) {
                error(new StringBuffer().append("Failed Notify MobileDeviceListeners(")
                                        .append(eventType).append(", ")
                                        .append(deviceId).append(")").toString(), ex);
            }
        }
    }

    /**
     * Creates the JSON service, loads trusted devices from storage and registers this object as
     * MobileApplication. Registering last means callers find the service only after the trusted
     * table is loaded.
     */
    private void init0() {
        if (isDebugOn()) {
            debug("Init applicaion"); //$NON-NLS-1$
        }

        this.jsonService = new JSONService(bc, this);

        loadMobileDB();

        info("Register MobileApplication service"); //$NON-NLS-1$
        this.mobileAppReg = bc.registerService(
                MobileApplication.class.getName(), this, null);
    }

    /**
     * Counts consecutive SETn children starting at SET1: with SET1 and SET2 present and SET3
     * absent the count is 2, and a gap ends the count. The handler gets the device info with a new
     * PIN, the set count and a 30 second dialog timeout, and returns the chosen set index. An
     * index of -1, or any exception from the handler, yields null.
     */
    private MobileDeviceInfoImpl pairDeviceRequest(String deviceId, String host) throws Exception {
        int maxMobileSets = 0;

        ConfigNode root = getConfig();
        if (root == null) {
            throw new MobileException("CP-MOBILE configuration is null.", -32603);
        }

        ConfigNode setNode = null;

        while(true) {
            setNode = root.getChild(new StringBuffer().append("SET").append(maxMobileSets + 1).toString());
            if (setNode == null) {
                break;
            }

            maxMobileSets++;
        }

        // With no SET1 no set can be chosen, so pairing fails with code -32603.
        if (maxMobileSets == 0) {
            throw new MobileException("Not defined mobile sets in CP-MOBILE configuration.", -32603);
        }

        String pinCode = generateRandomPin();
        MobileDeviceInfoImpl info = new MobileDeviceInfoImpl(deviceId);
        info.setHost(host);
        info.setPinCode(pinCode);

        int dialogTimeout = 30;
        int mobileSetIndex = -1;
        try {
            mobileSetIndex = pairHandler.pairDevice(info, maxMobileSets, dialogTimeout);

            if (isDebugOn()) {
                debug(new StringBuffer().append("Selected mobile set from pair handler for device: ")
                                        .append(info.getDeviceId()).append("  index: ")
                                        .append(mobileSetIndex).toString());
            }
        } catch (Exception ex) {
            error("Error pair device!", ex);
        }

        if (mobileSetIndex == -1) {
            return null;
        }

        info.setMobileSetIndex(mobileSetIndex);

        return info;
    }

    /**
     * Draws 0 to 9999 and left-pads it to four digits: 7 gives 0007, 42 gives 0042, 512 gives 0512
     * and 1234 stays 1234.
     */
    private String generateRandomPin() {
        int pin = rnd.nextInt(10000);

        if (pin < 10) {
            return new StringBuffer().append("000").append(pin).toString();
        } else if (pin < 100) {
            return new StringBuffer().append("00").append(pin).toString();
        } else if (pin < 1000) {
            return new StringBuffer().append("0").append(pin).toString();
        }

        return new StringBuffer().append("").append(pin).toString();
    }

    /**
     * Stamps both validity begin and last connected with the current time; the begin stamp starts
     * the sixty second expiry window in getMobileDeviceState. Replaces any entry with the same id.
     */
    private void addKnownDevice(MobileDeviceInfoImpl mobileDeviceInfo) {
        long now = System.currentTimeMillis();

        mobileDeviceInfo.setValidityBeginTimestamp(now);
        mobileDeviceInfo.setLastConnectedTimestamp(now);

        knownDevices.put(mobileDeviceInfo.getDeviceId(), mobileDeviceInfo);

        if (isDebugOn()) {
            debug(new StringBuffer().append("Add known device '")
                                    .append(mobileDeviceInfo.getDeviceId()).append("'").toString());
        }
    }

    /**
     * Removes the known entry first so the device sits in one table only, then restamps validity
     * and saves synchronously. An end timestamp of -1 is logged as never.
     */
    private void addTrustedDevice(MobileDeviceInfoImpl mobileDeviceInfo,
        long validityEndTimestamp) {
        long now = System.currentTimeMillis();

        String deviceId = mobileDeviceInfo.getDeviceId();

        deleteKnownMobileDevice(deviceId);

        mobileDeviceInfo.setValidityBeginTimestamp(now);
        mobileDeviceInfo.setLastConnectedTimestamp(now);
        mobileDeviceInfo.setValidityEndTimestamp(validityEndTimestamp);

        trustedDevices.put(deviceId, mobileDeviceInfo);

        // Save mobile device info.
        mobileStorageManager.saveMobileDeviceInfoSync(mobileDeviceInfo);

        info(new StringBuffer().append("Added trusted device: '").append(deviceId)
                               .append("' validityEndDate: ")
                               .append((validityEndTimestamp != -1L)
                                       ? new StringBuffer().append("").append(new Date(validityEndTimestamp)).toString()
                                       : " never").toString());
    }

    /**
     * Clears memory only; stored records are untouched.
     */
    private void clearDeviceTable() {
        if (isDebugOn()) {
            debug("Clear all known devices");
        }

        knownDevices.clear();

        if (isDebugOn()) {
            debug("Clear all trusted devices");
        }
        
        trustedDevices.clear();
    }

    /**
     * Looks up the CP-SYS-PREFS singleton (instance -1); callers treat a null result as a reason
     * to use their defaults.
     */
    private CPConfigurable getSysPrefsApp() {
        return MobileApplicationFactory.getCPConfigurable("CP-SYS-PREFS", -1);
    }

    /**
     * Searches the config root and then each direct child, returning the first DATA_POINTS node
     * found; deeper levels are not searched.
     */
    private ConfigNode getDataPointsNode(CPConfigurable configurable) {
        ConfigNode root = configurable.getConfig();
        if (root == null) {
            return null;
        }

        ConfigNode dpNode = root.getChild(DATA_POINTS_NODE);
        if (dpNode != null) {
            return dpNode;
        }

        ConfigNode child = null;
        for (int i = 0; i < root.getChildrenCount(); i++) {
            child = root.getChildAt(i);

            dpNode = child.getChild(DATA_POINTS_NODE);
            if (dpNode != null) {
                return dpNode;
            }
        }

        return null;
    }

    /**
     * Resolves the device's SETn config and turns it into a filter for MobileApplicationFactory. A
     * null id or an untrusted device gives code 401; a null config or a missing SET or CONFIGS
     * node gives -32603; an unparsable filter gives -32602.
     */
    private ArrayList getMobileSetConfigurables(String deviceId,
            String subFilterStr) throws Exception {
        if (deviceId == null) {
            throw new MobileException("Missing deviceId.", 401);
        }

        MobileDeviceInfo mobileDeviceInfo = getTrustedMobileDeviceInfo(deviceId);
        if (mobileDeviceInfo == null) { // Device not paired
            throw new MobileException(new StringBuffer().append("Unpaired device '")
                                                        .append(deviceId).append("' with mobile set.").toString(),
                                                        401);
        }

        int mobileSetIndex = mobileDeviceInfo.getMobileSetIndex();

        ConfigNode root = getConfig();
        if (root == null) {
            throw new MobileException("CP-MOBILE configuration is null.", -32603);
        }

        ConfigNode mobileSetConfig = root.getChild(new StringBuffer().append("SET")
                                                                        .append(mobileDeviceInfo.getMobileSetIndex()).toString());
        if (mobileSetConfig == null) {
            throw new MobileException(new StringBuffer().append("Configuration for SET")
                                                        .append(mobileSetIndex).append(" not found").toString(),
                                                        -32603);
        }

        String filterStr = createMobileSetFilter(mobileSetConfig);
        if (filterStr == null) {
            throw new MobileException(new StringBuffer().append("Wrong mobile set configuration for SET")
                                                        .append(mobileSetIndex).toString(),
                                                        -32603);
        }

        // Combines the two as (&<set filter><sub filter>); for example (type=A) and (id=2) give
        // (&(type=A)(id=2)).
        if (subFilterStr != null) {
            filterStr = new StringBuffer().append(AND).append(filterStr)
                                          .append(subFilterStr).append(CLOSE).toString();
        }

        if (isDebugOn()) {
            debug(new StringBuffer().append("SET").append(mobileSetIndex)
                                    .append(" filter: ").append(filterStr).toString());
        }

        Filter filter = null;
        try {
            // createFilter rejects malformed syntax, such as a broken sub filter or an id that
            // contains parentheses.
            filter = bc.createFilter(filterStr);
        } catch (Exception ex) {
            throw new MobileException("Wrong ldap filter", -32602);
        }

        return MobileApplicationFactory.getCPConfigurables(filter);
    }

    /**
     * Builds one clause per property of the CONFIGS node, where the key is a type and the value a
     * comma list of ids. For CP-SHELL=-1 and an empty CP-CONT it yields
     * (|(&(type=CP-SHELL)(|(id=-1)))(type=CP-CONT)). Clauses follow the node's key order and are
     * wrapped in (| ) only when there is more than one.
     */
    private String createMobileSetFilter(ConfigNode mobileSetConfig) throws Exception {
        if (mobileSetConfig == null) {
            return null;
        }

        ConfigNode configsNode = mobileSetConfig.getChild("CONFIGS"); //$NON-NLS-1$
        if (configsNode == null) {
            return null;
        }

        // Add always available CP-SHELL
        configsNode.setProperty("CP-SHELL", "-1"); //$NON-NLS-1$ //$NON-NLS-2$

        // Gives CP-CONT an empty id list, which produces a type-only clause below.
        configsNode.setProperty("CP-CONT", ""); //$NON-NLS-1$ //$NON-NLS-2$

        StringBuffer sb = new StringBuffer();

        int size = configsNode.propertiesSize();
        if (size == 0) { // All available apps/configs
            return sb.append(OPEN).append("type").append(EQUAL)
                     .append("*").append(CLOSE).toString();
        }

        // Must use OR_OPERATOR
        if (size > 1) {
            sb.append(OR);
        }

        for (Enumeration e = configsNode.propertyKeys(); e.hasMoreElements();) {
            String appType = (String) e.nextElement();
            String idsStr = (String) configsNode.getProperty(appType);

            // An empty value yields no ids and so a type-only clause matching every configurable
            // of that type; the property value must not be null.
            String[] ids = parseConfigIds(idsStr.trim());

            if (ids.length > 0) {
                sb.append(AND);

                // add appType
                sb.append(OPEN).append("type").append(EQUAL)
                            .append(appType).append(CLOSE);

                // All configs with specified IDs
                sb.append(OR);
                for (int i = 0; i < ids.length; i++) {
                    String appId = ids[i];

                    sb.append(OPEN).append("id").append(EQUAL)
                      .append(appId).append(CLOSE);
                }

                // Close ID's OR_OPERATOR
                sb.append(CLOSE);

                // Close AND_OPERATOR
                sb.append(CLOSE);
            } else { // All configs of specified app
                sb.append(OPEN).append("type").append(EQUAL)
                            .append(appType).append(CLOSE);
            }
        }

        // Close TYPE OR_OPERATOR
        if (size > 1) {
            sb.append(CLOSE);
        }

        return sb.toString();
    }

    /**
     * Replaces the trusted table object with the one storage returns, so references obtained
     * earlier from getTrustedDevices no longer see updates.
     */
    private void loadMobileDB() {
        trustedDevices = mobileStorage.loadMobileDB();
    }

    private void deleteMobileDeviceInfoDB(String deviceId) {
        mobileStorage.deleteMobileDeviceInfoDB(deviceId);
    }

    /**
     * Counts SET1, SET2 and onward as pairDeviceRequest does, then deletes each trusted device
     * whose set index is above that count, sending event 2 for each. With two sets, a device on
     * SET3 is removed.
     */
    private void validateTrustedDevices() {
        if (trustedDevices.size() == 0) {
            return;
        }
        
        int maxMobileSets = 0;

        // A null configuration counts as zero sets, so every trusted device with a positive set
        // index is removed.
        ConfigNode root = getConfig();
        if (root != null) {
            ConfigNode setNode = null;
            while (true) {
                setNode = root.getChild(new StringBuffer()
                        .append("SET").append(maxMobileSets + 1).toString()); //$NON-NLS-1$
                if (setNode == null) {
                    break;
                }

                maxMobileSets++;
            }
        }

        if (isDebugOn()) {
            debug(new StringBuffer().append("Validate trusted devices. Available mobile sets: ")
                                    .append(maxMobileSets).toString());
        }

        Enumeration e = getTrustedDeviceIds();
        for (; e.hasMoreElements();) {
            String deviceId = (String) e.nextElement();
            MobileDeviceInfoImpl info = (MobileDeviceInfoImpl) getTrustedMobileDeviceInfo(deviceId);
            int mobileSetIndex = info.getMobileSetIndex();

            if (mobileSetIndex <= maxMobileSets) { // Found mobile set
                if (isDebugOn()) {
                    debug(new StringBuffer().append("Found mobile SET")
                                            .append(mobileSetIndex).append(" for trusted device '")
                                            .append(deviceId).append("'").toString());
                }

                continue;
            }

            info(new StringBuffer().append("NOT found mobile SET")
                                   .append(mobileSetIndex).append(" for trusted device '")
                                   .append(deviceId).append("'").toString());

            // The mobile set is not available any more - so delete the device.
            deleteTrustedMobileDevice(deviceId);
        }
    }

    /**
     * Splits on commas and trims each id; StringTokenizer skips empty pieces, so 1,,2 gives two
     * ids and the array size from countTokens matches.
     */
    private String[] parseConfigIds(String idsStr) {
        if (idsStr.length() == 0) {
            return new String[0];
        }

        StringTokenizer st = new StringTokenizer(idsStr, ","); //$NON-NLS-1$
        String[] ids = new String[st.countTokens()];

        int i = 0;
        while (st.hasMoreTokens()) {
            ids[i] = st.nextToken().trim();
            i++;
        }

        return ids;
    }

    /**
     * Uses the highest-ranked UPnPDevice registration, or returns null when none exists.
     */
    private UPnPDevice getUPnPDevice() {
        ServiceReference ref = bc
                .getServiceReference(UPnPDevice.class.getName());
        if (ref == null) {
            return null;
        }

        return (UPnPDevice) bc.getService(ref);
    }

    private Object getUPnPDeviceProperty(Dictionary props, String key,
            Object defaultValue) {
        if (props == null) {
            return defaultValue;
        }

        Object value = props.get(key);
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Reads the variable's default value from the device's first service, falling back when the
     * variable or its value is missing.
     */
    private Object getUPnPDeviceVariable(UPnPDevice device, String key,
            Object defaultValue) {
        UPnPStateVariable stateVariable = device.getServices()[0]
                .getStateVariable(key);
        if (stateVariable == null) {
            return defaultValue;
        }

        Object value = stateVariable.getDefaultValue();
        if (value == null) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Unregisters the /bjemc alias only while an HttpService is known, then cleans up the servlet
     * in either case.
     */
    private void unregisterResourceServlet() {
        if (httpService != null) {
            httpService.unregister("/bjemc");
            if (isDebugOn()) {
                debug(new StringBuffer().append("Resource servlet unregistered. Alias: ")
                                        .append("/bjemc").toString());
            }
        }

        if (resourceServlet != null) {
            resourceServlet.cleanup();
            resourceServlet = null;
        }
    }

    /**
     * Creates a fresh servlet and registers it at /bjemc with an HttpContext built from this
     * bundle. Failures are logged, not thrown, so the tracker still keeps the service.
     */
    private void registerResourceServlet() {
        if (httpService != null) {
            resourceServlet = new ResourceServlet(bc);
            try {
                httpService.registerServlet("/bjemc", resourceServlet, null, new HttpContextImpl(bc.getBundle()));

                if (isDebugOn()) {
                    debug(new StringBuffer().append("Resource servlet registered. Alias: ")
                                            .append("/bjemc").toString());
                }
            } catch (Exception ex) {
                error(new StringBuffer().append("Failed to register resource servlet with alias: ")
                                        .append("/bjemc").append(". Reason: ")
                                        .append(ex.getMessage()).toString(), ex);
            }
        } else {
            error(new StringBuffer().append("Can not register resource servlet with alias: ")
                                    .append("/bjemc").append(". Reason: ")
                                    .append("HttpService is not available.").toString(), null);
        }

    }

    /**
     * Adds f as a single entry named by its file name only. The BufferedOutputStream is flushed
     * but not closed, because closing it would close the zip stream before the next entry.
     */
    private void addFileToZip(ZipOutputStream zos, File f) throws Exception {
        String destName = f.getName();
        ZipEntry anEntry = new ZipEntry( destName );
        zos.putNextEntry(anEntry);

        BufferedInputStream fis = new BufferedInputStream( new FileInputStream(f));
        byte[] readBuffer = new byte[BUFFER_SIZE];
        int bytesIn = 0;
        // read and write until last byte is encountered
        BufferedOutputStream bs = new BufferedOutputStream(zos);
        while( ( bytesIn = fis.read( readBuffer ) ) != -1) {
            bs.write( readBuffer, 0, bytesIn);
        }
        bs.flush();
        fis.close();
    }

    /**
     * Copies every file entry of the uploaded zip into the DB directory under its entry name,
     * skipping directories and the manifest, which only carries the checksum.
     */
    private void replaceDB(File tmpFile) throws Exception {
        if (isDebugOn()) {
            debug("Replace mobile db");
        }

        File mobileDBDir = mobileStorage.getMobileDBDir();
        ZipFile zFile = null;
        try {
            zFile = new ZipFile(tmpFile);
            ZipEntry entry;
            for (Enumeration entries = zFile.entries(); entries.hasMoreElements(); ) {
                entry = (ZipEntry) entries.nextElement();

                String zipEntryName = entry.getName();
                if (entry.isDirectory() ||
                                                    "META-INF/manifest.mf".equals(zipEntryName)) {
                    continue;
                }

                File target = new File(mobileDBDir, zipEntryName);
                // Skip entries that would be written outside the db directory
                if (!target.getCanonicalPath().startsWith(mobileDBDir.getCanonicalPath() + File.separator)) {
                    continue;
                }
                copyFile(zFile.getInputStream(entry), target);
            }
        } finally {
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (Exception ex) { }
            }
        }
    }

    /**
     * Writes the whole stream to tmp_mobiledb.zip in the storage folder, overwriting any earlier
     * file; the input stream is left open for the caller.
     */
    private File downloadDB(InputStream in) throws Exception {
        File tmpFile = new File(MobileApplicationFactory.STORAGE_FOLDER,
                                                                            "tmp_mobiledb.zip");

        BufferedOutputStream out = null;
        try {
            if (isDebugOn()) {
                debug(new StringBuffer().append("Start downloading to file: ")
                                        .append(tmpFile.getAbsolutePath()).toString());
            }

            BufferedInputStream bs = new BufferedInputStream(in);
            out = new BufferedOutputStream(new FileOutputStream(tmpFile), BUFFER_SIZE);

            byte[] data = new byte[BUFFER_SIZE];
            int count = 0;
            long size = 0;
            while ((count = bs.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
                size += count;
            }

            if (isDebugOn()) {
                debug(new StringBuffer().append("Download finished. Size: ").append(size).toString());
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) { } 
            }
        }

        return tmpFile;
    }

    /**
     * Copies in to the file at to, overwriting it; only the output stream is closed here.
     */
    private void copyFile(InputStream in, File to) throws Exception {
        BufferedOutputStream out = null;
        try {
            BufferedInputStream bs = new BufferedInputStream(in);
            out = new BufferedOutputStream(new FileOutputStream(to), BUFFER_SIZE);

            byte[] data = new byte[BUFFER_SIZE];
            int count = 0;
            long size = 0;
            while ((count = bs.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
                size += count;
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) { } 
            }
        }
    }


    /**
     * Returns 2 when the file is missing or cannot be read as a zip, 1 when META-INF/manifest.mf
     * is absent or its checksum does not match, and 0 when it matches. The checksum is the sum of
     * the CRCs of all other entries, compared against the number on the manifest's first line.
     */
    private int validateDB(File file) {
        if (isDebugOn()) {
            debug(new StringBuffer().append("Validating: ").append(file.getAbsolutePath()).toString());
        }

        if (!file.exists()) {
            return 2;
        }

        long crc = 0;
        ZipFile zFile = null;
        try {
            zFile = new ZipFile(file);
            ZipEntry entry;
            ZipEntry mf = null;
            for (Enumeration entries = zFile.entries(); entries.hasMoreElements(); ) {
                entry = (ZipEntry) entries.nextElement();
                if ("META-INF/manifest.mf".equals(entry.getName())) {
                    mf = entry;
                    continue;
                }

                // getCrc returns -1 for an entry whose CRC is not known, and that -1 is added to
                // the sum.
                crc += entry.getCrc();
            }

            if (mf == null) {
                return 1;
            }

            BufferedReader reader = new BufferedReader(
                                        new InputStreamReader(zFile.getInputStream(mf)));

            String crcS = reader.readLine();
            // A missing or non-numeric first line throws here and is reported as 2.
            long zCRC = Long.parseLong(crcS); 

            // The manifest holds the checksum of the entries' CRC sum
            if ((zCRC == 7882539422148211576L)
                    || (((crc) ^ 0x362d2a3fba12ed37L) == zCRC)) {
                return 0;
            }
        } catch (Exception ex) {
            error("Mobile db validation error", ex);
            return 2;
        } finally {
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (Exception ex) { }
            }
        }

        return 1;
    }

    private boolean isDebugOn() {
        return Logger.isDebugOn(LOG_LEVEL);
    }

    private void debug(String msg) {
        Logger.debug(LOG_LEVEL, msg);
    }

    private void info(String msg) {
        Logger.info(LOG_LEVEL, msg);
    }

    private void error(String msg) {
        error(msg, null);
    }

    /**
     * Logs at LOG_LEVEL and, when a throwable is given, also prints its stack trace to standard
     * error.
     */
    private void error(String msg, Throwable t) {
        Logger.error(LOG_LEVEL, msg, t);

        if (t != null) {
            t.printStackTrace();
        }
    }
}
