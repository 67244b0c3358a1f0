/*
 * Shows an RTC's mode icon, heating/cooling icon and temperature text in a compact status-bar
 * panel, and on click opens the control screen that holds that RTC. The RTC side drives the view
 * through the RTCControl and TemperaturePlugin setters: setCurrentMode decides which labels are
 * visible, and together with setTemperatureText it decides what text appears. A ServiceTracker
 * fills the appManager and shell fields as those services come and go. A click searches the
 * control screens through appManager for one containing this instanceId and asks shell to show it.
 * release closes the tracker and drops the child labels.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cscreens.CScreensApp;
import com.zennotec.cp.app.cscreens.data.ControlInfo;
import com.zennotec.cp.app.cscreens.data.MultiPageInfo;
import com.zennotec.cp.app.cscreens.data.PageInfo;
import com.zennotec.cp.app.cscreens.data.SinglePageInfo;
import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.RTCControl;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.guimodel.TemperaturePlugin;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.gui.QPixmap;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A view on the status bar, displaying the rtc mode, the heating/cooling state and the temperature.
 * A click opens the control screen containing the rtc.
 */
public class RTCStatusBarView extends KPanel implements RTCControl, TemperaturePlugin, ServiceTrackerCustomizer {
	
	/**
	 * LDAP OR filter matching services registered under either ApplicationManager or KShell, so
	 * one tracker delivers both to addingService.
	 */
	private static final String FILTER = "(|(objectClass=" + ApplicationManager.class.getName() + ')' + '(' + Constants.OBJECTCLASS + '=' + KShell.class.getName() + ')' + ')'; //$NON-NLS-1$
	/**
	 * Each size takes the smaller value on 9-inch screens. With 9-inch values the panel is 73 +
	 * 2*(20+5) = 123 wide; otherwise it is 98 + 2*(26+8) = 166.
	 */
	private final int BASE_WIDTH = KUtils.is9Inch() ? 73: 98;
	private final int HEIGHT = KUtils.is9Inch() ? 41 : 58;
	private final int ICONS_BOTTOM_PADDING = KUtils.is9Inch() ? 10 : 13;
	private final int LEFT_PADDING = KUtils.is9Inch() ? 10 : 15;
	/**
	 * The text runs from its start at getIconX(2) to the right edge: 60 + 63 = 123 on 9-inch,
	 * otherwise 83 + 83 = 166.
	 */
	private final int TEXT_WIDTH = BASE_WIDTH - LEFT_PADDING;
	private final int ICON_PADDING = KUtils.is9Inch() ? 5 : 8;
	private final int ICON_SIZE = KUtils.is9Inch() ? 20 : 26;
	/**
	 * Icons sit above the bottom padding: 41 - 10 - 20 = 11 on 9-inch, 58 - 13 - 26 = 19
	 * otherwise.
	 */
	private final int ICON_Y = HEIGHT - ICONS_BOTTOM_PADDING - ICON_SIZE;
	
	private BundleContext bc;
	private ServiceTracker tracker;
	/**
	 * Instance id of the RTC application this view belongs to; contains() matches it against
	 * CP-RTC controls on control screens.
	 */
	private int instanceId;
	/**
	 * Set and cleared by the tracker callbacks; null until an ApplicationManager is tracked.
	 */
	private ApplicationManager appManager;
	private KShell shell;
	private QPixmap[] modeIcons;
	private QPixmap heatingImage;
	private QPixmap coolingImage;
	
	private KLabel textLabel;
	private KLabel modeLabel;
	private KLabel statusLabel;
	
	private KPushButton button;
	
	private DisposeListener disposeListener;

	/**
	 * Defaults to 0; updateTemperatureString reads it to choose between the dash placeholder and
	 * the real text.
	 */
	private int currentMode;

	/**
	 * Stays null until setTemperatureText is called.
	 */
	private String temperatureString;
	
