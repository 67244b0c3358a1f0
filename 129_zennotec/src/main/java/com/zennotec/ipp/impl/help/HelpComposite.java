/*
 * Shows context help pages in an embedded browser. At init a properties map is loaded from a
 * language-specific resource, falling back to English, and it maps context ids to HTML page names.
 * openContextHelp turns an id into a page under /resources/ in the plugin bundle and loads it.
 * Navigation to a location carrying the online-help marker is cancelled and passed to
 * HelpUtil.openHelp instead.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.util.HelpUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * This class represents the help area.
 * It lets the user to open the specific pages according to the
 * context where the user is working in the Interface panels development.
 */
public class HelpComposite extends DefaultExpandComposite implements LocationListener {

	/**
	 * Package-private; HelpArea reads it to set keyboard focus data.
	 */
	Browser browser;
	private static final String ONLINE_HELP_LINK = "ohlink_"; 

	Properties map;

	public HelpComposite(Composite parent) {
		super(parent);
	}

	/**
	 * The map must be loaded before the first openContextHelp call, which reads it.
	 */
	protected void init() {
		super.init();
		map = new Properties();
		loadMap(map, "contexthelp");
		browser = new Browser(expandComposite, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		browser.setLayoutData(gd);
		browser.addLocationListener(this);
		openContextHelp("context.panel"); //$NON-NLS-1$
	}

	public void openContextHelp(String id) {
		String page = map.getProperty(id);
		// Unknown ids fall back to the project-level page.
		if (page == null) {
			page = "projectlevel.html"; //$NON-NLS-1$
		}
		openHTMLPage("/resources/" + page); //$NON-NLS-1$
	}

	private void openHTMLPage(String page) {
		// FileLocator.resolve turns the bundle URL into one the browser can load; on an
		// IOException the error is logged and the current page stays.
		URL url = Activator.getDefault().getBundle().getResource(page); 
		//page should start with "/"
		try {
			browser.setUrl(FileLocator.resolve(url).toString());
		} catch (IOException e1) {
			Activator.log(IStatus.ERROR, "Error opening page: "+page, e1);
		}
	}

	public void changed(LocationEvent event) {
	}

	public void changing(LocationEvent event) {
		event.doit = loadOnlineHelp(event.location);
		// Online help links are opened externally; the browser stays on the current page
		if(!event.doit) {
			browser.refresh();
		}
	}

	public void dispose() {
		if(browser != null) {
			browser.dispose();
			browser = null;
		}
	}

	/**
	 * Returns false for online-help links after opening them through HelpUtil, true otherwise. A
	 * null location counts as empty, and the marker must appear after index 0. The text after its
	 * first occurrence is the help id, so 'file:/x/ohlink_topic' opens 'topic'.
	 */
	private boolean loadOnlineHelp(String location) {
		if(location == null) {
			location = ""; //$NON-NLS-1$
		}
		if(location.indexOf(ONLINE_HELP_LINK) > 0) {
			location = location.substring(location.indexOf(ONLINE_HELP_LINK)+ONLINE_HELP_LINK.length());
			HelpUtil.openHelp(location);
			return false;
		}
		return true;
	}

	/**
	 * Reads the language from the IPP.language system property, default 'en', and loads
	 * filename_lang.properties from HelpArea's package. Any failure there is logged and
	 * filename_en.properties is loaded instead; an IOException from that fallback is logged too.
	 */
	protected static void loadMap(Properties loadinto, String filename) {
		String lang = System.getProperty("IPP.language","en"); //$NON-NLS-1$
		try {
			boolean loaded = false; 
			if(lang != null) {
				try {
					loadinto.load(HelpArea.class.getResourceAsStream(filename+"_"+lang+".properties")); //$NON-NLS-1$ //$NON-NLS-2$
					loaded = true;
				} catch(FileNotFoundException e) {
					Activator.getDefault().getLog().log(
							new com.zennotec.ipp.core.objects.Status(
									IStatus.ERROR,
									"com.zennotec.ipp.help",
									"No file for context help ("+filename+"_"+lang+".properties) found for the language "+lang, null, e)); //$NON-NLS-1$
				} catch(Exception e) {
					Activator.getDefault().getLog().log(
							new com.zennotec.ipp.core.objects.Status(
									IStatus.ERROR,
									"com.zennotec.ipp.help",
									"Error loading "+filename+"_"+lang+".properties", null, e)); //$NON-NLS-1$
				}
			}
			if(!loaded) {
				loadinto.load(HelpArea.class.getResourceAsStream(filename+"_en.properties")); //$NON-NLS-1$
			}
		} catch (FileNotFoundException e) {
			Activator.getDefault().getLog().log(
					new com.zennotec.ipp.core.objects.Status(
							IStatus.ERROR,
							"com.zennotec.ipp.help",
							"Cannot load"+filename+"_en.properties",null,e)); //$NON-NLS-1$
		} catch (IOException e) {
			Activator.getDefault().getLog().log(
					new com.zennotec.ipp.core.objects.Status(
							IStatus.ERROR,
							"com.zennotec.ipp.help",
							"Cannot load"+filename+"_en.properties",null,e)); //$NON-NLS-1$
		}
	}	
}
