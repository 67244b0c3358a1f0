/*
 * Keeps the configured bridges in configuration order; `configurationInitted` builds them and
 * reads each one's light bulbs over HTTP. `overwriteBridge` asks a found bridge for a user name,
 * reads its bulbs and saves it into the configuration node of the bridge it replaces.
 * `performManualBridgeSearch` probes hosts one by one in the calling thread and calls the handler
 * once with all bridges found. Every HTTP exchange goes through `request`.
 */
package com.zennotec.cp.impl.app.philipshue;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.app.philipshue.PhilipsHueBridgeApp;
import com.zennotec.cp.app.philipshue.PhilipsHueLightBulb;
import com.zennotec.cp.app.philipshue.SearchResultHandler;
import com.zennotec.cp.impl.gui.philipshue.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Philips Hue bridges of the panel. The configuration holds one child BRIDGEn per bridge
 * (IP_ADDRESS, NAME, USER). Each bridge is asked over HTTP for its light bulbs (the bridge's
 * REST interface); the manual search asks the hosts of the panel's network (or the hosts that
 * bje.cp.philipshue.search names, host[:port] separated by commas) for a bridge configuration.
 */
public class PhilipsHueBridgeAppImpl extends ApplicationService implements PhilipsHueBridgeApp {

    /**
     * Sent as "devicetype" when asking a bridge for a user name.
     */
    private static final String DEVICE_TYPE = "cp#panel";

    /**
     * Replaced wholesale by `configurationInitted`; single elements are replaced by
     * `overwriteBridge`.
     */
    private PhilipsHueBridge[] bridges = new PhilipsHueBridge[0];

    public PhilipsHueBridgeAppImpl(int instanceId, ApplicationFactory factory) {
        super(PhilipsHueApplicationFactory.APP_TYPE, instanceId, factory);
    }

    public StateNode getState() {
        return null;
    }

    public void handleRequest(int datapointID, Object value) {
    }

    protected void configurationInitted() {
        super.configurationInitted();

        // Only children whose names start with BRIDGE count, and their order gives the bridge
        // index that `indexOfBridgeNode` maps back.
        List list = new ArrayList();
        for (int i = 0; i < root.getChildrenCount(); i++) {
            ConfigNode child = root.getChildAt(i);
            if (child.getName().startsWith("BRIDGE")) {
                PhilipsHueBridge bridge = new PhilipsHueBridge((String) child.getProperty("IP_ADDRESS"),
                    (String) child.getProperty("NAME"), (String) child.getProperty("USER"));
                // One synchronous request per bridge that has a user, so an unreachable bridge
                // delays start-up by up to the connect timeout.
                loadLightBulbs(bridge);
                list.add(bridge);
            }
        }
        bridges = (PhilipsHueBridge[]) list.toArray(new PhilipsHueBridge[list.size()]);
    }

    public PhilipsHueBridge[] getConfiguredBridges() {
        return bridges;
    }

    /**
     * The found bridge takes the configuration place of the old one; the panel asks it for a user
     * name (granted while the bridge's link button is pressed) and reads its light bulbs.
     */
    public void overwriteBridge(PhilipsHueBridge oldBridge, PhilipsHueBridge newBridge) {
        // Matches by identity, so `oldBridge` must be an element of `getConfiguredBridges`.
        int index = -1;
        for (int i = 0; i < bridges.length; i++) {
            if (bridges[i] == oldBridge) {
                index = i;
            }
        }
        if (index < 0) {
            throw new IllegalArgumentException("Bridge not configured: " + oldBridge.getName());
        }

        try {
            // POSTs {"devicetype":"cp#panel"} to /api; the reply is an array whose first element
            // holds either success.username or error.description.
            JSONArray reply = new JSONArray(request(newBridge.getIPAddress(), "/api", "POST",
                new JSONObject().put("devicetype", DEVICE_TYPE).toString()));
            JSONObject result = reply.getJSONObject(0);
            if (result.has("success")) {
                newBridge.setUser(result.getJSONObject("success").getString("username"));
            } else {
                Logger.error("Bridge " + newBridge.getIPAddress() + " gives no user: "
                    + result.getJSONObject("error").optString("description"));
            }
        } catch (Exception e) {
            // On failure the bridge keeps the user it came with, which is null for a search
            // result, so no bulbs are read.
            Logger.error("Bridge " + newBridge.getIPAddress() + " not reachable", e);
        }
        loadLightBulbs(newBridge);

        // Bridge index and child index differ when other children sit between the BRIDGE nodes.
        String name = root.getChildAt(indexOfBridgeNode(index)).getName();
        saveConfigProperty(new String[] {root.getName(), name}, "IP_ADDRESS", newBridge.getIPAddress());
        saveConfigProperty(new String[] {root.getName(), name}, "NAME", newBridge.getName());
        // USER is written only when known, so a failed registration leaves the node's stored user
        // as it was.
        if (newBridge.getUser() != null) {
            saveConfigProperty(new String[] {root.getName(), name}, "USER", newBridge.getUser());
        }
        // The in-memory array changes only after the configuration is saved.
        bridges[index] = newBridge;
    }

