package com.zennotec.cp.sys.energy;

import com.zennotec.cp.sys.firmware.FSMount;

/**
 * Receives tariff file reads and writes and configuration change notices, after registration
 * through EnergyService.registerConfigurationListener.
 */
public interface ConfigurationListener {

    /**
     * Read a tariff file from a file point.
     *
     * @param mount
     *            The mount object for the file point.
     * @param tariffsFile
     *            The path to the tariffs file.
     */
    void readTariffHistory(FSMount mount, String tariffsFile);

    /** Write a tariff file.
     * @param mount The mount.
     * @param tariffsFile The file.
     */
    void writeTariffHistory(FSMount mount, String tariffsFile);

    /**
     * The GUI will be updated with the values in the
     * configuration store, so that all the values will
     * appear in the GUI correctly.
     */
    void configurationUpdated();
}
