/*
 * Loads the plugin and, on its first start, copies every file under the bundle's "resources"
 * folder into the bundle's private data area. start stores the bundle context in
 * CPIntercomResourceProviderImpl.bc, which findEntries and the resource provider both read, so it
 * must run first. extractFile strips the "resources/" prefix from each entry path and streams the
 * entry into a file. log goes through the running plugin instance.
 */
package com.zennotec.ipp.impl.intercom;

import com.zennotec.ipp.core.objects.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin
{
	private static final String RESOURCE_BASE = "resources";
	public static final String PLUGIN_ID = "com.zennotec.ipp.intercom";

	private static Activator plugin;

	@Override
    public void start(BundleContext context) throws Exception
	{
		super.start(context);

		plugin = this;
		// The provider reads this static field for every file lookup, and findEntries below also
		// uses it, so it must be set before extraction begins.
		CPIntercomResourceProviderImpl.bc = context;

		// A data area that already has any file or folder counts as already extracted, so later
		// starts skip copying. Deleting that folder makes the next start copy everything again.
		if (context.getDataFile("").list().length > 0)
		{
			return;
		}
		// Bundle.findEntries returns null when the path is absent, hence the null check below.
		Enumeration<URL> entries = findEntries(RESOURCE_BASE, "*", true);
		if (entries == null)
		{
			return;
		}

		while (entries.hasMoreElements())
		{
			URL entry = entries.nextElement();
			String targetPath = entry.getPath();
			try
			{
				extractFile(CPIntercomResourceProviderImpl.bc, entry, targetPath);

			} catch (Exception e)
			{
				// Failures are logged and the loop moves on, so one bad entry does not stop the
				// others from being copied.
				log(4, getClass().getName()
				        + " failed to extract: " + entry, e);
			}
		}

	}

	private Enumeration<URL> findEntries(String path, String filePattern, boolean recurse)
	{
		return CPIntercomResourceProviderImpl.bc.getBundle().findEntries(path, filePattern, recurse);
	}

	@Override
    public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault()
	{
		return plugin;
	}

	public static org.eclipse.jface.resource.ImageDescriptor getImageDescriptor(
	        String path)
	{
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Copies a bundle entry into the bundle's data area, relative to the
	 * resources folder.
	 * 
	 * @param bc
	 * @param entry
	 * @param target
	 * @throws IOException
	 */
	private void extractFile(BundleContext bc, URL entry, String target)
	        throws IOException
	{
		// Folder entries end in "/" and are skipped. Their folders are created by mkdirs when a
		// file inside them is written.
		if (entry.getPath().endsWith("/"))
		{
			return;
		}
		InputStream in = null;
		try
		{
			in = entry.openStream();
		} catch (Exception e)
		{
			return;
		}
		// For example, "/resources/localization/singletons/CP-INTCOM_en.properties" finds
		// "resources" at index 1 and is cut from 1+9+1=11, giving
		// "localization/singletons/CP-INTCOM_en.properties". The +1 drops the slash after the
		// folder name.
		int resBase = target.indexOf(RESOURCE_BASE);
		if (resBase != -1)
		{
			target = target.substring(resBase + RESOURCE_BASE.length() + 1,
			        target.length());
		}
		File targetFile = bc.getDataFile(target);
		File f = targetFile.getParentFile();
		f.mkdirs();

		OutputStream out = null;
		try
		{
			// The false flag overwrites any existing file instead of appending to it.
			out = new FileOutputStream(targetFile, false);
			int read = 0;
			byte[] buf = new byte[4096];
			while ((read = in.read(buf)) != -1)
			{
				out.write(buf, 0, read);
			}
		} finally
		{
			tryClosing(in);
			tryClosing(out);
		}
	}

	static void tryClosing(Closeable c)
	{
		// Accepts null, so callers can pass streams that were never opened. Errors from close are
		// ignored.
		if (c == null)
		{
			return;
		}
		try
		{
			c.close();
		} catch (Exception e)
		{
			// eat
		}
	}

	public static void log(int status, String message, Throwable e)
	{
		// Works only between start and stop, because getDefault is null outside that window.
		getDefault().getLog().log(
		        new Status(status, PLUGIN_ID, -1, message, null, e));
	}
}
