/*
 * Pushes this application's configuration into the InternetBrowserContext given at construction:
 * home page, cache limit and proxy settings. configurationInitted lets the superclass finish
 * first, then reads each key with the defaults about:blank, 100 and direct mode.
 */
package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;

public class BrowserWrapper extends ApplicationWrapper{
	
	// list of proxy modes
	private static final int PROXY_MODE_DIRECT = 1;
	/**
	 * Mode values 1 to 4 are also the bounds passed when PROXY_MODE is read.
	 */
	private static final int PROXY_MODE_DETECT_LAN = 2;
	private static final int PROXY_MODE_AUTOMATIC_URL = 3;
	private static final int PROXY_MODE_MANUAL = 4;
	
	private InternetBrowserContext browserContext;
	
	public BrowserWrapper(String appType, int appId, ApplicationFactory factory, InternetBrowserContext browserContext){
		super(appType, appId, factory);
		this.browserContext = browserContext;
	}

	protected void configurationInitted(){
		super.configurationInitted();
		
		String homePage = this.getString("HOMEPAGE", "about:blank");
		browserContext.setHomePage(homePage);
		
		byte cacheLimitPercents = this.getByte("CACHE_SIZE", 0, 100, (byte)100);
		browserContext.setCacheLimit(cacheLimitPercents);
		
		// proxy mode
		int proxyMode = this.getByte("PROXY_MODE", PROXY_MODE_DIRECT, PROXY_MODE_MANUAL, (byte)PROXY_MODE_DIRECT);
		// Only manual mode writes host, port and exceptions. Mode 2 (LAN detection) passes through
		// every branch and leaves the context's proxy-enable state as it was, while mode 1 turns
		// the proxy off.
		if (proxyMode==PROXY_MODE_MANUAL) {
			// enable proxy
			browserContext.setProxyEnable(true);
			
			// read proxy host
			String proxyHost = this.getString("PROXY_HTTP", null);
			browserContext.setProxyHost(proxyHost);
			
			// read proxy port
			int proxyPort = this.getInt("PROXY_HTTP_PORT", 8080);
			// The port falls back to 8080. The host and exception list default to null and are
			// passed on as read.
			browserContext.setProxyPort(proxyPort);
			
			// read proxy exceptions
			String proxyIgnoreList = this.getString("PROXY_HTTP_EX", null);
			browserContext.setProxyIgnore(proxyIgnoreList);
        
		} else if (proxyMode==PROXY_MODE_AUTOMATIC_URL){
			// the automatic configuration URL is read but not applied
			this.getString("PROXY_HTTP_URL", null);
		} else if (proxyMode!=PROXY_MODE_DETECT_LAN){
			// disable proxy
			browserContext.setProxyEnable(false);
		}
	}
	
}
