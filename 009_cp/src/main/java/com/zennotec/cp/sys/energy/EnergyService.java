package com.zennotec.cp.sys.energy;

import com.zennotec.cp.sys.dpe.DPListener;
import com.zennotec.cp.sys.firmware.FSMount;

import java.io.IOException;

/**
 * Service contract between the energy application and its host. Listeners are registered here;
 * mucConnected and mucDisconnected bracket the period in which datapoints and localised texts can
 * be used.
 */
public interface EnergyService {

    /**
     * Registeres the application as a listener to receive various notifications
     *
     * @param listener
     *            The listener
     */
    void registerGUIListener(EnergyGUIListener listener);

    /**
     * Registeres the application as a listener to receive various notifications
     *
     * @param listener
     *            The listener
     */
    void registerDPListener(DPListener listener);

    /**
     * Registeres the application as a listener to receive various notifications
     *
     * @param listener
     *            The listener
     */
    void registerConfigurationListener(ConfigurationListener listener);

    /**
     * Will be called when the connection to the MUC has been successfully established, so that the application can read
     * text strings including localization information from the MUC or/and register datapoints.
     */
    void mucConnected();

    /**
     * Will be called when the connection to the MUC has been closed, so that the application can free all resources and
     * save all configuration data to the IC.
     */
    void mucDisconnected();

    /**
     * Returns an instance of EnergyGUI for controlling the energy demo application.
     */
    EnergyGUI getGUI();

    /**
     * Returns the datapoint access object. Values set there must be a double, a Double or a String
     * that parses as a double.
     */
    EnergyDatapoints getDatapoints();

    /**
     * Mount an external file point. The mounted file point can be used by the file browser.
     *
     * @param pointName
     *            The name of the mounted file point.
     * @return The new file point mount object.
     */
    FSMount mountExternalPoint(String pointName) throws IOException;

    /**
     * Mount an internal file point. The mounted file point can be used by the file browser.
     *
     * @param filePoint
     *            The name of the file point. This point will be mounted and can be used by the file browser.
     *
     * @return The mount object for the given point.
     */
    FSMount mountInternalPoint(String filePoint) throws IOException;

    /**
     * Returns the energy configuration property value with the given key.
     *
     * @param configKey
     *            The configuration key
     *
     * @return The configuration value for the key.
     */
    Object getConfigurationValue(String configKey);

    /**
     * Shows a info dialog box. There will be an OK button included.
     *
     * @param messageID
     *            The ID of the translated text to show.
     */
    void showInfoMessageDialog(int messageID);

    /**
     * Shows a warning dialog box. There will be an OK button included.
     *
     * @param messageID
     *            The ID of the translated text to show.
     */
    void showWarningMessageDialog(int messageID);

    /**
     * Shows a error dialog box. There will be an OK button included.
     *
     * @param messageID
     *            The ID of the translated text to show.
     */
    void showErrorMessageDialog(int messageID);
}
