package com.zennotec.cp.impl.gui.wtimer.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.wtimer.SWTimerApplication;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.gui.settings.TreeRow;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;

/**
 * This class is the implementation of the settings entry for simple week timer plugin.
 */
public class SWTimerSettingsEntry implements SingleEntry {

	// the main panel
	private BaseSettingsPanel mainPanel;

	// the application service
	private SWTimerApplication application;

	private ApplicationLocalizer localizer;

	public SWTimerSettingsEntry(final SWTimerApplication application, final ApplicationLocalizer localizer)
	{
		this.application = application;
		this.localizer = localizer;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.gui.settings.SettingsEntry#getTreePath()
	 */
	public String[] getTreePath()
	{
		// This is a fixed key for the settings tree, not localized; the display name comes from
		// getNodesDisplayNames.
		return new String[] { "simpleweeklytimer.settings.root" };
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.gui.settings.SettingsEntry#getNodesDisplayNames()
	 */
	public String[] getNodesDisplayNames()
	{
		return new String[] { localizer.getLocalizedProperty("TITLE") };	//$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.gui.settings.SingleEntry#createPanel()
	 */
	public KComponent createPanel()
	{
		// A new panel is built on every call and replaces the stored one; only the latest panel is
		// destroyed later.
		mainPanel = new SWTimerSettingsPanel(application, localizer);
		return mainPanel;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.gui.settings.SingleEntry#setTreeRow(com.zennotec.cp.gui.settings.TreeRow)
	 */
	public void setTreeRow(final TreeRow row)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.cp.gui.settings.SingleEntry#destroyPanel(com.zennotec.cp.app.gui.basic.KComponent)
	 */
	public void destroyPanel(final KComponent panel)
	{
		// The panel argument is ignored; the panel that was last created is the one destroyed.
		destroy();
	}

	/**
	 * Destroy method.
	 */
	protected void destroy()
	{
		// The null check makes repeated destroy calls harmless, because the field is cleared after
		// the first one.
		if (mainPanel != null)
		{
			mainPanel.destroy();
			mainPanel = null;
		}
	}

}