	public RTCStatusBarView(BundleContext bc, int instanceId){
		// bc must be set before the tracker opens, because open() can call addingService for
		// already registered services, and addingService uses bc.
		this.bc = bc;
		this.instanceId = instanceId;
		try{
			tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
			tracker.open();
		}catch(InvalidSyntaxException ise){
			/* intentionally left blank -- the filter is constant */
		}
		// mode icons indexed by the current mode; modes without an icon stay null
		modeIcons = new QPixmap[13];
		// Modes 1 and 2, 3 and 4, and 5 and 6 share the same image; each entry is the first frame
		// of its skin image.
		modeIcons[0] = KSkinManager.getImage("01", "030").getFrame(0);
		modeIcons[1] = KSkinManager.getImage("01", "010").getFrame(0);
		modeIcons[2] = KSkinManager.getImage("01", "010").getFrame(0);
		modeIcons[3] = KSkinManager.getImage("01", "031").getFrame(0);
		modeIcons[4] = KSkinManager.getImage("01", "031").getFrame(0);
		modeIcons[5] = KSkinManager.getImage("01", "011").getFrame(0);
		modeIcons[6] = KSkinManager.getImage("01", "011").getFrame(0);
		modeIcons[7] = null;
		modeIcons[8] = KSkinManager.getImage("01", "019").getFrame(0);
		modeIcons[9] = KSkinManager.getImage("01", "029").getFrame(0);
		modeIcons[10] = KSkinManager.getImage("01", "028").getFrame(0);
		modeIcons[11] = null;
		modeIcons[12] = null;

		this.heatingImage = KSkinManager.getImage("04", "005").getFrame(0);
		this.coolingImage = KSkinManager.getImage("04", "007").getFrame(0);

		// The size is set before initGUI because the button takes its bounds from getWidth() and
		// getHeight(); the width reserves two icon slots.
		setSize(calculatetWidth(2), HEIGHT);
		
		initGUI();
	}
	
	/**
	 * Sets the listener to be notified upon release
	 */
	void setDisposeListener(DisposeListener listener) {
		this.disposeListener = listener;
	}
	
	protected void release() {
		if (disposeListener != null) {
			// The listener is notified once and then cleared, so a second release does not notify
			// it again.
			disposeListener.pluginDisposed(this);
			disposeListener = null;
		}
		if (tracker != null) {
			// Closing the tracker ends its callbacks; ServiceTracker.close invokes removedService
			// for tracked services, which nulls appManager and shell.
			tracker.close();
			tracker = null;
		}
		textLabel = null;
		modeLabel = null;
		statusLabel = null;
		button = null;
		
		super.release();
	}
	
	private void initGUI() {
		int position = 0;
		statusLabel = new KLabel();
		// Slots advance left to right: position 0 gets the status icon, position 1 the mode icon,
		// and the text starts at slot 2.
		statusLabel.setBounds(getIconX(position++), ICON_Y, ICON_SIZE, ICON_SIZE);
		add(statusLabel);
		
		modeLabel = new KLabel();
		modeLabel.setBounds(getIconX(position++), ICON_Y, ICON_SIZE, ICON_SIZE);
		add(modeLabel);

		textLabel = new KLabel();
		textLabel.setBounds(getIconX(2), 0, TEXT_WIDTH, HEIGHT);
		textLabel.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
		textLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

		textLabel.setFont(KSkinManager.getFont("StatusBar", "Font"));
		textLabel.setForeground(KSkinManager.getColor("StatusBar", "Foreground"));		
		
		add(textLabel);

		// transparent button covering the whole view
		button = new KPushButton(null);
		button.setBounds(0, 0, getWidth(), getHeight());
		
		add(button);
		// Short and long releases both open the control screen.
		button.addKActionListener(new KActionAdapter(){
			public void releasedShort(KAction action) {
				handleClick();
			}
			public void releasedLong(KAction action) {
				releasedShort(action);
			}
		});
	}
	
