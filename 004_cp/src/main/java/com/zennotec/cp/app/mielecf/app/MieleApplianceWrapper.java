package com.zennotec.cp.app.mielecf.app;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KControlFrame;
import com.zennotec.cp.app.mielecf.Activator;
import com.zennotec.cp.app.mielecf.Logger;
import com.zennotec.cp.app.mielecf.logic.HomebusControl;
import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;
import com.zennotec.cp.sys.mielegw.MieleManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;

import java.util.Vector;

/**
 * Wraps a Miele appliance control, binds it to a HomeBus device by UID or by type, mirrors the
 * device's info lines onto data points and turns boolean data point requests into device actions.
 */
public class MieleApplianceWrapper extends ApplicationWrapperCF implements MieleActionListener {
	
	private HomebusControl homebusControl;// HomeBus communication tool

	private int stateInt = -1;
	
	private String UID; // unique ID of the control
	
	private byte applianceTypeIndex;
	private String applianceType;
	private int applianceClass;
	
	private HomebusDevice device; // refer to the HomeBus device
	
	private boolean isConfigInited;
	private boolean isDisposed;
	
	private PComponent appParent2;

	public MieleApplianceWrapper(Activator act, String applicationType, int instanceId, HomebusControl hControl) {
		super(applicationType, instanceId, act);
		this.homebusControl = hControl;
		isConfigInited = false;
		isDisposed = false;
	}
	
	public HomebusDevice getHomebusDevice() {
		return device;
	}
	
	public void setStateInt(int stateInt) {
		// Setting the same value again is a no-op.
		if (this.stateInt == stateInt) return;
		this.stateInt = stateInt;
	}

	/**
	 * Repeated calls do nothing. The HomeBus control is cleared before the superclass disposes.
	 */
	public synchronized void dispose() {
		if (isDisposed) return;
		isDisposed = true;

		if (homebusControl != null) {
			homebusControl.clear();
			homebusControl = null;
		}
		device = null;

		super.dispose();
	}

	/******* ApplicationWraper methods *******/
	
	protected void configurationInitted() {
		synchronized(this) {
			if (isDisposed) return;
			if (((ApplicationWrapper) this).isSkipSuperUpdate()) return;
			
			UID = ((KApplication) this).getString("UID", "");
			// The appliance type index is limited to the range 0 to 14 and defaults to 1.
			applianceTypeIndex = ((KApplication) this).getByte("APPLIANCE_TYPE", 0, 14, (byte)1);
			applianceType = MieleManager.getTypeByTypeIndex(applianceTypeIndex);
			applianceClass = MieleManager.typeToClass(applianceType);
			isConfigInited = true;
		}
		// The field is read once into a local because dispose() may null it concurrently, and the
		// call is made outside the lock.
		HomebusControl homebusControl = this.homebusControl;
		// Binding is skipped while the system property com.zennotec.update is set to "true".
		if (homebusControl != null && !Boolean.getBoolean("com.zennotec.update")) {
			homebusControl.setHomebusDeviceToControl(this);
		}
	}
	
	/******* HomebusControl methods *******/
	
	/**
	 * Checks whether the given HomeBus device matches the current control.
	 * 
	 * @param device the HomeBus device
	 * @return a boolean value indicating whether or not the given device matches the current control
	 */
	public boolean matchUID(HomebusDevice device) {
		boolean matching = false;
		boolean isNewUID = false;
		
		// look up UID
		synchronized (this) {
			// Before configurationInitted() has run, or after dispose(), no device ever matches.
			if (isDisposed || !isConfigInited) {
				// configuration is not initialized yet
				// don't look up UID
			}
			else { 
				// With a stored UID, only that UID matches (case-insensitive). With a null or
				// empty UID, the first device of the same class that passes the additional type
				// check is adopted and its UID kept.
				if (UID != null && UID.length() > 0) {
					matching = UID.equalsIgnoreCase(device.getUID());
				}
				// UID is not available or empty, device class and type match
				else if (device.getDeviceClass() == applianceClass &&
						MieleManager.additionalTypeCheck(applianceType, device.getCuType())
						) {
					UID = device.getUID();
					matching = true;
					isNewUID = true; // a new UID just detected
					if (Logger.isUIDDebugOn()) Logger.debugUIDMatching("app without UID, found same type "+applianceClass+" and got UID: "+UID);
				}
				if (Logger.isUIDDebugOn()) Logger.debugUIDMatching("miele app "+applianceType+", UID:"+UID+
						(matching ? " matches " : " not matches")+
						" xml-UID: "+device.getUID()+
						", class: "+device.getDeviceClass());
			}
		}
		// Saving the new UID and setting the device happen outside the lock. The UID is saved only
		// the first time it is learned.
		if (matching) {
			if (isNewUID)
				((ApplicationWrapper) this).saveConfigProperty(new String[] { "CP-MIELE" }, "UID", UID);
			setHomebusDevice(device);
		}
			
		return matching;
	}

