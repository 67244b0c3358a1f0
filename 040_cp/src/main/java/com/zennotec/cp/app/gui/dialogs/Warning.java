/*
 * A Notice variant for warnings that reads its settings from the DialogWarning section and shows
 * the CP-MC_DIA_warn icon. Its title layout also passes a fixed left inset for the date.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;

class Warning extends Notice
{
	/**
	 * Pixel inset added to the left of the date, passed as the extra argument to the panel's
	 * setTitle.
	 */
	private static final int INSETS_DATE_LEFT = 4;
	
	// ctor
	protected Warning()
	{
		super("Warning"); //$NON-NLS-1$
	}

	protected String getSection()
	{
		return "DialogWarning"; //$NON-NLS-1$
	}

	protected String getIconConstant()
	{
		return "CP-MC_DIA_warn"; //$NON-NLS-1$
	}

	public void setTitle(Font font, Color color, Color seperatorColor, int x, int y, int separatorY, int dateX)
	{
		this.mainPanel.setTitle(font, color, seperatorColor, x, y, separatorY, dateX, INSETS_DATE_LEFT);
	}
}
