package com.zennotec.cp.app.philipshue;

/**
 * A bridge: its address (host, or host:port), its name, the user name the bridge gave the panel
 * (null until one is given) and the light bulbs it controls.
 */
public class PhilipsHueBridge {

    private String ipAddress;

    private String name;

    private String user;

    /**
     * Starts empty rather than null, so a new bridge can be iterated before its bulbs are read.
     */
    private PhilipsHueLightBulb[] bulbs = new PhilipsHueLightBulb[0];

    public PhilipsHueBridge(String ipAddress, String name, String user) {
        this.ipAddress = ipAddress;
        this.name = name;
        this.user = user;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public PhilipsHueLightBulb[] getAssociatedLightBulbs() {
        return bulbs;
    }

    public void setAssociatedLightBulbs(PhilipsHueLightBulb[] bulbs) {
        this.bulbs = bulbs;
    }
}
