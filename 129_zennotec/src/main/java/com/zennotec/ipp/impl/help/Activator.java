package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.objects.Status;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the help plug-in: its shared instance, whose bundle holds the help pages, and its log.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.zennotec.ipp.help";

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, mirroring start, which sets it after super.start.
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void log(int status, String message, Throwable e) {
		// getDefault() is null before start and after stop. Logging at those times throws
		// NullPointerException.
		getDefault().getLog().log(new Status(status, PLUGIN_ID, -1, message, null, e));
	}
}