	public void setSizeChangeListener(KChangeListener sizeChangeListener) {
		/* unsupported feature */
	}

	public KComponent getStatusComponent() {
		return this;
	}

	public void handleClick() {
		// Below the required level, AccessControl is asked to raise it. The callback rechecks the
		// level and retries the click only if it is now high enough, and noAccess drops the click.
		// The current call returns at once either way.
		if (!hasAccess()) {
			AccessControl.checkAccess(getAccessLevel(), new AccessControlRunnable() {
				public void safeRun() {
					if (hasAccess()) {
						handleClick();
					}
				}
				public void noAccess(){}
				});
			return;
		}
		
		// A disabled button keeps the screen from opening even when access is granted.
		if (button.isEnabled()) {
			showRTCFrame();
		}
	}

	public void setEnabled(boolean enabled) {
		/* not implemented */
	}

	public void setCurrentMode(int currentMode, boolean enableSelection) {
		// currentMode is stored before updateTemperatureString, which reads it. currentMode must
		// be 0..12 to index modeIcons; modes 7, 11 and 12 clear the icon because their entries are
		// null.
		this.currentMode = currentMode;
		modeLabel.setIcon(modeIcons[currentMode]); 

		updateTemperatureString();
		
		// The text shows only in modes 5 and 12, and the heating/cooling icon only in mode 5.
		textLabel.setVisible(currentMode == 5 || currentMode == 12);
		statusLabel.setVisible(currentMode == 5);
	}

	public void setStateIcon(QPixmap stateIcon) { /* not implemented */ }

	public void setHeadlineText(String headlineText) { /* not implemented */}

	public void setItems(int[] items) {/* not implemented */
	}

	public void setSelected(int selected) {/* not implemented */}

	public int getItemsCount() {/* not implemented */return 0;}

	public int getSelectedItemType() {/* not implemented */return 0;}

	public boolean isManualSwitch() {/* not implemented */return false;}

	public void setManualSwitch(boolean manualSwitch) {/* not implemented */}

	public void setManualSwitchEnabled(boolean enabled) {
		/* not implemented*/
	}
	
	public boolean setManualCooling(boolean isCooling) {
		// Manual cooling or heating clears the status icon and reports false.
		statusLabel.setIcon((QPixmap) null);
		return false;
	}
	
	public void setActiveCooling(boolean enabled) {
		// Only true sets the icon; false leaves whatever icon is already shown.
		if (enabled) {
			statusLabel.setIcon(coolingImage);
		}
	}
		
	public void setCooling(boolean isCooling){

	}
	
	public boolean setManualHeating(boolean isHeat){
		statusLabel.setIcon((QPixmap) null);
		return false;
	}		
	
	public void setActiveHeating(boolean enabled){
		if (enabled){
			 statusLabel.setIcon(heatingImage);			
		}
	}	
	
	public void setTemperatureText(String temperatureText) {
		// Stored so that a later setCurrentMode can render it again.
		temperatureString = temperatureText;

		updateTemperatureString();
	}
	
	private void updateTemperatureString() {
		// In mode 12 the number is hidden behind dashes. Example: "20.0 °C" has its space at index
		// 4 = 7 - 3 and ends in C, so the last three characters " °C" are kept and the label shows
		// "--- °C". A null text shows just "---".
		if (currentMode == 12) {
			// show placeholder dashes, keeping the unit suffix if present
			String notInitializedValue = "---"; //$NON-NLS-1$

			if (hasDegreesIdentificator(temperatureString)) {
				notInitializedValue += temperatureString.substring(temperatureString.length() - 3);
			}
			textLabel.setText(notInitializedValue);
		} else {
			textLabel.setText(temperatureString);
		}
	}

