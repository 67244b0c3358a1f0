/*
 * Bubble for a Sonos audio service: it wraps the UI of a CFSonosAudioControlGUI in a
 * KSonosAudioSwitch and forwards each metadata and playback-state callback from the service to
 * that GUI. Play and pause presses on the switch become commands on the service. The switch is
 * created lazily, reused until deactivate clears it, and rebuilt together with a new controlGUI on
 * the next createBubble. setEnabled posts to the Qt thread and does nothing while no switch
 * exists.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFSonosAudioControl;
import com.zennotec.cp.app.cf.CFSonosAudioControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KSonosAudioSwitch;
import com.zennotec.cp.app.gui.control.KSonosAudioControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFSonosAudioControlGUI;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Map;

public class CFSonosAudioBubble extends CFControlFrameBubble implements CFSonosAudioControlListener, KActionListener {


	private CFSonosAudioControl control;
	private CFSonosAudioControlGUI controlGUI;
	/**
	 * Null until createBubble runs and again after deactivate.
	 */
	KSonosAudioSwitch bubble;

	/**
	 * Create a new {@link CFSonosAudioBubble}
	 *
	 * @param applicationContext the ApplicationContext
	 * @param guiFactory         the Application GUI Factory
	 */
	public CFSonosAudioBubble(ApplicationContext applicationContext, CFApplicationGUIFactory guiFactory) {
		super(applicationContext, guiFactory);
	}

	@Override
	public StateNode getState() {
		return null;
	}

	@Override
	public void initConfigProperties() {
		super.initConfigProperties();
		control = (CFSonosAudioControl) appService;
	}

	@Override
	public void deactivate() {
		super.deactivate();
		bubble = null;
	}

	@Override
	public void setEnabled(CFControlFrame cf, final boolean enabled) {
		// The null check sits inside the runnable because deactivate may clear the switch before
		// the posted call runs.
		QCoreApplication.invokeLater(new QTRunnable() {
			@Override
			public void safeRun() {
				if (bubble != null) {
					bubble.setEnabled(enabled);
				}
			}
		});
	}

	@Override
	protected KAbstractSwitch createBubble() {
		// An existing switch is returned unchanged. The listener is attached so that presses reach
		// releasedShort.
		if (bubble == null) {
			controlGUI = new CFSonosAudioControlGUI(appContext, factory);
			KSonosAudioControl ui = (KSonosAudioControl) controlGUI.getUI();
			bubble = new KSonosAudioSwitch(ui);
			bubble.attachKActionListener(this);
		}
		return bubble;
	}

	/**
	 * This and the other forwarders need createBubble to have run, since controlGUI is only
	 * assigned there.
	 */
	@Override
	public void titleUpdated(String newTitle) {
		controlGUI.titleUpdated(newTitle);
	}

	@Override
	public void artistUpdated(String newArtist) {
		controlGUI.artistUpdated(newArtist);
	}

	@Override
	public void albumUpdated(String newAlbum) {
		controlGUI.albumUpdated(newAlbum);
	}

	@Override
	public void muteStateChanged(boolean mute) {
		controlGUI.muteStateChanged(mute);
	}

	@Override
	public void risingEdge(KAction action) {
	}

	@Override
	public void longPress(KAction action) {
	}

	/**
	 * A long release is handled exactly like a short one.
	 */
	@Override
	public void releasedLong(KAction action) {
		releasedShort(action);
	}

	@Override
	public void releasedShort(KAction action) {
		// Action type 1 plays and 2 pauses; any other type is ignored.
		int actionType = action.getActionType();
		if (actionType == 1) {
			// send play action
			control.play();
		} else if (actionType == 2) {
			// send pause action
			control.pause();
		}
	}

	@Override
	public void shuffleStateChanged(boolean shuffle) {
		controlGUI.shuffleStateChanged(shuffle);
	}

	@Override
	public void repeatStateChanged(boolean repeat) {
		controlGUI.repeatStateChanged(repeat);
	}

	@Override
	public void favoritesUpdated(Map favorites) {
		controlGUI.favoritesUpdated(favorites);
	}

	@Override
	public void sonosUriChanged() {
		controlGUI.sonosUriChanged();
	}
}
