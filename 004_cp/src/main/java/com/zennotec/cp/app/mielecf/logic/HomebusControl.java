/*
 * Keeps a list of appliance wrappers, matches them against gateway devices, runs gateway actions
 * and shows notice, warning and error dialogs. Device updates and lookups walk a clone of the
 * list. When a device array is given, a wrapper with no matching device is detached. Every dialog
 * path builds a dialog info object and sets its localized title (warnings and errors also get the
 * current date), then passes it to showDialog. showDialog adds the OK button text, subtype and
 * message and hands it to the shared DialogManager.
 */
package com.zennotec.cp.app.mielecf.logic;

import com.zennotec.cp.app.gui.dialogs.DialogInfo;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.app.mielecf.Activator;
import com.zennotec.cp.app.mielecf.app.MieleApplianceWrapper;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.utils.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class HomebusControl {
    private static final String RESOURCE_DIALOG_ERROR_TITLE = "Error.Dialog.Title";
    private static final String RESOURCE_DIALOG_WARNING_TITLE = "Warning.Dialog.Title";
    private static final String RESOURCE_DIALOG_NOTICE_TITLE = "Notice.Dialog.Title";
    private static final String RESOURCE_BUTTON_OK = "Button.OK";
    private static final String RESOURCE_ACTION_ERROR = "Action.Error";

    /**
     * Holds MieleApplianceWrapper objects in the order they were added. Readers loop over a clone,
     * so an add or clear during a scan does not change the loop they are running.
     */
    private Vector controls;

    public HomebusControl() {
        controls = new Vector(10);
    }

    public void addApplianceControl(MieleApplianceWrapper aCtrl) {
        controls.addElement(aCtrl);
    }

    /**
     * Scans from the last element to the first, so if two wrappers share an instance id, the one
     * added most recently is returned; returns null when none matches.
     */
    public MieleApplianceWrapper getApplianceControl(int instanceId) {
        Vector clone = (Vector) controls.clone();
        int size = clone.size();
        while (size-- > 0) {
            MieleApplianceWrapper aCtrl = (MieleApplianceWrapper) clone
                    .elementAt(size);
            if (aCtrl.getInstanceId() == instanceId) {
                return aCtrl;
            }
        }
        return null;
    }

	/**
	 * Does nothing without a gateway. A response code of 1 is treated as failure: the
	 * "Action.Error" text is localized with descKey as its replacement and shown as an error
	 * dialog with subtype "action error " + descKey.
	 */
	public void executeAction(String url, String descKey) {

		MieleGateway mieleGateway = Activator.mieleGateway;
		if (mieleGateway != null) {
			ActionExecutionInfo actionInfo = mieleGateway.executeAction(url);
			int code = actionInfo.getResponseCode();
			if (code == 1) {
				String[] replacements = { descKey };
				String message = Activator.localizeText(RESOURCE_ACTION_ERROR,
						replacements);
				showErrorDialog("action error " + descKey, message);
			}
		}
	}

    public void clear() {
        controls.clear();
    }

    public void dispose() {
        clear();
    }

    public void devicesUpdated(HomebusDevice[] devices) {
        Vector clone = (Vector) controls.clone();
        int size = clone.size();
        while (size-- > 0) {
            MieleApplianceWrapper aCtrl = (MieleApplianceWrapper) clone.elementAt(size);
            setHomebusDeviceToControl(devices, aCtrl);
        }
    }

    /**
     * Only calls matchUID for each wrapper and ignores the result, so unlike devicesUpdated it
     * never clears a wrapper's device.
     */
    public void deviceUpdated(HomebusDevice device) {
        Vector clone = (Vector) controls.clone();
        int size = clone.size();
        while (size-- > 0) {
            MieleApplianceWrapper aCtrl = (MieleApplianceWrapper) clone.elementAt(size);
            setHomebusDeviceToControl(device, aCtrl);
        }
    }

    /**
     * Stops at the first device whose matchUID returns true. If devices is null or empty, or
     * nothing matches, the wrapper's device is set to null. For example, with three devices where
     * the second matches, the loop ends at index 1 and nothing is cleared.
     */
    private static void setHomebusDeviceToControl(HomebusDevice[] devices, MieleApplianceWrapper aCtrl) {
        boolean deviceSet = false;
        if (devices != null) {
            for (int i = 0; i < devices.length; i++) {
                HomebusDevice device = devices[i];
                if (setHomebusDeviceToControl(device, aCtrl)) {
                    deviceSet = true;
                    break;
                }
            }
        }
        if (!deviceSet) {
            aCtrl.setHomebusDevice(null);
        }
    }

    private static boolean setHomebusDeviceToControl(HomebusDevice device, MieleApplianceWrapper aCtrl) {
        return aCtrl.matchUID(device);
    }

    /**
     * Method setHomebusDeviceToControl.
     * Matches the control against the devices currently known by the gateway.
     * @param aCtrl
     */
    public void setHomebusDeviceToControl(MieleApplianceWrapper aCtrl) {
        MieleGateway mieleGateway = Activator.mieleGateway;
        // With no gateway the array is null, so the wrapper ends up detached.
        HomebusDevice devices[] = mieleGateway != null ? mieleGateway.getHomebusDevices() : null;
        setHomebusDeviceToControl(devices, aCtrl);
    }

    public void populateError(String error) {
        // empty implementation
    }

    /**
     * method isOnline.
     * @param s
     * @return Boolean
     */
    public static Boolean isOnline(String s) {
        // s must be non-null and non-empty or charAt throws. Only the first character counts:
        // "1xyz" gives TRUE and "2" gives FALSE.
        char c = s.charAt(0);
        if (c != '0' && c != '1') {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    public static void showNoticeDialog(InfoLine infoLine, String baseName) {
        // With baseName "Oven", a line named "Temp" and value "180", the subtype is "Oven Temp"
        // and the message is "Oven", a newline, then "180".
        String subType = new StringBuffer().append(baseName).append(" ").append(infoLine.getName()).toString();
        String message = new StringBuffer().append(baseName).append('\n').append(infoLine.getValue()).toString();
        showNoticeDialog(subType, message);
    }

    public static void showNoticeDialog(String subType, String message) {
        // create dialog info
        DialogInfo dialogInfo = new DialogInfo(3, "CP-MIELE");
        // Notice dialogs get a title but, unlike warnings and errors, no date.
        dialogInfo.setTitle(Activator.localizeText(RESOURCE_DIALOG_NOTICE_TITLE, null));
        showDialog(dialogInfo, subType, message);
    }

    public static void showWarningDialog(InfoLine infoLine, String baseName) {
        // create dialog info
        WarningDialogInfo dialogInfo = new WarningDialogInfo(2, "CP-MIELE");
        dialogInfo.setTitle(Activator.localizeText(RESOURCE_DIALOG_WARNING_TITLE, null));
        setDateToDialog(dialogInfo); // set date
        String subType = new StringBuffer().append(baseName).append(" ").append(infoLine.getName()).toString();
        String message = new StringBuffer().append(baseName).append('\n').append(infoLine.getValue()).toString();
        showDialog(dialogInfo, subType, message);
    }

    public static void showErrorDialog(InfoLine infoLine, String baseName) {
        String subType = new StringBuffer().append(baseName).append(" ").append(infoLine.getName()).toString();
        String message = new StringBuffer().append(baseName).append('\n').append(infoLine.getValue()).toString();
        showErrorDialog(subType, message);
    }

    /**
     * Builds the same dialog type as a warning and differs only in the localized title.
     */
    private static void showErrorDialog(String subType, String message) {
        // create dialog info
        WarningDialogInfo dialogInfo = new WarningDialogInfo(2, "CP-MIELE");
        dialogInfo.setTitle(Activator.localizeText(RESOURCE_DIALOG_ERROR_TITLE, null));
        setDateToDialog(dialogInfo); // set date
        // show the dialog
        showDialog(dialogInfo, subType, message);
    }

    private static void setDateToDialog(DialogInfo dialogInfo) {
        Date date = new Date(System.currentTimeMillis());
        // Stamps the dialog with the current time in the localized short format, taken when the
        // dialog is built.
        dialogInfo.setDate(DateUtils.localizeDate(date, true, DateFormat.SHORT));
    }

    private static void showDialog(DialogInfo dialogInfo, String subType, String message) {
        // Shared last step: button text, subtype and message must all be set before the dialog
        // goes to the manager.
        dialogInfo.setButtonText(Activator.localizeText(RESOURCE_BUTTON_OK, null));
        dialogInfo.setAppSubType(subType);
        dialogInfo.setMessage(message);
        // show the dialog
        DialogManager.getInstance().showDialog(dialogInfo);
    }
}
