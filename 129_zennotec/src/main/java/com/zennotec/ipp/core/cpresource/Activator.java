package com.zennotec.ipp.core.cpresource;

import com.zennotec.ipp.core.objects.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator for the OSGi bundle.
 * 
 */

public class Activator extends AbstractUIPlugin {
	
	/** Installation directory name */
	private static final String PLUGINS_BASE = "plugins";
	/** Resource directory name */
	private static final String RESOURCE_BASE = "resources";
	
	/** Plugin ID */
	static final String PLUGIN_ID = "cpresource";
	/** Name of the properties database */
	public static final String DB_NAME = "properties.db";
	/** Development version flag */
	public static final boolean DEV_VERSION = false;
	
	/** Currently active instance of the bundle */
	private static Activator activeInstace;
	/** bundle context as passed to start and used to extract resources */
	private BundleContext bc;
	/** base directory for resources */
	private File base;

	/**
	 * Start the bundle, i.e. locate the resource directory of the installation
	 * 
	 * @param bc bundle's context as passed by the framework
	 * @throws Exception on any error
	 */
	public void start( final BundleContext bc ) throws Exception {
		// Published before any resource lookup, so code that runs during startup can already reach
		// this instance through getActiveInstance.
		activeInstace = this;
		this.bc = bc;
		// find installation base
		File base = new File( Platform.getInstallLocation().getURL().getPath() + '/' + PLUGINS_BASE );
		// If the plugins directory is missing or has no matching entry, base stays at the plugins
		// directory itself rather than becoming null.
		if( base.isDirectory() ) {
			final String[] files = base.list();
			for( final String name : files ) {
				// Matching is by substring, so any installed folder whose name contains the plugin
				// ID qualifies, and the first such folder with a resources subdirectory wins in
				// list order.
				if( name.indexOf( PLUGIN_ID ) != -1 ) {
					final File candidate = new File( base, name + '/' + RESOURCE_BASE );
					if( candidate.isDirectory() ) {
						base = candidate;
						break;
					}
				}
			}
		}
		// base is always non-null here, so this error entry is never logged.
		if( base == null ) {
			this.getLog().log( new Status(
					IStatus.ERROR, PLUGIN_ID, "Could not find installation resource directory: " + base, null, null ) );
		}
		this.base = base;
	}

	/**
	 * Extract all resources of this bundle to the storage area.
	 * If they already are available the resources are overwritten
	 */
	private void extractResourcesToStorage( ) {
		// extract template files from the JAR archive
		final Enumeration<URL> entries = bc.getBundle().findEntries( RESOURCE_BASE, "*", true );
		// findEntries walks the bundle recursively with pattern "*", so directory entries are
		// listed as well; extractFile skips them.
		while( entries.hasMoreElements() ) {
			final URL entry = entries.nextElement();
			final String targetPath = entry.getPath();
			try {
				// Each entry is handled on its own, so one failed extraction is logged and the
				// rest continue.
				extractFile( bc, entry, targetPath );
			}
			catch( final Exception ex ) {
				this.getLog().log( new Status(
						IStatus.ERROR, PLUGIN_ID, "Failed to extract resource: " + entry + " to " + targetPath, null, ex ) );
			}
		}
	}

	
	/**
	 * Stop the bundle, close database
	 * 
	 * @param bc bundle context
	 * @throws Exception on any error
	 */
	public void stop(  final BundleContext bc  ) throws Exception {
		// Closing the provider's database must not stop shutdown, so any failure is ignored and
		// the static state below is still cleared.
		try {
			if (CPResourceProviderImpl.getInstance() != null) {
				CPResourceProviderImpl.getInstance().close();
			}
		}
		catch( final Exception ex ) { }
		activeInstace = null;
		this.bc = null;
	}

	
	/**
	 * Extract one file from the given entry URI
	 * 
	 * @param bc bundle context
	 * @param entry input entry as URI
	 * @param target to extract to (relative to .data directory of bundle)
	 * @throws IOException on any error
	 */
	private void extractFile( final BundleContext bc, final URL entry, String target ) throws IOException {
		// is it a directory?
		if( entry.getPath().endsWith( "/" ) ) {
			// Bundle directory URLs end with '/' and have no content; their target directories are
			// created by mkdirs when their files are written.
			return;
		}
		InputStream in = null;
		try {
			in = entry.openStream();
		}
		catch( final Exception ex ) {
			// An entry that cannot be opened is logged and skipped instead of aborting the whole
			// extraction.
			this.getLog().log(  new Status( IStatus.ERROR, PLUGIN_ID, "Error opening stream: " + entry, null, ex  ) );
			return;
		}
		// get name of file relative to the resource directory
		final int resBase = target.indexOf( RESOURCE_BASE );
		if( resBase != -1 ) {
			// Strips everything up to and including "resources/", e.g. "/resources/skin/a.png"
			// becomes "skin/a.png", so files land relative to the bundle data area.
			target = target.substring( resBase + RESOURCE_BASE.length() + 1, target.length() );
		}
		final File targetFile = bc.getDataFile( target );
		final File f = targetFile.getParentFile();
		f.mkdirs();
		OutputStream out = null;
		try {
			// Opening with append set to false truncates any existing file, which is how earlier
			// extractions are overwritten.
			out = new FileOutputStream( targetFile, false );
			in = entry.openStream();
			int read = 0;
			final byte[] buf = new byte[4096];
			while( ( read = in.read( buf ) ) != -1 ) {
				out.write( buf, 0, read );
			}
		}
		finally {
			// The stream opened first is replaced at the assignment above without being closed, so
			// only the second stream is closed here.
			tryClosing( in );
			tryClosing( out );
		}
	}
	

	/**
	 * Get the active instance of this bundle and return the single access point to this code.
	 * 
	 * @return current active instance or null
	 */
	static Activator getActiveInstance( ) {
		return activeInstace;
	}
	
	
	/**
	 * Get the resource directory of this bundle
	 * 
	 * @return resource directory
	 */
	File getResourceBase( ) { 
		return base;
	}
	
	
	/**
	 * Close closeable object if it is not null and ignore any exception thrown
	 * 
	 * @param c closeable to close or null
	 */
	public static void tryClosing( final Closeable c ) {
		if( c == null ) {
			return;
		}
		try {
			c.close();
		}
		catch( final Exception ex ) { }
	}
}
