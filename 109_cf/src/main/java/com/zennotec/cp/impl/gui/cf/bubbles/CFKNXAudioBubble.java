/*
 * Wraps the UI of a CFKNXAudioControlGUI in a KKNXAudioSwitch bubble and forwards title, artist,
 * album, mute and on/off updates from the audio control to that GUI. Released button actions map
 * to play or pause on the control. controlGUI is only set in createBubble, so the forwarding
 * methods depend on createBubble having run first. Enabling is posted to the Qt thread and skipped
 * once deactivate has cleared the bubble.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFKNXAudioControl;
import com.zennotec.cp.app.cf.CFKNXAudioControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.bubbles.KAbstractSwitch;
import com.zennotec.cp.app.gui.bubbles.KKNXAudioSwitch;
import com.zennotec.cp.app.gui.control.KKNXAudioControl;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.AbstractControlFrameGUI;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFKNXAudioControlGUI;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Bubble that controls a KNX audio player.
 */
public class CFKNXAudioBubble extends CFControlFrameBubble implements CFKNXAudioControlListener, KActionListener
{
	private CFKNXAudioControl control;
	private CFKNXAudioControlGUI controlGUI;
	/**
	 * Null until createBubble runs and again after deactivate; setEnabled checks for null before
	 * touching it.
	 */
	KKNXAudioSwitch bubble;

	public CFKNXAudioBubble(ApplicationContext appContext, CFApplicationGUIFactory factory)
	{
		super(appContext, factory);
	}

	public StateNode getState()
	{
		return null;
	}

	public void initConfigProperties()
	{
		super.initConfigProperties();
		control = (CFKNXAudioControl)appService;
	}

	public void deactivate()
	{
		super.deactivate();
		// Clearing it makes the next createBubble build a fresh GUI and switch.
		bubble = null;
	}

	public void setEnabled(CFControlFrame cf, final boolean enabled)
	{
		// Always posted to the Qt thread, so the change lands after the current event handling
		// finishes.
		QCoreApplication.invokeLater(new QTRunnable()
		{
			public void safeRun()
			{
				if (bubble != null)
				{
					bubble.setEnabled(enabled);
				}
			}
		});
	}

	protected KAbstractSwitch createBubble()
	{
		// Builds the GUI and switch only once per activation and returns the same bubble on later
		// calls.
		if (bubble == null)
		{
			controlGUI = new CFKNXAudioControlGUI(appContext, factory);
			KKNXAudioControl component = (KKNXAudioControl)controlGUI.getUI();
			// create KKNXAudioSwitch around the component.
			bubble = new KKNXAudioSwitch(component);
			bubble.attachKActionListener(this);

			// The play button is enabled only when the control reports it has play control.
			bubble.setPlayEnabled(control.hasPlayControl());
		}
		return bubble;
	}

// CFKNXAudioControlListener:

	public void titleUpdated(String title)
	{
		// Each listener callback passes straight to the control GUI, which owns the displayed
		// metadata and state.
		controlGUI.titleUpdated(title);
	}

	public void artistUpdated(String artist)
	{
		controlGUI.artistUpdated(artist);
	}

	public void albumUpdated(String album)
	{
		controlGUI.albumUpdated(album);
	}

	public void muteStateChanged(boolean isMute)
	{
		controlGUI.muteStateChanged(isMute);

	}

	public void onOffStateChanged(boolean isOn)
	{
		controlGUI.onOffStateChanged(isOn);
	}

// KActionListener:
	public void risingEdge(KAction action)
	{
	}

	public void longPress(KAction action)
	{
	}

	public void releasedLong(KAction action)
	{
		// Long and short releases behave identically; press and long-press events are ignored.
		releasedShort(action);
	}

	public void releasedShort(KAction action)
	{
		int actionType = action.getActionType();
		// Action type 1 plays and 2 pauses; all other types do nothing.
		if (actionType == 1)
		{
			control.play();
		}
		else if (actionType == 2)
		{
			control.pause();
		}
	}
}
