package com.zennotec.cp.app.browser.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.browser.impl.activator.Activator;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.WarningDialogInfo;
import com.zennotec.cp.sys.browser.BrowserService;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.DateUtils;

import java.util.Date;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This wrapper is responsible for browser service registration.
 * 
 */
public class BrowserAppWrapper extends ApplicationWrapper {

	/**
	 * Constant for the proxy "DIRECT" mode. This mode indicates that there is
	 * no HTTP proxy server.
	 */
	private static final byte PROXY_MODE_DIRECT = 1;

	/**
	 * Constant for the proxy mode "DETECT LAN". This mode indicates that the
	 * terminal will detect the proxy server automatically inside the local
	 * network.
	 */
	private static final byte PROXY_MODE_DETECT_LAN = 2;

	/**
	 * Constant for the proxy mode "AUTOMATIC URL". This mode indicates that the
	 * terminal will get a URL to a configuration file on the local network
	 * which contains information about the proxy server to use.
	 */
	private static final byte PROXY_MODE_AUTOMATIC_URL = 3;

	/**
	 * Constant for the proxy mode "MANUAL". The terminal has a fixed address to
	 * reach the proxy server.
	 */
	private static final byte PROXY_MODE_MANUAL = 4;

	/** The path to the error dialog title. */
	public static final String RESOURCE_ERROR_DIALOG_TITLE = "Error.Dialog.Title";

	/** The path to the OK button text. */
	public static final String RESOURCE_BUTTON_OK = "Button.OK";

	/** The path to the error message path. */
	public static final String RESOURCE_ERROR_LAUNCH = "Error.Launch";

	/** Path to the error message path. */
	public static final String RESOURCE_ERROR_PAGE = "Error.Page";

	/** Path to the error message path. */
	public static final String RESOURCE_NO_NETWORK = "Error.NoNet";

	/** the InternetBrowserContext to remember the local values */
	private InternetBrowserContext browserContext = null;

	/** The WarningDialogInfo object */
	private WarningDialogInfo warningInfo = null;

	/** Needed for the error message generation */
	private Date date;

	/**
	 * flag indicating that this wrapper is disposed; used to avoid reopening of
	 * the error dialog
	 */
	private boolean isDisposed;

	/** service registration for the remote service */
	private ServiceRegistration serviceRegistration;

	/** browser service implementation */
	private BrowserServiceImpl browserServiceImpl;

	/** bundle context of this wrapper */
	private BundleContext bc;

	/**
	 * Creates new wrapper
	 * 
	 * @param appType
	 *            the unique application id
	 * @param appId
	 *            the packet application id, or -1 if there is no packet app
	 * @param factory
	 *            the application factory which manages this wrapper
	 */
	public BrowserAppWrapper(final String appType, final int appId,
			final ApplicationFactory factory,
			final InternetBrowserContext browserContext) {

		super(appType, appId, factory);
		this.browserContext = browserContext;
		this.isDisposed = false;

	}

	/**
	 * Initializes browser with configuration parameters from the config tree.
	 */
	protected void configurationInitted() {
		super.configurationInitted();

		/*
		 * get the proxy mode this needs to be the first because we don't want
		 * to issue getting of any proxy property if the proxy mode is other
		 * than "Manual"
		 */
		byte proxyMode = super.getByte("PROXY_MODE", PROXY_MODE_DIRECT,
				PROXY_MODE_MANUAL, PROXY_MODE_DIRECT);

		// check if the proxy mode is supported
		if (proxyMode == PROXY_MODE_DETECT_LAN
				|| proxyMode == PROXY_MODE_AUTOMATIC_URL) {
			// remove the not supported configurations
			saveConfigProperty(new String[] { "CP-WEB" },
					"PROXY_MODE", new Byte(PROXY_MODE_DIRECT));
			return;
		}

		// HOMEPAGE
		String homePage = super.getString("HOMEPAGE", "about:blank");
		browserContext.setHomePage(homePage);

		// CACHE_SIZE in percents
		byte cacheLimitPercents = super.getByte("CACHE_SIZE", (byte) 0,
				(byte) 100, (byte) 100);

		// set the cache limit to the browser context
		browserContext.setCacheLimit(cacheLimitPercents);

		// do we have manual proxy configuration
		if (proxyMode == PROXY_MODE_MANUAL) {

			// PROXY_HTTP is enabled
			browserContext.setProxyEnable(true);

			// PROXY_HTTP
			String proxyHost = super.getString("PROXY_HTTP", null);
			browserContext.setProxyHost(proxyHost);

			// PROXY_HTTP_PORT
			int proxyPort = super.getInt("PROXY_HTTP_PORT", 8080);
			browserContext.setProxyPort(proxyPort);

			// PROXY_HTTP_EX
			String proxyIgnoreList = super.getString("PROXY_HTTP_EX", null);
			browserContext.setProxyIgnore(proxyIgnoreList);

		} else {
			// no manual proxy confogurtaion => just disable proxy
			browserContext.setProxyEnable(false);
		}
	}

