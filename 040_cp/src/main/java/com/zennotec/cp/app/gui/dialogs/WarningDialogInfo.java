/*
 * Holds a warning dialog's id and text by passing both to DialogInfo.
 */
package com.zennotec.cp.app.gui.dialogs;

public class WarningDialogInfo extends DialogInfo
{
	public WarningDialogInfo(int id, String text)
	{
		super(id, text);
	}
}
