package com.zennotec.cp.impl.gui.settings.network;

import com.zennotec.cp.sys.config.ConfigNode;

/**
 * A panel whose settings SaveHandler validates and writes into one shared configuration node.
 */
public interface Savable {

    /**
     * Ids are compared by SaveHandler.setParticipating and must be unique among the registered
     * panels.
     */
    public int NETWORK_TYPE = 0x01;
    public int IP_SETTINGS = 0x02;
    public int WLAN_SETTINGS = 0x03;
    
    public int getId();

    /*
     *Returns true if panel with provided data is valid */
    public boolean isValid();

    /*
     * Returns true if settings of this panel should be saved
     */
    public boolean isParticipating();
    
    /*
     * Set the value returned by isParticipating.
     */
    public void setParticipating(boolean value);

    /*
     * Saves the data to the node
     */
    public void save(ConfigNode node);
}
