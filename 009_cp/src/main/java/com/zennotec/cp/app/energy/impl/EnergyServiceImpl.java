/*
 * Implements the energy service that OSGi bundles look up from the framework. Most work is
 * delegated to an EnergyWrapper and to an EnergyDatapointsImpl built from it in the constructor.
 * registerService publishes this object, and disposeService unregisters it and clears every field,
 * so no wrapper-backed method may be called afterwards. Configuration reads, storage mounts and
 * dialogs all use the fixed group name CP-ENERGY.
 */
package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.app.energy.impl.activator.Activator;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DPListener;
import com.zennotec.cp.sys.energy.ConfigurationListener;
import com.zennotec.cp.sys.energy.EnergyDatapoints;
import com.zennotec.cp.sys.energy.EnergyGUI;
import com.zennotec.cp.sys.energy.EnergyGUIListener;
import com.zennotec.cp.sys.energy.EnergyService;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;

import java.io.IOException;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class EnergyServiceImpl implements EnergyService {

    private EnergyWrapper wrapper;
    private ServiceRegistration sReg;
    private EnergyDatapointsImpl datapoints;
    private BundleContext bc;
    
    private ConfigurationListener configListener;
    private DPListener dpListener;
    private EnergyGUIListener guiListener;
    
    public EnergyServiceImpl(BundleContext bc, EnergyWrapper wrapper) {
        this.bc = bc;
        this.wrapper=wrapper;
        datapoints=new EnergyDatapointsImpl(wrapper);
    }
    
    public void registerService() {
        // The null check makes repeated calls register only once.
        if (sReg == null) {
            sReg = bc.registerService(EnergyService.class.getName(), this, null);
        }
    }

    public void disposeService() {
        // A second call finds sReg null and only clears fields that are already null.
        if (sReg != null) {
            sReg.unregister();
            sReg = null;
        }
        dpListener = null;
        guiListener = null;
        configListener = null;
        datapoints = null;
        wrapper = null;
        bc = null;
    }

    public Object getConfigurationValue(String path) {
        // For example, CP-ENERGY/METERS/LIMIT gives tree [CP-ENERGY, METERS] and param LIMIT.
        // StringTokenizer drops empty tokens, so /CP-ENERGY//LIMIT reads the same as
        // CP-ENERGY/LIMIT.
        StringTokenizer sTok = new StringTokenizer(path, "/");
        if (sTok.countTokens() < 2) {
            throw new IllegalArgumentException("Path must consist of at least 2 elements, but has " + sTok.countTokens() + ": " + path);
        }
        // The array is sized one short of the token count so the final token is left over for the
        // parameter name.
        String[] tree = new String[sTok.countTokens()-1];
        for (int i=0; i < tree.length; i++) {
            tree[i]=sTok.nextToken();
        }
        String param = sTok.nextToken();

        // determine group and check if allowed
        if (tree[0].equals("CP-ENERGY")) {
             // If the wrapper is not a DefaultCPConfigurable, this cast throws ClassCastException.
             return ((DefaultCPConfigurable)wrapper).getProperty(tree, param);
        }
        throw new IllegalArgumentException("Path must start only with CP-ENERGY: " + path);
    }

    public EnergyDatapoints getDatapoints() {
        return datapoints;
    }

    /**
     * Only one listener of each kind is held, and a later call replaces the earlier one. The
     * getters return null until registration and after disposeService.
     */
    public void registerConfigurationListener(ConfigurationListener configListener) {
        this.configListener = configListener;
    }

    public void registerDPListener(DPListener dpListener) {
        this.dpListener = dpListener;
    }

    public void registerGUIListener(EnergyGUIListener guiListener) {
        this.guiListener = guiListener;
    }

    public DPListener getDpListener() {
        return dpListener;
    }

    public EnergyGUIListener getGuiListener() {
        return guiListener;
    }

    public ConfigurationListener getConfigListener() {
        return configListener;
    }

    /**
     * Reads the wrapper's energyGUI field directly, so the result is whatever that field holds at
     * call time.
     */
    public EnergyGUI getGUI() {
        return wrapper.energyGUI;
    }

    public void mucConnected() {
        wrapper.mucConnected();
    }

    public void mucDisconnected() {
        wrapper.mucDisconnected();
    }

    // This is just a mount of the resource, returned FSMount info should be used later to read/write with it
    public FSMount mountExternalPoint(String shareName) throws IOException {
        // A null mount manager is reported as an IOException before any mount is attempted.
        FSMountManager fsmm = Activator.getMountManager();
        if (fsmm == null) {
            throw new IOException("Mount manager not available!");
        }
        FSMount mount;
        // USB and SD match case-insensitively, and any other name is treated as a network share
        // key.
        if (shareName.equalsIgnoreCase("USB")) {
            mount = fsmm.mountUSBStorage("CP-ENERGY");
        } else if (shareName.equalsIgnoreCase("SD")) {
            mount = fsmm.mountSDCardStorage("CP-ENERGY");
        } else {
            // The share's path, user and password are read from the file browser settings stored
            // under shareName.
            String shareFullName = wrapper.getPropertyFromFileBrowser(shareName, "NET_SHARE_PATH");
            String userName = wrapper.getPropertyFromFileBrowser(shareName, "NET_SHARE_USER");
            String password = wrapper.getPropertyFromFileBrowser(shareName, "NET_SHARE_PWD");
            mount = fsmm.mountNetShare(shareFullName, userName, password, "CP-ENERGY");
        }
        return mount;
    }

    public FSMount mountInternalPoint(String localPath) throws IOException {
        FSMountManager fsmm = Activator.getMountManager();
        if (fsmm == null) {
            throw new IOException("Mount manager not available!");
        }
        // Unlike mountExternalPoint, this does not use the wrapper, and localPath goes straight to
        // the mount manager.
        return fsmm.mountLocalStorage("CP-ENERGY", localPath);
    }

    /**
     * All dialogs as separated public methods
     * getLocalizedProperty(key) because the exceptions come here as integers codes
     * and the message string should be retrieved internally here
     */
    public void showErrorMessageDialog(int code) {
        // Each call also prints the raw code to standard output.
        System.out.println("EnergyService.showErrorMessageDialog called with code: " + code);
        // The message key is built from the code, e.g. code 5 reads "MESSAGE_ERROR_5".
        String message = wrapper.getLocalizer().getLocalizedProperty("MESSAGE_ERROR_" + code);
        Activator.showErrorDialog(message, null);
    }

    public void showInfoMessageDialog(int code) {
        System.out.println("EnergyService.showInfoMessageDialog called with code: " + code);
        // This is the same lookup as the error dialog but with the MESSAGE_INFO_ prefix, and it
        // opens a note dialog.
        String message = wrapper.getLocalizer().getLocalizedProperty("MESSAGE_INFO_" + code);
        Activator.showNoteDialog(message, null);
    }

    public void showWarningMessageDialog(int code) {
        System.out.println("EnergyService.showWarningMessageDialog called with code: " + code);
        String message = wrapper.getLocalizer().getLocalizedProperty("MESSAGE_WARNING_" + code);
        Activator.showWarningDialog(message, null);
    }

}
