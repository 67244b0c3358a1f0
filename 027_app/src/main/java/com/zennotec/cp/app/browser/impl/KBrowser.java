/*
 * A full-screen application that builds a KBrowserGUI in init, hands it the InternetBrowserContext
 * from the constructor, and exposes its page panel as the UI. getUI, activate and getState
 * dereference browserGUI, so they need init to have run and dispose not to have run yet; dispose
 * clears both references. getState reports the first view's URL, a cache figure from the context,
 * and the summed size of a cache folder.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;
import com.zalnoren.mgui.PComponent;

import java.io.File;

public class KBrowser extends KFullScreenApplication{

	public static final String APP_TYPE = "CP-WEB";
	public static final String[] APP_TYPES = {APP_TYPE};
	
	private InternetBrowserContext browserSettingsContext;
	
	private KBrowserGUI browserGUI;

	public KBrowser(InternetBrowserContext browserSettingsContext) {
		super(KBrowser.APP_TYPE);
		this.browserSettingsContext = browserSettingsContext;
	}

	@Override
	public String getName() {
		return "Browser";
	}

	@Override
	public void init() {
		this.browserGUI = new KBrowserGUI();
		this.browserGUI.setBrowserContext(this.browserSettingsContext);
	}

	@Override
	public void dispose() {
		// The context is detached from the GUI before the GUI is disposed. Any Throwable is
		// discarded, which also skips the remaining steps.
		try{
			this.browserGUI.setBrowserContext(null);
			this.browserGUI.dispose();
			this.browserGUI = null;
			this.browserSettingsContext = null;
		}catch(Throwable t) {}
	}

	@Override
	public PComponent getUI() {
		return this.browserGUI.pagePanel;
	}

	@Override
	public void activate() {
		this.browserGUI.showUI();
		// load the home page
		BrowserView bView = this.browserGUI.browserViews[0];
		// activate browser view before setting URL
		bView.activate(true);
		// home() runs on every activation, not just the first.
		bView.home();
        // set focus to the browser component
		bView.getComponent().requestFocus();
	}

	@Override
	public void deactivate() {
		try{
			this.browserGUI.hideUI();
		}catch(Throwable t) {}
	}

	@Override
	public void handleRequest(int dpId, Object value) {}
	
	public StateNode getState() {
		StateNode rootNode = new StateNode();
		rootNode.setName(APP_TYPE);

		// current URL
		rootNode.setProperty("@DS_CURRENT_URL", this.browserGUI.browserViews[0].getURLString());

		// available cache space
		InternetBrowserContext settingsContext = this.browserSettingsContext;
		InternetBrowserContext settingsContextCopy = this.browserSettingsContext;
		rootNode.setProperty("@DS_AVAILABLE_CACHE", new Integer(settingsContext.getInt(1004)));

		// used cache space
		DefaultBrowserContext cacheSettingsContext = this.browserSettingsContext;
		InternetBrowserContext unusedSettingsContext = this.browserSettingsContext;
		File cacheFolder = cacheSettingsContext.getFile(1001);
		// The total size of the folder's contents is reported; the cast to int truncates
		// values above Integer.MAX_VALUE.
		rootNode.setProperty("@DS_USED_CACHE", new Integer((int) folderSize(cacheFolder)));
		return rootNode;
	}

	/**
	 * Sums file lengths recursively. A plain file returns its own length, and a directory whose
	 * listing is null counts as 0. Example: a folder holding a 3-byte file and a subfolder with a
	 * 5-byte file gives 8.
	 */
	private static long folderSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				size += folderSize(children[i]);
			}
		}
		return size;
	}
}