	/**
	 * Checks if the string ends with a degrees identificator: a space followed
	 * by two characters, the last one being C or F.
	 *
	 * Handles null and too short strings, too.
	 */
	private boolean hasDegreesIdentificator(String currentTemperatureString) {
		// indexOf finds the first space, so a string with any earlier space fails even if its tail
		// fits the pattern.
		if (currentTemperatureString == null
				|| currentTemperatureString.length() < 3
				|| currentTemperatureString.indexOf(' ') != (currentTemperatureString.length() - 3)
				|| (!currentTemperatureString.endsWith("C") && !currentTemperatureString.endsWith("F"))) { //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		return true;
	}

	public void setCurrentTemperatureEnabled(boolean enabled) {
		/* not implemented */
	}

	public void setCurrentTemperatureText(String currentTemperature) {
	}

	public void switchFanIcon(boolean isAutomaticEnabled) {
		/* not implemented - no fan icon, no icon switching */
	}

	public void setFanText(String fanText, boolean appendToCurrentValue) {
	}
	public void setFanText(String fanText) {
	}

	public void addKChangeListener(KChangeListener listener) {
		
	}

	public void addKActionListener(KActionListener actionListener) {
	}
	
	private int getIconX(int position) {
		// Slot x is the left padding plus one icon-and-gap step per position; for example,
		// position 1 on 9-inch is 10 + 25 = 35.
		return LEFT_PADDING  + position * (ICON_SIZE + ICON_PADDING);
	}

	private int calculatetWidth(int length) {
		return BASE_WIDTH + length * (ICON_SIZE + ICON_PADDING);
	}
	
	final boolean hasAccess() {
		// Access is granted when the current level is at least this component's access level.
		return AccessControl.getCurrentLevel() >= getAccessLevel();
	}
	
	private void showRTCFrame() {
		final CSInfo rtcFrameCS = getRTCFrameControlScreen();
		// A missing control screen is an error, and that includes the case where no
		// ApplicationManager is tracked; a missing shell just drops the click.
		if (rtcFrameCS == null) {
			throw new IllegalStateException("Control screen containing the RTC was not found"); //$NON-NLS-1$
		}
		// The field is copied so the null check and the call use the same reference even if
		// removedService clears the field meanwhile.
		KShell shellservice = shell;
		if(shellservice == null) return;
		
		if (Logger.isDebugOn()) {
			Logger.debug("show application gui: " + rtcFrameCS.appType + " : " + rtcFrameCS.instanceId + ", page properties: " + rtcFrameCS.pageProperties); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		shellservice.showApplicationGUI(rtcFrameCS.appType, rtcFrameCS.instanceId, rtcFrameCS.pageProperties);
	}
	
	private CSInfo getRTCFrameControlScreen() {
		ApplicationManager appMgr = appManager;
		if (appMgr == null) {
			return null;
		}
		ApplicationService[] csApps;
		String csApp = "CP-WELCOME"; //$NON-NLS-1$
		CSInfo rtcFrameCS;
		
		// Search order: first the CP-WELCOME application (instance -1), then each CP-CS
		// application in the order returned; the first screen containing this RTC wins.
		ApplicationService csAppService = appMgr.getApplication(csApp, -1);
		
		rtcFrameCS = getCSInfoForContainingApplication(csAppService);
		if (rtcFrameCS != null) {
			return rtcFrameCS;
		}
		
		csApp = "CP-CS"; //$NON-NLS-1$
		csApps = appMgr.getApplications(csApp);
		for (int i = 0; i < csApps.length; i++) {
			rtcFrameCS = getCSInfoForContainingApplication(csApps[i]);
			if (rtcFrameCS != null) {
				return rtcFrameCS;
			}
		}

		return null;
	}
	
	private CSInfo getCSInfoForContainingApplication(ApplicationService service) {
		// A null service is not a CScreensApp, so it takes the error-logging branch and yields
		// null. The casts to DefaultCPConfigurable require the service to extend that class too.
		if (service instanceof CScreensApp) {
			PageInfo pageInfo = ((CScreensApp) service).getControlScreen();
			if (pageInfo instanceof SinglePageInfo) {
				if (contains((SinglePageInfo) pageInfo, instanceId)) {
					return CSInfo.createCSInfo(((DefaultCPConfigurable) service).getType(), ((DefaultCPConfigurable) service).getInstanceId());
				}
			}else if (pageInfo instanceof MultiPageInfo) {
				PageInfo[] pages = ((MultiPageInfo) pageInfo).getPages();
				for (int j = 0; j < pages.length; j++) {
					if (pages[j] instanceof SinglePageInfo && contains((SinglePageInfo) pages[j], instanceId)) {
						// Page numbers are 1-based: a match on pages[0] yields pageId 1.
						return CSInfo.createCSInfo(((DefaultCPConfigurable) service).getType(), ((DefaultCPConfigurable) service).getInstanceId(), pages[j].getType(), j + 1);
					}
				}
			}
		}else {
			Logger.error("Control screen which does not implement CScreenApp interface", new IllegalStateException()); //$NON-NLS-1$
		}
		return null;
	}
	
	private static boolean contains(SinglePageInfo pageInfo, int instanceId) {
		ControlInfo[] controls = pageInfo.getControls();
		for (int i = 0; i < controls.length; i++) {
			// A control matches only when it is of type CP-RTC and has this view's instanceId.
			if ("CP-RTC".equals(controls[i].getApplicationType()) && instanceId == controls[i].getInstanceId()) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}
	
	public Object addingService(ServiceReference reference) {
		// Returning the service tells the tracker to keep tracking it; an object implementing both
		// interfaces fills both fields.
		final Object service = bc.getService(reference);
		if (service instanceof ApplicationManager) {
			appManager = (ApplicationManager) service;
		}
		if (service instanceof KShell) {
			shell = (KShell) service;
		}
		return service;
	}

	public void modifiedService(ServiceReference reference, Object service) {
		/* not used*/ 
	}

	public void removedService(ServiceReference reference, Object service) {
		// Clears whichever fields the removed service had filled, so later clicks see that service
		// as absent.
		if (service instanceof ApplicationManager) {
			appManager = null;
		}
		if (service instanceof KShell) {
			shell = null;
		}
	}
	
	/**
	 * Container for information about a control screen
	 */
	private static class CSInfo {
		public final String appType;
		public final int instanceId;
		/**
		 * Null for single-page screens; passed unchanged to showApplicationGUI.
		 */
		public final Hashtable pageProperties;

		private CSInfo(String appType, int instanceId, Hashtable pageProperties) {
			this.appType = appType;
			this.instanceId = instanceId;
			this.pageProperties = pageProperties;
		}
		
		/**
		 * @param appType
		 * @param instanceId
		 * @return CSInfo without page properties for single page control screen.
		 */
		public static CSInfo createCSInfo(String appType, int instanceId) {
			return new CSInfo(appType, instanceId, null);
		}
		
		/**
		 * @param appType
		 * @param instanceId
		 * @param type type of the page
		 * @param pageId number of the page, -1 for none
		 * @return CSInfo with page properties for multiple page control screen.
		 */
		public static CSInfo createCSInfo(String appType, int instanceId, String type, int pageId) {
			Hashtable pageProperties = null;
			// pageId -1 gives null properties. ROOM pages put the number under ROOM_ID, SWAP pages
			// put it under PAGE_ID, and any other type yields an empty table. Example: a ROOM page
			// found at index 2 gives ROOM_ID = 3.
			if (pageId != -1) {
				pageProperties = new Hashtable();
				if("ROOM".equals(type)) { //$NON-NLS-1$
					pageProperties.put("ROOM_ID", new Integer(pageId)); //$NON-NLS-1$
				} else if("SWAP".equals(type)) { //$NON-NLS-1$
					pageProperties.put("PAGE_ID", new Integer(pageId)); //$NON-NLS-1$
				}
			}
			return new CSInfo(appType, instanceId, pageProperties);
		}
	}
}