	/**
	 * Sets a HomeBus device in the current control.
	 * 
	 * @param device the HomeBus device
	 */
	public void setHomebusDevice(HomebusDevice device) {
		// retrieve the current device
		Vector del = null;
		MieleApplianceCF appcf;
		synchronized(this) {
			if (isDisposed) return;
			
			if (device != null) {
				del = device.getNewInfoLines();
				// When the new device reports no new info lines but a device was already set, the
				// difference against the old device is computed and the modifications are cleared
				// again, so the new device object is left unchanged.
				if (del == null && this.device != null) {
					// retrieve a difference list between this device and the new one
					device.setModifications(this.device);
					del = device.getNewInfoLines();
					device.clearModifications();
				}
			}
			this.device = device;
			appcf = (MieleApplianceCF)((ApplicationWrapper) this).realApp;
		}
		
		if (appcf != null) {
			// The device event is posted to the GUI thread, after the lock is released. It is
			// posted with a null device as well.
			PGUIUtilities.invokeLater(DeviceEvent.getDeviceEvent(appcf, device));
		}

		if (device != null) {
			// get the information list of the given device
			Vector infos = device.getInfoLines();
		
			// Popups are raised only from the difference list when one exists, so popups already
			// shown for the previous device state are not raised again; otherwise every popup line
			// is processed.
			if (del != null) processPopups(del);
			else processPopups(infos);
			// traverse the information list
			for (int i = 0; i < infos.size(); i++) {
				InfoLine info = (InfoLine) infos.elementAt(i);
				
				String raw = info.getRaw();
				if(raw == null)
					continue;
				
				try {
					
					String type = info.getType();
					if ("state".equals(type)) {
						// send the state code and its text
						sendDP13(raw);
						sendDP14(info.getValue());
					}
					else if("status".equals(type)) {
						sendDP12(raw);
					}
					else if ("remtime".equals(type)) {
						sendDP0(raw);
					}
					else if ("remtime2".equals(type)) {
						sendTimeDP(16, raw);
					}
					else if ("remtime3".equals(type)) {
						sendTimeDP(17, raw);
					}
					else if ("remtime4".equals(type)) {
						sendTimeDP(18, raw);
					}
					else if ("temp".equals(type)) {
						sendDP1(raw);
					}
					else if ("temp2".equals(type)) {
						sendTempDP(19, raw);
					}
				} catch (Throwable t) {
					Logger.error(t.getMessage(), t);
				}
				
			}
		}
	}
	
	private void processPopups(Vector infos) { 
		
		String headline = KControlFrame.getLocalizedConfigProperty(this, "HEADLINE_TEXT", true);
		
		for (int i = 0; i < infos.size(); i++) {
			InfoLine info = (InfoLine) infos.elementAt(i);
			String group = info.getGroup();
			
			if (!"popup".equals(group))
				continue;
			
			String type = info.getType();
			// Each popup kind sets its flag data point (6, 8 or 10), sends its text on the next
			// data point (7, 9 or 11) and then shows the matching dialog.
			if ("info".equals(type)) {
					sendDP6_8_10(6);
					sendDP7_9_11(7, info.getValue());
					HomebusControl.showNoticeDialog(info, headline);
			}
			else if ("warning".equals(type)){
					sendDP6_8_10(8);
					sendDP7_9_11(9, info.getValue());
					HomebusControl.showWarningDialog(info, headline);
			}
			else if ("error".equals(type)) {
					sendDP6_8_10(10);
					sendDP7_9_11(11, info.getValue());
					HomebusControl.showErrorDialog(info, headline);
			}
		}
	}
	
	private void sendDP0(String raw) {
		sendTimeDP(0, raw);
	}
	
	private void sendTimeDP(int dpi, String raw) {
		Double remtime = Double.valueOf(raw);
		Double oldVal = (Double)((KApplication) this).getDataPointValue(dpi);
		// A request is sent only when the value changed or none was stored yet. A non-numeric raw
		// string throws NumberFormatException, which the loop in setHomebusDevice catches and
		// logs.
		if (oldVal == null || oldVal.doubleValue() != remtime.doubleValue())
			((KApplication) this).sendRequest(dpi, remtime);
	}
	
	private void sendDP1(String raw) {
		sendTempDP(1, raw);
	}
	
