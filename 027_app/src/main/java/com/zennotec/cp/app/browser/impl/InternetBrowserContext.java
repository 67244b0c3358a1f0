package com.zennotec.cp.app.browser.impl;

import com.zalnoren.mbs.impl.browser.core.settings.DefaultBrowserContext;

/**
 * This class handles all initialization before start browser in KE
 * (set proxy and other settings before it reads property during start)
 */
public class InternetBrowserContext extends DefaultBrowserContext {

	public void dispose() {
		
	}

	/**
	 * Settings are written as system properties and must be set before the browser reads them at
	 * start.
	 */
	void setHomePage(String address) {
		// A null value leaves any earlier setting unchanged.
		if (address != null) {
			System.setProperty("kp.browser.home", address);
		}
	}

	void setProxyEnable(boolean enable) {
		// Boolean and port values are stored as text, e.g. port 8080 becomes "8080".
		System.setProperty("http.proxyEnable", "" + enable);
	}
	
	void setProxyHost(String host) {
		if (host != null) {
			System.setProperty("http.proxyHost", host);
		}
	}
	
	void setProxyPort(int port) {
		System.setProperty("http.proxyPort", "" + port);
	}
	
	void setProxyIgnore(String ignoreList) {
		if (ignoreList != null) {
			System.setProperty("http.nonProxyHost", ignoreList);
		}
	}
	
	void setCacheLimit(int percents) {
	}
}
