/*
 * Puts a device info button in the shell's status bar and shows a dialog of panel status when it
 * is pressed. While a remote VNC session is logged in, the button shows a remote icon, and
 * pressing it opens a menu offering the dialog or cancelling the session. The flags isGUICreated
 * and isDisposed guard every lifecycle call: the GUI can be built and removed repeatedly, but
 * dispose is final. The dialog is filled from firmware system info, the hotkey configuration, the
 * controller version, the UPnP friendly name, the KNX address and the customer configuration, all
 * fetched through the activator and released afterwards. Events forwarded as an EventHandler
 * switch the VNC state or close the dialog.
 */
package com.zennotec.cp.app.deviceinfo.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KStatusBarPlugin;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DeviceInfoStatusBarPlugin extends ApplicationWrapper implements KStatusBarPlugin, KActionListener, EventHandler {

	private boolean isGUICreated;
	private boolean isDisposed;
	private Activator activator;
	private Env env;
	private Image deviceInfoImage;
	private Image vncLoggedImage;
	private KPushButton statusButton;
	private DeviceInfoDialog dialog;
	private ServiceRegistration statusBarReg;
	/**
	 * Decides on button release whether the menu or the dialog opens.
	 */
	private boolean isLogged = false;
	private KMenu menu;

	public DeviceInfoStatusBarPlugin(String appType, int appId, Activator activator)
	{
		super(appType, appId, activator);
		this.activator = activator;
		isDisposed = false;
		isGUICreated = false;
	}

	/**
	 * The button must exist before updateVNCstatus runs, because that call sets its icon.
	 * Boolean.getBoolean reads a system property with the login topic's name and is true only if
	 * that property is "true". Without a bundle context the GUI counts as created but is not
	 * registered in the status bar.
	 */
	public synchronized void createGUI()
	{
		if(isDisposed || isGUICreated)
		{
			return;
		} else
		{
			env = Env.getShared();
			deviceInfoImage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_info");
			vncLoggedImage = ImageManager.getImage("01a_statusbar-CP_SB", "CP_SB_44", "CP_SB_remote");
			statusButton = new KPushButton(deviceInfoImage);
			statusButton.addKActionListener(this);
			dialog = null;
			menu = new KMenu();
			menu.addMenu("Device Info");
			menu.addMenu("Cancel remote access");
			updateVNCstatus(Boolean.getBoolean("com/zennotec/vnc/login"));
			menu.addActionListener(this);
			isGUICreated = true;
			BundleContext bc = activator.getBundleContext();
			if(bc == null)
				return;
			statusBarReg = bc.registerService(KStatusBarPlugin.class.getName(), this, null);
			return;
		}
	}

	/**
	 * disposeGUI runs before isDisposed is set because it returns early once the plugin is
	 * disposed.
	 */
	public synchronized void dispose()
	{
		if(isDisposed)
			return;
		if(menu != null)
		{
			menu.dispose();
			menu = null;
		}
		disposeGUI();
		isDisposed = true;
		super.dispose();
	}

	/**
	 * Unregisters from the status bar before disposing the button, then restores the cursor from
	 * the mouse-hidden property, undoing the visible cursor forced during a remote session.
	 */
	public synchronized void disposeGUI()
	{
		if(isDisposed || !isGUICreated)
		{
			return;
		} else
		{
			isGUICreated = false;
			if(statusBarReg != null)
			{
				statusBarReg.unregister();
				statusBarReg = null;
			}
			if(statusButton != null)
			{
				statusButton.dispose();
				statusButton = null;
			}
			env.setCursorVisible(isMouseEnabled());
			disposeDialog();
			return;
		}
	}

	public void disposeDialog()
	{
		if(dialog != null)
		{
			DeviceInfoDialog d = dialog;
			// The field is cleared before disposal so that a re-entrant call finds no dialog.
			dialog = null;
			d.dispose();
		}
	}

	public int getStatusbarPosition()
	{
		return 4;
	}

	public PComponent getStatusComponent()
	{
		return statusButton;
	}

	/**
	 * Customer data is refreshed only while a dialog exists to receive it.
	 */
	protected synchronized void configurationInitted()
	{
		if(isDisposed)
			return;
		if(dialog != null)
			setCustomer(resourceProvider);
	}

	public void risingEdge(KAction action)
	{
	}

	public void longPress(KAction action)
	{
	}

	/**
	 * A long press behaves the same as a short one.
	 */
	public void releasedLong(KAction action)
	{
		releasedShort(action);
	}

	public synchronized void releasedShort(KAction action)
	{
		PComponent source = action.getSource();
		if(source.equals(statusButton))
		{
			if(isLogged)
			{
				PComponent desktop = env.getCurrentDesktop();
				Point p = PGUIUtilities.convertPoint(statusButton, 0, 0, desktop);
				Dimension size = ((PComponent) (menu)).getMinimumSize();
				// The menu opens above the button, aligned with its left edge, or with its right
				// edge in right-to-left layout. For example, p.x 700, button width 44 and menu
				// width 200 give x = 544.
				menu.initLocation(((PComponent) (menu)).isRightToLeft() ? ((p.x + statusButton.getWidth()) - size.width) : p.x, p.y - size.height);
				menu.setVisible(true);
			} else
			{
				showDialog();
			}
		} else
		if(source.equals(menu))
		{
			// Index 0 is "Device Info" and 1 is "Cancel remote access", in the order they were
			// added.
			int index = menu.getSelectedIndex();
			if(index == 0)
			{
				showDialog();
			} else
			if(index == 1)
				cancelVNC();
		}
	}

	private void showDialog()
	{
		if(isDisposed)
			return;
		KMenu.deactivateCurrent();
		
		// All four services are released in the finally block, even if building the dialog throws.
		ResourceProvider resourceProvider = activator.getResourceProvider();
		CPConfigurable hkey = activator.getHKey();
		FirmwareHandler firmware = activator.getFirmwareHandler();
		AtmelHandler atmel = activator.getAtmelHandler();
		try
		{
			if(dialog == null)
				dialog = new DeviceInfoDialog(this, resourceProvider);
			Dictionary systemProperties = firmware != null ? firmware.getCurrentSystemInfo() : new Hashtable(1);
			Object object = systemProperties.get("dynamic.free.space.perc");
			int freeSpaceSize = object == null ? 0 : ((Integer) object).intValue();
			// Below 5 percent free counts as low space; for example, 3 gives "3%" and a warning.
			boolean hasLowSpace = freeSpaceSize < 5;
			object = systemProperties.get("flash.card.state");
			// A missing flash card state counts as bad sectors, as does a value under 80.
			boolean hasBadSectors = object == null ? true : ((Integer) object).intValue() < 80;
			object = systemProperties.get("network.state");
			boolean hasNoNetwork = object == null ? true : !((Boolean) object).booleanValue();
			object = systemProperties.get("knx.state");
			boolean knxState = object == null ? false : ((Boolean) object).booleanValue();
			String freeSpaceText = (new StringBuffer()).append(freeSpaceSize).append("%").toString();
			ConfigNode root = hkey != null ? hkey.getConfig() : null;
			boolean are6Buttons = true;
			if(root != null)
			{
				object = root.getProperty("$NUM_HKEYS");
				// A hotkey count of 4 selects four buttons; any other value, or none, keeps six.
				if(object != null)
					are6Buttons = ((Byte) object).byteValue() != 4;
			}
			String types[] = {
				"CP-SYS-HKEY"
			};
			String button1 = getTextButton(root, 1, resourceProvider, types);
			String button2 = getTextButton(root, 2, resourceProvider, types);
			String button3 = getTextButton(root, 3, resourceProvider, types);
			String button4 = getTextButton(root, 4, resourceProvider, types);
			String button5 = are6Buttons ? getTextButton(root, 5, resourceProvider, types) : null;
			String button6 = are6Buttons ? getTextButton(root, 6, resourceProvider, types) : null;
			// Without an AtmelHandler service the controller version is shown empty.
			setSerialVersionNumbers(atmel != null ? atmel.getAtmelVersion() : "");
			if(dialog.isRelease2())
				dialog.setFriendlyName(activator.readPanelFriendlyName());
			String mac = (String)systemProperties.get("MAC");
			if(mac == null)
				mac = "";
			
			String ip = (String)systemProperties.get("IP");
			if(ip == null)
				ip = "";
			String wlanq = (String) systemProperties.get("WLAN_Q");
			int wlan = -1;
			if (wlanq != null) {
				try {
					// WLAN quality is either a raw value out of 70 or "value/total", scaled to 0..5
					int slashInd = wlanq.indexOf('/');  
					// A plain value is taken out of 70: "35" gives 2.5, which rounds to 3. A
					// "value/total" pair such as "50/100" also gives 3. An absent or unparsable
					// value leaves -1.
					if (slashInd < 0) {
						int raw = Integer.parseInt(wlanq);
						wlan = (int) Math.round(raw / 70.0 * 5.0);
					} else {
						int raw = Integer.parseInt(wlanq.substring(0, slashInd));
						double tot = Integer.parseInt(wlanq.substring(slashInd + 1));
						wlan = (int) Math.round(raw / tot * 5.0);
					}
				} catch (Exception ignore) { }
			}
			dialog.setColumn2Values(ip, mac,
				activator.readKNXAddress(), wlan);
			setCustomer(resourceProvider);
			dialog.showDialog(hasLowSpace, hasBadSectors, hasNoNetwork,
				knxState, freeSpaceText, are6Buttons, button1,
				button2, button3, button4, button5, button6);
		}
		finally
		{
			activator.ungetFirmwareHandler();
			activator.ungetAtmelHandler();
			activator.ungetResourceProvider();
			activator.ungetHKey();
		}
	}

	/**
	 * Returns null unless the config has a child such as "KEY3". If it does, it reads the
	 * localized "KEY3.NAME", falling back to "<Hotkey>".
	 */
	private static String getTextButton(ConfigNode root, int id, ResourceProvider resourceProvider, String typesp[])
	{
		String key = (new StringBuffer()).append("KEY").append(id).toString();
		if(root != null && root.getChild(key) != null)
		{
			key = (new StringBuffer()).append(key).append(".NAME").toString();
			return KApplication.getLocalizedConfigProperty(key, "Default", null, "<Hotkey>", root, resourceProvider, typesp);
		} else
		{
			return null;
		}
	}

	private void setCustomer(ResourceProvider resourceProvider)
	{
		// The config root used here is not declared in this class and comes from the wrapper
		// superclass.
		String name = getProperty("$NAME", root, resourceProvider);
		String street = getProperty("$STREET", root, resourceProvider);
		String streetNumber = getProperty("$STREET_NUMBER", root, resourceProvider);
		String city = getProperty("$CITY", root, resourceProvider);
		String code = getProperty("$POST_CODE", root, resourceProvider);
		String tel = getProperty("$TELEPHONE", root, resourceProvider);
		String fax = getProperty("$FAX", root, resourceProvider);
		// Street and number are joined with a space, as are post code and city.
		dialog.setCustomer(name, (new StringBuffer()).append(street).append(' ').append(streetNumber).toString(), (new StringBuffer()).append(code).append(' ').append(city).toString(), tel, fax);
	}

	private void setSerialVersionNumbers(String atmelVersion)
	{
		String firmwareVersion = System.getProperty("bje.cp.fwversion", "");
		// Each system property has a fallback, so the dialog always gets non-null strings.
		String serial = System.getProperty("bje.cp.atmel.serial", "3412.bebafeca");
		dialog.setSerialVersionNumbers(serial, firmwareVersion, atmelVersion);
	}

	private static String getProperty(String key, ConfigNode root, ResourceProvider resourceProvider)
	{
		// Customer fields default to "" and are resolved against the "Default.Customer" section
		// for the TYPES applications.
		return KApplication.getLocalizedConfigProperty(key, "Default.Customer", null, "", root, resourceProvider, TYPES);
	}

	public boolean isDisposed()
	{
		return isDisposed;
	}

	private boolean isMouseEnabled()
	{
		return !Boolean.getBoolean("bje.cp.mgui.mousehidden");
	}

	/**
	 * Posts the cancel event synchronously, then resets the local state without waiting for a
	 * logout event.
	 */
	private void cancelVNC()
	{
		Event event = new Event("com/zennotec/vnc/cancel", null);
		activator.postEvent(event);
		updateVNCstatus(false);
	}

	private void updateVNCstatus(boolean isVNCconnected)
	{
		if(isVNCconnected)
		{
			isLogged = true;
			statusButton.setIcon(vncLoggedImage);
			// The cursor is forced visible during a remote session, whatever the mouse-hidden
			// setting.
			env.setCursorVisible(true);
		} else
		{
			isLogged = false;
			statusButton.setIcon(deviceInfoImage);
			env.setCursorVisible(isMouseEnabled());
		}
	}

	public void handleEvent(Event event)
	{
		// Events are ignored until the GUI exists, because the VNC updates touch the button and
		// the environment.
		if(!isGUICreated)
			return;
		String topic = event.getTopic();
		if("com/zennotec/vnc/login".equals(topic))
			updateVNCstatus(true);
		else
		if("com/zennotec/vnc/logout".equals(topic))
			updateVNCstatus(false);
		else
		if("bje/cp/phone/incomingcall".equals(topic) && dialog != null)
		{
			// An incoming call hides and discards the dialog; the next press builds a new one.
			dialog.setVisible(false);
			disposeDialog();
		}
	}

	/**
	 * Application types used to look up the customer properties.
	 */
	public static String TYPES[] = {
		"CP-DEVICE-INFO", "CP-SHELL"
	};

}