    private int indexOfBridgeNode(int bridgeIndex) {
        for (int i = 0; i < root.getChildrenCount(); i++) {
            // Post-decrement counts down over BRIDGE children: with children [X, BRIDGE0, BRIDGE1]
            // and bridgeIndex 1, i=1 fails and leaves 0, then i=2 matches and returns 2.
            if (root.getChildAt(i).getName().startsWith("BRIDGE") && bridgeIndex-- == 0) {
                return i;
            }
        }
        return -1;
    }

    public void performManualBridgeSearch(SearchResultHandler handler) {
        List found = new ArrayList();
        Iterator hosts = getSearchHosts().iterator();
        while (hosts.hasNext()) {
            String host = (String) hosts.next();
            try {
                // A host counts as a bridge if its /api/config reply has "bridgeid" or "mac"; the
                // name falls back to the host, and the user starts null.
                JSONObject config = new JSONObject(request(host, "/api/config", "GET", null));
                if (config.has("bridgeid") || config.has("mac")) {
                    found.add(new PhilipsHueBridge(host, config.optString("name", host), null));
                }
            } catch (Exception e) {
                // no bridge there
            }
        }
        handler.searchResult((PhilipsHueBridge[]) found.toArray(new PhilipsHueBridge[found.size()]));
    }

    private List getSearchHosts() {
        List hosts = new ArrayList();
        String search = System.getProperty("bje.cp.philipshue.search");
        if (search != null) {
            String[] names = search.split(",");
            for (int i = 0; i < names.length; i++) {
                if (names[i].trim().length() > 0) {
                    hosts.add(names[i].trim());
                }
            }
            return hosts;
        }
        try {
            Iterator nis = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            while (nis.hasNext()) {
                Iterator addrs = Collections.list(((NetworkInterface) nis.next()).getInetAddresses()).iterator();
                while (addrs.hasNext()) {
                    InetAddress addr = (InetAddress) addrs.next();
                    // Each site-local IPv4 address adds the 254 hosts sharing its first three
                    // bytes, ending .1 to .254; `& 0xff` turns a signed byte such as -64 into 192.
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        byte[] b = addr.getAddress();
                        for (int i = 1; i < 255; i++) {
                            hosts.add((b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Hosts collected before the failure are still returned.
            Logger.error("Cannot read the network interfaces", e);
        }
        return hosts;
    }

    /**
     * Reads the light bulbs of the bridge; an unreachable bridge or one without a user keeps none.
     */
    private void loadLightBulbs(PhilipsHueBridge bridge) {
        List bulbs = new ArrayList();
        // Needs both a user and an address; otherwise the bridge gets an empty bulb list.
        if (bridge.getUser() != null && bridge.getIPAddress() != null) {
            try {
                JSONObject lights = new JSONObject(request(bridge.getIPAddress(), "/api/" + bridge.getUser() + "/lights", "GET", null));
                // The lights reply is an object keyed by bulb id; a missing name falls back to the
                // id.
                Iterator ids = lights.keys();
                while (ids.hasNext()) {
                    String id = (String) ids.next();
                    bulbs.add(new PhilipsHueLightBulb(id, lights.getJSONObject(id).optString("name", id)));
                }
            } catch (Exception e) {
                Logger.error("Cannot read the light bulbs of bridge " + bridge.getIPAddress(), e);
            }
        }
        // Always replaces the previous list, with an empty array on any failure.
        bridge.setAssociatedLightBulbs((PhilipsHueLightBulb[]) bulbs.toArray(new PhilipsHueLightBulb[bulbs.size()]));
    }

    private static String request(String host, String path, String method, String body) throws Exception {
        // The host may carry a port, as in host:port.
        HttpURLConnection con = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        // The 500 ms connect timeout bounds the scan: 254 silent hosts cost about 127 s per
        // subnet.
        con.setConnectTimeout(500);
        con.setReadTimeout(5000);
        con.setRequestMethod(method);
        // Only a request with a body sends it, as UTF-8 JSON.
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            OutputStream out = con.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        // For an HTTP error status `getInputStream` throws, and every caller catches it.
        InputStream in = con.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            reply.write(buf, 0, n);
        }
        in.close();
        con.disconnect();
        return reply.toString("UTF-8");
    }
}