	private void sendTempDP(int dpi, String raw) {
		Double temp = Double.valueOf(raw);
		Double oldVal = (Double)((KApplication) this).getDataPointValue(dpi);
		if (oldVal == null || oldVal.doubleValue() != temp.doubleValue())
			((KApplication) this).sendRequest(dpi, temp);
	}
	
	private void sendDP6_8_10(int dp) {
		((KApplication) this).sendRequest(dp, Boolean.TRUE);
	}
	
	private void sendDP7_9_11(int dp, String msg) {
		((KApplication) this).sendRequest(dp, msg);
	}
	
	private void sendDP12(String raw) {
		Boolean onlineStatus = HomebusControl.isOnline(raw);
		Boolean oldVal = (Boolean)((KApplication) this).getDataPointValue(12);
		if (oldVal == null || oldVal.booleanValue() != onlineStatus.booleanValue())
			((KApplication) this).sendRequest(12, onlineStatus);
	}

	private void sendDP13(String raw) {
		Long state = Long.valueOf(raw);
		Long oldVal = (Long)((KApplication) this).getDataPointValue(13);
		if (oldVal == null || oldVal.longValue() != state.longValue())
			((KApplication) this).sendRequest(13, state);
	}
	
	private void sendDP14(String statusInfo) {
		if (statusInfo == null)
			return;
		String oldVal = (String)((KApplication) this).getDataPointValue(14);
		// The text is resent only when the stored value is null or empty or is not a prefix of the
		// new text. For example, stored "Wash" and new "Washing" sends nothing.
		if (oldVal == null || oldVal.length() == 0 || !statusInfo.startsWith(oldVal))
			((KApplication) this).sendRequest(14, statusInfo);
	}
	
	// incoming request
	public void handleRequest(int dpi, Object value) {
		super.handleRequest(dpi, value);
		// Every incoming value is cast to Boolean after the superclass has handled it. Any other
		// value type throws ClassCastException here.
		boolean boolValue = ((Boolean)value).booleanValue();
		
		if(dpi == 2) 			// start or stop
			executeAction(boolValue ? "start" : "stop");
		else if(dpi == 3) 		// start or stop super freeze
			executeAction(boolValue ? "startsuperfreeze" : "stopsuperfreeze");
		else if(dpi == 4) 		// start or stop super cool
			executeAction(boolValue ? "startsupercool" : "stopsupercool");
		else if(dpi == 5) 		// start or stop switch light
			executeAction(boolValue ? "switchlighton" : "switchlightoff");
	}
	
	// execute the action matching the given type for the HomeBus device
	private void executeAction(String type) {
		HomebusDevice device = this.device;
		if (device == null)
			return;
		
		Vector actions = device.getActions();
		// The list is walked from the end, so when several actions share a type, the last one is
		// executed.
		for (int i = actions.size(); i > 0;) {
			ActionInfo act = (ActionInfo) actions.elementAt(--i);
			if (type.equals(act.getType())) {
				actionButton(act.getUrl(), act.getName());
				break;
			}
		}
	}
	
	protected void keepUIParent() {
		PComponent appUI = getMieleCFUI();
		if (appUI == null) return;
		
		// The parent is remembered so that restoreUIParent() can re-attach the panel and size the
		// parent to the panel's minimum size.
		appParent2 = appUI.getParent();
	}
	
	protected void restoreUIParent() {
		PComponent appUI = getMieleCFUI();
		if (appUI == null) return;
		
		if (appParent2 != null) {
			appParent2.add(appUI);	
			appParent2.setSize(appUI.getMinimumSize());
		}
	}

	protected void disposeRealAppUI() {
		PComponent appUI = getMieleCFUI();
		if (appUI == null) return;
		
		PComponent appParent = appUI.getParent();
		if (appParent != null)
			appParent.remove(appUI);
	}
	
    // APPLICATION METHODS
    
    /**
     * Returns current Miele Control UI Panel as returned by the actual Miele Control
     * Application
     * @return the UI panel of the activated application
     */
	public PComponent getMieleCFUI() {
		// Throws when the application is not activated. The UI parent helpers above do not catch
		// this, so it reaches their callers.
		if (((ApplicationWrapper) this).realApp == null)
			throw new RuntimeException("Application must be activated before getting the UI");
		return ((MieleApplianceCF)((ApplicationWrapper) this).realApp).getMieleCFUI();
	}
	
	/**
	 * Performs action by calling {@link HomebusControl#executeAction(java.lang.String, java.lang.String)}
	 * @param url the action URL
	 * @param actionName the action name
	 */
	public void actionButton(String url, String actionName) {
		HomebusControl homebusControl = this.homebusControl;
		if (homebusControl == null) return;
		homebusControl.executeAction(url, actionName);
	}
}
