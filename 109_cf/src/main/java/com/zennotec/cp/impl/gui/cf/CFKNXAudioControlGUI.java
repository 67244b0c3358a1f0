/*
 * Binds a KNX audio service to a KKNXAudioControl widget. The widget is built once, filled from
 * the service's current metadata, state and capability flags, and then kept current through the
 * listener callbacks for title, album, artist, mute and on/off. User input flows back the other
 * way: widget action types are mapped to service calls for volume steps, play, stop, pause, power
 * and mute, and a selected source is forwarded by its ID. initConfigProperties must run before
 * createKControlFrame, because applySpecificParams reads the control field that it sets.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFKNXAudioControl;
import com.zennotec.cp.app.cf.CFKNXAudioControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KKNXAudioControl;
import com.zennotec.cp.app.gui.control.KKNXSourceSelectionListener;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

public class CFKNXAudioControlGUI extends CFControlFrameGUI implements
		CFKNXAudioControlListener,KKNXSourceSelectionListener {
	
	private CFKNXAudioControl control;
	private KKNXAudioControl component;
	
	public CFKNXAudioControlGUI(ApplicationContext appContext,
			CFApplicationGUIFactory factory) {
		super(appContext, factory);
	}
	
	public void initConfigProperties() {
		super.initConfigProperties();
		// control is the inherited appService cast once, so the callbacks below can call audio
		// methods directly.
		control = (CFKNXAudioControl) appService;
	}
	
	/**
	 * Reports no state node for this frame.
	 */
	public StateNode getState() {
		return null;
	}
	
	/**
	 * Relies on createKControlFrame having already run, since component is null until then.
	 */
	public void setEnabled(CFControlFrame cf, boolean enabled) {
		this.component.setEnabled(enabled);
	}
	
	@Override
	protected KControlFrame createKControlFrame() {
		// The widget is created and configured only on the first call; later calls return the same
		// instance without reapplying any parameters.
		if (component == null) {
			component = new KKNXAudioControl();
			component.addKActionListener(this);
			component.setKNXSourceSelectionListener(this);
			this.applyGeneralParams(component);
			applySpecificParams();
		}
		return component;
	}
	
	protected void applySpecificParams() {
		component.setArtist(control.getCurrentArtist());
		component.setAlbum(control.getCurrentAlbum());
		component.setSongTitle(control.getCurrentSong());
		component.setSources(control.getSources());
		component.setSelectedSource(control.getCurrentSource());
		component.setOn(control.isOn());
		component.setMute(control.isMute());
		
		component.setOnOffEnabled(control.hasOnOffControl());
		component.setMuteEnabled(control.hasMuteControl());
		component.setVolumeEnabled(control.hasVolumeControl());
		component.setPlayEnabled(control.hasPlayControl());
		
		ApplicationService appService = (ApplicationService)control;
		// VOLUME_CONTROL_AVAIL defaults to true, and VOLUME_CONTROL_TYPE is read with limits 1 and
		// 3 and a default of 3.
		boolean volumeControlAvailable = ((DefaultCPConfigurable)appService).getBoolean("VOLUME_CONTROL_AVAIL", true);
		if (volumeControlAvailable) {
			int volumeControlType = ((DefaultCPConfigurable)appService).getByte("VOLUME_CONTROL_TYPE", 1, 3, (byte)3);
			// Only type 3 sets a step time: the default of 2 gives 2 * 250 = 500 ms, and the
			// limits 1 to 5 give 250 to 1250 ms.
			if (volumeControlType == 3) {
				// step time is configured in units of 250 ms
				component.setStepTime(appService.getInt("VOLUME_STEPTIME", 1, 5, 2) * 250);
			}
		}
	}
	
	public void titleUpdated(String title) {
		component.setSongTitle(title);
	}
	
	public void albumUpdated(String album) {
		component.setAlbum(album);
	}
	
	public void artistUpdated(String artist) {
		component.setArtist(artist);
	}
	
	public void muteStateChanged(boolean isMute) {
		component.setMute(isMute);
	}
	
	public void onOffStateChanged(boolean isOn) {
		component.setOn(isOn);
	}
	
	/**
	 * A long press does nothing by itself; releasedLong handles the release exactly like a short
	 * release.
	 */
	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
		this.releasedShort(action);
	}
	
	/**
	 * The press steps volume by 1 for types 8 and 11 and by 4 for types 100 and 101; a short
	 * release of 8 or 11 adds another 2-step, and any other type is ignored here.
	 */
	public void risingEdge(KAction action) {
		int actionType = action.getActionType();
		switch (actionType) {
		case 8:
			control.stepVolumeDown(1);
			break;
		case 11:
			control.stepVolumeUp(1);
			break;
		case 100:
			control.stepVolumeDown(4);
			break;
		case 101:
			control.stepVolumeUp(4);
			break;
		}
	}
	
	/**
	 * Any action type not listed here is ignored.
	 */
	public void releasedShort(KAction action) {
		int actionType = action.getActionType();
		switch (actionType) {
		case 1:
			control.selectPrevious();
			break;
		case 8:
			control.stepVolumeDown(2);
			break;
		case 3:
			control.selectNext();
			break;
		case 11:
			control.stepVolumeUp(2);
			break;
		case 2:
			control.play();
			break;
		case 4:
			control.stop();
			break;
		case 5:
			control.pause();
			break;
		case 6:
			control.turnOn();
			break;
		case 7:
			control.turnOff();
			break;
		case 9:
			control.muteVolume();
			break;
		case 10:
			control.unmuteVolume();
			break;
		}
	}

	/**
	 * Only the ID reaches the service; the source name is not used.
	 */
	public void sourceSelected(int sourceID, String sourceName) {
		control.changeSource(sourceID);
	}

}
