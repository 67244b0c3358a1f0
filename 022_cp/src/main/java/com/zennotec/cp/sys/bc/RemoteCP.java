package com.zennotec.cp.sys.bc;

/**
 * IP address and friendly name of a Panel
 * 
 */
public class RemoteCP {

    private String ip;
    private String friendlyName;
    private String serialNumber;

    /**
     * Creates a remote CP object with the given properties.
     * 
     * @param ip
     *            the IP address of the broadcast source
     * @param friendlyName
     *            the friendly name of the broadcast source
     * @param serialNumber
     *            the CP serial number of the broadcast source
     */
    public RemoteCP(String ip, String friendlyName, String serialNumber) {
        this.ip = ip;
        this.friendlyName = friendlyName;
        this.serialNumber = serialNumber;
    }

    /**
     * The friendly name of the broadcast source
     * 
     * @return friendly name
     */
    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * The IP address of the broadcast source
     * 
     * @return IP address
     */
    public String getIp() {
        return ip;
    }

    /**
     * The CP serial number for the broadcast source
     * 
     * @return serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Null and non-RemoteCP arguments are never equal to this object.
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RemoteCP)) {
            return false;
        }
        RemoteCP o = (RemoteCP) obj;

        // With a name set, both name and IP must match; a RemoteCP with a null name matches any
        // other with the same IP, whatever its name.
        if (this.friendlyName != null) {
            // The serial number never takes part in equality.
            return this.friendlyName.equals(o.getFriendlyName())
                    && this.ip.equals(o.getIp());
        }
        // Throws NullPointerException when this IP is null.
        return this.ip.equals(o.getIp());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Output looks like "CP [ip][serial] name"; null fields print as "null".
        return "CP [" + ip + "][" + serialNumber + "] " + friendlyName;
    }

}
