package com.zennotec.cp.impl.app.mielecf;

import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleGateway;

import java.util.ArrayList;
import java.util.List;

/**
 * HomebusControl is used as communication from the MieleControlFrame's and the MieleGateway.
 * It is reponsible as data consumer for all updates from the Miele gateway like start (update status for all homebus
 * devices) and status (update status for one homebus device)
 */
public class HomebusControl {
    
    /**
     * Application type under which gateway notices, warnings and errors are posted to
     * SystemNotifications. It differs from the control frame type.
     */
    private static final String TYPE_MIELE_GW = "CP-MIELE-GW";
    private static final String MESSAGE_NOTICE = "Notice.Message";
    private static final String MESSAGE_WARNING = "Warning.Message";
    private static final String MESSAGE_ERROR = "Error.Message";

    // Stores the collection of active Miele control frames
    private List controls;

    // Refers the factory
    private MieleCFApplicationFactory factory;

    /**
     * Constuct a HomebusControl instance.
     * 
     * @param factory the owning Factroy reference
     */
    public HomebusControl(MieleCFApplicationFactory factory) {
        this.factory = factory;
        this.controls = new ArrayList();
    }

    /**
     * Add a MieleControlImpl as Appliance to the collection of Miele applications
     * 
     * @param app the new Miele appliance
     */
    public void addMieleAppliance(MieleControlFrameImpl app) {
        controls.add(app);
    }

    /**
     * Remove a MieleControlImpl from the collection of Miele applications
     * 
     * @param app the appliance to remove
     */
    public void removeMieleAppliance(MieleControlFrameImpl app) {
        controls.remove(app);
    }

    /**
     * Interface which is used from the MieleControlFrameImpl used to execute the action on the gateway
     * 
     * @param actionURL the URL to execute
     * @param actionName the name of the action
     * @return the result of the call, or null if no gateway is available
     */
    public ActionExecutionInfo executeAction(String actionURL, String actionName) {
        MieleGateway gateway = this.factory.getMieleGateway();
        return gateway != null ? gateway.executeAction(actionURL) : null;
    }

    /**
     * Clear Array of Miele Control Frames
     */
    public void clear() {
        this.controls.clear();
    }

    /**
     * Dispose the class and its resources
     */
    public void dispose() {
        this.clear();
    }

    /**
     * Push update for all active appliance, because the MieleGateway gives an notification that
     * the device on the homebus was added, removed or updated
     */
    public void devicesUpdated(HomebusDevice[] devices) {
        // Iterates over an array snapshot, so frames added or removed during the update do not
        // disturb the loop.
        MieleControlFrameImpl[] apps = this.getAppliances();
        for (int i = 0; i < apps.length; i++) {
            setHomebusDeviceToControl(devices, apps[i]);
        }
    }
    
    /**
     * Copies the list into a typed array, which is empty when no frames are registered.
     */
    private MieleControlFrameImpl[] getAppliances() {
        MieleControlFrameImpl[] result = new MieleControlFrameImpl[this.controls.size()];
        return (MieleControlFrameImpl[]) this.controls.toArray(result);
    }

    /**
     * Push update for all active appliances, because the MieleGateway gives an update for one appliance
     */
    public void deviceUpdated(HomebusDevice device) {
        // Offers the single device to every frame, and each frame decides by UID match. A frame
        // that does not match is left unchanged here, unlike in devicesUpdated.
        MieleControlFrameImpl[] apps = this.getAppliances();
        for (int i = 0; i < apps.length; i++) {
            setHomebusDeviceToControl(device, apps[i]);
        }
    }

    /**
     * Binds the frame to the first device whose UID it matches and stops there. When the array is
     * null, empty or has no match, the frame's device is set to null, so a frame never keeps a
     * device the gateway no longer reports.
     */
    private static void setHomebusDeviceToControl(HomebusDevice[] devices, MieleControlFrameImpl app) {
        boolean hasNoDevice = true;
        if (devices != null) {
	        for (int d = 0; d < devices.length; d++) {
	            if (setHomebusDeviceToControl(devices[d], app)) {
	                hasNoDevice = false;
	                break;
	            }
	        }
        }
        
        if (hasNoDevice) {
            app.setHomebusDevice(null);
        }
    }
    
    /**
     * Returns whether matchUID accepted the device. Binding the device to the frame is left to
     * matchUID itself.
     */
    private static boolean setHomebusDeviceToControl(HomebusDevice device, MieleControlFrameImpl app) {
    	return app.matchUID(device);
    }
    
    /**
     * Used when one frame needs its device looked up on demand. With no gateway the device array
     * is null, so the frame's device is cleared.
     */
    public void setHomebusDeviceToControl(MieleControlFrameImpl app) {
        MieleGateway mieleGateway = this.factory.getMieleGateway();
        HomebusDevice[] devices = mieleGateway != null ? mieleGateway.getHomebusDevices() : null;
        setHomebusDeviceToControl(devices, app);
    }

    /**
     * Receives an error message from the gateway; currently ignored.
     * 
     * @param raw the error string
     */
    public void populateError(String raw) {
    }
    
    /**
     * Only the first character is checked: '0' and '1' both count as online, anything else as
     * offline. An empty string throws StringIndexOutOfBoundsException and null throws
     * NullPointerException.
     */
    public static Boolean isOnline(final String raw) {
        char v = raw.charAt(0);
        if (v == '0' || v == '1') {
	        return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Create a dialog with an notice and some information from the info line
     * 
     * @param infoLine the info line which contains the information
     * @param headline displays in the headline
     */
    public void showNoticeDialog(InfoLine infoLine, String headline) {
        // Notices are silently dropped while no SystemNotifications service is bound. The params
        // order is headline, info line name, info line value.
        SystemNotifications sysNotifications = this.factory.getSystemNotifications();
        if (sysNotifications != null) {
	        String[] params = new String[]{headline, infoLine.getName(), infoLine.getValue()};
	        sysNotifications.postInfo(TYPE_MIELE_GW, MESSAGE_NOTICE,
	            params, System.currentTimeMillis());
        }
    }

    /**
     * Create a dialog with an warning and some information from the info line
     * 
     * @param infoLine the info line which contains the information
     * @param headline displays in the headline
     */
    public void showWarningDialog(InfoLine infoLine, String headline) {
        SystemNotifications sysNotifications = this.factory.getSystemNotifications();
        if (sysNotifications != null) {
	        String[] params = new String[]{headline, infoLine.getName(), infoLine.getValue()};
	        sysNotifications.postWarning(TYPE_MIELE_GW, MESSAGE_WARNING,
	            params, System.currentTimeMillis());
        }
    }

    /**
     * Create a dialog with an error and some information from the info line
     * 
     * @param infoLine the info line which contains the information
     * @param headline displays in the headline
     */
    public void showErrorDialog(InfoLine infoLine, String headline) {
        SystemNotifications sysNotifications = this.factory.getSystemNotifications();
        if (sysNotifications != null) {
	        String[] params = new String[]{headline, infoLine.getName(), infoLine.getValue()};
	        sysNotifications.postError(TYPE_MIELE_GW, MESSAGE_ERROR,
	            params, System.currentTimeMillis());
        }
    }


}
