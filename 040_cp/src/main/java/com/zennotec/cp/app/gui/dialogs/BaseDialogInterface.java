package com.zennotec.cp.app.gui.dialogs;

/**
 * Marker interface for the standard dialogs.
 */
public interface BaseDialogInterface {
}
