package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.dpe.DPListener;
import com.zalnoren.mgui.PComponent;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Wraps CFBaseApplication, when the task is to link to another page.
 * 
 */
public class WrapperPageLink extends ApplicationWrapperCF {

	private KShell shell;

	private BundleContext bc;

	private String linkType;

	private int linkID;

	private boolean linkDialog;

	private boolean enabled = true;

	private ServiceListener serviceListener;


	public WrapperPageLink(String type, int id, ApplicationFactory factory) {
		super(type, id, factory);
		bc = factory.getBundleContext();
		ServiceReference sr = bc.getServiceReference(ApplicationManager.class
				.getName());
		// The ApplicationManager service is cast to KShell, so the registered service must
		// implement KShell.
		shell = sr != null ? (KShell) bc.getService(sr) : null;
		try {
			serviceListener = new ServiceListener() {

				public void serviceChanged(ServiceEvent event) {
					int type = event.getType();
					switch (type) {
					// Falls through to UNREGISTERING when shell is null, so a newly registered
					// manager is picked up only if none is held.
					case ServiceEvent.REGISTERED:
						if (shell != null)
							break;
					case ServiceEvent.UNREGISTERING:
						// On unregistering, the lookup can return null, another ApplicationManager
						// registration or the departing one (treated as none), and shell is
						// replaced with that result.
						ServiceReference sr = bc
								.getServiceReference(ApplicationManager.class
										.getName());
						if (type == ServiceEvent.UNREGISTERING
								&& event.getServiceReference().equals(sr))
							sr = null;
						shell = sr != null ? (KShell) bc.getService(sr) : null;
						break;
					}
				}
			};
			bc.addServiceListener(serviceListener, "(objectClass="
					+ ApplicationManager.class.getName() + ")");
		} catch (InvalidSyntaxException e) {
			Logger.error(this, "cannot create page link", e);
		}
	}

	/** Passes the enabled state to the real application */
	public PComponent createUIInstance() {
		PComponent ui = super.createUIInstance();
		((DPListener) realApp).handleRequest(1, enabled ? Boolean.TRUE : Boolean.FALSE);
		return ui;
	}

	/**
	 * Removes the service listener and releases the held references.
	 */
	public synchronized void dispose() {
		super.dispose();
		// The listener is removed before the context is cleared, because removal needs bc.
		bc.removeServiceListener(serviceListener);
		bc = null;
		serviceListener = null;
		shell = null;
		// Resets to the default so a later UI instance starts enabled.
		enabled = true;
	}

	/** Logs the message when debugging output is enabled. */
	protected void debug(String debugMsg) {
		if (Logger.isDebugOn()) {
			Logger.debug(this, debugMsg);
		}
	}

	/**
	 * Initializes the parameters for this configuration instance. It reads the
	 * linkType, linkID and linkDialog properties.
	 */
	protected void configurationInitted() {
		super.configurationInitted();
		linkType = getString("$LINK_TYPE", null);
		debug("  linkType: " + linkType);
		linkID = getInt("$LINK_ID", -1);
		debug("  linkID: " + linkID);
		linkDialog = getBoolean("$LINK_DIALOG", false);
		debug("  linkDialog: " + linkDialog);
	}

	/** @return int value of the parameter */
	private int dpToInt(Object param) {
		if (param instanceof Number)
			return ((Number) param).intValue();
		else if (param instanceof Boolean)
			return ((Boolean) param).booleanValue() ? 1 : 0;
		else return 0;
	}

	/**
	 * <ul>
	 * <li>WEBLINK type applications open the internal Web Browser
	 * application.</li>
	 * <li>Other PageLinks apps will navigate to the configured Screen, unless
	 * a link dialog is configured.</li>
	 * </ul>
	 */
	public void handleRequest(int dpID, Object value) {
		debug("Handle request DP: " + dpID + "=" + value);
		if (dpID == 0) {
			// DATATYPE is limited to 1 (boolean) or 2 (number), with 2 as the default.
			byte datatype = getByte("DATATYPE", 1, 2, (byte) 2);
			debug("  datatypeParam: " + datatype);
			int datatypeParam = 0;
			switch (datatype) {
			case 1:
				Boolean paramBool = (Boolean) getObject("VALUE",
						Boolean.FALSE);
				datatypeParam = paramBool.booleanValue() ? 1 : 0;
				break;
			case 2:
				Number paramInt = (Number) getObject(
						"VALUE", new Integer(0));
				datatypeParam = paramInt.intValue();
				break;
			}
			// Example: with DATATYPE 1 and VALUE true the match value is 1, so a DP 0 of
			// Boolean.TRUE or of the Integer 1 both trigger the link.
			int valueInt = dpToInt(value);
			if (datatypeParam == valueInt) {
				if ("CP-WEBLINK"
						.equals(type)) {
					// Unlike the branch below, shell is not checked for null here.
					boolean isBookmars = "CP-BOOKMARKS"
							.equals(shell.getCurrentScreen()
									.getApplicationType());
					// go to Welcome Page only when really current screen is
					// Bookmarks page
					if (isBookmars)
						shell.showScreen("CP-WELCOME", -1);
					// Open internal Web Browser page
					activate();
					CFWebLinkButton wrapper = (CFWebLinkButton) realApp;
					wrapper.createUIInstance();
					wrapper.invokeFromDP();
				} else if (!linkDialog) {
					if (shell != null) {
						shell.showScreen(linkType, linkID);
					} else {
						throw new RuntimeException("Shell is null");
					}
				}
			} else debug("PageLink receives different value "
						+ value + ", than configured " + datatypeParam);
		} else if (dpID == 1) {
			// Values that are neither Boolean nor Number leave the link enabled.
			enabled = true;
			if (value instanceof Boolean) enabled = ((Boolean) value).booleanValue();
			else if (value instanceof Number) enabled = ((Number) value).intValue() != 0;
			if (realApp != null)
				((DPListener) realApp).handleRequest(dpID, value);
		}
	}
}