	/**
	 * Sets bundle context for this wrapper.
	 * 
	 * @param bc
	 *            the bundle context of this wrapper
	 */
	public void setBundleContext(final BundleContext bc) {
		this.bc = bc;
		super.setBundleContext(bc);

		// construct the service implementation object
		browserServiceImpl = new BrowserServiceImpl(this);

		// if wrapper is fully activated
		if (super.root != null) {
			// register the service
			serviceRegistration = this.bc.registerService(
					BrowserService.class.getName(), browserServiceImpl, null);
		}
	}

	/**
	 * Sets configuration node for wrapped application.
	 * 
	 * @param node
	 *            the configuration node
	 */
	public void setConfig(final ConfigNode node) {
		super.setConfig(node);

		if (node != null) {
			// activate browser service
			if (browserServiceImpl != null) {
				// register the service
				serviceRegistration = this.bc.registerService(
						BrowserService.class.getName(), browserServiceImpl,
						null);
			}
		}

	}

	/**
	 * Deletes database for this wrapper and its wrapped application.
	 */
	public void deleteDB() {
		super.deleteDB();
	}

	/**
	 * Called if a change in the application configuration occurs (NodeSet). In
	 * this case, the browser pane is closed.
	 */
	protected synchronized void configurationUpdated() {

		try {
			// close the browser pane
			Activator.closeBrowserPane();
		} catch (final Throwable t) {
			// just ignore any exceptions caused by closeBrowserPane
		}

		super.configurationUpdated();

	}

	/**
	 * Disposes this wrapper dereferencing all references.
	 */
	public synchronized void dispose() {

		// mark the wrapper as disposed
		isDisposed = true;

		// do cleanup
		if (serviceRegistration != null) {
			serviceRegistration.unregister();
			serviceRegistration = null;
		}

		if (browserServiceImpl != null) {
			browserServiceImpl = null;
		}

		super.dispose();

		if (warningInfo != null) {
			// hide old dialog
			DialogManager.getInstance().hideDialog(warningInfo, true);
			warningInfo = null;
		}
	}

	/**
	 * Shows the error dialog with the given localized message.
	 * 
	 * @param messageKey
	 *            The resource key of the error message.
	 */
	public synchronized void showErrorDialog(final String messageKey) {

		// do nothing once disposed
		if (isDisposed) {
			return;
		}

		// One dialog object is reused; later errors only update its sub type, message and time.
		if (warningInfo == null) {
			// create new warning dialog
			warningInfo = new WarningDialogInfo(2, getType());

			warningInfo.setTitle(this
					.getLocalizedProperty(RESOURCE_ERROR_DIALOG_TITLE));
			warningInfo.setButtonText(this
					.getLocalizedProperty(RESOURCE_BUTTON_OK));

			// Initialize the current date object
			date = new Date(System.currentTimeMillis());
		} else {
			// Update the date in the already created date object
			date.setTime(System.currentTimeMillis());
		}

		// set the sub type of this dialog
		warningInfo.setAppSubType(messageKey);

		// Set the error message and the current date of the warning dialog
		warningInfo.setMessage(this.getLocalizedProperty(messageKey));
		// The timestamp is taken when the dialog is shown, not when the dialog object was first
		// created.
		warningInfo.setDate(DateUtils.localizeDate(date, true, 3));

		// Show the dialog
		DialogManager.getInstance().showDialog(warningInfo);

		// close (hide) the browser pane
		Activator.closeBrowserPane();
	}
}
