package com.zennotec.cp.app.sonos;

/**
 * One configured Sonos room: its name and the ip address of its speaker, as given to
 * {@link SonosManager#activate(RoomConfiguration[])}.
 */
public class RoomConfiguration {

    private String name;

    private String ipAddress;

    /**
     * name and ipAddress are stored as given, without any checks.
     */
    public RoomConfiguration(String name, String ipAddress) {
        this.name = name;
        this.ipAddress = ipAddress;
    }

    /**
     * Get the ip address of the room's speaker.
     *
     * @return the ip address
     */
    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Only the address can change after construction; the name cannot.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
