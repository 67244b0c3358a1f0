package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.HttpConnection;
import com.zennotec.cp.sys.mielegw.MieleAppliance;
import com.zennotec.cp.sys.mielegw.MieleManager;
import com.zennotec.cp.sys.mielegw.ServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

/**
 * The MieleManager implementation. Handles the low level communication along with XML parsing.
 *
 */
public class MieleManagerImpl extends MieleManager {

    private SAXParser saxParser;

    /**
     * The Connection for the communication with the Miele devices.
     */
    protected HttpConnection http;

    /**
     * The server configuration information
     */
    private ServerInfo serverInfo;


    /**
     * Constructs a new Miele Manager. Requires the XML SAX parser.
     *
     * @param saxParser the configured javax.xml.parsers.SAXParser
     */
    public MieleManagerImpl(SAXParser saxParser) {
        this.saxParser = saxParser;
        this.http = null; // the externally set up
    }

    /**
     * Sets the httpConnection of the manager.
     *
     * @param http the new value of HttpConnection for communicating to the Miele Gateway
     */
    public void setHttpConnection(HttpConnection http) {
        this.http = http;
    }

    /**
     * Disposes the MieleManager.
     */
    protected void dispose() {
        this.saxParser = null;
    }

    /**
     * Parses the MieleOverview returing synchronously the Miele appliances found
     *
     * @param gatewayURL the full gatewayURL to check on (e.g. http://192.168.18.35/homebus.cgi?)
     * @param language   the two letter language code (e.g. fr, en, de)
     * @return array of Miele appliances (without their class/actions parameters loaded in).
     *         Returns null if there is an error reading the network.
     */
    public MieleAppliance[] parse(String gatewayURL, String language) {
        InputStream is = null;

        try {
            URL url = new URL(gatewayURL + "?language=" + language); // NOI18N

            if (http == null) {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                is = conn.getInputStream();
            } else {
                is = http.openInputStream(url);
            }

            // Checked after the stream is opened, so after dispose each call still makes a network
            // request; the finally block closes it.
            if (saxParser == null) {
                if (Logger.isDebugOn()) {
                    Logger.error("XML SAX Parser not found!!!");
                }

                return null;
            }

            // Locks on the shared parser because SAXParser instances are not safe for concurrent
            // parsing.
            synchronized (saxParser) // only one on the same instance can be talking to the gateway at the same point
            {

                HomebusOverviewXMLHandler handler = new HomebusOverviewXMLHandler();
                saxParser.parse(is, handler);

                if (handler.isValid()) {
                    return handler.getOverviewApps();
                } else {
                    if (Logger.isDebugOn()) {
                        Logger.error("NOT VALID XML RETURNED FROM HOMEBUS!"); // NOI18N
                    }
                }
            }
        } catch (IOException ioex) {
            if (Logger.isDebugOn()) {
                Logger.error("IOException contacting overview for " + gatewayURL + " " + ioex, ioex); // NOI18N
            }
        } catch (Exception ex) {
            if (Logger.isDebugOn()) {
                Logger.error("Exception contacting overview for " + gatewayURL + " " + ex, ex); // NOI18N
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    /**
     * Reads a given Miele Management appliances and returns the reading or null if not found.
     *
     * @param gatewayURL the full gatewayURL to check on (e.g. http://192.168.18.35/homebus.cgi?)
     * @param applianceUID the UID of the appliance
     * @return the appliance type or null if not found
     */
    public String scanApplianceType(String gatewayURL, String applianceUID) {
        // Always queries with "en" rather than getLanguage(), so matching does not depend on the
        // JRE locale.
        MieleAppliance[] apps = this.parse(gatewayURL, "en");

        if (apps != null) {
            for (int i = 0; i < apps.length; i++) {
                MieleAppliance app = apps[i];

                if (applianceUID.equals(app.getUID())) {
                    int deviceClass = app.getDeviceClass();
                    String appType;

                    // Microwave and combi steam oven are decided by CU type before the device
                    // class, so they win over classToType.
                    if (MieleManager.isMicrowave(app.getCuType())) {
                        appType = "MW";
                    } else if (MieleManager.isSteamOvenCombi(app.getCuType())) {
                        appType = "STX";
                    } else {
                        appType = MieleManager.classToType(deviceClass);
                    }
                    return appType; // we are done since we have what we came for
                }
            }
        }

        return null;
    }

    /**
     * Reads all Miele Management appliances and returns the reading or null if not found .
     *
     * @param gatewayURL the full gatewayURL to check on
     * @param applianceType the appliance type (e.g. "OA")
     * @return the UIDs of the matching appliances, or null on error
     */
    public String[] scanAvailableUIDs(String gatewayURL, String applianceType) {
        MieleAppliance[] apps = this.parse(gatewayURL, "en");

        if (apps == null) {
            return null;
        }

        // An empty array, not null, means the gateway answered but nothing matched; null means the
        // read failed.
        Vector<String> matchedUIDsV = new Vector<String>();

        for (int i = 0; i < apps.length; i++) {
            MieleAppliance app = apps[i];
            int deviceClass = app.getDeviceClass();

            // typeToClass is re-evaluated for every appliance; the match needs both the class and
            // the extra CU-type check.
            if ((MieleManager.typeToClass(applianceType) == deviceClass) && MieleManager.additionalTypeCheck(applianceType, app.getCuType())) {
                matchedUIDsV.addElement(app.getUID());
            }
        }

        String[] idsArray = new String[matchedUIDsV.size()];
        matchedUIDsV.copyInto(idsArray);
        return idsArray;
    }

    /**
     * Reads all Miele Management appliances and returns the reading or null if not found
     *
     * @param gatewayURL the full gatewayURL to check on (e.g. http://192.168.18.35/homebus.cgi?)
     * @param applianceType the appliance type (e.g. "OA")
     * @return array of Miele appliances (with only their UID and class params) found on the exiting gateway.
     */
    public MieleAppliance[] scanAvailableAppliances(String gatewayURL, String applianceType) {
        MieleAppliance[] apps = this.parse(gatewayURL, "en");

        if (apps == null) {
            return null;
        }

        Vector<MieleAppliance> matchedUIDsV = new Vector<MieleAppliance>();

        for (int i = 0; i < apps.length; i++) {
            MieleAppliance app = apps[i];
            int deviceClass = app.getDeviceClass();

            if ((MieleManager.typeToClass(applianceType) == deviceClass) && MieleManager.additionalTypeCheck(applianceType, app.getCuType())) {
                matchedUIDsV.addElement(app);
            }
        }

        MieleAppliance[] idsArray = new MieleAppliance[matchedUIDsV.size()];
        matchedUIDsV.copyInto(idsArray);
        return idsArray;
    }

    /**
     * Updates the configuration for the Miele GW.
     *
     * @param address the address of the device
     * @param port the port of the HTTP (usually 80)
     * @param homebusPath the homebusPath (e.g. homebus.cgi)
     * @param pollingInterval the time interval between 2 requests to update the appliance state
     */
    public void updateConfig(String address, int port, String homebusPath, int pollingInterval) {
        serverInfo = new ServerInfo(address, port, homebusPath, null, pollingInterval);
    }

    /**
     * Returns the currently applied configuration.
     *
     * @return the info structure, or null if no valid config
     */
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Reads a given Miele Management appliances and returns the reading or null if not found
     *
     * @param applianceUID the UID of the appliance
     * @return the appliance type or null if not found
     */
    public String scanApplianceType(String applianceUID) {
        if (serverInfo == null) {
            // Thrown deliberately so a missing configuration fails loudly instead of returning
            // null like a lookup miss.
            throw new NullPointerException("Configuration not found! If this happens on CP - this is a bug and must be researched. If this happens on IPP - this is becasue IPP must not use this method."); // NOI18N
        }

        String gatewayURL = serverInfo.generateRootURL();
        return this.scanApplianceType(gatewayURL, applianceUID);
    }

    /**
     * Reads all Miele Management appliances and returns the reading or null if not found.
     *
     * @param applianceType the appliance type (e.g. "TE", "GA", "WM", "OA")
     * @return array of Miele appliances found on the exiting gateway.
     */
    public MieleAppliance[] scanAvailableAppliances(String applianceType) {
        if (serverInfo == null) {
            throw new NullPointerException("Configuration not found! If this happens on CP - this is a bug and must be researched. If this happens on IPP - this is becasue IPP must not use this method."); // NOI18N
        }

        String gatewayURL = serverInfo.generateRootURL();
        return this.scanAvailableAppliances(gatewayURL, applianceType);
    }

    /**
     * Reads all Miele Management appliances and returns the reading or null if not found.
     *
     * @param applianceType the appliance type (e.g. "TE", "GA", "WM", "OA")
     * @return array of Miele appliances (IDs only) found.
     */
    public String[] scanAvailableUIDs(String applianceType) {
        if (serverInfo == null) {
            throw new NullPointerException("Configuration not found! If this happens on CP - this is a bug and must be researched. If this happens on IPP - this is becasue IPP must not use this method."); // NOI18N
        }

        String gatewayURL = serverInfo.generateRootURL();
        return this.scanAvailableUIDs(gatewayURL, applianceType);
    }

    /**
     * Reads all Miele Management appliances and returns the reading or null if not found.
     * The appliance type is given as a type index instead of a string.
     *
     * @param gatewayURL the full gatewayURL to check on (e.g. http://192.168.18.35/homebus.cgi?)
     * @param applianceType the appliance type index
     * @return array of Miele appliance UIDs found on the exiting gateway.
     */
    public String[] scanAvailableUIDs(String gatewayURL, byte applianceType) {
        return this.scanAvailableUIDs(gatewayURL, MieleManager.getTypeByTypeIndex(applianceType));
    }

    /**
     * Reads all Miele Management appliances and returns the reading or null if not found.
     * The appliance type is given as a type index instead of a string.
     *
     * @param applianceType the appliance type index
     * @return array of Miele appliance UIDs found on the exiting gateway.
     */
    public String[] scanAvailableUIDs(byte applianceType) {
        return this.scanAvailableUIDs(MieleManager.getTypeByTypeIndex(applianceType));
    }


    /**
     * This method will return the language to present the XML in.
     *
     * @return the JRE defined language for the <code>&language=XX</code>
     */
    public static String getLanguage() {
        // Gives the JVM default locale language; parse callers in this class pass "en" instead.
        return Locale.getDefault().getLanguage();
    }
}
