/*
 * Dialog info built with type code 4 and the given application type.
 */
package com.zennotec.cp.app.gui.dialogs;

public class AlarmDialogInfo extends DialogInfo {
    public AlarmDialogInfo(String appType) {
        super(4, appType);
    }
}
