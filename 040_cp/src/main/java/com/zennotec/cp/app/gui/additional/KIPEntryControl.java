/*
 * Numeric keypad for IP entry, without sign or decimal keys.
 */
package com.zennotec.cp.app.gui.additional;

public class KIPEntryControl extends KNumpadControl
{
	public KIPEntryControl()
	{
		plusMinus.setVisible(false);
		dot.setVisible(false);
		ok.setEnabled(true);
	}
}
